/*
 * Drives the registration screen against a stub vendor server that each test starts fresh and
 * tearDown stops. The helper fill types the three fields and presses register. dialogAfterRegister
 * also waits for the server's answer, which arrives off the main thread, and returns the alert
 * dialog that replaces the progress dialog. The tests cover handing a new account back to the
 * login form, the order of the field checks, each server outcome, a screen destroyed mid-request,
 * and the terms and policy links.
 */
package com.mivevex.app3.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.mivevex.app3.R;
import com.mivevex.app3.TestEnv;
import com.mivevex.app3.activity.HelpWebView;
import com.mivevex.app3.activity.LoginActivity;
import com.mivevex.app3.activity.RegistrationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.vendorserver.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /**
     * The network-error test also stops the server early, so in that test stop runs twice.
     */
    private VendorServer server;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        server = TestEnv.startServer();
        ctx = TestEnv.context();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Every call overwrites all three fields. Validation and request results appear only later, so
     * callers must idle the looper or wait before checking them.
     */
    private static void fill(Activity reg, String email, String password, String confirm) {
        ((EditText) reg.findViewById(R.id.email_address)).setText(email);
        ((EditText) reg.findViewById(R.id.user_password)).setText(password);
        ((EditText) reg.findViewById(R.id.user_password_confirm)).setText(confirm);
        reg.findViewById(R.id.registrationBtn).performClick();
    }

    private static AlertDialog dialogAfterRegister(Activity reg, String email) throws Exception {
        fill(reg, email, "secret1", "secret1");
        // The dialog shown by the click is kept so the wait ends only when a different alert
        // dialog has taken its place; otherwise the wait could return that same dialog at once.
        Dialog progress = ShadowDialog.getLatestDialog();
        TestEnv.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != progress);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void signUpFromLoginReturnsTheNewAccountIntoTheForm() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.userRegistrationBtn).performClick();
        // The login screen starts registration for a result, and this record lets the test feed
        // the result back to that same request.
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class, started.intent).setup().get();

        AlertDialog done = dialogAfterRegister(reg, "new@example.com");
        assertEquals(ctx.getString(R.string.registration_success), shadowOf(done).getMessage().toString());
        // Confirming the success dialog is what closes the screen. Idling lets the click's work
        // run before isFinishing is checked.
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(reg.isFinishing());
        assertTrue(server.devices("new@example.com").isEmpty());

        // Robolectric does not pass results between activities here, so the result code and intent
        // that registration set are handed to the login screen by hand.
        shadowOf(login).receiveResult(started.intent, shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());
        assertEquals("new@example.com", ((EditText) login.findViewById(R.id.email_address)).getText().toString());
        assertEquals("secret1", ((EditText) login.findViewById(R.id.user_password)).getText().toString());
    }

    @Test
    public void fieldChecksStopAtTheFirstProblem() {
        RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        // Each row clears the problem of the row before and exposes the next one, so each toast
        // shows that the earlier checks passed. The fourth row uses 5 characters, one below the 6
        // to 18 range.
        Object[][] cases = {
                {"", "", "", R.string.invalid_email_nil},
                {"not-an-email", "", "", R.string.invalid_email_address},
                {"a@example.com", "", "", R.string.invalid_password_nil},
                {"a@example.com", "12345", "12345", R.string.password_length_is_6_to_18_chars},
                {"a@example.com", "secret1", "secret2", R.string.the_two_passwords_do_not_match},
        };
        for (Object[] c : cases) {
            fill(reg, (String) c[0], (String) c[1], (String) c[2]);
            ShadowLooper.idleMainLooper();
            assertEquals(ctx.getString((Integer) c[3]), ShadowToast.getTextOfLatestToast());
        }
        // Every row fails a local check, so no register request may reach the server.
        assertNull(server.lastRequest("register"));
    }

    @Test
    public void existingAccountActivationAndNetworkErrorEachGiveTheirDialog() throws Exception {
        RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        dialogAfterRegister(reg, "ann@example.com");
        // The first call created the account, so this second one with the same email must be
        // refused.
        AlertDialog used = dialogAfterRegister(reg, "ann@example.com");
        assertEquals(ctx.getString(R.string.email_has_been_used), shadowOf(used).getMessage().toString());

        // With activation required, a different message is shown, and closing it finishes the
        // screen with no result intent, unlike the sign-up from the login screen.
        server.setActivationNeeded(true);
        AlertDialog activate = dialogAfterRegister(reg, "bob@example.com");
        assertEquals(ctx.getString(R.string.registration_success1), shadowOf(activate).getMessage().toString());
        activate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(reg.isFinishing());
        assertNull(shadowOf(reg).getResultIntent());

        server.stop();
        // The earlier screen is already finishing, so a new one is built. With the server stopped,
        // the error appears in the dialog title rather than in the message.
        RegistrationActivity offline = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        AlertDialog netErr = dialogAfterRegister(offline, "cid@example.com");
        assertEquals(ctx.getString(R.string.network_error_2), shadowOf(netErr).getTitle().toString());
    }

    @Test
    public void aScreenClosedWhileTheRequestRunsGetsNoResultDialog() throws Exception {
        ActivityController<RegistrationActivity> controller = Robolectric.buildActivity(RegistrationActivity.class).setup();
        fill(controller.get(), "dee@example.com", "secret1", "secret1");
        Dialog progress = ShadowDialog.getLatestDialog();
        controller.destroy();
        ShadowLooper.idleMainLooper();
        // While the main looper is idle, the answer has not been posted yet. At most 200 polls of
        // 25 ms, about 5 seconds, are allowed.
        for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(25);      // until the request's answer is posted
        }
        ShadowLooper.idleMainLooper();
        // The destroyed screen must open no result dialog: the latest dialog is still the progress
        // one, and it is no longer showing.
        assertEquals(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    @Test
    public void termsAndPolicyOpenTheHelpPage() {
        RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        reg.findViewById(R.id.button_reg_terms).performClick();
        // getNextStartedActivity consumes the intent it returns, so the terms intent is kept
        // before the policy click queues another one.
        Intent terms = shadowOf(reg).getNextStartedActivity();
        reg.findViewById(R.id.button_reg_policy).performClick();
        assertTrue(shadowOf(reg).getNextStartedActivity().getStringExtra("URL").endsWith("/help/eng/policy.html"));

        // Building the help screen from the kept intent checks that the URL extra is loaded into
        // the web view.
        HelpWebView help = Robolectric.buildActivity(HelpWebView.class, terms).setup().get();
        assertEquals("https://help-server.example:8091/help/eng/term.html",
                shadowOf((WebView) help.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
