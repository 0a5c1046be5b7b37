/*
 * Robolectric tests of the device map screen, each on a fresh LostApp whose server is stopped
 * after the test. The first test reaches GoogleMapActivity through the lock screen's Locate
 * button. It takes the GoogleMap from the map fragment's getMapAsync callback and checks the
 * marker, the camera and the buttons as the clock runs. The second test drives the lifecycle by
 * hand, so that a phone fix arrives before the map screen has started.
 */
package com.mivevex.app3.lost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import com.mivevex.app3.R;
import com.mivevex.app3.activity.GoogleMapActivity;
import com.mivevex.app3.activity.LockMainActivity;
import com.mivevex.app3.util.Utils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.bledevice.BleDevice;

@RunWith(RobolectricTestRunner.class)
public class DeviceMapTest {

    private LostApp app;

    @Before
    public void setUp() throws Exception {
        app = new LostApp();
    }

    @After
    public void tearDown() {
        app.server.stop();
    }

    /**
     * Compares a camera target with a tolerance of 1e-6 degrees, since the midpoint checked in the
     * first test is computed in floating point.
     */
    private static void assertTarget(double lat, double lon, LatLng target) {
        assertEquals(lat, target.latitude, 1e-6);
        assertEquals(lon, target.longitude, 1e-6);
    }

    /**
     * Locate on the lock's screen opens its map: the lock where others found it, the phone, the
     * camera framing both once, and the map's buttons.
     */
    @Test
    public void locateShowsTheFoundLockAndThePhone() throws Exception {
        app.addDevice(LostApp.LOCK, "Door", true);
        app.prefs.saveDeclareLost(LostApp.LOCK, true);
        // Round-trips the current time through its literal form, so the stored time keeps only
        // what the literal holds. Formatting it again then gives the same text the marker title is
        // checked against.
        long found = Utils.convertTimeStrToLongTime(Utils.convertTimeStampToLiteral(System.currentTimeMillis()));
        // Longitude is passed before latitude here: the camera checks below expect latitude 48.2
        // and longitude 11.6.
        app.prefs.saveLastLocFoundByOthers(LostApp.LOCK, found, 11.6, 48.2);
        app.prefs.saveLastLostLocation(LostApp.LOCK, 11.6, 48.2, null);
        app.startService();
        LockMainActivity screen = app.open(LockMainActivity.class, LostApp.LOCK);
        ((Button) screen.findViewById(R.id.lock_button1)).performClick();
        // The intent the Locate click started is reused to build the map screen, so the map gets
        // the same extras the lock screen sent.
        Intent locate = shadowOf(screen).getNextStartedActivity();

        ActivityController<GoogleMapActivity> controller = Robolectric.buildActivity(GoogleMapActivity.class, locate).setup();
        GoogleMapActivity map = controller.get();
        // A one-element array, because the lambda can only write through an effectively final
        // local; getMapAsync fills it once the map is ready.
        GoogleMap[] google = new GoogleMap[1];
        ((MapFragment) map.getFragmentManager().findFragmentById(R.id.googlemap)).getMapAsync(m -> google[0] = m);
        // One simulated second lets the main looper deliver the map callback and gives the screen
        // a phone fix.
        app.idle(1);

        Marker lock = google[0].getMarkers().get(0);
        assertEquals("Door:" + map.getString(R.string.found_by_others_at_format, Utils.convertTimeStampToLiteral(found)),
                lock.getTitle());
        assertEquals(R.drawable.ilockpro, lock.getIcon().getResourceId());
        assertTrue(google[0].isMyLocationEnabled());
        // Lock and phone are far apart: the camera frames both.
        assertTarget((48.2 + LostApp.PHONE.getLatitude()) / 2, (11.6 + LostApp.PHONE.getLongitude()) / 2,
                google[0].getCameraPosition().target);

        // The lock button centres the camera on the lock's saved place, latitude 48.2 and
        // longitude 11.6.
        map.findViewById(R.id.map_button_itrack).performClick();
        assertTarget(48.2, 11.6, google[0].getCameraPosition().target);
        // A later fix of the phone leaves the camera where the user put it.
        controller.pause().resume();
        app.idle(1);
        assertTarget(48.2, 11.6, google[0].getCameraPosition().target);

        map.findViewById(R.id.map_button_phone).performClick();
        assertTarget(LostApp.PHONE.getLatitude(), LostApp.PHONE.getLongitude(), google[0].getCameraPosition().target);
        map.findViewById(R.id.buttonSatellite).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, google[0].getMapType());
        // Cancel closes the map screen.
        map.findViewById(R.id.mBtnCancel).performClick();
        assertTrue(map.isFinishing());
    }

    /** A fix of the phone that comes before the map is ready, the tracker connected, waits for the map. */
    @Test
    public void aFixBeforeTheMapIsReadyWaitsForIt() {
        app.addDevice(LostApp.TRACKER, "Keys", true);
        BleDevice.tracker(LostApp.TRACKER).advertise();
        app.startService();
        // Twenty simulated seconds of looper time and phone fixes give the service time to connect
        // to the advertising tracker.
        app.idle(20);
        assertTrue(app.service.isTrackConnected(LostApp.TRACKER));
        // From here on, binding calls onServiceConnected at once, so the map screen gets the
        // service as soon as it binds.
        shadowOf(app.app).setBindServiceCallsOnServiceConnectedDirectly(true);
        // Only created, not started, so the fix below reaches the screen before start.
        ActivityController<GoogleMapActivity> controller = Robolectric.buildActivity(GoogleMapActivity.class,
                new Intent().putExtra("device_address", LostApp.TRACKER)).create();
        GoogleMap[] google = new GoogleMap[1];
        ((MapFragment) controller.get().getFragmentManager().findFragmentById(R.id.googlemap)).getMapAsync(m -> google[0] = m);
        controller.get().onLocationChanged(LostApp.fix(48.2, 11.6));
        controller.start().resume().visible();
        app.idle(1);

        // One marker, and the camera on PHONE, which idle(1) supplies after the screen has
        // started, not on the early 48.2/11.6 fix.
        assertEquals(1, google[0].getMarkers().size());
        assertTarget(LostApp.PHONE.getLatitude(), LostApp.PHONE.getLongitude(), google[0].getCameraPosition().target);
    }
}
