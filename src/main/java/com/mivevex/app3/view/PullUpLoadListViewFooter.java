/*
 * Footer row for a list that reads more rows: one inflated layout holds a loading block and a
 * not-loading block, each with its own label.
 */
package com.mivevex.app3.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivevex.app3.R;

/**
 * List footer shown while more rows are read: a spinner with a label while loading, a plain
 * label otherwise.
 */
public class PullUpLoadListViewFooter extends LinearLayout {
    public enum State { LOADING, NOT_LOADING }

    private View mLoadingView;
    private TextView mLoadingLabel;
    private View mNotLoadingView;
    private TextView mNotLoadingLabel;

    public PullUpLoadListViewFooter(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.load_more, this);
        mLoadingView = findViewById(R.id.pulListViewFooter_loading);
        mLoadingLabel = (TextView) findViewById(R.id.pulListViewFooter_loadingLabel);
        mNotLoadingView = findViewById(R.id.pulListViewFooter_notLoading);
        mNotLoadingLabel = (TextView) findViewById(R.id.pulListViewFooter_notLoadingLabel);
    }

    /**
     * Exactly one block is visible after each call and only its label is set; the hidden label
     * keeps its old text, and a null state falls to the not-loading branch.
     */
    public void updateView(State state, String text) {
        if (state == State.LOADING) {
            mLoadingLabel.setText(text);
            mLoadingView.setVisibility(View.VISIBLE);
            mNotLoadingView.setVisibility(View.GONE);
        } else {
            mNotLoadingLabel.setText(text);
            mLoadingView.setVisibility(View.GONE);
            mNotLoadingView.setVisibility(View.VISIBLE);
        }
    }
}
