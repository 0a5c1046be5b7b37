package com.mivevex.app3.main;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivevex.app3.R;
import com.mivevex.app3.TestEnv;
import com.mivevex.app3.activity.MainActivity;
import com.mivevex.app3.model.TrackR;
import com.mivevex.app3.prefs.PrefsManager;
import com.mivevex.app3.service.BluetoothLeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import stubs.vendorserver.VendorServer;

/**
 * The main screen as the app reaches it: the server replacement, a logged-in user with a tracker
 * and a lock saved, Bluetooth on, and MainActivity binding the real BluetoothLeService through
 * TrackRApplication.startBindBleServices.
 */
final class MainApp {
    static final String TRACKER = "AA:00:00:00:00:01";
    static final String LOCK = "AA:00:00:00:00:02";

    final Application app = RuntimeEnvironment.getApplication();
    final VendorServer server;
    ServiceController<BluetoothLeService> serviceController;
    BluetoothLeService service;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    MainApp() throws Exception {
        server = TestEnv.startServer();
        TestEnv.loginUser("main@example.com", "secret");
        prefs().saveNewTrack(device(TRACKER, 1, "keys"));
        prefs().saveNewTrack(device(LOCK, TrackR.DEF_LOCK_TYPE_INDEX, "door"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // As granted on the location permission screen before the main screen opens.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    PrefsManager prefs() {
        return PrefsManager.singleInstance(app);
    }

    private TrackR device(String mac, int type, String name) {
        TrackR track = new TrackR(type == TrackR.DEF_LOCK_TYPE_INDEX
                ? TrackR.TrackRDeviceType.E_DEVICE_LOCK_DEVICE : TrackR.TrackRDeviceType.E_DEVICE_TRACK_DEVICE);
        track.setUserID(prefs().getUid());
        track.setMacAddress(mac);
        track.setTrackName(name);
        track.setTrackType(type);
        return track;
    }

    /** Starts MainActivity with the intent (or none); the service it starts and binds is the real one. */
    MainActivity start(Intent intent) {
        serviceController = Robolectric.buildService(BluetoothLeService.class);
        service = serviceController.create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(null));
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        Intent started = shadowOf(app).getNextStartedService();
        serviceController.withIntent(started).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Opens a screen from its row on the settings tab, starting the main screen first if needed. */
    <T extends Activity> T openFromSettings(int rowId, Class<T> screen) {
        if (activity == null) {
            start(null);
        }
        activity.findViewById(R.id.user_profile).performClick();
        activity.findViewById(rowId).performClick();
        return Robolectric.buildActivity(screen, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    /** The text of one view in the device list's row for the device. */
    String rowText(String mac, int viewId) {
        ListView list = activity.findViewById(R.id.listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (mac.equals(list.getAdapter().getItem(i))) {
                View row = list.getAdapter().getView(i, null, list);
                return ((TextView) row.findViewById(viewId)).getText().toString();
            }
        }
        return null;
    }

    void stop() {
        server.stop();
    }
}
