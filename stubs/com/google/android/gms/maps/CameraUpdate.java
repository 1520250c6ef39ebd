// Stand-in for Google Maps' CameraUpdate (play-services-maps can't run here without Google Play services' map renderer).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** A camera move, made by CameraUpdateFactory; GoogleMap applies it to its view's size. */
public abstract class CameraUpdate {
    abstract CameraPosition positionFor(int width, int height);
}
