/*
 * Builds the JSON body for a feedback upload. The constructor stores the email, the feedback text
 * and an optional log text, and sets a longer HTTP timeout. makeRequestString Base64-encodes the
 * feedback and the log and puts them into one object with the command name, the auth head and the
 * user.
 */
package com.mivevex.app3.network;

import android.content.Context;
import android.util.Base64;

import com.mivevex.app3.TrackRApplication;
import com.mivevex.app3.util.TrackLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the user's feedback message and log file to the server.
 */
public class UserFeedbackCommand extends Command {

    /**
     * Timeout in milliseconds (45000 ms is 45 s), set on the request in the constructor.
     */
    public static final int UPLOAD_FEEDBACK_TIMEOUT = 45000;
    private final String mFeedback;
    private final String mEmail;

    private final String mCustomerID;

    private final String mLogFileContent;

    public UserFeedbackCommand(Context context, String email, String feedback, String logFileContent) {
        super(context, "");
        mEmail = email;
        mFeedback = feedback;
        mLogFileContent = logFileContent;
        mCustomerID = String.valueOf(TrackRApplication.CUSTOMER_ID);
        setHttpReqTimeoutMS(UPLOAD_FEEDBACK_TIMEOUT);
    }

    @Override
    protected String makeRequestString() {
        // mFeedback must not be null. NO_WRAP keeps the encoded text on one line, with no line
        // breaks inside the JSON string.
        String feedbackStr = Base64.encodeToString(mFeedback.getBytes(), Base64.NO_WRAP);

        // A null log is sent as an empty string, so the "logfile" key is always present.
        String logFileStr = "";
        if (mLogFileContent != null) {
            logFileStr = Base64.encodeToString(mLogFileContent.getBytes(), Base64.NO_WRAP);
        }
        TrackLog.i(LOG_TAG, "log len:"+logFileStr.length()+"ct"+(mLogFileContent != null ? mLogFileContent.length() : 0));
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cmd", "feedback");
         
            appendAuthHeadWithoutUid(jsonObject, null);
            jsonObject.put("user", mEmail);
            jsonObject.put("feedback", feedbackStr);
            jsonObject.put("logfile", logFileStr);

        } catch (JSONException e) {
            e.printStackTrace();
            // A JSON failure returns null rather than a partial body.
            return null;
        }

        return jsonObject.toString();

    }

}
