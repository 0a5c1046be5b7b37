/*
 * Builds the updateloc request carrying one device's MAC, longitude and latitude, and keeps
 * nothing from the reply.
 */
package com.mivevex.app3.network;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads where a device was last seen.
 */
public class LocationUpdate extends Command {

    private final String mMac;
    private final double mLongitude;
    private final double mLatitude;

    public LocationUpdate(Context ctx, String mac, double lon, double lat) {
        super(ctx);
        mMac = mac;
        mLongitude = lon;
        mLatitude = lat;
    }

    @Override
    protected String makeRequestString() {
        JSONObject jrequest = new JSONObject();
        try {
            jrequest.put("cmd", "updateloc");
            appendAuthHeadWithUid(jrequest);
            jrequest.put("mac", mMac);
            // Longitude goes before latitude, matching the constructor's order; a NaN or infinite
            // value makes put throw, so the method returns null.
            jrequest.put("lon", mLongitude);
            jrequest.put("lat", mLatitude);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return jrequest.toString();
    }
}
