/*
 * Lists the saved trackers, one row each, from the MAC addresses held in PrefsManager, sorted so
 * the order is stable. Each row reads the device's name and picture from the preferences and asks
 * the BLE service for its live status. Rows for unconnected devices also show the most recent of
 * two saved events: found by others, or lost. The strings come from the activity. updateData and
 * setBleServices both end in notifyDataSetChanged, so a reload or a service change redraws every
 * row.
 */
package com.mivevex.app3.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivevex.app3.R;
import com.mivevex.app3.model.TrackR;
import com.mivevex.app3.prefs.PrefsManager;
import com.mivevex.app3.service.BluetoothLeService;
import com.mivevex.app3.service.TIBLEPerperal;
import com.mivevex.app3.util.CsstSHImageData;

import java.util.ArrayList;
import java.util.Collections;

/**
 * One row per saved device: its picture, name, connection status from the BLE service, and when
 * and where it was last lost or found by others. getItem gives the device's MAC address.
 */
public class TrackRListAdapter extends BaseAdapter {

    /**
     * Caches a row's child views in its tag, so reused rows skip the findViewById lookups.
     */
    static class ViewHolder {
        ImageView deviceImage;
        TextView trackName;
        TextView trackState;
        TextView lastTime;
        TextView lastLocation;
    }

    private Activity mContext;
    private LayoutInflater mInflater;
    private PrefsManager mPrefMgr;
    private BluetoothLeService mBleServices;
    /**
     * Holds the MAC addresses in row order, and each position indexes this list.
     */
    private ArrayList<String> mTrackIds = new ArrayList<String>();

    public TrackRListAdapter(Activity context, PrefsManager prefsMgr, BluetoothLeService bleServices) {
        mContext = context;
        mInflater = context.getLayoutInflater();
        mPrefMgr = prefsMgr;
        mBleServices = bleServices;
        // Filled at construction, so getCount is correct before the first updateData.
        loadTrackIds();
    }

    /**
     * Passing null is allowed, and getView then shows every device as disconnected.
     */
    public void setBleServices(BluetoothLeService bleServices) {
        mBleServices = bleServices;
        notifyDataSetChanged();
    }

    /** Reloads the saved devices and redraws the rows. */
    public void updateData() {
        loadTrackIds();
        notifyDataSetChanged();
    }

    // Sorted by MAC so the rows keep their order between reloads.
    private void loadTrackIds() {
        // Cleared first so that a reload replaces the ids instead of adding duplicates.
        mTrackIds.clear();
        mTrackIds.addAll(mPrefMgr.getTrackIds());
        // This is a plain string sort, so the order follows the address text.
        Collections.sort(mTrackIds);
    }

    @Override
    public int getCount() {
        return mTrackIds.size();
    }

    @Override
    public Object getItem(int position) {
        return mTrackIds.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row gets a fresh holder stored as its tag, and a reused row gets its holder back
        // from the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.track_r_listview_item_layout, parent, false);
            holder = new ViewHolder();
            holder.deviceImage = (ImageView) convertView.findViewById(R.id.deviceImageIcon);
            holder.trackName = (TextView) convertView.findViewById(R.id.track_r_type_name);
            holder.trackState = (TextView) convertView.findViewById(R.id.trackRState);
            holder.lastTime = (TextView) convertView.findViewById(R.id.textViewLastTime);
            holder.lastLocation = (TextView) convertView.findViewById(R.id.lastTimeAndLocation);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String mac = mTrackIds.get(position);
        TrackR track = mPrefMgr.getTrack(mac);

        Bitmap picture = CsstSHImageData.shareInstance().getIconBitmap(mPrefMgr.getPicFileName(mac));
        // When no icon bitmap exists for the saved picture file name, the track type's default
        // drawable is used.
        if (picture != null) {
            holder.deviceImage.setImageBitmap(picture);
        } else {
            holder.deviceImage.setImageResource(track.getDefaultTrackDrawID());
        }
        holder.trackName.setText(track.getTrackName());

        // Without the service the device counts as disconnected, as on the device screens.
        int status = mBleServices != null ? mBleServices.getTrackStatus(mac) : TIBLEPerperal.EUser_Track_Disconnected;
        holder.trackState.setText(statusText(status));

        String lastTime = "";
        String lastLocation = "";
        // Connected devices show blank time and location, which also clears any old text left in a
        // reused row.
        if (status != TIBLEPerperal.EUser_Track_Connected) {
            long lostTime = mPrefMgr.getLastLostTime(mac);
            long foundTime = mPrefMgr.getLastTimeFoundByOthers(mac);
            // A value of -1 means nothing is saved. Found wins when it is at least as recent as
            // lost, or when only found is saved; for example, lost at 1000 and found at 1500 shows
            // found_at. With neither saved, both fields stay empty.
            if (foundTime != -1 && foundTime >= lostTime) {
                lastTime = timeAgo(foundTime);
                lastLocation = mContext.getString(R.string.found_at);
            } else if (lostTime != -1) {
                lastTime = timeAgo(lostTime);
                String address = mPrefMgr.getLastLostAddress(mac);
                // A missing or empty address falls back to the generic disconnected-position hint.
                if (address != null && !address.isEmpty()) {
                    lastLocation = mContext.getString(R.string.place_lost, address);
                } else {
                    lastLocation = mContext.getString(R.string.disconnected_position_hint);
                }
            }
        }
        holder.lastTime.setText(lastTime);
        holder.lastLocation.setText(lastLocation);

        return convertView;
    }

    /** The status values of TIBLEPerperal.getConnectionState. */
    private String statusText(int status) {
        // Any value not listed here, including the disconnected status, shows as disconnected.
        switch (status) {
            case TIBLEPerperal.EUser_Track_Closed:
                return mContext.getString(R.string.closed);
            case TIBLEPerperal.EUser_Track_DeclareLost:
                return mContext.getString(R.string.declare_lost);
            case TIBLEPerperal.EUser_Track_Connecting:
                return mContext.getString(R.string.connecting);
            case TIBLEPerperal.EUser_Track_Connected:
                return mContext.getString(R.string.connected);
            case TIBLEPerperal.EUser_Track_Pwd_error:
                return mContext.getString(R.string.pwderror);
            default:
                return mContext.getString(R.string.disconnected);
        }
    }

    /** "Just now", "1 minute ago", "5 hours ago", … for a time in the past. */
    private String timeAgo(long time) {
        // Integer division truncates at each step. For example, 90 minutes gives hours 1 and shows
        // the one-hour text, and 3000 minutes gives hours 50 and days 2, which shows the days text
        // with 2. A time in the future gives negative minutes and shows the "now" text.
        long minutes = (System.currentTimeMillis() - time) / 60000;
        long hours = minutes / 60;
        long days = hours / 24;
        if (minutes < 1) {
            return mContext.getString(R.string.Date_hint_now);
        } else if (minutes == 1) {
            return mContext.getString(R.string.Date_hint_1minute);
        } else if (hours < 1) {
            return mContext.getString(R.string.Date_hint_1minutes, minutes);
        } else if (hours == 1) {
            return mContext.getString(R.string.Date_hint_1hour);
        } else if (days < 1) {
            return mContext.getString(R.string.Date_hint_1hours, hours);
        } else if (days == 1) {
            return mContext.getString(R.string.Date_hint_1day);
        }
        return mContext.getString(R.string.Date_hint_1days, days);
    }
}
