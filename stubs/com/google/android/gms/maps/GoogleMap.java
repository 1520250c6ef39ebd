// Stand-in for Google Maps' GoogleMap (play-services-maps can't run here without Google Play services' map renderer).
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The map of one MapView: its markers, camera and map type. It draws nothing but the map type's colour. */
public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;
    static final float MAX_ZOOM = 21;

    private final MapView view;
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private int mapType;
    private boolean loaded;
    private OnMapLoadedCallback loadedCallback;
    private OnMarkerClickListener markerClickListener;
    private OnMarkerDragListener markerDragListener;

    GoogleMap(MapView view) {
        this.view = view;
        setMapType(MAP_TYPE_NORMAL);
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(markers, options);
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.positionFor(view.getWidth(), view.getHeight());
    }

    /** Arrives at once: the stand-in has no frames to animate through. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight());
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        loadedCallback = callback;
        if (loaded) {
            loaded();
        }
    }

    void loaded() {
        loaded = true;
        if (loadedCallback != null) {
            OnMapLoadedCallback callback = loadedCallback;
            loadedCallback = null;
            callback.onMapLoaded();
        }
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
        view.setBackgroundColor(type == MAP_TYPE_HYBRID ? 0xFF2F4F2F : 0xFFEDE8DC);
    }

    /** Shows the my-location button while on. */
    public void setMyLocationEnabled(boolean enabled) {
        view.myLocationButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    /** The markers now on the map, for a run to read what the map would show. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    /** Plays the user's tap on a marker of this map, as the map reports it. */
    public boolean tapMarker(Marker marker) {
        return markers.contains(marker) && markerClickListener != null && markerClickListener.onMarkerClick(marker);
    }

    /** Plays the user's drag of a draggable marker through the given points, ending at the last. */
    public void dragMarker(Marker marker, LatLng... path) {
        if (!markers.contains(marker) || !marker.isDraggable()) {
            return;
        }
        markerDragListener.onMarkerDragStart(marker);
        for (int i = 0; i < path.length; i++) {
            marker.setPosition(path[i]);
            if (i < path.length - 1) {
                markerDragListener.onMarkerDrag(marker);
            }
        }
        markerDragListener.onMarkerDragEnd(marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }
}
