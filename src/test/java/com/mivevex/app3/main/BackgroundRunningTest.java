/*
 * Checks that the background-running setting decides how the Bluetooth service starts. MainApp
 * opens the setting's screen from the settings tab, which first starts the main screen and the
 * real service. The test then reads the foreground notification that service posted. Unchecking
 * the box stores the refusal in the preferences. The service is then destroyed and MainApp.start
 * builds a fresh one, which must post no foreground notification.
 */
package com.mivevex.app3.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.widget.CheckBox;

import com.mivevex.app3.R;
import com.mivevex.app3.activity.CfgBgRunActivity;
import com.mivevex.app3.service.BluetoothLeService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackgroundRunningTest {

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
    public void aForegroundStartShowsTheRunningNoticeAndTheChoiceHoldsForTheNextStart() {
        CfgBgRunActivity screen = app.openFromSettings(R.id.rluser_backtip, CfgBgRunActivity.class);
        // Allowed by default on this phone, so the service was started as a foreground one.
        Notification running = shadowOf(app.service).getLastForegroundNotification();
        assertEquals(BluetoothLeService.CHANNEL_APP_RUNNING_ID, running.getChannelId());

        CheckBox box = screen.findViewById(R.id.enable_bkg_run_checkbox);
        assertTrue(box.isChecked());
        // The box is marked pressed before the click, as a real touch would leave it.
        box.setPressed(true);
        box.performClick();
        assertFalse(app.prefs().isAllowedBkgRunning());

        // The running service keeps its kind; the next start is a plain one.
        app.serviceController.destroy();
        // start replaces app.service with a new instance, so the null check below looks only at
        // the service started after the setting changed.
        app.start(null);
        assertNull(shadowOf(app.service).getLastForegroundNotification());
    }
}
