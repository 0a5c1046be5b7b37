package com.mivevex.app3.adapter;

// PLACEHOLDER: compile-only, to be written for real by its issue.
public class TrackRListAdapter extends android.widget.BaseAdapter {
    public TrackRListAdapter(android.app.Activity a, com.mivevex.app3.prefs.PrefsManager p, com.mivevex.app3.service.BluetoothLeService s) {}
    public void setBleServices(com.mivevex.app3.service.BluetoothLeService s) {}
    public void updateData() {}
    public int getCount() { return 0; }
    public Object getItem(int i) { return null; }
    public long getItemId(int i) { return i; }
    public android.view.View getView(int i, android.view.View v, android.view.ViewGroup g) { return v; }
}
