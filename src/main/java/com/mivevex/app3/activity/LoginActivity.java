package com.mivevex.app3.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.mivevex.app3.R;
import com.mivevex.app3.network.Command;
import com.mivevex.app3.network.LoginCommand;
import com.mivevex.app3.prefs.PrefsManager;
import com.mivevex.app3.service.BluetoothLeService;
import com.mivevex.app3.service.NetworkSyncService;
import com.mivevex.app3.util.TrackLog;
import com.mivevex.app3.util.Utils;

/**
 * Signs the user in with email and password. On success it keeps the account in PrefsManager,
 * tells the BLE service, starts the sync that fetches the account's devices, and opens the main
 * screen (the location permission screen first while that permission is missing).
 */
public class LoginActivity extends AppBaseActivity implements View.OnClickListener {

    private static final String LOG_TAG = "LoginActivity";
    private static final int REQUEST_REGISTRATION = 1;

    private EditText mEmailInput, mPasswordInput;
    private CheckBox mRememberPassword;
    private ProgressDialog mProgressDialog;
    private PrefsManager mPrefsManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mActivityStyle = ActivityStyle.FullScreenMode;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mEmailInput = (EditText) findViewById(R.id.email_address);
        mPasswordInput = (EditText) findViewById(R.id.user_password);
        mRememberPassword = (CheckBox) findViewById(R.id.rememberPassword);
        findViewById(R.id.signInBtn).setOnClickListener(this);
        findViewById(R.id.userRegistrationBtn).setOnClickListener(this);

        mPrefsManager = PrefsManager.singleInstance(getApplicationContext());
        mEmailInput.setText(mPrefsManager.getEmail());
        if (mPrefsManager.getSavePasswordChecked()) {
            mPasswordInput.setText(mPrefsManager.getPassword());
            mRememberPassword.setChecked(true);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.signInBtn) {
            tryLoginUser();
        } else if (view.getId() == R.id.userRegistrationBtn) {
            startActivityForResult(new Intent(this, RegistrationActivity.class), REQUEST_REGISTRATION);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_REGISTRATION && resultCode == RESULT_OK && data != null) {
            mEmailInput.setText(data.getStringExtra(RegistrationActivity.EMAIL_ADDRESS_REG));
            mPasswordInput.setText(data.getStringExtra(RegistrationActivity.EMAIL_PWD_REG));
        }
    }

    private void tryLoginUser() {
        final String email = mEmailInput.getText().toString();
        final String password = mPasswordInput.getText().toString();
        if (email.isEmpty()) {
            Utils.toastShow(this, R.string.invalid_email_nil);
            return;
        } else if (!Utils.isValidEmailAddress(email)) {
            Utils.toastShow(this, R.string.invalid_email_address);
            return;
        }
        if (password.isEmpty()) {
            Utils.toastShow(this, R.string.invalid_password_nil);
            return;
        }
        NetworkInfo netInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        if (netInfo == null || !netInfo.isConnected()) {
            Utils.toastShow(this, R.string.network_error);
            return;
        }

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.signing_in));
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        final String version = mPrefsManager.getCurrentVersion(this);

        new Thread() {
            public void run() {
                final LoginCommand command = new LoginCommand(getApplicationContext(), email, password, version);
                command.execTask();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressDialog.dismiss();
                        onLoginResult(command, email, password);
                    }
                });
            }
        }.start();
    }

    private void onLoginResult(LoginCommand command, String email, String password) {
        int result = command.getResponseResult();
        if (command.success()) {
            TrackLog.i(LOG_TAG, "login success, uid:" + command.getUid());
            mPrefsManager.saveEmail(email);
            mPrefsManager.savePassword(password);
            mPrefsManager.setSavePasswordChecked(mRememberPassword.isChecked());
            mPrefsManager.saveUserTokenID(command.getToken());
            mPrefsManager.loginUser(command.getUid());

            sendBroadcast(new Intent(BluetoothLeService.ACTION_USER_LOG_DIRECT_DONE));
            Intent syncIntent = new Intent(this, NetworkSyncService.class);
            syncIntent.setAction(NetworkSyncService.ACTION_SYNC_AFTER_LOGIN);
            syncIntent.putExtra(NetworkSyncService.ACTION_TRACKS_FETCH_ALL_PARA, true);
            startService(syncIntent);

            if (Utils.isLocationPermissionAppEnhanced(this)) {
                startActivity(new Intent(this, MainActivity.class));
            } else {
                startActivity(new Intent(this, LocationPermissionActivity.class));
            }
            finish();
        } else if (result == Command.ERR_RSP_PWD_ERROR) {
            showPromptDialog(R.string.login_fail, getString(R.string.wrong_pass));
        } else if (result == Command.ERR_RSP_ACCOUNT_NOT_EXIST) {
            showPromptDialog(R.string.login_fail, getString(R.string.unregister_email));
        } else if (result == Command.ERR_RSP_ACCOUNT_NOT_ACTIVE) {
            showPromptDialog(R.string.your_email_need_activation_header,
                    getString(R.string.your_email_need_activation));
        } else if (command.isNetworkError()) {
            showPromptDialog(R.string.network_error_2, command.getNetErrMsg());
        } else {
            TrackLog.e(LOG_TAG, "login failed:" + result);
            Utils.toastShow(this, R.string.login_fail);
        }
    }

    private void showPromptDialog(int titleId, String msg) {
        new AlertDialog.Builder(this)
                .setTitle(titleId)
                .setMessage(msg)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
