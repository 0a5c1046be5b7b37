package com.mivevex.app3.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.mivevex.app3.R;
import com.mivevex.app3.network.UserFeedbackCommand;
import com.mivevex.app3.prefs.PrefsManager;
import com.mivevex.app3.util.CrashHandler;
import com.mivevex.app3.util.TrackLog;
import com.mivevex.app3.util.Utils;

/**
 * Sends the user's feedback with the tail of the app log and, when the box is ticked, the saved
 * crash reports.
 */
public class FeedbackActivity extends AppBaseActivity implements View.OnClickListener {

    private static final String LOG_TAG = "FeedbackActivity";
    private static final long MAX_LOG_LEN = 100 * 1024;

    private EditText mFeedbackInput, mEmailInput;
    private CheckBox mIncludeErrLog;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback);

        mFeedbackInput = (EditText) findViewById(R.id.etfeedback);
        mEmailInput = (EditText) findViewById(R.id.emailfeedback);
        mIncludeErrLog = (CheckBox) findViewById(R.id.includeErrLogBox);
        findViewById(R.id.sendBtn).setOnClickListener(this);
        mEmailInput.setText(PrefsManager.singleInstance(getApplicationContext()).getEmail());
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.sendBtn) {
            trySendFeedback();
        }
    }

    private void trySendFeedback() {
        final String feedback = mFeedbackInput.getText().toString();
        final String email = mEmailInput.getText().toString();
        final boolean includeErrLog = mIncludeErrLog.isChecked();
        if (feedback.trim().isEmpty()) {
            Utils.toastShow(this, R.string.empty_feedback_can_not_be_submitted);
            return;
        } else if (!Utils.isValidEmailAddress(email)) {
            Utils.toastShow(this, R.string.invalid_email_address);
            return;
        }

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.Http_Requestiong));
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        new Thread() {
            public void run() {
                StringBuilder logInfo = new StringBuilder();
                TrackLog.getExportLogInfo(MAX_LOG_LEN, logInfo);
                if (includeErrLog) {
                    CrashHandler.getInstance().getAllExceptionInfo(getApplicationContext(), MAX_LOG_LEN, logInfo);
                }
                final UserFeedbackCommand command = new UserFeedbackCommand(getApplicationContext(),
                        email, feedback, logInfo.toString());
                command.execTask();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressDialog.dismiss();
                        if (command.success()) {
                            Utils.toastShow(FeedbackActivity.this, R.string.feed_back_success);
                            finish();
                        } else {
                            TrackLog.e(LOG_TAG, "feedback failed:" + command.getResponseResult());
                            Utils.toastShow(FeedbackActivity.this, R.string.feedback_failed);
                        }
                    }
                });
            }
        }.start();
    }
}
