// Stand-in for Google Maps' MapView (play-services-maps can't run here: its MapView needs Google Play
// services' map renderer and never calls onMapReady without it). It draws no tiles or markers.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * A map view holding, as the real one does, one RelativeLayout with the map surface (id 1), the compass
 * (tag "GoogleMapCompass"), the my-location button (id 2) and the watermark (tag "GoogleWatermark").
 */
public class MapView extends FrameLayout {
    final Button myLocationButton;
    private final GoogleMap map;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        RelativeLayout controls = new RelativeLayout(context);
        View surface = new View(context);
        surface.setId(1);
        controls.addView(surface, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        TextView compass = new TextView(context);
        compass.setTag("GoogleMapCompass");
        compass.setText("N");
        controls.addView(compass);
        myLocationButton = new Button(context);
        myLocationButton.setId(2);
        myLocationButton.setText("Me");
        myLocationButton.setVisibility(GONE);
        controls.addView(myLocationButton);
        TextView watermark = new TextView(context);
        watermark.setTag("GoogleWatermark");
        watermark.setText("Map stand-in");
        controls.addView(watermark);
        addView(controls, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        map = new GoogleMap(this);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    /** Hands the map to the callback on the main thread, as a posted call; the map has loaded after it. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            callback.onMapReady(map);
            map.loaded();
        });
    }
}
