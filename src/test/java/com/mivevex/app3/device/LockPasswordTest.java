/*
 * Checks, under Robolectric, how the lock's connection password and motion password are changed
 * from the app, and how the app recovers when the lock rejects the stored password. Each test
 * starts a fresh set of test devices with Devices.start and keeps it in d. It drives the real
 * activities by clicking their views, then idles so queued Bluetooth work can run. Only then does
 * it assert on what the lock last received, what the preferences hold, and the latest dialog or
 * toast. The password screen is reached through the lock's main screen, and fill sets its three
 * fields before the change button is clicked.
 */
package com.mivevex.app3.device;

import static com.mivevex.app3.device.Devices.LOCK;
import static com.mivevex.app3.device.Devices.idle;
import static com.mivevex.app3.device.Devices.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.mivevex.app3.R;
import com.mivevex.app3.activity.ChangeMosPasswordActivity;
import com.mivevex.app3.activity.LockDetailActivity;
import com.mivevex.app3.activity.LockMainActivity;
import com.mivevex.app3.activity.LockModifyPwdActivity;
import com.mivevex.app3.service.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Lock passwords: connection password (J42), motion password (J43), wrong stored password (J44). */
@RunWith(RobolectricTestRunner.class)
public class LockPasswordTest {
    /**
     * Devices and stores for the running test; every test assigns it as its first step, so
     * tearDown can stop it.
     */
    private Devices d;

    @After
    public void tearDown() {
        d.stop();
    }

    @Test
    public void connectionPasswordIsChangedOnTheLockAndStored() throws Exception {
        d = Devices.start();
        LockModifyPwdActivity screen = openPasswordScreen();
        // 123456 is accepted here as the old password while 111111 is refused in the
        // wrong-password test, so the stored connection password must equal 123456.
        fill(screen, "123456", "654321", "654321");

        screen.findViewById(R.id.changePassButton).performClick();
        idle(1);
        // The new password has to be on the lock itself and in the phone's stored copy.
        assertEquals("654321", d.lock.getPassword());
        assertEquals("654321", d.prefs.getDevicePassword(LOCK));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(done).getMessage().toString().contains("654321"));
        // Dismissing the confirmation with its negative button is the step expected to close the
        // password screen.
        done.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(1);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aChangeSubmittedBeforeTheServiceBindsIsIgnored() throws Exception {
        d = Devices.start();
        // Called after start, so screens opened from here on get no bound service; the password
        // screen is opened directly instead of through the main screen.
        Devices.withoutTheService();
        LockModifyPwdActivity screen = Devices.open(LockModifyPwdActivity.class, LOCK).get();
        fill(screen, "123456", "654321", "654321");
        screen.findViewById(R.id.changePassButton).performClick();
        idle(1);
        // No write to the device-config characteristic means the change never left the phone.
        assertNull(d.lock.lastWrite(UUID.CHAR_DEV_CFG_UUID));
    }

    @Test
    public void wrongOldConnectionPasswordIsRefused() throws Exception {
        d = Devices.start();
        LockModifyPwdActivity screen = openPasswordScreen();
        fill(screen, "111111", "654321", "654321");

        screen.findViewById(R.id.changePassButton).performClick();
        idle(1);
        // The refusal shows only as a toast; the lock gets no config write and keeps
        // Devices.LOCK_PWD.
        assertEquals(screen.getString(R.string.old_password_error), ShadowToast.getTextOfLatestToast());
        assertNull(d.lock.lastWrite(UUID.CHAR_DEV_CFG_UUID));
        assertEquals(Devices.LOCK_PWD, d.lock.getPassword());
    }

    @Test
    public void motionPasswordIsChangedOnTheLockFromItsDetails() throws Exception {
        d = Devices.start();
        d.prefs.setKeyEnable(LOCK, true);     // the lock has a key pad (told at pairing)
        LockDetailActivity details = Devices.open(LockDetailActivity.class, LOCK).get();
        details.findViewById(R.id.rly_mdy_mos_pwd).performClick();
        // Devices.next returns the activity that the detail row click started.
        ChangeMosPasswordActivity screen = Devices.next(details, ChangeMosPasswordActivity.class);

        ((EditText) screen.findViewById(R.id.lockMosPassword)).setText("1253");
        screen.findViewById(R.id.changeMosPassButton).performClick();
        idle(1);
        // The four typed digits are packed two per byte after a leading 0x72, so 1253 becomes 0x12
        // and 0x53.
        assertArrayEquals(new byte[] {0x72, 0x12, 0x53}, d.lock.lastWrite(UUID.CHAR_DEV_CFG_UUID));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("1253"));

        ((EditText) screen.findViewById(R.id.lockMosPassword)).setText("1263");   // only keys 1 to 5
        screen.findViewById(R.id.changeMosPassButton).performClick();
        idle(1);
        assertEquals(screen.getString(R.string.mos_password_number_invalid), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void motionPasswordScreenReleasesTheServiceWhenClosed() throws Exception {
        d = Devices.start();
        // Counts the service connections the started devices already hold, so that only the
        // screen's own binding is measured.
        int bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChangeMosPasswordActivity.class)
                .putExtra("bluetooth_address_key", LOCK);
        // setup takes the screen through create, start and resume; destroy must then unbind
        // whatever it bound, bringing the count back.
        Robolectric.buildActivity(ChangeMosPasswordActivity.class, intent).setup().destroy();
        assertEquals(bound, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }

    @Test
    public void lockRejectingTheStoredPasswordAsksForItAndReconnectsWithTheNewOne() throws Exception {
        d = Devices.start("777777");          // changed on the lock from another phone
        LockMainActivity screen = Devices.open(LockMainActivity.class, LOCK).get();
        // Idling lets the connection attempt with the stored password fail and the password prompt
        // appear.
        idle(5);

        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("777777");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The longer idle covers reconnecting with the entered password.
        idle(10);
        assertEquals("777777", d.prefs.getDevicePassword(LOCK));
        assertTrue(d.service.isTrackConnected(LOCK));
        assertEquals("Connected", text(screen, R.id.lock_distanceText));
    }

    /**
     * Goes through the main screen's modify-password row, so the password screen starts the way a
     * user reaches it.
     */
    private LockModifyPwdActivity openPasswordScreen() {
        LockMainActivity main = Devices.open(LockMainActivity.class, LOCK).get();
        main.findViewById(R.id.lock_modify_pwd).performClick();
        return Devices.next(main, LockModifyPwdActivity.class);
    }

    /**
     * Sets the old, new and repeated new password fields in that order; the change button is left
     * for the caller to click.
     */
    private static void fill(LockModifyPwdActivity screen, String old, String first, String again) {
        ((EditText) screen.findViewById(R.id.lockoldPassword)).setText(old);
        ((EditText) screen.findViewById(R.id.locknewPwdFirst)).setText(first);
        ((EditText) screen.findViewById(R.id.locknewPwdDouble)).setText(again);
    }
}
