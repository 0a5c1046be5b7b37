/*
 * Checks how the phone reacts to tracker events, using Devices for a logged-in account, a
 * connected stub tracker and the running BLE service. Each test sets preferences directly or by
 * tapping a screen switch. It then makes the stub tracker press its key, drop its link or report
 * movement, and advances the main looper by whole seconds. Finally it reads the latest dialog, the
 * notification text under an id, and whether the alert sound is playing.
 */
package com.mivevex.app3.device;

import static com.mivevex.app3.device.Devices.TRACKER;
import static com.mivevex.app3.device.Devices.idle;
import static com.mivevex.app3.device.Devices.notice;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.mivevex.app3.R;
import com.mivevex.app3.TestEnv;
import com.mivevex.app3.activity.TrackDetailsActivity;
import com.mivevex.app3.activity.TrackRMainActivity;
import com.mivevex.app3.service.BluetoothLeService;
import com.mivevex.app3.service.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Calendar;

/** Find my phone (J23), separation alert settings and alert (J27, J28), moving alert (J33). */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    /**
     * The disconnect notice and the later reconnect notice share this id, so the reconnect test
     * sees the text replaced.
     */
    private static final int DISCONNECTED = BluetoothLeService.NOTIFICATION_ID_TRACK_DISCONNECTED;
    private Devices d;

    @Before
    public void setUp() throws Exception {
        d = Devices.start();
    }

    @After
    public void tearDown() {
        d.stop();
    }

    @Test
    public void keyHeldOnTheTrackerRingsThePhoneWithADialogWhileTheAppIsInFront() {
        Devices.open(TrackRMainActivity.class, TRACKER);
        d.tracker.pressKey(2);
        // Advancing one second lets the delayed handling of the key event run.
        idle(1);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("'Keys' is calling the phone", shadowOf(dialog).getMessage().toString());
        assertTrue(Devices.alarmPlaying());
        // With the app in front, the call shows only as a dialog, with no notification.
        assertNull(notice(BluetoothLeService.NOTIFICATION_ID_TRACK_KEYPRESS));
    }

    @Test
    public void keyHeldWithTheAppBehindRingsThePhoneAndNotifies() {
        d.tracker.pressKey(2);
        idle(1);
        assertEquals("Keys is calling the phone", notice(BluetoothLeService.NOTIFICATION_ID_TRACK_KEYPRESS));
        assertTrue(Devices.alarmPlaying());
    }

    @Test
    public void findMyPhoneSwitchedOffInTheDetailsIgnoresTheKey() {
        TrackDetailsActivity details = Devices.open(TrackDetailsActivity.class, TRACKER).get();
        Devices.tap(details.findViewById(R.id.disable_phone_call_checkbox));
        // The switch is stored per tracker, and the stored value is checked before any key press.
        assertTrue(d.prefs.getDisablePhoneCalling(TRACKER));

        d.tracker.pressKey(2);
        idle(1);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(Devices.alarmPlaying());
    }

    @Test
    public void droppedTrackerAlertsWithSoundAndNoticeThenReportsItsReconnect() {
        ActivityController<TrackRMainActivity> screen = Devices.open(TrackRMainActivity.class, TRACKER);
        // Separation alerts are switched on through the screen; the notice and sound later depend
        // on this.
        Devices.tap(screen.get().findViewById(R.id.phone_alert_checkbox));
        screen.pause().stop();      // the app goes behind
        idle(1);

        d.tracker.disconnect();
        idle(2);
        assertEquals("Keys has disconnected", notice(DISCONNECTED));
        assertTrue(Devices.alarmPlaying());

        d.tracker.advertise();
        // Sixty seconds give the service time to find the advertising tracker again and reconnect.
        idle(60);
        assertTrue(d.service.isTrackConnected(TRACKER));
        assertEquals("Keys has connected", notice(DISCONNECTED));
    }

    @Test
    public void trackerAlarmSwitchOnTheSettingsPageArmsTheTracker() {
        TrackRMainActivity screen = Devices.open(TrackRMainActivity.class, TRACKER).get();
        Devices.tap(screen.findViewById(R.id.track_disconn_alert_checkbox));
        // The switch both stores 1 and writes 2 to the tracker's link-loss alert level
        // characteristic.
        assertEquals(1, d.prefs.getDeviceDisconnAlertCfg(TRACKER));
        assertArrayEquals(new byte[] {2},
                d.tracker.lastWrite(UUID.LINK_LOSS_SERVICE_UUID, UUID.CHARACTERISTIC_ALERT_LEVEL_UUID));
    }

    @Test
    public void noSeparationAlertInQuietHours() {
        d.prefs.savePhoneAlert(TRACKER, true);
        Calendar now = Calendar.getInstance();
        // This is milliseconds since midnight at the start of the current minute. Adding 23 hours
        // or 1 hour modulo a day moves an hour back or forward and wraps at midnight, so at 00:30
        // the window runs from 23:30 to 01:30.
        long minute = (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)) * 60000L;
        // Devices.start turns quiet hours off, so they are turned back on here.
        d.prefs.saveSleepMode(true);
        d.prefs.saveSleepTime(true, (minute + 23 * 3600000L) % (24 * 3600000L));   // from an hour ago
        d.prefs.saveSleepTime(false, (minute + 3600000L) % (24 * 3600000L));       // to an hour from now
        d.tracker.disconnect();
        idle(2);
        assertNull(notice(DISCONNECTED));
        assertFalse(Devices.alarmPlaying());
    }

    @Test
    public void noSeparationAlertInASafeZone() {
        d.prefs.savePhoneAlert(TRACKER, true);
        d.prefs.saveSafeZoneEnable(true);
        d.prefs.saveHomeWifiSsid("Home", true);
        WifiInfo home = ShadowWifiInfo.newInstance();
        shadowOf(home).setSSID("Home");
        // The safe zone depends on being connected to the saved home network, so the shadow Wi-Fi
        // manager reports that SSID as connected.
        shadowOf((WifiManager) TestEnv.context().getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .setConnectionInfo(home);
        d.tracker.disconnect();
        idle(2);
        assertNull(notice(DISCONNECTED));
    }

    @Test
    public void vibrationOnlySeparationAlertNotifiesWithoutSound() {
        d.prefs.savePhoneAlert(TRACKER, true);
        d.prefs.saveVibrationNtf(true);
        d.tracker.disconnect();
        idle(2);
        assertEquals("Keys has disconnected", notice(DISCONNECTED));
        // With vibration only, the notice still appears but the sound must not play.
        assertFalse(Devices.alarmPlaying());
    }

    @Test
    public void movingAlertSwitchedOnInTheDetailsAlertsWhenTheTrackerMoves() {
        // 0x01 sets bit 0, which Devices.trackerCapabilities documents as the motion sensor.
        d.trackerCapabilities(0x01);
        ActivityController<TrackDetailsActivity> details = Devices.open(TrackDetailsActivity.class, TRACKER);
        Devices.tap(details.get().findViewById(R.id.track_move_alert_checkbox));
        assertEquals(1, d.prefs.getDevMovingAlertCfg(TRACKER));
        // Only bit 1 of the moving-enable value is checked here.
        assertEquals(0x02, d.tracker.lastWrite(UUID.CHARACTERISTIC_MOVING_ENABLE_UUID)[0] & 0x02);
        // As in the separation test, the screen goes behind, so the move is expected as a
        // notification.
        details.pause().stop();
        idle(1);

        d.tracker.moved(1000);
        idle(1);
        assertEquals("Keys has moved", notice(BluetoothLeService.NOTIFICATION_ID_TRACK_MOVED));
        assertTrue(Devices.alarmPlaying());
    }
}
