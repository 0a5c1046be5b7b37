/*
 * Runs Bluetooth LE scans filtered on the immediate alert service and reports each matching device
 * to a subclass through onScanCallback. Utils.isLPhone() selects one of two back ends: the
 * BluetoothLeScanner path (NPhoneScancallback) or the older BluetoothAdapter.LeScanCallback path
 * (OldPhoneScancallback). The start methods set mInScanStatus and post a delayed timeout message.
 * The handler then stops the scan and calls the bleScanTimeoutInd hook. init() must run before a
 * background stop, because it sets up the AlarmManager and the timeout receiver; clear() undoes
 * it. Background scans that overrun their period are counted and shorten the next background
 * timeout.
 */
package com.mivevex.app3.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import com.mivevex.app3.util.TrackLog;
import com.mivevex.app3.util.Utils;
import com.mivevex.app3.util.wheelview.AppBackgroundRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class TrackBleScanCallback {
    /**
     * NO_PAIRING_TAG means the advertisement lacked the expected data. Otherwise bit 0x02 of the
     * flags byte being set gives PAIRING_TAG_FALSE, and clear gives PAIRING_TAG_TRUE.
     */
    public  enum PairingTag {
        NO_PAIRING_TAG, PAIRING_TAG_TRUE, PAIRING_TAG_FALSE,
    }
     public static  final int MAX_SCAN_DEAD_NUMBER = 3;
    public static final int MAX_TIME_CORRECT = 10 *1000;
    public static final int MAX_BACKGROUND_SCAN_TIMEOUT_MS = 15* 1000;
    public static final int MIN_BACKGROUND_SCAN_DEC_STEP = 2* 1000;

    /**
     * Equals 1000 ms. Background scans post their timeout this much early, so a 15000 ms timeout
     * fires after 14000 ms.
     */
    public static final int TIMER_SCAN_PRIORITY_TICK = MIN_BACKGROUND_SCAN_DEC_STEP/2;
    /**
     * Five minutes (300000 ms): the shortest gap between two reports of the same address outside a
     * pairing scan.
     */
    private static final int MIN_SCAN_RPT_INTERVAL =  1000 * 60 *5;
    private  long mLastStartScanTick = 0;
    private  boolean mPairingScan = false;
    private  boolean mInScanStatus = false;
    private long mLastEndScanTick = 0;
    private String LOG_TAG = "Srv.ScanCallback.";
    /**
     * The constructor appends the user identifier, so each instance listens on its own broadcast
     * action.
     */
    public  String ACTION_BACK_SCAN_TRACK_TIMEROUT = "com.mivevex.app.ACTION_BACK_SCAN_TRACK_TIMEROUT";
    public static final int MSG_SCAN_TIMEOUT = 700;
    public static final int MSG_SCAN_TIMEOUT_ALARM = 701;
    private BluetoothLeService.EUserScanMode mScanMode = BluetoothLeService.EUserScanMode.EScanBalanceMode;
    private AlarmManager mAlarmManager;
    private  int mBackroundScanDeadNum = 0;
    /**
     * Starts as scanTimeout and drops by MIN_BACKGROUND_SCAN_DEC_STEP each time a background scan
     * is found to run too long.
     */
    private  int mAjustBackgroundScanTime = MAX_BACKGROUND_SCAN_TIMEOUT_MS;
    private IntentFilter mIntentFilter;
    private Context mParentContext;
    private  boolean mIsAlarmTimerBackground;
    private BluetoothAdapter mBleAdapter;
    private int mLastScanPeriod;

    /**
     * Forwards the alarm broadcast to the handler, so that both timeout routes end up in
     * handleBleScanTimeout on the same thread.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if( ACTION_BACK_SCAN_TRACK_TIMEROUT.equals(intent.getAction())  ) {
                mCallbackHandler.sendEmptyMessage(MSG_SCAN_TIMEOUT_ALARM);
            }
        }
    };

    /**
     * Built with the no-argument constructor, so messages run on the looper of the thread that
     * created this object.
     */
    private Handler mCallbackHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SCAN_TIMEOUT:
                    // In background mode a timeout can arrive by message or by alarm. Whichever
                    // comes first cancels the other, so the timeout is handled only once.
                    if (mIsAlarmTimerBackground) {
                        cancelBackgroundTimer(ACTION_BACK_SCAN_TRACK_TIMEROUT);
                    }
                    handleBleScanTimeout();
                    break;
                case MSG_SCAN_TIMEOUT_ALARM:
                    if (mIsAlarmTimerBackground) {
                        mCallbackHandler.removeMessages(MSG_SCAN_TIMEOUT);
                    }
                    handleBleScanTimeout();
                    break;
                default:
                    TrackLog.e(LOG_TAG, "Unknown message received");
                    break;

            }
        }
    };

    /**
     * Subclasses receive each device that passes the rate limit. preBatteryLevel is 0 to 15, taken
     * from the flags byte, and is 0 when no tag data was present.
     */
    public abstract void onScanCallback(String deviceMacAddress, String deviceName,
                                        int rssi, PairingTag tag, byte preBatteryLevel);

    public abstract void onScanFailedCallback(int error);
    public  void startBackgroundTimer(String action, int timeout) {
    }

    private class OldPhoneScancallback implements BluetoothAdapter.LeScanCallback {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            PairingTag tag = PairingTag.NO_PAIRING_TAG;
            byte preBatteryLevel = 0;
            String deviceMacAddress = device.getAddress();
            // Needs more than 17 bytes before reading fixed offsets. Bytes 9 and 10 must equal the
            // two fixed values; otherwise the device is still reported, with NO_PAIRING_TAG.
            if (scanRecord.length > 17) {
                if (scanRecord[9] == 0x4b && scanRecord[10] == 0x4d) {
                    if ((scanRecord[11]&0x02) > 0) {
                        tag = PairingTag.PAIRING_TAG_FALSE;
                    } else {
                        tag = PairingTag.PAIRING_TAG_TRUE;
                    }

                    // The high nibble gives the level: 0xA5 masks to 0xA0 and shifts to 10. The
                    // second mask removes any sign bits left by the byte cast.
                    preBatteryLevel = (byte) ((scanRecord[11]&0xf0) >> 4);
                    preBatteryLevel &= (byte)0xf;
                }
            }

            Long currTime = System.currentTimeMillis();
            Long lastScanTime = mScanedMacAddressMaps.get(deviceMacAddress);
            // Pairing scans report every advertisement. Other scans report an address at most once
            // per MIN_SCAN_RPT_INTERVAL: seen at 0 s it is reported, at 60 s it is dropped, at 300
            // s it is reported again.
            if (mPairingScan
                || lastScanTime == null
                || currTime - lastScanTime >= MIN_SCAN_RPT_INTERVAL) {
                mScanedMacAddressMaps.put(deviceMacAddress, currTime);
                onScanCallback(deviceMacAddress, device.getName(), rssi, tag, preBatteryLevel);
            }
        }
    }
    private ScanCallback mNPhoneCallback = null;
    private BluetoothAdapter.LeScanCallback  mLPhoneCallback = null;
    private HashMap <String, Long> mScanedMacAddressMaps = new HashMap<>(10);

    private class NPhoneScancallback extends ScanCallback {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // A lost match carries no new advertisement, so nothing is reported for it.
            if (callbackType == ScanSettings.CALLBACK_TYPE_MATCH_LOST) {
                return;
            }
            BluetoothDevice device = result.getDevice();
            ScanRecord scanRecord = result.getScanRecord();

            if (device == null || scanRecord == null) {
                return;
            }
            PairingTag tag = PairingTag.NO_PAIRING_TAG;
            byte preBatteryLevel = 0;
            // If the record has no data for this manufacturer id, the device is still reported
            // with NO_PAIRING_TAG. If the data exists but is shorter than 7 bytes, the result is
            // dropped entirely.
            byte[] manufacturerData = scanRecord.getManufacturerSpecificData(0x4D4B);
            String deviceMacAddress = device.getAddress();

            if (manufacturerData != null) {
                if (manufacturerData.length < 7) {
                    return;
                }

                if ((manufacturerData[0]&0x02) > 0) {
                    tag = PairingTag.PAIRING_TAG_FALSE;
                } else {
                    tag = PairingTag.PAIRING_TAG_TRUE;
                }

                preBatteryLevel = (byte) ((manufacturerData[0]&0xf0) >> 4);
                preBatteryLevel &= (byte)0xf;
            }

            Long currTime = System.currentTimeMillis();
            Long lastScanTime = mScanedMacAddressMaps.get(deviceMacAddress);
            if (mPairingScan
                    ||lastScanTime == null
                    || currTime - lastScanTime >= MIN_SCAN_RPT_INTERVAL) {
                mScanedMacAddressMaps.put(deviceMacAddress, currTime);
                // The name comes from the advertisement record, not from the BluetoothDevice as in
                // the older path.
                onScanCallback(deviceMacAddress, scanRecord.getDeviceName(), result.getRssi(), tag, preBatteryLevel);
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            if (results.size() > 0) {
                for (ScanResult scanResult:results) {
                    // any callback type other than "match lost" is handled as a normal result
                    onScanResult(10, scanResult);
                }
            } else {
                TrackLog.v(LOG_TAG, "Start N scan found 0 result");
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            TrackLog.e(LOG_TAG, "Start N scan failed:" + errorCode);
            // Stops with clearMsg true, which removes the pending timeout message so no timeout
            // callback follows a failure.
            stopNPhoneBleScan(true,true);
            onScanFailedCallback(errorCode);
        }
    }

    /**
     * The back-end callback is chosen once here, so only one of mNPhoneCallback or mLPhoneCallback
     * is non-null for the life of the object.
     */
    public TrackBleScanCallback(String userIdentify, Context context) {
        LOG_TAG += userIdentify;
        mParentContext = context;
        ACTION_BACK_SCAN_TRACK_TIMEROUT += userIdentify;

        if (Utils.isLPhone()) {
            mNPhoneCallback = new NPhoneScancallback();
        } else {
            mLPhoneCallback = new OldPhoneScancallback();
        }
    }
    /**
     * Returns true when Utils.isLPhone() holds. Otherwise it returns true once three background
     * scans (MAX_SCAN_DEAD_NUMBER) have overrun without a foreground scan in between to reset the
     * count.
     */
    public boolean backgroundScanNotAllowed() {
        // over L not allow alarm
        if(Utils.isLPhone()) {
            return true;
        }
        return (mBackroundScanDeadNum>= MAX_SCAN_DEAD_NUMBER);
    }

    public boolean isScanning() {
        return mInScanStatus;
    }

    /**
     * Must be called before a background scan is stopped, because cancelBackgroundTimer uses
     * mAlarmManager, which is set only here.
     */
    public void init() {
        mAlarmManager = (AlarmManager)mParentContext.getSystemService(Context.ALARM_SERVICE);
        mIntentFilter = new IntentFilter(ACTION_BACK_SCAN_TRACK_TIMEROUT);
        mParentContext.registerReceiver(mReceiver, mIntentFilter, Context.RECEIVER_EXPORTED);
    }

    /**
     * mIntentFilter is non-null only after init(). Resetting it to null means a second clear()
     * does not unregister the receiver again.
     */
    public void clear() {
        if (isScanning()) {
            stopBleScan();
        }
        if (mIntentFilter != null) {
            mParentContext.unregisterReceiver(mReceiver);
            mIntentFilter = null;
        }

    }

    public boolean startPairingScan(BluetoothAdapter bleAdapter, int scanTimeout,  BluetoothLeService.EUserScanMode scanMode) {
        if (Utils.isLPhone()) {
            return startNPhoneBleScan(bleAdapter, scanTimeout, true, scanMode);
        }
        return startOldBleScan(bleAdapter, scanTimeout, true);
    }

    public boolean startUserScan(BluetoothAdapter bleAdapter, int scanTimeout, BluetoothLeService.EUserScanMode scanMode) {
        if (Utils.isLPhone()) {
            return startNPhoneBleScan(bleAdapter, scanTimeout, false, scanMode);
        }
        return startOldBleScan(bleAdapter, scanTimeout, false);
    }

    /**
     * Stops without clearing messages, since the timeout message has already been taken from the
     * queue. Then it tells the subclass through the hook.
     */
    private void handleBleScanTimeout() {
        if (Utils.isLPhone()) {
            stopNPhoneBleScan(false, true);
        } else {
            stopBleScan(false);
        }
        bleScanTimeoutInd();
    }

    /**
     * Empty by default; subclasses override it to react after a scan stops on timeout.
     */
    protected void bleScanTimeoutInd() {

    }
    public void stopBleScan() {
        if (Utils.isLPhone()) {
            stopNPhoneBleScan(true, true);
        } else {
            stopBleScan(true);
        }

    }

    public boolean startOldBleScan(BluetoothAdapter bleAdapter, int scanTimeout,  boolean pairingScan) {
        this.mBleAdapter = bleAdapter;

        if (!bleAdapter.isEnabled()) {
            TrackLog.e(LOG_TAG, "Ble is not enable, start scan failed");
            return false;
        }

        // Returns true for a scan that is already running, leaving its timeout and pairing flag
        // unchanged.
        if (isScanning()) {
            TrackLog.e(LOG_TAG, String.format("last ble scan is not stoped, used time:%d", getCurrScaningTime()));
            return true;
        }


        Boolean isBackground = AppBackgroundRecord.shareInstance(mParentContext).isAppInBackGround();
        java.util.UUID [] scanUuids = new java.util.UUID[1];
        scanUuids[0] = UUID.IMMEDIATE_ALERT_SERVICE_UUID;
        // State and the timeout are set only after the adapter accepts the scan. On refusal,
        // stopLeScan is called to release the callback, and the method returns false.
        if(bleAdapter.startLeScan(scanUuids,  mLPhoneCallback)) {
            mScanMode = BluetoothLeService.EUserScanMode.EScanOldMode;
            mInScanStatus = true;
            mScanedMacAddressMaps.clear();
            long now = System.currentTimeMillis();
            TrackLog.v(LOG_TAG, String.format("startBleScan success, scan interval:%d, timeout:%d:, background:%s",
                    now - mLastEndScanTick, scanTimeout, isBackground.toString()));
            mLastStartScanTick = now;
            mPairingScan = pairingScan;
            // Only background non-pairing scans enter alarm mode. Foreground or pairing scans use
            // the full timeout and reset the overrun count to 0.
            if (isBackground && !pairingScan) {
                mIsAlarmTimerBackground = true;
                mAjustBackgroundScanTime = scanTimeout;
                mCallbackHandler.sendEmptyMessageDelayed(MSG_SCAN_TIMEOUT, mAjustBackgroundScanTime - TIMER_SCAN_PRIORITY_TICK);
                mLastScanPeriod = mAjustBackgroundScanTime;
            } else {
                mIsAlarmTimerBackground = false;
                mCallbackHandler.sendEmptyMessageDelayed(MSG_SCAN_TIMEOUT, scanTimeout);
                mBackroundScanDeadNum = 0;
                mLastScanPeriod = scanTimeout;
            }
            return true;
        }
        TrackLog.e(LOG_TAG, "startBleScan failed");
        bleAdapter.stopLeScan(mLPhoneCallback);
        return false;
    }

     public BluetoothLeService.EUserScanMode getScanMode() {
        return mScanMode;
     }
    public boolean startNPhoneBleScan(BluetoothAdapter bleAdapter, int scanTimeout,  boolean pairingScan, BluetoothLeService.EUserScanMode scanMode) {
        this.mBleAdapter = bleAdapter;

        if (!bleAdapter.isEnabled()) {
            TrackLog.e(LOG_TAG, "N Ble is not enable, start scan failed");
            return false;
        }

        if (isScanning()) {
            TrackLog.e(LOG_TAG, String.format("N last ble scan is not stoped, used time:%d", getCurrScaningTime()));
            return true;
        }
        // Returns false without scanning when Utils.isAndroidBlueScanPermission reports no
        // permission.
        if(!Utils.isAndroidBlueScanPermission(mParentContext)){
            return false;
        }

        Boolean isBackground = AppBackgroundRecord.shareInstance(mParentContext).isAppInBackGround();
        List<ScanFilter> filters = new ArrayList<ScanFilter>(2);
        ScanFilter.Builder builder = new ScanFilter.Builder();

        builder.setServiceUuid(UUID.PARCE_UUID_IMMEDIATE_ALERT_SERVICE);
        filters.add(builder.build());
        mScanMode = scanMode;
        ScanSettings.Builder settingBuilder;
        // Modes other than low latency and low power, including EScanOldMode, fall back to
        // balanced.
        if (scanMode == BluetoothLeService.EUserScanMode.EScanLowLatencyMode) {
            settingBuilder = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        } else if (scanMode == BluetoothLeService.EUserScanMode.EScanLowPowerMode) {
            settingBuilder = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);
        } else{
            settingBuilder = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED);
        }
        // startScan returns nothing, so the method returns true regardless. A failure arrives
        // later through onScanFailed, which stops the scan and reports the error code.
        bleAdapter.getBluetoothLeScanner().startScan(filters, settingBuilder.build(), mNPhoneCallback);
        mScanedMacAddressMaps.clear();
        mInScanStatus = true;
        long now = System.currentTimeMillis();
        TrackLog.v(LOG_TAG, String.format("N startBleScan success, scan interval:%d, timeout:%d:, background:%s, mode:%s",
                now - mLastEndScanTick, scanTimeout, isBackground.toString(), scanMode.toString()));
        mLastStartScanTick = now;
        mPairingScan = pairingScan;
        if (isBackground && !pairingScan) {
            mIsAlarmTimerBackground = true;
            mAjustBackgroundScanTime = scanTimeout;
            mCallbackHandler.sendEmptyMessageDelayed(MSG_SCAN_TIMEOUT, mAjustBackgroundScanTime - TIMER_SCAN_PRIORITY_TICK);
            mLastScanPeriod = mAjustBackgroundScanTime;
        } else {
            mIsAlarmTimerBackground = false;
            mCallbackHandler.sendEmptyMessageDelayed(MSG_SCAN_TIMEOUT, scanTimeout);
            mBackroundScanDeadNum = 0;
            mLastScanPeriod = scanTimeout;
        }
        return true;
    }

    /**
     * clearMsg is false when called from the timeout handler and true for an external stop. An
     * external stop must remove the pending timeout so it cannot stop a later scan.
     */
    private void stopBleScan(boolean clearMsg) {
        if (!isScanning()) {
            TrackLog.e(LOG_TAG, "L stopBleScan failed, ble scan is not start.");
            return;
        }
        long scanTick = getCurrScaningTime();

        TrackLog.v(LOG_TAG, String.format("stopBleScan, scan use (%d) tick(background:%b)", scanTick, mIsAlarmTimerBackground));
        // Example: with mLastScanPeriod 15000, a scan that ran 26000 ms exceeds 25000. The overrun
        // count rises by one and the next background timeout base drops to 13000.
        if (mIsAlarmTimerBackground && scanTick > mLastScanPeriod+MAX_TIME_CORRECT) {
            mBackroundScanDeadNum++;
            mAjustBackgroundScanTime-= MIN_BACKGROUND_SCAN_DEC_STEP;
            TrackLog.e(LOG_TAG, "L stopBleScan in background detected scan too long:" + scanTick);
        }

        if (clearMsg) {
            if (mIsAlarmTimerBackground) {
                cancelBackgroundTimer(ACTION_BACK_SCAN_TRACK_TIMEROUT);
            }
            mCallbackHandler.removeMessages(MSG_SCAN_TIMEOUT);
        }
        mLastEndScanTick = System.currentTimeMillis();
        // mBleAdapter is the adapter passed to the last start call, so a start must come before
        // any stop.
        mBleAdapter.stopLeScan(mLPhoneCallback);
        mScanedMacAddressMaps.clear();
        mInScanStatus = false;
    }

    /**
     * real false updates state and timing without calling stopScan on the scanner. Both call sites
     * in this class pass true.
     */
    private void stopNPhoneBleScan(boolean clearMsg, boolean real) {
        if (!isScanning()) {
            TrackLog.e(LOG_TAG, "N stopBleScan failed, ble scan is not start.");
            return;
        }
        long scanTick = getCurrScaningTime();

        TrackLog.v(LOG_TAG, String.format("N stopBleScan, scan use (%d) tick(background:%b)", scanTick, mIsAlarmTimerBackground));
        if (mIsAlarmTimerBackground && scanTick > mLastScanPeriod + MAX_TIME_CORRECT) {
            mBackroundScanDeadNum ++;
            mAjustBackgroundScanTime -= MIN_BACKGROUND_SCAN_DEC_STEP;
            TrackLog.e(LOG_TAG, "N stopBleScan in background detected scan too long:" + scanTick);
        }

        if (clearMsg) {
            if(mIsAlarmTimerBackground) {
                cancelBackgroundTimer(ACTION_BACK_SCAN_TRACK_TIMEROUT);
            }
            mCallbackHandler.removeMessages(MSG_SCAN_TIMEOUT);
        }

        mLastEndScanTick = System.currentTimeMillis();
        // getBluetoothLeScanner can return null while Bluetooth is off. The stop call is then
        // skipped, but the state is still reset.
        if (real) {
            BluetoothLeScanner scanner = mBleAdapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(mNPhoneCallback);
            }
        }

        mScanedMacAddressMaps.clear();
        mInScanStatus = false;
    }

    /**
     * Builds a broadcast PendingIntent equal to one set with the same action and request code 0,
     * so AlarmManager.cancel removes that alarm.
     */
    private void cancelBackgroundTimer(String alertKey) {
        Intent intent = new Intent(alertKey);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mParentContext, 0, intent , PendingIntent.FLAG_IMMUTABLE);
        mAlarmManager.cancel(pendingIntent);
    }


    /**
     * Returns 0 when no scan is running, so the overrun check and the start logs never see a stale
     * start time.
     */
    public  long getCurrScaningTime() {
        if (!mInScanStatus) {
            return 0;
        }
        long now = System.currentTimeMillis();
        return now - mLastStartScanTick;
    }

    public  long getLastScaningEndTime() {
        return mLastEndScanTick;
    }

    public  long getLastScanStartTime() {
        return mLastStartScanTick;
    }

     /**
      * Returns true only while scanning and only when the elapsed time is strictly greater than
      * maxPeriod.
      */
     public  boolean checkScanTimeout(int maxPeriod) {
        if (!mInScanStatus) {
            return false;
        }

        long now = System.currentTimeMillis();

        if (now- getLastScanStartTime() > maxPeriod) {
            return true;
        }
        return false;
    }

}
