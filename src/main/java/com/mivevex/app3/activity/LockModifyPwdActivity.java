/*
 * Lets the user change a lock's six-character connection password and waits for the lock to
 * confirm the change. changePassword checks the form against the stored password and only then
 * asks the bound BluetoothLeService to send the change. The confirmation arrives asynchronously as
 * a broadcast, which is handled only while the activity is resumed. On success, a dialog shows the
 * new stored password, and its OK button closes the screen. The service binding made in onCreate
 * is released in onDestroy.
 */
package com.mivevex.app3.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.mivevex.app3.R;
import com.mivevex.app3.TrackRApplication;
import com.mivevex.app3.prefs.PrefsManager;
import com.mivevex.app3.service.BluetoothLeService;
import com.mivevex.app3.service.TIBLELockPerperal;
import com.mivevex.app3.util.TrackLog;
import com.mivevex.app3.util.Utils;

public class LockModifyPwdActivity extends AppBaseActivity implements
        View.OnClickListener{
    private PrefsManager mPrefMgr;
    public String LOG_TAG = "LockModifyPwdActivity";
    public final static String BLUETOOTH_ADDRESS_BUNDLE_KEY = "bluetooth_address_key";
    public String mBluetoothDeviceAddress;
    private BluetoothLeService mBluetoothLeService;
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // Appends the track name to the log tag once the service is available.
            LOG_TAG = LOG_TAG + mBluetoothLeService.getTrackName(mBluetoothDeviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mBluetoothDeviceAddress = intent.getStringExtra(BLUETOOTH_ADDRESS_BUNDLE_KEY);

        setContentView(R.layout.modify_conn_pwd);
        mPrefMgr = PrefsManager.singleInstance(this);

        findViewById(R.id.changePassButton).setOnClickListener(this);
        findViewById(R.id.conn_pwd_help).setOnClickListener(this);
        TrackRApplication.startBindBleServices(this, mServiceConnection);
    }

    /**
     * Back closes the screen; true is returned for every key, so none fall through to default
     * handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unbindService(mServiceConnection);
        TrackLog.i(LOG_TAG, mBluetoothDeviceAddress + ":onDestroy complete");
    }

    /**
     * ACTION_LOCK_CAUSE_ACK_CHG carries no package prefix, unlike the RSSI action, so the sender
     * must use exactly this string.
     */
    private IntentFilter makeBroadcastReceiverIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.mivevex.bluetooth.le.ACTION_RSSI_READ");
        intentFilter.addAction("ACTION_LOCK_CAUSE_ACK_CHG");
        return intentFilter;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag pairs registration with onPause, so the receiver is never registered twice or
        // unregistered when absent.
        if (false == mRegisterBluetoothSrv){
            registerReceiver(mGattUpdateReceiver, makeBroadcastReceiverIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
            mRegisterBluetoothSrv = true;
        }
    }
    private boolean mRegisterBluetoothSrv = false;
    @Override
    protected void onPause() {
        super.onPause();
        if (true == mRegisterBluetoothSrv) {
            unregisterReceiver(mGattUpdateReceiver);
            mRegisterBluetoothSrv = false;
        }
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("ACTION_LOCK_CAUSE_ACK_CHG".equals(action)) {
                // A missing extra yields -1, which matches no success cause. Causes other than
                // ATT_LOCKER_PWD_MDF_SUCC are ignored, so a failed change shows nothing here.
                int cause = intent.getIntExtra("com.mivevex.bluetooth.le.EXTRA_DATA", -1);
                if (TIBLELockPerperal.ATT_LOCKER_PWD_MDF_SUCC == cause) {
                    showModifyPwdSuccDlg();
                }
            }
        }
    };

    private void showModifyPwdSuccDlg(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.modify_lock_password);
        Object obType[] = new Object[1];
        // The message resource is formatted with the password currently stored in preferences for
        // this address, not with the text typed in the form.
        obType[0] = mPrefMgr.getDevicePassword(mBluetoothDeviceAddress);
        builder.setMessage(getString(R.string.modify_lock_pwd_succ, obType));
        builder.setNegativeButton(R.string.ok, (dialog, which) -> {
            finish();
        });
        builder.show();
    }
    @Override
    public void onClick(View v) {
        int itemID = v.getId();
        if (itemID == R.id.conn_pwd_help) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.CONFIRM_DLG_TITLE);
            builder.setMessage(R.string.CONN_PWD_HELP_HINT);
            builder.setNegativeButton(R.string.ok, (dialog, which) -> {
                // do nothing
            });
            builder.show();
        } else if (itemID == R.id.changePassButton) {
            changePassword();
        }

    }

    public void changePassword() {

        EditText oldPasswordText = (EditText) findViewById(R.id.lockoldPassword);
        EditText newPasswordText = (EditText) findViewById(R.id.locknewPwdFirst);
        EditText newPasswordText2 = (EditText) findViewById(R.id.locknewPwdDouble);

        // The checks run in a fixed order, and the first failure shows its toast and stops. First
        // the old password must equal the stored one, so a null stored value always fails. Next,
        // both new entries must match. Last, the length must be exactly 6: "12345" and "1234567"
        // are both rejected.
        String oldPassword = oldPasswordText.getText().toString();
        String newPassword = newPasswordText.getText().toString();
        String newPasswordAgain = newPasswordText2.getText().toString();

        String oldSysPwd = mPrefMgr.getDevicePassword(mBluetoothDeviceAddress);
        if (!oldPassword.equals(oldSysPwd)) {
            Utils.toastShow(LockModifyPwdActivity.this, R.string.old_password_error);
            return;
        }

        if (!newPassword.equals(newPasswordAgain)) {
            Utils.toastShow(LockModifyPwdActivity.this, R.string.the_two_passwords_do_not_match);
            return;
        }

        int newPasswordLength = newPasswordAgain.length();
        if (6 != newPasswordLength) {
            Utils.toastShow(LockModifyPwdActivity.this, R.string.device_password_length_is_6_chars);
            return;
        }

        // Until the service is bound nothing is sent. Success arrives later as
        // ACTION_LOCK_CAUSE_ACK_CHG with value 0x10.
        if (mBluetoothLeService == null) {
            return;
        }
        // Both the old password and the confirmed new one are passed, so the service sends both to
        // the lock.
        mBluetoothLeService.startCfgChgPwd(mBluetoothDeviceAddress, oldPassword, newPasswordAgain);
    }


}
