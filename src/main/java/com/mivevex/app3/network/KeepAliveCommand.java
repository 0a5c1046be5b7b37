/*
 * Builds the keepalive request from the app version, push id, user token and, when known, the last
 * location. The uid is taken from PrefsManager at construction.
 */
package com.mivevex.app3.network;

import android.content.Context;
import android.location.Location;

import com.mivevex.app3.prefs.PrefsManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Heartbeat of a logged-in user; the status tells when the app is too old (4) or the user must
 * log in again (8).
 */
public class KeepAliveCommand extends Command {

    private final String mVersion;
    private final String mPushId;
    private final String mToken;
    private final Location mLocation;

    public KeepAliveCommand(Context ctx, String password, String appVersionName, String pushId,
                            String userTokenId, Location lastLoc) {
        super(ctx, password);
        // Replaces the inherited mUid with the stored one right after the superclass constructor
        // runs.
        mUid = PrefsManager.singleInstance(ctx).getUid();
        mVersion = appVersionName;
        mPushId = pushId;
        mToken = userTokenId;
        mLocation = lastLoc;
    }

    @Override
    protected String makeRequestString() {
        JSONObject jrequest = new JSONObject();
        try {
            jrequest.put("cmd", "keepalive");
            appendAuthHeadWithUid(jrequest);
            jrequest.put("version", mVersion);
            // With org.json, a null push id or token removes its key rather than sending null.
            jrequest.put("pushid", mPushId);
            jrequest.put("token", mToken);
            // Without a location, both lon and lat are left out; a NaN coordinate makes put throw,
            // and null is returned.
            if (mLocation != null) {
                jrequest.put("lon", mLocation.getLongitude());
                jrequest.put("lat", mLocation.getLatitude());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return jrequest.toString();
    }
}
