/*
 * Checks declaring a device lost and revoking that declaration from the lock's and the tracker's
 * screens, against the test server. Each test builds a LostApp, adds a device on the server,
 * starts the service and opens the device's screen; tearDown stops the server. A declaration or a
 * revocation is a button click followed by confirm on the latest dialog. Each test waits with
 * app.until, which polls until its condition holds. Then it checks the stored flag, the server's
 * declare value for the owner's device, the service's track status, and the button text or toast.
 */
package com.mivevex.app3.lost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.TextView;

import com.mivevex.app3.R;
import com.mivevex.app3.activity.LockMainActivity;
import com.mivevex.app3.activity.TrackRMainActivity;
import com.mivevex.app3.service.TIBLEPerperal;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.bledevice.BleDevice;

@RunWith(RobolectricTestRunner.class)
public class DeclareLostTest {

    /**
     * Built fresh for each test; the tests read its prefs, server and service.
     */
    private LostApp app;

    @Before
    public void setUp() throws Exception {
        app = new LostApp();
    }

    @After
    public void tearDown() {
        app.server.stop();
    }

    /**
     * Presses the positive button of the most recent dialog, which is the confirmation the button
     * click opened.
     */
    private static void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The lock is out of range: its screen declares it lost; back in range, it is revoked. */
    @Test
    public void lockScreenDeclaresLostAndReconnectingRevokes() throws Exception {
        app.addDevice(LostApp.LOCK, "Door", true);
        // Stored before the service starts, so the declaration request is expected to carry it as
        // pushid.
        app.prefs.savePushUserChannID("fid-1");
        app.startService();
        LockMainActivity screen = app.open(LockMainActivity.class, LostApp.LOCK);
        Button button = screen.findViewById(R.id.lock_button2);
        // The lock is out of range, so its second button offers to declare it lost.
        assertEquals(screen.getString(R.string.declare_lost), button.getText().toString());

        button.performClick();
        confirm();
        app.until(() -> app.prefs.isDeclaredLost(LostApp.LOCK));
        JSONObject sent = app.server.lastRequest("declarelost");
        assertEquals("fid-1", sent.getString("pushid"));
        // The server holds declare 1 for the owner's lock, and the screen text and button switch
        // to the declared state.
        assertEquals(1, app.server.devices(LostApp.OWNER).get(LostApp.LOCK).getInt("declare"));
        assertEquals(TIBLEPerperal.EUser_Track_DeclareLost, app.service.getTrackStatus(LostApp.LOCK));
        assertEquals(screen.getString(R.string.declare_lost),
                ((TextView) screen.findViewById(R.id.lock_distanceText)).getText().toString());
        assertEquals(screen.getString(R.string.revoke_statement), button.getText().toString());

        // Advertising the lock with its password brings it back in range, which must revoke the
        // declaration with no click.
        BleDevice.lock(LostApp.LOCK, LostApp.LOCK_PWD).advertise();
        app.until(() -> !app.prefs.isDeclaredLost(LostApp.LOCK));
        assertEquals(0, app.server.devices(LostApp.OWNER).get(LostApp.LOCK).getInt("declare"));
        assertEquals(TIBLEPerperal.EUser_Track_Connected, app.service.getTrackStatus(LostApp.LOCK));
    }

    /** On the tracker's screen the owner declares it lost and revokes that again by hand. */
    @Test
    public void trackerScreenDeclaresAndRevokesByHand() throws Exception {
        app.addDevice(LostApp.TRACKER, "Keys", true);
        app.startService();
        TrackRMainActivity screen = app.open(TrackRMainActivity.class, LostApp.TRACKER);
        Button button = screen.findViewById(R.id.trackbutton2);

        button.performClick();
        confirm();
        app.until(() -> app.prefs.isDeclaredLost(LostApp.TRACKER));
        assertEquals(screen.getString(R.string.declare_success), ShadowToast.getTextOfLatestToast());
        assertEquals(screen.getString(R.string.revoke_statement), button.getText().toString());

        // The same button now revokes; afterwards the tracker, never in range, is disconnected
        // rather than connected.
        button.performClick();
        confirm();
        app.until(() -> !app.prefs.isDeclaredLost(LostApp.TRACKER));
        assertEquals(screen.getString(R.string.revoke_declare_success), ShadowToast.getTextOfLatestToast());
        assertEquals(0, app.server.devices(LostApp.OWNER).get(LostApp.TRACKER).getInt("declare"));
        assertEquals(TIBLEPerperal.EUser_Track_Disconnected, app.service.getTrackStatus(LostApp.TRACKER));
    }

    /** The tracker connects while the owner is asked to confirm: the declaration is refused. */
    @Test
    public void trackerThatConnectsMeanwhileIsNotDeclaredLost() throws Exception {
        app.addDevice(LostApp.TRACKER, "Keys", true);
        app.startService();
        TrackRMainActivity screen = app.open(TrackRMainActivity.class, LostApp.TRACKER);

        // The click only opens the confirmation; the tracker advertises and connects before it is
        // answered.
        screen.findViewById(R.id.trackbutton2).performClick();
        BleDevice.tracker(LostApp.TRACKER).advertise();
        app.until(() -> app.service.isTrackConnected(LostApp.TRACKER));
        confirm();
        // A short idle lets the refusal show its toast.
        app.idle(1);
        assertEquals(screen.getString(R.string.connect_not_allowed_declare_lost), ShadowToast.getTextOfLatestToast());
        assertFalse(app.prefs.isDeclaredLost(LostApp.TRACKER));
    }

    /** A revocation the server refuses (it has no such device) leaves the device declared lost. */
    @Test
    public void revocationTheServerRefusesKeepsTheDeclaration() throws Exception {
        // The false argument is the case whose revocation the server refuses, and the device
        // starts declared lost in prefs.
        app.addDevice(LostApp.TRACKER, "Keys", false);
        app.prefs.saveDeclareLost(LostApp.TRACKER, true);
        app.startService();
        TrackRMainActivity screen = app.open(TrackRMainActivity.class, LostApp.TRACKER);

        ((Button) screen.findViewById(R.id.trackbutton2)).performClick();
        confirm();
        // Waits for both the request and the failure toast, so the checks below run only after the
        // refusal is handled.
        app.until(() -> app.server.lastRequest("declarelost") != null
                && screen.getString(R.string.revoke_declaration_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(app.prefs.isDeclaredLost(LostApp.TRACKER));
        assertEquals(TIBLEPerperal.EUser_Track_DeclareLost, app.service.getTrackStatus(LostApp.TRACKER));
    }
}
