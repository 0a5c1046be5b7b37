/*
 * Clears a notification and may silence the alert sound when a broadcast arrives. If the intent
 * carries an integer "type" extra, that value is used as the notification id to cancel. If the
 * action is "notification_cancelled", the shared AlertPlayer is stopped when it is playing.
 */
package com.mivevex.app3.service;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationCancelReceiver extends BroadcastReceiver {
    public static final String NTF_TYPE = "type";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The default of -1 marks a missing extra, so no notification is cancelled in that case.
        int ntfType = intent.getIntExtra(NTF_TYPE, -1);

        if (ntfType != -1) {
            NotificationManager mgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mgr != null) {
                mgr.cancel(ntfType);
            }
        }

        // This check is separate from the one above, so one broadcast can both cancel a
        // notification and stop the sound.
        if (action != null && action.equals("notification_cancelled")) {
            AlertPlayer sharedInstance = AlertPlayer.singleInstance(context);
            if (sharedInstance.isPlaying()) {
                sharedInstance.stopPlay();
            }
        }
    }
}
