package com.mivevex.app3.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.mivevex.app3.R;

/**
 * Entry screen before scanning for a tracker of the kind chosen in DeviceSelPairAcitivty
 * ("deviceType"): the lock's entry screen with the tracker's layout and hint, moving on to the
 * scan screen with the same extra once Bluetooth is on.
 */
public class PrepareScanActivity extends PrepareScanLockActivity {

    public final static String EXTRA_DEVICE_TYPE = "deviceType";
    private final static int DEVICE_TYPE_GLASS = 6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView hint = findViewById(R.id.textViewDesc);
        hint.setText(getDeviceType() == DEVICE_TYPE_GLASS ? R.string.prepare_glass_to_bind : R.string.prepare_track_r_to_bind);
    }

    private int getDeviceType() {
        return getIntent().getIntExtra(EXTRA_DEVICE_TYPE, 1);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_start_bind;
    }

    @Override
    protected Intent getScanIntent() {
        return super.getScanIntent().putExtra(EXTRA_DEVICE_TYPE, getDeviceType());
    }
}
