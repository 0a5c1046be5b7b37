/*
 * Robolectric tests of alert sounds on a fresh MainApp, stopped after each test. The first test
 * picks a tone, an alert duration and vibration on the sound screen opened from settings, and
 * checks the saved preferences, the player and the screen. The second test calls the shared
 * AlertPlayer twice in a row. It checks that the first media player ends, one tone plays, and the
 * music volume returns to its earlier value.
 */
package com.mivevex.app3.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivevex.app3.R;
import com.mivevex.app3.activity.SoundSelActivity;
import com.mivevex.app3.service.AlertPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlertSoundTest {

    private MainApp app;

    @Before
    public void setUp() throws Exception {
        app = new MainApp();
        // Every media source is reported as 5000 ms long with no preparation delay, so players are
        // ready as soon as the looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void choosesAToneThatPlaysThenADurationThenVibrationOnly() {
        SoundSelActivity screen = app.openFromSettings(R.id.rluser_alert_tone, SoundSelActivity.class);

        ListView tones = screen.findViewById(R.id.soundListView);
        // Clicks the radio button in a row built straight from the adapter: the third tone, index
        // 2.
        tones.getAdapter().getView(2, null, tones).findViewById(R.id.radio_sound_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, app.prefs().getAlertToneIndex());
        assertTrue(AlertPlayer.singleInstance(screen).isPlaying());

        screen.findViewById(R.id.durationRly).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // The third duration item, index 2, is saved as 10 seconds and shown as 10 followed by the
        // seconds label.
        picker.getListView().setItemChecked(2, true);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10, app.prefs().getAlertTime());
        assertEquals("10" + screen.getString(R.string.alarttime_second),
                ((TextView) screen.findViewById(R.id.selectDuration)).getText().toString());

        screen.findViewById(R.id.vibrationCheckBox).performClick();
        assertTrue(app.prefs().getVibrationNtf());
        // With vibration on, the tone list is hidden.
        assertEquals(View.GONE, tones.getVisibility());
    }

    /** Two alerts at once: the first player is let go, one tone plays, and the user's volume comes back. */
    @Test
    public void twoAlertsAtOncePlayOneToneAndPutTheVolumeBack() {
        AudioManager audio = app.app.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records each player's shadow in creation order, so index 0 is the first alert's player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        AlertPlayer alert = AlertPlayer.singleInstance(app.app);
        alert.playAlertSound(2, "Breeze");
        alert.playAlertSound(2, "Breeze");
        shadowOf(Looper.getMainLooper()).idle();
        // The first player is in END, the state after it is released.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertTrue(alert.isPlaying());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Three seconds on, the music stream is back at the 3 set before the alerts.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
