/*
 * Checks the notifications the Bluetooth service posts. Deleting one must remove only that
 * notification and silence the alert sound. Tapping one must bring MainActivity back to its device
 * list page. Notifications are read by id from Robolectric's shadow NotificationManager, and their
 * pending intents are fired or unpacked to act as the user would.
 */
package com.mivevex.app3.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import com.mivevex.app3.R;
import com.mivevex.app3.activity.MainActivity;
import com.mivevex.app3.service.AlertPlayer;
import com.mivevex.app3.service.BluetoothLeService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private static final int DISCONNECTED = BluetoothLeService.NOTIFICATION_ID_TRACK_DISCONNECTED;
    private static final int KEYPRESS = BluetoothLeService.NOTIFICATION_ID_TRACK_KEYPRESS;

    private MainApp app;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        app = new MainApp();
        notifications = app.app.getSystemService(NotificationManager.class);
        // Every media source is reported as 60 seconds long, so the alert sound is still playing
        // when it is checked.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void deletingANotificationCancelsItAndStopsTheAlertSound() throws Exception {
        app.start(null);
        AlertPlayer player = AlertPlayer.singleInstance(app.app);
        // The sound starts before any notification is posted, so only the delete intent can stop
        // it.
        player.playAlertSound(30, "Breeze");
        app.service.pushNotification("keys is out of range", DISCONNECTED);
        app.service.pushNotification("keys was pressed", KEYPRESS);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        Notification posted = shadowOf(notifications).getNotification(KEYPRESS);
        assertEquals(BluetoothLeService.CHANNEL_APP_NTF_ID, posted.getChannelId());

        // Sending the delete intent acts as the user dismissing the notification.
        posted.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(notifications).getNotification(KEYPRESS));
        // The other notification stays posted, because deletion cancels only its own id.
        assertNotNull(shadowOf(notifications).getNotification(DISCONNECTED));
        assertFalse(player.isPlaying());
    }

    @Test
    public void tappingANotificationShowsTheDeviceList() {
        MainActivity activity = app.start(null);
        // Moving to the profile page first makes the return to page 0 observable.
        activity.findViewById(R.id.user_profile).performClick();
        app.service.pushNotification("keys is out of range", DISCONNECTED);

        Intent tap = shadowOf(shadowOf(notifications).getNotification(DISCONNECTED).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // newIntent delivers the tap to the running activity instead of starting another one.
        app.controller.newIntent(tap);

        assertEquals(0, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
    }
}
