/*
 * Shows one tracker's live state from the bound BluetoothLeService, rereading the tracker from
 * PrefsManager on each full redraw: status text and colour, a distance band from signal strength,
 * a battery icon band and a lost or found hint. A receiver registered in onResume and removed in
 * onPause turns service broadcasts for this address into redraws, ring-state changes, toasts or
 * closing the screen; signal polling follows the same resume and pause cycle. mIsRinging is set by
 * a write-done broadcast and cleared by a stop event, a delayed handler message, a connection
 * change or the screen stopping.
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
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.mivevex.app3.R;
import com.mivevex.app3.TrackRApplication;
import com.mivevex.app3.fragment.TrackRFirstFragment;
import com.mivevex.app3.fragment.TrackRSecondFragment;
import com.mivevex.app3.model.TrackR;
import com.mivevex.app3.prefs.PrefsManager;
import com.mivevex.app3.service.BluetoothLeService;
import com.mivevex.app3.service.TIBLEPerperal;
import com.mivevex.app3.util.CsstSHImageData;
import com.mivevex.app3.util.KeepAliveWithSrv;
import com.mivevex.app3.util.LocUtils;
import com.mivevex.app3.util.TrackLog;
import com.mivevex.app3.util.Utils;

/**
 * Screen for one tracker, chosen by the Bluetooth address passed in the launch intent; the
 * tracker twin of LockMainActivity. It shows status, signal and battery from the bound
 * BluetoothLeService, a first page with two action buttons (ring and locate while connected,
 * locate and declare or revoke lost otherwise) and the alert settings page TrackRSecondFragment.
 * Service broadcasts are handled only while the screen is in the foreground.
 */
public class TrackRMainActivity extends AppBaseActivity implements View.OnClickListener,
        TrackRFirstFragment.OnFragmentInteractionListener, TrackRSecondFragment.OnFragmentInteractionListener {
    /**
     * Intent extra key holding the tracker's Bluetooth address.
     */
    public final static String BLUETOOTH_ADDRESS_BUNDLE_KEY = "bluetooth_address_key";
    private String LOG_TAG = "TrackRActivity";

    /**
     * Milliseconds the button keeps showing "ring stop" after a start write completes, unless a
     * stop arrives first.
     */
    public static final int TIME_RINGING_STATE_KEEP = 20000;

    /**
     * Button tags: updateTrackButtonStatus sets them with the labels and onSeg1ButtonClick acts on
     * them, so label and action always change together.
     */
    private static final String BT_DECLARE_LOST_TAG = "10";
    private static final String BT_RING_TAG = "12";
    private static final String BT_LOCATE_TAG = "15";

    private static final int MSG_RESET_RING_STATE = 1;

    private String mBluetoothDeviceAddress;
    private TrackR mTrack;
    private PrefsManager mPrefsManager;
    private BluetoothLeService mBluetoothLeService;
    /**
     * Guards register and unregister so each happens once per resume and pause cycle.
     */
    private boolean mRegisterBluetoothSrv = false;
    /**
     * True between onResume and onPause; a service that connects while the screen is not in front
     * only stores its reference.
     */
    private boolean mActiveInForground = false;
    /**
     * Drives the ring button's label; set only by the write-done broadcast.
     */
    private boolean mIsRinging = false;
    private KeepAliveWithSrv mKeepAliveInst;

    private ImageView mTrackPhoto;
    private TextView mTrackStatusView;
    private TextView mTrackHintInfoView;
    private TextView mDistanceLevelView;
    private TextView mOverlayText;
    private TextView mAlarmStatus;

    /**
     * Alarm inputs cached by configureAlarmStatus so showAlarmTip explains the same state the
     * label shows.
     */
    private boolean isOutsideSleepAlarmPeriod;
    private boolean isPhoneAlarmOn;
    private boolean isSafeWifiOff;
    private boolean isDevAlarmOn;

    private SectionsPagerAdapter mSectionsPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBluetoothDeviceAddress = getIntent().getStringExtra(BLUETOOTH_ADDRESS_BUNDLE_KEY);
        // Without an address there is no tracker to show, so the screen closes before any layout
        // is set.
        if (TextUtils.isEmpty(mBluetoothDeviceAddress)) {
            finish();
            return;
        }
        setContentView(R.layout.activity_track_rmain);

        // The adapter exists before the service connects, because the service callback reaches
        // the pages through it.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        ((ViewPager) findViewById(R.id.view_pager)).setAdapter(mSectionsPagerAdapter);

        mPrefsManager = PrefsManager.singleInstance(getApplicationContext());

        findViewById(R.id.alarmStatus).setOnClickListener(this);
        findViewById(R.id.helpButton).setOnClickListener(this);

        mTrackPhoto = (ImageView) findViewById(R.id.track_r_photo);
        ((ImageView) findViewById(R.id.track_bg_img)).setImageResource(R.drawable.track_bg_other);
        mTrackStatusView = (TextView) findViewById(R.id.distanceText);
        mTrackHintInfoView = (TextView) findViewById(R.id.textDetailInfo);
        mDistanceLevelView = (TextView) findViewById(R.id.distanceLevel);
        mOverlayText = (TextView) findViewById(R.id.overlayText);
        mAlarmStatus = (TextView) findViewById(R.id.alarmStatus);

        TrackRApplication.startBindBleServices(this, mServiceConnection);
        // Checked again on every resume; its answers come back through the receiver.
        mKeepAliveInst = new KeepAliveWithSrv(getApplicationContext());

        TrackLog.i(LOG_TAG, mBluetoothDeviceAddress + ":onCreate complete");
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // While in the background the rest waits; onResume starts polling and redraws.
            if (!mActiveInForground) {
                return;
            }
            // Signal polling and a battery read start only for a connected tracker; the redraw
            // runs either way, now that the real service state can be read.
            if (mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress)) {
                mBluetoothLeService.startReadRssiRepeat(true, mBluetoothDeviceAddress);
                mBluetoothLeService.startReadBattery(mBluetoothDeviceAddress);
            }
            updateTrackStateUi();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // A track removed meanwhile (unbound in TrackDetailsActivity) closes this screen.
        if (!updateTrackStateUi()) {
            return;
        }
        if (!mRegisterBluetoothSrv) {
            registerReceiver(mGattUpdateReceiver, makeBroadcastReceiverIntentFilter(),
                    RECEIVER_NOT_EXPORTED);
            mRegisterBluetoothSrv = true;
        }
        mActiveInForground = true;
        // Polling restarts on every resume because onPause stops it.
        if (isGattConnected()) {
            mBluetoothLeService.startReadRssiRepeat(true, mBluetoothDeviceAddress);
        }
        configureAlarmStatus();
        mKeepAliveInst.checkKeepAliveWithSrv();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Receiver and polling both stop when the screen leaves the foreground, so nothing redraws
        // while it is hidden.
        if (mRegisterBluetoothSrv) {
            unregisterReceiver(mGattUpdateReceiver);
            mRegisterBluetoothSrv = false;
        }
        if (mBluetoothLeService != null) {
            mBluetoothLeService.startReadRssiRepeat(false, mBluetoothDeviceAddress);
        }
        mActiveInForground = false;
    }

    @Override
    protected void onStop() {
        // The device does not keep ringing once the screen is hidden.
        if (mIsRinging && isGattConnected()) {
            mBluetoothLeService.ringTrackR(mBluetoothDeviceAddress, false);
            showTrackRingStop();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending ring resets are dropped so the handler does not touch a destroyed screen.
        mHandler.removeCallbacksAndMessages(null);
        if (mBluetoothLeService != null) {
            unbindService(mServiceConnection);
        }
    }

    /**
     * Reloads the track and redraws everything. Returns false, and finishes, when the track is
     * gone.
     */
    private boolean updateTrackStateUi() {
        // Reloaded on each call, so a rename, new picture or lost flag changed elsewhere shows up
        // here.
        mTrack = mPrefsManager.getTrack(mBluetoothDeviceAddress);
        if (mTrack == null) {
            TrackLog.e(LOG_TAG, mBluetoothDeviceAddress + ": track not exist, now finish activity");
            finish();
            return false;
        }
        setTitle(mTrack.getTrackName());
        // A stored photo wins; without a readable one the type's default drawable is shown.
        Bitmap photo = CsstSHImageData.shareInstance().getIconBitmap(mPrefsManager.getPicFileName(mBluetoothDeviceAddress));
        if (photo != null) {
            mTrackPhoto.setImageBitmap(photo);
        } else {
            mTrackPhoto.setImageResource(mTrack.getDefaultTrackDrawID());
        }
        // Reruns onPrepareOptionsMenu so the battery icon follows the connection.
        invalidateOptionsMenu();
        updateTrackButtonStatus();
        updateConnStatus();
        return true;
    }

    private void updateConnStatus() {
        // Without a service the tracker is shown as disconnected.
        int stateCode = mBluetoothLeService != null ? mBluetoothLeService.getTrackStatus(mBluetoothDeviceAddress)
                : TIBLEPerperal.EUser_Track_Disconnected;

        mOverlayText.setVisibility(stateCode == TIBLEPerperal.EUser_Track_Closed ? View.VISIBLE : View.GONE);
        // Both hint fields are cleared first, so a state that sets neither leaves nothing from the
        // previous state behind.
        mDistanceLevelView.setText("");
        mTrackHintInfoView.setText("");
        // Green for connecting or connected, red for every other state.
        mTrackStatusView.setTextColor(stateCode == TIBLEPerperal.EUser_Track_Connecting
                || stateCode == TIBLEPerperal.EUser_Track_Connected ? Color.GREEN : Color.RED);

        if (stateCode == TIBLEPerperal.EUser_Track_DeclareLost) {
            mTrackStatusView.setText(R.string.declare_lost);
            long foundTime = mPrefsManager.getLastTimeFoundByOthers(mBluetoothDeviceAddress);
            // The found-by-others line needs both a recorded found time (-1 means none) and a
            // valid last lost location; otherwise the lost time is shown.
            if (foundTime != -1 && Utils.isLocationValid(mPrefsManager.getLastLostLocation(mBluetoothDeviceAddress))) {
                mTrackHintInfoView.setText(getString(R.string.found_by_others_at_format,
                        Utils.convertTimeStampToLiteral(foundTime)) + getString(R.string.other_found_position_hint));
            } else {
                showLostTime(R.string.lost_at);
            }
        } else if (stateCode == TIBLEPerperal.EUser_Track_Closed) {
            mTrackStatusView.setText(R.string.closed);
            showLostTime(R.string.turnoff_itrack_at_format);
        } else if (stateCode == TIBLEPerperal.EUser_Track_Connecting) {
            mTrackStatusView.setText(R.string.connecting);
        } else if (stateCode == TIBLEPerperal.EUser_Track_Pwd_error) {
            mTrackStatusView.setText(R.string.pwderror);
        } else if (stateCode == TIBLEPerperal.EUser_Track_Connected) {
            mTrackStatusView.setText(R.string.connected);
            // No distance until the first signal reading.
            int rssi = mBluetoothLeService.getTrackRSSI(mBluetoothDeviceAddress);
            if (rssi != TIBLEPerperal.INVALID_RSSI_LEVEL) {
                mDistanceLevelView.setText(getString(R.string.distance_to_track_r) + getString(getDistanceLevel(rssi)));
            }
        } else {
            // Any other code lands here and reads as disconnected, with the lost time when one is
            // stored.
            mTrackStatusView.setText(R.string.disconnected);
            showLostTime(R.string.lost_at);
        }
    }

    private void showLostTime(int formatId) {
        long lostTime = mPrefsManager.getLastLostTime(mBluetoothDeviceAddress);
        // -1 means no lost time was recorded, and the hint stays empty.
        if (lostTime != -1) {
            mTrackHintInfoView.setText(getString(formatId, Utils.convertTimeStampToLiteral(lostTime)));
        }
    }

    /**
     * Signal bands, e.g. -70 dBm reads "close".
     */
    private static int getDistanceLevel(int rssi) {
        // Bands are tested from the strongest threshold down, so a reading falls into the first
        // band whose floor it meets.
        if (rssi >= LockMainActivity.MAX_RSSI_LEVEL) {
            return R.string.distan_veryclose;
        } else if (rssi >= -75) {
            return R.string.distan_close;
        } else if (rssi >= -90) {
            return R.string.distan_far;
        }
        return R.string.distan_veryfar;
    }

    /**
     * Labels and tags of the first page; onSeg1ButtonClick acts on the tag alone.
     */
    private void updateTrackButtonStatus() {
        // getItem returns the adapter's kept instance; its buttons stay null until its view
        // exists, and onSeg1FragementInited calls back here once they do.
        TrackRFirstFragment firstFragment = (TrackRFirstFragment) mSectionsPagerAdapter.getItem(0);
        if (firstFragment.mLockButton1 == null || firstFragment.mLockButton2 == null) {
            return;
        }
        // Connected: ring and locate. Otherwise: locate, plus declare or revoke according to the
        // stored lost flag.
        if (isGattConnected()) {
            firstFragment.mLockButton1.setText(mIsRinging ? R.string.ringstop : R.string.Ring_button);
            firstFragment.mLockButton1.setTag(BT_RING_TAG);
            firstFragment.mLockButton2.setText(R.string.Locate_button);
            firstFragment.mLockButton2.setTag(BT_LOCATE_TAG);
        } else {
            firstFragment.mLockButton1.setText(R.string.Locate_button);
            firstFragment.mLockButton1.setTag(BT_LOCATE_TAG);
            firstFragment.mLockButton2.setText(mPrefsManager.isDeclaredLost(mBluetoothDeviceAddress)
                    ? R.string.revoke_statement : R.string.declare_lost);
            firstFragment.mLockButton2.setTag(BT_DECLARE_LOST_TAG);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.track_r, menu);
        return true;
    }

    /**
     * Same 25-point bands as LockMainActivity, with a separate icon set while disconnected.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Example: level 60 is band 2 and picks the third icon; with no service the level counts
        // as 0 and picks the first.
        int level = mBluetoothLeService != null ? mBluetoothLeService.getBatteryLevel(mBluetoothDeviceAddress) : 0;
        int band = level >= 75 ? 3 : level >= 50 ? 2 : level >= 25 ? 1 : 0;
        int[] icons = isGattConnected()
                ? new int[]{R.drawable.battery_1, R.drawable.battery_2, R.drawable.battery_3, R.drawable.battery_4}
                : new int[]{R.drawable.battery_dis_1, R.drawable.battery_dis_2, R.drawable.battery_dis_3, R.drawable.battery_dis_4};
        menu.getItem(0).setIcon(icons[band]);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Created with the activity, so it handles its one message on that thread and clears the ring
     * state when the keep time has passed.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_RESET_RING_STATE) {
                showTrackRingStop();
            }
        }
    };

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Keep-alive broadcasts go to MainActivity's helper first; when it takes one, nothing
            // else runs.
            if (MainActivity.handleKeepAliveAnswer(TrackRMainActivity.this, intent, mKeepAliveInst)) {
                return;
            }

            // Every other broadcast is for one tracker and is ignored unless its address extra
            // matches; a missing extra fails the comparison too.
            if (!mBluetoothDeviceAddress.equals(intent.getStringExtra(BluetoothLeService.INTENT_EXTRA_KEY_BLUETOOTH_ADDRESS))) {
                return;
            }
            if (BluetoothLeService.ACTION_BATTERY_LEVEL_READ.equals(action)) {
                // Redraws the menu, which rereads the battery level in onPrepareOptionsMenu.
                invalidateOptionsMenu();
            } else if (BluetoothLeService.ACTION_RSSI_READ.equals(action)) {
                updateConnStatus();
            } else if (BluetoothLeService.ACTION_TRACK_CONN_STATUS_CHG.equals(action)) {
                // A missing status reads as 0.
                int newStatus = intent.getIntExtra(BluetoothLeService.INTENT_EXTRA_DATA, 0);
                TrackLog.i(LOG_TAG, mBluetoothDeviceAddress + "receive conn changed:" + newStatus);
                // A removed tracker closes the screen before any redraw reads prefs.
                if (newStatus == TIBLEPerperal.EUser_Track_Removed) {
                    finish();
                    return;
                }
                // A new connection restarts polling; any other status clears a showing ring label.
                if (newStatus == TIBLEPerperal.EUser_Track_Connected) {
                    mBluetoothLeService.startReadRssiRepeat(true, mBluetoothDeviceAddress);
                } else if (mIsRinging) {
                    showTrackRingStop();
                }
                updateTrackStateUi();
            } else if (BluetoothLeService.ACTION_DEVICE_RING_COMMAND_WRITE_DONE.equals(action)) {
                // Only a start write (level 2) reports done; the label returns after 20 s.
                mIsRinging = true;
                updateTrackButtonStatus();
                // Removing first means a repeated start restarts the keep time instead of queueing
                // a second reset.
                mHandler.removeMessages(MSG_RESET_RING_STATE);
                mHandler.sendEmptyMessageDelayed(MSG_RESET_RING_STATE, TIME_RINGING_STATE_KEEP);
            } else if (BluetoothLeService.ACTION_DEVICE_STOP_RING_EVT_NTF.equals(action)) {
                showTrackRingStop();
            } else if (BluetoothLeService.ACTION_DEVICE_DECLARE_LOST_CMP.equals(action)) {
                boolean success = intent.getBooleanExtra(BluetoothLeService.INTENT_EXTRA_DATA, false);
                // DATA2 of 1, or no DATA2, means a declaration; any other value means a
                // revocation.
                boolean declare = intent.getIntExtra(BluetoothLeService.INTENT_EXTRA_DATA2, 1) == 1;
                Utils.toastShow(TrackRMainActivity.this, declare
                        ? (success ? R.string.declare_success : R.string.declaration_failed)
                        : (success ? R.string.revoke_declare_success : R.string.revoke_declaration_failed));
                updateTrackStateUi();
            }
        }
    };

    private IntentFilter makeBroadcastReceiverIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        // The filter has to cover every action onReceive checks, plus the two keep-alive actions
        // the helper handles.
        intentFilter.addAction(BluetoothLeService.ACTION_RSSI_READ);
        intentFilter.addAction(BluetoothLeService.ACTION_TRACK_CONN_STATUS_CHG);
        intentFilter.addAction(BluetoothLeService.ACTION_DEVICE_RING_COMMAND_WRITE_DONE);
        intentFilter.addAction(BluetoothLeService.ACTION_DEVICE_STOP_RING_EVT_NTF);
        intentFilter.addAction(BluetoothLeService.ACTION_BATTERY_LEVEL_READ);
        intentFilter.addAction(BluetoothLeService.ACTION_DEVICE_DECLARE_LOST_CMP);
        intentFilter.addAction(KeepAliveWithSrv.ACTION_NEED_LOGOUT_WITH_OLD);
        intentFilter.addAction(KeepAliveWithSrv.ACTION_NEED_UPDATE_APP);
        return intentFilter;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.alarmStatus || view.getId() == R.id.helpButton) {
            showAlarmTip();
        }
    }

    @Override
    public void onSeg1FragementInited() {
        updateTrackButtonStatus();
    }

    @Override
    public void onSeg1ButtonClick(Button view) {
        // Tags are set only by updateTrackButtonStatus, so any button that has not been labelled
        // yet has no tag and does nothing.
        String tag = (String) view.getTag();
        if (BT_RING_TAG.equals(tag)) {
            toggleRing();
        } else if (BT_LOCATE_TAG.equals(tag)) {
            // The map opens when the device is connected or a last lost place is stored.
            if (isGattConnected() || mPrefsManager.getLastLostLocation(mBluetoothDeviceAddress) != null) {
                LocUtils.viewLocation(this, mBluetoothDeviceAddress);
            } else {
                Utils.toastShow(this, R.string.no_location_data);
            }
        } else if (BT_DECLARE_LOST_TAG.equals(tag)) {
            // The declare call needs the service, and a connected tracker cannot be declared lost.
            if (mBluetoothLeService == null) {
                return;
            }
            if (isGattConnected()) {
                Utils.toastShow(this, R.string.can_not_connected_declare_itrack);
                return;
            }
            confirmDeclareLost();
        }
    }

    /**
     * Starting waits for the write-done broadcast before the button turns to "ring stop";
     * stopping flips it back at once.
     */
    private void toggleRing() {
        // Ringing needs a live connection in both directions, start and stop.
        if (!isGattConnected()) {
            Utils.toastShow(this, R.string.TrackR_Err_Beep_Not_In_Connected);
            return;
        }
        if (mIsRinging) {
            mBluetoothLeService.ringTrackR(mBluetoothDeviceAddress, false);
            showTrackRingStop();
        } else if (!mBluetoothLeService.ringTrackR(mBluetoothDeviceAddress, true)) {
            TrackLog.e(LOG_TAG, mBluetoothDeviceAddress + "start ring failed.");
        }
    }

    private void showTrackRingStop() {
        // Cancels any pending timed reset so a later start gets its full keep time.
        mHandler.removeMessages(MSG_RESET_RING_STATE);
        mIsRinging = false;
        updateTrackButtonStatus();
    }

    private void confirmDeclareLost() {
        // Captured once, so the dialog's title, text and action all follow the state when it
        // opened.
        final boolean declared = mPrefsManager.isDeclaredLost(mBluetoothDeviceAddress);
        new AlertDialog.Builder(this)
                .setTitle(declared ? R.string.revoke_statement : R.string.declare_lost)
                .setMessage(declared
                        ? getString(R.string.notice_revoke_declare_loser_tip_1) + mTrack.getTrackName()
                        + getString(R.string.notice_revoke_declare_loser_tip_2)
                        : getString(R.string.notice_declare_loser_tip_1) + mTrack.getTrackName()
                        + getString(R.string.notice_declare_loser_tip_2))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The device may have connected while the dialog was open.
                        if (!declared && isGattConnected()) {
                            Utils.toastShow(TrackRMainActivity.this, R.string.connect_not_allowed_declare_lost);
                            return;
                        }
                        TrackLog.i(LOG_TAG, mBluetoothDeviceAddress + " user start declare lost:" + !declared);
                        // !declared asks to declare when not declared and to revoke when declared;
                        // the outcome comes back as ACTION_DEVICE_DECLARE_LOST_CMP.
                        mBluetoothLeService.startDeclareLost(!declared, mBluetoothDeviceAddress, TrackRMainActivity.this);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private boolean isGattConnected() {
        return mBluetoothLeService != null && mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress);
    }

    /**
     * The disconnect alert is on when the phone alert is on outside sleep hours, and either the
     * phone is outside a safe zone or the device alarm is on (as in LockMainActivity).
     */
    @Override
    public void configureAlarmStatus() {
        isOutsideSleepAlarmPeriod = !mPrefsManager.isCurrentInSleepTime();
        isPhoneAlarmOn = mPrefsManager.getPhoneAlertCfg(mBluetoothDeviceAddress);
        isDevAlarmOn = mPrefsManager.getDeviceDisconnAlertCfg(mBluetoothDeviceAddress) == 1;
        isSafeWifiOff = !mPrefsManager.isCurrentInSafeArea();
        // Example: outside sleep hours, phone alert on, inside a safe area and device alarm 1
        // gives true and (false or true), so the label reads on.
        boolean on = isOutsideSleepAlarmPeriod && isPhoneAlarmOn && (isSafeWifiOff || isDevAlarmOn);
        mAlarmStatus.setText(getString(R.string.alert_title) + getString(on ? R.string.on : R.string.off));
    }

    private void showAlarmTip() {
        String desc;
        // Same test as configureAlarmStatus over the cached flags; when off, one line is added for
        // each of the phone, safe-area and sleep conditions that applies.
        if (isOutsideSleepAlarmPeriod && isPhoneAlarmOn && (isSafeWifiOff || isDevAlarmOn)) {
            desc = "+ " + getString(R.string.phone_disconn_alert_on_tip);
            if (isDevAlarmOn) {
                desc += "\n+ " + getString(R.string.track_disconn_alert_on_tip);
            }
        } else {
            desc = "+ " + getString(R.string.phone_disconn_alert_off_tip);
            desc += !isPhoneAlarmOn ? "\n   -" + getString(R.string.disconn_alert_phone) : "";
            desc += !isSafeWifiOff ? "\n   -" + getString(R.string.disconn_alert_wifi) : "";
            desc += !isOutsideSleepAlarmPeriod ? "\n   -" + getString(R.string.disconn_alert_sleep) : "";
        }
        new AlertDialog.Builder(this).setTitle(mAlarmStatus.getText()).setMessage(desc)
                .setPositiveButton(R.string.ok, null).show();
    }

    @Override
    public BluetoothLeService getBleSrv() {
        return mBluetoothLeService;
    }

    @Override
    public void onFragementInited() {
        configureAlarmStatus();
    }

    /**
     * Keeps one instance of each page so the activity can reach them through getItem. After a
     * recreation the pager shows the fragments the FragmentManager rebuilt, so instantiateItem
     * keeps those instead.
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter {
        private TrackRFirstFragment mFirstFragment;
        private TrackRSecondFragment mSecondFragment;

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 is the button page; any other position gets the settings page.
            if (position == 0) {
                if (mFirstFragment == null) {
                    mFirstFragment = TrackRFirstFragment.newInstance();
                }
                return mFirstFragment;
            }
            if (mSecondFragment == null) {
                mSecondFragment = TrackRSecondFragment.newInstance();
                // The settings page reads every preference by this address.
                mSecondFragment.mDeviceAddress = mBluetoothDeviceAddress;
            }
            return mSecondFragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (position == 0) {
                mFirstFragment = (TrackRFirstFragment) fragment;
            } else {
                mSecondFragment = (TrackRSecondFragment) fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Two pages, matching the two fragments getItem can return.
            return 2;
        }
    }
}
