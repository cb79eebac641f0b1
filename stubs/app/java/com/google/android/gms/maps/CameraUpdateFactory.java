/*
 * Stand-in for the Google Maps SDK (play-services-maps), which draws through Google Play services that
 * this host lacks: only the members the app calls, keeping the map state in memory. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        // Needs no initialization first, unlike the real factory, which throws until maps are
        // initialized.
        return new CameraUpdate(target, zoom);
    }
}
