/*
 * Checks Bluetooth before the lock scan screen opens. Tapping next gives a toast if the phone has
 * no Bluetooth adapter. If the adapter is not on, it shows a prompt whose OK button asks the
 * system to switch Bluetooth on. If the adapter is on, it starts the scan screen and closes
 * itself. The layout and the scan intent come from two protected methods, so a subclass can reuse
 * the same check with its own screen.
 */
package com.mivevex.app3.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.mivevex.app3.R;
import com.mivevex.app3.util.TrackLog;
import com.mivevex.app3.util.Utils;

public class PrepareScanLockActivity extends AppBaseActivity implements View.OnClickListener {

    private final static String LOG_TAG = "PrepareScanActivity";
    private final static int MAKE_SURE_BLUETOOTH_ENABLE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());

        findViewById(R.id.next).setOnClickListener(this);

        TrackLog.i(LOG_TAG, "PrepareScanActivity oncreate complete");
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.next) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if (bluetoothAdapter == null) {
                Utils.toastShowLong(this, "iTrack app found you phone that not support bluetooth4.0.");
                return;
            }

            // Any state other than fully on, including turning on, leads to the prompt. Finishing
            // after the scan screen starts means back does not return here.
            if (bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
                showPromptDialog(MAKE_SURE_BLUETOOTH_ENABLE);
            } else {
                startActivity(getScanIntent());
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
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                    if (bluetoothAdapter != null) {
                        // enable() only asks the system to turn Bluetooth on and returns at once.
                        // Nothing here moves on to scanning, so the user taps next again once it
                        // is on.
                        bluetoothAdapter.enable();
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.show();
        }
    }

    /**
     * onCreate inflates whatever layout this returns, and a subclass may override it.
     */
    protected int getLayoutId() {
        return R.layout.activity_start_lockbind;
    }

    /**
     * onClick starts whatever activity this intent names once Bluetooth is on.
     */
    protected Intent getScanIntent() {
        return new Intent(this, ScanLockActivity.class);
    }
}
