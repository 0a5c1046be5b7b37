/*
 * Shows a list of device rows. Tapping a row starts PrepareScanActivity with an integer
 * "deviceType" extra for that row and finishes this screen; the "other device" row instead opens
 * PrepareScanLockActivity with no extra. The codes do not follow row order: track1→1, track2→2,
 * track3→3, track4→5, track5→7, trackMini→4, trackGlass→6. Because every listener calls finish(),
 * pressing Back on the next screen does not return here.
 */
package com.mivevex.app3.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.mivevex.app3.R;
import com.mivevex.app3.util.TrackLog;

public class DeviceSelPairAcitivty extends AppBaseActivity {

    private static final String LOG_TAG = "DeviceSelPairAcitivty";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.active_device_sel);

        View track1Rly = findViewById(R.id.track1Rly);
        View track2Rly = findViewById(R.id.track2Rly);
        View track3Rly = findViewById(R.id.track3Rly);
        View track4Rly = findViewById(R.id.track4Rly);
        View track5Rly = findViewById(R.id.track5Rly);
        View trackMiniRly = findViewById(R.id.trackMiniRly);
        View trackGlassRly = findViewById(R.id.trackGlassRly);
        View otehrDeviceRly = findViewById(R.id.otehrDeviceRly);

        // The listeners differ only in the deviceType value; each uses the literal key
        // "deviceType" and the same start-then-finish order.
        track1Rly.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Intent i = new Intent(DeviceSelPairAcitivty.this,PrepareScanActivity.class);
                i.putExtra("deviceType",1);
                DeviceSelPairAcitivty.this.startActivity(i);
                // finish() runs after startActivity, so the selection screen leaves the back stack
                // once the scan screen is launched.
                DeviceSelPairAcitivty.this.finish();
            }
        });

        track2Rly.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Intent i = new Intent(DeviceSelPairAcitivty.this,PrepareScanActivity.class);
                i.putExtra("deviceType",2);
                DeviceSelPairAcitivty.this.startActivity(i);
                DeviceSelPairAcitivty.this.finish();
            }
        });

        track3Rly.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Intent i = new Intent(DeviceSelPairAcitivty.this,PrepareScanActivity.class);
                i.putExtra("deviceType",3);
                DeviceSelPairAcitivty.this.startActivity(i);
                DeviceSelPairAcitivty.this.finish();
            }
        });

        track4Rly.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Intent i = new Intent(DeviceSelPairAcitivty.this,PrepareScanActivity.class);
                // The track4 row sends 5, not 4; code 4 belongs to the trackMini row.
                i.putExtra("deviceType",5);
                DeviceSelPairAcitivty.this.startActivity(i);
                DeviceSelPairAcitivty.this.finish();
            }
        });

        track5Rly.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Intent i = new Intent(DeviceSelPairAcitivty.this,PrepareScanActivity.class);
                // The track5 row sends 7, the highest code in this list.
                i.putExtra("deviceType",7);
                DeviceSelPairAcitivty.this.startActivity(i);
                DeviceSelPairAcitivty.this.finish();
            }
        });

        trackMiniRly.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Intent i = new Intent(DeviceSelPairAcitivty.this,PrepareScanActivity.class);
                // The trackMini row takes code 4, which fills the gap left by the track4 row.
                i.putExtra("deviceType",4);
                DeviceSelPairAcitivty.this.startActivity(i);
                DeviceSelPairAcitivty.this.finish();
            }
        });

        trackGlassRly.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Intent i = new Intent(DeviceSelPairAcitivty.this,PrepareScanActivity.class);
                // The trackGlass row sends 6, between the codes for track4 (5) and track5 (7).
                i.putExtra("deviceType",6);
                DeviceSelPairAcitivty.this.startActivity(i);
                DeviceSelPairAcitivty.this.finish();
            }
        });

        otehrDeviceRly.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This row opens a different activity and puts no deviceType extra on the intent.
                final Intent i = new Intent(DeviceSelPairAcitivty.this,PrepareScanLockActivity.class);
                DeviceSelPairAcitivty.this.startActivity(i);
                DeviceSelPairAcitivty.this.finish();
            }
        });

        TrackLog.i(LOG_TAG,"PrepareScanActivity oncreate complete");
    }

}
