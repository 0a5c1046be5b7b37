/*
 * Stand-in for Google Play services location (play-services-location): fused location runs in the
 * Google Play services app, which cannot run here. This one hands on to android.location.LocationManager.
 */
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

public class LocationResult {
    private final List<Location> mLocations;

    private LocationResult(List<Location> locations) {
        mLocations = locations;
    }

    public static LocationResult create(List<Location> locations) {
        return new LocationResult(locations);
    }

    public List<Location> getLocations() {
        return mLocations;
    }
}
