/*
 * Checks that PrefsManager keeps saved devices, settings, the last user location and the report
 * times, so that a second manager reads them back after the singletons are cleared. Each test logs
 * user 7 in on a new manager and writes through it. The first two tests then clear the singletons,
 * build another manager with loginDirectUser and assert on what it reads. The device test also
 * checks how many devices may be saved.
 */
package com.mivevex.app3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.preference.PreferenceManager;

import com.mivevex.app3.model.TrackR;
import com.mivevex.app3.prefs.PrefsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {

    /**
     * Rebuilt in setUp for each test, so no manager from an earlier test in the same JVM is
     * reused.
     */
    private PrefsManager prefs;

    @Before
    public void setUp() throws Exception {
        // Cleared first, or singleInstance could hand back the manager and user left by another
        // test.
        TestEnv.resetSingletons();
        prefs = PrefsManager.singleInstance(TestEnv.context());
        // User id 7 matches the id that device() sets on each TrackR.
        prefs.loginUser(7);
    }

    /**
     * Picks the lock device type only when type equals DEF_LOCK_TYPE_INDEX, otherwise the track
     * device type. For example "AA:00:00:00:00:01" gets the name "dev AA:00:00:00:00:01".
     */
    private TrackR device(String mac, int type) {
        TrackR track = new TrackR(type == TrackR.DEF_LOCK_TYPE_INDEX
                ? TrackR.TrackRDeviceType.E_DEVICE_LOCK_DEVICE : TrackR.TrackRDeviceType.E_DEVICE_TRACK_DEVICE);
        track.setUserID(7);
        track.setMacAddress(mac);
        track.setTrackName("dev " + mac);
        track.setTrackType(type);
        return track;
    }

    @Test
    public void savedDevicesReadBackRenameRemoveAndLimit() throws Exception {
        assertTrue(prefs.saveNewTrack(device("AA:00:00:00:00:01", 1)));
        assertTrue(prefs.saveNewTrack(device("AA:00:00:00:00:02", TrackR.DEF_LOCK_TYPE_INDEX)));
        // Renamed before the reset, so reading "keys" back shows that the rename itself was
        // stored.
        prefs.saveTrackName("AA:00:00:00:00:01", "keys");

        // Clearing the singletons makes the next singleInstance build a new manager that reads
        // what was stored.
        TestEnv.resetSingletons();
        PrefsManager fresh = PrefsManager.singleInstance(TestEnv.context());
        fresh.loginDirectUser();
        assertEquals("keys", fresh.getTrack("AA:00:00:00:00:01").getTrackName());
        assertEquals(TrackR.DEF_LOCK_TYPE_INDEX, fresh.getTrack("AA:00:00:00:00:02").getTrackType());

        // Removal is checked through getTrackIds, the list of saved MACs.
        fresh.removeTrackImageAndInfo("AA:00:00:00:00:02");
        assertFalse(fresh.getTrackIds().contains("AA:00:00:00:00:02"));

        // After the removal only device 01 is left, so saving 03 to 06 brings the count to five,
        // and each save succeeds.
        for (int i = 3; i <= 6; i++) {
            assertTrue(fresh.saveNewTrack(device("AA:00:00:00:00:0" + i, 1)));
        }
        // A sixth device is refused with false and is not stored, so at most five devices can be
        // saved here.
        assertFalse(fresh.saveNewTrack(device("AA:00:00:00:00:09", 1)));
        assertNull(fresh.getTrack("AA:00:00:00:00:09"));
    }

    @Test
    public void settingsReadBackFromAFreshManager() throws Exception {
        // The device is saved first, so the phone alert setting below refers to a MAC that is
        // already stored.
        prefs.saveNewTrack(device("AA:00:00:00:00:01", 1));
        prefs.saveAlertToneIndex(3);
        prefs.saveAlertTime(15);
        prefs.savePhoneAlert("AA:00:00:00:00:01", false);
        prefs.saveSleepMode(true);
        // The boolean picks which of the two sleep times is written. 23 * 3600 * 1000 is
        // 82,800,000 ms and 6 * 3600 * 1000 is 21,600,000 ms.
        prefs.saveSleepTime(true, 23 * 3600 * 1000L);
        prefs.saveSleepTime(false, 6 * 3600 * 1000L);
        prefs.saveHomeWifiSsid("home-net", true);
        prefs.saveOfficeSsid("office-net", true);

        TestEnv.resetSingletons();
        PrefsManager fresh = PrefsManager.singleInstance(TestEnv.context());
        fresh.loginDirectUser();
        assertEquals(3, fresh.getAlertToneIndex());
        assertEquals(15, fresh.getAlertTime());
        assertFalse(fresh.getPhoneAlertCfg("AA:00:00:00:00:01"));
        assertEquals(23 * 3600 * 1000L, fresh.getSleepTime(true));
        assertEquals(6 * 3600 * 1000L, fresh.getSleepTime(false));
        // Only checks that the stored SSID value includes the name, not that it equals it.
        assertTrue(fresh.getHomeWifiSsid().contains("home-net"));
        assertTrue(fresh.getOfficeSsid().contains("office-net"));
    }

    @Test
    public void lastUserLocationAndServerReportTimeReadBack() throws Exception {
        // Writes straight into the default SharedPreferences under PrefsManager's keys. 48.25 and
        // 11.5 are exact in float, which is why the asserts below can use a delta of 0.
        PreferenceManager.getDefaultSharedPreferences(TestEnv.context()).edit()
                .putFloat(PrefsManager.PREFS_LAST_USR_LOCATION_LOG, 11.5f)
                .putFloat(PrefsManager.PREFS_LAST_USR_LOCATION_LAT, 48.25f).commit();
        Location location = new Location("test");
        // Expects true, with LAT filling the latitude and LOG filling the longitude of the passed
        // Location.
        assertTrue(prefs.readLastUserLocation(location));
        assertEquals(48.25, location.getLatitude(), 0);
        assertEquals(11.5, location.getLongitude(), 0);

        prefs.saveLastSrvReportTime();
        long reported = prefs.getLastSrvReportTime();
        // The 5 ms sleep means a save to the same key would write a different time, so the equal
        // result shows that saving the GPS time leaves the report time alone.
        Thread.sleep(5);
        prefs.saveLastGpsLocationTime();
        assertEquals(reported, prefs.getLastSrvReportTime());
    }
}
