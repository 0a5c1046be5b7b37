package com.mivevex.app3.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.mivevex.app3.TestEnv;
import com.mivevex.app3.model.TrackR;
import com.mivevex.app3.network.BindCommand;
import com.mivevex.app3.prefs.PrefsManager;
import com.mivevex.app3.service.AlertPlayer;
import com.mivevex.app3.service.BluetoothLeService;
import com.mivevex.app3.service.UUID;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import stubs.bledevice.BleDevice;
import stubs.vendorserver.VendorServer;

/**
 * Test set-up of the device jobs: a logged-in user whose account already holds a tracker and a
 * lock (stand-ins of stubs/ble-device in range), and the running BLE service that screens bind to.
 */
final class Devices {
    static final String TRACKER = "AA:BB:CC:00:00:01";
    static final String LOCK = "AA:BB:CC:00:00:02";
    static final String LOCK_PWD = "123456";
    static final String EMAIL = "owner@example.com";

    VendorServer server;
    PrefsManager prefs;
    BleDevice tracker;
    BleDevice lock;
    BluetoothLeService service;

    static Devices start() throws Exception {
        return start(LOCK_PWD);
    }

    /**
     * Saves the devices bound earlier, puts them in range and starts the service, which connects
     * them; the lock itself uses lockPassword (LOCK_PWD is the one the app stored).
     */
    static Devices start(String lockPassword) throws Exception {
        Devices d = new Devices();
        d.server = TestEnv.startServer();
        TestEnv.loginUser(EMAIL, "secret1");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        d.prefs = PrefsManager.singleInstance(TestEnv.context());
        d.prefs.saveNewTrack(track(TrackR.TrackRDeviceType.E_DEVICE_TRACK_DEVICE, TRACKER, "Keys"));
        TrackR lock = track(TrackR.TrackRDeviceType.E_DEVICE_LOCK_DEVICE, LOCK, "Door");
        lock.setTrackPassword(LOCK_PWD);
        lock.setAutoLockCfg(TrackR.AUTO_LOCK_DISABLE);
        d.prefs.saveNewTrack(lock);
        d.tracker = BleDevice.tracker(TRACKER);
        d.lock = BleDevice.lock(LOCK, lockPassword);
        // Default quiet hours (22:00-08:00) would silence alerts, depending on the hour the tests run.
        d.prefs.saveSleepMode(false);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        d.tracker.advertise();
        d.lock.advertise();
        d.service = Robolectric.buildService(BluetoothLeService.class).create().startCommand(0, 1).get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), BluetoothLeService.class),
                d.service.onBind(new Intent()));
        idle(20);
        return d;
    }

    /** A device bound to the account earlier: on the vendor server and in the local store. */
    private static TrackR track(TrackR.TrackRDeviceType type, String mac, String name) {
        TrackR t = new TrackR(type);
        t.setMacAddress(mac);
        t.setTrackName(name);
        new BindCommand(TestEnv.context(), name, mac, String.valueOf(t.getTrackType()), 0).execTask();
        return t;
    }

    /** Opens a device screen as the device list does, with the address under bluetooth_address_key. */
    static <T extends Activity> ActivityController<T> open(Class<T> screen, String mac) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("bluetooth_address_key", mac);
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        idle(1);
        return controller;
    }

    /** Screens opened from now on never get the Bluetooth service, as before its binding completes. */
    static void withoutTheService() {
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), BluetoothLeService.class));
    }

    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The tracker reports what it can do (0x30 key event): bit 0 motion sensor, bit 3 ring tones. */
    void trackerCapabilities(int capability) {
        tracker.notify(UUID.CHARACTERISTIC_KEY_PRESS_UUID, (byte) 0x30, (byte) capability, (byte) 0);
        idle(1);
    }

    /** Text of the app's notification with that id, or null. */
    static String notice(int id) {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getNotification(id);
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    static boolean alarmPlaying() {
        return AlertPlayer.singleInstance(RuntimeEnvironment.getApplication()).isPlaying();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** A user tap on a check box (the screens ignore changes not made by a press). */
    static void tap(View box) {
        box.setPressed(true);
        box.performClick();
        box.setPressed(false);
        idle(1);
    }

    /** Starts the screen that the given one asked for, checking it is the expected one. */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T started = Robolectric.buildActivity(screen, intent).setup().get();
        idle(1);
        return started;
    }

    void stop() {
        server.stop();
    }
}
