/*
 * Robolectric tests of how a device's last place is kept, with Geocoder answered for the whole
 * class by MunichGeocoder. When the connected tracker drops, the service saves the phone's current
 * fix and its looked-up address as the tracker's last place. It also sends the coordinates to the
 * server and broadcasts a location status change with value 2, and the list row and the map then
 * show the place. The second test checks that TrackLocationMgr serves a request made from inside
 * another request's callback.
 */
package com.mivevex.app3.lost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivevex.app3.R;
import com.mivevex.app3.activity.MainActivity;
import com.mivevex.app3.service.BluetoothLeService;
import com.mivevex.app3.service.TrackLocationMgr;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import stubs.bledevice.BleDevice;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LastPlaceTest.MunichGeocoder.class)
public class LastPlaceTest {

    /** Robolectric's ShadowGeocoder keeps its answer per Geocoder, and the app makes its own: this answers every one. */
    @Implements(Geocoder.class)
    public static class MunichGeocoder {
        /**
         * Ignores max and returns one address, the fixed line at the asked coordinates, so
         * whatever Geocoder the app builds gets the same answer.
         */
        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "1 Marienplatz, Munich");
            address.setLatitude(lat);
            address.setLongitude(lon);
            return Collections.singletonList(address);
        }
    }

    private LostApp app;

    @Before
    public void setUp() throws Exception {
        app = new LostApp();
    }

    @After
    public void tearDown() {
        app.server.stop();
    }

    /** The connected tracker drops: the phone's place and its address become the tracker's last place. */
    @Test
    public void droppedTrackerGetsThePhonesPlaceAndAddress() throws Exception {
        app.addDevice(LostApp.TRACKER, "Keys", true);
        BleDevice tracker = BleDevice.tracker(LostApp.TRACKER);
        tracker.advertise();
        app.startService();
        // Waits for the connection before dropping it, since the test checks a drop of a connected
        // tracker.
        app.until(() -> app.service.isTrackConnected(LostApp.TRACKER));

        tracker.disconnect();
        // Waiting on the looked-up address shows the place was stored; the coordinates are checked
        // against the phone fix next.
        app.until(() -> "1 Marienplatz, Munich".equals(app.prefs.getLastLostAddress(LostApp.TRACKER)));
        Location lost = app.prefs.getLastLostLocation(LostApp.TRACKER);
        assertEquals(LostApp.PHONE.getLatitude(), lost.getLatitude(), 1e-9);
        // the place goes to the server on a thread of its own, apart from the address lookup
        app.until(() -> app.server.devices(LostApp.OWNER).get(LostApp.TRACKER).has("lastlat"));
        JSONObject device = app.server.devices(LostApp.OWNER).get(LostApp.TRACKER);
        assertEquals(LostApp.PHONE.getLatitude(), device.getDouble("lastlat"), 1e-9);
        assertEquals(LostApp.PHONE.getLongitude(), device.getDouble("lastlon"), 1e-9);
        // Picks the first location status broadcast whose data is 2; get() fails the test if there
        // is none.
        Intent told = shadowOf(app.app).getBroadcastIntents().stream()
                .filter(i -> BluetoothLeService.ACTION_TRACK_LOCATION_STATUS_CHG.equals(i.getAction())
                        && i.getIntExtra(BluetoothLeService.INTENT_EXTRA_DATA, 0) == 2)
                .findFirst().get();
        assertEquals(LostApp.TRACKER, told.getStringExtra(BluetoothLeService.INTENT_EXTRA_KEY_BLUETOOTH_ADDRESS));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // One simulated second lets the list load its rows.
        app.idle(1);
        ListView list = main.findViewById(R.id.listview);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(main.getString(R.string.place_lost, "1 Marienplatz, Munich"),
                ((TextView) row.findViewById(R.id.lastTimeAndLocation)).getText().toString());

        // The map button brings up the screen's map; a second of clock lets the fragment come up
        // before its map is asked for.
        main.findViewById(R.id.map).performClick();
        app.idle(1);
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) main.getFragmentManager().findFragmentById(R.id.googlemap)).getMapAsync(m -> map[0] = m);
        app.idle(1);
        // The first marker sits at the phone's place, and its title starts with the device name
        // and a colon.
        assertEquals(LostApp.PHONE.getLatitude(), map[0].getMarkers().get(0).getPosition().latitude, 1e-9);
        assertTrue(map[0].getMarkers().get(0).getTitle().startsWith("Keys:"));
    }

    /** A subscriber that asks for a place again from its result gets a second one. */
    @Test
    public void aPlaceAskedForFromAResultComesToo() throws Exception {
        TrackLocationMgr places = TrackLocationMgr.shareMgr(app.app);
        List<Location> got = new ArrayList<>();
        // The second startLocation is made inside the first one's callback; the list fills only if
        // that nested request also gets a location.
        places.startLocation(first -> places.startLocation(second -> got.add(second.mLocation), 10000), 10000);
        app.until(() -> !got.isEmpty());
        assertEquals(LostApp.PHONE.getLatitude(), got.get(0).getLatitude(), 1e-9);
    }
}
