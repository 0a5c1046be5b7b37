/*
 * Covers the main screen as a whole: its three tabs fed by the bound BluetoothLeService, and the
 * add-device menu. It also covers handing the service over after recreation, routing permission
 * answers to the list tab, and the server's update and logout messages. Every test starts from
 * MainApp with the tracker and lock saved. The declared-lost flag stored before start shows in the
 * lock's row only if the list received the service. The last test combines the server's minimum
 * version and forced relogin with a hand-built push message, then waits on the background check
 * with TestEnv.waitFor.
 */
package com.mivevex.app3.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.viewpager.widget.ViewPager;

import com.google.firebase.messaging.RemoteMessage;
import com.mivevex.app3.R;
import com.mivevex.app3.TestEnv;
import com.mivevex.app3.activity.DeviceSelPairAcitivty;
import com.mivevex.app3.activity.LoginActivity;
import com.mivevex.app3.activity.MainActivity;
import com.mivevex.app3.fragment.TrackRListFragment;
import com.mivevex.app3.receiver.FcmPushMsgRcvr;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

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
    public void showsTheTabsWithTheBoundServiceAndAddsADevice() {
        app.prefs().saveDeclareLost(MainApp.LOCK, true);
        MainActivity activity = app.start(null);

        ViewPager pager = activity.findViewById(R.id.view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        // The declared-lost state comes from the service the list was handed.
        assertEquals("Declare lost", app.rowText(MainApp.LOCK, R.id.trackRState));
        assertEquals("keys", app.rowText(MainApp.TRACKER, R.id.track_r_type_name));

        // The profile button switches the pager to its last page, index 2 of the 3 counted above.
        activity.findViewById(R.id.user_profile).performClick();
        assertEquals(2, pager.getCurrentItem());

        shadowOf(activity).clickMenuItem(R.id.menu_add);
        assertEquals(DeviceSelPairAcitivty.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** A recreated screen (e.g. rotated) hands the service to the list tab the system restored. */
    @Test
    public void recreatedScreenHandsTheServiceToItsRestoredTabs() {
        app.prefs().saveDeclareLost(MainApp.LOCK, true);
        app.start(null);
        app.controller.recreate();
        // recreate() replaces the activity instance, so MainApp's field is pointed at the new one,
        // which rowText reads from.
        app.activity = app.controller.get();
        ShadowLooper.idleMainLooper();

        assertEquals("Declare lost", app.rowText(MainApp.LOCK, R.id.trackRState));
    }

    @Test
    public void passesPermissionAnswersToTheListTab() {
        MainActivity activity = app.start(null);

        activity.onRequestPermissionsResult(TrackRListFragment.FRAG_REQUEST_BLE_PERMISSION_CODE,
                new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * The check with the server on resume asks a too old version to update; a logout push, once
     * the account signed in on another phone, asks to quit, and OK logs out.
     */
    @Test
    public void answersTheServersUpdateAndLogoutMessages() throws Exception {
        // A minimum version of 6.0 makes the resume check report this build as too old, as the
        // update dialog asserted below confirms.
        app.server.setMinVersion(6.0);
        FcmPushMsgRcvr.msRcvLogoutPushMsg = true;   // the resume check then reports at once
        MainActivity activity = app.start(null);
        TestEnv.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.version_to_low), shadowOf(update).getMessage().toString());

        // Lowering the minimum to 0 keeps another update prompt from taking the place of the
        // logout dialog.
        app.server.setMinVersion(0);
        app.server.forceRelogin("main@example.com");
        Robolectric.buildService(FcmPushMsgRcvr.class).create().get()
                .onMessageReceived(new RemoteMessage(Collections.singletonMap("msgtype", "logout")));
        // Waits for a dialog other than the update prompt to appear, which is the logout question.
        TestEnv.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != update);
        AlertDialog logout = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.warm_prompt_repeat_logoff), shadowOf(logout).getMessage().toString());
        logout.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // OK clears the stored login, makes the service stop itself and opens the login screen.
        assertFalse(app.prefs().validUserLog());
        assertTrue(shadowOf(app.service).isStoppedBySelf());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
