/*
 * Drives the alarm dialog of MapsActivity on a Robolectric phone whose location is permitted and
 * on, and which has two ringtones in its media store. Each test launches the app, opens the dialog
 * with the choose-point button or a marker tap, and presses its buttons. It then checks four
 * places: MapsActivity.alarm_list, the SQLite row Host.row reads back, the label marker's colour,
 * and the next intent the app started its Listen service with. Switch sw checked saves kieu "B"
 * and unchecked saves "A".
 */
package com.syvedex.location_alarm;

import static org.junit.Assert.assertArrayEquals;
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
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2 to 5: create, ringtone, edit and move an alarm on the map. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlarmDialogTest {
    /**
     * Set by launch in each test; activity.dialog is whichever dialog the activity has open at
     * that moment, so it changes as one dialog leads to the next.
     */
    MapsActivity activity;

    @Before
    public void start() {
        // Grants fine and coarse location, turns GPS and network location on, and registers the
        // default alarm sound with the media player shadow.
        Start.phone(true, true);
        // Registers the media store provider and makes media ids 1 ("Bell") and 2 ("Chime")
        // playable, so the ringtone list has two entries after the default.
        Host.ringtones();
    }

    /**
     * explained is written to the "map" preferences as show_again before the activity starts;
     * false makes OK show the background-location explanation first.
     */
    void launch(boolean explained) {
        activity = Host.launch(explained);
    }

    void click(int id) {
        // performClick returns true only when a click listener is set, so this also fails when the
        // button has no handler.
        assertTrue(activity.dialog.findViewById(id).performClick());
    }

    @Test
    public void choosePointDropsThePinUnderTheIconAndOkSavesAnActiveAlarmAndStartsListen() {
        launch(true);
        activity.findViewById(R.id.btn_chon_diem).performClick();
        View icon = activity.findViewById(R.id.imgicon);
        // The expected pin point is the icon's bottom centre; an icon with left 100, width 40 and
        // bottom 300 gives screen point (120, 300).
        LatLng under = MapsActivity.mMap.getProjection().fromScreenLocation(new Point(icon.getLeft() + icon.getWidth() / 2, icon.getBottom()));
        Host.fill(activity, "Home", "100", false);
        click(R.id.btn_ok_set_alarm);

        class_alarm_main alarm = MapsActivity.alarm_list.get(0);
        assertEquals(under, alarm.marker1.getPosition());
        assertTrue(alarm.active);
        assertEquals(Color.GREEN, Host.labelColour(alarm.marker2));
        String[] row = Host.row(alarm.id_mess);
        // Compares name, culy, time_active (still empty for a new alarm), kieu and uri; lat and
        // long come back as text and are compared numerically below.
        assertArrayEquals(new String[]{"Home", "100", "", "A", alarm.uri.toString()}, new String[]{row[0], row[1], row[4], row[5], row[6]});
        assertEquals(under.latitude, Double.parseDouble(row[2]), 1e-5);
        assertEquals(under.longitude, Double.parseDouble(row[3]), 1e-5);
        // Started-service intents queue up, and this takes the first one, which the save sent to
        // Listen.
        Intent listen = shadowOf(Host.app()).getNextStartedService();
        assertEquals(alarm.id_mess, listen.getStringExtra("ma_alarm"));
        assertEquals("Home", listen.getStringExtra("name"));
        assertEquals(100, listen.getIntExtra("culy", 0));
        assertEquals(under.latitude, listen.getDoubleExtra("lat", 0), 0);
        assertEquals("A", listen.getStringExtra("kieu"));
        // A successful save closes the dialog.
        assertFalse(activity.dialog.isShowing());
    }

    @Test
    public void checkedMistakesSayWhatIsWrongAndSaveNothing() {
        launch(true);
        activity.findViewById(R.id.btn_chon_diem).performClick();
        // Each case gives name, radius, and the name of the string resource the toast must show: a
        // blank name, a blank radius, and a radius with the letter O in it.
        String[][] cases = {{"  ", "100", "chua_nhap_ten"}, {"Home", " ", "chua_nhap_culy"}, {"Home", "1O0", "chi_duoc_nhap_so"}};
        for (String[] c : cases) {
            Host.fill(activity, c[0], c[1], true);
            click(R.id.btn_ok_set_alarm);
            // Resolves the expected message from its resource name, so the test follows any
            // translation of the strings.
            assertEquals(activity.getString(activity.getResources().getIdentifier(c[2], "string", activity.getPackageName())), ShadowToast.getTextOfLatestToast());
        }
        Host.fill(activity, "Home", "100", true);
        LocationManager lm = (LocationManager) activity.getSystemService(LocationManager.class);
        // Only GPS is turned off; network location stays on, so this toast shows that the GPS
        // provider itself is checked.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        click(R.id.btn_ok_set_alarm);
        assertEquals(activity.getString(R.string.chua_bat_gps), ShadowToast.getTextOfLatestToast());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(Host.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        click(R.id.btn_ok_set_alarm);
        // With location denied, OK replaces the dialog with one holding btn_close_app rather than
        // saving.
        assertNotNull(activity.dialog.findViewById(R.id.btn_close_app));

        assertTrue(MapsActivity.alarm_list.isEmpty());
        // None of the rejected attempts may reach Listen.
        assertNull(shadowOf(Host.app()).getNextStartedService());
    }

    @Test
    public void cancelAndTheBackgroundExplanationsDisagreeDropThePinAgreeAsksAndSaves() {
        // The background explanation has not been agreed to, so OK must ask first.
        launch(false);
        activity.findViewById(R.id.btn_chon_diem).performClick();
        // Kept so the test can check that this very pin leaves the map.
        Marker pin = activity.marker1;
        click(R.id.btn_cancle_set_alarm);
        assertFalse(MapsActivity.mMap.getMarkers().contains(pin));

        activity.findViewById(R.id.btn_chon_diem).performClick();
        pin = activity.marker1;
        Host.fill(activity, "Home", "100", true);
        click(R.id.btn_ok_set_alarm);
        // Disagreeing with the explanation drops the pin and saves nothing.
        click(R.id.ko_btn_dongy);
        assertFalse(MapsActivity.mMap.getMarkers().contains(pin));
        assertTrue(MapsActivity.alarm_list.isEmpty());

        activity.findViewById(R.id.btn_chon_diem).performClick();
        Host.fill(activity, "Home", "100", true);
        click(R.id.btn_ok_set_alarm);
        ((CheckBox) activity.dialog.findViewById(R.id.chk_show_mess)).setChecked(true);
        assertTrue(Host.app().getSharedPreferences("map", 0).getBoolean("show_again", false));
        click(R.id.btn_dongy);
        // Agreeing asks for background location with request code 12 and updates txt3.
        assertEquals(12, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(activity.getString(R.string.check_permit_4), ((TextView) activity.dialog.findViewById(R.id.txt3)).getText().toString());
        shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // Robolectric does not answer permission requests, so the test grants the permission and
        // then delivers the result itself; only after that is the alarm saved.
        activity.onRequestPermissionsResult(12, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});

        assertEquals("Home", MapsActivity.alarm_list.get(0).name_pos);
        assertEquals("B", Host.row(MapsActivity.alarm_list.get(0).id_mess)[5]);
        assertEquals("Home", shadowOf(Host.app()).getNextStartedService().getStringExtra("name"));
    }

    @Test
    public void aTappedRingtonePlaysShowsItsNameAndBecomesTheAlarmsSound() {
        launch(true);
        activity.findViewById(R.id.btn_chon_diem).performClick();
        ListView ringtones = activity.dialog.findViewById(R.id.lv_list_ringtone);
        // Entry 0 is the default sound in activity.mang, followed by the two media store
        // ringtones.
        assertEquals(1 + Host.RINGTONES.length, ringtones.getAdapter().getCount());
        assertEquals(activity.mang.get(0).name, ((TextView) activity.dialog.findViewById(R.id.txt_song)).getText().toString());
        click(R.id.txt_song);
        // Tapping the song name opens the list panel l3 to MATCH_PARENT (-1); btn_dong below
        // collapses it to 0.
        assertEquals(-1, activity.dialog.findViewById(R.id.l3).getLayoutParams().height);
        // Position 2 is "Chime", media id 2, which is why the saved uri ends in "/2".
        ringtones.performItemClick(null, 2, 2);
        assertEquals("Chime", ((TextView) activity.dialog.findViewById(R.id.txt_song)).getText().toString());
        assertTrue(activity.ringtoneAlarm.isPlaying());
        click(R.id.btn_dong);
        assertEquals(0, activity.dialog.findViewById(R.id.l3).getLayoutParams().height);
        assertFalse(activity.ringtoneAlarm.isPlaying());

        Host.fill(activity, "Home", "100", true);
        click(R.id.btn_ok_set_alarm);
        assertEquals("Chime", MapsActivity.alarm_list.get(0).song);
        assertEquals(Host.row(MapsActivity.alarm_list.get(0).id_mess)[6], shadowOf(Host.app()).getNextStartedService().getStringExtra("uri"));
        assertTrue(Host.row(MapsActivity.alarm_list.get(0).id_mess)[6].endsWith("/2"));
        // A second alarm made without picking a ringtone gets the default again, and Chime's check
        // flag is cleared.
        assertEquals(activity.mang.get(0).url, Host.create(activity, "Work", "50", true).uri);
        assertFalse(activity.mang.get(2).check);
    }

    @Test
    public void tappingAnActiveAlarmsMarkerEditsItAndTellsListen() {
        launch(true);
        class_alarm_main alarm = Host.create(activity, "Home", "100", true);
        // Clears the create intent so the next started service is the edit one.
        shadowOf(Host.app()).clearStartedServices();

        MapsActivity.mMap.tapMarker(alarm.marker2);
        assertEquals("Home", ((EditText) activity.dialog.findViewById(R.id.edt_name)).getText().toString());
        assertEquals("100", ((EditText) activity.dialog.findViewById(R.id.edt_culy)).getText().toString());
        assertTrue(((Switch) activity.dialog.findViewById(R.id.sw)).isChecked());
        Marker old = alarm.marker2;
        // Switch off here changes kieu to "A".
        Host.fill(activity, "Office", "2000", false);
        ((ListView) activity.dialog.findViewById(R.id.lv_list_ringtone)).performItemClick(null, 2, 2);
        click(R.id.btn_ok_set_alarm);

        assertEquals("Office", Host.row(alarm.id_mess)[0]);
        assertEquals("2000", Host.row(alarm.id_mess)[1]);
        assertEquals("A", Host.row(alarm.id_mess)[5]);
        assertEquals("Chime", alarm.song);
        assertEquals("Chime", Host.row(alarm.id_mess)[7]);
        // The edit replaces the label marker with a new one rather than changing the old one.
        assertFalse(MapsActivity.mMap.getMarkers().contains(old));
        assertEquals(Color.GREEN, Host.labelColour(alarm.marker2));
        Intent edit = shadowOf(Host.app()).getNextStartedService();
        assertEquals(alarm.id_mess, edit.getStringExtra("alarm_sua_1"));
        assertEquals("Office", edit.getStringExtra("alarm_sua_name"));
        assertEquals(2000, edit.getIntExtra("alarm_sua_culy", 0));
        assertEquals("A", edit.getStringExtra("alarm_sua_kieu"));
    }

    @Test
    public void draggingALabelMovesItsPinSavesThePointAndTellsListen() {
        launch(true);
        class_alarm_main alarm = Host.create(activity, "Home", "100", true);
        shadowOf(Host.app()).clearStartedServices();

        LatLng end = new LatLng(10.5, 20.5);
        // Only the label is dragged; the pin (marker1) must follow it to the end point.
        MapsActivity.mMap.dragMarker(alarm.marker2, new LatLng(10.2, 20.2), end);

        assertEquals(end, alarm.marker1.getPosition());
        // The table keeps the dropped coordinates exactly, so they read back as "10.5" and "20.5".
        assertEquals("10.5", Host.row(alarm.id_mess)[2]);
        assertEquals("20.5", Host.row(alarm.id_mess)[3]);
        Intent move = shadowOf(Host.app()).getNextStartedService();
        assertEquals(alarm.id_mess, move.getStringExtra("alarm_sua_2"));
        assertEquals(10.5, move.getDoubleExtra("alarm_sua_lat", 0), 0);
        assertEquals(20.5, move.getDoubleExtra("alarm_sua_lon", 0), 0);
    }
}
