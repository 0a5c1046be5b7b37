package com.mivevex.app3.util;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.mivevex.app3.activity.GoogleMapActivity;

public class LocUtils {

    /** A Location for the coordinates (longitude first), or null when they are not valid. */
    public static Location convertLocation(double lon, double lat) {
        if (!Utils.isLocationValid(lon, lat)) {
            return null;
        }
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(lon);
        location.setLatitude(lat);
        return location;
    }

    /** Shows the device's last known place on the single-device map. */
    public static void viewLocation(Context context, String mac) {
        context.startActivity(new Intent(context, GoogleMapActivity.class).putExtra("device_address", mac));
    }
}
