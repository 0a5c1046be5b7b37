/*
 * Declares five setup hooks for the data source, widgets, widget state and widget listeners.
 * Widget setup may throw.
 */
package com.mivevex.app3.common;

import android.content.pm.PackageManager;

public interface TrackRInitialize {
    public void initDataSource();
    public void initWidget() throws PackageManager.NameNotFoundException;
    public void initWidgetState();
    public void addWidgetListener();
    public void initWidgetListener();
}
