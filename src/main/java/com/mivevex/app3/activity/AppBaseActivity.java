package com.mivevex.app3.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.mivevex.app3.util.wheelview.AppBackgroundRecord;

/**
 * Base of every screen: applies the window style chosen by the subclass before super.onCreate,
 * and records the screen in AppBackgroundRecord while it is started, so the service knows
 * whether the app is in front.
 */
public class AppBaseActivity extends FragmentActivity {

    public enum ActivityStyle {
        NormalMode,
        FullScreenMode
    }

    protected ActivityStyle mActivityStyle = ActivityStyle.NormalMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (mActivityStyle == ActivityStyle.FullScreenMode) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppBackgroundRecord.shareInstance(this).pushForeground(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppBackgroundRecord.shareInstance(this).popForeground(this);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        AppBackgroundRecord.shareInstance(this).OnUserInteraction();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
