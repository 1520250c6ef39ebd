// Stand-in for Google Maps' MapsInitializer (play-services-maps can't run here without Google Play services' map renderer).
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    /** The stand-in map needs no renderer to set up. */
    public static void initialize(Context context) {
    }
}
