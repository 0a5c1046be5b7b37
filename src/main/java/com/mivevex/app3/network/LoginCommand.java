/*
 * Builds the login request, identified by email because no uid exists yet. On success it reads the
 * uid and token from the reply for getUid and getToken.
 */
package com.mivevex.app3.network;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs in with email and password; on success the reply carries the uid and a session token.
 * Statuses: 2 unknown account, 14 not active, 16 wrong password.
 */
public class LoginCommand extends Command {

    private final String mEmail;
    private final String mVersion;
    /**
     * Stays 0, and mToken stays null, until a successful reply is read; a reply that lacks them
     * gives 0 and "".
     */
    private int mLoginUid;
    private String mToken;

    public LoginCommand(Context ctx, String email, String password, String version) {
        super(ctx, password);
        mEmail = email;
        mVersion = version;
    }

    public int getUid() {
        return mLoginUid;
    }

    public String getToken() {
        return mToken;
    }

    @Override
    protected String makeRequestString() {
        JSONObject jrequest = new JSONObject();
        try {
            jrequest.put("cmd", "login");
            // Login runs before any uid is known, so the header variant that takes the email is
            // used.
            appendAuthHeadWithoutUid(jrequest, mEmail);
            jrequest.put("user", mEmail);
            jrequest.put("version", mVersion);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return jrequest.toString();
    }

    @Override
    protected void postAction() {
        if (success()) {
            mLoginUid = TrackJasonObject.getInt(mResultJason, "uid", 0);
            mToken = TrackJasonObject.getString(mResultJason, "token", "");
        }
    }
}
