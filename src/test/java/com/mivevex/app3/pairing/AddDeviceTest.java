/*
 * Runs the pairing flows from the main screen's add menu through PairingApp. Each flow goes from
 * the device chooser to a prepare screen and into ScanLockActivity, while a BleDevice stub
 * advertises and answers GATT calls through Robolectric's Bluetooth shadows. PairingApp.idle
 * advances the main looper by whole seconds so scans, connections, challenges and timeouts can
 * happen. Results are checked in prefs, in the BluetoothLeService, in the stub's recorded writes
 * and in the requests the VendorServer stub received.
 */
package com.mivevex.app3.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.mivevex.app3.R;
import com.mivevex.app3.activity.LockerEditAcitvity;
import com.mivevex.app3.activity.PrepareScanActivity;
import com.mivevex.app3.activity.PrepareScanLockActivity;
import com.mivevex.app3.activity.ScanLockActivity;
import com.mivevex.app3.activity.TrackREditActivity;
import com.mivevex.app3.model.TrackR;
import com.mivevex.app3.service.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.bledevice.BleDevice;

/** Adding a tracker or a lock from the main screen's add menu, and the ways it fails. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {

    /**
     * Every test pairs this MAC. The sixth-device test gives its five saved trackers other MACs
     * ending 01:01 to 01:05.
     */
    private static final String MAC = "AA:BB:CC:00:00:05";
    /**
     * JUnit builds a new instance for each test, so each test gets its own PairingApp and server.
     */
    private final PairingApp app = new PairingApp();

    @Before
    public void setUp() throws Exception {
        app.start();
    }

    @After
    public void tearDown() {
        app.server.stop();
    }

    /**
     * The otehrDeviceRly row goes through PrepareScanLockActivity, and every other row goes
     * through PrepareScanActivity. Both then reach ScanLockActivity through their next button.
     */
    private ScanLockActivity scanScreen(int chooserRow) {
        Class<? extends Activity> prepareScreen = chooserRow == R.id.otehrDeviceRly
                ? PrepareScanLockActivity.class : PrepareScanActivity.class;
        Activity prepare = app.next(app.deviceChooser(), prepareScreen, chooserRow);
        return app.next(prepare, ScanLockActivity.class, R.id.next);
    }

    private void typeLockPassword(String password) {
        // Assumes the latest dialog is the lock's password prompt and its view is the EditText.
        // The 3 seconds of idling let the stub check the challenge and notify its answer.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PairingApp.idle(3);
    }

    @Test
    public void addTrackerThenNameItAndChooseItsType() throws Exception {
        BleDevice tracker = BleDevice.tracker(MAC);
        tracker.advertise();
        ScanLockActivity scan = scanScreen(R.id.track1Rly);
        // With BleDevice.ADV_INTERVAL_MS at 1000, three seconds let the scan see an advertisement,
        // connect and finish pairing, so the edit screen has been started.
        PairingApp.idle(3);

        TrackREditActivity edit = app.started(scan, TrackREditActivity.class);
        ((EditText) edit.findViewById(R.id.editText)).setText("Keys");
        edit.findViewById(R.id.trackType).performClick();
        // Item 1 is the type index saved in prefs and sent to the server as "1".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        edit.findViewById(R.id.btnOK).performClick();
        PairingApp.idle(2);

        TrackR saved = app.prefs().getTrack(MAC);
        assertEquals("Keys", saved.getTrackName());
        assertEquals(1, saved.getTrackType());
        assertEquals("Keys", app.service.getTrackName(MAC));
        assertNotNull(tracker.lastWrite(UUID.CHARACTERISTIC_ANDROID_SYSTEM_FLAG));
        // The bind request is read only after setpic has arrived, so this relies on bind being
        // sent first.
        app.waitForRequest("setpic");
        JSONObject bind = app.server.lastRequest("bind");
        assertEquals(MAC, bind.getString("mac"));
        assertEquals("1", bind.getString("type"));
        assertEquals(3, bind.getInt("capability"));
    }

    @Test
    public void addLockWithItsPassword() throws Exception {
        // The lock's password is 123456, so typing it makes the stub's MD5 challenge answer match.
        BleDevice.lock(MAC, "123456").advertise();
        ScanLockActivity scan = scanScreen(R.id.otehrDeviceRly);
        PairingApp.idle(3);
        typeLockPassword("123456");

        LockerEditAcitvity edit = app.started(scan, LockerEditAcitvity.class);
        ((EditText) edit.findViewById(R.id.lock_type_name)).setText("Front door");
        edit.findViewById(R.id.btnOK).performClick();
        PairingApp.idle(2);

        TrackR saved = app.prefs().getTrack(MAC);
        // A lock gets TrackR.DEF_LOCK_TYPE_INDEX with no type choice, and the typed password is
        // stored with it.
        assertEquals(TrackR.DEF_LOCK_TYPE_INDEX, saved.getTrackType());
        assertEquals("123456", saved.getPassword());
        assertEquals("Front door", app.service.getTrackName(MAC));
        app.waitForRequest("bind");
        assertEquals("Front door", app.server.lastRequest("bind").getString("name"));
    }

    @Test
    public void wrongLockPasswordIsRefused() {
        BleDevice.lock(MAC, "123456").advertise();
        ScanLockActivity scan = scanScreen(R.id.otehrDeviceRly);
        PairingApp.idle(3);
        // The stub compares the answer to its own digest and notifies 0x20 when they differ, which
        // the scan screen treats as an authentication failure.
        typeLockPassword("654321");

        assertEquals(View.VISIBLE, scan.findViewById(R.id.failedPage).getVisibility());
        assertEquals(scan.getString(R.string.conn_bluetooth_auth_fail), scan.getTitle().toString());
        assertNull(shadowOf(scan).getNextStartedActivity());
        // A refused lock leaves no edit screen started and no device address being added in the
        // service.
        assertNull(app.service.getAddingDeviceAddress());
    }

    @Test
    public void nothingFoundInTimeThenTryAgain() {
        // Nothing advertises yet, so 32 seconds of idling run past the scan's timeout and the
        // not-found page shows.
        ScanLockActivity scan = scanScreen(R.id.trackGlassRly);
        PairingApp.idle(32);
        assertEquals(View.VISIBLE, scan.findViewById(R.id.failedPage).getVisibility());
        assertEquals(scan.getString(R.string.title_activity_scanning_not_found_dev), scan.getTitle().toString());

        // The tracker only starts advertising now, so tryAgain's new scan finds it and goes on to
        // the edit screen.
        BleDevice.tracker(MAC).advertise();
        scan.findViewById(R.id.tryAgain).performClick();
        PairingApp.idle(3);
        assertEquals(TrackREditActivity.class.getName(),
                shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sixthDeviceIsRefused() {
        // Five trackers are saved straight into prefs, so the scanned sixth one hits the device
        // limit.
        for (int i = 1; i <= 5; i++) {
            TrackR track = new TrackR(TrackR.TrackRDeviceType.E_DEVICE_TRACK_DEVICE);
            track.setMacAddress("AA:BB:CC:00:01:0" + i);
            track.setTrackName("tracker " + i);
            assertTrue(app.prefs().saveNewTrack(track));
        }
        BleDevice.tracker(MAC).advertise();
        ScanLockActivity scan = scanScreen(R.id.track1Rly);
        PairingApp.idle(3);

        // At the limit the scan screen shows max_device_limit_reached, finishes and stores nothing
        // for the new MAC.
        assertEquals(scan.getString(R.string.max_device_limit_reached), ShadowToast.getTextOfLatestToast());
        assertTrue(scan.isFinishing());
        assertNull(app.prefs().getTrack(MAC));
    }

    @Test
    public void bluetoothOffAsksToTurnItOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With Bluetooth off, next shows the turn-on dialog instead of starting the scan screen.
        shadowOf(adapter).setEnabled(false);
        PrepareScanActivity prepare = app.next(app.deviceChooser(), PrepareScanActivity.class, R.id.track2Rly);
        prepare.findViewById(R.id.next).performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(prepare.getString(R.string.scan_bluetooth_off_hint_title), shadowOf(dialog).getTitle().toString());
        assertNull(shadowOf(prepare).getNextStartedActivity());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle(0) runs pending main-looper work without moving the clock.
        PairingApp.idle(0);
        assertTrue(adapter.isEnabled());
        assertFalse(prepare.isFinishing());
    }
}
