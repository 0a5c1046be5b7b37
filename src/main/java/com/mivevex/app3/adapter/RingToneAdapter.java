/*
 * Backs a list of seven ring tones for one device, shown as radio rows with the row at
 * mSelectToneIndex checked. The starting choice comes from PrefsManager.getDeviceMusicID for the
 * given address. A click on a row's button moves the choice, previews the new tone through the
 * MediaPlayer held in mediaPlayer, redraws the list and reports the index to the
 * OnTuneChangeListener. stopMusic ends any running preview.
 */
package com.mivevex.app3.adapter;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mivevex.app3.R;
import com.mivevex.app3.prefs.PrefsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RingToneAdapter extends BaseAdapter {
    MediaPlayer mediaPlayer;
    HashMap<String, Boolean> states = new HashMap<String, Boolean>();
    static class ViewHolder {
        LinearLayout background;
        TextView soundName;
        RadioButton rdBtn;
    }

    private Context mContext;
    private LayoutInflater mInflater;
    private List<String> soundNameList;

    private PrefsManager mPrefMgr;
    /**
     * Index into both soundNameList and deviceRingTone; it is public, so code outside the adapter
     * can read or change the current choice.
     */
    public int mSelectToneIndex;
    public String mDeviceAddress;
    private OnTuneChangeListener mToneListner;

    /**
     * Receives the row index after every click, even when the clicked row was already selected.
     */
    public interface OnTuneChangeListener {
        public void OnTuneChanged(int tuneID);
    }

    public RingToneAdapter(Activity context, PrefsManager prefsMgr, String deviceAddress,OnTuneChangeListener toneChangeListener){
        mContext = context;
        mPrefMgr = prefsMgr;

        mInflater = context.getLayoutInflater();

        soundNameList = new ArrayList<String>(10);
        soundNameList.add(context.getString(R.string.track_ring_default));
        soundNameList.add(context.getString(R.string.track_ring_wish));
        soundNameList.add(context.getString(R.string.track_ring_whilst));
        soundNameList.add(context.getString(R.string.track_ring_scotland));
        soundNameList.add(context.getString(R.string.track_ring_jinglebell));
        soundNameList.add(context.getString(R.string.track_ring_godfather));
        soundNameList.add(context.getString(R.string.track_ring_funnytown));

        mDeviceAddress = deviceAddress;
        mSelectToneIndex = mPrefMgr.getDeviceMusicID(deviceAddress);

        mToneListner = toneChangeListener;
    }

    @Override
    public int getCount() {
        return soundNameList.size();
    }

    @Override
    public Object getItem(int postion) {
        return soundNameList.get(postion);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Stops the preview, playing or finished, and releases its player.
     */
    public void stopMusic()  {
        if(mediaPlayer != null){
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Raw audio for each row, indexed like soundNameList; the preview never plays entry 0, because
     * the click handler skips index 0.
     */
    private static int[] deviceRingTone = {R.raw.rfunnytown, R.raw.rwish, R.raw.rwhilst, R.raw.rscotland, R.raw.rjinglebell, R.raw.rgodfather, R.raw.rfunnytown,};

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder =null;

        if(convertView==null){
            convertView = mInflater.inflate(R.layout.sound_cell_layout, parent, false);
            holder = new ViewHolder();
            holder.background = (LinearLayout) convertView.findViewById(R.id.sound_music_list_item);
            holder.soundName = (TextView)convertView.findViewById(R.id.txtViewSoundName);
            convertView.setTag(holder);
        }
        else
            holder = (ViewHolder)convertView.getTag();

        // Looked up on every bind rather than cached with the holder. Its tag is reset to the
        // current position because a recycled row may have shown another position before.
        holder.rdBtn = (RadioButton)convertView.findViewById(R.id.radio_sound_btn);
        holder.rdBtn.setTag(position);

        holder.soundName.setText(soundNameList.get(position));
        holder.rdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = (int) v.getTag();
                // A tag past the last row falls back to the default tone.
                if(id >= soundNameList.size())
                    id = 0;
                // Choosing row 3 while row 1 is selected stops the running preview and plays
                // deviceRingTone[3]. Choosing row 0 stops the preview and plays nothing. Clicking
                // the selected row again leaves playback untouched.
                if(mSelectToneIndex != id){
                    mSelectToneIndex = id;
                    // Auto play the selected tone
                    stopMusic();
                    if(id != 0 && id < deviceRingTone.length){
                        mediaPlayer = MediaPlayer.create(mContext, deviceRingTone[id]);
                        mediaPlayer.start();
                    }
                }
                // Rebinding every visible row unchecks the previously selected button, since each
                // row's checked state is derived from mSelectToneIndex below.
                notifyDataSetChanged();
                mToneListner.OnTuneChanged(id);
            }
        });


        if(mSelectToneIndex == position) {
            holder.rdBtn.setChecked(true);
        } else {
            holder.rdBtn.setChecked(false);
        }

        return convertView;
    }

    private MediaPlayer.OnCompletionListener mediaplayerCompletionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer player) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    };
}
