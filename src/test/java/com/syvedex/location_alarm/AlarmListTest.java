/*
 * Checks the alarm list in the right-hand drawer, whose rows come from the adapter on lv_list,
 * against the map markers, the SQLite table and the Listen service. Each test starts as a fresh
 * process: Host.fresh clears the service controller and the static state of Listen, Show_alarm and
 * the map. Two alarms are then saved before launch: Home (f1, 100 m, kieu B) and Work (f2, 2000 m,
 * kieu A). The list shows later rows first, so Work is row 0 and Home row 1, and any alarm created
 * in a test becomes row 0. Row positions match MapsActivity.alarm_list indices.
 */
package com.syvedex.location_alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6 to 11: the alarm list in the drawer, as MapsActivity sets adapter_main_alarm on lv_list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlarmListTest {
    MapsActivity activity;
    /**
     * The drawer's ListView, looked up again on each launch.
     */
    ListView list;

    @Before
    public void start() {
        Start.phone(true, true);
        Host.fresh();
        Host.save("f1", "Home", 100, 10.0, 20.0, "B");
        Host.save("f2", "Work", 2000, 10.2, 20.3, "A");
    }

    void launch(boolean explained) {
        activity = Host.launch(explained);
        list = activity.findViewById(R.id.lv_list);
    }

    View row(int position) {
        // Builds a new row view from the adapter on each call, so each read sees the alarm's
        // current state, and clicks go to the listeners the adapter sets for that position.
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void idle() {
        // Runs main-looper work due within one second, such as posted camera moves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void theDrawerListsEachAlarmsRadiusTimesAndSongColouredByActive() {
        // Writes an active time for Home straight into the table before launch; Work keeps its
        // empty time_active and shows chu_den_noi instead.
        new CSDL(Host.app(), "local.sqlite", null, 1).getWritableDatabase()
                .execSQL("UPDATE alarm SET time_active = ? WHERE maso = ?", new Object[]{"09:30:00-2/12/2026", "f1"});
        launch(true);
        activity.findViewById(R.id.img_show_list).performClick();
        // Draws 60 frames 17 ms apart, about one second, so the drawer's open animation finishes
        // before isDrawerOpen is read.
        Host.frames(activity);
        assertTrue(MapsActivity.drawerLayout.isDrawerOpen(Gravity.RIGHT));

        View work = row(0), home = row(1);
        // Radius labels: 2000 shows as "<2km" while 100 and 1500 (below) stay in metres.
        assertEquals("Work(<2km)", text(work, R.id.namepos_main_alarm_line));
        assertEquals("Home(<100m)", text(home, R.id.namepos_main_alarm_line));
        assertEquals("08:00:00-1/12/2026", text(work, R.id.time_setup_alarm));
        assertEquals(activity.getString(R.string.chu_den_noi), text(work, R.id.time_active_alarm));
        assertEquals("09:30:00-2/12/2026", text(home, R.id.time_active_alarm));
        assertEquals("Default", text(work, R.id.txt_song_active));
        assertEquals(activity.getString(R.string.bat), text(work, R.id.sw_alarm));
        assertEquals(Color.parseColor("#FF787878"), ((TextView) work.findViewById(R.id.namepos_main_alarm_line)).getCurrentTextColor());

        Host.create(activity, "Gym", "1500", true);
        View gym = row(0);
        assertEquals("Gym(<1500m)", text(gym, R.id.namepos_main_alarm_line));
        // The setup time is H:M:S then day (unpadded), month and four-digit year.
        assertTrue(text(gym, R.id.time_setup_alarm).matches("\\d\\d:\\d\\d:\\d\\d-\\d+/\\d\\d/\\d{4}"));
        assertEquals(activity.getString(R.string.chu_den_noi), text(gym, R.id.time_active_alarm));
        assertEquals(activity.getString(R.string.tat), text(gym, R.id.sw_alarm));
        assertEquals(Color.parseColor("#FB4336"), ((TextView) gym.findViewById(R.id.namepos_main_alarm_line)).getCurrentTextColor());

        activity.findViewById(R.id.btn_back).performClick();
        Host.frames(activity);
        assertFalse(MapsActivity.drawerLayout.isDrawerOpen(Gravity.RIGHT));
    }

    @Test
    public void turningAnActiveAlarmOffWhitensItsLabelAndListenDropsIt() {
        launch(true);
        // Gym becomes row 1 once Shop is created after it; rows 2 and 3 are the saved Work and
        // Home.
        class_alarm_main first = Host.create(activity, "Gym", "100", true);
        class_alarm_main second = Host.create(activity, "Shop", "200", false);
        // Feeds each started intent to one Listen controller; only the two created alarms reach
        // it, since the saved ones were never started.
        Host.runServices();
        assertEquals(2, Listen.mang_alarm.size());

        // Row 1 is Gym; its switch turns it off, and runServices passes the resulting intent on.
        row(1).findViewById(R.id.sw_alarm).performClick();
        Host.runServices();

        assertFalse(first.active);
        assertEquals(Color.WHITE, Host.labelColour(first.marker2));
        assertEquals(1, Listen.mang_alarm.size());
        assertEquals(second.id_mess, Listen.mang_alarm.get(0).id_mess);
    }

    @Test
    public void turningAnAlarmOnShowsItGreenStartsListenAndFitsTheCameraToAllAlarms() {
        launch(true);
        class_alarm_main home = MapsActivity.alarm_list.get(1);
        // Hides Home first, so turning it on must also show it again.
        row(1).findViewById(R.id.chk_alarm_main_line).performClick();
        assertFalse(home.show);

        row(1).findViewById(R.id.sw_alarm).performClick();
        idle();

        assertTrue(home.active);
        assertTrue(home.show);
        assertTrue(MapsActivity.mMap.getMarkers().contains(home.marker1));
        assertEquals(Color.GREEN, Host.labelColour(home.marker2));
        Intent listen = shadowOf(Host.app()).getNextStartedService();
        assertEquals("f1", listen.getStringExtra("ma_alarm"));
        assertEquals("B", listen.getStringExtra("kieu"));
        View map = activity.findViewById(R.id.mapView2);
        LatLng topLeft = MapsActivity.mMap.getProjection().fromScreenLocation(new Point(0, 0));
        // The visible map's corners: top-left has the larger latitude and the smaller longitude.
        LatLng bottomRight = MapsActivity.mMap.getProjection().fromScreenLocation(new Point(map.getWidth(), map.getHeight()));
        for (class_alarm_main alarm : MapsActivity.alarm_list) {
            // Each alarm's point must lie strictly inside the view; with points from 10.0 to 10.2
            // and 20.0 to 20.3, a zoom above 8 shows the camera fits them rather than a whole
            // region.
            assertTrue(alarm.vitri.latitude < topLeft.latitude && alarm.vitri.latitude > bottomRight.latitude);
            assertTrue(alarm.vitri.longitude > topLeft.longitude && alarm.vitri.longitude < bottomRight.longitude);
        }
        assertTrue(MapsActivity.mMap.getCameraPosition().zoom > 8);
    }

    @Test
    public void turningOnChecksGpsPermissionAndTheExplanationFirst() {
        // Not explained, so turning on shows the explanation dialog first.
        launch(false);
        row(0).findViewById(R.id.sw_alarm).performClick();
        idle();
        assertNotNull(activity.dialog.findViewById(R.id.chk_show_mess));
        activity.dialog.findViewById(R.id.ko_btn_dongy).performClick();
        assertFalse(MapsActivity.alarm_list.get(0).active);

        Host.app().getSharedPreferences("map", 0).edit().putBoolean("show_again", true).commit();
        // Sets the flag in the preferences and on the activity's field, so the explanation is
        // skipped from here on.
        activity.show_again = true;
        shadowOf((LocationManager) activity.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        row(0).findViewById(R.id.sw_alarm).performClick();
        idle();
        // GPS off gives the toast and leaves the alarm off.
        assertEquals(activity.getString(R.string.chua_bat_gps), ShadowToast.getTextOfLatestToast());
        assertFalse(MapsActivity.alarm_list.get(0).active);

        shadowOf((LocationManager) activity.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        shadowOf(Host.app()).denyPermissions(location);
        row(0).findViewById(R.id.sw_alarm).performClick();
        idle();
        // Denied location asks with request code 10 and starts nothing.
        assertEquals(10, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(shadowOf(Host.app()).getNextStartedService());
        // Clearing the flag again makes the explanation come before the permission request.
        activity.show_again = false;
        row(0).findViewById(R.id.sw_alarm).performClick();
        idle();
        activity.dialog.findViewById(R.id.btn_dongy).performClick();
        assertEquals(10, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(Host.app()).grantPermissions(location);
        // Robolectric does not answer permission requests, so the test delivers the granted result
        // itself, and Work (f2) turns on and reaches Listen.
        activity.onRequestPermissionsResult(10, location, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(MapsActivity.alarm_list.get(0).active);
        assertEquals("f2", shadowOf(Host.app()).getNextStartedService().getStringExtra("ma_alarm"));
    }

    @Test
    public void deletingAnActiveAlarmTellsListenRemovesItsMarkersRowAndListEntry() {
        launch(true);
        class_alarm_main gym = Host.create(activity, "Gym", "100", true);
        // Listen now runs with Gym active, so the delete has a running service to tell.
        Host.runServices();

        row(0).findViewById(R.id.btn_del).performClick();
        Host.runServices();

        // runServices sets listen to null only when the service stopped itself, so Listen stopped
        // once its last alarm was gone.
        assertNull(Host.listen);
        assertFalse(MapsActivity.mMap.getMarkers().contains(gym.marker1));
        assertFalse(MapsActivity.mMap.getMarkers().contains(gym.marker2));
        assertNull(Host.row(gym.id_mess));
        // Only the two saved alarms remain in the adapter.
        assertEquals(2, list.getAdapter().getCount());
        assertFalse(MapsActivity.alarm_list.contains(gym));
        assertEquals(activity.getString(R.string.xoa_tin_ok), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCheckboxHidesBothMarkersAndShowsThemAgainColouredByActive() {
        launch(true);
        class_alarm_main gym = Host.create(activity, "Gym", "100", true);
        // Kept to show that the original markers leave the map; showing the alarm again sets new
        // ones on gym.
        Marker pin = gym.marker1, label = gym.marker2;

        row(0).findViewById(R.id.chk_alarm_main_line).performClick();
        assertFalse(MapsActivity.mMap.getMarkers().contains(pin));
        assertFalse(MapsActivity.mMap.getMarkers().contains(label));

        row(0).findViewById(R.id.chk_alarm_main_line).performClick();
        assertTrue(MapsActivity.mMap.getMarkers().contains(gym.marker1));
        // The new pin goes back to the alarm's saved point vitri.
        assertEquals(gym.vitri, gym.marker1.getPosition());
        assertEquals(Color.GREEN, Host.labelColour(gym.marker2));
    }

    @Test
    public void tappingANameClosesTheDrawerAndZoomsToTheAlarm() {
        launch(true);
        activity.findViewById(R.id.img_show_list).performClick();
        Host.frames(activity);
        // Row 1 is Home at (10.0, 20.0).
        row(1).findViewById(R.id.namepos_main_alarm_line).performClick();
        Host.frames(activity);

        assertFalse(MapsActivity.drawerLayout.isDrawerOpen(Gravity.RIGHT));
        assertEquals(new LatLng(10.0, 20.0), MapsActivity.mMap.getCameraPosition().target);
        // The camera centres exactly on the alarm at zoom 16 once the drawn frames finish its
        // animation.
        assertEquals(16f, MapsActivity.mMap.getCameraPosition().zoom, 0);
    }
}
