// Stand-in for Google Maps' CameraUpdateFactory (play-services-maps can't run here without Google Play services' map renderer).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition positionFor(int width, int height) {
                return new CameraPosition(latLng, Math.min(zoom, GoogleMap.MAX_ZOOM));
            }
        };
    }

    /** Centres the bounds, at the highest zoom that fits them in the view less padding on each side. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition positionFor(int width, int height) {
                double west = Projection.x(bounds.southwest.longitude), east = Projection.x(bounds.northeast.longitude);
                double north = Projection.y(bounds.northeast.latitude), south = Projection.y(bounds.southwest.latitude);
                double scale = Math.min((width - 2 * padding) / (east - west), (height - 2 * padding) / (south - north));
                float zoom = (float) Math.min(GoogleMap.MAX_ZOOM, Math.log(scale / Projection.TILE) / Math.log(2));
                return new CameraPosition(Projection.latLng((west + east) / 2, (north + south) / 2), zoom);
            }
        };
    }
}
