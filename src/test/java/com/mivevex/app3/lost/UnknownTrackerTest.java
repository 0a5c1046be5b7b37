/*
 * Robolectric test of reporting a tracker that belongs to no saved device. The owner's tracker is
 * saved, but only STRANGER advertises, and the running service reports it as a reportunknown
 * request with a macs array and the phone's coordinates. The interval and the scan push are
 * checked by whether the server's last such request changes.
 */
package com.mivevex.app3.lost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.mivevex.app3.receiver.FcmPushMsgRcvr;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import stubs.bledevice.BleDevice;

@RunWith(RobolectricTestRunner.class)
public class UnknownTrackerTest {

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
     * While the service looks for the owner's tracker it sees a stranger's: that one is reported
     * with the phone's place, not again within the interval, and again at once on a "scan" push.
     */
    @Test
    public void strangersTrackerIsReportedOncePerIntervalAndAgainOnAScanPush() throws Exception {
        app.addDevice(LostApp.TRACKER, "Keys", true);
        BleDevice.tracker(LostApp.STRANGER).advertise();
        app.startService();

        app.until(() -> app.server.lastRequest("reportunknown") != null);
        JSONObject report = app.server.lastRequest("reportunknown");
        // The stranger is the report's single entry.
        assertEquals(LostApp.STRANGER, report.getJSONArray("macs").getString(0));
        assertEquals(1, report.getJSONArray("macs").length());
        // The reported place is the phone's GPS fix.
        assertEquals(LostApp.PHONE.getLatitude(), report.getDouble("lat"), 1e-9);
        assertEquals(LostApp.PHONE.getLongitude(), report.getDouble("lon"), 1e-9);

        // Sixty simulated seconds with phone fixes; the last request must still be the very same
        // object, so no new report was sent.
        app.idle(60);
        assertSame(report, app.server.lastRequest("reportunknown"));

        Map<String, String> data = new HashMap<>();
        data.put("msgtype", "scan");
        data.put("M", LostApp.STRANGER);
        // A scan push naming the stranger must bring a new report without waiting for the
        // interval.
        Robolectric.buildService(FcmPushMsgRcvr.class).create().get().onMessageReceived(new RemoteMessage(data));
        // Compares by reference, so any newer request counts, even one with equal content.
        app.until(() -> app.server.lastRequest("reportunknown") != report);
        assertEquals(LostApp.STRANGER, app.server.lastRequest("reportunknown").getJSONArray("macs").getString(0));
    }
}
