/*
 * Drives a Bluetooth LE lock over GATT on top of the shared peripheral connection logic, adding
 * the lock's own setup, authentication and settings. After connecting it reads a device-info
 * record and parses it into version, MAC, random challenge, bolt state and settings. It then
 * enables lock notifications and answers the challenge with an MD5 hash of that MAC, the stored
 * password and the random; the lock's reply arrives as a notification that marks the connection
 * successful or failed. Each setup step starts from the completion callback of the previous one
 * through the handler, so each waits for the one before. Setting changes are short opcode commands
 * written to one configuration characteristic, and lock events are saved in the preferences and
 * broadcast to the app.
 */
package com.mivevex.app3.service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Message;
import android.util.Log;

import com.mivevex.app3.model.TrackR;
import com.mivevex.app3.util.TrackLog;
import com.mivevex.app3.util.Utils;
import com.mivevex.app3.util.wheelview.AppBackgroundRecord;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Extends the base peripheral in three ways: characteristic discovery becomes the device-info
 * read, it supplies its own GATT callback, and it handles two extra handler messages. The fields
 * below are filled from GATT callbacks and handler steps of one connection.
 */
public class TIBLELockPerperal extends TIBLEPerperal{

    private static final String LOG_TAG = "Perperal";
    /**
     * Whether the lock model has a physical key, set from the device name in readDevInfo and
     * mirrored to the preference through setKeyEnable. Among the recognized names only ilck sets
     * it false.
     */
    private boolean mDevHasKey = false;
    /*静默设置选项*/
    private int mFamAutoLockValue = 0;
    // Disconnect alert: 0 the lock has none, 1 on, 2 off.
    private int mFamDisconnAlertValue = 0;
    /**
     * Set from bit 0 of the capacity entry (type 7) of the device-info record and read by
     * startCfgAutoLockMode.
     */
    private boolean mSupportRSSICfg;

    /**
     * One-byte codes the lock sends on the lock-notification characteristic.
     * handleLockNotification acts on five of them and forwards every code, handled or not, as the
     * extra of the lock broadcast. ATT_LOCKER_LOCK_PARA_CHG is also sent locally when a setting
     * read from the lock differs from the stored one.
     */
    public static final int ATT_LOCKER_ACK_UNLOCKED = 0;
    public static final int ATT_LOCKER_ACK_LOCKED = 1;
    public static final int ATT_LOCKER_PWD_MDF_SUCC = 0x10;
    public static final int ATT_LOCKER_AUTH_SUCC = 0x11;
    public static final int ATT_LOCKER_MOS_PWD_MDF_SUCC = 0x12;
    public static final int ATT_LOCKER_AUTH_FAIL = 0x20;
    public static final int ATT_LOCKER_FAIL_LOW_BATTERY = 0x21;
    public static final int ATT_LOCKER_UNLOCK_TIMEOUT = 0x23;
    public static final int ATT_LOCKER_LOCK_SUCC_NOT_NEED_ACTION = 0x33;
    public static final int ATT_LOCKER_LOCK_PARA_CHG = 0x51;
    /**
     * Random challenge and device MAC taken from entries 4 and 1 of the device-info record. Both
     * must be filled before startWritePassword hashes them, and the callback chain ensures this by
     * reading device info first.
     */
    private byte[] mAuthLastRandom = new byte[4];
    private byte[] mAuthLastMacAddr = new byte[6];
    /**
     * New password held between an accepted password-change write and the lock's
     * ATT_LOCKER_PWD_MDF_SUCC reply. On that reply it becomes the active password and is saved.
     */
    private String mTempCfgAuthPassword;

    private static final int DOUBLE_PRESS_KEY_INTERVAL = 1000;
    private long mLastRcvPressTick = 0;

    /**
     * Last known bolt state. It is seeded from the TrackR in the constructor and left null when
     * none is given. Device info, notifications and auto lock on disconnect update it afterwards.
     */
    private TrackR.eLockStatus mLockStatus;

    /**
     * Handler messages added by this class and dispatched in handleMessageUIThd to move from one
     * setup step to the next.
     */
    public static final int MSG_START_WRITE_PWD = 500;
    public static final int MSG_SART_ENABLE_LOCK_NTF = 501;


    /**
     * GATT callback for the lock. Each handler ignores events once mBluetoothGatt is null and
     * adopts the gatt passed in. On a failure status or a missing UUID it counts the error and
     * requests a disconnect with ETrackConnError.
     */
    private class LockConnGattCallback extends BluetoothConnGattCallback {

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic
                characteristic, int status) {

            if (mBluetoothGatt == null) {
                return;
            }
            // A different gatt instance replaces the stored one, so later requests go to the
            // connection that is actually reporting.
            if (gatt != mBluetoothGatt) {
                mBluetoothGatt = gatt;
                TrackLog.e(LOG_TAG, mMacAddress + ":onCharacteristicWrite gatt is not equal");
            }
            // A failed write drops the connection, since the setup chain only moves on from a
            // successful callback.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                TrackLog.e(LOG_TAG, mMacAddress + ": onCharacteristicWrite failed, status is " +
                        status);
                mConnReadWriteGattErr++;
                sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
                return;
            }
            final java.util.UUID serviceUuid = characteristic.getService().getUuid();
            final java.util.UUID charUuid = characteristic.getUuid();
            if (serviceUuid == null) {
                TrackLog.e(LOG_TAG, mMacAddress + ":onCharacteristicWrite get serviceUuid null");
                mServicesIDNotExist++;
                sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
                return;
            }
            if (charUuid == null) {
                TrackLog.e(LOG_TAG, mMacAddress + ":onCharacteristicWrite get charUuid null");
                mCharaIDNotExist++;
                sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
                return;
            }
            // Value that was just written; its first byte tells which command finished.
            byte []value = characteristic.getValue();
            // A link-loss alert-level write whose first byte is 0x41 asks the handler to close the
            // track quickly.
            if (serviceUuid.equals(UUID.LINK_LOSS_SERVICE_UUID) &&
                    charUuid.equals(UUID.CHARACTERISTIC_ALERT_LEVEL_UUID)) {
                if (value[0] == 0x41) {
                    mPerpHandler.sendEmptyMessage(MSG_USER_CLOSE_TRACK_QUICKLY);
                }
            } else if (UUID.IMMEDIATE_ALERT_SERVICE_UUID.equals(serviceUuid) &&
                    UUID.CHARACTERISTIC_ALERT_LEVEL_UUID.equals(charUuid)) {
                // Only level 0x02 on the immediate-alert characteristic is reported to the app as
                // a finished ring command.
                if (value[0] == 0x02) {
                    broadcastUpdate("com.mivevex.bluetooth.le.ACTION_DEVICE_RING_COMMAND_WRITE_DONE");
                }
            } else if (UUID.CUSTOM_SERVICE.equals(serviceUuid) &&
                    UUID.CHAR_AUTH_UUID.equals(charUuid)) {
                // Completion of the password write is only logged; the authentication result comes
                // later as a lock notification.
                TrackLog.d(LOG_TAG, String.format("%s write password to iTrack success",
                        mMacAddress));
            } else {
                // Writes to the configuration characteristic of the custom service also land here,
                // so setting commands get no completion handling beyond this log.
                TrackLog.e(LOG_TAG, String.format("%s onCharacteristicWrite write an unknown srv" +
                        "(%s) and chara(%s)", mMacAddress, serviceUuid.toString(), charUuid.toString()));
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                      int status) {
            if (mBluetoothGatt == null) {
                return;
            }
            // Stores the reporting gatt without comparing, unlike the write and read handlers,
            // which log a mismatch first.
            mBluetoothGatt = gatt;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                TrackLog.e(LOG_TAG, mMacAddress + ": onDescriptorWrite failed, status is " +
                        status);
                mConnReadWriteGattErr++;
                sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
                return;
            }
            final java.util.UUID charUuid = descriptor.getCharacteristic().getUuid();
            if (charUuid == null) {
                TrackLog.e(LOG_TAG, mMacAddress + ":onCharacteristicWrite get serviceUuid null");
                mServicesIDNotExist++;
                sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
                return;
            }
            // Enabling lock notifications is the step before authentication, so its completion
            // triggers the password write; the lock's auth reply can only arrive once these
            // notifications are on.
            if (charUuid.equals(UUID.CHAR_LOCK_NOTY_UUID )) {
                mPerpHandler.sendEmptyMessage(MSG_START_WRITE_PWD);
            } else if (charUuid.equals(UUID.CHAR_LOCK_KEY_UUID)) {
                if (mGattsBatteryLevel == 0) {
                    mPerpHandler.sendEmptyMessage(MSG_START_READ_BATTERY);
                } else if (mCfgParaAfterConnSetup) {
                    mPerpHandler.sendEmptyMessage(MSG_CFG_CMP_AFTER_CONN);
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            if (mBluetoothGatt == null) {
                return;
            }
            mBluetoothGatt = gatt;
            final java.util.UUID charUuid = characteristic.getUuid();
            if (charUuid == null) {
                TrackLog.e(LOG_TAG, mMacAddress + ":onCharacteristicWrite get serviceUuid null");
                mCharaIDNotExist++;
                sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
                return;
            }
            // Both characteristics carry one unsigned byte at offset 0: lock events from
            // ATT_LOCKER_* on this one, key-press codes on the key characteristic.
            if (charUuid.equals(UUID.CHAR_LOCK_NOTY_UUID)) {
                Integer value = characteristic.getIntValue(
                        BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                handleLockNotification(value);
            }

            if (charUuid.equals(UUID.CHAR_LOCK_KEY_UUID)) {
                Integer value = characteristic.getIntValue(
                        BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                handleUserKeyPress(value);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            if (mBluetoothGatt == null) {
                return;
            }
            if (gatt != mBluetoothGatt) {
                mBluetoothGatt = gatt;
                TrackLog.e(LOG_TAG, mMacAddress + ":onCharacteristicRead gatt is not equal");
            }
            // A failed read drops the connection, since the next setup step is only queued from a
            // successful read.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                TrackLog.e(LOG_TAG, mMacAddress + ":onCharacteristicRead status failed");
                mConnReadWriteGattErr++;
                sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
                return;
            }
            final java.util.UUID charUuid = characteristic.getUuid();
            final java.util.UUID serviceUuid = characteristic.getService().getUuid();
            if (serviceUuid == null) {
                TrackLog.e(LOG_TAG, mMacAddress + ":onCharacteristicRead get serviceUuid null");
                mServicesIDNotExist++;
                sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
                return;
            }
            if (charUuid == null) {
                TrackLog.e(LOG_TAG, mMacAddress + ":onCharacteristicRead get charUuid null");
                mCharaIDNotExist++;
                sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
                return;
            }

            // The device-info read is the first setup step. A record that fails to parse drops the
            // connection; otherwise the lock-notification enable step is queued.
            if (serviceUuid.equals(UUID.CUSTOM_SERVICE) && charUuid.equals(
                    UUID.CHAR_DEV_INFO_UUID)) {
                byte[] rawData = characteristic.getValue();
                if (!readDevInfo(rawData)) {
                    TrackLog.e(LOG_TAG, mMacAddress + ":parse device info failed");
                    sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
                    return;
                }
                mPerpHandler.sendEmptyMessage(MSG_SART_ENABLE_LOCK_NTF);

                TrackLog.i(LOG_TAG, mMacAddress + ": onCharacteristicRead " +
                        "Configruation from track complete, version:" + mHardVersion);

            } else if (serviceUuid.equals(UUID.BATTERY_SERVICE_UUID) &&
                    charUuid.equals(UUID.CHARACTERISTIC_BATTERY_LEVEL_UUID)) {

                // The battery read comes from the post-connection chain in onDescriptorWrite. The
                // level is stored, broadcast with the address, and its read time recorded before
                // configuration is finished.
                final int battery =
                        characteristic.getIntValue(
                                BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                TrackLog.v(LOG_TAG, mMacAddress + "onCharacteristicRead callback battery is " +
                        battery);
                mGattsBatteryLevel = battery;
                final Intent intent = new Intent("com.mivevex.bluetooth.le.ACTION_BATTERY_LEVEL_READ");
                intent.putExtra("EXTRA_KEY_BLUETOOTH_ADDRESS", mMacAddress);
                intent.putExtra("com.mivevex.bluetooth.le.EXTRA_DATA", mGattsBatteryLevel);
                mParentContext.sendBroadcast(intent);
                //更新读取电池的Tick
                mLastReadBatteryTick = System.currentTimeMillis();

                // Post-connection configuration completes only once the battery level is known.
                if (mCfgParaAfterConnSetup) {
                    mPerpHandler.sendEmptyMessage(MSG_CFG_CMP_AFTER_CONN);
                }
            } else {
                TrackLog.e(LOG_TAG, String.format("%s onCharacteristicRead read an unknown srv" +
                                "(%s) and chara(%s)", mMacAddress, serviceUuid.toString(),
                        charUuid.toString()));
            }
        }
    }

    /**
     * Starts from the lock state saved on the TrackR, so the first device-info read broadcasts a
     * state only if it differs. With a null TrackR the state stays null and any reported state
     * counts as a change.
     */
    public TIBLELockPerperal(BluetoothLeService parent, ETrackType deviceType, String macAddr,
                             TrackR trackR) {
        super(parent, deviceType, macAddr, trackR);
        if (trackR != null) {
            mLockStatus = trackR.getELockStatus();
        }
    }

    public TrackR.eLockStatus getLockStatus() {
        return mLockStatus;
    }

    /**
     * Lets the base class handle its messages first, then runs the two lock setup steps; other
     * codes are left to the base class alone.
     */
    @Override
    protected void handleMessageUIThd(Message msg) {
        super.handleMessageUIThd(msg);
        switch (msg.what) {
            case MSG_START_WRITE_PWD: {
                startWritePassword();
                break;
            }
            case MSG_SART_ENABLE_LOCK_NTF: {
                startEnableLockNotifiation();
                break;
            }
            default:
                break;
        }
    }
    /**
     * Replaces the base discovery step, so setup after service discovery begins by reading the
     * device-info record.
     */
    @Override
    protected void startDiscoverChara() {
        startReadLockInfo();
    }

    /**
     * Answers the lock's challenge with MD5 over a 16-byte block of the 6-byte MAC, the password
     * bytes and the 4-byte random. It sends 0x01 followed by the 16 digest bytes. A missing or
     * empty password fails authentication at once. It returns false only for the two early exits.
     */
    private  boolean startWritePassword () {

        BluetoothGattCharacteristic characteristic = getCharacteristicByID(UUID.CUSTOM_SERVICE,
                UUID.CHAR_AUTH_UUID);
        if (characteristic == null) {
            TrackLog.e(LOG_TAG, String.format(
                    "%s: startReadBindTag characteristic is null:", mMacAddress));
            sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
            return false;
        }
        // A null or empty password cannot be hashed, so it is treated as a failed authentication
        // rather than a connection error.
        if (mTrackPassword == null ||mTrackPassword.equals("")) {
            sendDisconnMsg2Handler(EConnChgReason.ETrackConnAuthFail, 0);
            broadcastLockUpdate(ATT_LOCKER_AUTH_FAIL);
            return false;
        }
        try {
            //计算密码

            ByteBuffer byteBuffer = ByteBuffer.allocate(16);
            // The block is filled in order and any leftover bytes stay zero. A 4-byte password
            // gives MAC(6) + password(4) + random(4) + two zeros. A 6-byte password fills the
            // block exactly; a longer one throws BufferOverflowException, which is not caught
            // here.
            byteBuffer.put(mAuthLastMacAddr);
            byteBuffer.put(mTrackPassword.getBytes());
            byteBuffer.put(mAuthLastRandom);

            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // array() returns the whole 16-byte backing array, including any unfilled zero bytes.
            messageDigest.update(byteBuffer.array());
            byte[] digest = messageDigest.digest();
            String strDigest = "";
            // 17 bytes: a leading 0x01, then the 16-byte MD5 digest at offsets 1 to 16.
            byte []authPwd = new byte [   16 + 1 ];
            authPwd[0] = 0x01;
            int i = 0;
            for ( i = 0 ; i < digest.length; ++ i) {
                authPwd [i+1] = digest[i];
                strDigest += String.format("%02x",digest[i]);
            }

            characteristic.setValue(authPwd);

            // The write result reaches onCharacteristicWrite; the auth verdict arrives separately
            // through handleLockNotification.
            if (!mBluetoothGatt.writeCharacteristic(characteristic)) {
                TrackLog.e(LOG_TAG, String.format(
                        "%s: startWritePassword write characteristic failed:", mMacAddress));
                mWriteCharaIDError++;
                sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
            }

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Requests the device-info record; onCharacteristicRead parses the value and continues setup.
     */
    private void startReadLockInfo() {
        BluetoothGattCharacteristic characteristic = getCharacteristicByID(UUID.CUSTOM_SERVICE,
                UUID.CHAR_DEV_INFO_UUID);
        if (characteristic == null) {
            TrackLog.e(LOG_TAG, String.format(
                    "%s: startReadBindTag characteristic is null:", mMacAddress));
            sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
            return;
        }

        // A refused read counts in mReadCharaIDError and drops the connection, since no callback
        // would arrive to continue setup.
        if (!mBluetoothGatt.readCharacteristic(characteristic)) {
            TrackLog.e(LOG_TAG, String.format(
                    "%s: startDiscoverChara start read bind tag failed:", mMacAddress));
            mReadCharaIDError++;
            sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
        }
    }

    @Override
    protected BluetoothConnGattCallback getBluetoothConnCallback() {
        return new LockConnGattCallback();
    }

    /**
     * Parses the device-info record after first setting model flags from the device name. The
     * record is a list of entries: a header byte whose high nibble is the type and low nibble the
     * payload length, then that many payload bytes. Returns false for an empty record, an entry
     * running past the end, or a known type with the wrong length.
     */
    private boolean readDevInfo(byte[] rawData) {

        int index = 0;
        int deviceInfoLength = rawData.length;
        //当Product Name等于ilck3的时候，即用做钥匙解锁的锁
        String productName = mBluetoothGatt.getDevice().getName();
        if (productName != null) {
            // ilck3 fixes auto lock at 2 and disconnect alert at 0 (none). It saves and broadcasts
            // when the stored auto-lock setting differs.
            if (productName.toLowerCase().equals("ilck3")) {
                mFamAutoLockValue = 2;
                mFamDisconnAlertValue = 0;
                if (mPrefsManager.getDeviceAutoLockCfg(mMacAddress) != mFamAutoLockValue) {
                    mPrefsManager.saveDeviceAutoLockCfg(mMacAddress, mFamAutoLockValue);
                    broadcastLockUpdate(ATT_LOCKER_LOCK_PARA_CHG);

                }
                mDevHasKey = true;
            } else if (productName.toLowerCase().equals("ilck")) {
                if (mFamAutoLockValue == 2) {
                    mFamAutoLockValue = 0;
                }
                if (mFamDisconnAlertValue == 0) {
                    mFamDisconnAlertValue = 2;
                }
                mDevHasKey = false;
            } else if (productName.toLowerCase().equals("ilck1")) {
                if (mFamAutoLockValue == 2) {
                    mFamAutoLockValue = 0;
                }
                if (mFamDisconnAlertValue == 0) {
                    mFamDisconnAlertValue = 2;
                }
                mDevHasKey = true;
            } else if (productName.toLowerCase().equals("yfzlck2")) {
                if (mFamAutoLockValue == 2) {
                    mFamAutoLockValue = 0;
                }
                mFamDisconnAlertValue = 0;
                mDevHasKey = true;
            } else if (productName.toLowerCase().equals("ilck2")) {
                if (mFamAutoLockValue == 2) {
                    mFamAutoLockValue = 0;
                }
                mFamDisconnAlertValue = 0;
                mDevHasKey = true;
            }

            // The key preference is written only when it changed.
            if (mPrefsManager.getKeyEnable(mMacAddress) != mDevHasKey) {
                mPrefsManager.setKeyEnable(mMacAddress, mDevHasKey);
            }

        }

        // The empty check comes after the name handling, so model flags are updated even when the
        // record is empty.
        if (deviceInfoLength == 0) {
            TrackLog.e(LOG_TAG, String.format(
                    "Read device info empty(%s) ID:%s",
                    mTrackName, mMacAddress));
            return false;
        }

        // The do-while parses at least one entry and continues while two or more bytes remain, so
        // a single trailing byte is never read as a header. Example: record 02 01 23 FF gives type
        // 0, length 2, version 0x0123 and index 3. The loop then stops with FF unread.
        do {

            // Shifting a byte sign-extends. Header bytes 0x00 to 0x7F give types 0 to 7; bytes
            // with the high bit set give negative types, which skip the bounds check.
            byte cmd = (byte) (rawData[index] >> 4);
            byte cmd_lenth = (byte) (rawData[index] >> 0 & 0x0f);
            index += 1;
            // index already points past the header, so index + length is the end of the payload.
            // The check runs before any payload byte is read.
            if (cmd >= 0 && cmd <= 7 && index + cmd_lenth > deviceInfoLength) {
                TrackLog.e(LOG_TAG, String.format(
                        "Read device info length error(%s) ID:%s",
                        mTrackName, mMacAddress));
                return false;
            }
            if(cmd == 0) {//hardware version
                if(cmd_lenth != 2) {
                    TrackLog.e(LOG_TAG, String.format(
                            "Read locker version error(%s) ID:%s",
                            mTrackName, mMacAddress));
                    return false;
                }
                // Big-endian 16-bit version with the high byte taken signed. Example: 01 23 gives
                // (1 << 8) + 0x23 = 291. It is saved only when it differs from mHardVersion.
                int trackVersion = (rawData[index] << 8) + (rawData[index + 1] & 0xff);
                if (trackVersion != mHardVersion) {
                    mHardVersion = trackVersion;
                    mPrefsManager.saveTrackVersion(mMacAddress, mHardVersion);
                }
                index += cmd_lenth;
            } else if (cmd == 1) {//MAC adress
                if (cmd_lenth != 6) {
                    TrackLog.e(LOG_TAG, String.format(
                            "Read mac address error(%s) ID:%s",
                            mTrackName, mMacAddress));
                    return false;
                }
                int i = 0;
                for (i = 0; i < 6; ++ i) {
                    mAuthLastMacAddr[i] = rawData[index + i];
                }
                index += cmd_lenth;
            }else if (cmd == 2) {//TAG paird or not
                if (cmd_lenth != 1) {
                    TrackLog.e(LOG_TAG, String.format(
                            "Read paired tag error(%s) ID:%s",
                            mTrackName, mMacAddress));
                    return false;
                }
                index += cmd_lenth;
            } else if (cmd == 3) {//Lock Status
                if (cmd_lenth != 1) {
                    TrackLog.e(LOG_TAG, String.format(
                            "Read lock status error(%s) ID:%s",
                            mTrackName, mMacAddress));
                    return false;
                }
                // Any nonzero status byte counts as locked. The state is persisted and broadcast
                // as ATT_LOCKER_ACK_UNLOCKED or ATT_LOCKER_ACK_LOCKED only when it differs from
                // mLockStatus.
                final Byte status = rawData[index];
                TrackR.eLockStatus lockStatus;
                if (status == 0 ) {
                    lockStatus = TrackR.eLockStatus.E_LOCKER_STATUS_UNLOCKED;
                } else {
                    lockStatus = TrackR.eLockStatus.E_LOCKER_STATUS_LOCKED;
                }
                if (lockStatus != mLockStatus) {
                    mPrefsManager.saveLockStatus(mMacAddress, lockStatus);
                    mLockStatus = lockStatus;
                    broadcastLockUpdate(status == 0 ? ATT_LOCKER_ACK_UNLOCKED : ATT_LOCKER_ACK_LOCKED);
                }
                index += cmd_lenth;
            } else if (cmd == 4) {//random
                if (cmd_lenth != 4) {
                    TrackLog.e(LOG_TAG, String.format(
                            "Read random error(%s) ID:%s",
                            mTrackName, mMacAddress));
                    return false;
                }
                int i = 0;
                for (i = 0; i < 4; ++ i) {
                    mAuthLastRandom[i] = rawData[index + i];
                }
                index += cmd_lenth;
            } else if (cmd == 5) {//Auto lock
                if (cmd_lenth != 1) {
                    TrackLog.e(LOG_TAG, String.format(
                            "Read autolock tag error(%s) ID:%s",
                            mTrackName, mMacAddress));
                    return false;
                }
                //如果不是Ilck3的话，记录从锁上读下来的防丢锁的内容。
                if (mFamAutoLockValue != 2) {
                    // A nonzero byte maps to 1 and zero to 0. A value differing from the stored
                    // preference is saved and announced with ATT_LOCKER_LOCK_PARA_CHG.
                    if (rawData[index] == 0) {
                        mFamAutoLockValue = 0;
                    } else {
                        mFamAutoLockValue = 1;
                    }
                    int autoLock = mPrefsManager.getDeviceAutoLockCfg(mMacAddress);
                    if (mFamAutoLockValue != autoLock) {
                        mPrefsManager.saveDeviceAutoLockCfg(mMacAddress, mFamAutoLockValue);
                        broadcastLockUpdate(ATT_LOCKER_LOCK_PARA_CHG);

                    }

                }
                index += cmd_lenth;

            } else if (cmd == 6) {//Disconn Alert
                if (cmd_lenth != 1) {
                    TrackLog.e(LOG_TAG, String.format(
                            "Read disconn alert error(%s) ID:%s",
                            mTrackName, mMacAddress));
                    return false;
                }
                // Applied only when the model supports disconnect alert (value not 0). A nonzero
                // byte means on (1) and zero means off (2), matching the values
                // checkCfgDisconnAlert writes.
                if (mFamDisconnAlertValue != 0) {
                    if (rawData[index] != 0) {
                        mFamDisconnAlertValue = 1;
                    } else {
                        mFamDisconnAlertValue = 2;
                    }
                    int frontValue = mPrefsManager.getDeviceDisconnAlertCfg(mMacAddress);
                    if (frontValue != mFamDisconnAlertValue) {
                        mPrefsManager.saveDeviceDisconnAlertCfg(mMacAddress,
                                mFamDisconnAlertValue);
                        broadcastLockUpdate(ATT_LOCKER_LOCK_PARA_CHG);

                    }
                }
                index += cmd_lenth;

            } else if (cmd == 7) {//capcity
                if (cmd_lenth != 1) {
                    TrackLog.e(LOG_TAG, String.format(
                            "Read lock capcity error(%s) ID:%s",
                            mTrackName, mMacAddress));
                    return false;
                }
                // Only bit 0 of the capacity byte is read; the other bits are ignored.
                mSupportRSSICfg = ((rawData[index] & 0x1) == 1) ? true : false;
                index += cmd_lenth;
            } else {
                index += cmd_lenth;
            }


        } while (index < deviceInfoLength - 1);

        return true;
    }

    /**
     * Sends ACTION_LOCK_CAUSE_ACK_CHG with the lock's address and the given code. This is the
     * channel through which bolt state, auth results and setting changes reach the app.
     */
    private void broadcastLockUpdate(Integer value) {
        final Intent intent = new Intent("ACTION_LOCK_CAUSE_ACK_CHG");
        intent.putExtra("EXTRA_KEY_BLUETOOTH_ADDRESS", mMacAddress);
        intent.putExtra("com.mivevex.bluetooth.le.EXTRA_DATA", value);
        mParentContext.sendBroadcast(intent);
    }

    /**
     * Acts on one lock event code. Bolt-state codes update and save mLockStatus, and a
     * password-change ack commits the pending password. Auth success marks the password correct
     * and completes the connection; auth failure disconnects. Every code is broadcast, including
     * unlisted ones such as low battery or unlock timeout.
     */
    private void handleLockNotification(Integer value) {
        switch (value) {
            case ATT_LOCKER_ACK_UNLOCKED: {
                mLockStatus = TrackR.eLockStatus.E_LOCKER_STATUS_UNLOCKED;
                mPrefsManager.saveDeviceLockStatus(mMacAddress, mLockStatus);

                broadcastLockUpdate(value);
                break;
            }
            case ATT_LOCKER_ACK_LOCKED: {
                mLockStatus = TrackR.eLockStatus.E_LOCKER_STATUS_LOCKED;
                mPrefsManager.saveDeviceLockStatus(mMacAddress, mLockStatus);

                //"锁门成功";
                broadcastLockUpdate(value);
                break;
            }
            case ATT_LOCKER_PWD_MDF_SUCC: {
                //"密码修改成功";
                mTrackPassword = mTempCfgAuthPassword;
                // Saves the password taken from mTempCfgAuthPassword, which startCfgPassword fills
                // when its change command is accepted.
                mPrefsManager.saveTrackPassword(mMacAddress, mTrackPassword);
                broadcastLockUpdate(value);
                break;
            }
            case ATT_LOCKER_AUTH_SUCC: {
                //"认证成功";
                mPasswordCorrect = true;
                broadcastLockUpdate(value);
                // Auth success is where the connection is reported as successful to the base
                // class.
                mPerpHandler.sendEmptyMessage(MSG_TRACK_CONN_SUCCESS);
                break;
            }
            case ATT_LOCKER_AUTH_FAIL: {
                //"认证失败";
                mPasswordCorrect = false;
                // Disconnects with ETrackConnAuthFail so a wrong password can be told apart from a
                // link error.
                sendDisconnMsg2Handler(EConnChgReason.ETrackConnAuthFail, 0);
                broadcastLockUpdate(value);
                break;
            }
            default: {
                broadcastLockUpdate(value);
                TrackLog.e(LOG_TAG, mMacAddress + ":handleLockNotification receive message");
                break;
            }
        }
    }

    /**
     * Turns on lock-event notifications locally and writes the notification-enable value to the
     * characteristic's configuration descriptor. The completion in onDescriptorWrite starts the
     * password write. Any failure disconnects with ETrackConnError.
     */
    private void startEnableLockNotifiation() {
        BluetoothGattCharacteristic characteristic = getCharacteristicByID(UUID.CUSTOM_SERVICE,
                UUID.CHAR_LOCK_NOTY_UUID);
        if (characteristic == null) {
            TrackLog.e(LOG_TAG, mMacAddress + ":startWritePassword get error characteristic == null");
            sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
            return;
        }
        // setCharacteristicNotification only turns on local delivery; the descriptor write below
        // is what makes the lock send.
        if (!mBluetoothGatt.setCharacteristicNotification(characteristic, true)) {
            TrackLog.e(LOG_TAG, mMacAddress + ":setCharacteristicNotification get error characteristic == null");
            sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
            return;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                UUID.CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
        if (descriptor == null) {
            TrackLog.e(LOG_TAG, mMacAddress + ":getDescriptor failed");
            sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
            return;
        }

        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!mBluetoothGatt.writeDescriptor(descriptor)) {
            TrackLog.e(LOG_TAG, mMacAddress + ":writeDescriptor failed");
            sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
        }
    }


    /**
     * After the base switch to a user track, persists the auto-lock, disconnect-alert and key
     * flags from the last device-info read.
     */
    @Override
    public  void startChgToUserTrack() {
        super.startChgToUserTrack();
        mPrefsManager.saveDeviceAutoLockCfg(mMacAddress, mFamAutoLockValue);
        mPrefsManager.saveDeviceDisconnAlertCfg(mMacAddress, mFamDisconnAlertValue);
        mPrefsManager.setKeyEnable(mMacAddress, mDevHasKey);
    }

    /**
     * Post-connection configuration starts with key notifications. The battery read and completion
     * follow from onDescriptorWrite.
     */
    @Override
    protected void startCfgParaAfterDevConnected() {
        enableKeyModeNotification();
    }

    /**
     * Same enable sequence as for lock events, applied to the key characteristic. Its
     * descriptor-write completion leads to the battery read or to the completion message.
     */
    private void enableKeyModeNotification() {
        BluetoothGattCharacteristic characteristic = getCharacteristicByID(UUID.CUSTOM_SERVICE,
                UUID.CHAR_LOCK_KEY_UUID);
        if (characteristic == null) {
            TrackLog.e(LOG_TAG, mMacAddress + ":enableKeyModeNotification get error characteristic == null");
            sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
            return;
        }
        if (!mBluetoothGatt.setCharacteristicNotification(characteristic, true)) {
            TrackLog.e(LOG_TAG, mMacAddress + ":enableKeyModeNotification setCharacteristicNotification failed");
            sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
            return;
        }

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                UUID.CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
        if (descriptor == null) {
            TrackLog.e(LOG_TAG, mMacAddress + ":enableKeyModeNotification getDescriptor failed");
            sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
            return;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

        if (!mBluetoothGatt.writeDescriptor(descriptor)) {
            TrackLog.e(LOG_TAG, mMacAddress + ":enableKeyModeNotification writeDescriptor failed");
            sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
        }
    }

    /**
     * Sends a four-digit code as command 0x72 followed by two packed BCD bytes. Example: "1234"
     * gives (1 << 4) + 2 = 0x12 and (3 << 4) + 4 = 0x34, written as 72 12 34. Returns false when
     * not connected, when the service or characteristic is missing, or on a RuntimeException such
     * as a code shorter than four bytes. Otherwise it returns true once the write is attempted,
     * accepted or not.
     */
    public boolean startCfgMosPassword(String newPassword) {
        try{
            BluetoothGattCharacteristic characteristic = null;
            boolean isConnected = isConnected();
            if (!isConnected) {

                return false;
            }
            byte[]writeCmdStr = new byte[]{0x72, 0x35, 0x36};
            byte[] mosCmd = newPassword.getBytes();
            // Each digit is its ASCII byte minus 0x30; characters are not checked to be digits.
            writeCmdStr[1] = (byte)((mosCmd[0] - 0x30) << 4);
            writeCmdStr[1] += (byte)(mosCmd[1] - 0x30);

            writeCmdStr[2] = (byte)((mosCmd[2] - 0x30) << 4);
            writeCmdStr[2] += (byte)(mosCmd[3] - 0x30);

            BluetoothGattService customService = mBluetoothGatt
                    .getService(UUID.CUSTOM_SERVICE);
            if (customService == null ) {
                Log.e(LOG_TAG, ":writePassword2Itrack failed.");
                return false;
            }
            characteristic = customService.getCharacteristic(
                    UUID.CHAR_DEV_CFG_UUID);
            if (characteristic == null) {

                Log.e(LOG_TAG, ":writePassword2Itrack failed.");
                return false;
            }
            characteristic.setValue(writeCmdStr);
            if (mBluetoothGatt.writeCharacteristic(characteristic)) {
                Log.e(LOG_TAG, "modified password success");
            }
            return true;
        }catch (RuntimeException e) {
            TrackLog.e(LOG_TAG, mMacAddress + "catch exception: Find gatt failed" + e.getMessage());
            return false;
        }
    }

    /**
     * Sends command 0x36 followed by six bytes of new XOR current password. Example: new '1'
     * (0x31) with current '2' (0x32) gives 0x03. Both passwords need at least six bytes; otherwise
     * the index exception is caught and false returned.
     */
    @Override
    public boolean startCfgPassword(String currPassword, String newPassword) {

        byte[] writeData = new byte[7];
        try {

            writeData[0] = 0x36;
            byte []newPass = newPassword.getBytes();
            byte []currPass = currPassword.getBytes();
            int i = 0;
            for ( i = 0; i < 6; ++i) {
                writeData[i + 1] = (byte) (newPass[i] ^ currPass[i]);
            }
            BluetoothGattCharacteristic characteristic = getCharacteristicByID(
                    UUID.CUSTOM_SERVICE, UUID.CHAR_DEV_CFG_UUID);
            if (characteristic == null) {
                TrackLog.e(LOG_TAG, mMacAddress + ":startChangePassword getCharacteristicByID failed");
                sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
                return false;
            }

            characteristic.setValue(writeData);
            if (!mBluetoothGatt.writeCharacteristic(characteristic)) {
                TrackLog.e(LOG_TAG, mMacAddress + ":startChangePassword writeCharacteristic failed");
                sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
                return false;
            }
            // Held as pending only after the write was accepted, so a refused write leaves the
            // current password unchanged until the lock acks.
            mTempCfgAuthPassword = newPassword;


        } catch (RuntimeException e) {
            TrackLog.e(LOG_TAG, mMacAddress + "catch exception: Find gatt failed" + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Disconnect alert counts as supported when readDevInfo left the value at 1 or 2.
     */
    @Override
    public boolean isDevSupportDisconnAlert() {
        return mFamDisconnAlertValue != 0;
    }

    /**
     * Makes the lock's disconnect alert match the wanted state: on only when the stored preference
     * is 1 and the phone is neither in a safe area nor in sleep time. It writes 0x21 then 0x01 for
     * on or 0x02 for off, and only when that differs from the current value. Example: preference
     * 1, not safe and current 2 writes 21 01 and sets the value to 1.
     */
    @Override
    public boolean checkCfgDisconnAlert() {
        byte[] writeData = new byte[2];
        try {
            if (!isConnected()) {
                return false;
            }
            if (!isDevSupportDisconnAlert()) {
                return false;
            }

            writeData[0] = 0x21;
            boolean safe = mPrefsManager.isCurrentInSafeArea() ||
                    mPrefsManager.isCurrentInSleepTime();
            boolean newValue = false;
            //Set Disconnect Alert
            if (mPrefsManager.getDeviceDisconnAlertCfg(mMacAddress) == 1 &&
                    !safe) {
                newValue = true;
            }
            // Only 1 counts as on here; 2 is off.
            boolean currValue = mFamDisconnAlertValue == 1;
            if (currValue == newValue) {
                return true;
            }

            BluetoothGattCharacteristic characteristic = getCharacteristicByID(
                    UUID.CUSTOM_SERVICE, UUID.CHAR_DEV_CFG_UUID);
            if (characteristic == null) {
                TrackLog.e(LOG_TAG, mMacAddress + ":startChangePassword getCharacteristicByID failed");
                sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
                return false;
            }

            writeData[1] = (byte) (newValue ? 0x01 :0x02);
            characteristic.setValue(writeData);
            if (!mBluetoothGatt.writeCharacteristic(characteristic)) {
                TrackLog.e(LOG_TAG, mMacAddress + ":startChangePassword writeCharacteristic failed");
                sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
                return false;
            }
            TrackLog.w(LOG_TAG, mMacAddress + ":startCfgDisconnAlert to" + newValue);
            // The local value is updated when the write is accepted, not when the lock confirms.
            mFamDisconnAlertValue = newValue ? 1 : 2;

        } catch (RuntimeException e) {
            TrackLog.e(LOG_TAG, mMacAddress + "startCfgDisconnAlert catch exception: Find gatt failed"
                    + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Writes 0x11 with 0x03 to turn auto lock on or 0x04 to turn it off, then saves the new value
     * 1 or 0. Models whose auto lock is fixed at 2 are refused with false. Any RuntimeException
     * from the GATT calls also returns false.
     */
    public boolean startCfgAutoLockMode(boolean modeOn) {

        try {
            if (mFamAutoLockValue == 2) {
                return false;
            }

            BluetoothGattCharacteristic characteristic = getCharacteristicByID(
                    UUID.CUSTOM_SERVICE, UUID.CHAR_DEV_CFG_UUID);
            if (characteristic == null) {
                TrackLog.e(LOG_TAG, mMacAddress + ":startCfgAutoLockMode getCharacteristicByID failed");
                sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
                return false;
            }
            if (mSupportRSSICfg && modeOn) {
                characteristic.setValue(new byte[]{0x11, (byte)(!modeOn ? 0x04 : 0x03)});
            }else {
                characteristic.setValue(new byte[]{0x11, (byte)(!modeOn ? 0x04 : 0x03)});
            }

            if (!mBluetoothGatt.writeCharacteristic(characteristic)) {
                TrackLog.e(LOG_TAG, mMacAddress + ":startChangePassword writeCharacteristic failed");
                sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
                return false;
            }
            TrackLog.w(LOG_TAG, mMacAddress + ":startCfgAutoLockMode to" + modeOn);
            mFamAutoLockValue = modeOn ? 1 : 0;
            mPrefsManager.saveDeviceAutoLockCfg(mMacAddress, mFamAutoLockValue);

        } catch (RuntimeException e) {
            TrackLog.e(LOG_TAG, mMacAddress + "startCfgDisconnAlert catch exception: Find gatt failed"
                    + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Asks the lock to lock or unlock with 0x11 followed by 0x01 for locked or 0x02 for anything
     * else. mLockStatus does not change here; it follows when the lock sends ATT_LOCKER_ACK_LOCKED
     * or ATT_LOCKER_ACK_UNLOCKED.
     */
    public boolean startCfgLockStatus(TrackR.eLockStatus lockStatus) {
        byte[] writeData = new byte[2];
        try {

            writeData[0] = 0x11;
            writeData[1] = (byte)(lockStatus == TrackR.eLockStatus.E_LOCKER_STATUS_LOCKED ?
                    0x1 : 0x02);
            BluetoothGattCharacteristic characteristic = getCharacteristicByID(
                    UUID.CUSTOM_SERVICE, UUID.CHAR_DEV_CFG_UUID);
            if (characteristic == null) {
                TrackLog.e(LOG_TAG, mMacAddress + ":startChangePassword getCharacteristicByID failed");
                sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
                return false;
            }


            characteristic.setValue(writeData);
            if (!mBluetoothGatt.writeCharacteristic(characteristic)) {
                TrackLog.e(LOG_TAG, mMacAddress + ":startChangePassword writeCharacteristic failed");
                sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
                return false;
            }

            TrackLog.w(LOG_TAG, mMacAddress + ":startCfgLockStatus to" + lockStatus);

        } catch (RuntimeException e) {
            TrackLog.e(LOG_TAG, mMacAddress + "startCfgDisconnAlert catch exception: Find gatt failed"
                    + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * True only for the ilck3 model, whose auto-lock value readDevInfo fixes at 2.
     */
    public boolean isDeviceDisableLocked() {
        return mFamAutoLockValue == 2;
    }

    //ILCK不允许关闭
    public boolean isAllowedTurnoff() {
        // Starts as false, so a device without a name is treated as not allowed to turn off. Among
        // named devices only ilck, in any case, gives false.
        boolean canClose = false;
        String productName = mBluetoothGatt.getDevice().getName();
        if (productName != null) {
            if (productName.toLowerCase().equals("ilck")) {
                canClose = false;
            } else {
                canClose = true;
            }
        }
        return canClose;
    }

    //让锁关机
    public boolean startTurnOffTrackR(){
        // Checks run in this order: a live connection, a model that may turn off, then an already
        // closed state, which returns true without sending anything.
        TrackLog.i(LOG_TAG, mMacAddress + ":start close track");
        if (!isConnected() || mBluetoothGatt == null) {
            return false;

        }
        if (!isAllowedTurnoff()) {
            return false;
        }

        if (mConnectionState == EUser_Track_Closed) {
            return true;
        }

        // Command 0x41 0x01 on the configuration characteristic. Its completion only reaches the
        // unknown-characteristic log in onCharacteristicWrite, so the delayed message below drives
        // the follow-up.
        byte[] writeData = new byte[2];
        writeData[0] = 0x41;
        writeData[1] = 0x01;
        BluetoothGattCharacteristic characteristic = getCharacteristicByID(
                UUID.CUSTOM_SERVICE, UUID.CHAR_DEV_CFG_UUID);
        if (characteristic == null) {
            TrackLog.e(LOG_TAG, mMacAddress + ":startChangePassword getCharacteristicByID failed");
            sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
            return false;
        }
        characteristic.setValue(writeData);
        if (!mBluetoothGatt.writeCharacteristic(characteristic)) {
            TrackLog.e(LOG_TAG, mMacAddress + ":startChangePassword writeCharacteristic failed");
            sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
            return false;
        }
        // The state changes to closed as soon as the write is accepted, without waiting for the
        // lock.
        connectStateChanged(EUser_Track_Closed, EConnChgReason.ETrackUserManual);
        //更新列表的时间为丢失的时刻。
        long lastLossTime = Utils.convertTimeStrToLongTime(Utils.convertTimeStampToLiteral(
                System.currentTimeMillis()));
        // Records now as the last-lost time. The timestamp goes through the text-literal
        // conversion and back before it is saved.
        mPrefsManager.saveLastLostTime(mMacAddress, lastLossTime);
        // After 2000 ms the handler runs the quick-close step.
        mPerpHandler.sendEmptyMessageDelayed(MSG_USER_CLOSE_TRACK_QUICKLY,
                1000 * 2);
        return true;
    }

    @Override
    boolean startUnbindTrackR() {
        // Stops the link first: the lock is turned off when allowed, otherwise the connection is
        // closed. It then removes the stored info, reports removal and syncs it to the server. It
        // returns true on every path.
        TrackLog.i(LOG_TAG, mMacAddress + ":start unpair track");
        if (isConnected()) {
            if (isAllowedTurnoff()) {
                startTurnOffTrackR();
            } else {
                closeConnection();

            }
        } else {
            closeConnection();

        }
        mPrefsManager.removeTrackImageAndInfo(mMacAddress);
        connectStateChanged(EUser_Track_Removed, EConnChgReason.ETrackUserManual);
        syncRmvInfoToSrv();
        return true;
    }

    @Override
    protected void handleTrackDisconnectedInd(EConnChgReason reason) {

        // The state is captured before the base handling runs, so the check uses the state from
        // before the disconnect. A lock with auto lock on (1) that drops from connected is then
        // recorded and broadcast as locked.
        int origConnectionState = mConnectionState;
        super.handleTrackDisconnectedInd(reason);
        if (mFamAutoLockValue == 1 &&
                origConnectionState == EUser_Track_Connected) {
            //锁的状态改为关
            mLockStatus = TrackR.eLockStatus.E_LOCKER_STATUS_LOCKED;
            mPrefsManager.saveDeviceLockStatus(mMacAddress, mLockStatus);
            broadcastLockUpdate(ATT_LOCKER_ACK_LOCKED);

        }
    }

    @Override
    public boolean isPasswordCorrect() {
        return mPasswordCorrect;
    }

    /**
     * Every lock connection needs a password.
     */
    @Override
    public boolean needAuthPassword() {
        return true;
    }

    /**
     * A long hold raises the phone alert unless calling is disabled for this device: a dialog when
     * the app is in the foreground, otherwise a sound alert and a push notification. A click stops
     * any alert that is playing and broadcasts the click. Other codes are ignored.
     */
    void handleUserKeyPress(Integer value) {
        if (value == KEY_PRESS_HOLD) {
            if (this.mPrefsManager.getDisablePhoneCalling(mMacAddress) ){
                TrackLog.v(LOG_TAG, mMacAddress + ":receive an long key press, but disable " +
                        "play alert to user");
            } else {
                TrackLog.v(LOG_TAG, mMacAddress + ":receive an long key press, now  play alert to user");
                if (!AppBackgroundRecord.shareInstance(mParentContext).isAppInBackGround()) {
                    mPerpHandler.sendEmptyMessage(MSG_SHOW_ALERT_DLG);
                }
                else {
                    alertToUser(12);
                    mParentContext.pushNotify2User(mMacAddress,
                            BluetoothLeService.EPushNotifyType.E_PUSH_NOTIFY_KEYPRESS);
                }
            }
        } else if (value == KEY_PRESS_CLICK) {
            // The player is only used when the service has an asset manager.
            if(mParentContext.mAssetManager != null) {
                AlertPlayer player = AlertPlayer.singleInstance(mParentContext);
                if (player.isPlaying()) {
                    player.stopPlay();
                }
            }
            TrackLog.v(LOG_TAG, "onTrackKeyClick...");
            broadcastUpdate("com.mivevex.bluetooth.le.ACTION_DEVICE_CLICKED");
        }
    }


}
