package stubs.bledevice;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.app.ActivityThread;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.mivevex.app3.service.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Stands in for one of the vendor's Bluetooth LE devices, a key-finder tracker or a door lock,
 * which this machine does not have. It works through Robolectric's Bluetooth shadows: it
 * advertises to the phone's running LE scans (manufacturer id 0x4D4B, flags byte bit 1 clear while
 * its button was pressed for pairing), and when the app connects it offers the services of
 * com.mivevex.app3.service.UUID and answers reads, writes and descriptor writes through the app's
 * BluetoothGattCallback, posted to the main looper as the radio stack would:
 * - tracker: the pairing characteristic reads 1 while in pairing mode, the verify code write is
 *   accepted, alert-level and other writes are recorded, the battery reads its level, key presses
 *   and moving records arrive as notifications, a ring-tone header (0x50) is answered with key
 *   0x11 and the MTU, the last tone part (0x52) with key 20, link-loss level 3 turns it off;
 * - lock: the device-info read carries its MAC and a fresh random, the password challenge
 *   ([0x01] + MD5(mac + password + random)) is answered 0x11 when right and 0x20 when wrong;
 *   lock/unlock, connection-password and motion-password settings are acknowledged;
 * - both: a signal (RSSI) read returns the level set with setRssi.
 * Values of the vendor's own characteristics are this stand-in's choice (see service/UUID).
 */
public class BleDevice {

    public static final int ADV_INTERVAL_MS = 1000;
    private static final int RECORDS_PER_PAGE = 4;

    private final String mMac;
    private final String mName;
    private final boolean mLock;
    private String mPassword;
    private boolean mPairing = true;
    private boolean mAdvertising;
    private int mRssi = -40;
    private int mBattery = 90;
    private final byte[] mRandom = new byte[4];
    private final List<Long> mMovingRecords = new ArrayList<>();

    private final List<BluetoothGattService> mServices = new ArrayList<>();
    private final Map<String, byte[]> mWrites = new HashMap<>();
    /** The test's phone: calls that the app's leftover threads make after it ends are dropped. */
    private final ActivityThread mPhone = ActivityThread.currentActivityThread();
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void dispatchMessage(Message msg) {
            if (ActivityThread.currentActivityThread() == mPhone) {
                super.dispatchMessage(msg);
            }
        }
    };
    private BluetoothGatt mGatt;
    private BluetoothGattCallback mAppCallback;

    private final Runnable mAdvertiser = new Runnable() {
        @Override
        public void run() {
            if (!mAdvertising) {
                return;
            }
            if (!isConnected()) {
                deliverAdvertisement();
            }
            mHandler.postDelayed(this, ADV_INTERVAL_MS);
        }
    };

    /** A tracker ("iTrack") whose button was pressed for pairing. */
    public static BleDevice tracker(String mac) {
        return new BleDevice(mac, "iTrack", false, null);
    }

    /** A lock ("iLck1") with its 6-digit connection password, ready for pairing. */
    public static BleDevice lock(String mac, String password) {
        return new BleDevice(mac, "iLck1", true, password);
    }

    private BleDevice(String mac, String name, boolean lock, String password) {
        mMac = mac;
        mName = name;
        mLock = lock;
        mPassword = password;
        if (lock) {
            service(UUID.CUSTOM_SERVICE,
                    chr(UUID.CHAR_AUTH_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE),
                    chr(UUID.CHAR_DEV_INFO_UUID, BluetoothGattCharacteristic.PROPERTY_READ),
                    chr(UUID.CHAR_LOCK_NOTY_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY),
                    chr(UUID.CHAR_LOCK_KEY_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY),
                    chr(UUID.CHAR_DEV_CFG_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE));
        } else {
            service(UUID.CHARACTERISTIC_KEY_PRESS_SRV_UUID,
                    chr(UUID.CHARACTERISTIC_KEY_PRESS_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
            service(UUID.CUSTOM_SERVICE,
                    chr(UUID.CHARACTERISTIC_CUSTOM_VERIFIED, BluetoothGattCharacteristic.PROPERTY_WRITE),
                    chr(UUID.CHARACTERISTIC_ANDROID_SYSTEM_FLAG, BluetoothGattCharacteristic.PROPERTY_WRITE),
                    chr(UUID.CHARACTERISTIC_HARDWARE_VERSION, BluetoothGattCharacteristic.PROPERTY_READ),
                    chr(UUID.CHARACTERISTIC_PRESSED_FOR_ADD, BluetoothGattCharacteristic.PROPERTY_READ));
            service(UUID.MOVING_SERVICE_UUID,
                    chr(UUID.CHARACTERISTIC_MOVING_ENABLE_UUID,
                            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE),
                    chr(UUID.CHARACTERISTIC_MOVING_NTF_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY),
                    chr(UUID.CHARACTERISTIC_MOVING_CMD_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE));
            characteristic(UUID.CHARACTERISTIC_HARDWARE_VERSION).setValue(new byte[] {0x01, 0x00});
            characteristic(UUID.CHARACTERISTIC_MOVING_ENABLE_UUID).setValue(new byte[] {0x00});
        }
        service(UUID.IMMEDIATE_ALERT_SERVICE_UUID,
                chr(UUID.CHARACTERISTIC_ALERT_LEVEL_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE));
        service(UUID.LINK_LOSS_SERVICE_UUID, chr(UUID.CHARACTERISTIC_ALERT_LEVEL_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE));
        service(UUID.BATTERY_SERVICE_UUID, chr(UUID.CHARACTERISTIC_BATTERY_LEVEL_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY));

        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
    }

    // ---------------------------------------------------------------- what a test does with it

    /** Starts advertising every ADV_INTERVAL_MS (not while connected) and accepts connections. */
    public void advertise() {
        if (!mAdvertising) {
            mAdvertising = true;
            mHandler.post(mAdvertiser);
        }
    }

    /** Out of range: advertising stops and an open link drops. */
    public void disconnect() {
        mAdvertising = false;
        mHandler.removeCallbacks(mAdvertiser);
        final BluetoothGatt gatt = mGatt;
        final BluetoothGattCallback callback = mAppCallback;
        mGatt = null;
        if (gatt != null && !shadowOf(gatt).isClosed()) {
            mHandler.post(() -> callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
                    BluetoothProfile.STATE_DISCONNECTED));
        }
    }

    public void setRssi(int rssi) {
        mRssi = rssi;
    }

    public void setBattery(int level) {
        mBattery = level;
    }

    /** Key event: tracker 2 = hold, 8 = click; lock key notification likewise. */
    public void pressKey(int code) {
        notify(mLock ? UUID.CHAR_LOCK_KEY_UUID : UUID.CHARACTERISTIC_KEY_PRESS_UUID, (byte) code);
    }

    /** The tracker's sensor felt a move: notifies it and keeps a record (seconds) for reading. */
    public void moved(long timeSec) {
        mMovingRecords.add(timeSec);
        notify(UUID.CHARACTERISTIC_MOVING_NTF_UUID, (byte) 0, (byte) 0);
    }

    /** Sends a notification of the characteristic, if the app is connected. */
    public void notify(java.util.UUID charUuid, byte... value) {
        final BluetoothGattCharacteristic c = characteristic(charUuid);
        final BluetoothGatt gatt = mGatt;
        if (!isConnected()) {
            return;
        }
        final BluetoothGattCallback callback = mAppCallback;
        mHandler.post(() -> {
            c.setValue(value);
            callback.onCharacteristicChanged(gatt, c);
        });
    }

    /** The last value the app wrote to that characteristic (in any service), or null. */
    public byte[] lastWrite(java.util.UUID charUuid) {
        return mWrites.get(charUuid.toString());
    }

    /** The last value written to that characteristic of that service, e.g. of the two alert levels. */
    public byte[] lastWrite(java.util.UUID serviceUuid, java.util.UUID charUuid) {
        return mWrites.get(serviceUuid + "/" + charUuid);
    }

    public boolean isConnected() {
        return mGatt != null && !shadowOf(mGatt).isClosed();
    }

    public String getPassword() {
        return mPassword;
    }

    // ---------------------------------------------------------------- radio side

    private void deliverAdvertisement() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            return;
        }
        ScanResult result = new ScanResult(adapter.getRemoteDevice(mMac), ScanRecord.parseFromBytes(advData()),
                mRssi, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner shadowScanner = shadowOf(scanner);
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowScanner.getActiveScans()) {
            if (scan.scanCallback() == null) {
                continue;
            }
            boolean match = scan.scanFilters().isEmpty();
            for (ScanFilter filter : scan.scanFilters()) {
                match |= filter.matches(result);
            }
            if (match) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    private byte[] advData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {2, 0x01, 0x06, 3, 0x03, 0x02, 0x18}, 0, 7);
        // manufacturer data: id 0x4D4B little-endian, flags (bit 1: not pairing), then the MAC
        out.write(new byte[] {10, (byte) 0xFF, 0x4B, 0x4D, (byte) (mPairing ? 0x00 : 0x02)}, 0, 5);
        out.write(macBytes(), 0, 6);
        byte[] name = mName.getBytes();
        out.write(name.length + 1);
        out.write(0x09);
        out.write(name, 0, name.length);
        return out.toByteArray();
    }

    private void onConnect(BluetoothGatt gatt) {
        if (!mAdvertising) {
            return;     // out of range: the app's own connect timeout ends the attempt
        }
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        mAppCallback = shadow.getGattCallback();
        mGatt = gatt;
        for (BluetoothGattService service : mServices) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                shadow.allowCharacteristicNotification(c);
            }
        }
        characteristic(UUID.CHARACTERISTIC_BATTERY_LEVEL_UUID).setValue(new byte[] {(byte) mBattery});
        if (mLock) {
            characteristic(UUID.CHAR_DEV_INFO_UUID).setValue(devInfo());
        } else {
            characteristic(UUID.CHARACTERISTIC_PRESSED_FOR_ADD).setValue(new byte[] {(byte) (mPairing ? 1 : 0)});
        }
        shadow.setGattCallback(new DeviceSide(gatt, mAppCallback));
        final BluetoothGattCallback callback = mAppCallback;
        mHandler.post(() -> callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_CONNECTED));
    }

    /** Receives the shadow's synchronous GATT calls, answers as the device and posts to the app. */
    private class DeviceSide extends BluetoothGattCallback {
        private final BluetoothGatt mOwnGatt;
        private final BluetoothGattCallback mApp;

        DeviceSide(BluetoothGatt gatt, BluetoothGattCallback app) {
            mOwnGatt = gatt;
            mApp = app;
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mHandler.post(() -> mApp.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            if (UUID.CHAR_DEV_INFO_UUID.equals(c.getUuid())) {
                c.setValue(devInfo());
            }
            mHandler.post(() -> mApp.onCharacteristicRead(gatt, c, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue().clone();
            mWrites.put(c.getUuid().toString(), value);
            mWrites.put(c.getService().getUuid() + "/" + c.getUuid(), value);
            mHandler.post(() -> mApp.onCharacteristicWrite(gatt, c, status));
            if (UUID.LINK_LOSS_SERVICE_UUID.equals(c.getService().getUuid()) && value[0] == 3) {
                mAdvertising = false;       // turned off: silent once the app drops the link
            }
            answerWrite(c.getUuid(), value);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            mHandler.post(() -> mApp.onReadRemoteRssi(gatt, mRssi, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
            mHandler.post(() -> mApp.onDescriptorWrite(gatt, d, status));
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (gatt == mOwnGatt) {
                mHandler.post(() -> mApp.onConnectionStateChange(gatt, status, newState));
            }
        }
    }

    private void answerWrite(java.util.UUID charUuid, byte[] value) {
        if (UUID.CHAR_AUTH_UUID.equals(charUuid)) {
            boolean right = Arrays.equals(value, authAnswer());
            if (right) {
                mPairing = false;
            }
            notify(UUID.CHAR_LOCK_NOTY_UUID, (byte) (right ? 0x11 : 0x20));
        } else if (UUID.CHARACTERISTIC_CUSTOM_VERIFIED.equals(charUuid)
                && ((value[0] & 0xf0) == 0xa0 || value[0] == 0x1a)) {
            mPairing = false;
        } else if (UUID.CHARACTERISTIC_MOVING_CMD_UUID.equals(charUuid) && value[0] == 10) {
            notify(UUID.CHARACTERISTIC_MOVING_NTF_UUID, movingPage(value[2]));
        } else if (UUID.CHARACTERISTIC_CUSTOM_VERIFIED.equals(charUuid) && value[0] == 0x50) {
            notify(UUID.CHARACTERISTIC_KEY_PRESS_UUID, (byte) 0x11, (byte) 23);    // tone header taken, MTU 23
        } else if (UUID.CHARACTERISTIC_CUSTOM_VERIFIED.equals(charUuid) && value[0] == 0x52) {
            notify(UUID.CHARACTERISTIC_KEY_PRESS_UUID, (byte) 20);                 // last tone part stored
        } else if (UUID.CHAR_DEV_CFG_UUID.equals(charUuid)) {
            answerLockCfg(value);
        }
    }

    /** Lock settings: lock/unlock ack 1/0, connection password (new xor old) ack 0x10, motion password ack 0x12. */
    private void answerLockCfg(byte[] value) {
        if (value[0] == 0x11 && (value[1] == 1 || value[1] == 2)) {
            notify(UUID.CHAR_LOCK_NOTY_UUID, (byte) (value[1] == 1 ? 1 : 0));
        } else if (value[0] == 0x36) {
            byte[] pwd = new byte[6];
            for (int i = 0; i < 6; i++) {
                pwd[i] = (byte) (value[i + 1] ^ mPassword.charAt(i));
            }
            mPassword = new String(pwd);
            notify(UUID.CHAR_LOCK_NOTY_UUID, (byte) 0x10);
        } else if (value[0] == 0x72) {
            notify(UUID.CHAR_LOCK_NOTY_UUID, (byte) 0x12);
        }
    }

    private byte[] movingPage(int page) {
        int pages = Math.max(1, (mMovingRecords.size() + RECORDS_PER_PAGE - 1) / RECORDS_PER_PAGE);
        int from = Math.min(page * RECORDS_PER_PAGE, mMovingRecords.size());
        int to = Math.min(from + RECORDS_PER_PAGE, mMovingRecords.size());
        byte[] data = new byte[4 * (1 + to - from)];
        data[0] = 10;
        data[1] = (byte) pages;
        data[2] = (byte) page;
        data[3] = (byte) (to - from);
        for (int i = from; i < to; i++) {
            long t = mMovingRecords.get(mMovingRecords.size() - 1 - i);   // newest first
            for (int b = 0; b < 4; b++) {
                data[4 * (1 + i - from) + b] = (byte) (t >> (8 * b));
            }
        }
        return data;
    }

    /** TLV: version 0x0100, MAC, lock status locked, a fresh random for the password challenge. */
    private byte[] devInfo() {
        new Random().nextBytes(mRandom);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {0x02, 0x01, 0x00, 0x16}, 0, 4);
        out.write(macBytes(), 0, 6);
        out.write(new byte[] {0x31, 0x01, 0x44}, 0, 3);
        out.write(mRandom, 0, 4);
        return out.toByteArray();
    }

    private byte[] authAnswer() {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(macBytes());
            md5.update(mPassword.getBytes());
            md5.update(mRandom);
            byte[] answer = new byte[17];
            answer[0] = 0x01;
            System.arraycopy(md5.digest(), 0, answer, 1, 16);
            return answer;
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] macBytes() {
        String[] parts = mMac.split(":");
        byte[] mac = new byte[6];
        for (int i = 0; i < 6; i++) {
            mac[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return mac;
    }

    private void service(java.util.UUID uuid, BluetoothGattCharacteristic... chars) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic c : chars) {
            service.addCharacteristic(c);
        }
        mServices.add(service);
    }

    private static BluetoothGattCharacteristic chr(java.util.UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, 0);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(UUID.CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID, 0));
        }
        return c;
    }

    private BluetoothGattCharacteristic characteristic(java.util.UUID uuid) {
        for (BluetoothGattService service : mServices) {
            BluetoothGattCharacteristic c = service.getCharacteristic(uuid);
            if (c != null) {
                return c;
            }
        }
        throw new IllegalArgumentException("no characteristic " + uuid);
    }
}
