/*
 * Checks the tracker's ring tone screen: picking a tone, sending it to the tracker in parts,
 * ringing the tracker afterwards, and releasing the preview players. setUp stores tracker version
 * 1 and capability value 0x08 before opening the tracker's main screen, then follows its ring tone
 * row to RingToneSelActivity. pickRow picks a row by building that row's view from the list
 * adapter and clicking its radio button. player reads the adapter's private preview player by
 * reflection, so it is called after each pick.
 */
package com.mivevex.app3.device;

import static com.mivevex.app3.device.Devices.TRACKER;
import static com.mivevex.app3.device.Devices.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.widget.Button;
import android.widget.ListView;

import com.mivevex.app3.R;
import com.mivevex.app3.activity.RingToneSelActivity;
import com.mivevex.app3.activity.TrackRMainActivity;
import com.mivevex.app3.adapter.RingToneAdapter;
import com.mivevex.app3.service.UUID;
import com.mivevex.app3.util.UploadDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;

/** Ring tone download to the tracker (J30), from its settings page. */
@RunWith(RobolectricTestRunner.class)
public class RingToneTest {
    private Devices d;
    private RingToneSelActivity screen;

    @Before
    public void setUp() throws Exception {
        d = Devices.start();
        d.prefs.saveTrackVersion(TRACKER, 1);   // told by the tracker at pairing; tones need version 1
        // Both values are set before the main screen opens, since the screen is built from them
        // when created.
        d.trackerCapabilities(0x08);
        TrackRMainActivity main = Devices.open(TrackRMainActivity.class, TRACKER).get();
        main.findViewById(R.id.track_ring_tone_rly).performClick();
        screen = Devices.next(main, RingToneSelActivity.class);
    }

    @After
    public void tearDown() {
        d.stop();
    }

    @Test
    public void chosenToneIsSentToTheTrackerInPartsAndThenRung() {
        Button download = screen.findViewById(R.id.downloadTone);
        // Download stays disabled until a tone row is picked.
        assertFalse(download.isEnabled());
        pickRow(1);                             // "wish"
        assertTrue(download.isEnabled());

        download.performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof UploadDialog && progress.isShowing());
        // The upload dialog shows while the parts are written and must be gone after idling.
        idle(2);
        // 7 notes of 4 bytes: a 19-byte part (MTU 23) and a last one of 9
        byte[] last = d.tracker.lastWrite(UUID.CHARACTERISTIC_CUSTOM_VERIFIED);
        // The asserted last write is 10 bytes led by 0x52, one byte more than the 9 note bytes it
        // carries.
        assertEquals(0x52, last[0]);
        assertEquals(10, last.length);
        assertFalse(progress.isShowing());
        // The stored music id equals the picked row, 1.
        assertEquals(1, d.prefs.getDeviceMusicID(TRACKER));

        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.music_update_end_title), shadowOf(done).getTitle().toString());
        // Confirming the end dialog rings the tracker, which writes alert level 2.
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
        assertArrayEquals(new byte[] {2},
                d.tracker.lastWrite(UUID.IMMEDIATE_ALERT_SERVICE_UUID, UUID.CHARACTERISTIC_ALERT_LEVEL_UUID));
    }

    /** A preview is released when another tone replaces it, playing or finished, and when stopped. */
    @Test
    public void previewPlayersAreReleased() throws Exception {
        pickRow(1);
        // Fetched right after each pick, because the adapter's field then refers to that tone's
        // player.
        MediaPlayer playing = player();
        pickRow(2);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
        MediaPlayer finished = player();
        // Idling 61 lets the second preview end on its own before the third row replaces it, so a
        // finished player's release is checked too.
        idle(61);
        pickRow(3);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(finished).getState());
        MediaPlayer last = player();
        ((RingToneAdapter) ((ListView) screen.findViewById(R.id.ringToneListView)).getAdapter()).stopMusic();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(last).getState());
    }

    /**
     * Reads the adapter's private mediaPlayer field; renaming that field makes getDeclaredField
     * throw NoSuchFieldException.
     */
    private MediaPlayer player() throws Exception {
        Field field = RingToneAdapter.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(((ListView) screen.findViewById(R.id.ringToneListView)).getAdapter());
    }

    private void pickRow(int row) {
        ListView list = screen.findViewById(R.id.ringToneListView);
        // getView with a null convertView builds a fresh row for the index, and clicking its radio
        // button picks that tone.
        list.getAdapter().getView(row, null, list).findViewById(R.id.radio_sound_btn).performClick();
        idle(1);
    }
}
