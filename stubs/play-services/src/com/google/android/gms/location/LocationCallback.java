/*
 * Stand-in for Google Play services location (play-services-location): fused location runs in the
 * Google Play services app, which cannot run here. This one hands on to android.location.LocationManager.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }

    public void onLocationAvailability(LocationAvailability availability) {
    }
}
