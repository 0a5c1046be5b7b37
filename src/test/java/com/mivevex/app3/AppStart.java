/*
 * Drives the app in Robolectric from its launcher against a local VendorServer: three wizard
 * swipes, registration of a new account, sign-in, the location permission screen and finally the
 * main screen. Each screen is built from the intent its predecessor started, and that intent's
 * class name is asserted, so a change in navigation stops the run at the step that differs. shot
 * saves a numbered PNG of a window at each stage, and the server is stopped whatever happens.
 */
package com.mivevex.app3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.mivevex.app3.activity.LauncherActivity;
import com.mivevex.app3.activity.LocationPermissionActivity;
import com.mivevex.app3.activity.LoginActivity;
import com.mivevex.app3.activity.MainActivity;
import com.mivevex.app3.activity.RegistrationActivity;
import com.mivevex.app3.loginfisrt.ScrollLayoutActivity;
import com.mivevex.app3.service.BluetoothLeService;
import com.mivevex.app3.service.NetworkSyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import stubs.vendorserver.VendorServer;

/**
 * The start: runs the app from its launcher against the vendor server replacement (first-run
 * wizard, registration of a new account, login, main screen) and saves a PNG of each screen it
 * reaches under target/start/. Not a test (surefire skips it by name): mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

    /**
     * The build.dir system property picks the output root, and "target" is used when it is unset.
     */
    private final File dir = new File(System.getProperty("build.dir", "target"), "start");
    private int shots;

    private void shot(String name, View root) throws Exception {
        // Pending main-thread work, such as layout and posted updates, runs first so the picture
        // shows the settled screen.
        ShadowLooper.idleMainLooper();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The counter numbers the files in the order they are taken, e.g. a third shot named login
        // becomes "03-login.png".
        File file = new File(dir, String.format("%02d-%s.png", ++shots, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("AppStart: " + file);
    }

    private static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Intents without a component are skipped; the expected activity has to be among the
        // started ones, or the queue runs dry and the step fails.
        while (intent.getComponent() == null) {   // a permission request
            intent = shadowOf(from).getNextStartedActivity();
        }
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // setup drives the new activity up to resumed and visible, so its views exist before they
        // are used.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static AlertDialog dialogAfter(Activity screen, int buttonId) throws Exception {
        screen.findViewById(buttonId).performClick();
        // The latest dialog right after the click is remembered, so the wait ends once another
        // alert dialog has become the latest or the screen is finishing; in the latter case the
        // returned dialog may be an older one.
        Dialog progress = ShadowDialog.getLatestDialog();
        TestEnv.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != progress || screen.isFinishing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void start() throws Exception {
        dir.mkdirs();
        VendorServer server = TestEnv.startServer();
        // The shadow adapter reports Bluetooth as on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        try {
            Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();

            ScrollLayoutActivity wizard = next(launcher, ScrollLayoutActivity.class);
            View pages = wizard.findViewById(R.id.ScrollLayout);
            int[] swipe = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
            for (int page = 1; page <= 3; page++) {
                shot("wizard-page" + page, wizard.getWindow().getDecorView());
                for (int i = 0; i < swipe.length; i++) {   // a swipe to the left
                    // Four events at x 300, 220, 140 and 60 on y 300, 20 ms apart, make a 240 px
                    // drag to the left in 60 ms.
                    pages.dispatchTouchEvent(MotionEvent.obtain(0, i * 20, swipe[i], 300 - i * 80, 300, 0));
                }
                // One second of looper time lets the page scroll finish before the next shot.
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            }
            wizard.findViewById(R.id.startBtn).performClick();

            LoginActivity login = next(wizard, LoginActivity.class);
            shot("login", login.getWindow().getDecorView());
            login.findViewById(R.id.userRegistrationBtn).performClick();
            // Registration is started for result; building it from that intent keeps the request
            // intent so the result can be handed back.
            ShadowActivity.IntentForResult forResult = shadowOf(login).getNextStartedActivityForResult();
            RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class, forResult.intent)
                    .setup().get();
            type(reg, R.id.email_address, "new.user@example.com");
            type(reg, R.id.user_password, "secret1");
            type(reg, R.id.user_password_confirm, "secret1");
            shot("registration", reg.getWindow().getDecorView());
            AlertDialog registered = dialogAfter(reg, R.id.registrationBtn);
            shot("registration-done", registered.getWindow().getDecorView());
            // Confirming the dialog lets the registration screen set its result, which is then
            // delivered to login by hand with receiveResult, since separately built activities are
            // not linked.
            registered.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            shadowOf(login).receiveResult(forResult.intent, shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());
            shot("login-filled", login.getWindow().getDecorView());

            dialogAfter(login, R.id.signInBtn);
            Intent started = shadowOf(login).getNextStartedService();
            assertEquals(NetworkSyncService.class.getName(), started.getComponent().getClassName());
            // startCommand with start id 1 runs the sync service as the system would after the
            // started intent.
            Robolectric.buildService(NetworkSyncService.class, started).create().startCommand(0, 1);

            LocationPermissionActivity permission = next(login, LocationPermissionActivity.class);
            shot("location-permission", permission.getWindow().getDecorView());
            permission.findViewById(R.id.nextLocation).performClick();
            // The user allows each permission the screen asks for.
            for (ShadowActivity.IntentForResult asked; (asked = shadowOf(permission).getNextStartedActivityForResult()) != null; ) {
                // Permission requests carry the names in this extra; other for-result intents have
                // none and are skipped.
                String[] names = asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                if (names == null) {
                    continue;   // not a permission request
                }
                // Granted in the shadow package manager, then answered with new int[n], which is
                // all zeros, and 0 is PERMISSION_GRANTED for each name.
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
                // answered through the system's path, which lets the screen send its next request
                TestEnv.answerPermissions(permission, asked.requestCode, names, new int[names.length]);
            }

            // The main screen starts and binds the BLE service: run it as Android would.
            BluetoothLeService ble = Robolectric.buildService(BluetoothLeService.class).create().get();
            // Any bindService for this component gets the created service's own binder, so the
            // main screen talks to that instance.
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName(permission, BluetoothLeService.class), ble.onBind(new Intent()));
            MainActivity main = next(permission, MainActivity.class);
            shot("main", main.getWindow().getDecorView());
        } finally {
            // Stopping the server in finally frees it even when an assertion or a wait fails.
            server.stop();
        }
    }
}
