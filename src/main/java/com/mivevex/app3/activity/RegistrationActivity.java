/*
 * Collects an email and a password twice and validates them on the UI thread. A background thread
 * then sends the registration request. While the request runs, a cancelable progress dialog is
 * shown. When the result comes back on the UI thread, it is dropped if that dialog is no longer
 * showing. Otherwise a success, activation, duplicate-email or network-error prompt opens. Full
 * success returns the entered credentials to the calling activity as its result. Terms and policy
 * links open in a web view at a URL built from the locale language and the customer id.
 */
package com.mivevex.app3.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.mivevex.app3.R;
import com.mivevex.app3.TrackRApplication;
import com.mivevex.app3.network.RegisterCommand;
import com.mivevex.app3.prefs.PrefsManager;
import com.mivevex.app3.util.TrackLog;
import com.mivevex.app3.util.Utils;

import java.util.Locale;

public class RegistrationActivity extends AppBaseActivity implements View.OnClickListener {

    /**
     * Dialog ids passed to showPromptDialog. Each value selects exactly one branch there.
     */
    public static final int PROMPT_NET_ERR_ID = 5;

    public static final int REG_SUCC_DIALOG = 2;
    public static final int ACTIVE_EMAIL_DIALOG = 3;
    public static final int EMAIL_REGISTERED_DIALOG = 4;
    /**
     * Keys under which the success dialog puts the registered email and password into the result
     * intent for the caller.
     */
    public static final String EMAIL_ADDRESS_REG = "EMAIL_ADDRESS_REG";
    public static final String EMAIL_PWD_REG = "EMAIL_PWD_REG";


    private EditText mEmailInput, mPasswordInput, mPassowrdConfirmInput;
    /**
     * Filled by tryRegistrationUser and read again by the background request and the success
     * dialog, so they must hold the values that passed validation.
     */
    private String mEmailAddress, mPassword;

    private Button mBackLoginActivity;
    /**
     * Also acts as the cancel flag: the request's result is used only while this dialog is still
     * showing.
     */
    private ProgressDialog mProgressDialog;
    private PrefsManager mPrefsManager;
    private final static String LOG_TAG = "RegistrationActivity";
    private ConnectivityManager mConnectivityManager;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A request still running then finds the dialog gone and drops its result.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        TrackLog.i(LOG_TAG, "On Destroy complete");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mActivityStyle = ActivityStyle.FullScreenMode;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        findViewById(R.id.registrationBtn).setOnClickListener(this);
        findViewById(R.id.backButton).setOnClickListener(this);
        findViewById(R.id.backTextView).setOnClickListener(this);
        findViewById(R.id.button_reg_policy).setOnClickListener(this);
        findViewById(R.id.button_reg_terms).setOnClickListener(this);

        // Taps on empty space in the root view reach onClick and hide the soft keyboard.
        findViewById(android.R.id.content).setOnClickListener(this);

        mEmailInput = (EditText) findViewById(R.id.email_address);
        mPasswordInput = (EditText) findViewById(R.id.user_password);
        mPassowrdConfirmInput = (EditText) findViewById(R.id.user_password_confirm);
        findViewById(android.R.id.content).setOnClickListener(this);
        // Cached for checkNetwokAvailablity, which runs before every registration attempt.
        mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        mPrefsManager = PrefsManager.singleInstance(getApplicationContext());
        TrackLog.i(LOG_TAG, "On Create complete");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public void onClick(View view) {
        int viewId = view.getId();

        if (viewId == R.id.registrationBtn) {
            TrackLog.i(LOG_TAG, "try to register");
            tryRegistrationUser();
        } else if (viewId == R.id.backButton || viewId == R.id.backTextView) {
            TrackLog.i(LOG_TAG, "try to login");
            // Back closes without calling setResult, so the caller receives a canceled result and
            // no credentials.
            finish();
        } else if (viewId == android.R.id.content) {
            hideKeyBoard();
        } else if (viewId == R.id.button_reg_policy) {
            startPolicyActivity();
        } else if (viewId == R.id.button_reg_terms) {
            startTermActivity();
        }
    }

    /**
     * Builds the terms page path from language and customer id. For example, language "ja" with
     * customer id 12 gives "jp/term12.html". With the default customer id the suffix stays empty,
     * so English gives "eng/term.html".
     */
    private void startTermActivity() {
        String language = Locale.getDefault().getLanguage();
        int customId = TrackRApplication.CUSTOMER_ID;
        String customerId = "";
        if(customId != TrackRApplication.DEF_CUSTOMER_ID) {
            customerId = String.valueOf(customId);
        }

        String term_url = null;
        
        // Only the exact language code "ja" selects the Japanese folder. Every other locale falls
        // back to English.
        if(language.equals("ja")) {
            term_url = String.format("jp/term%s.html", customerId);
        } else {
            term_url = String.format("eng/term%s.html", customerId);
        }
        
        // HelpWebView reads the full address from the "URL" extra set below.
        String url_string = "https://help-server.example:8091/help/" + term_url;

        Intent webViewActivity = new Intent(this, HelpWebView.class);
        webViewActivity.putExtra("URL", url_string);
        startActivity(webViewActivity);

    }

    /**
     * Same path scheme as startTermActivity with the "policy" prefix. For example, English with
     * customer id 7 gives "eng/policy7.html".
     */
    private void startPolicyActivity() {
        String language = Locale.getDefault().getLanguage();
        int customId = TrackRApplication.CUSTOMER_ID;
        String customerId = "";
        if(customId != TrackRApplication.DEF_CUSTOMER_ID) {
            customerId = String.valueOf(customId);
        }

        String policy_url = null;

        if(language.equals("ja")) {
            policy_url = String.format("jp/policy%s.html", customerId);
        } else {
            policy_url = String.format("eng/policy%s.html", customerId);
        }

        String url_string = "https://help-server.example:8091/help/" + policy_url;

        Intent webViewActivity = new Intent(this, HelpWebView.class);
        webViewActivity.putExtra("URL", url_string);
        startActivity(webViewActivity);

    }

    private void hideKeyBoard() {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(mEmailInput.getWindowToken(), 0);
    }

    /**
     * Checks run in a fixed order, and each failure toasts and returns. The user therefore sees
     * only the first problem, and no request is sent until every check passes.
     */
    private void tryRegistrationUser() {
        mEmailAddress = mEmailInput.getText().toString();

        if (mEmailAddress == null || mEmailAddress.equals("")) {
            Utils.toastShow(this, R.string.invalid_email_nil);
            return;
        } else if (!Utils.isValidEmailAddress(mEmailAddress)) {
            Utils.toastShow(this, R.string.invalid_email_address);
            return;
        }

        mPassword = mPasswordInput.getText().toString();
        if (mPassword == null || mPassword.equals("")) {
            Utils.toastShow(this, R.string.invalid_password_nil);
            return;
        } else if (mPassword.length() < 6 || mPassword.length() > 18) {
            Utils.toastShow(this, R.string.password_length_is_6_to_18_chars);
            return;
        }

        String confirmPassWord = mPassowrdConfirmInput.getText().toString();
        // The confirmation must match exactly, including case and spaces.
        if (!mPassword.equals(confirmPassWord)) {
            Utils.toastShow(this, R.string.the_two_passwords_do_not_match);
            return;
        }
        // Checked before the progress dialog and the thread are created, so no request is
        // attempted while offline.
        if (!checkNetwokAvailablity()) {
            Utils.toastShow(this, R.string.network_error);
            return;
        }
        mProgressDialog = new ProgressDialog(RegistrationActivity.this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setTitle(R.string.new_user_registrationen);
        mProgressDialog.setIndeterminate(false);
        // Back key or the cancel button dismisses the dialog. The request itself keeps running,
        // but its result is ignored when it arrives.
        mProgressDialog.setCancelable(true);
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        mProgressDialog.show();
        // Read on the UI thread before the thread starts and captured as final for use inside it.
        final String currentVersion = mPrefsManager.getCurrentVersion(RegistrationActivity.this);

        // execTask runs on this worker thread. The outcome is handled through runOnUiThread,
        // because dialogs and toasts must be created on the UI thread.
        new Thread() {
            public void run() {
                final RegisterCommand command = new RegisterCommand(getApplicationContext(), mEmailAddress, mPassword,
                        String.valueOf(TrackRApplication.CUSTOMER_ID), currentVersion);
                command.execTask();
               runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A dialog no longer showing means the user cancelled while waiting or
                        // the screen was closed, so the result is ignored instead of popping
                        // another dialog.
                        if (!mProgressDialog.isShowing()) {
                            TrackLog.d(LOG_TAG, "user cancel login");
                            return;
                        }
                        mProgressDialog.dismiss();
                        

                        // Outcomes are tested in this order, so a command reporting success never
                        // reaches the later cases. A failure that matches no flag ends in a
                        // generic toast.
                        if (command.success()) {
                            showPromptDialog(REG_SUCC_DIALOG, null);
                        } else if (command.isRegisterNeedActiveEmail()) {
                            showPromptDialog(ACTIVE_EMAIL_DIALOG, null);
                        } else if (command.isRegisterUserExist()) {
                            showPromptDialog(EMAIL_REGISTERED_DIALOG, null);
                        }  else if(command.isNetworkError()) {
                            // The network-error prompt shows the message carried by the command,
                            // which may be null.
                            showPromptDialog(PROMPT_NET_ERR_ID, command.getNetErrMsg());
                        }else {
                            Utils.toastShow(RegistrationActivity.this, R.string.unknow_error);
                        }
                    }
                });
            }
        }.start();

    }

    /**
     * True only when an active network reports connected. The server's reachability is not tested.
     */
    private boolean checkNetwokAvailablity() {
        NetworkInfo netInfo = mConnectivityManager.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Show prompt dialog with different message
     *
     * @param dialogId dialog id
     */
    protected void showPromptDialog(int dialogId, String msg) {
        if (dialogId == REG_SUCC_DIALOG) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.registration_success_header);
            builder.setMessage(R.string.registration_success);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Only this outcome hands the validated email and password back with RESULT_OK
                    // before closing.
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra(EMAIL_ADDRESS_REG, mEmailAddress);
                    returnIntent.putExtra(EMAIL_PWD_REG, mPassword);
                    setResult(RESULT_OK, returnIntent);
                    RegistrationActivity.this.finish();
                }
            });
            builder.show();
        } else if (dialogId == ACTIVE_EMAIL_DIALOG) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.registration_success_header);
            builder.setMessage(R.string.registration_success1);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The activation case closes without a result, so the caller sees a canceled
                    // result and receives no credentials.
                    RegistrationActivity.this.finish();
                }
            });
            builder.show();
        } else if (dialogId == EMAIL_REGISTERED_DIALOG) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.registration_error);
            builder.setMessage(R.string.email_has_been_used);
            // An email that is already in use keeps the screen open with its inputs intact, so
            // another address can be tried.
            builder.setPositiveButton(R.string.ok, null);
            builder.show();
        } else if(dialogId == PROMPT_NET_ERR_ID) {
            //show net error message
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.network_error_2);
            // A null message becomes an empty body under the network-error title.
            if(msg == null)
            	msg = "";
            builder.setMessage(msg);
            builder.setPositiveButton(R.string.ok, null);
            builder.show();
        }
    }

}
