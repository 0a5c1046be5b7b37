/*
 * Stand-in for Firebase Cloud Messaging (firebase-messaging): messages come from Google's servers
 * through the Google Play services app, neither of which can run here. Tests build one from its data.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> mData;
    private final Notification mNotification;

    /** A data message. */
    public RemoteMessage(Map<String, String> data) {
        this(data, null);
    }

    /** A message with a notification body too (null for none). */
    public RemoteMessage(Map<String, String> data, String notificationBody) {
        mData = data;
        mNotification = notificationBody == null ? null : new Notification(notificationBody);
    }

    public Map<String, String> getData() {
        return mData;
    }

    public Notification getNotification() {
        return mNotification;
    }

    public static class Notification {
        private final String mBody;

        Notification(String body) {
            mBody = body;
        }

        public String getBody() {
            return mBody;
        }
    }
}
