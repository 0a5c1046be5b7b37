/*
 * Tracks which activities are registered as in the foreground and broadcasts app-wide intents when
 * the app leaves the foreground, returns to it, or sees user interaction. Activities call
 * pushForeground and popForeground. A pop posts a delayed handler message, and the background
 * intent goes out only if the record is still empty when it arrives. The next push after that
 * sends the foreground intent. One shared instance holds the application context for all
 * broadcasts.
 */
package com.mivevex.app3.util.wheelview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;

public class AppBackgroundRecord {
    public static final String LOG_TAG = "AppBackgroundRecord";


    public static final String ACTION_ENTER_FORE_GROUND = "com.mivevex.le.AppBackgroundRecord.ACTION_ENTER_FORE_GROUND";
    public static final String ACTION_ENTER_BACK_GROUND = "com.mivevex.le.AppBackgroundRecord.ACTION_ENTER_BACK_GROUND";

    public static final String ACTION_ON_USER_INTERACTION = "com.mivevex.le.AppBackgroundRecord.ACTION_ON_USER_INTERACTION";


    /**
     * Shared instance, created on the first shareInstance call and reused after that.
     */
    public static AppBackgroundRecord mAppBackRecord = null;

    /**
     * Keys are activities currently pushed; the value is always true, and an empty map means
     * background.
     */
    private HashMap<Context, Boolean> mActivityRecord;
    Activity mTopContext;
    Context mAppContext;
    Handler mHandler;
    /**
     * Set only after a background broadcast, so a return to the foreground is broadcast once.
     */
    boolean mIsAppInBackground;
    private static final int MIN_INTERACTION_MSG_TIME = 3000;     //ms
    private long mLastInteraction;

    public static final int MSG_RUN_LOOP_TIMEOUT = 0xc9;

    class SrvMsgHandler extends Handler {
        public void handleMessage(Message message) {
            switch (message.what) {
                case MSG_RUN_LOOP_TIMEOUT:
                    // Rechecked at timeout because an activity may have been pushed during the
                    // delay.
                    if (isAppInBackGround()) {
                        mIsAppInBackground = true;
                        Intent intentEnterBackground = new Intent(ACTION_ENTER_BACK_GROUND);
                        mAppContext.sendBroadcast(intentEnterBackground);
                    }
                break;
            }
        }
    }

    public static AppBackgroundRecord shareInstance(Context context) {
        if (null == mAppBackRecord) {
            // The application context is stored in place of the caller's activity.
            Context appContext = context.getApplicationContext();
            mAppBackRecord = new AppBackgroundRecord(appContext);
        }

        return mAppBackRecord;
    }

    private AppBackgroundRecord(Context context) {
        mActivityRecord = new HashMap<Context, Boolean>(10);
        mTopContext = null;
        mAppContext = null;

        mHandler = new SrvMsgHandler();
        mIsAppInBackground = false;
        mLastInteraction = 0;

        mAppContext = context;
    }

    synchronized  public void pushForeground(Activity context) {
        if (null == context)
            return;

        Boolean nFg = mActivityRecord.get(context);

        // A duplicate push is logged and ignored and sends no foreground broadcast.
        if (null != nFg) {
            Log.e(LOG_TAG, String.format("PushStatus error that context in already in stack(context:%s)", context.toString()));
            return;
        }

        mActivityRecord.put(context, true);

        mTopContext = context;
        if (mIsAppInBackground) {
            Intent intentEnterForeground = new Intent(ACTION_ENTER_FORE_GROUND);
            mAppContext.sendBroadcast(intentEnterForeground);
            mIsAppInBackground = false;
        }


    }

    synchronized  public void popForeground(Context context) {
        Boolean nFg = mActivityRecord.get(context);

        if (null == nFg) {
            Log.e(LOG_TAG, String.format("PushStatus error that context in not in stack(CenteralState:%s)", context.toString()));
            return;
        }

        mActivityRecord.remove(context);

        // Popping an activity that is not the top one leaves mTopContext unchanged.
        if (context == mTopContext) {
            mTopContext = null;
        }

        // If A pops and B pushes within 300 ms, the record holds one entry at timeout and no
        // background broadcast is sent.
        mHandler.sendEmptyMessageDelayed(MSG_RUN_LOOP_TIMEOUT, 300);
    }

    synchronized public boolean isActivityInTop(Class c) {
        return (null != mTopContext && mTopContext.getClass() == c);
    }

    public void OnUserInteraction() {
        long cur = System.currentTimeMillis();
        // mLastInteraction starts at 0, so the first call broadcasts. With calls at t=1000, 3500
        // and 4001, the second is skipped (2500 ms gap) and the third broadcasts.
        if (cur - mLastInteraction > MIN_INTERACTION_MSG_TIME) {
            mLastInteraction = cur;
            Intent intentUserInteraction = new Intent(ACTION_ON_USER_INTERACTION);
            mAppContext.sendBroadcast(intentUserInteraction);
        }
    }

    public boolean isAppInBackGround() { return (mActivityRecord.size() == 0); }
    public Activity getTopContext() {return mTopContext;}
}
