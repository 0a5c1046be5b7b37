package com.mivevex.app3.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;

import com.mivevex.app3.R;
import com.mivevex.app3.TestEnv;
import com.mivevex.app3.activity.LockMainActivity;
import com.mivevex.app3.activity.LoginActivity;
import com.mivevex.app3.model.TrackR;
import com.mivevex.app3.prefs.PrefsManager;
import com.mivevex.app3.receiver.FcmPushMsgRcvr;
import com.mivevex.app3.service.BluetoothLeService;
import com.mivevex.app3.util.KeepAliveWithSrv;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

import stubs.vendorserver.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {

    private VendorServer server;
    private PrefsManager prefs;

    @Before
    public void setUp() throws Exception {
        server = TestEnv.startServer();
        TestEnv.loginUser("dan@example.com", "secret1");
        prefs = PrefsManager.singleInstance(TestEnv.context());
    }

    @After
    public void tearDown() {
        // The flag is static and not among the singletons that TestEnv clears, so it is reset by
        // hand for the next test.
        FcmPushMsgRcvr.msRcvLogoutPushMsg = false;
        server.stop();
    }

    /**
     * Scans every broadcast the application has sent during the test.
     */
    private static boolean broadcastSent(String action) {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> action.equals(i.getAction()));
    }

    @Test
    public void reportsOnlyAfterHalfAnHourUnlessForced() throws Exception {
        // loginUser has just saved the report time. A check 5 ms later is within the interval, so
        // the time stays the same, and the sleep makes any new save differ.
        long lastReport = prefs.getLastSrvReportTime();
        Thread.sleep(5);
        KeepAliveWithSrv keepAlive = new KeepAliveWithSrv(TestEnv.context());
        keepAlive.checkKeepAliveWithSrv();
        assertEquals(lastReport, prefs.getLastSrvReportTime());

        // With the flag set, the check reports at once. The server should get a keepalive carrying
        // the saved token.
        FcmPushMsgRcvr.msRcvLogoutPushMsg = true;
        keepAlive.checkKeepAliveWithSrv();
        TestEnv.waitFor(() -> server.lastRequest("keepalive") != null);
        assertEquals(prefs.getUserTokenID(), server.lastRequest("keepalive").getString("token"));
        // The default minimum version gives no update broadcast.
        assertFalse(broadcastSent(KeepAliveWithSrv.ACTION_NEED_UPDATE_APP));
    }

    @Test
    public void tooOldAppIsAskedToUpdate() throws Exception {
        // 6.0 is above the app version "5.0" that registration and login send.
        server.setMinVersion(6.0);
        FcmPushMsgRcvr.msRcvLogoutPushMsg = true;
        new KeepAliveWithSrv(TestEnv.context()).checkKeepAliveWithSrv();
        TestEnv.waitFor(() -> broadcastSent(KeepAliveWithSrv.ACTION_NEED_UPDATE_APP));
    }

    /** A logout push makes the lock screen check with the server, which answers 8: log out. */
    @Test
    public void signInElsewhereLogsOutStopsTheServiceAndOpensLogin() throws Exception {
        // The lock device is saved, so LockMainActivity can be opened for its MAC.
        TrackR lock = new TrackR(TrackR.TrackRDeviceType.E_DEVICE_LOCK_DEVICE);
        lock.setMacAddress("AA:00:00:00:00:01");
        lock.setTrackName("door");
        prefs.saveNewTrack(lock);
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        // Binding to BluetoothLeService returns this instance's binder, so the screen works with
        // the service whose self-stop is checked at the end.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(TestEnv.context(), BluetoothLeService.class), service.onBind(new Intent()));
        LockMainActivity screen = Robolectric.buildActivity(LockMainActivity.class,
                new Intent().putExtra(LockMainActivity.BLUETOOTH_ADDRESS_BUNDLE_KEY, "AA:00:00:00:00:01")).setup().get();

        // Marks the account, so that the server's next answer for it is 8, per the doc comment
        // above.
        server.forceRelogin("dan@example.com");
        // The push arrives through onMessageReceived with msgtype "logout", as a real FCM message
        // would.
        Robolectric.buildService(FcmPushMsgRcvr.class).create().get()
                .onMessageReceived(new RemoteMessage(Collections.singletonMap("msgtype", "logout")));
        TestEnv.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.warm_prompt_repeat_logoff), shadowOf(dialog).getMessage().toString());
        // Confirming the dialog runs the logout. Idling the looper lets the posted steps finish
        // before the asserts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(prefs.validUserLog());
        // The logout also clears the remember-password choice, besides the login state.
        assertFalse(prefs.getSavePasswordChecked());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
