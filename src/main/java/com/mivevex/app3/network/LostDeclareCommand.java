/*
 * Builds the declarelost request with the device MAC, the declare flag, the push id, a position
 * and a lost-time string. Nothing from the reply is kept.
 */
package com.mivevex.app3.network;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declares a device lost (declare 1) or revokes the declaration (declare 0).
 */
public class LostDeclareCommand extends Command {

    private final String mMac;
    private final int mDeclare;
    private final String mPushId;
    private final double mLongitude;
    private final double mLatitude;
    private final String mLostTime;

    public LostDeclareCommand(Context ctx, String mac, int declare, String pushId,
                              double lon, double lat, String lostTimeLiteral) {
        super(ctx);
        mMac = mac;
        mDeclare = declare;
        mPushId = pushId;
        mLongitude = lon;
        mLatitude = lat;
        mLostTime = lostTimeLiteral;
    }

    @Override
    protected String makeRequestString() {
        JSONObject jrequest = new JSONObject();
        try {
            jrequest.put("cmd", "declarelost");
            appendAuthHeadWithUid(jrequest);
            jrequest.put("mac", mMac);
            jrequest.put("declare", mDeclare);
            jrequest.put("pushid", mPushId);
            // NaN or infinite coordinates make put throw, and the method then returns null.
            jrequest.put("lon", mLongitude);
            jrequest.put("lat", mLatitude);
            // A null lost time is sent as "" so the key is always present; org.json would
            // otherwise drop it.
            jrequest.put("losttime", mLostTime == null ? "" : mLostTime);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return jrequest.toString();
    }
}
