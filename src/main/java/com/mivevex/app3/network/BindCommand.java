/*
 * Builds the bind request: the command name, the inherited auth fields with uid, then the device's
 * MAC, name, type and capability. Nothing from the reply is kept.
 */
package com.mivevex.app3.network;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds a device to the account, or re-sends its changed name and type (the server upserts).
 */
public class BindCommand extends Command {

    private final String mTrackName;
    private final String mMac;
    private final String mType;
    private final int mCapability;

    public BindCommand(Context ctx, String trackName, String mac, String type, int capability) {
        super(ctx);
        mTrackName = trackName;
        mMac = mac;
        mType = type;
        mCapability = capability;
    }

    @Override
    protected String makeRequestString() {
        JSONObject jrequest = new JSONObject();
        // If building fails, the method returns null rather than a partial request; with org.json,
        // putting a null string leaves that key out instead of sending null.
        try {
            jrequest.put("cmd", "bind");
            appendAuthHeadWithUid(jrequest);
            jrequest.put("mac", mMac);
            jrequest.put("name", mTrackName);
            jrequest.put("type", mType);
            jrequest.put("capability", mCapability);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return jrequest.toString();
    }
}
