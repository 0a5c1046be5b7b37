/*
 * Lets the user enter a four-character motion password for the lock whose Bluetooth address
 * arrives in the launching intent. It validates the input and passes it to the matching
 * TIBLELockPerperal through the bound BluetoothLeService. The activity binds through
 * TrackRApplication.startBindBleServices in onCreate and unbinds in onDestroy. A broadcast
 * receiver, registered from onResume until onPause, waits for the lock's acknowledgement cause and
 * then shows a success dialog that closes the screen. mModifiedMosPwd and mTurnoffMosPassword are
 * set when a password is sent and read later by the dialog, so its message reflects the last
 * submission.
 */
package com.mivevex.app3.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.mivevex.app3.R;
import com.mivevex.app3.TrackRApplication;
import com.mivevex.app3.service.BluetoothLeService;
import com.mivevex.app3.service.TIBLELockPerperal;
import com.mivevex.app3.service.TIBLEPerperal;
import com.mivevex.app3.util.Utils;

public class ChangeMosPasswordActivity extends AppBaseActivity implements View.OnClickListener {

    /**
     * The caller sets this extra to the lock's MAC; if it is missing, mBluetoothDeviceAddress is
     * null and getDeviceByMac receives null.
     */
    public static final String BLUETOOTH_ADDRESS_BUNDLE_KEY = "bluetooth_address_key";
    private static final String LOG_TAG = "ChangeMosPwd";
    private BluetoothLeService mBluetoothLeService;
    private String mBluetoothDeviceAddress;
    private EditText mMosPwdInput;
    private String mModifiedMosPwd;
    private TextView mMosPwdHelpHint;
    /**
     * Set by each changeMosPassword call that passes validation; the success dialog uses it to
     * choose between the turned-off message and the new-password message.
     */
    private boolean mTurnoffMosPassword = false;

    //handles srv connection and disconnect
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Until this runs, mBluetoothLeService is null and changeMosPassword returns at once,
            // so a tap on save before the bind completes does nothing.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };


    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @SuppressWarnings("deprecation")
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // This literal must match the action added in makeBroadcastReceiverIntentFilter; the
            // RSSI action is also registered there, but this branch ignores it.
            if ("ACTION_LOCK_CAUSE_ACK_CHG".equals(action)) {
                // Defaults to -1 when the extra is missing, which does not equal the success
                // cause, so no dialog is shown.
                int cause = intent.getIntExtra("com.mivevex.bluetooth.le.EXTRA_DATA", -1);
                // 18: the lock acknowledged the new motion password
                if(TIBLELockPerperal.ATT_LOCKER_MOS_PWD_MDF_SUCC == cause) {
                    showModifyMosPwdSuccDlg();
                }
            }
        }
    };


    /**
     * Tracks whether the receiver is registered, so onResume never registers it twice and onPause
     * unregisters only what was registered.
     */
    private boolean mRegisterBluetoothSrv = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        mBluetoothDeviceAddress = intent.getStringExtra(BLUETOOTH_ADDRESS_BUNDLE_KEY);

        setContentView(R.layout.active_mdf_mos_pwd);

        View saveMosPwdButton = findViewById(R.id.changeMosPassButton);
        saveMosPwdButton.setOnClickListener(this);

        View mosPwdHelpButton = findViewById(R.id.mos_pwd_help);
        mosPwdHelpButton.setOnClickListener(this);

        mMosPwdInput = (EditText)findViewById(R.id.lockMosPassword);

        // A tap anywhere on the root content view reaches onClick, which hides the soft keyboard.
        findViewById(android.R.id.content).setOnClickListener(this);

        mMosPwdHelpHint = (TextView)findViewById(R.id.textViewMosHelpHint);
        mMosPwdHelpHint.setVisibility(View.GONE);

        TrackRApplication.startBindBleServices(this,mServiceConnection);
    }


    private static IntentFilter makeBroadcastReceiverIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.mivevex.bluetooth.le.ACTION_RSSI_READ");
        intentFilter.addAction("ACTION_LOCK_CAUSE_ACK_CHG");
        return intentFilter;
    }


    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.changeMosPassButton:
                changeMosPassword();
                break;
            case R.id.mos_pwd_help:
                mMosPwdHelpHint.setVisibility(View.VISIBLE);
                break;
            case android.R.id.content:
                hideKeyBoard();
                break;
        }
    }



    @Override
	protected void onResume() {
        super.onResume();
        if (mRegisterBluetoothSrv == false) {
            // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of this receiver.
            registerReceiver(mGattUpdateReceiver, makeBroadcastReceiverIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
            mRegisterBluetoothSrv = true;
        }
	}

    @Override
	protected void onPause() {
        super.onPause();
        
        if(mRegisterBluetoothSrv == true) {
        	unregisterReceiver(mGattUpdateReceiver);
        	mRegisterBluetoothSrv = false;
        }
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds unconditionally, matching the bind that onCreate always issues.
        unbindService(mServiceConnection);
    }
    
    private void hideKeyBoard() {
       InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
       imm.hideSoftInputFromWindow(mMosPwdInput.getWindowToken(), 0);
    }

    private void changeMosPassword() {
        if(mBluetoothLeService == null) {
            return;
        }

        mModifiedMosPwd = mMosPwdInput.getText().toString();
        // Counts characters before checking digits; for example, "123" and "12345" both get the
        // length toast.
        if(mModifiedMosPwd.length() != 4) {
            Utils.toastShow(this, R.string.mos_password_require_4_error);
            return;
        }

        char[] mosPwdCharArray = mModifiedMosPwd.toLowerCase().toCharArray();

        //"0000" turns the motion sequence password off
        if(mosPwdCharArray[0] ==  '0' &&
                mosPwdCharArray[1] ==  '0' &&
                mosPwdCharArray[2] ==  '0' &&
                mosPwdCharArray[3] ==  '0' ) {
            mTurnoffMosPassword = true;
        } else {
            mTurnoffMosPassword = false;
            // Each character minus '0' gives its digit: "1352" gives 1, 3, 5, 2 and passes, "1362"
            // stops at 6, "0123" fails at 0 because only exactly "0000" skips this loop, and 'a'
            // gives 49 and fails.
            for(int i = 0; i < mosPwdCharArray.length; i++) {
                int value =  mosPwdCharArray[i] - '0';
                // each digit must be one of the buttons 1..5
                if(value < 1
                        || value > 5) {
                    Utils.toastShow(this, R.string.mos_password_number_invalid);
                    return;
                }
            }
        }

        // Only a device registered under this address that is a TIBLELockPerperal receives the
        // password; any other result sends nothing and shows no message. The original string is
        // sent, not the lowercased array.
        TIBLEPerperal device = mBluetoothLeService.getDeviceByMac(mBluetoothDeviceAddress);
        if(device != null && device instanceof  TIBLELockPerperal) {
            ((TIBLELockPerperal) device).startCfgMosPassword(mModifiedMosPwd);
        }
    }

    /**
     * Called from the receiver once the lock acknowledges; in the changed case, the resource
     * string is formatted with the password last sent.
     */
    private void showModifyMosPwdSuccDlg() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.modify_password_succ_title);
        if(mTurnoffMosPassword) {
            alertDialog.setMessage(getString(R.string.TURN_MOS_PWD_SUCC));
        } else {
            alertDialog.setMessage(getString(R.string.modify_lock_mos_pwd_succ, mModifiedMosPwd));
        }
        alertDialog.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Pressing OK closes the password screen as well as the dialog.
                ChangeMosPasswordActivity.this.finish();
            }
        });
        alertDialog.show();
    }
}
