/*
 * Checks where LauncherActivity sends the user, based on the "lastVersion" string in the "count"
 * preferences and on the login state. A first run or an old enough version opens the
 * ScrollLayoutActivity wizard and logs the user out. The wizard's start button leads to login.
 * With a recent enough version, a logged-in user gets MainActivity and the BLE service, and anyone
 * else gets LoginActivity. Versions are compared by their first two numbers only: "3.9.1" counts
 * as old and "4.0.2" does not.
 */
package com.mivevex.app3.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mivevex.app3.R;
import com.mivevex.app3.TestEnv;
import com.mivevex.app3.activity.LauncherActivity;
import com.mivevex.app3.activity.LoginActivity;
import com.mivevex.app3.activity.MainActivity;
import com.mivevex.app3.loginfisrt.ScrollLayoutActivity;
import com.mivevex.app3.prefs.PrefsManager;
import com.mivevex.app3.service.BluetoothLeService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private PrefsManager prefs;

    @Before
    public void setUp() throws Exception {
        TestEnv.resetSingletons();
        prefs = PrefsManager.singleInstance(TestEnv.context());
    }

    /**
     * Writes into the same file and key the launcher reads, so a test can fake the version from a
     * previous run.
     */
    private void lastVersion(String version) {
        TestEnv.context().getSharedPreferences("count", Context.MODE_PRIVATE).edit()
                .putString("lastVersion", version).commit();
    }

    /**
     * Runs the launcher through setup and returns the class name of the first activity it starts.
     */
    private String launch() {
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        return shadowOf(launcher).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void firstRunShowsTheWizardWhoseStartLeadsToLogin() {
        assertEquals(ScrollLayoutActivity.class.getName(), launch());
        SharedPreferences count = TestEnv.context().getSharedPreferences("count", Context.MODE_PRIVATE);
        // The first launch records "5.0" as the last version.
        assertEquals("5.0", count.getString("lastVersion", ""));

        ScrollLayoutActivity wizard = Robolectric.buildActivity(ScrollLayoutActivity.class).setup().get();
        View pages = wizard.findViewById(R.id.ScrollLayout);
        // A right-to-left swipe at y 200: down at x 250, moves to 200 and 100, up at 60, a drag of
        // 190 px. It is expected to turn to the second page.
        float[][] swipe = {{MotionEvent.ACTION_DOWN, 250}, {MotionEvent.ACTION_MOVE, 200},
                {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_UP, 60}};
        for (int i = 0; i < swipe.length; i++) {
            // Events are 20 ms apart. obtain takes downTime, eventTime, action, x, y and
            // metaState.
            pages.dispatchTouchEvent(MotionEvent.obtain(0, i * 20, (int) swipe[i][0], swipe[i][1], 200, 0));
        }
        ImageView secondDot = (ImageView) ((ViewGroup) wizard.findViewById(R.id.llayout)).getChildAt(1);
        // The second page indicator showing filled_dot means the swipe moved to page two.
        assertEquals(R.drawable.filled_dot, shadowOf(secondDot.getDrawable()).getCreatedFromResId());

        wizard.findViewById(R.id.startBtn).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void olderVersionLogsOutAndShowsTheWizard() {
        lastVersion("3.0");
        prefs.loginUser(3);
        assertEquals(ScrollLayoutActivity.class.getName(), launch());
        // Besides showing the wizard, the old version logs out user 3.
        assertFalse(prefs.validUserLog());
    }

    @Test
    public void versionNamesWithTwoDotsAreComparedByMajorAndMinor() {
        // No user is logged in here, and 3.9 counts as old, so the wizard opens.
        lastVersion("3.9.1");
        assertEquals(ScrollLayoutActivity.class.getName(), launch());
        lastVersion("4.0.2");
        // 4.0 counts as current, so the logged-in user gets the main screen even though the app is
        // "5.0".
        prefs.loginUser(3);
        assertEquals(MainActivity.class.getName(), launch());
    }

    @Test
    public void loggedInUserGetsTheServiceAndTheMainScreen() {
        lastVersion("5.0");
        prefs.loginUser(3);
        assertEquals(MainActivity.class.getName(), launch());
        // The launch also starts BluetoothLeService for the logged-in user.
        assertEquals(BluetoothLeService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void userNotLoggedInGetsTheLoginScreen() {
        lastVersion("5.0");
        // The version is current but no user is logged in, so the login screen opens.
        assertEquals(LoginActivity.class.getName(), launch());
    }
}
