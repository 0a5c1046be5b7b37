/*
 * Reads the named picture file from the shared image directory, base64-encodes it and sends it in
 * a setpic request with the MAC and picture id. A file that does not exist sends an empty pic. A
 * read error is logged and yields null instead of a request.
 */
package com.mivevex.app3.network;

import android.content.Context;
import android.util.Base64;

import com.mivevex.app3.util.CsstSHImageData;
import com.mivevex.app3.util.TrackLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Uploads a device's picture file; a missing file is sent as an empty picture (the default one).
 */
public class UpdateTrackImageCommand extends Command {

    private final String mMac;
    private final int mPicId;
    private final String mPicFileName;

    public UpdateTrackImageCommand(Context ctx, String mac, int picId, String picFileName) {
        super(ctx);
        mMac = mac;
        mPicId = picId;
        mPicFileName = picFileName;
    }

    @Override
    protected String makeRequestString() {
        String pic = "";
        File file = new File(CsstSHImageData.shareInstance().getImgFileDir(), mPicFileName);
        if (file.exists()) {
            try {
                // The whole file is read into one array sized by its length; readFully throws
                // EOFException if the file holds fewer bytes.
                byte[] data = new byte[(int) file.length()];
                DataInputStream in = new DataInputStream(new FileInputStream(file));
                in.readFully(data);
                in.close();
                // NO_WRAP yields one line with no breaks; for example, 3 bytes become 4
                // characters.
                pic = Base64.encodeToString(data, Base64.NO_WRAP);
            } catch (IOException e) {
                TrackLog.e(LOG_TAG, "read picture failed:" + e.getMessage());
                return null;
            }
        }
        JSONObject jrequest = new JSONObject();
        try {
            jrequest.put("cmd", "setpic");
            appendAuthHeadWithUid(jrequest);
            jrequest.put("mac", mMac);
            jrequest.put("picid", mPicId);
            jrequest.put("pic", pic);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return jrequest.toString();
    }
}
