/*
 * Stand-in for Google Maps (play-services-maps): the map is drawn by the Google Play services app
 * from Google's map servers, which cannot run here. This one keeps what is set on it and draws nothing.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private String mTitle;
    private LatLng mPosition;
    private BitmapDescriptor mIcon;

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }

    public String getTitle() {
        return mTitle;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }
}
