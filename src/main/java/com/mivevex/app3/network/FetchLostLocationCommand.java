/*
 * Sends getlostloc for one MAC and, on success, copies lat, lon and time from the reply into
 * fields that the getters read after the command has run. Until then, or after a failure, the
 * coordinates stay 0 and the time stays -1.
 */
package com.mivevex.app3.network;

import android.content.Context;
import android.text.TextUtils;

import com.mivevex.app3.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks where someone else last saw a device declared lost: latitude, longitude and time
 * (-1 = none).
 */
public class FetchLostLocationCommand extends Command {

    private final String mMac;
    private double mLatitude;
    private double mLongitude;
    private long mLostTime = -1;

    public FetchLostLocationCommand(Context ctx, String mac) {
        super(ctx);
        mMac = mac;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public long getLostTime() {
        return mLostTime;
    }

    @Override
    protected String makeRequestString() {
        JSONObject jrequest = new JSONObject();
        try {
            jrequest.put("cmd", "getlostloc");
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
        if (!success()) {
            return;
        }
        // TrackJasonObject returns the default for a null reply, so missing values become 0 rather
        // than throwing.
        mLatitude = TrackJasonObject.getDouble(mResultJason, "lat", 0);
        mLongitude = TrackJasonObject.getDouble(mResultJason, "lon", 0);
        String time = TrackJasonObject.getString(mResultJason, "time", "");
        // An empty or missing time leaves mLostTime at -1, the value callers can test for.
        if (!TextUtils.isEmpty(time)) {
            mLostTime = Utils.convertTimeStrToLongTime(time);
        }
    }
}
