package com.mivevex.app3.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Base64;
import android.widget.CheckBox;
import android.widget.EditText;

import com.mivevex.app3.R;
import com.mivevex.app3.TestEnv;
import com.mivevex.app3.activity.ChangePasswordActivity;
import com.mivevex.app3.activity.FeedbackActivity;
import com.mivevex.app3.network.FetchAllTrackRCommand;
import com.mivevex.app3.prefs.PrefsManager;
import com.mivevex.app3.util.CrashHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

import stubs.vendorserver.VendorServer;

/** The password change and feedback screens, and the crash report upload. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    private VendorServer server;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        // startServer clears the singletons and points Command.SERVER_API_URL at the new server.
        // loginUser then stores the email, password, uid and token.
        server = TestEnv.startServer();
        TestEnv.loginUser("fay@example.com", "secret1");
        ctx = TestEnv.context();
    }

    @After
    public void tearDown() {
        // Stopped after each test, so the next test starts its own server.
        server.stop();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String decoded(JSONObject request, String field) {
        // Feedback fields arrive Base64 encoded with NO_WRAP and are decoded back to text here.
        return new String(Base64.decode(request.optString(field), Base64.NO_WRAP));
    }

    @Test
    public void changedPasswordIsSavedAndTheNextCommandAuthenticates() throws Exception {
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        // Only the old password is filled, and it is wrong. The looper is idled so the toast is
        // posted before it is read.
        type(screen, R.id.oldPassword, "wrong12");
        screen.findViewById(R.id.changePassItem).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(ctx.getString(R.string.old_password_error), ShadowToast.getTextOfLatestToast());
        type(screen, R.id.oldPassword, "secret1");
        type(screen, R.id.newPassword, "better2");
        // The confirmation differs from the new password, which gives the mismatch toast.
        type(screen, R.id.newPasswordConfirm, "better3");
        screen.findViewById(R.id.changePassItem).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(ctx.getString(R.string.change_password_not_match), ShadowToast.getTextOfLatestToast());

        type(screen, R.id.newPasswordConfirm, "better2");
        screen.findViewById(R.id.changePassItem).performClick();
        // waitFor idles the main looper until the stored password becomes "better2", which only
        // happens after the change went through.
        TestEnv.waitFor(() -> "better2".equals(PrefsManager.singleInstance(ctx).getPassword()));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ctx.getString(R.string.password_change_successfully), shadowOf(done).getMessage().toString());
        // A new command built after the change still succeeds, so the server and the saved
        // credentials agree.
        FetchAllTrackRCommand next = new FetchAllTrackRCommand(ctx);
        next.execTask();
        assertTrue(next.success());
    }

    @Test
    public void crashReportIsUploadedAndFeedbackCarriesLogAndCrashes() throws Exception {
        CrashHandler handler = CrashHandler.getInstance();
        handler.init(ctx);
        Method save = CrashHandler.class.getDeclaredMethod("saveCatchInfo2File", Throwable.class);
        save.setAccessible(true);
        // A saved crash is expected to be uploaded as feedback without any screen. The test waits
        // for exactly one feedback on the server.
        save.invoke(handler, new IllegalStateException("boom in test"));
        TestEnv.waitFor(() -> server.feedbacks().size() == 1);
        assertTrue(decoded(server.feedbacks().get(0), "logfile").contains("boom in test"));

        FeedbackActivity screen = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // The email field is filled in from the saved login email.
        assertEquals("fay@example.com", ((EditText) screen.findViewById(R.id.emailfeedback)).getText().toString());
        // Sending with empty feedback gives a toast instead of a request.
        screen.findViewById(R.id.sendBtn).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(ctx.getString(R.string.empty_feedback_can_not_be_submitted), ShadowToast.getTextOfLatestToast());

        type(screen, R.id.etfeedback, "The alarm is too quiet");
        ((CheckBox) screen.findViewById(R.id.includeErrLogBox)).setChecked(true);
        screen.findViewById(R.id.sendBtn).performClick();
        TestEnv.waitFor(screen::isFinishing);
        assertEquals(ctx.getString(R.string.feed_back_success), ShadowToast.getTextOfLatestToast());
        // Index 1, because index 0 is the crash upload from above.
        JSONObject sent = server.feedbacks().get(1);
        assertEquals("fay@example.com", sent.getString("user"));
        assertEquals("The alarm is too quiet", decoded(sent, "feedback"));
        String log = decoded(sent, "logfile");
        assertTrue(log.contains("boom in test"));
        assertTrue(log.contains("Command log len:"));
    }
}
