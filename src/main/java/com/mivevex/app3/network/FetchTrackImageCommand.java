/*
 * Sends getpic for one MAC. When the reply succeeds and carries a non-empty base64 "pic", it
 * decodes that into the bytes returned by getRawImageData.
 */
package com.mivevex.app3.network;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads a device's picture; getRawImageData is null when the server has none.
 */
public class FetchTrackImageCommand extends Command {

    private final String mMac;
    private byte[] mRawImageData;

    public FetchTrackImageCommand(Context ctx, String mac) {
        super(ctx);
        mMac = mac;
    }

    public byte[] getRawImageData() {
        return mRawImageData;
    }

    @Override
    protected String makeRequestString() {
        JSONObject jrequest = new JSONObject();
        try {
            jrequest.put("cmd", "getpic");
            appendAuthHeadWithUid(jrequest);
            jrequest.put("mac", mMac);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return jrequest.toString();
    }

    @Override
    protected void postAction() {
        // Read before the success check; TrackJasonObject gives "" for a null reply, so nothing is
        // decoded in that case.
        String pic = TrackJasonObject.getString(mResultJason, "pic", "");
        if (success() && !TextUtils.isEmpty(pic)) {
            // Base64.decode throws IllegalArgumentException on malformed input such as bad
            // padding; NO_WRAP matches the encoding used in UpdateTrackImageCommand.
            mRawImageData = Base64.decode(pic, Base64.NO_WRAP);
        }
    }
}
