/*
 * Stand-in for Google Maps (play-services-maps): the map is drawn by the Google Play services app
 * from Google's map servers, which cannot run here. This one keeps what is set on it and draws nothing.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> mMapMarkers;
    private final String mTitle;
    private final BitmapDescriptor mIcon;
    private LatLng mPosition;

    /** Made by GoogleMap.addMarker; the list is the map's markers, left on remove(). */
    public Marker(List<Marker> mapMarkers, MarkerOptions options) {
        mMapMarkers = mapMarkers;
        mTitle = options.getTitle();
        mIcon = options.getIcon();
        mPosition = options.getPosition();
    }

    public String getTitle() {
        return mTitle;
    }

    /** Not in the real API: the icon drawn, for tests. */
    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public void remove() {
        mMapMarkers.remove(this);
    }
}
