/*
 * Stand-in for the Google Maps SDK (play-services-maps), which draws through Google Play services that
 * this host lacks: only the members the app calls, keeping the map state in memory. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/** The map's state: style, listeners, markers and camera; performClick stands for a user's tap. */
public class GoogleMap {
    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private OnMapClickListener clickListener;
    private OnMarkerClickListener markerClickListener;
    private boolean myLocationEnabled;
    private MapStyleOptions style;
    private CameraUpdate camera;

    GoogleMap() {
    }

    public boolean setMapStyle(MapStyleOptions style) {
        this.style = style;
        // Always true without parsing the JSON; the real map returns false when the style cannot
        // be parsed.
        return true;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // No location-permission check, unlike the real map, which throws SecurityException
        // without it.
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
    }

    /** A tap on the map at point. */
    public void performClick(LatLng point) {
        if (clickListener != null) {
            clickListener.onMapClick(point);
        }
    }
}
