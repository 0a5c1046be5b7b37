/*
 * Receives Firebase Cloud Messaging messages and turns their data payloads into app broadcasts,
 * chosen by the "msgtype" value. A "found" message carries a MAC, a time, a longitude and a
 * latitude, and is passed to sendTrackFound2BlueSrv, which parses them and broadcasts a found
 * notice. A "scan" message broadcasts a scan request for one MAC. A "logout" message sets a static
 * flag and broadcasts a logout request. Notification payloads are only logged, and other message
 * types are ignored.
 */
package com.mivevex.app3.receiver;

import android.content.Context;
import android.content.Intent;

import com.mivevex.app3.util.TrackLog;
import com.mivevex.app3.util.Utils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class FcmPushMsgRcvr extends FirebaseMessagingService {
    public static final String LOG_TAG = "FcmMessagingService";

    public static final String MSG_TRACK_USR_LOGOUT = "logout";
    public static final String MSG_TRACK_FOUND_BY_OTHER = "found";
    public static final String MSG_TRACK_START_SCAN = "scan";


    /**
     * Set to true when a logout push arrives; nothing in this class clears it.
     */
    public static boolean msRcvLogoutPushMsg = false;

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            TrackLog.d(LOG_TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            TrackLog.e(LOG_TAG, "Message data payload: " + remoteMessage.getData());
            try {
                // The data map's keys and values become the JSON object's string fields.
                JSONObject jsonResult = new JSONObject(remoteMessage.getData());
                // A payload with no "msgtype", or a null one, is dropped without a broadcast.
                if (jsonResult.isNull("msgtype")) {
                    return;
                }
                String msgType = jsonResult.getString("msgtype");
                //track found by another user
                if (msgType.equals(MSG_TRACK_FOUND_BY_OTHER)) {
                    // Only "M" is checked. A missing "T", "L" or "A" makes getString throw, and
                    // the catch below drops the message.
                    if (!jsonResult.isNull("M")) {
                        String macString = jsonResult.getString("M");
                        String timeStr = jsonResult.getString("T");
                        // "L" holds the longitude and "A" the latitude, matching the argument
                        // order of sendTrackFound2BlueSrv.
                        String lognStr = jsonResult.getString("L");
                        String latiStr = jsonResult.getString("A");
                        TrackLog.e(LOG_TAG, "Rcv found push message for mac:" + macString);
                        sendTrackFound2BlueSrv(this, macString, lognStr, latiStr, timeStr);
                    }
                }
                //remote start mac's scan
                else if (msgType.equals(MSG_TRACK_START_SCAN)) {
                    // A scan message without "M" throws here and is dropped by the catch.
                    String macString = jsonResult.getString("M");
                    Intent intent = new Intent("com.mivevex.app.ACTION_RCV_SCAN_OTH_TRACK_NTF");
                    intent.putExtra("EXTRA_KEY_BLUETOOTH_ADDRESS", macString);
                    sendBroadcast(intent);
                    TrackLog.e(LOG_TAG, "Start scan for mac:" + macString);
                }
                //server asks this login to log out
                else if (msgType.equals(MSG_TRACK_USR_LOGOUT)) {
                    msRcvLogoutPushMsg = true;
                    Intent intent = new Intent("ACTION_NEED_LOGOUT_WITH_OLD");
                    intent.putExtra("LOGOUT_PARA", true);
                    sendBroadcast(intent);
                    TrackLog.e(LOG_TAG, "Receive logout message from Srv");
                }

            } catch (JSONException e) {
                // Parse failures are only logged, so the sender gets no sign that the message was
                // lost.
                TrackLog.e(LOG_TAG, "Parse error");
            }
        }

    }

    public static void sendTrackFound2BlueSrv(Context ctx, String macString, String log, String lati, String strTime) {
        // Any missing field drops the notice before a broadcast is built.
        if (macString == null || log == null || lati == null || strTime == null) return;

        Intent intent = new Intent("com.mivevex.app.ACTION_RCV_OTH_FOUND_NTF");
        TrackLog.v(LOG_TAG, macString + "receive found notify, log:" + log + "lat:" + lati + "," + strTime);
        // Longitude and latitude are parsed as floats; a message with a non-numeric one is dropped.
        float longtitude, latitude;
        try {
            longtitude = Float.parseFloat(log);
            latitude = Float.parseFloat(lati);
        } catch (NumberFormatException e) {
            return;
        }
        if (strTime == null) {
            return;
        }
        // The time string is turned into a long by Utils and sent in EXTRA_DATA.
        long time = Utils.convertTimeStrToLongTime(strTime);
        intent.putExtra("EXTRA_KEY_BLUETOOTH_ADDRESS", macString);
        // The coordinates go as float extras. For example, "121.5" and "31.2" become 121.5f in
        // EXTRA_DATA1 and 31.2f in EXTRA_DATA2.
        intent.putExtra("com.mivevex.bluetooth.le.EXTRA_DATA1", longtitude);
        intent.putExtra("com.mivevex.bluetooth.le.EXTRA_DATA2", latitude);
        intent.putExtra("com.mivevex.bluetooth.le.EXTRA_DATA", time);

        ctx.sendBroadcast(intent);
    }

}
