/*
 * Checks the tracker's main screen: the status, battery and signal it shows, its phone and device
 * alarm switches, ringing, rotation, the disconnected state and low-battery reports. setUp starts
 * the test devices. Each test opens TrackRMainActivity for the tracker itself and drives it by
 * clicks and taps. It then checks the tracker's last alert-level write, the shown text, the
 * preferences, a toast or a notification. Most steps idle before checking, but the signal text
 * comes from a wall-clock timer and is polled with TestEnv.waitFor. Battery icons are read the way
 * the action bar gets them, by building the options menu.
 */
package com.mivevex.app3.device;

import static com.mivevex.app3.device.Devices.TRACKER;
import static com.mivevex.app3.device.Devices.idle;
import static com.mivevex.app3.device.Devices.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.CheckBox;

import com.mivevex.app3.R;
import com.mivevex.app3.TestEnv;
import com.mivevex.app3.activity.TrackRMainActivity;
import com.mivevex.app3.service.BluetoothLeService;
import com.mivevex.app3.service.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/** Tracker main screen (J21), ringing a device (J22), battery and signal (J35). */
@RunWith(RobolectricTestRunner.class)
public class TrackerScreenTest {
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
    public void trackerScreenShowsStatusBatterySignalAndItsSettingsPage() throws Exception {
        // The RSSI is set before the screen opens, and -70 is expected to show as close.
        d.tracker.setRssi(-70);
        TrackRMainActivity screen = Devices.open(TrackRMainActivity.class, TRACKER).get();

        assertEquals("Keys", screen.getTitle().toString());
        assertEquals("Connected", text(screen, R.id.distanceText));
        assertEquals("Ring", text(screen, R.id.trackbutton1));
        assertEquals("Locate", text(screen, R.id.trackbutton2));
        assertEquals(R.drawable.battery_4, batteryIcon(screen));
        // the signal is read every 3 s (a timer thread, on the wall clock)
        TestEnv.waitFor(() -> !text(screen, R.id.distanceLevel).isEmpty());
        assertEquals("Distance: close", text(screen, R.id.distanceLevel));

        // second page: the phone alert switch of this tracker, reflected in the alert status
        assertEquals("Alert: Off", text(screen, R.id.alarmStatus));
        // Tapping the switch on the second page saves the setting and updates the alert status
        // text at once.
        Devices.tap(screen.findViewById(R.id.phone_alert_checkbox));
        assertTrue(d.prefs.getPhoneAlertCfg(TRACKER));
        assertEquals("Alert: On", text(screen, R.id.alarmStatus));
    }

    /** A host that has no service refuses the device alarm switch, and nothing is saved. */
    @Test
    public void deviceAlarmSwitchWithoutTheServiceKeepsTheStoredSetting() {
        Devices.withoutTheService();
        TrackRMainActivity screen = Devices.open(TrackRMainActivity.class, TRACKER).get();
        CheckBox box = screen.findViewById(R.id.track_disconn_alert_checkbox);
        // The stored value is read before the tap; 1 stands for checked.
        int stored = d.prefs.getDeviceDisconnAlertCfg(TRACKER);
        Devices.tap(box);

        // The box must end as the stored value says and the value must not change, so the refused
        // tap is undone on screen.
        assertEquals(stored == 1, box.isChecked());
        assertEquals(stored, d.prefs.getDeviceDisconnAlertCfg(TRACKER));
    }

    @Test
    public void ringButtonRingsTheTrackerUntilStoppedByTheUserOrTheDevice() {
        TrackRMainActivity screen = Devices.open(TrackRMainActivity.class, TRACKER).get();
        Button ring = screen.findViewById(R.id.trackbutton1);

        ring.performClick();
        idle(1);
        // Ring writes alert level 2 and Stop writes 0.
        assertArrayEquals(new byte[] {2}, alertLevel());
        assertEquals("Stop", ring.getText().toString());
        ring.performClick();
        idle(1);
        assertArrayEquals(new byte[] {0}, alertLevel());
        assertEquals("Ring", ring.getText().toString());

        ring.performClick();
        idle(1);
        d.tracker.notify(UUID.CHARACTERISTIC_KEY_PRESS_UUID, (byte) 32);   // the tracker stopped by itself
        idle(1);
        // The tracker's key-press report alone returns the button to Ring, without a second click.
        assertEquals("Ring", ring.getText().toString());
    }

    @Test
    public void afterARotationTheRestoredPagesStillRingTheTrackerAndKeepItsSettings() {
        ActivityController<TrackRMainActivity> controller = Devices.open(TrackRMainActivity.class, TRACKER);
        // Phone alert is switched on before recreate, so the rebuilt page must still show it
        // checked.
        Devices.tap(controller.get().findViewById(R.id.phone_alert_checkbox));
        TrackRMainActivity screen = controller.recreate().get();
        idle(1);
        assertTrue(((CheckBox) screen.findViewById(R.id.phone_alert_checkbox)).isChecked());
        // Tapping on the rebuilt page must still reach the preference and switch it off.
        Devices.tap(screen.findViewById(R.id.phone_alert_checkbox));
        assertFalse(d.prefs.getPhoneAlertCfg(TRACKER));
        screen.findViewById(R.id.trackbutton1).performClick();
        idle(1);
        assertArrayEquals(new byte[] {2}, alertLevel());
        assertEquals("Stop", text(screen, R.id.trackbutton1));
    }

    @Test
    public void disconnectedTrackerOffersLocateAndDeclareLostInsteadOfRing() {
        TrackRMainActivity screen = Devices.open(TrackRMainActivity.class, TRACKER).get();
        // After the disconnect, both buttons and the battery icon change to their disconnected
        // forms.
        d.tracker.disconnect();
        idle(2);

        assertEquals("Disconnected", text(screen, R.id.distanceText));
        assertEquals("Locate", text(screen, R.id.trackbutton1));
        assertEquals("Declare lost", text(screen, R.id.trackbutton2));
        assertEquals(R.drawable.battery_dis_4, batteryIcon(screen));
        screen.findViewById(R.id.trackbutton1).performClick();   // no place known yet
        idle(1);
        assertEquals("No location recorded.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lowBatteryReportOfTheTrackerIsNotified() {
        // Report 35 followed by 10 on the key-press characteristic is expected to post the
        // low-battery notification without starting the alarm.
        d.tracker.notify(UUID.CHARACTERISTIC_KEY_PRESS_UUID, (byte) 35, (byte) 10);
        idle(1);
        assertEquals("Keys has a low battery", Devices.notice(BluetoothLeService.NOTIFICATION_ID_LOW_BATTERY));
        assertFalse(Devices.alarmPlaying());
    }

    /** The icon of the battery item, as the action bar gets it. */
    private static int batteryIcon(TrackRMainActivity screen) {
        // Create and prepare are called in that order, as the action bar calls them, before item
        // 0's icon is read.
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return shadowOf(menu.getItem(0).getIcon()).getCreatedFromResId();
    }

    /**
     * Last value written to the tracker's alert-level characteristic: 2 while ringing and 0 once
     * stopped.
     */
    private byte[] alertLevel() {
        return d.tracker.lastWrite(UUID.IMMEDIATE_ALERT_SERVICE_UUID, UUID.CHARACTERISTIC_ALERT_LEVEL_UUID);
    }
}
