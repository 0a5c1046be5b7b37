package com.mivevex.app3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.mivevex.app3.network.Command;
import com.mivevex.app3.network.LoginCommand;
import com.mivevex.app3.network.RegisterCommand;
import com.mivevex.app3.prefs.PrefsManager;

import java.lang.reflect.Field;

import stubs.vendorserver.VendorServer;

/** Shared test set-up: fresh singletons, the vendor server replacement, a logged-in user. */
public final class TestEnv {

    private static final String[][] SINGLETONS = {
            {"com.mivevex.app3.prefs.PrefsManager", "instance"},
            {"com.mivevex.app3.dao.TrackRTable", "mInstance"},
            {"com.mivevex.app3.service.AlertPlayer", "mSinglePlayer"},
            {"com.mivevex.app3.service.TrackLocationMgr", "sharedLocatioinMgr"},
            {"com.mivevex.app3.util.wheelview.AppBackgroundRecord", "mAppBackRecord"},
            {"com.mivevex.app3.util.WiFiManager", "mWifiManager"},
            {"com.mivevex.app3.util.TrackLog", "mTrackLog"},
            {"com.mivevex.app3.util.CrashHandler", "instance"},
            {"com.mivevex.app3.util.CsstSHImageData", "mInstance"},
    };

    private TestEnv() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Robolectric keeps static fields between tests: clear the app's singletons. */
    public static void resetSingletons() throws Exception {
        for (String[] s : SINGLETONS) {
            Field f = Class.forName(s[0]).getDeclaredField(s[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Starts the server replacement and points the app at it. */
    public static VendorServer startServer() throws Exception {
        resetSingletons();
        VendorServer server = VendorServer.start();
        Command.SERVER_API_URL = server.url();
        return server;
    }

    /** Runs the main looper until done holds (app threads post their results to it), at most 5 s. */
    public static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        org.junit.Assert.assertTrue(done.getAsBoolean());
    }

    /** Registers the account on the server and logs in, saving what LoginActivity saves. */
    public static int loginUser(String email, String password) {
        Context ctx = context();
        new RegisterCommand(ctx, email, password, "1", "5.0").execTask();
        LoginCommand login = new LoginCommand(ctx, email, password, "5.0");
        login.execTask();
        PrefsManager prefs = PrefsManager.singleInstance(ctx);
        prefs.saveEmail(email);
        prefs.savePassword(password);
        prefs.loginUser(login.getUid());
        prefs.saveUserTokenID(login.getToken());
        // As if the app had just reported: no delayed keep-alive of a main screen outlives the test.
        prefs.saveLastSrvReportTime();
        return login.getUid();
    }

    /** Answers a permission request the way the system does, which also lets the screen ask again. */
    public static void answerPermissions(Activity screen, int requestCode, String[] names, int[] results) {
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        ReflectionHelpers.callInstanceMethod(Activity.class, screen, "dispatchActivityResult",
                ClassParameter.from(String.class, "@android:requestPermissions:"), ClassParameter.from(int.class, requestCode),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, data),
                ClassParameter.from(String.class, "answer"));
    }
}
