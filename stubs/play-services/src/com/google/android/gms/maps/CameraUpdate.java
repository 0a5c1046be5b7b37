/*
 * Stand-in for Google Maps (play-services-maps): the map is drawn by the Google Play services app
 * from Google's map servers, which cannot run here. This one keeps what is set on it and draws nothing.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng mTarget;
    private final float mZoom;
    private final LatLngBounds mBounds;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds) {
        mTarget = target;
        mZoom = zoom;
        mBounds = bounds;
    }

    /** A bounds update centres on the bounds at the zoom where their larger span fills the world width (padding ignored). */
    CameraPosition applyTo(CameraPosition current) {
        if (mBounds == null) {
            return new CameraPosition(mTarget, mZoom);
        }
        double span = Math.max(mBounds.northeast.latitude - mBounds.southwest.latitude,
                mBounds.northeast.longitude - mBounds.southwest.longitude);
        float zoom = span > 0 ? (float) (Math.log(360 / span) / Math.log(2)) : current.zoom;
        return new CameraPosition(mBounds.getCenter(), zoom);
    }
}
