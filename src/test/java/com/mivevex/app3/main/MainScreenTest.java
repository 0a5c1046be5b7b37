package com.mivevex.app3.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.viewpager.widget.ViewPager;

import com.mivevex.app3.R;
import com.mivevex.app3.activity.DeviceSelPairAcitivty;
import com.mivevex.app3.activity.MainActivity;
import com.mivevex.app3.fragment.TrackRListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

        activity.findViewById(R.id.user_profile).performClick();
        assertEquals(2, pager.getCurrentItem());

        shadowOf(activity).clickMenuItem(R.id.menu_add);
        assertEquals(DeviceSelPairAcitivty.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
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
}
