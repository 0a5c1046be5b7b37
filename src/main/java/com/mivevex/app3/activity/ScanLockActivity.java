package com.mivevex.app3.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mivevex.app3.R;
import com.mivevex.app3.TrackRApplication;
import com.mivevex.app3.prefs.PrefsManager;
import com.mivevex.app3.service.BluetoothLeService;
import com.mivevex.app3.service.TIBLEPerperal;
import com.mivevex.app3.util.TrackLog;
import com.mivevex.app3.util.Utils;

/**
 * Scans for a device in pairing mode and pairs it: a lock when started without "deviceType"
 * (PrepareScanLockActivity), a tracker when PrepareScanActivity passes the chosen kind. A lock
 * asks for its password first. On success the new device's edit screen takes over the paired
 * connection; otherwise a failure page offers to try again.
 */
public class ScanLockActivity extends AppBaseActivity implements BluetoothLeService.ScanResultListener,
        View.OnClickListener {

    private static final String LOG_TAG = "ScanLockActivity";

    /**
     * The service ends a scan or a connection that brings no result without telling the listener,
     * so this screen gives up a little after the service's own backstop.
     */
    private static final int NO_RESULT_TIMEOUT_MS = BluetoothLeService.MAX_BIND_TIMEOUT_PERIOD + 1000;

    private boolean mIsLock;
    private BluetoothLeService mBluetoothLeService;
    private View mSearchingLayout;
    private View mConnectingPage;
    private View mFailedPage;
    private TextView mFailedHint;
    /** Set once the edit screen owns the paired device, so leaving here does not cancel it. */
    private boolean mHandedOver = false;
    private final Handler mHandler = new Handler();

    private final Runnable mNoResultTimeout = new Runnable() {
        @Override
        public void run() {
            TrackLog.e(LOG_TAG, "no pairing result in time");
            boolean searching = mSearchingLayout.getVisibility() == View.VISIBLE;
            mBluetoothLeService.cancelPairingAction();
            showFailed(searching ? R.string.title_activity_scanning_not_found_dev : R.string.title_activity_connect_fail,
                    mIsLock ? R.string.try_again_steps_lock : R.string.try_again_steps);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mIsLock = !getIntent().hasExtra(PrepareScanActivity.EXTRA_DEVICE_TYPE);
        setContentView(mIsLock ? R.layout.activity_lock_binding : R.layout.activity_binding);

        mSearchingLayout = findViewById(R.id.searchingLayout);
        mConnectingPage = findViewById(R.id.connectingPage);
        mFailedPage = findViewById(R.id.failedPage);
        mFailedHint = findViewById(R.id.bindingAgainSteps);
        findViewById(R.id.tryAgain).setOnClickListener(this);

        TrackRApplication.startBindBleServices(this, mServiceConnection);
        TrackLog.i(LOG_TAG, "onCreate complete, lock:" + mIsLock);
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            startScan();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    private void startScan() {
        if (PrefsManager.singleInstance(this).getTrackIds().size() >= PrefsManager.MAX_TRACK_SUPPORT_COUNT) {
            Utils.toastShowLong(this, R.string.max_device_limit_reached);
            finish();
            return;
        }

        BluetoothLeService.DeviceType type = mIsLock ? BluetoothLeService.DeviceType.DEVICE_LOCKER
                : BluetoothLeService.DeviceType.DEVICE_TRACKER;
        if (!mBluetoothLeService.startBleScanForAdd(type, this)) {
            showFailed(R.string.scan_bluetooth_error, R.string.scan_bluetooth_error_restart_desc);
            return;
        }

        showPage(mSearchingLayout);
        setTitle(R.string.title_activity_scanning);
        mHandler.removeCallbacks(mNoResultTimeout);
        mHandler.postDelayed(mNoResultTimeout, NO_RESULT_TIMEOUT_MS);
    }

    @Override
    public void onConnectionStart(TIBLEPerperal perp) {
        showPage(mConnectingPage);
        setTitle(R.string.title_activity_connecting);
        mHandler.removeCallbacks(mNoResultTimeout);
        mHandler.postDelayed(mNoResultTimeout, NO_RESULT_TIMEOUT_MS);
    }

    /**
     * The device waits, connected to nothing, while the user types its password; the service
     * connects once it has one.
     */
    @Override
    public void onWaitAuth(final TIBLEPerperal perp) {
        mHandler.removeCallbacks(mNoResultTimeout);

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.wait_auth_dlg_title);
        builder.setView(input);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setPositiveButton(R.string.ok, null);
        final AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String password = input.getText().toString().trim();
                if (password.length() != 6) {
                    Utils.toastShow(ScanLockActivity.this, R.string.auth_password_format_error);
                    return;
                }
                dialog.dismiss();
                mBluetoothLeService.setPairingPassowrd(password);
                mBluetoothLeService.startConnPairingTrack(perp);
            }
        });
    }

    @Override
    public void onSuccess() {
        mHandler.removeCallbacks(mNoResultTimeout);
        String address = mBluetoothLeService.getAddingDeviceAddress();
        TrackLog.i(LOG_TAG, address + ": paired, now name it");

        Intent editIntent = new Intent(this, mIsLock ? LockerEditAcitvity.class : TrackREditActivity.class);
        editIntent.putExtra(LockerEditAcitvity.BLUETOOTH_ADDRESS_BUNDLE_KEY, address);
        editIntent.putExtra(LockerEditAcitvity.EXTRA_EDIT_NEW_TRACK, true);
        editIntent.putExtra(LockerEditAcitvity.BLUETOOTH_PASSWORD_BUNDLE, mBluetoothLeService.getAddingDevicePassword());
        mHandedOver = true;
        startActivity(editIntent);
        finish();
    }

    @Override
    public void onFailed(int errorCode) {
        TrackLog.e(LOG_TAG, "pairing failed:" + errorCode);
        mHandler.removeCallbacks(mNoResultTimeout);
        if (errorCode == DEVICE_CONN_AUTH_FAILED) {
            showFailed(R.string.conn_bluetooth_auth_fail, R.string.conn_bluetooth_auth_fail_desc);
        } else if (errorCode == DEVICE_SCAN_ERROR) {
            showFailed(R.string.scan_bluetooth_error, R.string.scan_bluetooth_error_restart_desc);
        } else {
            showFailed(R.string.title_activity_connect_fail, mIsLock ? R.string.try_again_steps_lock : R.string.try_again_steps);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tryAgain && mBluetoothLeService != null) {
            startScan();
        }
    }

    private void showFailed(int titleId, int hintId) {
        setTitle(titleId);
        mFailedHint.setText(hintId);
        showPage(mFailedPage);
    }

    private void showPage(View page) {
        mSearchingLayout.setVisibility(page == mSearchingLayout ? View.VISIBLE : View.GONE);
        mConnectingPage.setVisibility(page == mConnectingPage ? View.VISIBLE : View.GONE);
        mFailedPage.setVisibility(page == mFailedPage ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(mNoResultTimeout);

        if (mBluetoothLeService != null) {
            if (!mHandedOver) {
                mBluetoothLeService.cancelPairingAction();
            }
            unbindService(mServiceConnection);
        }
        TrackLog.i(LOG_TAG, "onDestroy complete");
    }
}
