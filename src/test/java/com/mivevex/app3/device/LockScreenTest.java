/*
 * Checks the lock's main screen under Robolectric: unlocking and locking, auto-lock, the failures
 * the lock reports, ringing it, its separation alert and unbinding it. setUp starts the test
 * devices and opens LockMainActivity for the lock. It keeps the ActivityController so tests can
 * recreate, pause and resume that same screen. Each action is a click or tap, usually followed by
 * an idle. The test then checks the bytes last written to the lock's characteristics, the shown
 * text and picture, the stored preferences, or the latest dialog or toast. Screens opened from the
 * main screen are fetched with Devices.next, and tearDown stops the devices after every test.
 */
package com.mivevex.app3.device;

import static com.mivevex.app3.device.Devices.LOCK;
import static com.mivevex.app3.device.Devices.idle;
import static com.mivevex.app3.device.Devices.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.mivevex.app3.R;
import com.mivevex.app3.TestEnv;
import com.mivevex.app3.activity.LockDetailActivity;
import com.mivevex.app3.activity.LockMainActivity;
import com.mivevex.app3.activity.SeperationAlertActivity;
import com.mivevex.app3.model.TrackR;
import com.mivevex.app3.service.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Lock main screen: lock and unlock, auto-lock, the lock's failure reports, ringing it, its separation alert, unbinding it (J41, J22, J27, J26). */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
    private Devices d;
    /**
     * Kept so a test can rebuild the screen as after a rotation, or pause and resume it while
     * another screen is in front.
     */
    private ActivityController<LockMainActivity> controller;
    private LockMainActivity screen;

    @Before
    public void setUp() throws Exception {
        d = Devices.start();
        controller = Devices.open(LockMainActivity.class, LOCK);
        screen = controller.get();
    }

    @After
    public void tearDown() {
        d.stop();
    }

    @Test
    public void lockScreenUnlocksAndLocksTheLock() {
        Button action = screen.findViewById(R.id.lock_button1);
        // The screen starts connected and shows the lock locked, so the first action offered is
        // Unlock.
        assertEquals("Connected", text(screen, R.id.lock_distanceText));
        assertEquals("Unlock", action.getText().toString());

        action.performClick();
        idle(1);
        // Unlocking writes 0x11 then 2 to the device-config characteristic and flips the button to
        // Lock; locking then writes 0x11 then 1.
        assertArrayEquals(new byte[] {0x11, 2}, d.lock.lastWrite(UUID.CHAR_DEV_CFG_UUID));
        assertEquals(R.drawable.unlocked, picture());
        assertEquals("Lock", action.getText().toString());

        action.performClick();
        idle(1);
        assertArrayEquals(new byte[] {0x11, 1}, d.lock.lastWrite(UUID.CHAR_DEV_CFG_UUID));
        assertEquals(R.drawable.locked, picture());
        // The service's own lock state is checked too, not only the picture.
        assertEquals(TrackR.eLockStatus.E_LOCKER_STATUS_LOCKED, d.service.getLockstatus(LOCK));
    }

    @Test
    public void afterARotationTheRestoredButtonsStillUnlockTheLock() {
        // recreate destroys and rebuilds the activity, so the button found next is a new view
        // whose listener must still reach the lock.
        screen = controller.recreate().get();
        idle(1);
        Button action = screen.findViewById(R.id.lock_button1);
        assertEquals("Unlock", action.getText().toString());
        action.performClick();
        idle(1);
        assertArrayEquals(new byte[] {0x11, 2}, d.lock.lastWrite(UUID.CHAR_DEV_CFG_UUID));
    }

    @Test
    public void withAutoLockOnAnUnlockOnlyReportsSuccessAndTheLockStaysShownLocked() {
        // The auto-lock tap writes 0x11 then 3 without any idle and stores the enabled setting.
        Devices.tap(screen.findViewById(R.id.lock_auto_checkbox));
        assertArrayEquals(new byte[] {0x11, 3}, d.lock.lastWrite(UUID.CHAR_DEV_CFG_UUID));
        assertEquals(TrackR.AUTO_LOCK_ENABLE, d.prefs.getDeviceAutoLockCfg(LOCK));

        screen.findViewById(R.id.lock_button1).performClick();
        idle(1);
        assertArrayEquals(new byte[] {0x11, 2}, d.lock.lastWrite(UUID.CHAR_DEV_CFG_UUID));
        assertEquals(screen.getString(R.string.App_action_unlock_success), title(ShadowAlertDialog.getLatestAlertDialog()));
        // With auto-lock on, the picture stays locked even after the unlock write; only the
        // success dialog reports the unlock.
        assertEquals(R.drawable.locked, picture());
    }

    @Test
    public void beforeTheServiceBindsAutoLockAndUnbindAreRefusedWithoutACrash() {
        // Screens opened from here on get no service, so the auto-lock tap is refused with a toast
        // and the setting stays 0.
        Devices.withoutTheService();
        LockMainActivity fresh = Devices.open(LockMainActivity.class, LOCK).get();
        Devices.tap(fresh.findViewById(R.id.lock_auto_checkbox));
        assertEquals(fresh.getString(R.string.disconnect_not_allowed_action), ShadowToast.getTextOfLatestToast());
        assertEquals(0, d.prefs.getDeviceAutoLockCfg(LOCK));

        LockDetailActivity details = Devices.open(LockDetailActivity.class, LOCK).get();
        details.findViewById(R.id.lock_unbind).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
        // Confirming the unbind without the service leaves the lock among the stored tracks.
        assertNotNull(d.prefs.getTrack(LOCK));
    }

    @Test
    public void unlockTimeoutAndLowBatteryReportsOfTheLockShowTheirDialogs() {
        // The test expects report 35 on the lock's notify characteristic to raise the
        // unlock-timeout dialog and report 33 the low-battery one; only the titles are compared.
        d.lock.notify(UUID.CHAR_LOCK_NOTY_UUID, (byte) 35);
        idle(1);
        assertEquals(screen.getString(R.string.UNLOCK_TIMEOUT_TITLE), title(ShadowAlertDialog.getLatestAlertDialog()));
        d.lock.notify(UUID.CHAR_LOCK_NOTY_UUID, (byte) 33);
        idle(1);
        assertEquals(screen.getString(R.string.action_fail_low_battery_title), title(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void ringButtonRingsTheLock() {
        Button ring = screen.findViewById(R.id.lock_button2);
        ring.performClick();
        idle(1);
        // Ringing writes alert level 2 to the immediate alert service.
        assertArrayEquals(new byte[] {2}, d.lock.lastWrite(UUID.IMMEDIATE_ALERT_SERVICE_UUID, UUID.CHARACTERISTIC_ALERT_LEVEL_UUID));
        assertEquals("Stop", ring.getText().toString());
        // Idling for the ringing keep time, divided by 1000 for idle, returns the button to Ring
        // without a second click.
        idle(LockMainActivity.TIME_RINGING_STATE_KEEP / 1000);
        assertEquals("Ring", ring.getText().toString());
    }

    @Test
    public void separationAlertOfTheLockIsSwitchedOnItsOwnScreenAndShownOnTheLockScreen() {
        assertEquals("Alert: Off", text(screen, R.id.lock_alarmStatus));
        screen.findViewById(R.id.separation_alm_rly).performClick();
        SeperationAlertActivity settings = Devices.next(screen, SeperationAlertActivity.class);
        // The lock screen is paused while the settings screen is in front, and its alert status is
        // checked only after resume, as on returning to it.
        controller.pause();

        Devices.tap(settings.findViewById(R.id.lock_phone_alert_checkbox));
        assertTrue(d.prefs.getPhoneAlertCfg(LOCK));
        // this lock has no alarm of its own (no disconnect alarm in its device info)
        assertEquals(View.GONE, settings.findViewById(R.id.device_disconnect_rly).getVisibility());
        controller.resume();
        assertEquals("Alert: On", text(screen, R.id.lock_alarmStatus));
    }

    @Test
    public void lockWithItsOwnAlarmIsArmedFromTheSeparationScreen() {
        // Capability value 2 is stored before the separation screen opens, so that screen offers
        // the lock's own disconnect alarm checkbox.
        d.prefs.saveDeviceCapibility(LOCK, 2);
        screen.findViewById(R.id.separation_alm_rly).performClick();
        SeperationAlertActivity settings = Devices.next(screen, SeperationAlertActivity.class);
        Devices.tap(settings.findViewById(R.id.lock_disconn_alert_checkbox));
        assertEquals(1, d.prefs.getDeviceDisconnAlertCfg(LOCK));
        // Arming stores 1 as the disconnect alert setting and writes 0x21 then 1 to the lock.
        assertArrayEquals(new byte[] {0x21, 1}, d.lock.lastWrite(UUID.CHAR_DEV_CFG_UUID));
    }

    @Test
    public void unbindingTheLockFromItsDetailsRemovesItAndClosesItsScreen() throws Exception {
        screen.findViewById(R.id.lockMoreDetails).performClick();
        LockDetailActivity details = Devices.next(screen, LockDetailActivity.class);
        // The main screen goes to the background while the detail screen handles the unbind.
        controller.pause();
        details.findViewById(R.id.lock_unbind).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(3);

        // Once confirmed, the detail screen finishes and the lock leaves the stored tracks.
        assertTrue(details.isFinishing());
        assertNull(d.prefs.getTrack(LOCK));
        // The server's removal of the lock is awaited by polling rather than by idling.
        TestEnv.waitFor(() -> !d.server.devices(Devices.EMAIL).containsKey(LOCK));
        controller.resume();
        // The main screen is expected to finish once it resumes after its lock was removed.
        assertTrue(screen.isFinishing());
    }

    /**
     * Resource id the lock picture was created from, which tells the locked and unlocked images
     * apart.
     */
    private int picture() {
        return shadowOf(((ImageView) screen.findViewById(R.id.lock_r_photo)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Title text of the given dialog, read through its shadow.
     */
    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }
}
