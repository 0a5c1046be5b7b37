/*
 * Drives the main screen's settings tab under Robolectric. One test checks that each settings row
 * starts its own screen. The other checks that confirming exit clears the saved login, opens the
 * login screen, finishes the main screen and stops the service. Each test gets a new MainApp in
 * setUp, and tearDown stops it.
 */
package com.mivevex.app3.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.mivevex.app3.R;
import com.mivevex.app3.activity.CfgBgRunActivity;
import com.mivevex.app3.activity.ChangePasswordActivity;
import com.mivevex.app3.activity.FeedbackActivity;
import com.mivevex.app3.activity.HelpWebView;
import com.mivevex.app3.activity.LoginActivity;
import com.mivevex.app3.activity.MainActivity;
import com.mivevex.app3.activity.SafeZoneActivity;
import com.mivevex.app3.activity.SoundSelActivity;
import com.mivevex.app3.activity.StartAndEndTimerPickerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest {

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
    public void rowsOpenTheirScreens() {
        MainActivity activity = app.start(null);
        // The rows below are clicked only after this click on user_profile, so the test relies on
        // that click to put them on screen.
        activity.findViewById(R.id.user_profile).performClick();

        // rows and screens are parallel arrays: rows[i] must start screens[i]. For example, index
        // 3 pairs sleepModeLayout with StartAndEndTimerPickerActivity, so a new row needs its
        // screen at the same index.
        int[] rows = {R.id.rluser_alert_tone, R.id.rluser_backtip, R.id.rluser_safezone, R.id.sleepModeLayout,
                R.id.textViewMdyUsrPwd, R.id.mbtnpush, R.id.rluser_helep};
        Class<?>[] screens = {SoundSelActivity.class, CfgBgRunActivity.class, SafeZoneActivity.class,
                StartAndEndTimerPickerActivity.class, ChangePasswordActivity.class, FeedbackActivity.class,
                HelpWebView.class};
        for (int i = 0; i < rows.length; i++) {
            activity.findViewById(rows[i]).performClick();
            // getNextStartedActivity takes the intent out of the shadow's queue, so each pass sees
            // only the start caused by its own click. If a row started nothing, the next line
            // fails with a NullPointerException.
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void exitLogsOutAndStopsTheService() {
        MainActivity activity = app.start(null);
        activity.findViewById(R.id.mbtnuserexit).performClick();
        // Exit first asks for confirmation in an AlertDialog, and its positive button confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main-looper work posted by the confirmation, so the logout and the service stop
        // are done before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(app.prefs().validUserLog());
        assertFalse(app.prefs().getSavePasswordChecked());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(app.service).isStoppedBySelf());
    }
}
