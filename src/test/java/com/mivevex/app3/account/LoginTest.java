package com.mivevex.app3.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.mivevex.app3.R;
import com.mivevex.app3.TestEnv;
import com.mivevex.app3.activity.LocationPermissionActivity;
import com.mivevex.app3.activity.LoginActivity;
import com.mivevex.app3.activity.MainActivity;
import com.mivevex.app3.network.BindCommand;
import com.mivevex.app3.network.RegisterCommand;
import com.mivevex.app3.prefs.PrefsManager;
import com.mivevex.app3.service.BluetoothLeService;
import com.mivevex.app3.service.NetworkSyncService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.vendorserver.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private VendorServer server;

    @Before
    public void setUp() throws Exception {
        server = TestEnv.startServer();
        // Registering through the command leaves the app logged out, so each test signs in through
        // the screen.
        new RegisterCommand(TestEnv.context(), "ann@example.com", "secret1", "1", "5.0").execTask();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Fills the fields and clicks without waiting. The activity is returned so the caller decides
     * what to wait for.
     */
    static LoginActivity signIn(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email_address)).setText(email);
        ((EditText) login.findViewById(R.id.user_password)).setText(password);
        login.findViewById(R.id.signInBtn).performClick();
        return login;
    }

    /** The dialog that follows the progress dialog of a sign-in. */
    private String messageAfterSignIn(String email, String password) throws Exception {
        signIn(email, password);
        // Captures the progress dialog shown by the click, then waits until a newer dialog
        // replaces it as the latest.
        Dialog progress = ShadowDialog.getLatestDialog();
        TestEnv.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != progress);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void loginKeepsTheAccountStartsTheSyncAndOpensThePermissionScreen() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email_address)).setText("ann@example.com");
        ((EditText) login.findViewById(R.id.user_password)).setText("secret1");
        ((CheckBox) login.findViewById(R.id.rememberPassword)).setChecked(true);
        // Remember-password is ticked, which is what lets the second login screen below show the
        // password.
        login.findViewById(R.id.signInBtn).performClick();
        // The screen finishing marks the end of a successful sign-in.
        TestEnv.waitFor(login::isFinishing);

        PrefsManager prefs = PrefsManager.singleInstance(TestEnv.context());
        assertTrue(prefs.validUserLog());
        assertEquals("ann@example.com", prefs.getEmail());
        assertFalse(prefs.getUserTokenID().isEmpty());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> BluetoothLeService.ACTION_USER_LOG_DIRECT_DONE.equals(i.getAction())));
        // Only records the sync start: the service does not run, and the extra asks it to fetch
        // all devices.
        Intent sync = shadowOf(login).getNextStartedService();
        assertEquals(NetworkSyncService.ACTION_SYNC_AFTER_LOGIN, sync.getAction());
        assertTrue(sync.getBooleanExtra(NetworkSyncService.ACTION_TRACKS_FETCH_ALL_PARA, false));
        // No location permission has been granted in this test, so the permission screen comes
        // next rather than the main screen.
        assertEquals(LocationPermissionActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("secret1", ((EditText) again.findViewById(R.id.user_password)).getText().toString());
    }

    /**
     * With the location permission held, the main screen opens before the login sync ends, and
     * lists the devices that the account holds on the server once it does.
     */
    @Test
    public void theMainScreenListsTheAccountsDevicesWhenTheLoginSyncEnds() throws Exception {
        Context ctx = TestEnv.context();
        // Bound from another phone.
        TestEnv.loginUser("ann@example.com", "secret1");
        new BindCommand(ctx, "keys", "AA:00:00:00:00:01", "2", 0).execTask();
        new BindCommand(ctx, "bag", "AA:00:00:00:00:02", "3", 0).execTask();
        PrefsManager.singleInstance(ctx).logoutUser();
        // Granting the permission makes the sign-in open MainActivity directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        LoginActivity login = signIn("ann@example.com", "secret1");
        TestEnv.waitFor(login::isFinishing);
        PrefsManager.singleInstance(ctx).saveLastSrvReportTime();   // no delayed keep-alive outlives the test
        BluetoothLeService ble = Robolectric.buildService(BluetoothLeService.class).create().get();
        // Binding to BluetoothLeService returns this instance's binder for the main screen.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(ctx, BluetoothLeService.class), ble.onBind(new Intent()));
        // Built from the intent the login screen started, so it gets the same extras.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        ListView list = main.findViewById(R.id.listview);
        // The list is empty because the recorded sync intent has not been run yet.
        assertEquals(0, list.getAdapter().getCount());

        // Runs the recorded sync intent: create, then startCommand with flags 0 and startId 1.
        Robolectric.buildService(NetworkSyncService.class, shadowOf(login).getNextStartedService())
                .create().startCommand(0, 1);
        TestEnv.waitFor(() -> list.getAdapter().getCount() == 2);
    }

    @Test
    public void eachFailureGivesItsMessage() throws Exception {
        Context ctx = TestEnv.context();
        // Wrong password, unknown email and an inactive account each give their own dialog
        // message.
        assertEquals(ctx.getString(R.string.wrong_pass), messageAfterSignIn("ann@example.com", "wrong12"));
        assertEquals(ctx.getString(R.string.unregister_email), messageAfterSignIn("bob@example.com", "secret1"));
        server.setActive("ann@example.com", false);
        assertEquals(ctx.getString(R.string.your_email_need_activation),
                messageAfterSignIn("ann@example.com", "secret1"));

        // With the server stopped, the request fails and the dialog title is network_error_2.
        server.stop();
        messageAfterSignIn("ann@example.com", "secret1");
        assertEquals(ctx.getString(R.string.network_error_2),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // With no active network, the screen shows a toast instead of sending a request. Idling
        // the looper posts the toast.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        signIn("ann@example.com", "secret1");
        ShadowLooper.idleMainLooper();
        assertEquals(ctx.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        // None of the failed attempts logged the user in.
        assertFalse(PrefsManager.singleInstance(ctx).validUserLog());
    }
}
