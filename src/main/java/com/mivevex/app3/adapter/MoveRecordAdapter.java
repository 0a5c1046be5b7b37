/*
 * Backs a list view with one text row per record string, shown in the order of the caller's list.
 * The adapter keeps the list it is given rather than a copy, and updateView swaps in a new list
 * and asks the view to redraw.
 */
package com.mivevex.app3.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mivevex.app3.R;

import java.util.List;

/**
 * One row per moving record, each a time text already formatted by the caller.
 */
public class MoveRecordAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<String> mRecordList;

    public MoveRecordAdapter(Context context, List<String> recordList) {
        mInflater = LayoutInflater.from(context);
        mRecordList = recordList;
    }

    /**
     * The new list replaces the old one outright, and notifyDataSetChanged makes the list view
     * call getCount and getView again.
     */
    public void updateView(List<String> recordList) {
        mRecordList = recordList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mRecordList.size();
    }

    @Override
    public Object getItem(int position) {
        return mRecordList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already holds the inflated layout, so only a missing one is inflated.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.location_list, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.movingTime)).setText(mRecordList.get(position));
        return convertView;
    }
}
