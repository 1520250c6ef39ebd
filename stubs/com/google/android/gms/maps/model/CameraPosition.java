// Stand-in for Google Maps' CameraPosition (play-services-maps can't run here without Google Play services' map renderer).
package com.google.android.gms.maps.model;

/** Where the camera looks: the point at the map view's centre and the zoom level. */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
