/*
 * Stand-in for Firebase Cloud Messaging (firebase-messaging): messages come from Google's servers
 * through the Google Play services app, neither of which can run here. Tests hand a RemoteMessage
 * to onMessageReceived themselves.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
