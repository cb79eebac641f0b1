/*
 * Stand-in for the Google Maps SDK (play-services-maps), which draws through Google Play services that
 * this host lacks: only the members the app calls, keeping the map state in memory. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** A camera move to target at zoom. */
public final class CameraUpdate {
    public final LatLng target;
    public final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
