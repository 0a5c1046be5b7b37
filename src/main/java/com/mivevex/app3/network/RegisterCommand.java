/*
 * Builds the register request from email, password, customer id and app version. After the call,
 * it exposes two checks on the response result code.
 */
package com.mivevex.app3.network;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates an account; the server keeps the password hash sent in "passwd".
 */
public class RegisterCommand extends Command {

    private final String mEmail;
    private final String mCustomerId;
    private final String mVersion;

    public RegisterCommand(Context ctx, String email, String password, String customerId, String appVersion) {
        super(ctx, password);
        mEmail = email;
        mCustomerId = customerId;
        mVersion = appVersion;
    }

    /**
     * Meaningful only after the request has run; compares the inherited result code with Command's
     * constants.
     */
    public boolean isRegisterNeedActiveEmail() {
        return getResponseResult() == ERR_RSP_NEED_EMAIL_ACTIVE;
    }

    public boolean isRegisterUserExist() {
        return getResponseResult() == ERR_RSP_ACCOUNT_EXIST;
    }

    @Override
    protected String makeRequestString() {
        JSONObject jrequest = new JSONObject();
        try {
            jrequest.put("cmd", "register");
            appendAuthHeadWithoutUid(jrequest, mEmail);
            jrequest.put("user", mEmail);
            // The password is not sent as typed but as the value getPasswordMd5Value returns for
            // it.
            jrequest.put("passwd", getPasswordMd5Value(getPassword()));
            jrequest.put("customerid", mCustomerId);
            jrequest.put("version", mVersion);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return jrequest.toString();
    }
}
