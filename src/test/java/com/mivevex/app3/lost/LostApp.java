package com.mivevex.app3.lost;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.mivevex.app3.TestEnv;
import com.mivevex.app3.model.TrackR;
import com.mivevex.app3.network.BindCommand;
import com.mivevex.app3.prefs.PrefsManager;
import com.mivevex.app3.service.BluetoothLeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import stubs.vendorserver.VendorServer;

/**
 * Set-up of the lost-and-found jobs: the server replacement, a logged-in owner, Bluetooth and GPS
 * on with their permissions, the owner's devices saved as the pairing screens save them, and the
 * running BLE service that screens bind to. The phone's GPS gives the fix PHONE every second.
 */
final class LostApp {
    static final String OWNER = "owner@example.com";
    static final String TRACKER = "AA:BB:CC:00:00:01";
    static final String LOCK = "AA:BB:CC:00:00:02";
    static final String LOCK_PWD = "123456";
    static final String STRANGER = "AA:BB:CC:00:00:09";
    static final Location PHONE = fix(48.137, 11.575);

    final Application app = RuntimeEnvironment.getApplication();
    final VendorServer server;
    final PrefsManager prefs;
    BluetoothLeService service;

    LostApp() throws Exception {
        server = TestEnv.startServer();
        TestEnv.loginUser(OWNER, "secret1");
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        prefs = PrefsManager.singleInstance(app);
    }

    static Location fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Saves a device of the owner, and binds it on the server too when asked. */
    void addDevice(String mac, String name, boolean onServer) {
        boolean lock = LOCK.equals(mac);
        TrackR t = new TrackR(lock ? TrackR.TrackRDeviceType.E_DEVICE_LOCK_DEVICE : TrackR.TrackRDeviceType.E_DEVICE_TRACK_DEVICE);
        t.setMacAddress(mac);
        t.setTrackName(name);
        if (lock) {
            t.setTrackPassword(LOCK_PWD);
        }
        prefs.saveNewTrack(t);
        if (onServer) {
            new BindCommand(app, name, mac, String.valueOf(t.getTrackType()), 0).execTask();
        }
    }

    BluetoothLeService startService() {
        service = Robolectric.buildService(BluetoothLeService.class).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(new Intent()));
        idle(1);
        return service;
    }

    /** Opens a device screen as the device list does. */
    <T extends Activity> T open(Class<T> screen, String mac) {
        ActivityController<T> c = Robolectric.buildActivity(screen,
                new Intent(app, screen).putExtra("bluetooth_address_key", mac)).setup();
        idle(1);
        return c.get();
    }

    /** Lets the clock run, the phone's GPS giving its fix each second. */
    void idle(int seconds) {
        for (int i = 0; i < seconds; i++) {
            shadowOf(locationManager()).simulateLocation(fix(PHONE.getLatitude(), PHONE.getLongitude()));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /** Runs the clock until done holds: server calls run on the app's threads in real time. */
    void until(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(1);
        }
        org.junit.Assert.assertTrue(done.getAsBoolean());
    }
}
