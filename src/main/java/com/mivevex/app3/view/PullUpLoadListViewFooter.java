package com.mivevex.app3.view;

// PLACEHOLDER: compile-only, to be written for real by its issue.
public class PullUpLoadListViewFooter extends android.widget.LinearLayout {
    public enum State { LOADING, NOT_LOADING }
    public PullUpLoadListViewFooter(android.content.Context c) { super(c); }
    public void updateView(State s, String text) {}
}
