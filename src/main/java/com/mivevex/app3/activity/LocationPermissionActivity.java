package com.mivevex.app3.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.mivevex.app3.R;
import com.mivevex.app3.util.TrackLog;
import com.mivevex.app3.util.Utils;

/**
 * Asks for location and, where the check in Utils holds, Bluetooth scan and connect permissions,
 * one request after the other, then opens the main list once the last one has been answered.
 */
public class LocationPermissionActivity extends AppBaseActivity implements View.OnClickListener {

    private static final String LOG_TAG = "LocPer";
    private static final int ACTIVITY_NEED_LOCATION_POS = 18;
    private static final int ACTIVITY_NEED_BLE_SCAN_POS = 19;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the base activity can apply the full screen style while it
        // builds the window.
        mActivityStyle = ActivityStyle.FullScreenMode;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_permission);
        findViewById(R.id.nextLocation).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.nextLocation) {
            allowedLocationPermission();
        }
    }

    private void allowedLocationPermission() {
        if (!Utils.isLocationPermissionAppEnhanced(this)) {
            // The Bluetooth request follows once this one is answered: a request sent while
            // another is still open is cancelled.
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION}, ACTIVITY_NEED_LOCATION_POS);
        } else if (Utils.isAndroid12Phone()) {
            requestBlePermissions();
        } else {
            // Nothing to ask for, so no answer would arrive to move on.
            startMainTrackRListActivity();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any answer to the location request, granted or denied, moves on: to the Bluetooth
        // request where the phone needs it, else to the main list. grantResults is not checked.
        if (requestCode == ACTIVITY_NEED_LOCATION_POS) {
            if (Utils.isAndroid12Phone()) {
                requestBlePermissions();
                return;
            }
            finish();
            startMainTrackRListActivity();

        } else if (requestCode == ACTIVITY_NEED_BLE_SCAN_POS) {
            TrackLog.i(LOG_TAG, "scan ble allowed");
            // The last answer, whether location was held before or has just been answered.
            startMainTrackRListActivity();
        }
    }

    private void requestBlePermissions() {
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT}, ACTIVITY_NEED_BLE_SCAN_POS);
    }

    private void startMainTrackRListActivity() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

}
