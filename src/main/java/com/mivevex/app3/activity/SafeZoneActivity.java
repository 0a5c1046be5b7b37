package com.mivevex.app3.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;

import com.mivevex.app3.R;
import com.mivevex.app3.adapter.SafeZoneWifiListViewAdapter;
import com.mivevex.app3.prefs.PrefsManager;
import com.mivevex.app3.util.WiFiManager;

import java.util.ArrayList;
import java.util.Set;

/**
 * Wi-Fi safe zones: the switch turns them on, and each zone row offers the current Wi-Fi to be
 * kept as home, office or other. On a kept Wi-Fi the disconnect alerts stay quiet.
 */
public class SafeZoneActivity extends AppBaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    /** Zone types as SafeZoneWifiListViewAdapter saves them. */
    private static final int ZONE_HOME = 1;
    private static final int ZONE_OFFICE = 2;
    private static final int ZONE_OTHER = 3;

    private PrefsManager mPrefsManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.safezone);
        setTitle(R.string.safezone_title);

        mPrefsManager = PrefsManager.singleInstance(this);

        Switch safeZoneSwitch = (Switch) findViewById(R.id.wifiSafeSW);
        safeZoneSwitch.setChecked(mPrefsManager.getSafeZoneEnable());
        safeZoneSwitch.setOnCheckedChangeListener(this);

        findViewById(R.id.rlsafezone_home).setOnClickListener(this);
        findViewById(R.id.rlsafezone_office).setOnClickListener(this);
        findViewById(R.id.rlsafezone_other).setOnClickListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        mPrefsManager.saveSafeZoneEnable(isChecked);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.rlsafezone_home) {
            showWifiSelection(ZONE_HOME, mPrefsManager.getHomeWifiSsid());
        } else if (id == R.id.rlsafezone_office) {
            showWifiSelection(ZONE_OFFICE, mPrefsManager.getOfficeSsid());
        } else if (id == R.id.rlsafezone_other) {
            showWifiSelection(ZONE_OTHER, mPrefsManager.getOtherSsid());
        }
    }

    /** Lists the Wi-Fi the phone is on; ticking it keeps it for the zone. */
    private void showWifiSelection(int zoneType, Set<String> zoneSsids) {
        WiFiManager wifiManager = WiFiManager.shareWifiMgr(this);
        wifiManager.startScan();
        ArrayList<String> wifis = new ArrayList<String>(wifiManager.getWifiList());

        View content = getLayoutInflater().inflate(R.layout.safezoneaddwifi, null);
        ListView wifiListView = (ListView) content.findViewById(R.id.lvsafezoneaddwifi);
        wifiListView.setAdapter(new SafeZoneWifiListViewAdapter(this, zoneType, wifis, zoneSsids));

        new AlertDialog.Builder(this)
                .setTitle(R.string.safezone_wifiselcettitle)
                .setView(content)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
