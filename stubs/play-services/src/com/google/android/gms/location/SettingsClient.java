/*
 * Stand-in for Google Play services location (play-services-location): fused location runs in the
 * Google Play services app, which cannot run here. This one hands on to android.location.LocationManager.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {
    private final Context mContext;

    SettingsClient(Context context) {
        mContext = context;
    }

    /**
     * Met when the providers the requests need are on (GPS for high accuracy, else GPS or network);
     * otherwise fails with RESOLUTION_REQUIRED whose resolution opens the location settings.
     */
    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean met = gps || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        for (LocationRequest r : request.getLocationRequests()) {
            if (r.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY) {
                met = gps;
            }
        }
        if (met) {
            return Tasks.forResult(new LocationSettingsResponse());
        }
        PendingIntent resolution = PendingIntent.getActivity(mContext, 0,
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
        return Tasks.forException(new ResolvableApiException(
                new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "location settings", resolution)));
    }
}
