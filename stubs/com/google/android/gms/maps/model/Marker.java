// Stand-in for Google Maps' Marker (play-services-maps can't run here without Google Play services' map renderer).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

import java.util.List;

/** A marker on a map; it stays in the map's marker list until remove(). */
public final class Marker {
    private final List<Marker> map;
    private final MarkerOptions options;
    private Object tag;
    private boolean draggable;

    /** Made by GoogleMap.addMarker, which hands in its own marker list. */
    public Marker(List<Marker> map, MarkerOptions options) {
        this.map = map;
        this.options = options;
        map.add(this);
    }

    public void remove() {
        map.remove(this);
    }

    public LatLng getPosition() {
        return options.position;
    }

    public void setPosition(LatLng position) {
        options.position = position;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public boolean isDraggable() {
        return draggable;
    }

    /** The image the map draws for this marker, null for the default pin: for a run to read what the map would show. */
    public Bitmap getIconBitmap() {
        return options.icon == null ? null : options.icon.bitmap;
    }
}
