/*
 * Holds one shared wrapper around the system Wi-Fi service and a list naming the connected
 * network. Callers get the instance from shareWifiMgr, call startScan to refresh the list, then
 * read getWifiList.
 */
package com.mivevex.app3.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

public class WiFiManager {

    private WifiManager mSysWifiMgr = null;
    private WifiInfo mWifiInfo;

    private static WiFiManager mWifiManager;

    private List<String> mWifiList;

    private WiFiManager(Context context) {
        mSysWifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        mWifiList = new ArrayList<String>(2);
    }

    /**
     * Only the first call's context is used to build the instance, and later contexts are ignored.
     */
    public synchronized static WiFiManager shareWifiMgr(Context context) {
        if (mWifiManager == null) {
            mWifiManager = new WiFiManager(context);
        }
        return mWifiManager;
    }

    // Only records the SSID of the currently connected network, without quotes.
    public void startScan() {
        if(mSysWifiMgr == null) {
            return;
        }
        String value; 
        // Clearing first keeps the list to at most one entry.
        mWifiList.clear();
        mWifiInfo = mSysWifiMgr.getConnectionInfo();
        value = mWifiInfo.getSSID();
        if(value != null) {
            mWifiList.add(value.replace("\"", ""));
        }
    }

    public List<String> getWifiList() {
        // The live list is returned, so the next startScan clears and refills what callers hold.
        return mWifiList;
    }
}
