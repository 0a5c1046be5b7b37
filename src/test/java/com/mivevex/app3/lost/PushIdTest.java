/*
 * Robolectric test of the push id. Launching LauncherActivity stores the Firebase installation id
 * in PrefsManager. A logout data message received while a lock screen is open then leads to a
 * keepalive request that carries that id as pushid, and two seconds later the owner's login is
 * still valid.
 */
package com.mivevex.app3.lost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.mivevex.app3.activity.LauncherActivity;
import com.mivevex.app3.activity.LockMainActivity;
import com.mivevex.app3.receiver.FcmPushMsgRcvr;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PushIdTest {

    private LostApp app;

    @Before
    public void setUp() throws Exception {
        app = new LostApp();
    }

    @After
    public void tearDown() {
        app.server.stop();
    }

    /** The launch saves the installation id; a "logout" push sends it with a keep-alive, and the server keeps the login. */
    @Test
    public void launchSavesThePushIdWhichTheKeepAliveOfALogoutPushSends() throws Exception {
        app.app.getSharedPreferences("count", Context.MODE_PRIVATE).edit().putString("lastVersion", "5.0").commit();
        Robolectric.buildActivity(LauncherActivity.class).setup();
        app.idle(1);
        // The installation id as FirebaseInstallations gives it, to be compared with what the
        // launch saved.
        String id = FirebaseInstallations.getInstance().getId().getResult();
        assertEquals(id, app.prefs.getPushUserChannID());

        app.addDevice(LostApp.LOCK, "Door", true);
        app.startService();
        app.open(LockMainActivity.class, LostApp.LOCK);
        Robolectric.buildService(FcmPushMsgRcvr.class).create().get()
                .onMessageReceived(new RemoteMessage(Collections.singletonMap("msgtype", "logout")));
        // Polls until the server has logged a keepalive request.
        app.until(() -> app.server.lastRequest("keepalive") != null);
        assertEquals(id, app.server.lastRequest("keepalive").getString("pushid"));
        app.idle(2);
        // After the keepalive, the stored login still counts as valid.
        assertTrue(app.prefs.validUserLog());
    }
}
