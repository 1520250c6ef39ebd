/*
 * Checks the map screen's own controls: the map-type toggle, the place search, location permission
 * and GPS handling, the back press and the ad banner. Each test sets the phone with Start.phone
 * before Start.launch. It then clicks views or calls the activity's permission and back callbacks
 * directly. Results are read from the map's camera and type, the latest toast, the "map"
 * preferences and view visibility.
 */
package com.syvedex.location_alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 12 to 15 and 20: map type, place search, location, back and the ad banner. */
@RunWith(RobolectricTestRunner.class)
public class MapControlsTest {
    /**
     * Passed both to grantPermissions and to onRequestPermissionsResult; each results array lines
     * up with this order.
     */
    static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    @Before
    public void fresh() {
        Host.fresh();
    }

    static LocationManager locationManager() {
        return (LocationManager) Host.app().getSystemService(LocationManager.class);
    }

    static View myLocationButton(MapsActivity activity) {
        // The map view gives its my-location button id 2 and keeps it GONE until
        // setMyLocationEnabled(true).
        return activity.findViewById(2);
    }

    @Test
    public void theMapTypeButtonSwitchesNormalAndHybridAndItsIcon() {
        Start.phone(true, true);
        MapsActivity activity = Start.launch();
        ImageView button = activity.findViewById(R.id.btn_maptye);

        // The first click goes to hybrid and the icon becomes the map drawable, for switching
        // back; the second click returns to normal with the satellite icon.
        button.performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, MapsActivity.mMap.getMapType());
        assertEquals(R.drawable.map, shadowOf(button.getDrawable()).getCreatedFromResId());
        button.performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, MapsActivity.mMap.getMapType());
        assertEquals(R.drawable.sat, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aSearchedPlaceMovesTheCameraThereAndAnUnknownOneMovesNothing() {
        Start.phone(true, true);
        MapsActivity activity = Start.launch();
        EditText search = (EditText) activity.autocompleteFragment.getView();

        search.setText("48.8584, 2.2945");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(new LatLng(48.8584, 2.2945), MapsActivity.mMap.getCameraPosition().target);
        assertEquals(16f, MapsActivity.mMap.getCameraPosition().zoom, 0);

        // Text that is not a "lat, lng" pair finds no place here, so the camera stays on the
        // earlier point.
        search.setText("Eiffel Tower");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(new LatLng(48.8584, 2.2945), MapsActivity.mMap.getCameraPosition().target);
    }

    @Test
    public void locationPermissionIsAskedAndItsGrantBringsTheMyLocationButtonAndTheLastFix() {
        Start.phone(false, true);
        MapsActivity activity = Start.launch();
        // Request code 11 asks for location at launch and again when gps_icon is clicked.
        assertEquals(11, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gps_icon).getVisibility());

        activity.findViewById(R.id.gps_icon).performClick();
        assertEquals(11, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(11, LOCATION, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(activity.dialog.isShowing());
        assertNotNull(activity.dialog.findViewById(R.id.btn_close_app));

        // The grant and a reading come before the granted callback. The callback enables
        // my-location, puts its button under layout_gps, hides gps_icon and centres the map on 45,
        // 5.
        shadowOf(Host.app()).grantPermissions(LOCATION);
        Host.fix(45.0, 5.0);
        activity.onRequestPermissionsResult(11, LOCATION, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        View button = myLocationButton(activity);
        assertSame(activity.findViewById(R.id.layout_gps), button.getParent());
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.gps_icon).getVisibility());
        assertEquals(new LatLng(45.0, 5.0), MapsActivity.mMap.getCameraPosition().target);
    }

    @Test
    public void theMyLocationButtonGoesToTheLastFixOrSaysWhyNot() {
        Start.phone(true, true);
        MapsActivity activity = Start.launch();
        View button = myLocationButton(activity);

        button.performClick();
        assertEquals(activity.getString(R.string.dang_load_gps), ShadowToast.getTextOfLatestToast());
        Host.fix(45.0, 5.0);
        button.performClick();
        assertEquals(new LatLng(45.0, 5.0), MapsActivity.mMap.getCameraPosition().target);
        assertEquals(16f, MapsActivity.mMap.getCameraPosition().zoom, 0);
        // With the GPS provider off, the click gives chua_bat_gps even though a reading exists;
        // with no reading it gives dang_load_gps.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        button.performClick();
        assertEquals(activity.getString(R.string.chua_bat_gps), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gpsSwitchedOnResumesTheMapOnTheLastFix() {
        Start.phone(false, false);
        MapsActivity activity = Start.launch();
        shadowOf(Host.app()).grantPermissions(LOCATION);
        Host.fix(45.0, 5.0);

        // Switching GPS on reaches the activity as a provider change delivered on the main looper.
        // It then shows the my-location button and goes to the last reading.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.INVISIBLE, activity.findViewById(R.id.gps_icon).getVisibility());
        assertSame(activity.findViewById(R.id.layout_gps), myLocationButton(activity).getParent());
        assertEquals(new LatLng(45.0, 5.0), MapsActivity.mMap.getCameraPosition().target);
    }

    @Test
    public void backSavesTheCameraAndASecondPressWithinFiveSecondsCloses() {
        Start.phone(true, true);
        MapsActivity activity = Start.launch();
        MapsActivity.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(30.0, 40.0), 12));
        View icon = activity.findViewById(R.id.imgicon);
        // The saved point is the map position under the bottom centre of imgicon, not the camera
        // target; it is stored as the double's raw bits in a long.
        LatLng pin = MapsActivity.mMap.getProjection().fromScreenLocation(new Point(icon.getLeft() + icon.getWidth() / 2, icon.getBottom()));

        activity.onBackPressed();
        assertEquals(activity.getString(R.string.bam_lan_nua_de_thoat), ShadowToast.getTextOfLatestToast());
        SharedPreferences map = Host.app().getSharedPreferences("map", 0);
        assertEquals(pin.latitude, Double.longBitsToDouble(map.getLong("lat", 0)), 0);
        assertEquals(pin.longitude, Double.longBitsToDouble(map.getLong("lon", 0)), 0);
        assertEquals(12f, map.getFloat("zoom", 0), 0);
        // Six seconds pass the five-second window, so the next press only warns again and the
        // press after it closes the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // A new launch reads the saved point and zoom back into the camera.
        Start.launch();
        CameraPosition camera = MapsActivity.mMap.getCameraPosition();
        assertEquals(pin, camera.target);
        assertEquals(12f, camera.zoom, 0);
    }

    @Test
    public void theAdBannerLoadsItsRequest() {
        Start.phone(true, true);
        MapsActivity activity = Start.launch();
        // The banner shows "Ad" only after loadAd, so this proves the screen built and sent an ad
        // request.
        assertEquals("Ad", ((TextView) activity.findViewById(R.id.adView)).getText().toString());
    }
}
