/*
 * Lists ten app alert sounds as radio rows and keeps the choice in PrefsManager rather than in the
 * adapter. Each bind checks the row whose position equals getAlertToneIndex. A click on a new row
 * saves its index, stops the shared AlertPlayer, plays the chosen sound file and then redraws the
 * list. Rows are recycled through ViewHolder, but the radio button is looked up again and retagged
 * with its position on every bind.
 */
package com.mivevex.app3.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mivevex.app3.R;
import com.mivevex.app3.prefs.PrefsManager;
import com.mivevex.app3.service.AlertPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SoundListAdapter extends BaseAdapter {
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

    public SoundListAdapter(Activity context,PrefsManager prefsMgr){
        mContext = context;
        mPrefMgr = prefsMgr;

        mInflater = context.getLayoutInflater();

        soundNameList = new ArrayList<String>(10);
        soundNameList.add(context.getString(R.string.app_sound_name0));
        soundNameList.add(context.getString(R.string.app_sound_name1));
        soundNameList.add(context.getString(R.string.app_sound_name2));
        soundNameList.add(context.getString(R.string.app_sound_name3));
        soundNameList.add(context.getString(R.string.app_sound_name4));
        soundNameList.add(context.getString(R.string.app_sound_name5));
        soundNameList.add(context.getString(R.string.app_sound_name6));
        soundNameList.add(context.getString(R.string.app_sound_name7));
        soundNameList.add(context.getString(R.string.app_sound_name8));
        soundNameList.add(context.getString(R.string.app_sound_name9));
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

        holder.rdBtn = (RadioButton)convertView.findViewById(R.id.radio_sound_btn);
        holder.rdBtn.setTag(position);

        holder.soundName.setText(soundNameList.get(position));
        holder.rdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = (int) v.getTag();
                // Clamps the tag to the ten rows; any index outside 0 to 9 becomes the first
                // sound.
                if(id > 9 || id < 0)
                    id = 0;
                // Clicking the tone that is already stored skips both the save and the replay, so
                // tapping it again does not restart the sound.
                if(mPrefMgr.getAlertToneIndex() != id){
                    mPrefMgr.saveAlertToneIndex(id);

                    // AlertPlayer is one shared instance, so stopping it first cuts off any sound
                    // it is already playing, including one started elsewhere, before the new file
                    // name from getAlertToneFileName is played.
                    AlertPlayer player = AlertPlayer.singleInstance(mContext);
                    player.stopPlay();
                    player.playAlertSound(5,mPrefMgr.getAlertToneFileName(id));
                }
                // Called on every click so that the old selection's button is unchecked when rows
                // rebind against the newly saved index.
                notifyDataSetChanged();
            }
        });


        // Reads preferences on every bind; the stored index is the only record of which row is
        // selected.
        if(mPrefMgr.getAlertToneIndex() == position) {
            holder.rdBtn.setChecked(true);
        } else {
            holder.rdBtn.setChecked(false);
        }

        return convertView;
    }
}
