package com.mivevex.app3.util;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivevex.app3.R;

/**
 * Progress dialog of a transfer to a device: a notice line, a percent line and a progress bar
 * from 0 to 100. The views exist from construction, so the setters work before show() and after
 * dismiss().
 */
public class UploadDialog extends Dialog {
    private TextView mNoticeText;
    private TextView mPercentText;
    private ProgressBar mProgressBar;

    public UploadDialog(Activity activity) {
        super(activity, R.style.Theme_myDialogTheme);
        setContentView(R.layout.dialog_update);
        mNoticeText = (TextView) findViewById(R.id.tv_dialog_update_notice);
        mPercentText = (TextView) findViewById(R.id.tv_dialog_update_percent);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar_update);
    }

    public void setNoticeText(String text) {
        mNoticeText.setText(text);
    }

    public void setPercentText(String text) {
        mPercentText.setText(text);
    }

    public void setPercent(int percent) {
        mProgressBar.setProgress(percent);
    }
}
