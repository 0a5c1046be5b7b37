package com.mivevex.app3.util.wheelview;

// PLACEHOLDER: compile-only, to be written for real by its issue.
public class WheelView extends android.view.View {
    public WheelView(android.content.Context c) { super(c); }
}
