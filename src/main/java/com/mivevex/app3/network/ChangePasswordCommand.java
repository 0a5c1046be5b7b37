/*
 * Builds the password-change request: an auth object signed with the stored password, plus
 * newpasswd holding the Base64 salted MD5 of the new password, passed once more through
 * Utils.base64EncodeStr2Str.
 */
package com.mivevex.app3.network;

import android.content.Context;

import com.mivevex.app3.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordCommand extends Command {

    private final String mNewPass;
    private final String mOldPass;

    public ChangePasswordCommand(Context ctx, String newpass, String oldpass) {
        super(ctx);
        mNewPass = newpass;
        mOldPass = oldpass;
    }

    @Override
    protected String makeRequestString() {
        JSONObject jrequest = new JSONObject();
        try {
            jrequest.put("cmd", "changepasswd");
            appendAuthHeadWithUid(jrequest);
            jrequest.put("newpasswd", Utils.base64EncodeStr2Str(getPasswordMd5Value(mNewPass)));
        } catch (JSONException e) {
            e.printStackTrace();
            // A null return makes execTask log an empty request and send nothing.
            return null;
        }

        return jrequest.toString();
    }
}
