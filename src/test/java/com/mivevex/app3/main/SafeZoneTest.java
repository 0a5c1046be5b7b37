/*
 * Checks the safe-zone screen opened from settings. Turning the wifi switch on stores the enabled
 * flag, and picking the connected network in the home dialog saves its SSID as home. The shadow
 * WifiManager reports a WifiInfo built by the test. Changing that SSID afterwards makes the stored
 * preferences judge the phone as outside the safe area.
 */
package com.mivevex.app3.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.mivevex.app3.R;
import com.mivevex.app3.activity.SafeZoneActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class SafeZoneTest {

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
    public void keepsTheCurrentWifiAsHomeWhichIsThenSafe() {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("HomeNet");
        shadowOf(app.app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        SafeZoneActivity screen = app.openFromSettings(R.id.rluser_safezone, SafeZoneActivity.class);

        screen.findViewById(R.id.wifiSafeSW).performClick();
        assertTrue(app.prefs().getSafeZoneEnable());

        screen.findViewById(R.id.rlsafezone_home).performClick();
        ListView wifis = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lvsafezoneaddwifi);
        // Row 0 is the connected network, the only one the shadow WifiManager reports.
        View row = wifis.getAdapter().getView(0, null, wifis);
        assertEquals("HomeNet", ((TextView) row.findViewById(R.id.tvwifiname)).getText().toString());
        CheckBox keep = row.findViewById(R.id.checkBoxWifiSelect);
        // The box is marked pressed before the click, as a real touch would leave it.
        keep.setPressed(true);
        keep.performClick();

        assertTrue(app.prefs().getHomeWifiSsid().contains("HomeNet"));
        assertTrue(app.prefs().isCurrentInSafeArea());
        shadowOf(wifi).setSSID("Cafe");
        assertFalse(app.prefs().isCurrentInSafeArea());
    }
}
