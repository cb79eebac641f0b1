/*
 * Stand-in for the Google Maps SDK (play-services-maps), which draws through Google Play services that
 * this host lacks: only the members the app calls, keeping the map state in memory. */
package com.google.android.gms.maps.model;

import java.util.List;

/** A marker on a map; remove takes it off. */
public final class Marker {
    private final MarkerOptions options;
    private final List<Marker> onMap;

    public Marker(MarkerOptions options, List<Marker> onMap) {
        this.options = options;
        this.onMap = onMap;
    }

    public void remove() {
        onMap.remove(this);
    }
}
