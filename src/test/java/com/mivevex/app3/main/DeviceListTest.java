/*
 * Exercises the device list tab of the main screen built by MainApp. It covers row texts for a
 * device with a saved loss, item clicks that open the device screens, a list refresh when a found
 * location is broadcast, and the hint bar shown when Bluetooth is off or needs a restart. Each
 * test works through the ListView's adapter, sends the broadcast the service or system would send,
 * and idles the main looper so queued receivers and dialogs run before asserting. The last test
 * also checks that closing the screen mid-restart dismisses its progress dialog while the restart
 * still completes.
 */
package com.mivevex.app3.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.database.DataSetObserver;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivevex.app3.R;
import com.mivevex.app3.activity.LockMainActivity;
import com.mivevex.app3.activity.MainActivity;
import com.mivevex.app3.activity.TrackRMainActivity;
import com.mivevex.app3.service.BluetoothLeService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {

    private MainApp app;

    @Before
    public void setUp() throws Exception {
        app = new MainApp();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void rowsShowTheLastLossAndOpenTheDeviceScreens() {
        // The loss is dated two hours and one minute back (2 × 3600 × 1000 ms + 60000 ms). The
        // extra minute keeps the text at "2 hours ago" despite the time that passes before the row
        // is drawn. The next two numbers are longitude 2.35 and latitude 48.85, as the map test
        // reads them back.
        app.prefs().saveLastLostInfo(MainApp.TRACKER, System.currentTimeMillis() - 2 * 3600 * 1000L - 60000,
                2.35, 48.85, "Main Street");
        MainActivity activity = app.start(null);

        assertEquals("Disconnected", app.rowText(MainApp.TRACKER, R.id.trackRState));
        assertEquals("2 hours ago", app.rowText(MainApp.TRACKER, R.id.textViewLastTime));
        assertEquals("Lost at Main Street", app.rowText(MainApp.TRACKER, R.id.lastTimeAndLocation));
        // The lock has no saved loss, so its time view stays empty.
        assertEquals("", app.rowText(MainApp.LOCK, R.id.textViewLastTime));

        ListView list = activity.findViewById(R.id.listview);
        // Rows are sorted by MAC: the tracker, then the lock.
        shadowOf(list).performItemClick(1);
        // The lock row starts LockMainActivity and passes the device address under the
        // bluetooth_address_key extra.
        Intent lock = shadowOf(activity).getNextStartedActivity();
        assertEquals(LockMainActivity.class.getName(), lock.getComponent().getClassName());
        assertEquals(MainApp.LOCK, lock.getStringExtra("bluetooth_address_key"));
        shadowOf(list).performItemClick(0);
        assertEquals(TrackRMainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLocationFoundForADeviceRefreshesTheList() {
        MainActivity activity = app.start(null);
        ListView list = activity.findViewById(R.id.listview);
        // A one-element array lets the anonymous observer count changes, since a captured local
        // must be effectively final.
        int[] changes = {0};
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });

        // As the service sends it once the address of a lost device is known.
        Intent located = new Intent(BluetoothLeService.ACTION_TRACK_LOCATION_STATUS_CHG);
        located.putExtra(BluetoothLeService.INTENT_EXTRA_KEY_BLUETOOTH_ADDRESS, MainApp.TRACKER);
        located.putExtra(BluetoothLeService.INTENT_EXTRA_DATA, BluetoothLeService.LOCATION_NTF_GET_ADDRESS);
        located.putExtra(BluetoothLeService.INTENT_EXTRA_DATA1, "");
        activity.sendBroadcast(located);
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one change: the broadcast must refresh the list once, not zero or several times.
        assertEquals(1, changes[0]);
    }

    @Test
    public void hintBarOffersToTurnBluetoothOn() {
        MainActivity activity = app.start(null);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // disable() alone changes only the shadow adapter's state; the broadcast that follows is
        // what reaches the screen's receivers.
        adapter.disable();
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();

        View bar = activity.findViewById(R.id.noLocationProviderAlertLayout);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(activity.getString(R.string.no_bluetooth_srv_available),
                ((TextView) activity.findViewById(R.id.hintTextViewBar)).getText().toString());
        assertFalse(adapter.isEnabled());

        // Tapping the bar opens a confirmation dialog, and its positive button is what turns the
        // adapter back on.
        bar.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(adapter.isEnabled());
    }

    @Test
    public void hintBarRestartsAStuckBluetooth() {
        // Location permissions and an enabled GPS provider keep the bar hidden at start, so its
        // later visibility comes only from the restart broadcast.
        shadowOf(app.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity activity = app.start(null);
        View bar = activity.findViewById(R.id.noLocationProviderAlertLayout);
        assertEquals(View.GONE, bar.getVisibility());

        // As the service sends it after its scans fail to start again and again.
        activity.sendBroadcast(new Intent(BluetoothLeService.ACTION_NEED_RESTART_DEAD_BLUETOOTH)
                .putExtra(BluetoothLeService.INTENT_EXTRA_DATA, BluetoothLeService.BLUE_RST_ERROR_TYPE_CENTRAL_SCAN));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(activity.getString(R.string.bluetooth_central_sr_err_need_restart),
                ((TextView) activity.findViewById(R.id.hintTextViewBar)).getText().toString());

        bar.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Right after confirming, the adapter is off, because the restart begins by disabling
        // Bluetooth.
        assertFalse(adapter.isEnabled());
        // The user leaves before the restart ends: its progress dialog closes with the screen.
        Dialog progress = ShadowDialog.getLatestDialog();
        app.controller.pause().stop().destroy();
        assertFalse(progress.isShowing());
        // Five simulated seconds let the delayed re-enable run; it still turns the adapter on
        // after the screen is destroyed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(adapter.isEnabled());
    }
}
