/*
 * Checks the map tab. A tracker with a saved loss is marked with its name and loss time, and the
 * phone's location layer is on. A GPS fix then moves the camera to take in both points, and the
 * satellite button changes the map type. The GoogleMap comes from the map fragment through
 * getMapAsync and is held in a one-element array so the callback can set it.
 */
package com.mivevex.app3.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.mivevex.app3.R;
import com.mivevex.app3.activity.MainActivity;
import com.mivevex.app3.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapTabTest {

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
    public void marksTheLostDeviceAndThePhoneAndSwitchesToSatellite() {
        // One hour back. The marker title is compared against Utils formatting this same
        // timestamp, so the exact text need not be predicted.
        long lostTime = System.currentTimeMillis() - 3600 * 1000L;
        app.prefs().saveLastLostInfo(MainApp.TRACKER, lostTime, 2.35, 48.85, "Main Street");
        // Location permission and an enabled GPS provider are needed for the location layer to
        // turn on and for the simulated fix to be delivered.
        shadowOf(app.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = app.app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity activity = app.start(null);

        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.googlemap)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.map).performClick();
        assertEquals(1, map[0].getMarkers().size());
        Marker marker = map[0].getMarkers().get(0);
        assertEquals("keys:" + Utils.convertTimeStampToLiteral(lostTime), marker.getTitle());
        assertEquals(new LatLng(48.85, 2.35), marker.getPosition());
        assertTrue(map[0].isMyLocationEnabled());

        // The phone's own fix joins the marks and the camera takes in both.
        Location phone = new Location(LocationManager.GPS_PROVIDER);
        phone.setLatitude(48.95);
        phone.setLongitude(2.45);
        phone.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(phone);
        shadowOf(Looper.getMainLooper()).idle();
        LatLng target = map[0].getCameraPosition().target;
        // The fix lies 0.1 degree north and east of the loss point, so a camera framing both
        // centres on the midpoint: (48.85 + 48.95) / 2 = 48.90 and (2.35 + 2.45) / 2 = 2.40.
        assertEquals(48.90, target.latitude, 1e-9);
        assertEquals(2.40, target.longitude, 1e-9);

        activity.findViewById(R.id.buttonSatellite).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map[0].getMapType());
    }
}
