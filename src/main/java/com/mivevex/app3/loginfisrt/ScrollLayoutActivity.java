/*
 * Shows the first-run pages inside a ScrollLayout with a row of dot images, one per page, and
 * keeps the filled dot on the page reported through OnViewChange. Tapping a dot snaps to its page;
 * the start button opens LoginActivity and closes this screen.
 */
package com.mivevex.app3.loginfisrt;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mivevex.app3.R;
import com.mivevex.app3.activity.AppBaseActivity;
import com.mivevex.app3.activity.LoginActivity;
import com.mivevex.app3.util.TrackLog;

/**
 * First-run wizard: welcome pages paged by ScrollLayout, one dot per page marking the shown one;
 * the start button leads to the login screen.
 */
public class ScrollLayoutActivity extends AppBaseActivity implements OnViewChangeListener, View.OnClickListener {

    private static final String LOG_TAG = "ScrollLayoutActivity";

    private ScrollLayout mScrollLayout;
    private ImageView[] mPoints;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the value is already set while the base activity's
        // onCreate runs.
        mActivityStyle = ActivityStyle.FullScreenMode;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loginfirst);

        mScrollLayout = (ScrollLayout) findViewById(R.id.ScrollLayout);
        LinearLayout pointLayout = (LinearLayout) findViewById(R.id.llayout);
        // One dot per page: the dot row must hold at least as many ImageView children as the
        // ScrollLayout has pages, in the same order.
        mPoints = new ImageView[mScrollLayout.getChildCount()];
        for (int i = 0; i < mPoints.length; i++) {
            mPoints[i] = (ImageView) pointLayout.getChildAt(i);
            // The index stored as a tag is what onClick reads back to choose the page.
            mPoints[i].setTag(i);
            mPoints[i].setOnClickListener(this);
        }
        mScrollLayout.SetOnViewChangeListener(this);
        findViewById(R.id.startBtn).setOnClickListener(this);
        // The listener fires only on a page change, so the first page's dot is filled here
        // directly.
        setCurPoint(0);
    }

    @Override
    public void OnViewChange(int page) {
        TrackLog.i(LOG_TAG, "wizard page " + page);
        setCurPoint(page);
    }

    private void setCurPoint(int index) {
        for (int i = 0; i < mPoints.length; i++) {
            mPoints[i].setImageResource(i == index ? R.drawable.filled_dot : R.drawable.empty_dot);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.startBtn) {
            startActivity(new Intent(this, LoginActivity.class));
            // finish removes the wizard, so Back from the login screen does not return to it.
            finish();
        } else {
            // Any other clicked view is a dot; snapToScreen clamps the index, and the OnViewChange
            // it triggers refreshes the dots.
            mScrollLayout.snapToScreen((Integer) v.getTag());
        }
    }
}
