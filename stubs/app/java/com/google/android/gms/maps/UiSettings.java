/*
 * Stand-in for the Google Maps SDK (play-services-maps), which draws through Google Play services that
 * this host lacks: only the members the app calls, keeping the map state in memory. */
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean zoomControlsEnabled;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }
}
