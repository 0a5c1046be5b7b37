/*
 * Stand-in for Google Maps (play-services-maps): the map is drawn by the Google Play services app
 * from Google's map servers, which cannot run here. This one keeps what is set on it and draws nothing.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
