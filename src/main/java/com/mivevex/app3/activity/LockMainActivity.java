/*
 * Shows and controls one Bluetooth lock, chosen by the address in the launching intent, through a
 * two-page pager of fragments and a set of status views. It binds to BluetoothLeService in
 * onCreate. Once the connection callback stores the service, status reads and device commands go
 * through it, keyed by that address, while stored track data, alarm settings and login state come
 * from PrefsManager. While the screen is resumed, a broadcast receiver turns service and app
 * broadcasts into UI refreshes and dialogs: connection changes, RSSI and battery reads, ring
 * completion, lock acknowledgements, logout and update notices. A main-thread Handler runs the
 * delayed steps. Fragment buttons call back through the listener interfaces, and each button's
 * String tag picks the action.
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
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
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
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.mivevex.app3.R;
import com.mivevex.app3.TrackRApplication;
import com.mivevex.app3.fragment.LockFirstFragment;
import com.mivevex.app3.fragment.LockSecondFragment;
import com.mivevex.app3.model.TrackR;
import com.mivevex.app3.prefs.PrefsManager;
import com.mivevex.app3.service.BluetoothLeService;
import com.mivevex.app3.service.TIBLELockPerperal;
import com.mivevex.app3.service.TIBLEPerperal;
import com.mivevex.app3.util.CsstSHImageData;
import com.mivevex.app3.util.CustomImageButton;
import com.mivevex.app3.util.KeepAliveWithSrv;
import com.mivevex.app3.util.LocUtils;
import com.mivevex.app3.util.TrackLog;
import com.mivevex.app3.util.Utils;

import java.util.HashMap;

/**
 * Receives both pages' callbacks through the two fragment listener interfaces, so every lock,
 * ring, locate, declare-lost and auto-lock command a page triggers runs through this activity's
 * service reference and device address.
 */
public class LockMainActivity extends AppBaseActivity implements View.OnClickListener, LockFirstFragment.OnFragmentInteractionListener, LockSecondFragment.OnFragmentInteractionListener {
    /**
     * Extra key read from this activity's own intent in onCreate and onNewIntent, and also written
     * into the intents for LockModifyPwdActivity, LockDetailActivity and SeperationAlertActivity
     * so they target the same device.
     */
    public final static String BLUETOOTH_ADDRESS_BUNDLE_KEY = "bluetooth_address_key";
    /**
     * Not final because onServiceConnected appends the track name once the service is available. A
     * second service connection appends the name again.
     */
    private String LOG_TAG = "TrackRActivity";
    /**
     * True only from the end of a successful onResume until onPause. It gates the RSSI start in
     * the receiver and the second half of onServiceConnected.
     */
    private boolean mActiveInForground = false;

    private static final int APP_NEED_TAKE_PHOTO_RSLT = 0x13;
    /**
     * Milliseconds the ringing label is kept after the ring write is acknowledged: 20000 ms, so
     * the label reverts about 20 s later unless the user stops the ring first.
     */
    public static final int TIME_RINGING_STATE_KEEP = 20000;
    public static final int MAX_RSSI_LEVEL = -60;
    public static final int MIN_RSSI_LEVEL = -105;
    private static final int TRACK_STATUS_PIEX = 6;
    public static final int MAX_TRACKIMG_EDGE_STATUS_PIEX = 10;

    /**
     * Button tags compared with equals in onSeg1ButtonClick and confireNotice; the values only
     * need to differ from one another.
     */
    private static final String BT_DECLARE_LOST_TAG = "10";
    private static final String BT_REVOKE_DECLARE_LOST_TAG = "11";
    private static final String BT_RING_ILOCKER = "12";
    private static final String BT_ACT_LOCK = "13";
    private static final String BT_ACT_UNLOCK = "14";
    private static final String BT_LOCATE_ILOCK = "15";
    private static final String BT_TURNOFF_BUTTON_TAG = "16";
    private static final String BT_UNPAIR_TAG = "17";

    /**
     * Message codes matched by the switch in mHandler.handleMessage.
     */
    public static final int MSG_RESET_RING_STATE = 1;
    public static final int MSG_ENABLE_RING_BUTTON = 2;
    private static final int MSG_DELAY_INIT = 3;
    private static final int MSG_STOP_TRACK_SCAN = 4;

    private static final int TIMER_PERIOD_IN_MS = 20000;

    /**
     * Keyed by device address, but only the current mBluetoothDeviceAddress is ever written. A
     * missing entry is read as not ringing by toggleRing and turnOffRing.
     */
    private final HashMap<String, Boolean> mRingStateMap = new HashMap<String, Boolean>(); //keep track of ring status
    /**
     * Set from the intent in onCreate and onNewIntent. A missing or empty value finishes the
     * activity, so every other method can assume a non-empty address.
     */
    private String mBluetoothDeviceAddress;
    /**
     * Reloaded from PrefsManager on every updateTrackStateUi. A null result there finishes the
     * activity, so later readers such as confireNotice see a non-null track.
     */
    private TrackR mTrack;
    private PrefsManager mPrefsManager;
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected; most callers check
     * for null and fall back to a disconnected view.
     */
    private BluetoothLeService mBluetoothLeService;
    /**
     * Guards the receiver registration so onPause only unregisters after a matching register,
     * since unregisterReceiver throws for a receiver that is not registered.
     */
    private boolean mRegisterBluetoothSrv = false;

    /**
     * Overlay button and text, made visible only while the track status is Closed.
     */
    private CustomImageButton mOverlay;
    private TextView mOverlayText;
    private ImageView mOverlayTrackr;

    /**
     * Shows the locked or unlocked picture chosen by initLockStatusPicture and
     * updateLockStatusPicture.
     */
    private CustomImageButton mLockStatusImg;

    private TextView mAlarmStatus;
    private ImageView mTrackBgImage;
    private TextView mTrackStatusView;
    private TextView mTrackHintInfoView;

    /**
     * The alarm flags are recomputed by configureAlarmStatus on each resume and then read by
     * showAlarmTip, so a tap on the alarm label explains the state as of the last resume.
     */
    private boolean isOutsideSleepAlarmPeriod;
    private boolean isTrackrAlarmOn;
    private boolean isPhoneAlarmOn;
    private boolean isSafeWifiOff;
    private boolean isDevAlarmOn;
    /**
     * Set to false in onCreate. While true, updateTrackStateUi replaces the status text with the
     * scanning message.
     */
    private Boolean isRotating;
    private ViewPager mViewPager;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     * Created in onCreate only when the application context is available. Used in onResume and
     * when a logout broadcast asks for auto-login.
     */
    private KeepAliveWithSrv mKeepAliveInst;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * The service's lock status wins when the service is bound. Before binding, the picture
     * defaults to locked. With auto-lock enabled (AUTO_LOCK_ENABLE) it always shows locked,
     * whatever the device reports.
     */
    private void initLockStatusPicture() {
        // Asks the bound service for the live lock state. Before binding there is nothing to ask,
        // so it falls back to locked.
        TrackR.eLockStatus lockstatus = mBluetoothLeService != null ? mBluetoothLeService.getLockstatus(mBluetoothDeviceAddress) : TrackR.eLockStatus.E_LOCKER_STATUS_LOCKED;
        // Either condition shows the locked picture. With auto-lock on, an unlocked report from
        // the service still shows locked.
        if((lockstatus == TrackR.eLockStatus.E_LOCKER_STATUS_LOCKED) || (mTrack.getAutoLockCfg() == TrackR.AUTO_LOCK_ENABLE)){
            mLockStatusImg.setImageResource(R.drawable.locked);
        } else{
            mLockStatusImg.setImageResource(R.drawable.unlocked);
        }
    }

    /**
     * An action of 1 means locked; any other value means unlocked. With auto-lock enabled an
     * unlock only brings up a success dialog and the locked picture stays, since the device is
     * treated as locking again on its own.
     */
    private void updateLockStatusPicture(int action) {

        // The receiver only calls this with the locked or unlocked acknowledgement, so the else
        // branch handles unlocked.
        if(action == TIBLELockPerperal.ATT_LOCKER_ACK_LOCKED){
            mLockStatusImg.setImageResource(R.drawable.locked);
        }
        else{
            // With auto-lock on, the user gets confirmation in a dialog and the picture is left at
            // locked.
            if(mTrack.getAutoLockCfg() == TrackR.AUTO_LOCK_ENABLE){
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle((R.string.App_action_unlock_success));
                builder.setNegativeButton(R.string.ok,null);
                builder.show();
            }
            else {
                mLockStatusImg.setImageResource(R.drawable.unlocked);
            }
        }

    }

    private void updateDevicePicture() {
        // Looks up the stored picture file name for this address. When a name is stored but the
        // image cache has no bitmap for it, the track's default drawable is decoded.
        String tmpPicFile = mPrefsManager.getPicFileName(mBluetoothDeviceAddress);
        if (null != tmpPicFile && CsstSHImageData.shareInstance().getIconBitmap(tmpPicFile) == null) {
            BitmapFactory.decodeResource(getResources(),
                    mTrack.getDefaultTrackDrawID());
        }

        if (mTrack.getTrackType() != TrackR.DEF_LOCK_TYPE_INDEX) {
            mTrackBgImage.setImageResource(R.drawable.track_bg_other);
        } else {
            mTrackBgImage.setImageResource(R.drawable.track_bg_other);
        }

    }

    private void updateBatteryIcon() {
        // invalidateOptionsMenu makes the system call onPrepareOptionsMenu again, which is where
        // the battery icon is actually chosen from the service's current level.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.track_r, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Starts from the lowest disconnected icon. An unbound service gives level 0, and since
        // isGattConnected is also false, the result is battery_dis_1.
        int iconId = R.drawable.battery_dis_1;
        int level = mBluetoothLeService != null ? mBluetoothLeService.getBatteryLevel(mBluetoothDeviceAddress) : 0;

        // Both branches use the same 75/50/25 thresholds and differ only in the connected or
        // disconnected icon set. Example: a level of 60 while connected reaches the second test
        // and gives battery_3; a level of 24 falls through to battery_1.
        if (isGattConnected()) {
            if (level >= 75) {
                iconId = R.drawable.battery_4;
            } else if (level >= 50) {
                iconId = R.drawable.battery_3;
            } else if (level >= 25) {
                iconId = R.drawable.battery_2;
            } else {
                iconId = R.drawable.battery_1;
            }
        }
        else{
            if (level >= 75) {
                iconId = R.drawable.battery_dis_4;
            } else if (level >= 50) {
                iconId = R.drawable.battery_dis_3;
            } else if (level >= 25) {
                iconId = R.drawable.battery_dis_2;
            } else {
                iconId = R.drawable.battery_dis_1;
            }
        }

        // Relies on the battery item being the first item in R.menu.track_r.
        menu.getItem(0).setIcon(iconId);
        return super.onPrepareOptionsMenu(menu);
    }

    private void updateLockButtonStatus() {
        // Without the service there is no status to show, so the buttons keep their current labels
        // and tags.
        if (mBluetoothLeService == null) return;
        TrackR.eLockStatus lockstatus = mBluetoothLeService.getLockstatus(mBluetoothDeviceAddress);

        // getItem returns the adapter's cached instances. After a recreation these are the
        // fragments the FragmentManager restored, because instantiateItem replaces the cache.
        LockFirstFragment lockFirstFragment = (LockFirstFragment) mSectionsPagerAdapter.getItem(0);
        LockSecondFragment lockSecondFragment = (LockSecondFragment) mSectionsPagerAdapter.getItem(1);

        // The buttons exist only once the first page has built its views. The page calls
        // onSeg1FragementInited at that point, which runs this method again.
        if ((lockFirstFragment.mLockButton1 == null) || (lockFirstFragment.mLockButton2 == null)) {
            return;
        }

        // Connected: button 1 toggles lock and unlock, and button 2 rings. Any other status turns
        // button 1 into Locate and button 2 into declare or revoke lost.
        if (mBluetoothLeService.getTrackStatus(mBluetoothDeviceAddress) == TIBLEPerperal.EUser_Track_Connected) {

            // A lock the service reports as disabled gets the same Unlock label and tag as a
            // locked one.
            if (mBluetoothLeService.isLockDisable(mBluetoothDeviceAddress)) {
                lockFirstFragment.mLockButton1.setText(R.string.Unlock_button);
                lockFirstFragment.mLockButton1.setTag(BT_ACT_UNLOCK);
            } else if (lockstatus == TrackR.eLockStatus.E_LOCKER_STATUS_LOCKED) {
                lockFirstFragment.mLockButton1.setText(R.string.Unlock_button);
                lockFirstFragment.mLockButton1.setTag(BT_ACT_UNLOCK);
            } else {
                lockFirstFragment.mLockButton1.setText(R.string.Lock_button);
                lockFirstFragment.mLockButton1.setTag(BT_ACT_LOCK);
            }
            lockFirstFragment.mLockButton2.setText(R.string.Ring_button);
            lockFirstFragment.mLockButton2.setTag(BT_RING_ILOCKER);
        } else {
            lockFirstFragment.mLockButton1.setText(R.string.Locate_button);
            lockFirstFragment.mLockButton1.setTag(BT_LOCATE_ILOCK);

            // The label follows the stored declared-lost flag. onSeg1ButtonClick treats both tags
            // the same and confireNotice reads the flag again to pick the direction, so the tag
            // alone does not decide declare or revoke.
            if (mPrefsManager.isDeclaredLost(mBluetoothDeviceAddress)) {
                lockFirstFragment.mLockButton2.setText(getString(R.string.revoke_statement));
                lockFirstFragment.mLockButton2.setTag(BT_DECLARE_LOST_TAG);
            } else {
                lockFirstFragment.mLockButton2.setText(getString(R.string.declare_lost));
                lockFirstFragment.mLockButton2.setTag(BT_REVOKE_DECLARE_LOST_TAG);
            }
        }
    }

    private void updateConnStatus() {
        // An unbound service is shown as disconnected.
        int stateCode = mBluetoothLeService != null ? mBluetoothLeService.getTrackStatus(mBluetoothDeviceAddress) : TIBLEPerperal.EUser_Track_Disconnected;

        // The overlay covers the screen only in the Closed state; onClick ignores taps on it.
        if (stateCode == TIBLEPerperal.EUser_Track_Closed) {
            mOverlay.setVisibility(View.VISIBLE);
            mOverlayText.setVisibility(View.VISIBLE);
        } else {
            mOverlay.setVisibility(View.GONE);
            mOverlayText.setVisibility(View.GONE);
        }

        String string_itrack_is = getString(R.string.itrack_is);

        // Declared lost: the hint prefers a sighting by others and falls back to the time the
        // device was lost.
        if (stateCode == TIBLEPerperal.EUser_Track_DeclareLost) {

            mTrackStatusView.setText(getString(R.string.declare_lost));
            mTrackStatusView.setTextColor(Color.RED);

            long lastTimeStamp = mPrefsManager.getLastTimeFoundByOthers(mBluetoothDeviceAddress);
            Location othersLocation = mPrefsManager.getLastLostLocation(mBluetoothDeviceAddress);

            // -1 is the stored "no timestamp" value. The found-by-others text needs both a
            // timestamp and a location that Utils.isLocationValid accepts; otherwise the lost time
            // is shown.
            if (lastTimeStamp != -1 && Utils.isLocationValid(othersLocation)) {
                String statusString = getString(R.string.found_by_others_at_format,
                        Utils.convertTimeStampToLiteral(lastTimeStamp)) + getString(R.string.other_found_position_hint);
                mTrackHintInfoView.setText(statusString);
                mTrackHintInfoView.setTextColor(Color.YELLOW);

            } else {

                long lostTimeStamp = mPrefsManager.getLastLostTime(mBluetoothDeviceAddress);
                if (lostTimeStamp != -1) {
                    String statusString = getString(R.string.lost_at, Utils
                            .convertTimeStampToLiteral(lostTimeStamp));
                    Location lost_point = mPrefsManager.getLastLostLocation(mBluetoothDeviceAddress);
                    mTrackHintInfoView.setText(statusString);
                    mTrackHintInfoView.setTextColor(Color.WHITE);
                } else {
                    mTrackHintInfoView.setText("");
                }
            }

        } else if (stateCode == TIBLEPerperal.EUser_Track_Closed) {
            mTrackStatusView.setText(getString(R.string.closed));
            mTrackStatusView.setTextColor(Color.RED);

            long lastTimeStamp = mPrefsManager.getLastLostTime(mBluetoothDeviceAddress);
            if (lastTimeStamp != -1) {
                String statusString = getString(R.string.turnoff_itrack_at_format, Utils
                        .convertTimeStampToLiteral(lastTimeStamp));
                mTrackHintInfoView.setText(statusString);
            } else {
                mTrackHintInfoView.setText("");
            }
            mTrackHintInfoView.setTextColor(Color.WHITE);
        } else if (stateCode == TIBLEPerperal.EUser_Track_Connecting) {
            mTrackStatusView.setText(getString(R.string.connecting));
            mTrackStatusView.setTextColor(Color.GREEN);
            mTrackHintInfoView.setText("");
        } else if (stateCode == TIBLEPerperal.EUser_Track_Pwd_error) {
            mTrackStatusView.setText(getString(R.string.pwderror));
            mTrackStatusView.setTextColor(Color.RED);
            mTrackHintInfoView.setText("");
        } else if (stateCode == TIBLEPerperal.EUser_Track_Connected) {

            int rssiLevel = mBluetoothLeService.getRssiLevel(mBluetoothDeviceAddress);

            mTrackStatusView.setText(getString(R.string.connected));
            mTrackStatusView.setTextColor(Color.GREEN);

            mTrackHintInfoView.setText("");
            mTrackHintInfoView.setTextColor(Color.WHITE);
        } else { // not connect
            mTrackStatusView.setText(getString(R.string.disconnected));
            mTrackStatusView.setTextColor(Color.RED);

            long lastTimeStamp = mPrefsManager.getLastLostTime(mBluetoothDeviceAddress);
            if (lastTimeStamp != -1) {
                String statusString = getString(R.string.lost_at, Utils
                        .convertTimeStampToLiteral(lastTimeStamp));
                Location lost_point = mPrefsManager.getLastLostLocation(mBluetoothDeviceAddress);
                mTrackHintInfoView.setText(statusString);
            } else {
                mTrackHintInfoView.setText("");
            }
            mTrackHintInfoView.setTextColor(Color.WHITE);
        }


    }

    @Override
    public void onSeg1FragementInited() {
        // Called by the first page once its buttons exist, so their labels and tags are set even
        // when the status was computed before the page was ready.
        updateLockButtonStatus();
    }

    //start or stop the repeated rssi read
    private void startReadRSSI(boolean started) {
        // Does nothing while unbound. A failed start or stop is only logged; no retry is made.
        if (mBluetoothLeService != null) {
            if (!mBluetoothLeService.startReadRssiRepeat(started, mBluetoothDeviceAddress)) {
                TrackLog.e(LOG_TAG, mBluetoothDeviceAddress + ":set read rssi repeat timer failed:" + started);
            } else {
                TrackLog.d(LOG_TAG, mBluetoothDeviceAddress + ":set read rssi repeat timer:" + started);
            }
        }
    }

    /**
     * Built with the no-argument constructor during activity construction, so it runs on the main
     * thread and its cases may touch views. onPause removes all of its pending messages.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Sent TIME_RINGING_STATE_KEEP ms after a ring write is acknowledged. It flips the
                // ring state back and restores the Ring label, and tolerates a missing page by
                // passing a null view.
                case MSG_RESET_RING_STATE:
                    LockFirstFragment lockFirstFragment =
                            (LockFirstFragment) mSectionsPagerAdapter.getItem(0);
                    Button view = null;
                    if (lockFirstFragment != null) {
                        view = lockFirstFragment.mLockButton2;
                    }
                    showTrackRingStop(view);
                    break;
                // Posted 1000 ms after each resume. It starts RSSI polling if the device is
                // already connected by then, which covers a connection that completed before the
                // receiver was registered.
                case MSG_DELAY_INIT:
                    if (mBluetoothLeService != null) {

                        if (mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress)) {
                            startReadRSSI(true);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Registered only while resumed, so broadcasts sent while the screen is paused are not seen.
     * onResume compensates by refreshing the whole UI.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The logout and update actions are handled before the address check, because they
            // concern the app rather than one device.
            if ("ACTION_NEED_LOGOUT_WITH_OLD".equals(action)) {
                TrackLog.d(LOG_TAG, mBluetoothDeviceAddress + "Receive logout message, now quit.");
                boolean isAutoLogin = intent.getBooleanExtra("LOGOUT_PARA", false);
                // Acts only while PrefsManager still holds a valid user login. With auto-login
                // requested it re-runs the keep-alive check instead of showing the logout dialog.
                if (true == mPrefsManager.validUserLog()) {
                    TrackLog.d(LOG_TAG, "Receive logout message, now quit.");
                    if (isAutoLogin) {
                        mKeepAliveInst.checkKeepAliveWithSrv();
                    } else {
                        showQuitLogoffDlg();
                    }
                }
                return;
            } else if ("ACTION_NEED_UPDATE_APP".equals(action)) {
                TrackLog.d(LOG_TAG, mBluetoothDeviceAddress + "Receive update app message, now hint.");
                showUpdateVerDlg();
                return;
            }

            // Every remaining action must name this activity's device. Broadcasts for another
            // address, or with no address at all, are logged and dropped.
            String targetAddr = intent.getStringExtra("EXTRA_KEY_BLUETOOTH_ADDRESS");
            if (targetAddr == null || !targetAddr.equals(mBluetoothDeviceAddress)) {
                TrackLog.e(LOG_TAG, mBluetoothDeviceAddress + "receive an unknown message from bluetooth server:" + action);
                return;
            }
            // The level is read here only for the log. The icon itself is chosen in
            // onPrepareOptionsMenu from the service's stored level.
            if ("com.mivevex.bluetooth.le.ACTION_BATTERY_LEVEL_READ".equals(action)) {
                int level = intent.getIntExtra(
                        "com.mivevex.bluetooth.le.EXTRA_DATA", 0);
                TrackLog.v(LOG_TAG, mBluetoothDeviceAddress + ":receive battery response:" + level);
                updateBatteryIcon();
            } else if ("com.mivevex.bluetooth.le.ACTION_RSSI_READ".equals(action)) {
                // The RSSI value is not shown directly; each read triggers a status refresh.
                int rssi = intent.getIntExtra(
                        "com.mivevex.bluetooth.le.EXTRA_DATA", -130);
                updateConnStatus();
            } else if ("com.mivevex.bluetooth.le.MSG_TRACK_CONN_STATUS_CHG".equals(action)) {
                int newStatus = intent.getIntExtra(
                        "com.mivevex.bluetooth.le.EXTRA_DATA", 0);
                // Polling starts only while in the foreground and only on Connected. Connecting
                // passes the outer test but not the inner one.
                if (mActiveInForground
                        && ((newStatus == TIBLEPerperal.EUser_Track_Connected) ||
                        (newStatus == TIBLEPerperal.EUser_Track_Connecting))) {
                    if (newStatus == TIBLEPerperal.EUser_Track_Connected) {
                        //start the repeated rssi read
                        startReadRSSI(true);
                    }
                }
                TrackLog.i(LOG_TAG, mBluetoothDeviceAddress + "receive conn changed:" + newStatus);
                // A removed track closes this screen; any other status change redraws the full
                // track UI.
                if (newStatus == TIBLEPerperal.EUser_Track_Removed) {
                    finish();
                } else {
                    updateTrackStateUi();
                }

            } else if ("com.mivevex.bluetooth.le.ACTION_DEVICE_RING_COMMAND_WRITE_DONE".equals(action)) {

                // Example: a write acknowledged at time t changes the label to stop at t and
                // schedules the reset for t + 20000 ms. A user stop in toggleRing removes that
                // pending reset.
                TrackLog.d(LOG_TAG, mBluetoothDeviceAddress + "write ring command to iTrack done, show mTrack ringing.");
                Button view = null;
                LockFirstFragment lockFirstFragment =
                        (LockFirstFragment) mSectionsPagerAdapter.getItem(0);
                if (lockFirstFragment != null) {
                    view = lockFirstFragment.mLockButton2;
                }
                showTrackRinging(view);

                mHandler.sendEmptyMessageDelayed(MSG_RESET_RING_STATE, TIME_RINGING_STATE_KEEP);

            } else if ("ACTION_LOCK_CAUSE_ACK_CHG".equals(action)) {

                // A missing extra gives -1, which matches none of the known acknowledgements, so
                // nothing happens.
                int ackVal = intent.getIntExtra(
                        "com.mivevex.bluetooth.le.EXTRA_DATA", -1);
                // A lock or unlock acknowledgement updates both the picture and the button tags.
                // The timeout and low-battery results only show a dialog, and any other value is
                // ignored.
                if (ackVal == TIBLELockPerperal.ATT_LOCKER_ACK_UNLOCKED || TIBLELockPerperal.ATT_LOCKER_ACK_LOCKED == ackVal) {
                    updateLockStatusPicture(ackVal);
                    updateLockButtonStatus();
                }
                else if(TIBLELockPerperal.ATT_LOCKER_UNLOCK_TIMEOUT == ackVal){
                    AlertDialog.Builder builder = new AlertDialog.Builder(LockMainActivity.this);
                    builder.setTitle((R.string.UNLOCK_TIMEOUT_TITLE));
                    builder.setMessage(R.string.UNLOCK_TIMEOUT_DESC);
                    builder.setNegativeButton(R.string.ok,null);
                    builder.show();
                }
                else if(TIBLELockPerperal.ATT_LOCKER_FAIL_LOW_BATTERY == ackVal){
                    AlertDialog.Builder builder = new AlertDialog.Builder(LockMainActivity.this);
                    builder.setTitle((R.string.action_fail_low_battery_title));
                    builder.setMessage(R.string.action_fail_low_battery);
                    builder.setNegativeButton(R.string.ok,null);
                    builder.show();
                }
            }
        }
    };

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is the service's local binder, so getService returns the in-process
            // service object that all later calls use.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();

            LOG_TAG = LOG_TAG + mBluetoothLeService.getTrackName(mBluetoothDeviceAddress);
            // When the service connects while the screen is not in the foreground, only the
            // reference is kept. The next onResume, with its UI refresh and delayed init, then
            // uses it.
            if (mActiveInForground == false) {
                return;
            }

            // A device that is already connected gets RSSI polling and a battery read at once, so
            // the battery icon does not wait for a later event.
            if (mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress)) {

                startReadRSSI(true);

                mBluetoothLeService.startReadBattery(mBluetoothDeviceAddress);
            }

            // Redraws everything now that live status is available instead of the unbound
            // defaults.
            updateTrackStateUi();

            // A forced connection is requested only when the password is not known to be correct
            // and no connection is in progress or established, so a second attempt is not stacked
            // on a running one.
            if (!mBluetoothLeService.isPasswordCorrect(mBluetoothDeviceAddress)
                    && !mBluetoothLeService.isTrackConnecting(mBluetoothDeviceAddress)
                    && !mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress)) {

                mBluetoothLeService.startForceConnDevice(mBluetoothDeviceAddress);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Dropping the reference makes every null check in this class fall back to the
            // disconnected view.
            mBluetoothLeService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Finishing inside onCreate skips onStart, onResume and onPause and goes straight to
        // onDestroy, which is why onDestroy tolerates an unbind that never bound.
        mBluetoothDeviceAddress = getIntent().getStringExtra(BLUETOOTH_ADDRESS_BUNDLE_KEY);
        if (TextUtils.isEmpty(mBluetoothDeviceAddress)) {
            finish();
            return;
        }
        setContentView(R.layout.activity_lock_main);

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.lock_view_pager);
        // The adapter must exist before the pager asks for pages, and the activity keeps it to
        // reach the fragments through getItem.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mSectionsPagerAdapter);

        mPrefsManager = PrefsManager.singleInstance(getApplicationContext());

        // The overlay listener swallows taps. The alarm label and the help button both open the
        // alarm explanation.
        findViewById(R.id.lock_overlay).setOnClickListener(this);
        findViewById(R.id.lock_alarmStatus).setOnClickListener(this);
        findViewById(R.id.lock_helpButton).setOnClickListener(this);

        // May still be null here; onResume checks it again through updateTrackStateUi and finishes
        // the screen if the track is gone.
        mTrack = mPrefsManager.getTrack(mBluetoothDeviceAddress);

        mLockStatusImg = (CustomImageButton) findViewById(R.id.lock_r_photo);
        mTrackBgImage = (ImageView) findViewById(R.id.lock_bg_img);

        mTrackStatusView = (TextView) findViewById(R.id.lock_distanceText);
        mTrackHintInfoView = (TextView) findViewById(R.id.lock_textDetailInfo);
        mOverlayText = (TextView) findViewById(R.id.lock_overlayText);
        mOverlay = (CustomImageButton) findViewById(R.id.lock_overlay);

        mAlarmStatus = (TextView) findViewById(R.id.lock_alarmStatus);

        //bind to the bluetooth LE service
        TrackRApplication.startBindBleServices(LockMainActivity.this, mServiceConnection);

        isRotating = false;

        // The keep-alive helper is created only when the application context is set.
        Context appContext = TrackRApplication.getAppContext();
        if (null != appContext) {
            mKeepAliveInst = new KeepAliveWithSrv(appContext);
        }

        TrackLog.i(LOG_TAG, mBluetoothDeviceAddress + ":onCreate complete");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unbinds whether or not the service connected; a screen that closed before binding
        // has nothing to release.
        try {
            unbindService(mServiceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }

        TrackLog.i(LOG_TAG, mBluetoothDeviceAddress + ":onDestroy complete");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When the track no longer exists, updateTrackStateUi has already called finish. Returning
        // early skips the receiver registration, and the flag keeps onPause from unregistering.
        if (!updateTrackStateUi()) {
            return;
        }


        if (!mRegisterBluetoothSrv) {
            // RECEIVER_NOT_EXPORTED keeps other apps from delivering these actions to this
            // receiver.
            registerReceiver(mGattUpdateReceiver, makeBroadcastReceiverIntentFilter(),
                    RECEIVER_NOT_EXPORTED);
            mRegisterBluetoothSrv = true;
        }

        mHandler.sendEmptyMessageDelayed(MSG_DELAY_INIT, 1000);
        // Set after registration, so the receiver's RSSI start and the second half of
        // onServiceConnected apply from this point on.
        mActiveInForground = true;

        // Recomputed on every resume, so settings changed on other screens show up when the user
        // returns.
        configureAlarmStatus();

        mKeepAliveInst.checkKeepAliveWithSrv();
    }

    /**
     * Refresh order: reload the track, then the lock picture, background, battery, buttons and
     * connection text. Called from onResume, from the receiver on status changes, and from
     * onServiceConnected. Returns false after finishing when the track is missing.
     */
    private boolean updateTrackStateUi() {
        mTrack = mPrefsManager.getTrack(mBluetoothDeviceAddress);
        if (mTrack != null) {
            setTitle(mTrack.getTrackName());
            initLockStatusPicture();
            updateDevicePicture();
            updateBatteryIcon();
            updateLockButtonStatus();

            updateConnStatus();

            // Must run after updateConnStatus, because it overwrites the status and hint that
            // method just wrote.
            if (isRotating) {
                mTrackStatusView.setText(R.string.itrack_is_scaning);// scanning
                mTrackHintInfoView.setText("");
            }
            return true;
        } else {//this should not happen.
            TrackLog.e(LOG_TAG, mBluetoothDeviceAddress + ": Detected track is not exist, now finish activity");
            finish();
            return false;
        }
    }

    /**
     * Lists the seven actions that onReceive handles; an action left out here never reaches the
     * receiver.
     */
    private IntentFilter makeBroadcastReceiverIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.mivevex.bluetooth.le.ACTION_RSSI_READ");
        intentFilter.addAction("com.mivevex.bluetooth.le.MSG_TRACK_CONN_STATUS_CHG");
        intentFilter.addAction("com.mivevex.bluetooth.le.ACTION_DEVICE_RING_COMMAND_WRITE_DONE");
        intentFilter.addAction("com.mivevex.bluetooth.le.ACTION_BATTERY_LEVEL_READ");
        intentFilter.addAction("ACTION_NEED_LOGOUT_WITH_OLD");
        intentFilter.addAction("ACTION_NEED_UPDATE_APP");
        intentFilter.addAction("ACTION_LOCK_CAUSE_ACK_CHG");
        return intentFilter;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Drops the pending ring reset and the delayed init together. A ring still marked as
        // ringing keeps its state until onStop calls turnOffRing.
        mHandler.removeCallbacksAndMessages(null);
        if (mRegisterBluetoothSrv) {
            unregisterReceiver(mGattUpdateReceiver);
            mRegisterBluetoothSrv = false;
        }
        //cancel timer for rssi
        startReadRSSI(false);
        // Cleared last, so a status broadcast still delivered during pause cannot restart polling.
        mActiveInForground = false;
    }

    @Override
    public void onClick(final View view) {
        // Only the alarm label and the help button do anything; the overlay's case exists just to
        // consume its taps.
        switch (view.getId()) {
            case R.id.lock_overlay:
                break;

            case R.id.lock_alarmStatus:
            case R.id.lock_helpButton:
                showAlarmTip();
                break;

            default:
                break;
        }
    }

    /**
     * Stopping is reflected in the UI right away, whether or not the silent command succeeded.
     * Starting only sends the command; the label changes when the write-done broadcast arrives.
     */
    private void toggleRing(final View view) {
        if (mBluetoothLeService == null) {
            TrackLog.e(LOG_TAG, mBluetoothDeviceAddress + "service not connected...");
            return;
        }

        // The caller in onSeg1ButtonClick already checks the connection; this check also shows a
        // ring-specific toast.
        if (!mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress)) {
            TrackLog.e(LOG_TAG, mBluetoothDeviceAddress + "track not connected...");
            Utils.toastShow(this, R.string.TrackR_Err_Beep_Not_In_Connected);
            return;
        }
        Boolean isRinging = mRingStateMap.get(mBluetoothDeviceAddress);
        if (isRinging == null) {
            isRinging = false;
        }
        if (isRinging) {
            if (sendSilentRingCommand()) {
                TrackLog.d(LOG_TAG, mBluetoothDeviceAddress + "receive user click stop ring, now start stop success.");
            } else {
                TrackLog.e(LOG_TAG, mBluetoothDeviceAddress + "receive user click stop ring, now start stop failed.");
            }
            // Cancels the timed reset, so a later ring is not cut short by a reset left over from
            // the earlier one.
            mHandler.removeMessages(MSG_RESET_RING_STATE);
            TrackLog.d(LOG_TAG, mBluetoothDeviceAddress + "write stop ring to iTrack done, show mTrack ring stop.");
            showTrackRingStop(view);
        } else {
            boolean isSuccess = makeTrackRRing();
            if (isSuccess) {
                TrackLog.d(LOG_TAG, mBluetoothDeviceAddress + "receive user click start ring, now start it success.");
            } else {
                TrackLog.e(LOG_TAG, mBluetoothDeviceAddress + "receive user click start ring, now start it failed.");
            }
        }
    }

    /**
     * Called from onStop. It does nothing unless the service is bound, the device is connected and
     * the device is marked as ringing, and it shows no toast.
     */
    private void turnOffRing() {
        if (mBluetoothLeService == null) {
            return;
        }

        if (!mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress)) {
            return;
        }
        Boolean isRinging = mRingStateMap.get(mBluetoothDeviceAddress);
        if (isRinging == null) {
            isRinging = false;
        }
        if (isRinging) {
            if (sendSilentRingCommand()) {
                TrackLog.d(LOG_TAG, mBluetoothDeviceAddress + "receive user click stop ring, now start stop success.");
            } else {
                TrackLog.e(LOG_TAG, mBluetoothDeviceAddress + "receive user click stop ring, now start stop failed.");
            }
            mHandler.removeMessages(MSG_RESET_RING_STATE);
            TrackLog.d(LOG_TAG, mBluetoothDeviceAddress + "write stop ring to iTrack done, show mTrack ring stop.");

            LockFirstFragment lockFirstFragment =
                    (LockFirstFragment) mSectionsPagerAdapter.getItem(0);

            Button view = null;
            if (lockFirstFragment != null) {
                view = lockFirstFragment.mLockButton2;
            }
            showTrackRingStop(view);
        }

    }

    private void showTrackRinging(final View view) {
        // Marks the device as ringing before touching the view, so toggleRing's next tap sends the
        // stop command even when the label could not be updated.
        mRingStateMap.put(mBluetoothDeviceAddress, true);
        if (view != null) {
            ((Button) view).setText(R.string.ringstop);
        }
    }

    private void showTrackRingStop(final View view) {
        // Clears the ringing mark. A null view, such as when the first page is missing, only skips
        // the label change.
        mRingStateMap.put(mBluetoothDeviceAddress, false);
        if (view != null) {
            ((Button) view).setText(R.string.Ring_button);
        }
    }

    private boolean sendSilentRingCommand() {
        // ringTrackR with false silences the device. The result is false when the service is
        // unbound.
        boolean isSuccess = false;
        if (mBluetoothLeService != null)
            isSuccess = mBluetoothLeService.ringTrackR(mBluetoothDeviceAddress, false);
        return isSuccess;
    }

    private boolean makeTrackRRing() {
        // ringTrackR with true starts the ring. The result is false when the service is unbound.
        boolean isSuccess = false;
        if (mBluetoothLeService != null)
            isSuccess = mBluetoothLeService.ringTrackR(mBluetoothDeviceAddress, true);
        return isSuccess;
    }

    private boolean isGattConnected() {
        // False while unbound, which onPrepareOptionsMenu reads as the disconnected icon set.
        boolean isConn = false;
        if (mBluetoothLeService != null) {
            isConn = mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress);
        }
        return isConn;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // On the first start the binding from onCreate may not have connected yet; then nothing is
        // sent.
        if (mBluetoothLeService != null) {
            mBluetoothLeService.setTakePictureMode(mBluetoothDeviceAddress, false);
        }

        TrackLog.d(LOG_TAG, mBluetoothDeviceAddress + ":onStart complete");
    }

    @Override
    protected void onStop() {
        // Both run before super.onStop while the service reference is still available, so leaving
        // the screen stops polling and silences a ringing device.
        startReadRSSI(false);
        turnOffRing();

        super.onStop();

        TrackLog.d(LOG_TAG, mBluetoothDeviceAddress + ":onStop complete");
    }

    private void configureAlarmStatus() {
        // Each flag is stored in its "alarm would fire" sense, so the alarm is active when the
        // combination below is all true.
        isOutsideSleepAlarmPeriod = !mPrefsManager.isCurrentInSleepTime();
        isPhoneAlarmOn = mPrefsManager.getPhoneAlertCfg(mBluetoothDeviceAddress);
        int disconnAlertCfg = mPrefsManager.getDeviceDisconnAlertCfg(mBluetoothDeviceAddress);
        isDevAlarmOn = (disconnAlertCfg == TrackR.DEV_DISCONN_ALERT_ENABLE);
        isSafeWifiOff = !mPrefsManager.isCurrentInSafeArea();

        // Shows On when outside sleep time with the phone alert enabled, and either outside a safe
        // area or with the device alert enabled. Example: outside sleep time, phone alert on,
        // inside a safe area, device alert on gives On.
        if ((isOutsideSleepAlarmPeriod && isPhoneAlarmOn && isSafeWifiOff) ||
                (isOutsideSleepAlarmPeriod && isPhoneAlarmOn && isDevAlarmOn)) {
            mAlarmStatus.setText(getString(R.string.alert_title) + getString(R.string.on));
            mAlarmStatus.setTextColor(Color.WHITE);
        } else {
            mAlarmStatus.setText(getString(R.string.alert_title) + getString(R.string.off));
            mAlarmStatus.setTextColor(Color.WHITE);
        }

    }

    private void showAlarmTip() {
        String alarmStatus = "";
        String alarmStatusDesc = "";

        // The tip requires being outside sleep time and outside a safe area in both alternatives,
        // together with either the phone alert or the device alert.
        if ((isOutsideSleepAlarmPeriod && isSafeWifiOff && isPhoneAlarmOn) ||
                (isOutsideSleepAlarmPeriod && isSafeWifiOff && isDevAlarmOn)) {
            alarmStatus = getString(R.string.alert_title) + getString(R.string.on);
            // Adds one line for each alert kind that is active; the device line is listed only
            // when the stored device config is non-zero.
            if (isOutsideSleepAlarmPeriod && isSafeWifiOff && isPhoneAlarmOn) {
                alarmStatusDesc += " \n" + "+" + getString(R.string.phone_disconn_alert_on_tip);
            }
            if (mPrefsManager.getDeviceDisconnAlertCfg(mBluetoothDeviceAddress) != 0) {
                if (isOutsideSleepAlarmPeriod && isSafeWifiOff && isDevAlarmOn) {
                    alarmStatusDesc += " \n"
                            + "+ " + getString(R.string.track_disconn_alert_on_tip);
                }
            }
        } else {
            alarmStatus = getString(R.string.alert_title) + getString(R.string.off);
            // When off, lists each unmet condition as an indented line under its alert kind.
            // Example: phone alert off during sleep time adds both the phone and the sleep lines.
            if (!(isOutsideSleepAlarmPeriod && isSafeWifiOff && isPhoneAlarmOn)) {
                alarmStatusDesc += "\n" + "+ " + getString(R.string.phone_disconn_alert_off_tip);
                alarmStatusDesc += (!isPhoneAlarmOn) ? (" \n" + "   -" + getString(R.string.disconn_alert_phone)) : "";
                alarmStatusDesc += (!isSafeWifiOff) ? (" \n" + "   -" + getString(R.string.disconn_alert_wifi)) : "";
                alarmStatusDesc += (!isOutsideSleepAlarmPeriod) ? (" \n" + "   -" + getString(R.string.disconn_alert_sleep)) : "";
                alarmStatusDesc += "\n";
            }
            if (mPrefsManager.getDeviceDisconnAlertCfg(mBluetoothDeviceAddress) != 0) {
                if (!(isOutsideSleepAlarmPeriod && isSafeWifiOff && isDevAlarmOn)) {
                    alarmStatusDesc += "\n" + "+ " + getString(R.string.device_disconn_alert_off_tip);
                    alarmStatusDesc += (!isDevAlarmOn) ? (" \n" + "   -> " + getString(R.string.disconn_alert_track)) : "";
                    alarmStatusDesc += (!isSafeWifiOff) ? (" \n" + "   -> " + getString(R.string.disconn_alert_wifi)) : "";
                    alarmStatusDesc += (!isOutsideSleepAlarmPeriod) ? (" \n" + "   -> " + getString(R.string.disconn_alert_sleep)) : "";
                    alarmStatusDesc += "\n";
                }
            }
        }
        // The empty listener still closes the dialog, because a button press dismisses an
        // AlertDialog.
        new AlertDialog.Builder(this)
                .setTitle(alarmStatus)
                .setMessage(alarmStatusDesc)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //do nothing here, just dismiss immediately.
                    }
                })
                .show();
    }

    private void showQuitLogoffDlg() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.notice));
        builder.setMessage(getString(R.string.warm_prompt_repeat_logoff));
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Logs out locally and turns off the saved-password option, so this device
                        // does not log back in automatically after another device took over the
                        // account.
                        mPrefsManager.logoutUser();
                        //when other device logoff, this device's auto login should also turn off
                        mPrefsManager.setSavePasswordChecked(false);
                        // Tells the rest of the app about the logout before checking the login
                        // state again.
                        sendBroadcast(new Intent(
                                "com.mivevex.app.ACTION_USER_LOGOUT"));
                        // The login screen opens only if the login is really gone after
                        // logoutUser; otherwise the screen stays and the event is just logged.
                        if (false == mPrefsManager.validUserLog()) {
                            Intent intent = new Intent(LockMainActivity.this, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            TrackLog.v(LOG_TAG, "User logout during another phone login");
                        }
                    }
                });
        builder.show();
    }

    private void showUpdateVerDlg() {
        // Shown on the update broadcast with only an OK button; the screen stays open.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.login_fail);
        builder.setMessage(getString(R.string.version_to_low));
        builder.setNegativeButton(R.string.ok, null);
        builder.show();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent replaces the old one, so its address is the one shown from onResume on.
        setIntent(intent);
        mBluetoothDeviceAddress = getIntent().getStringExtra(BLUETOOTH_ADDRESS_BUNDLE_KEY);
        // Other fields, such as the cached track and the log tag, are refreshed by the onResume
        // that follows rather than here.
        if (TextUtils.isEmpty(mBluetoothDeviceAddress)) {
            finish();
            return;
        }
    }

    /**
     * Builds a confirmation dialog for turning off, unpairing, or declaring or revoking lost; any
     * other tag returns without a dialog. The prompt text embeds the track name from mTrack.
     */
    private void confireNotice(final String actionTag) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String confirmeTip = "";
        String confirmePrompt = "";
        if (actionTag.equals(BT_TURNOFF_BUTTON_TAG)) {
            // A closed track gets turn-on wording, but the OK handler only acts when the track is
            // not closed.
            if (mPrefsManager.isClosedTrack(mBluetoothDeviceAddress)) {
                confirmeTip = getResources().getString(R.string.turn_on_itrack);
                confirmePrompt = getResources().getString(R.string.close_turnon_tip1)
                        + mTrack.getTrackName()
                        + getResources().getString(R.string.close_turnon_tip2);
                TrackLog.i(LOG_TAG, "isClosedTrack...");
            } else {
                confirmePrompt = getResources().getString(
                        R.string.notice_close_loser_tip_1)
                        + mTrack.getTrackName()
                        + getResources().getString(R.string.notice_close_loser_tip_2);
                confirmeTip = getResources().getString(R.string.turn_off_track_r);
            }
        } else if (actionTag.equals(BT_UNPAIR_TAG)) {
            confirmeTip = getResources().getString(R.string.unbind_track_r);
            confirmePrompt = getResources().getString(
                    R.string.notice_delete_loser_tip_1)
                    + mTrack.getTrackName()
                    + getResources().getString(R.string.notice_delete_loser_tip_2);
        } else if (actionTag.equals(BT_DECLARE_LOST_TAG)) {
            // The direction comes from the stored declared-lost flag when the dialog opens.
            if (!mPrefsManager.isDeclaredLost(mBluetoothDeviceAddress)) {
                confirmeTip = getResources().getString(R.string.declare_lost);
                confirmePrompt = getResources().getString(
                        R.string.notice_declare_loser_tip_1)
                        + mTrack.getTrackName()
                        + getResources().getString(R.string.notice_declare_loser_tip_2);
            } else {
                confirmeTip = getResources().getString(R.string.revoke_statement);
                confirmePrompt = getResources().getString(
                        R.string.notice_revoke_declare_loser_tip_1)
                        + mTrack.getTrackName()
                        + getResources().getString(R.string.notice_revoke_declare_loser_tip_2);
            }
        } else {
            return;
        }

        builder.setTitle(confirmeTip);
        builder.setMessage(confirmePrompt);
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (actionTag.equals(BT_TURNOFF_BUTTON_TAG)) {
                            // The state is read again when OK is pressed, so a change made while
                            // the dialog was open decides what is sent.
                            if (!mPrefsManager.isClosedTrack(mBluetoothDeviceAddress)) {
                                TrackLog.i(LOG_TAG, mBluetoothDeviceAddress + " user start turn off the iTrack.");
                                if (!mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress)) {
                                    Utils.toastShow(LockMainActivity.this, LockMainActivity.this.getString(R.string.disconnect_not_allowed_close));
                                } else {
                                    mBluetoothLeService.startTurnOffTrackR(mBluetoothDeviceAddress);
                                }
                            }
                        } else if (actionTag.equals(BT_UNPAIR_TAG)) {
                            // A successful unbind leaves nothing to show, so the screen closes
                            // after the toast.
                            if (mBluetoothLeService.startUnbindTrackR(mBluetoothDeviceAddress)) {
                                Utils.toastShow(LockMainActivity.this, LockMainActivity.this.getString(R.string.unbind_successfully));
                                finish();
                            } else {
                                Utils.toastShow(LockMainActivity.this, LockMainActivity.this.getString(R.string.unbind_failed));
                            }
                        } else if (actionTag.equals(BT_DECLARE_LOST_TAG)) {
                            // Declaring lost requires the device to be disconnected; revoking has
                            // no connection check.
                            if (!mPrefsManager.isDeclaredLost(mBluetoothDeviceAddress)) {// not yet declare
                                if (mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress)) {
                                    Utils.toastShow(LockMainActivity.this, LockMainActivity.this.getString(R.string.connect_not_allowed_declare_lost));
                                } else {
                                    TrackLog.i(LOG_TAG, mBluetoothDeviceAddress + " user start declare lost.");
                                    mBluetoothLeService.startDeclareLost(true, mBluetoothDeviceAddress, LockMainActivity.this);
                                }
                            } else {
                                TrackLog.i(LOG_TAG, mBluetoothDeviceAddress + " user start revoke declare lost.");
                                mBluetoothLeService.startDeclareLost(false, mBluetoothDeviceAddress, LockMainActivity.this);
                            }
                        }
                    }
                });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.show();
    }

    @Override
    public void onSeg1ButtonClick(final Button view) {
        // Buttons whose tag is not a String are ignored. Otherwise the tag set by
        // updateLockButtonStatus picks the action.
        if (view.getTag() instanceof String) {
            String actionTag = (String) view.getTag();
            if (actionTag.equals(BT_ACT_LOCK)) {
                // Lock and unlock need a connected device. The result arrives later as
                // ACTION_LOCK_CAUSE_ACK_CHG, which updates the picture and buttons.
                if (!mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress)) {
                    Utils.toastShow(LockMainActivity.this, LockMainActivity.this.getString(R.string.disconnect_not_allowed_action));
                    return;
                }
                mBluetoothLeService.startCfgLockUnlock(mBluetoothDeviceAddress, TrackR.eLockStatus.E_LOCKER_STATUS_LOCKED);
            } else if (actionTag.equals(BT_ACT_UNLOCK)) {
                if (!mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress)) {
                    Utils.toastShow(LockMainActivity.this, LockMainActivity.this.getString(R.string.disconnect_not_allowed_action));
                    return;
                }
                mBluetoothLeService.startCfgLockUnlock(mBluetoothDeviceAddress, TrackR.eLockStatus.E_LOCKER_STATUS_UNLOCKED);
            } else if (actionTag.equals(BT_LOCATE_ILOCK)) {// ilock locate
                Location lastLocation = mPrefsManager.getLastLostLocation(mBluetoothDeviceAddress);
                // The location view opens when the device is connected or a last lost location is
                // stored; otherwise a no-data toast is shown.
                if (mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress)
                        || lastLocation != null) {
                    LocUtils.viewLocation(LockMainActivity.this, mBluetoothDeviceAddress);
                } else {
                    Toast.makeText(this, getString(R.string.no_location_data), Toast.LENGTH_SHORT).show();
                }
            } else if (actionTag.equals(BT_DECLARE_LOST_TAG) || actionTag.equals(BT_REVOKE_DECLARE_LOST_TAG)) {
                if (mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress)) {
                    Utils.toastShow(LockMainActivity.this, LockMainActivity.this.getString(R.string.can_not_connected_declare_itrack));
                    return;
                }
                // Both tags pass BT_DECLARE_LOST_TAG, because confireNotice reads the
                // declared-lost flag itself to choose declare or revoke.
                confireNotice(BT_DECLARE_LOST_TAG);
            } else if (actionTag.equals(BT_RING_ILOCKER)) {
                if (!mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress)) {
                    Utils.toastShow(LockMainActivity.this, LockMainActivity.this.getString(R.string.disconnect_not_allowed_action));
                    return;
                }
                // The view passed on is the ring button itself, so toggleRing can change its label
                // when stopping.
                toggleRing(view);
            }
        }
    }

    @Override
    public void onModifyConnPwd(final View view) {
        // Changing the connection password needs both the service and a live connection; the work
        // itself is done in LockModifyPwdActivity.
        if (mBluetoothLeService == null) {
            TrackLog.w(LOG_TAG, "mBluetoothLeService is null");
            return;
        }

        if (!mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress)) {
            Utils.toastShow(LockMainActivity.this, LockMainActivity.this.getString(R.string.disconnect_not_allowed_action));
            return;
        }

        Intent intent = new Intent(LockMainActivity.this, LockModifyPwdActivity.class);
        intent.putExtra(LockMainActivity.BLUETOOTH_ADDRESS_BUNDLE_KEY, mBluetoothDeviceAddress);
        startActivity(intent);
    }

    @Override
    public void onDetailsButtonClick(final View view) {
        // Only the service binding is required here; the details screen opens whether or not the
        // device is connected.
        if (mBluetoothLeService == null) {
            TrackLog.w(LOG_TAG, "mBluetoothLeService is null");
            return;
        }

        Intent intent = new Intent(LockMainActivity.this, LockDetailActivity.class);
        intent.putExtra(LockMainActivity.BLUETOOTH_ADDRESS_BUNDLE_KEY, mBluetoothDeviceAddress);
        startActivityForResult(intent, 0);
    }

    @Override
    public int getAutoLockStatus() {
        // Reads the stored auto-lock setting from PrefsManager rather than asking the device.
        return mPrefsManager.getDeviceAutoLockCfg(mBluetoothDeviceAddress);
    }

    @Override
    public boolean onSeparationAlarm(View view) {
        Intent intent = new Intent(LockMainActivity.this, SeperationAlertActivity.class);
        intent.putExtra(LockMainActivity.BLUETOOTH_ADDRESS_BUNDLE_KEY, mBluetoothDeviceAddress);
        startActivity(intent);
        // Always returns true after starting the separation alert screen.
        return true;
    }

    @Override
    public boolean onAutoLockSwitch(boolean switchOn) {

        // Returns false when unbound or disconnected, so the caller can tell the switch change did
        // not go through.
        if (mBluetoothLeService == null || !mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress)) {
            Utils.toastShow(LockMainActivity.this, LockMainActivity.this.getString(R.string.disconnect_not_allowed_action));
            return false;
        }

        boolean queryResult = mBluetoothLeService.startCfgAutoLockMode(mBluetoothDeviceAddress, switchOn);

        // A false result from the service is reported as an unsupported action. Turning auto-lock
        // on also shows a long description toast.
        if(queryResult == false){
            Utils.toastShowLong(LockMainActivity.this, LockMainActivity.this.getString(R.string.NOT_SUPPORT_AUTOLOCK_ACTION));
            return false;
        }
        else if(switchOn){
            Utils.toastShowLong(LockMainActivity.this, LockMainActivity.this.getString(R.string.auto_lock_desc));
        }
        return true;
    }

    /**
     * Keeps one instance of each page fragment so the activity can reach them through getItem.
     * After a recreation the pager shows the fragments the FragmentManager rebuilt, so
     * instantiateItem keeps those instead.
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter {
        /**
         * Cached page instances, filled lazily by getItem or replaced by restored ones in
         * instantiateItem.
         */
        LockFirstFragment mLockFirstFragment;
        LockSecondFragment mLockSecondFragment;

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    // Creates each page at most once per adapter, so repeated getItem calls from
                    // the activity return the same object the pager shows.
                    if (mLockFirstFragment == null) {
                        mLockFirstFragment = LockFirstFragment.newInstance();
                    }
                    fragment = mLockFirstFragment;
                    break;
                case 1:
                    if (mLockSecondFragment == null) {
                        mLockSecondFragment = LockSecondFragment.newInstance();
                        // The address is set only on the instance created here.
                        mLockSecondFragment.mDeviceAddress = mBluetoothDeviceAddress;

                    }
                    fragment = mLockSecondFragment;
                    break;
                default:
                    break;
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The base class returns the fragment the FragmentManager already holds for this
            // position, and calls getItem only when there is none.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (position == 0) {
                mLockFirstFragment = (LockFirstFragment) fragment;
            } else {
                mLockSecondFragment = (LockSecondFragment) fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Returns null for every position, so the pages have no titles.
            return null;
        }
    }

}
