package com.mivevex.app3.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mivevex.app3.R;
import com.mivevex.app3.util.TrackLog;
import com.mivevex.app3.util.Utils;

/**
 * Entry screen before scanning for a tracker of the kind chosen in DeviceSelPairAcitivty
 * ("deviceType"); it moves on to the scan screen, with the same extra, once Bluetooth is on.
 */
public class PrepareScanActivity extends AppBaseActivity implements View.OnClickListener {

    private final static String LOG_TAG = "PrepareScanActivity";
    private final static int MAKE_SURE_BLUETOOTH_ENABLE = 2;
    public final static String EXTRA_DEVICE_TYPE = "deviceType";
    private final static int DEVICE_TYPE_GLASS = 6;

    private int mDeviceType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_bind);

        mDeviceType = getIntent().getIntExtra(EXTRA_DEVICE_TYPE, 1);
        TextView hint = findViewById(R.id.textViewDesc);
        hint.setText(mDeviceType == DEVICE_TYPE_GLASS ? R.string.prepare_glass_to_bind : R.string.prepare_track_r_to_bind);
        findViewById(R.id.next).setOnClickListener(this);

        TrackLog.i(LOG_TAG, "PrepareScanActivity oncreate complete, type:" + mDeviceType);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.next) {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if (mBluetoothAdapter == null) {
                Utils.toastShowLong(this, "iTrack app found you phone that not support bluetooth4.0.");
                return;
            }

            if (mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
                showPromptDialog(MAKE_SURE_BLUETOOTH_ENABLE);
            } else {
                Intent startScanIntent = new Intent(this, ScanLockActivity.class);
                startScanIntent.putExtra(EXTRA_DEVICE_TYPE, mDeviceType);
                startActivity(startScanIntent);
                finish();
            }
        }
    }

    private void showPromptDialog(int dialogId) {
        if (dialogId == MAKE_SURE_BLUETOOTH_ENABLE) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.scan_bluetooth_off_hint_title);
            builder.setMessage(getString(R.string.scan_bluetooth_off_hint_desc));
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                    if (mBluetoothAdapter != null) {
                        mBluetoothAdapter.enable();
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.show();
        }
    }
}
