/*
 * Robolectric tests of how a report that another user found a device reaches its owner, each on a
 * fresh LostApp. A report comes in one of three ways: a data message with the keys msgtype, M, T,
 * L and A handed to FcmPushMsgRcvr, the same keys given as LauncherActivity extras, or the BLE
 * service's own query after a second account files a ReportUnkownTrackLocationCommand. The tests
 * check the dialog or notification text, the detail line and list row, and the place saved in
 * PrefsManager. They also check that Locate or the notice opens GoogleMapActivity for the named
 * device.
 */
package com.mivevex.app3.lost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mivevex.app3.R;
import com.mivevex.app3.TestEnv;
import com.mivevex.app3.activity.FoundByOthersActivity;
import com.mivevex.app3.activity.GoogleMapActivity;
import com.mivevex.app3.activity.LauncherActivity;
import com.mivevex.app3.activity.LockMainActivity;
import com.mivevex.app3.activity.MainActivity;
import com.mivevex.app3.network.ReportUnkownTrackLocationCommand;
import com.mivevex.app3.receiver.FcmPushMsgRcvr;
import com.mivevex.app3.service.BluetoothLeService;
import com.mivevex.app3.util.Utils;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FoundByOthersTest {

    private LostApp app;
    /**
     * The current time in literal form, taken once per test, so the value pushed and the value
     * expected in formatted strings are the same string.
     */
    private final String time = Utils.convertTimeStampToLiteral(System.currentTimeMillis());

    @Before
    public void setUp() throws Exception {
        app = new LostApp();
    }

    @After
    public void tearDown() {
        app.server.stop();
    }

    /**
     * A started intent counts as opening the map only if it names GoogleMapActivity and carries
     * the device's address under device_address.
     */
    private void assertMapOpened(Intent started, String mac) {
        assertEquals(GoogleMapActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(mac, started.getStringExtra("device_address"));
    }

    /** A "found" push for the declared-lost lock while its screen is open; Locate then shows the place. */
    @Test
    public void foundPushIsShownAndLocateOpensTheMap() throws Exception {
        app.addDevice(LostApp.LOCK, "Door", true);
        app.prefs.saveDeclareLost(LostApp.LOCK, true);
        app.startService();
        LockMainActivity screen = app.open(LockMainActivity.class, LostApp.LOCK);

        // M is the device address, T the time literal, L the longitude and A the latitude; the
        // check below reads A back as the stored latitude 48.14.
        Map<String, String> data = new HashMap<>();
        data.put("msgtype", "found");
        data.put("M", LostApp.LOCK);
        data.put("T", time);
        data.put("L", "11.58");
        data.put("A", "48.14");
        // The messaging service is created through Robolectric and handed the message directly.
        Robolectric.buildService(FcmPushMsgRcvr.class).create().get().onMessageReceived(new RemoteMessage(data));
        // Two simulated seconds let the main looper run what the message posted, before the dialog
        // and the lock screen's detail line are checked.
        app.idle(2);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.your_track_is_found_by_others_at, "Door", time),
                shadowOf(dialog).getMessage().toString());
        // The detail line is the found-at text with the other-position hint appended directly,
        // with no separator.
        assertEquals(screen.getString(R.string.found_by_others_at_format, time) + screen.getString(R.string.other_found_position_hint),
                ((TextView) screen.findViewById(R.id.lock_textDetailInfo)).getText().toString());
        assertEquals(48.14, app.prefs.getLastLostLocation(LostApp.LOCK).getLatitude(), 1e-5);

        ((Button) screen.findViewById(R.id.lock_button1)).performClick();
        assertMapOpened(shadowOf(screen).getNextStartedActivity(), LostApp.LOCK);
    }

    /** A "found" push whose place is no number is dropped, by the messaging service and by the launcher it opens. */
    @Test
    public void foundPushWithABadPlaceIsDropped() {
        app.app.getSharedPreferences("count", Context.MODE_PRIVATE).edit().putString("lastVersion", "5.0").commit();
        // The launcher gets the same extras as the push below, with a longitude of east that is no
        // number.
        Robolectric.buildActivity(LauncherActivity.class, new Intent(app.app, LauncherActivity.class)
                .putExtra("msgtype", "found").putExtra("M", LostApp.LOCK).putExtra("T", time)
                .putExtra("L", "east").putExtra("A", "48.14")).setup();
        Map<String, String> data = new HashMap<>();
        data.put("msgtype", "found");
        data.put("M", LostApp.LOCK);
        data.put("T", time);
        data.put("L", "east");
        data.put("A", "48.14");
        Robolectric.buildService(FcmPushMsgRcvr.class).create().get().onMessageReceived(new RemoteMessage(data));
        // Neither path may send ACTION_RCV_OTH_FOUND_NTF; the check runs over every broadcast the
        // application sent during the test.
        assertTrue(shadowOf(app.app).getBroadcastIntents().stream()
                .noneMatch(i -> BluetoothLeService.ACTION_RCV_OTH_FOUND_NTF.equals(i.getAction())));
    }

    /** A stranger's phone reported the declared-lost tracker; the service's query finds it and notifies. */
    @Test
    public void periodicQueryFindsAStrangersReportAndTheNoticeLeadsToTheMap() throws Exception {
        // A second account files the finding, so the report comes from someone other than the
        // owner; the owner logs back in before the devices are saved.
        TestEnv.loginUser("finder@example.com", "secret2");
        new ReportUnkownTrackLocationCommand(app.app, new ArrayList<>(Collections.singletonList(LostApp.TRACKER)),
                LostApp.fix(48.2, 11.6), Utils.convertTimeStrToLongTime(time)).execTask();
        TestEnv.loginUser(LostApp.OWNER, "secret1");
        app.addDevice(LostApp.TRACKER, "Keys", true);
        app.prefs.saveDeclareLost(LostApp.TRACKER, true);

        // Starting the service starts its query to the server; until polls in real time because
        // server calls run on the app's threads.
        app.startService();
        NotificationManager nm = (NotificationManager) app.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The found notice is posted under notification id 2.
        app.until(() -> shadowOf(nm).getNotification(2) != null);
        Notification notice = shadowOf(nm).getNotification(2);
        String text = app.app.getString(R.string.your_track_is_found_by_others_at, "Keys", time);
        assertEquals(text, notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(BluetoothLeService.CHANNEL_NET_SEARCH_ID, notice.getChannelId());
        // The saved latitude is the one the other account reported, 48.2.
        assertEquals(48.2, app.prefs.getLastLostLocation(LostApp.TRACKER).getLatitude(), 1e-5);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.listview);
        // Row 0 is the only saved device, the tracker, and it shows the found-at text.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(main.getString(R.string.found_at),
                ((TextView) row.findViewById(R.id.lastTimeAndLocation)).getText().toString());

        // The intent inside the notice's PendingIntent, used as it is to start
        // FoundByOthersActivity, as a tap would.
        Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
        FoundByOthersActivity screen = Robolectric.buildActivity(FoundByOthersActivity.class, tap).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text, shadowOf(dialog).getMessage().toString());
        // Confirming the dialog opens the map for the tracker and finishes the found screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle(1);
        assertMapOpened(shadowOf(screen).getNextStartedActivity(), LostApp.TRACKER);
        assertTrue(screen.isFinishing());
    }

    /** Both devices are found in one query: the notice left showing opens the device it names. */
    @Test
    public void theNoticeLeftShowingOpensTheDeviceItNames() throws Exception {
        TestEnv.loginUser("finder@example.com", "secret2");
        // One report names both devices, so one query finds both.
        new ReportUnkownTrackLocationCommand(app.app, new ArrayList<>(java.util.Arrays.asList(LostApp.TRACKER, LostApp.LOCK)),
                LostApp.fix(48.2, 11.6), Utils.convertTimeStrToLongTime(time)).execTask();
        TestEnv.loginUser(LostApp.OWNER, "secret1");
        app.addDevice(LostApp.TRACKER, "Keys", true);
        app.addDevice(LostApp.LOCK, "Door", true);
        app.prefs.saveDeclareLost(LostApp.TRACKER, true);
        app.prefs.saveDeclareLost(LostApp.LOCK, true);

        app.startService();
        // -1 means no found time is stored; this waits until the query has stored one for each
        // device.
        app.until(() -> app.prefs.getLastTimeFoundByOthers(LostApp.TRACKER) != -1
                && app.prefs.getLastTimeFoundByOthers(LostApp.LOCK) != -1);
        // Only the notification under id 2 is read, and which device it names depends on the order
        // in which the query handled them. The expected name is therefore picked from the address
        // in its intent: Door for the lock, Keys otherwise.
        Notification notice = shadowOf((NotificationManager) app.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
        String mac = shadowOf(notice.contentIntent).getSavedIntent().getStringExtra(FoundByOthersActivity.EXTRA_TRACK_ADDRESS);
        assertEquals(app.app.getString(R.string.your_track_is_found_by_others_at, LostApp.LOCK.equals(mac) ? "Door" : "Keys", time),
                notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** The launcher opened with a found message's extras (adb or a tapped push) hands them to the service. */
    @Test
    public void launcherHandsFoundExtrasToTheService() throws Exception {
        app.addDevice(LostApp.TRACKER, "Keys", true);
        app.prefs.saveDeclareLost(LostApp.TRACKER, true);
        app.startService();
        app.app.getSharedPreferences("count", Context.MODE_PRIVATE).edit().putString("lastVersion", "5.0").commit();

        // Extras as adb or a tapped push would give them, with longitude 11.6 and latitude 48.2.
        Robolectric.buildActivity(LauncherActivity.class, new Intent(app.app, LauncherActivity.class)
                .putExtra("msgtype", "found").putExtra("M", LostApp.TRACKER).putExtra("T", time)
                .putExtra("L", "11.6").putExtra("A", "48.2")).setup();
        app.idle(2);

        // The stored found time is the T literal parsed back to milliseconds.
        assertEquals(Utils.convertTimeStrToLongTime(time), app.prefs.getLastTimeFoundByOthers(LostApp.TRACKER));
        assertEquals(11.6, app.prefs.getLastLostLocation(LostApp.TRACKER).getLongitude(), 1e-5);
    }
}
