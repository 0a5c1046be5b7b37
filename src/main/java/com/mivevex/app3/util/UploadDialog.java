package com.mivevex.app3.util;

// PLACEHOLDER: compile-only, to be written for real by its issue.
public class UploadDialog extends android.app.Dialog {
    public UploadDialog(android.app.Activity activity) { super(activity); }
    public void setNoticeText(String text) {}
    public void setPercentText(String text) {}
    public void setPercent(int percent) {}
}
