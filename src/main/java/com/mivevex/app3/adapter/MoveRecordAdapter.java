package com.mivevex.app3.adapter;

// PLACEHOLDER: compile-only, to be written for real by its issue.
public class MoveRecordAdapter extends android.widget.BaseAdapter {
    public MoveRecordAdapter(android.content.Context c, java.util.List<String> l) {}
    public void updateView(java.util.List<String> l) {}
    public int getCount() { return 0; }
    public Object getItem(int i) { return null; }
    public long getItemId(int i) { return i; }
    public android.view.View getView(int i, android.view.View v, android.view.ViewGroup g) { return v; }
}
