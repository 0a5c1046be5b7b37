/*
 * Checks that one sync run after login merges devices in both directions between the local store
 * and the stub vendor server. The test first builds diverging state with server commands and local
 * saves. It then starts NetworkSyncService and waits for its fetch-done broadcast before checking
 * the server, the broadcast and the downloaded picture. Last, it drops the singletons and rereads
 * the store.
 */
package com.mivevex.app3.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.mivevex.app3.TestEnv;
import com.mivevex.app3.model.TrackR;
import com.mivevex.app3.network.BindCommand;
import com.mivevex.app3.network.UpdateTrackImageCommand;
import com.mivevex.app3.prefs.PrefsManager;
import com.mivevex.app3.service.NetworkSyncService;
import com.mivevex.app3.util.CsstSHImageData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import stubs.vendorserver.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private VendorServer server;
    private Context ctx;
    private PrefsManager prefs;

    @Before
    public void setUp() throws Exception {
        server = TestEnv.startServer();
        TestEnv.loginUser("gus@example.com", "secret1");
        ctx = TestEnv.context();
        prefs = PrefsManager.singleInstance(ctx);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * With synced false, both the info and picture sync flags are cleared, which marks a device
     * whose details still need uploading.
     */
    private TrackR local(String mac, String name, int type, boolean synced) {
        TrackR track = new TrackR(TrackR.TrackRDeviceType.E_DEVICE_TRACK_DEVICE);
        track.setMacAddress(mac);
        track.setTrackName(name);
        track.setTrackType(type);
        track.setInfoSyncCmp(synced);
        track.setPicSyncSrvCmp(synced);
        prefs.saveNewTrack(track);
        return track;
    }

    /**
     * Searches all broadcasts sent so far. It returns null until the service has sent fetch-done,
     * and the wait polls on that.
     */
    private Intent fetchDone() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> NetworkSyncService.ACTION_TRACKS_FETCH_DONE.equals(i.getAction()))
                .findFirst().orElse(null);
    }

    @Test
    public void uploadsLocalChangesThenFetchesTheAccountsDevices() throws Exception {
        // Bound from another phone: keys with a picture, and a wallet whose type changed there.
        new BindCommand(ctx, "keys", "AA:00:00:00:00:01", "2", 0).execTask();
        byte[] picture = {1, 2, 3};
        Files.write(new File(CsstSHImageData.shareInstance().getImgFileDir(), "upload").toPath(), picture);
        new UpdateTrackImageCommand(ctx, "AA:00:00:00:00:01", 4, "upload").execTask();
        new BindCommand(ctx, "wallet", "AA:00:00:00:00:04", "5", 0).execTask();
        // Stored locally as type 1 and marked synced, while the server holds type 5 for the same
        // address.
        local("AA:00:00:00:00:04", "wallet", 1, true);
        // This phone: a new bag not yet uploaded, and a removed pet still bound on the server.
        local("AA:00:00:00:00:02", "bag", 3, false);
        new BindCommand(ctx, "pet", "AA:00:00:00:00:03", "4", 0).execTask();
        local("AA:00:00:00:00:03", "pet", 4, true);
        // Removed only locally while it is still bound on the server, so the sync must carry the
        // removal up.
        prefs.removeTrackImageAndInfo("AA:00:00:00:00:03");

        Intent sync = new Intent(ctx, NetworkSyncService.class).setAction(NetworkSyncService.ACTION_SYNC_AFTER_LOGIN)
                .putExtra(NetworkSyncService.ACTION_TRACKS_FETCH_ALL_PARA, true);
        // The fetch-all extra asks for every device. The work finishes off the main thread, which
        // is why the test waits for the broadcast.
        Robolectric.buildService(NetworkSyncService.class, sync).create().startCommand(0, 1);
        TestEnv.waitFor(() -> fetchDone() != null);

        // The pet's removal and the bag's addition reached the server, while the keys and the
        // wallet stayed.
        assertEquals(new HashSet<>(Arrays.asList("AA:00:00:00:00:01", "AA:00:00:00:00:02", "AA:00:00:00:00:04")),
                server.devices("gus@example.com").keySet());
        assertEquals("bag", server.devices("gus@example.com").get("AA:00:00:00:00:02").getString("name"));
        // Only the keys were unknown locally, so only their address is reported as added; the
        // wallet already existed here.
        assertEquals(Collections.singletonList("AA:00:00:00:00:01"),
                fetchDone().getStringArrayListExtra(NetworkSyncService.ACTION_TRACKS_FETCH_ADD_TRACKID));
        // The bytes uploaded for the keys came down into the image directory under the file name
        // the store now records.
        assertArrayEquals(picture, Files.readAllBytes(new File(CsstSHImageData.shareInstance().getImgFileDir(),
                prefs.getPicFileName("AA:00:00:00:00:01")).toPath()));

        // Dropping the singletons makes the new PrefsManager read from storage, so the checks
        // below see what the sync persisted.
        TestEnv.resetSingletons();
        PrefsManager fresh = PrefsManager.singleInstance(ctx);
        fresh.loginDirectUser();
        assertEquals("keys", fresh.getTrack("AA:00:00:00:00:01").getTrackName());
        assertEquals(2, fresh.getTrack("AA:00:00:00:00:01").getTrackType());
        // The server's type 5 replaced the local type 1, even though the local entry was marked
        // synced.
        assertEquals(5, fresh.getTrack("AA:00:00:00:00:04").getTrackType());
        assertNull(fresh.getTrack("AA:00:00:00:00:03"));
    }
}
