/*
 * Shows the stored tracker devices in a list and, above it, a hint bar that reports the first
 * problem blocking Bluetooth tracking. A broadcast receiver registered in onCreateView refreshes
 * the list adapter on connection, service, sync and location events, and records Bluetooth error
 * state in two fields. updateHintInformation combines that state with adapter, permission and
 * location-provider checks, then writes a text and an Integer tag onto the hint view. onClick
 * reads that tag to choose which dialog to open. The restart dialog disables Bluetooth and posts a
 * delayed message to the handler, which re-enables it; item clicks open an activity chosen by the
 * device's type.
 */
package com.mivevex.app3.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.mivevex.app3.R;
import com.mivevex.app3.activity.LockMainActivity;
import com.mivevex.app3.activity.TrackRMainActivity;
import com.mivevex.app3.adapter.TrackRListAdapter;
import com.mivevex.app3.model.TrackR;
import com.mivevex.app3.prefs.PrefsManager;
import com.mivevex.app3.service.BluetoothLeService;
import com.mivevex.app3.service.TrackLocationMgr;
import com.mivevex.app3.util.TrackLog;
import com.mivevex.app3.util.Utils;

/**
 * Handles clicks for both the hint bar and the device list; the BLE service may be handed in
 * through OnBleSrvConnected before or after the view exists.
 */
public class TrackRListFragment extends MainFragmentBase implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Assigned in onCreateView; onResume and the hint logic read it, relying on the view being
     * created first in the fragment lifecycle.
     */
    private PrefsManager mPrefsManager;
    private ListView mListView;
    private TrackRListAdapter mListViewAdapter;
    private BluetoothAdapter mBluetoothAdapter;

    private RelativeLayout mNoLocationProviderAlertLayout;
    private TextView mHintTextView;

    private TrackLocationMgr mLocationManager;
    private final static String LOG_TAG = "TrackRListFragment";
    /**
     * Address of the device last reported with a connection error; null when none is pending, and
     * cleared again by a normal-connection report.
     */
    private String mTrackAddrBlueRstar = null;
    /**
     * Set by a central scan error report and cleared by a central restart report; it keeps the
     * hint bar visible while true.
     */
    private Boolean mCenteralBlueError = false;

    /**
     * Hint tags are stored on mHintTextView by updateHintInformation and read back by onClick to
     * pick a dialog.
     */
    public static final int HINT_BLUETOOTH_CLOSE_TAG = 1;
    public static final int HINT_LOCATION_CLOSE_TAG = 2;
    public static final int HINT_BLUETOOTH_ERROR_TAG = 3;
    public static final int HINT_LOCATION_PERMIT_TAG = 5;
    public static final int HINT_BLUETOOTH_PERMIT_TAG = 6;

    /**
     * Matched in onRequestPermissionsResult to handle location permission results.
     */
    public static final int FRAG_REQUEST_LOCATION_CODE = 25;
    /**
     * Used both when requesting the nearby-device permissions and when matching their result.
     */
    public static final int FRAG_REQUEST_BLE_PERMISSION_CODE = 37;

    /**
     * Handler message code, separate from the hint tags even though the numbers sit close
     * together.
     */
    public static final int MSG_START_BLUE_SRV = 4;
    /**
     * Delay in milliseconds between disabling Bluetooth and enabling it again, so 5000 gives a
     * five-second restart.
     */
    public static final int MAX_STOP_AND_START_PERIOD = 5000;
    /**
     * Only created when a restart is confirmed, so it stays null until then.
     */
    private ProgressDialog mRestartBlueProcessDlg;

    /**
     * Created in onCreateView on the looper of the calling thread; it only acts on
     * MSG_START_BLUE_SRV.
     */
    Handler mHander;

    private BroadcastReceiver mGattUpdateReceiver = null;

    /**
     * Can still be null when the adapter is built; OnBleSrvConnected fills it in later.
     */
    BluetoothLeService mBleServices;

    /**
     * Builds the fragment with an empty argument bundle.
     */
    public static TrackRListFragment newInstance(Activity activity) {
        TrackRListFragment f = new TrackRListFragment();
        Bundle b = new Bundle();
        f.setArguments(b);
        return f;
    }

    public TrackRListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment returns the view and the container attaches
        // it.
        View rootView = inflater.inflate(R.layout.activity_main_track_rlist,
                container, false);

        TrackLog.i(LOG_TAG, "App MainTrackRListActivity start.");

        mPrefsManager = PrefsManager.singleInstance(getActivity());

        mListView = (ListView) rootView.findViewById(R.id.listview);
        // mBleServices may still be null here; OnBleSrvConnected later passes the service to this
        // adapter through setBleServices.
        mListViewAdapter = new TrackRListAdapter(getActivity(), mPrefsManager, mBleServices);

        mListView.setAdapter(mListViewAdapter);

        // Null on hardware without Bluetooth, which is why every later use checks it.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        mNoLocationProviderAlertLayout = (RelativeLayout) rootView.findViewById(R.id.noLocationProviderAlertLayout);
        // The whole bar is the click target; onClick decides the action from the tag on
        // mHintTextView.
        mNoLocationProviderAlertLayout.setOnClickListener(this);

        mListView.setOnItemClickListener(this);

        mLocationManager = TrackLocationMgr.shareMgr(getContext());

        mHintTextView = (TextView) rootView.findViewById(R.id.hintTextViewBar);

        // register BLE action and bluetooth action
        // Registered with the first view and unregistered in onDestroy, so a recreated view keeps
        // the one receiver. It is exported so broadcasts from other processes reach it.
        if (mGattUpdateReceiver == null) {
            mGattUpdateReceiver = new MainTrackListReceiver();
            getContext().registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_EXPORTED);
        }

        TrackLog.i(LOG_TAG, "OnCreate complete");

        // Runs on the same thread that posts from the restart dialog, so the progress dialog
        // already exists when the message arrives.
        mHander = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                TrackLog.i(LOG_TAG, "handling Msg " + msg.toString());
                if (msg.what == MSG_START_BLUE_SRV) {
                    // Closes the progress dialog before enabling Bluetooth again, ending the
                    // restart begun in showPromptBluetoothRestartDialog.
                    mRestartBlueProcessDlg.dismiss();

                    if (mBluetoothAdapter != null) {
                        mBluetoothAdapter.enable();
                    } else {
                        Utils.toastShowLong(getContext(), "iTrack app found you phone that not support bluetooth4.0.");
                    }
                }
            }
        };

        return rootView;
    }

    /**
     * Keeps the service in a field so an adapter created later receives it, and pushes it right
     * away to an adapter that already exists.
     */
    @Override
    public void OnBleSrvConnected(BluetoothLeService bleSrv) {
        mBleServices = bleSrv;
        if (mListViewAdapter != null) {
            TrackLog.v(LOG_TAG, "mListViewAdapter update ble service");
            mListViewAdapter.setBleServices(bleSrv);
        } else {
            TrackLog.v(LOG_TAG, "mListViewAdapter is null");
        }
    }

    /**
     * Action strings must match those sent by the service, including the two different prefixes,
     * com.mivevex.bluetooth.le and com.mivevex.app.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.mivevex.bluetooth.le.MSG_TRACK_CONN_STATUS_CHG");
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction("com.mivevex.app.ACTION_NEED_RESTART_DEAD_BLUETOOTH");
        intentFilter.addAction("com.mivevex.bluetooth.le.ACTION_BLUE_SRV_CREATE_CMP_STATUS");
        intentFilter.addAction("com.mivevex.bluetooth.le.ACTION_TRACK_LOCATION_STATUS_CHG");
        intentFilter.addAction("user_tracks_fetched_done");

        return intentFilter;
    }

    /**
     * Receives its broadcasts on the main thread; each action either refreshes the adapter,
     * recomputes the hint bar, or both.
     */
    public class MainTrackListReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivevex.bluetooth.le.MSG_TRACK_CONN_STATUS_CHG".equals(action)) {
                mListViewAdapter.updateData();
                TrackLog.i(LOG_TAG, "receive Track connection changed, now update UIView");
            } else if ("com.mivevex.bluetooth.le.ACTION_BLUE_SRV_CREATE_CMP_STATUS".equals(action)) {
                mListViewAdapter.updateData();
                TrackLog.i(LOG_TAG, "receive ACTION_BLUE_SRV_CREATE_CMP_STATUS, now update UIView");
            } else if ("user_tracks_fetched_done".equals(action)) {
                // The login sync saved the account's devices.
                mListViewAdapter.updateData();
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // The logged state falls back to STATE_OFF when the extra is missing; the hint
                // recompute rereads the adapter state itself.
                TrackLog.i(LOG_TAG, "receive bluetooth services is off, now update UIView" + intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
                updateHintInformation();
            } else if ("com.mivevex.app.ACTION_NEED_RESTART_DEAD_BLUETOOTH".equals(action)) {
                // A missing extra yields 0; a value matching none of the four constants changes no
                // state, but the hint is still recomputed.
                int errorType = intent.getIntExtra("com.mivevex.bluetooth.le.EXTRA_DATA", 0);
                String addr = null;
                if (intent.hasExtra("com.mivevex.bluetooth.le.EXTRA_DATA2")) {
                    addr = intent.getStringExtra("com.mivevex.bluetooth.le.EXTRA_DATA2");
                }
                // addr stays null if EXTRA_DATA2 is absent, and then updateHintInformation shows
                // no per-device error.
                if (errorType == BluetoothLeService.BLUE_RST_TRACK_CONN_ERR) {
                    TrackLog.i(LOG_TAG, "receive bluetooth track fatal error, now update hint info");
                    mTrackAddrBlueRstar = addr;
                } else if (errorType == BluetoothLeService.BLUE_RST_TRACK_CONN_NORMAL) {
                    mTrackAddrBlueRstar = null;
                } else if (errorType == BluetoothLeService.BLUE_RST_ERROR_TYPE_CENTRAL_SCAN) {
                    mCenteralBlueError = true;
                } else if (errorType == BluetoothLeService.BLUE_RST_ERROR_TYPE_CENTRAL_RESTART) {
                    mCenteralBlueError = false;
                }
                updateHintInformation();
            } else if ("com.mivevex.bluetooth.le.ACTION_TRACK_LOCATION_STATUS_CHG".equals(action)) {
                // Only address-resolved notifications, from either source, can change what the
                // list shows, so other statuses are ignored.
                int status = intent.getIntExtra("com.mivevex.bluetooth.le.EXTRA_DATA", 0);
                if (status == BluetoothLeService.LOCATION_NTF_GET_ADDRESS || status == BluetoothLeService.LOCATION_NTF_GET_GPS_2_ADDRESS) {
                    String trackMac = intent.getStringExtra("EXTRA_KEY_BLUETOOTH_ADDRESS");
                    // Refreshes only when the notification names a device.
                    if (trackMac != null && !trackMac.isEmpty() == true) {
                        mListViewAdapter.updateData();
                    }
                }
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the single registration in onCreateView.
        if (mGattUpdateReceiver != null) {
            getContext().unregisterReceiver(mGattUpdateReceiver);
        }
        // The restart message still turns Bluetooth back on later; its progress dialog closes
        // with the window it belongs to.
        if (mRestartBlueProcessDlg != null) {
            mRestartBlueProcessDlg.dismiss();
        }
        TrackLog.i(LOG_TAG, "onDestroy complete");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips both refreshes when the stored login is no longer valid.
        if (!mPrefsManager.validUserLog()) {
            // this user has logged out by server logic.
            return;
        }

        mListViewAdapter.updateData();
        updateHintInformation();
    }

    @Override
    public void onStart() {
        super.onStart();
        TrackLog.v(LOG_TAG, "onStart complete");
    }

    /**
     * Builds one flag per problem, each true when the problem is present, then shows the first one
     * in priority order. For example, with Bluetooth on, permissions granted, no location provider
     * and a device error pending, locationService wins, so the text is
     * no_location_provider_available and the tag is 2.
     */
    private void updateHintInformation() {

        boolean blueErrorShow = false;
        boolean blueOff = false;
        boolean locationService = false;
        boolean blueSrvUnsupport = false;
        boolean locationPermit;
        boolean nearbyPermit;

        // A missing adapter and a disabled adapter lead to the same hint and the same tag.
        if (mBluetoothAdapter == null
                || !mBluetoothAdapter.isEnabled()) {
            blueSrvUnsupport = true;
        }

        // Each check returns true when things are fine, so the result is negated to mean that the
        // problem is present.
        nearbyPermit = checkBluetoothPermit();
        nearbyPermit = !nearbyPermit;

        locationService = checkLocationProviverAvailable();
        locationService = !locationService;

        locationPermit = checkLocationPermit();
        locationPermit = !locationPermit;

        // Also requires the device to still be stored, so an error for a device that has since
        // been removed does not show the bar.
        if (mTrackAddrBlueRstar != null && mPrefsManager.getTrack(mTrackAddrBlueRstar) != null) {
            blueErrorShow = true;
        }

        if (blueSrvUnsupport) {
            mHintTextView.setText(R.string.no_bluetooth_srv_available);
            mHintTextView.setTag(HINT_BLUETOOTH_CLOSE_TAG);
        } else if (nearbyPermit) {
            mHintTextView.setText(R.string.ble_scanning_permission_hint);
            mHintTextView.setTag(HINT_BLUETOOTH_PERMIT_TAG);
        } else if (locationPermit) {
            mHintTextView.setText(R.string.location_permit_not_available);
            mHintTextView.setTag(HINT_LOCATION_PERMIT_TAG);
        } else if (locationService) {
            mHintTextView.setText(R.string.no_location_provider_available);
            mHintTextView.setTag(HINT_LOCATION_CLOSE_TAG);
        } else if (blueErrorShow) {
            // blueErrorShow is set only while the track is still stored.
            TrackR track = mPrefsManager.getTrack(mTrackAddrBlueRstar);
            if (track != null) {
                // Gives the first string, the quoted device name and then the second string,
                // separated by spaces.
                String text = String.format("%s \"%s\" %s",
                        getString(R.string.bluetooth_sr_err_need_restart1),
                        track.getTrackName(),
                        getString(R.string.bluetooth_sr_err_need_restart2)
                );
                mHintTextView.setText(text);
                mHintTextView.setTag(HINT_BLUETOOTH_ERROR_TAG);
            }
        } else if (mCenteralBlueError) {
            mHintTextView.setText(R.string.bluetooth_central_sr_err_need_restart);
            mHintTextView.setTag(HINT_BLUETOOTH_ERROR_TAG);
        }

        // The bar hides only when no condition holds. When it stays visible, the first condition
        // that holds has set its text and tag.
        if (blueSrvUnsupport == false
                && locationPermit == false
                && locationService == false
                && nearbyPermit == false
                && blueErrorShow == false
                && mCenteralBlueError == false
        ) {
            mNoLocationProviderAlertLayout.setVisibility(View.GONE);
        } else {
            mNoLocationProviderAlertLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Passes through TrackLocationMgr's answer on whether a location provider is available.
     */
    private boolean checkLocationProviverAvailable() {
        if (mLocationManager.getLocationAvailable()) {
            return true;
        }
        return false;
    }

    /**
     * Before Android 12 no runtime check is made and it returns true; from Android 12 on, both
     * BLUETOOTH_SCAN and BLUETOOTH_CONNECT must be granted.
     */
    private boolean checkBluetoothPermit() {
        if (Utils.isAndroid12Phone()) {
            // Android 12 and later need the nearby-devices runtime permissions
            int permit = getActivity().checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN);
            if (permit != PackageManager.PERMISSION_GRANTED) {
                return false;
            }

            permit = getActivity().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT);
            if (permit != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private boolean checkLocationPermit() {
        // The hint bar treats a false result from Utils.isLocationPermissionEnhanced as a missing
        // location permission.
        if (Utils.isLocationPermissionEnhanced(getContext())) {
            return true;
        }
        return false;
    }

    /**
     * On OK it enables Bluetooth directly instead of opening system settings.
     */
    private void showPromptBluetoothDisabledDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.notice));
        builder.setMessage(getString(R.string.bluethoot_disabled));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (mBluetoothAdapter != null) {
                    mBluetoothAdapter.enable();
                } else {
                    Utils.toastShowLong(getContext(), "iTrack app found you phone that not support bluetooth4.0.");
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    private void showPromptOpenLocationServiceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.notice));
        // The message depends on Utils.isMPhone; the action under OK is the same in both cases.
        if (Utils.isMPhone()) {
            builder.setMessage(getString(R.string.location_permit_needed_for_dis));
        } else {
            builder.setMessage(getString(R.string.warm_prompt_open_location_service));
        }

        builder.setPositiveButton(R.string.ok, (dialogInterface, i) -> {
            // Rechecks at click time, so the settings screen opens only if location is still
            // unavailable.
            if (!mLocationManager.getLocationAvailable()) {
                Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(locationIntent);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    private void showPromptOpenAppBluetoothPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.notice));
        builder.setMessage(getString(R.string.nearby_permit_needed_for_ble_scanning));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Asks for both nearby-device permissions in one request; the result is handled
                // under FRAG_REQUEST_BLE_PERMISSION_CODE.
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, FRAG_REQUEST_BLE_PERMISSION_CODE);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    private void showPromptOpenAppLocationPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.notice));
        // Names the missing foreground permission first, then the missing background one; if both
        // are granted it falls back to the foreground message.
        if (!Utils.isLocationPermission(getActivity())) {
            builder.setMessage(getString(R.string.location_permit_needed_for_dis));
        } else if (!Utils.isBackgroundLocationPermission(getActivity())) {
            builder.setMessage(getString(R.string.location_background_permit_needed_for_dis));
        } else {
            builder.setMessage(getString(R.string.location_permit_needed_for_dis));
        }
        // OK leads to the app details settings page rather than a runtime permission request.
        builder.setPositiveButton(R.string.ok, (dialogInterface, i) -> {
            showPromptLocationPermitDialog();
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    private void showPromptLocationPermitDialog() {
        // Starting an activity needs an attached activity, so it does nothing while the fragment
        // is detached.
        if (getActivity() == null) {
            return;
        }

        showApplicationPermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (getActivity() == null) {
            return;
        }

        // For the location request, the second result must be granted before the enter-foreground
        // broadcast is sent; the third result is checked only when at least three permissions were
        // requested.
        if (requestCode == FRAG_REQUEST_LOCATION_CODE) {
            if (grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                Utils.toastShowLong(getContext(), R.string.location_permit_needed_for_dis);
                showApplicationPermission();
                return;
            }
            // 若位置权限申请成功，则进入前台
            Intent enterForeIntent = new Intent("com.mivevex.le.AppBackgroundRecord.ACTION_ENTER_FORE_GROUND");
            getContext().sendBroadcast(enterForeIntent);

            if ((permissions.length >= 3) && (grantResults[2] != PackageManager.PERMISSION_GRANTED)) {
                Utils.toastShowLong(getContext(), R.string.location_permit_needed_for_dis);
                showApplicationPermission();
                return;
            }
        } else if (requestCode == FRAG_REQUEST_BLE_PERMISSION_CODE) {
            // Stops at the first denied permission, shows the reason once and sends the user to
            // the app settings.
            for (int grantRes : grantResults) {
                if (grantRes != PackageManager.PERMISSION_GRANTED) {
                    Utils.toastShowLong(getContext(), R.string.nearby_permit_needed_for_ble_scanning);
                    showApplicationPermission();
                    return;
                }
            }
        }
    }


    /**
     * Opens this app's own details page in system settings, where permissions can be granted by
     * hand.
     */
    private void showApplicationPermission() {
        Intent localIntent = new Intent();
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        localIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        localIntent.setData(Uri.fromParts("package", getContext().getPackageName(), null));
        startActivity(localIntent);
    }

    /**
     * On OK it disables Bluetooth, shows a spinner, and relies on the handler to enable it again
     * after MAX_STOP_AND_START_PERIOD.
     */
    private void showPromptBluetoothRestartDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.notice);
        builder.setMessage(getString(R.string.error_bluetooth_need_restart_desc));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (mBluetoothAdapter != null) {
                    mBluetoothAdapter.disable();

                    // The message is posted before the dialog is assigned; because the handler
                    // runs on this thread 5000 ms later, mRestartBlueProcessDlg is set by the time
                    // it is handled.
                    mHander.sendEmptyMessageDelayed(MSG_START_BLUE_SRV, MAX_STOP_AND_START_PERIOD);
                    mRestartBlueProcessDlg = new ProgressDialog(getContext());
                    mRestartBlueProcessDlg.setTitle(getString(R.string.wait_a_moment));
                    mRestartBlueProcessDlg.setMessage(getString(R.string.error_bluetooth_restart_process));
                    mRestartBlueProcessDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);

                    mRestartBlueProcessDlg.show();
                } else {
                    Utils.toastShowLong(getContext(), "iTrack app found you phone that not support bluetooth4.0.");
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.noLocationProviderAlertLayout) {
            // The tag is the Integer set by updateHintInformation; it is null if no hint has been
            // set yet, and then the click does nothing.
            Integer hintTag = (Integer) mHintTextView.getTag();
            if (hintTag == null) {
                return;
            }
            // The Integer is unboxed and compared with the int constants; tag 3 covers both the
            // per-device and the central Bluetooth errors.
            if (hintTag == HINT_LOCATION_CLOSE_TAG) {
                showPromptOpenLocationServiceDialog();
            } else if (hintTag == HINT_BLUETOOTH_CLOSE_TAG) {
                showPromptBluetoothDisabledDialog();
            } else if (hintTag == HINT_BLUETOOTH_ERROR_TAG) {
                showPromptBluetoothRestartDialog();
            } else if (hintTag == HINT_LOCATION_PERMIT_TAG) {
                showPromptOpenAppLocationPermissionDialog();
            } else if (hintTag == HINT_BLUETOOTH_PERMIT_TAG) {
                showPromptOpenAppBluetoothPermissionDialog();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // Adapter items are device address strings; the stored device's type decides which
        // activity opens, and both get the address under bluetooth_address_key.
        String addr = (String) mListViewAdapter.getItem(position);
        if (mPrefsManager.getTrack(addr).getDeviceType() == TrackR.TrackRDeviceType.E_DEVICE_LOCK_DEVICE) {
            Intent intent = new Intent(getContext(), LockMainActivity.class);
            intent.putExtra("bluetooth_address_key", addr);
            startActivity(intent);
        } else {
            Intent intent = new Intent(getContext(), TrackRMainActivity.class);
            intent.putExtra("bluetooth_address_key", addr);
            startActivity(intent);
        }
    }
}
