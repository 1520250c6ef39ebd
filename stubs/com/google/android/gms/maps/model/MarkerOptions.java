// Stand-in for Google Maps' MarkerOptions (play-services-maps can't run here without Google Play services' map renderer).
package com.google.android.gms.maps.model;

/** What a new marker is made from; GoogleMap.addMarker reads it. */
public final class MarkerOptions {
    LatLng position;
    boolean visible = true;
    BitmapDescriptor icon;
    float anchorU = 0.5f, anchorV = 1f;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }
}
