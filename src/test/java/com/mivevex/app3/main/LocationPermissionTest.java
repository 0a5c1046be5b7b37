/*
 * Checks the order in which the location permission screen asks for permissions and when it moves
 * on to the main screen. setUp resets shared singletons through TestEnv, and pressNext then sets
 * up a fresh screen and presses its next button. Robolectric records the resulting request. The
 * tests answer it either through TestEnv.answerPermissions or by calling
 * onRequestPermissionsResult directly. mainOpened drains the started-activity queue, so each call
 * sees only the activities started since the previous one.
 */
package com.mivevex.app3.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.mivevex.app3.R;
import com.mivevex.app3.TestEnv;
import com.mivevex.app3.activity.LocationPermissionActivity;
import com.mivevex.app3.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LocationPermissionTest {

    private static final String[] BLE = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
    private static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * One grant result per requested permission; this array has two entries, matching both BLE and
     * LOCATION.
     */
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};

    private LocationPermissionActivity screen;

    @Before
    public void setUp() throws Exception {
        TestEnv.resetSingletons();
    }

    private ShadowActivity.PermissionsRequest pressNext() {
        // setupActivity runs create, start and resume, so the next button is laid out and
        // clickable before it is pressed.
        screen = Robolectric.setupActivity(LocationPermissionActivity.class);
        screen.findViewById(R.id.nextLocation).performClick();
        return shadowOf(screen).getLastRequestedPermission();
    }

    /** Whether the screen opened MainActivity (the permission prompts it starts are passed over). */
    private boolean mainOpened() {
        // getNextStartedActivity removes each intent it returns, so this loop consumes the queue.
        // Intents without a component are skipped, and a false result leaves the queue empty.
        for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && MainActivity.class.getName().equals(next.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void asksForLocationThenForBluetoothAndMovesOnAtTheLastAnswer() {
        ShadowActivity.PermissionsRequest asked = pressNext();
        // one request at a time: a second one sent while the first is open would be cancelled
        assertArrayEquals(LOCATION, asked.requestedPermissions);
        TestEnv.answerPermissions(screen, asked.requestCode, asked.requestedPermissions, GRANTED);
        assertFalse(mainOpened());

        asked = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(BLE, asked.requestedPermissions);
        TestEnv.answerPermissions(screen, asked.requestCode, asked.requestedPermissions, GRANTED);
        assertTrue(mainOpened());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withLocationHeldTheBluetoothAnswerMovesOn() {
        // With location already granted, the first request made is for Bluetooth only.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        ShadowActivity.PermissionsRequest asked = pressNext();
        assertArrayEquals(BLE, asked.requestedPermissions);

        screen.onRequestPermissionsResult(asked.requestCode, BLE, GRANTED);
        assertTrue(mainOpened());
        assertTrue(screen.isFinishing());
    }
}
