/*
 * Builds the unbind request for one MAC after the inherited auth fields with uid; nothing from the
 * reply is kept.
 */
package com.mivevex.app3.network;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Removes a device from the account.
 */
public class UnbindCommand extends Command {

    private final String mMac;

    public UnbindCommand(Context ctx, String mac) {
        super(ctx);
        mMac = mac;
    }

    @Override
    protected String makeRequestString() {
        JSONObject jrequest = new JSONObject();
        try {
            jrequest.put("cmd", "unbind");
            appendAuthHeadWithUid(jrequest);
            jrequest.put("mac", mMac);
        } catch (JSONException e) {
            // Returns null instead of a partial request if building the JSON fails.
            e.printStackTrace();
            return null;
        }
        return jrequest.toString();
    }
}
