/*
 * Stand-in for Firebase installations (firebase-installations): the id is registered with Google's
 * Firebase servers, which cannot be reached here. This one makes an id once and keeps it in the
 * app's SharedPreferences.
 */
package com.google.firebase.installations;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstallations {
    private static final String PREFS = "com.google.firebase.installations";
    private static final String KEY_ID = "fid";
    private static FirebaseInstallations sInstance;

    private final Context mContext;

    private FirebaseInstallations(Context context) {
        mContext = context;
    }

    /** The real one gets the app from FirebaseApp, set up by a content provider; this asks ActivityThread. */
    public static synchronized FirebaseInstallations getInstance() {
        if (sInstance == null) {
            try {
                Context app = (Context) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
                sInstance = new FirebaseInstallations(app);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return sInstance;
    }

    public Task<String> getId() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_ID, id).apply();
        }
        return Tasks.forResult(id);
    }
}
