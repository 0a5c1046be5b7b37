package com.mivevex.app3.pairing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.mivevex.app3.R;
import com.mivevex.app3.TestEnv;
import com.mivevex.app3.activity.DeviceSelPairAcitivty;
import com.mivevex.app3.activity.MainActivity;
import com.mivevex.app3.prefs.PrefsManager;
import com.mivevex.app3.service.BluetoothLeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import stubs.vendorserver.VendorServer;

/**
 * The app as the pairing jobs reach it: server replacement, a logged-in user, Bluetooth on with
 * its permissions, and the real BluetoothLeService that screens bind through
 * TrackRApplication.startBindBleServices.
 */
final class PairingApp {

    final Application app = RuntimeEnvironment.getApplication();
    VendorServer server;
    BluetoothLeService service;

    void start() throws Exception {
        // FileProvider keeps the first test's files dir in a static cache; each test has its own.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        server = TestEnv.startServer();
        TestEnv.loginUser("pair@example.com", "secret1");
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Creates the service now (after the test saved its devices) and lets screens bind to it. */
    void startService() {
        service = Robolectric.buildService(BluetoothLeService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(new Intent()));
    }

    PrefsManager prefs() {
        return PrefsManager.singleInstance(app);
    }

    /** The main screen's add menu opens the device chooser. */
    DeviceSelPairAcitivty deviceChooser() {
        startService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);
        shadowOf(main).clickMenuItem(R.id.menu_add);
        return started(main, DeviceSelPairAcitivty.class);
    }

    /** Clicks the view and follows to the screen that click started. */
    <T extends Activity> T next(Activity from, Class<T> screen, int clickId) {
        from.findViewById(clickId).performClick();
        return started(from, screen);
    }

    /** Builds the screen the activity started last, with that intent, as the system would. */
    <T extends Activity> T started(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle(0);
        return activity;
    }

    void waitForRequest(String cmd) throws InterruptedException {
        TestEnv.waitFor(() -> server.lastRequest(cmd) != null);
    }

    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
