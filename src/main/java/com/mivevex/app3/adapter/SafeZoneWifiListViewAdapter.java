/*
 * Shows Wi-Fi SSIDs as rows with a checkbox, checked when the SSID is in the set passed in. Each
 * user toggle is written to PrefsManager as a home, office or other safe-zone network, according
 * to the zone type given to the constructor. The adapter itself listens to every row's checkbox,
 * and the SSID travels from getView to onCheckedChanged in the checkbox tag.
 */
package com.mivevex.app3.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.mivevex.app3.R;
import com.mivevex.app3.prefs.PrefsManager;
import com.mivevex.app3.util.TrackLog;

import java.util.ArrayList;
import java.util.Set;

public class SafeZoneWifiListViewAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener{
    private static String LOG_TAG = "SafeZoneWifiListViewAdapter";

    private Context context;
    private int mSaveZoneType;

    private ArrayList<String>wifilist;
    private Set<String> ssidSelected;

    private PrefsManager mPrefMgr;

    public SafeZoneWifiListViewAdapter(Context context,int saveZoneType,ArrayList<String> wifis,Set<String> ssids) {
        this.context = context;
        wifilist = wifis;
        ssidSelected = ssids;
        mSaveZoneType = saveZoneType;
        mPrefMgr = PrefsManager.singleInstance(context);
    }

    @Override
    public int getCount() {
        // A null list shows no rows.
        return wifilist==null?0:wifilist.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the SSID; the SSID is kept as the tag of the row view
        // and of its checkbox instead.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.safezonewifilistview, null);
        }
       String ssid = wifilist.get(position);

        TextView tvname = (TextView) convertView.findViewById(R.id.tvwifiname);
        CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkBoxWifiSelect);

        // The listener is attached before setChecked, so the setChecked calls below also fire
        // onCheckedChanged while the tag still holds the SSID of whatever row this view showed
        // before; the isPressed guard there keeps those calls from being saved.
        checkBox.setOnCheckedChangeListener(this);

        if(ssidSelected.contains(ssid)){
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }
        checkBox.setTag(ssid);

        tvname.setText(ssid);

        convertView.setTag(ssid);

        return  convertView;
    }

    /**
     * Called when a checkbox changes; only user presses are saved.
     * Zone types: 1 home, 2 office, 3 other.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(!buttonView.isPressed())
            return;
        String ssid = (String)buttonView.getTag();
        // Zone types other than 1 to 3 match no case and save nothing.
        if(ssid != null && !ssid.equals("")){

            switch (mSaveZoneType){
                case 1:
                    mPrefMgr.saveHomeWifiSsid(ssid,isChecked);
                    TrackLog.v(LOG_TAG,"Save home wifi safearea:"+ssid+","+isChecked);
                    break;
                case 2:
                    mPrefMgr.saveOfficeSsid(ssid,isChecked);
                    TrackLog.v(LOG_TAG,"Save office wifi safearea:"+ssid+","+isChecked);
                    break;
                case 3:
                    mPrefMgr.saveOtherSsid(ssid,isChecked);
                    TrackLog.v(LOG_TAG,"Save other wifi safearea:"+ssid+","+isChecked);
                    break;
            }
        }
    }
}
