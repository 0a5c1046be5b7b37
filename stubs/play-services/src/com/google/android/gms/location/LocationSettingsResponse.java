/*
 * Stand-in for Google Play services location (play-services-location): fused location runs in the
 * Google Play services app, which cannot run here. This one hands on to android.location.LocationManager.
 */
package com.google.android.gms.location;

/** The answer of a settings check that was met; the app reads nothing from it. */
public class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
