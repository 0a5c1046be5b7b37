/*
 * Tests the tracker details screen reached from the tracker's main screen, against the stub
 * tracker, the server and the BLE service set up by Devices. openDetails presses the details
 * button, builds the screen the main one started, and pauses the main screen as if it were
 * covered. confirm accepts the latest dialog and lets three seconds pass. The moving-record tests
 * page through records the stub tracker kept and trigger refreshes, and one of them runs with the
 * service made unbindable.
 */
package com.mivevex.app3.device;

import static com.mivevex.app3.device.Devices.TRACKER;
import static com.mivevex.app3.device.Devices.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mivevex.app3.R;
import com.mivevex.app3.TestEnv;
import com.mivevex.app3.activity.TrackDetailsActivity;
import com.mivevex.app3.activity.TrackRMainActivity;
import com.mivevex.app3.activity.ViewMovingRecordActivity;
import com.mivevex.app3.service.TIBLEPerperal;
import com.mivevex.app3.service.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;

/** Tracker details reached from its main screen: turn off (J25), unbind (J26), moving records (J34). */
@RunWith(RobolectricTestRunner.class)
public class DetailsTest {
    private Devices d;
    /**
     * Opened for every test. Tests resume it later to see how it reacts to what was done in the
     * details screen.
     */
    private ActivityController<TrackRMainActivity> main;

    @Before
    public void setUp() throws Exception {
        d = Devices.start();
        main = Devices.open(TrackRMainActivity.class, TRACKER);
    }

    @After
    public void tearDown() {
        d.stop();
    }

    private TrackDetailsActivity openDetails() {
        main.get().findViewById(R.id.moreDetails).performClick();
        TrackDetailsActivity details = Devices.next(main.get(), TrackDetailsActivity.class);
        // Paused as if covered by the details screen. Resuming it later shows its reaction.
        main.pause();
        return details;
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(3);
    }

    @Test
    public void turningTheTrackerOffClosesItsLinkAndCoversItsScreen() {
        TrackDetailsActivity details = openDetails();
        details.findViewById(R.id.rly_turnoff_itrack).performClick();
        confirm();

        // Turning the tracker off writes 3 to the link-loss alert level and marks the tracker
        // closed both in the store and in the service.
        assertArrayEquals(new byte[] {3}, d.tracker.lastWrite(UUID.LINK_LOSS_SERVICE_UUID, UUID.CHARACTERISTIC_ALERT_LEVEL_UUID));
        assertTrue(d.prefs.isClosedTrack(TRACKER));
        assertEquals(TIBLEPerperal.EUser_Track_Closed, d.service.getTrackStatus(TRACKER));
        main.resume();
        idle(1);
        // On resume, the main screen shows its overlay text for the closed tracker.
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.overlayText).getVisibility());
    }

    @Test
    public void unbindingRemovesTheTrackerEverywhereAndClosesItsScreens() throws Exception {
        TrackDetailsActivity details = openDetails();
        details.findViewById(R.id.track_unbind).performClick();
        confirm();

        assertEquals(details.getString(R.string.unbind_successfully), ShadowToast.getTextOfLatestToast());
        // The details screen returns result code 1 after an unbind, and the main screen must then
        // finish itself when it resumes.
        assertEquals(1, shadowOf(details).getResultCode());
        assertTrue(details.isFinishing());
        assertNull(d.prefs.getTrack(TRACKER));
        // The local entry is gone at once, but the server removal completes asynchronously, so the
        // test waits for it.
        TestEnv.waitFor(() -> !d.server.devices(Devices.EMAIL).containsKey(TRACKER));
        main.resume();
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void movingRecordsAreReadPageByPageWithMoreOnPullUpAndAgainOnSwipe() throws Exception {
        for (int i = 0; i < 14; i++) {
            d.tracker.moved(1000 + 60 * i);     // kept by the tracker, 4 a page
        }
        d.trackerCapabilities(0x01);
        TrackDetailsActivity details = openDetails();
        Devices.tap(details.findViewById(R.id.track_move_alert_rcd_checkbox));
        // The record switch sets bit 0 of the moving-enable value, separate from bit 1, which the
        // moving alert uses.
        assertEquals(0x01, d.tracker.lastWrite(UUID.CHARACTERISTIC_MOVING_ENABLE_UUID)[0] & 0x01);
        details.findViewById(R.id.rly_moveing_history).performClick();
        ViewMovingRecordActivity records = Devices.next(details, ViewMovingRecordActivity.class);
        ListView list = records.findViewById(R.id.lstMovingRcd);

        // pages 0 to 2; the first record only anchors the tracker's clock
        assertEquals(11, list.getAdapter().getCount() - list.getFooterViewsCount());
        // newest first, none in the future
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Starting from now means the first record must lie in the past, and each later item must
        // be strictly older than the one before it.
        long previous = System.currentTimeMillis();
        for (int i = 0; i < 11; i++) {
            // Adapter items are the formatted record times, parsed back with the same pattern.
            long time = format.parse((String) list.getAdapter().getItem(i)).getTime();
            assertTrue(time < previous);
            previous = time;
        }
        // Reporting every item as visible from position 0 puts the list at its bottom. The idle
        // scroll state that follows starts loading the next page.
        records.onScroll(list, 0, list.getCount(), list.getCount());
        records.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        idle(1);
        // Page 3 holds the last 2 of the 14 records, so 11 + 2 = 13, and the footer reports that
        // all records were read.
        assertEquals(13, list.getAdapter().getCount() - list.getFooterViewsCount());
        assertEquals(records.getString(R.string.load_data_from_itrack_cmp),
                Devices.text(records, R.id.pulListViewFooter_notLoadingLabel));

        d.tracker.moved(2000);                  // a live move goes on top
        idle(1);
        // The live move raises the count from 13 to 14 without any page read.
        assertEquals(14, list.getAdapter().getCount() - list.getFooterViewsCount());

        refresh(records);
        // The refresh rereads pages 0 to 2 only, so the count goes back to 11.
        assertEquals(11, list.getAdapter().getCount() - list.getFooterViewsCount());

        // Back is sent as a down event and an up event, and the screen must be finishing
        // afterwards.
        records.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        records.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(records.isFinishing());
    }

    /** Before the service binds, a pull to refresh reads nothing; the volume keys keep working. */
    @Test
    public void movingRecordsScreenWithoutTheService() throws Exception {
        // Must come before the screen opens, because only screens opened afterwards are denied the
        // service.
        Devices.withoutTheService();
        ViewMovingRecordActivity records = Devices.open(ViewMovingRecordActivity.class, TRACKER).get();
        refresh(records);
        ListView list = records.findViewById(R.id.lstMovingRcd);
        assertEquals(0, list.getAdapter().getCount() - list.getFooterViewsCount());
        // false means the screen does not consume volume-up and leaves it to default handling.
        assertFalse(records.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    }

    private static void refresh(ViewMovingRecordActivity records) throws Exception {
        // SwipeRefreshLayout offers no public way to read its listener. Reading the private field
        // lets the test call the refresh handler directly without simulating a swipe.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(records.findViewById(R.id.swipe_container))).onRefresh();
        // Two seconds let any read started by the refresh complete.
        idle(2);
    }
}
