/*
 * Records the application context at startup, installs the crash handler, and starts the BLE
 * service at most once while its started flag stays set. startBindBleServices is the entry point
 * for activities: it starts the service if the flag is clear, then always binds the caller's
 * ServiceConnection. getBleServiceType picks between a foreground start and a plain start from the
 * background-running preference. mBleSrvStart is the state shared by these calls, and
 * setBleServiceStop clears it so that the next call starts the service again.
 */
package com.mivevex.app3;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import com.mivevex.app3.prefs.PrefsManager;
import com.mivevex.app3.service.BluetoothLeService;
import com.mivevex.app3.util.CrashHandler;
import com.mivevex.app3.util.TrackLog;
import com.mivevex.app3.util.Utils;

public class TrackRApplication extends Application {

    public static final int DEF_CUSTOMER_ID = 1;
    public static int CUSTOMER_ID = DEF_CUSTOMER_ID;
    private static final String LOG_TAG = "Application";
    public static boolean mAppFirstRun = false;
    private static Context mAppContext = null;

    public static int SRV_TYPE_INIT = 0;
    public static int SRV_TYPE_FORGROUND = 1;
    public static int SRV_TYPE_DEFAULT = 2;


    //lowest compitable version before current version
    public static double COMPITABLE_MIN_OLD_VER = 4.0f;


    private BluetoothLeService mBluetoothLeService;
    private boolean mBleSrvStart = false;
    public int mCurrentServiceType = SRV_TYPE_INIT;

    public static  Context getAppContext() {
        return mAppContext;
    }

    /**
     * Reads the preference on every call and caches the result in mCurrentServiceType, so it holds
     * SRV_TYPE_INIT (0) only until the first call; for example, background running allowed gives
     * 1, and not allowed gives 2.
     */
    public int getBleServiceType() {
        PrefsManager prefs = PrefsManager.singleInstance(getAppContext());

        if(prefs.isAllowedBkgRunning()) {
            mCurrentServiceType = SRV_TYPE_FORGROUND;
        } else {
            mCurrentServiceType = SRV_TYPE_DEFAULT;
        }
        return mCurrentServiceType;
    }

    public boolean isBleServiceStart() {
        return mBleSrvStart;
    }

    public void setBleServiceStop() {
        mBleSrvStart = false;
    }

    /**
     * The flag guard makes repeated calls do nothing until setBleServiceStop clears it; the flag
     * is set only after the start call has returned.
     */
    public void startBleService() {
        if(mBleSrvStart == false) {
            Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
            // Uses startForegroundService only when the preference gives SRV_TYPE_FORGROUND and
            // Utils.isOPhone() is true; every other case uses startService.
            if(getBleServiceType() == SRV_TYPE_FORGROUND && Utils.isOPhone()) {
                startForegroundService(gattServiceIntent);
            } else {
                startService(gattServiceIntent);
            }
            TrackLog.v(LOG_TAG, "application start global ble service");
            mBleSrvStart = true;
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // getAppContext returns null until this line runs, so getBleServiceType's preference
        // lookup needs onCreate to have finished first.
        mAppContext = getApplicationContext();
        CrashHandler.getInstance().init(mAppContext);
    }



    public static void startBindBleServices(Context context, ServiceConnection serviceConnection) {
        // The cast requires the context's application object to be this class, or it throws
        // ClassCastException.
        final TrackRApplication app = (TrackRApplication)context.getApplicationContext();
        if(app != null && app.isBleServiceStart() == false) {
            app.startBleService();
        } else {
            TrackLog.v(LOG_TAG, "application start only bind ble service.");
        }
        // The bind happens on both branches, so the caller's connection is always bound;
        // BIND_AUTO_CREATE creates the service if it is not running.
        Intent gattServiceIntent = new Intent(context, BluetoothLeService.class);
        context.bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
    }
}
