package com.mivevex.app3.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.mivevex.app3.R;
import com.mivevex.app3.TrackRApplication;
import com.mivevex.app3.adapter.MainSectionsPagerAdapter;
import com.mivevex.app3.prefs.PrefsManager;
import com.mivevex.app3.service.BluetoothLeService;
import com.mivevex.app3.util.KeepAliveWithSrv;
import com.mivevex.app3.util.TrackLog;

/**
 * The main screen: the device list, map and settings tabs of MainSectionsPagerAdapter in a view
 * pager, switched by the bottom bar. It starts and binds the BLE service and hands it to the tabs,
 * and while resumed checks with the server and answers its logout and update messages.
 */
public class MainActivity extends AppBaseActivity implements ViewPager.OnPageChangeListener,
        RadioGroup.OnCheckedChangeListener {

    private static final String LOG_TAG = "MainActivity";

    /** Bottom bar buttons, in page order. */
    private static final int[] TAB_BUTTON_IDS = {R.id.track_r_list, R.id.map, R.id.user_profile};

    private MainSectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    private RadioGroup mBottomNav;
    private BluetoothLeService mBluetoothLeService;
    private KeepAliveWithSrv mKeepAliveInst;

    private final BroadcastReceiver mKeepAliveReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleKeepAliveAnswer(MainActivity.this, intent, mKeepAliveInst);
        }
    };

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            TrackLog.i(LOG_TAG, "ble service connected");
            mSectionsPagerAdapter.setBleService(mBluetoothLeService);
            // getItem hands the service to each tab it returns.
            for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
                mSectionsPagerAdapter.getItem(i);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mSectionsPagerAdapter = new MainSectionsPagerAdapter(getSupportFragmentManager(), this, null);
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        // All three pages keep their views, so the map page's map fragment is inflated only once.
        mViewPager.setOffscreenPageLimit(TAB_BUTTON_IDS.length - 1);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.addOnPageChangeListener(this);

        mBottomNav = (RadioGroup) findViewById(R.id.bottom_nav);
        mBottomNav.setOnCheckedChangeListener(this);

        mSectionsPagerAdapter.onItemSelected(mViewPager.getCurrentItem());

        TrackRApplication.startBindBleServices(this, mServiceConnection);
        mKeepAliveInst = new KeepAliveWithSrv(getApplicationContext());
        showNotifiedPage(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(KeepAliveWithSrv.ACTION_NEED_LOGOUT_WITH_OLD);
        filter.addAction(KeepAliveWithSrv.ACTION_NEED_UPDATE_APP);
        registerReceiver(mKeepAliveReceiver, filter, RECEIVER_NOT_EXPORTED);
        mKeepAliveInst.checkKeepAliveWithSrv();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mKeepAliveReceiver);
    }

    /**
     * A main screen's answer to the keep-alive broadcasts. A logout push (LOGOUT_PARA true) checks
     * with the server again; its "signed in elsewhere" answer asks the user to quit, and OK logs
     * out, turns off auto-login, stops the service and opens the login screen. Returns false for
     * any other action.
     */
    static boolean handleKeepAliveAnswer(final Activity screen, Intent intent, KeepAliveWithSrv keepAlive) {
        final PrefsManager prefs = PrefsManager.singleInstance(screen.getApplicationContext());
        if (KeepAliveWithSrv.ACTION_NEED_LOGOUT_WITH_OLD.equals(intent.getAction())) {
            if (!prefs.validUserLog()) {
                return true;
            }
            if (intent.getBooleanExtra(KeepAliveWithSrv.LOGOUT_PARA, false)) {
                keepAlive.checkKeepAliveWithSrv();
                return true;
            }
            new AlertDialog.Builder(screen)
                    .setTitle(R.string.notice)
                    .setMessage(R.string.warm_prompt_repeat_logoff)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            prefs.logoutUser();
                            prefs.setSavePasswordChecked(false);
                            screen.sendBroadcast(new Intent(BluetoothLeService.ACTION_USER_LOGOUT));
                            screen.startActivity(new Intent(screen, LoginActivity.class));
                            screen.finish();
                        }
                    })
                    .show();
            return true;
        } else if (KeepAliveWithSrv.ACTION_NEED_UPDATE_APP.equals(intent.getAction())) {
            new AlertDialog.Builder(screen).setTitle(R.string.login_fail)
                    .setMessage(R.string.version_to_low).setNegativeButton(R.string.ok, null).show();
            return true;
        }
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showNotifiedPage(intent);
    }

    /**
     * A tapped notification carries its id as "type"; every kind is about the devices, so the
     * device list is shown.
     */
    private void showNotifiedPage(Intent intent) {
        if (intent != null && intent.hasExtra("type")) {
            TrackLog.i(LOG_TAG, "opened from notification " + intent.getIntExtra("type", -1));
            mViewPager.setCurrentItem(0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(mServiceConnection);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_add) {
            startActivity(new Intent(this, DeviceSelPairAcitivty.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The list and map tabs ask for permissions through this activity, so their answers arrive
     * here and are passed on to them.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The map tab shares GoogleMapActivity's layout, whose buttons name onClick; they belong to
     * that screen and do nothing here.
     */
    public void onClick(View view) {
    }

    @Override
    public void onPageSelected(int position) {
        mSectionsPagerAdapter.onItemSelected(position);
        mBottomNav.check(TAB_BUTTON_IDS[position]);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        for (int i = 0; i < TAB_BUTTON_IDS.length; i++) {
            if (TAB_BUTTON_IDS[i] == checkedId) {
                mViewPager.setCurrentItem(i);
            }
        }
    }
}
