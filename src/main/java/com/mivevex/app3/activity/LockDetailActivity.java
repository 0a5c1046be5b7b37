/*
 * Shows the settings page for one lock, identified by the Bluetooth address passed in the
 * launching intent. It lets the user change the picture, change the password, turn the lock off or
 * on, and unbind it. Stored state comes from PrefsManager, and device actions go through a
 * BluetoothLeService that is bound in onCreate and released in onDestroy. Until the binding
 * arrives, those actions are skipped. A broadcast receiver, live between onResume and onPause,
 * refreshes the off/on label when a connection status change is announced. The caller learns the
 * outcome from the result code: COMMAND_RMV_TRACK after a successful unbind, COMMAND_NORMAL when
 * leaving by back or home.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivevex.app3.R;
import com.mivevex.app3.TrackRApplication;
import com.mivevex.app3.model.TrackR;
import com.mivevex.app3.prefs.PrefsManager;
import com.mivevex.app3.service.BluetoothLeService;
import com.mivevex.app3.util.CsstSHImageData;
import com.mivevex.app3.util.TrackLog;
import com.mivevex.app3.util.Utils;

public class LockDetailActivity extends AppBaseActivity implements View.OnClickListener {

    /**
     * Intent extra key that carries the lock's Bluetooth address, both into this activity and into
     * the activities it opens.
     */
    public final static String BLUETOOTH_ADDRESS_BUNDLE_KEY = "bluetooth_address_key";
    public final static String EXTRA_EDIT_NEW_TRACK = "bluetooth_edit_new";
    public final static String COMMAND_RESULT_FIELD = "COMMAND_RESULT_FIELD";
    /**
     * Result codes returned to the caller; COMMAND_RMV_TRACK tells it the lock has been unbound.
     */
    public final static int COMMAND_NORMAL = 0;
    public final static int COMMAND_RMV_TRACK = 1;
    public final static int REQUEST_CODE_TAKE_PHOTO = 1;
    public final static int REQUEST_CODE_CHOOSE_PICTURE = 2;
    public final static int APP_NEED_CAMERA_RSLT = 20;
    /**
     * Action tags passed to confireNotice to pick which confirmation dialog to build.
     */
    private final static String BT_RMV_TRACK = "BT_RMV_TRACK";
    private final static String BT_TURNOFF_TRACK = "BT_TURNOFF_TRACK";
    /**
     * Tags stored on mTxtTurnoffTrack by updateCloseButtonView; onClick reads the tag to know
     * which action the label currently offers.
     */
    public final static String BT_TURN_OFF_TRACK = "BT_TURN_OFF_TRACK";
    public final static String BT_TURN_ON_TRACK = "BT_TURN_ON_TRACK";
    private ImageView mTrackView;
    /**
     * Gets the track name appended once the service connects, so later log lines carry it.
     */
    private String LOG_TAG = "TrackDetailsActivity.";
    public String mBluetoothDeviceAddress;
    private BluetoothLeService mBluetoothLeService;
    private PrefsManager mPrefMgr;
    private TextView mTxtTurnoffTrack;

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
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
        // May be null if the launcher sent no address; every lookup below is keyed on it.
        mBluetoothDeviceAddress = intent.getStringExtra(BLUETOOTH_ADDRESS_BUNDLE_KEY);

        setTitle(getString(R.string.OTHER_DEVICE_SETTING));
        setContentView(R.layout.active_lock_details);

        mPrefMgr = PrefsManager.singleInstance(this);

        mTrackView = (ImageView) findViewById(R.id.imageTrackView);
        updateTrackView();
        findViewById(R.id.rlyChangePhoto).setOnClickListener(this);

        // Password and turn-off rows, with their divider lines, are shown and clickable only for
        // addresses whose key is enabled in preferences; otherwise they are removed from the
        // layout.
        if (mPrefMgr.getKeyEnable(mBluetoothDeviceAddress)) {
            findViewById(R.id.rly_mdy_mos_pwd).setOnClickListener(this);
            findViewById(R.id.rly_turnoff_ilock).setOnClickListener(this);
        } else {
            findViewById(R.id.rly_mdy_mos_pwd).setVisibility(View.GONE);
            findViewById(R.id.viewLineMdfMosPwd).setVisibility(View.GONE);
            findViewById(R.id.rly_turnoff_ilock).setVisibility(View.GONE);
            findViewById(R.id.line_turnoff_lock).setVisibility(View.GONE);
        }

        findViewById(R.id.lock_unbind).setOnClickListener(this);
        mTxtTurnoffTrack = (TextView) findViewById(R.id.track_turnoff);
        updateCloseButtonView();

        // Binding is asynchronous, so mBluetoothLeService stays null until onServiceConnected
        // runs, and every use below checks for that.
        TrackRApplication.startBindBleServices(this, mServiceConnection);

        TrackLog.i(LOG_TAG, mBluetoothDeviceAddress + ":onCreate complete");
    }

    /**
     * Shows a picture only when a picture file name is stored. It uses the cached icon for that
     * name, or the track's default drawable if no cached bitmap is found. With no file name, the
     * layout's own image stays in place.
     */
    private void updateTrackView() {
        TrackR track = mPrefMgr.getTrack(mBluetoothDeviceAddress);
        String fileName = mPrefMgr.getPicFileName(mBluetoothDeviceAddress);
        Bitmap imgBitmap = null;
        if (null != fileName) {
            imgBitmap = CsstSHImageData.shareInstance().getIconBitmap(fileName);
            if (null == imgBitmap) {
                imgBitmap = BitmapFactory.decodeResource(
                        getResources(), track.getDefaultTrackDrawID());
            }
        }
        if (null != mTrackView && null != imgBitmap) {
            mTrackView.setImageBitmap(imgBitmap);
        }
    }

    private void updateCloseButtonView() {
        // Closed locks are offered "turn on" and open ones "turn off"; the tag set here must match
        // the constant checked in onClick.
        boolean isClosed = mPrefMgr.isClosedTrack(mBluetoothDeviceAddress);
        if (isClosed) {
            mTxtTurnoffTrack.setText(getString(R.string.Turn_on_lock));
            mTxtTurnoffTrack.setTag(BT_TURN_ON_TRACK);
        } else {
            mTxtTurnoffTrack.setText(getString(R.string.turn_off_lock));
            mTxtTurnoffTrack.setTag(BT_TURN_OFF_TRACK);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The flag keeps register and unregister paired, since unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        if (mRegisterBluetoothSrv) {
            unregisterReceiver(mGattUpdateReceiver);
            mRegisterBluetoothSrv = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!mRegisterBluetoothSrv) {
            registerReceiver(mGattUpdateReceiver, makeBroadcastReceiverIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
            mRegisterBluetoothSrv = true;
        }

    }

    private boolean mRegisterBluetoothSrv = false;
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Only connection status changes are acted on, by re-reading the closed state from
            // preferences.
            if ("com.mivevex.bluetooth.le.MSG_TRACK_CONN_STATUS_CHG".equals(action)) {
                updateCloseButtonView();
            }
        }
    };

    private IntentFilter makeBroadcastReceiverIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.mivevex.bluetooth.le.ACTION_RSSI_READ");
        intentFilter.addAction("com.mivevex.bluetooth.le.MSG_TRACK_CONN_STATUS_CHG");
        return intentFilter;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back reports COMMAND_NORMAL so the caller keeps the lock in its list. The method returns
        // true for every key, so no key reaches the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(COMMAND_NORMAL);
            finish();
        }
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(COMMAND_NORMAL);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void onDestroy() {
        super.onDestroy();
        if (null != mBluetoothLeService) {
            // Stops any pairing the service has in progress for this screen before the binding is
            // dropped.
            mBluetoothLeService.cancelPairingAction();
        }
        // Bound in onCreate, so released even when the connection never arrived.
        unbindService(mServiceConnection);
        TrackLog.i(LOG_TAG, mBluetoothDeviceAddress + ":onDestroy complete");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // REQUEST_CODE_TAKE_PHOTO is the code used when opening the edit screen. The picture is
        // reloaded whatever resultCode that screen returns.
        if (requestCode == REQUEST_CODE_TAKE_PHOTO) {
            updateTrackView();
        }
    }

    @Override
    public void onClick(View v) {
        int itemID = v.getId();

        if (itemID == R.id.rlyChangePhoto) {
            Intent newActivityIntent = new Intent(this, LockerEditAcitvity.class);
            newActivityIntent.putExtra(BLUETOOTH_ADDRESS_BUNDLE_KEY, mBluetoothDeviceAddress);
            startActivityForResult(newActivityIntent, REQUEST_CODE_TAKE_PHOTO);
        } else if (itemID == R.id.rly_turnoff_ilock) {

            if (null == mBluetoothLeService) {
                TrackLog.w(LOG_TAG, "mBluetoothLeService is null");
                return;
            }

            // A connection is required only to turn the lock off; when the label offers "turn on",
            // the dialog opens even while disconnected.
            if (BT_TURN_OFF_TRACK.equals(mTxtTurnoffTrack.getTag())) {
                boolean isConnected = mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress);
                if (!isConnected) {
                    Utils.toastShow(this, getString(R.string.disconnect_not_allowed_action));
                    return;
                }
            }

            confireNotice(BT_TURNOFF_TRACK);
        } else if (itemID == R.id.rly_mdy_mos_pwd) {
            // With the service not yet bound, the click does nothing and shows no message.
            if (null != mBluetoothLeService) {
                if (mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress)) {
                    Intent modifyPwdIntent = new Intent(this, ChangeMosPasswordActivity.class);
                    modifyPwdIntent.putExtra(BLUETOOTH_ADDRESS_BUNDLE_KEY, mBluetoothDeviceAddress);
                    startActivity(modifyPwdIntent);
                } else {
                    Utils.toastShow(this, getString(R.string.disconnect_not_allowed_action));
                }
            }
        } else if (itemID == R.id.lock_unbind) {
            confireNotice(BT_RMV_TRACK);
        }
    }

    /**
     * Builds the message by placing the track name between two string resources, picking the pair
     * from the action tag and, for turn-off, from the current closed state. Unknown tags return
     * before any dialog is shown.
     */
    private void confireNotice(final String actionTag) {
        AlertDialog.Builder builder = new AlertDialog.Builder(LockDetailActivity.this);
        String title = "";
        String message = "";
        TrackR track = mPrefMgr.getTrack(mBluetoothDeviceAddress);

        if (actionTag.equals(BT_TURNOFF_TRACK)) {
            boolean isClosed = mPrefMgr.isClosedTrack(mBluetoothDeviceAddress);
            if (isClosed) {
                title = getResources().getString(R.string.Turn_on_lock);
                message = "" + getResources().getString(R.string.close_turnon_tip1)
                        + track.getTrackName() + getResources().getString(R.string.close_turnon_tip2);
                TrackLog.i(LOG_TAG, "isClosedTrack...");
            } else {
                title = getResources().getString(R.string.turn_off_lock);
                message = "" + getResources().getString(R.string.notice_close_loser_tip_1)
                        + track.getTrackName() + getResources().getString(R.string.notice_close_loser_tip_2);
            }
        } else if (actionTag.equals(BT_RMV_TRACK)) {
            title = getResources().getString(R.string.unbind_track_r);
            message = "" + getResources().getString(R.string.notice_delete_loser_tip_1)
                    + track.getTrackName() + getResources().getString(R.string.notice_delete_loser_tip_2);
        } else {
            return;
        }

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The service may still be binding, or gone, when OK is pressed.
                        if (null == mBluetoothLeService) {
                            TrackLog.w(LOG_TAG, "mBluetoothLeService is null");
                            return;
                        }
                        if (actionTag.equals(BT_TURNOFF_TRACK)) {
                            // Closed state is read again when OK is pressed, because it may have
                            // changed while the dialog was open.
                            boolean isClosed = mPrefMgr.isClosedTrack(mBluetoothDeviceAddress);
                            if (!isClosed) {
                                TrackLog.i(LOG_TAG, "" + mBluetoothDeviceAddress + " user start turn off the iTrack.");
                                // A false return means the service did not start the turn-off; the
                                // user is told it is not allowed while disconnected.
                                boolean isSuccOffTrack = mBluetoothLeService.startTurnOffTrackR(mBluetoothDeviceAddress);
                                if (!isSuccOffTrack) {
                                    Utils.toastShow(LockDetailActivity.this, getString(R.string.disconnect_not_allowed_close));
                                }
                            }
                        } else if (actionTag.equals(BT_RMV_TRACK)) {
                            boolean isSucc = mBluetoothLeService.startUnbindTrackR(mBluetoothDeviceAddress);
                            if (isSucc) {
                                Utils.toastShow(LockDetailActivity.this, getString(R.string.unbind_successfully));
                                // The result code is set before finish so the caller sees
                                // COMMAND_RMV_TRACK and can drop the lock.
                                setResult(COMMAND_RMV_TRACK);
                                finish();
                            } else {
                                Utils.toastShow(LockDetailActivity.this, getString(R.string.unbind_failed));
                            }
                        }
                    }
                });

        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                });
        builder.show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        TrackLog.v(LOG_TAG, mBluetoothDeviceAddress + ":on start complete");
    }

    @Override
    protected void onStop() {
        super.onStop();
        TrackLog.v(LOG_TAG, mBluetoothDeviceAddress + ":on Stop complete");
    }

}
