package com.mivevex.app3.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.mivevex.app3.R;
import com.mivevex.app3.network.ChangePasswordCommand;
import com.mivevex.app3.prefs.PrefsManager;
import com.mivevex.app3.util.TrackLog;
import com.mivevex.app3.util.Utils;

/**
 * Changes the account password on the server; on success the saved password becomes the new
 * one, so the next command authenticates with it.
 */
public class ChangePasswordActivity extends AppBaseActivity implements View.OnClickListener {

    private static final String LOG_TAG = "ChangePasswordActivity";

    private EditText mOldPassword, mNewPassword, mNewPasswordConfirm;
    private ProgressDialog mProgressDialog;
    private PrefsManager mPrefsManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        mOldPassword = (EditText) findViewById(R.id.oldPassword);
        mNewPassword = (EditText) findViewById(R.id.newPassword);
        mNewPasswordConfirm = (EditText) findViewById(R.id.newPasswordConfirm);
        findViewById(R.id.changePassItem).setOnClickListener(this);
        mPrefsManager = PrefsManager.singleInstance(getApplicationContext());
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.changePassItem) {
            tryChangePassword();
        }
    }

    private void tryChangePassword() {
        final String oldPassword = mOldPassword.getText().toString();
        final String newPassword = mNewPassword.getText().toString();
        if (oldPassword.isEmpty()) {
            Utils.toastShow(this, R.string.old_password_nil);
            return;
        } else if (!oldPassword.equals(mPrefsManager.getPassword())) {
            Utils.toastShow(this, R.string.old_password_error);
            return;
        }
        if (newPassword.isEmpty()) {
            Utils.toastShow(this, R.string.new_password_nil);
            return;
        } else if (newPassword.length() < 6 || newPassword.length() > 18) {
            Utils.toastShow(this, R.string.new_password_length_error);
            return;
        } else if (!newPassword.equals(mNewPasswordConfirm.getText().toString())) {
            Utils.toastShow(this, R.string.change_password_not_match);
            return;
        }

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.changing_password));
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        new Thread() {
            public void run() {
                final ChangePasswordCommand command = new ChangePasswordCommand(getApplicationContext(),
                        newPassword, oldPassword);
                command.execTask();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressDialog.dismiss();
                        if (command.success()) {
                            mPrefsManager.savePassword(newPassword);
                            showSuccessDialog();
                        } else if (command.isNetworkError()) {
                            Utils.toastShow(ChangePasswordActivity.this, R.string.network_error);
                        } else {
                            TrackLog.e(LOG_TAG, "change password failed:" + command.getResponseResult());
                            Utils.toastShow(ChangePasswordActivity.this, R.string.failed_change_password);
                        }
                    }
                });
            }
        }.start();
    }

    private void showSuccessDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.modify_password_succ_title)
                .setMessage(R.string.password_change_successfully)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }
}
