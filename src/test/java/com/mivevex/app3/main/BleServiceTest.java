/*
 * Drives the real BluetoothLeService through MainApp to check what it sets up on start and how its
 * BLE scanning follows the adapter state. The first test checks the three notification channels
 * and the device objects built from the two saved entries: the lock as TIBLELockPerperal, the
 * tracker as another type. It then counts scan callbacks on Robolectric's shadow scanner as
 * Bluetooth is turned off and on through state-change broadcasts. The second test checks that a
 * destroyed service leaves no callback registered, even after three simulated minutes.
 */
package com.mivevex.app3.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.mivevex.app3.service.BluetoothLeService;
import com.mivevex.app3.service.TIBLELockPerperal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BleServiceTest {

    private MainApp app;

    @Before
    public void setUp() throws Exception {
        app = new MainApp();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * setEnabled changes what the shadow adapter reports, and the broadcast carries the change to
     * registered receivers, so both are needed for the service to see it.
     */
    private void bluetooth(BluetoothAdapter adapter, boolean on) {
        shadowOf(adapter).setEnabled(on);
        app.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE,
                on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
    }

    @Test
    public void loadsTheSavedDevicesAndScansForThemWhileBluetoothIsOn() {
        app.start(null);
        BluetoothLeService service = app.service;

        List<String> channels = new ArrayList<>();
        for (Object channel : shadowOf(app.app.getSystemService(NotificationManager.class)).getNotificationChannels()) {
            channels.add(((NotificationChannel) channel).getId());
        }
        assertTrue(channels.contains(BluetoothLeService.CHANNEL_APP_NTF_ID));
        assertTrue(channels.contains(BluetoothLeService.CHANNEL_APP_RUNNING_ID));
        assertTrue(channels.contains(BluetoothLeService.CHANNEL_NET_SEARCH_ID));
        assertTrue(service.getDeviceByMac(MainApp.LOCK) instanceof TIBLELockPerperal);
        assertNotNull(service.getDeviceByMac(MainApp.TRACKER));
        assertFalse(service.getDeviceByMac(MainApp.TRACKER) instanceof TIBLELockPerperal);
        // An address with no saved device gives false from both checks.
        assertFalse(service.isDevSupportDisconnAlert("AA:00:00:00:00:09"));
        assertFalse(service.checkCfgDisconnAlert("AA:00:00:00:00:09"));

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        // The main looper is advanced three simulated seconds before counting, so any delayed scan
        // start has run. Exactly one callback means one active scan.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, scanner.getScanCallbacks().size());

        bluetooth(adapter, false);
        // A plain idle runs only the work already due, which is enough for the scan to stop.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scanner.getScanCallbacks().isEmpty());

        bluetooth(adapter, true);
        // After Bluetooth comes back, nine simulated seconds are allowed before the scan must be
        // registered again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(1, scanner.getScanCallbacks().size());
    }

    @Test
    public void aStoppedServiceScansNoMore() {
        app.start(null);
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        app.serviceController.destroy();
        // Three simulated minutes let any scan restart still queued on the main looper run; none
        // may register a callback after destroy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertTrue(scanner.getScanCallbacks().isEmpty());
    }
}
