/*
 * Supplies the main screen's ViewPager with its three pages, and passes tab changes and the
 * Bluetooth LE service on to those pages. The constructor first takes over any fragments the
 * FragmentManager restored. getItem then creates each missing page on demand and, on every call,
 * hands the current service to the fragment it returns. onItemSelected goes through getItem, so
 * selecting a tab can also create its page, and it remembers the chosen fragment so the next
 * selection can tell it that it lost focus. setBleService only swaps the stored service; fragments
 * receive it the next time getItem returns them.
 */
package com.mivevex.app3.adapter;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.mivevex.app3.R;
import com.mivevex.app3.fragment.GoogleMapListFragment;
import com.mivevex.app3.fragment.MainFragmentBase;
import com.mivevex.app3.fragment.TrackRListFragment;
import com.mivevex.app3.fragment.UserProfileFragment;
import com.mivevex.app3.service.BluetoothLeService;
import com.mivevex.app3.util.TrackLog;
import com.mivevex.app3.util.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Pager for the three main tabs: device list, location map and user profile. Each fragment is
 * built once on first request (or taken from those the system restored) and cached, so later
 * calls return the same instance.
 */
public class MainSectionsPagerAdapter extends FragmentPagerAdapter {

    private static final String LOG_TAG = "MainSectionsPagerAdapter";
    /**
     * Request code passed to the Play services error dialog; the hosting activity receives the
     * dialog's outcome under this code.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 1000;

    BluetoothLeService mBleSrv;
    MainFragmentBase mDeviceListFrag;
    MainFragmentBase mLocationListFrag;
    MainFragmentBase mSettingListFrag;

    /**
     * Fragment that last got OnPageTabSelected(true); null until the first selection.
     */
    private MainFragmentBase mLastSelectedFragement;

    Activity mContext;

    public MainSectionsPagerAdapter(FragmentManager fm, Activity context, BluetoothLeService bleService) {
        super(fm);
        mContext = context;
        mBleSrv = bleService;
        // A recreated activity's pager reuses the fragments the system restored instead of calling
        // getItem, so those are the ones cached here.
        for (Fragment restored : fm.getFragments()) {
            if (restored instanceof TrackRListFragment) {
                mDeviceListFrag = (MainFragmentBase) restored;
            } else if (restored instanceof GoogleMapListFragment) {
                mLocationListFrag = (MainFragmentBase) restored;
            } else if (restored instanceof UserProfileFragment) {
                mSettingListFrag = (MainFragmentBase) restored;
            }
        }
    }

    /**
     * Takes effect lazily: no fragment is told here, and each one gets the new service on its next
     * getItem call.
     */
    public void setBleService(BluetoothLeService bleService){
        mBleSrv = bleService;
    }

    /**
     * Switching from page 0 to page 1 calls OnPageTabSelected(false) on the device list, then true
     * on the location page. Reselecting the same page sends false and then true to the same
     * fragment. Position must be 0 to 2, as getItem returns null for any other.
     */
    public void onItemSelected(int position) {
        MainFragmentBase fragment = (MainFragmentBase)getItem(position);

        if(mLastSelectedFragement != null){
            mLastSelectedFragement.OnPageTabSelected(false);
        }
        fragment.OnPageTabSelected(true);
        mLastSelectedFragement = fragment;

    }

    @Override
    public Fragment getItem(int position) {
        // getItem is called to instantiate the fragment for the given page.
        MainFragmentBase fragment = null;
        // Positions outside 0 to 2 match no case, leave fragment null, skip the service hand-off
        // and return null.
        switch (position){
            case 0 :
                if(mDeviceListFrag == null){
                    mDeviceListFrag = TrackRListFragment.newInstance(mContext);
                    TrackLog.v(LOG_TAG, "create device list adapter");
                }
                fragment = mDeviceListFrag;
                break;
            case 1 :
                if(mLocationListFrag == null){
                    // 实例化 GoogleApiAvailability
                    GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
                    // 判断手机GooglePlay服务是否可用：0为可用
                    int status = googleAPI.isGooglePlayServicesAvailable(mContext);

                    if (status == ConnectionResult.SUCCESS) {
                        TrackLog.i(LOG_TAG, "GoogleApiAvailability.isGooglePlayServicesAvailable success");
                        mLocationListFrag = GoogleMapListFragment.newInstance(mContext);
                    } else {// 如果GooglePlay服务不可用
                        // The resolution dialog is offered only when Utils.isZh is false and Play
                        // services reports the error as user-resolvable; otherwise only the log
                        // and the toast below appear.
                        if (!Utils.isZh(mContext) && googleAPI.isUserResolvableError(status)) {
                            googleAPI.getErrorDialog(mContext, status, PLAY_SERVICES_RESOLUTION_REQUEST).show(); // 提示连接GooglePlay
                            TrackLog.e(LOG_TAG, "GoogleApiAvailability.isGooglePlayServicesAvailable hint" + status);
                        }
                        TrackLog.e(LOG_TAG, "GoogleApiAvailability.isGooglePlayServicesAvailable is failed" + status);

                        Utils.toastShow(mContext,"The app need google map.");

                        // 强行使用显示GoogleMap
                        mLocationListFrag = GoogleMapListFragment.newInstance(mContext);
                    }
                    TrackLog.v(LOG_TAG, "create location list adapter");
                }
                fragment = mLocationListFrag;
                break;
            case 2 :
                if(mSettingListFrag == null){
                    mSettingListFrag = UserProfileFragment.newInstance();
                    TrackLog.v(LOG_TAG, "create setting list adapter");
                }
                fragment = mSettingListFrag;
                break;
        }

        // 更新fragment的ble service
        if(mBleSrv != null && fragment != null){
            fragment.OnBleSrvConnected(mBleSrv);
        }
        return fragment;
    }

    @Override
    public int getCount() {
        // Show 3 total pages.
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return mContext.getString(R.string.my_track_list);
            case 1:
                return mContext.getString(R.string.loc);
            case 2:
                return mContext.getString(R.string.setting);
        }
        // Reached for any position other than 0 to 2, matching the three pages counted by
        // getCount.
        return null;
    }
}
