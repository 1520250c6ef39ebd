/*
 * Runs the location-alarm service Listen under Robolectric and checks when alarms fire and how the
 * ring is stopped. Before each test the phone, ringtones and a fresh state are set up and the map
 * screen is launched. Tests create alarms through that screen or start Listen directly, then feed
 * location updates. They then read Listen's static alarm list and ringtone, the vibrator, the
 * foreground notification and the screens the app opens. The helpers place a reading at an exact
 * measured distance from an alarm point and run posted main-looper work, so assertions see its
 * effects.
 */
package com.syvedex.location_alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Jobs 16 to 19: Listen watches the fixes, fires, rings, and is stopped from Show_alarm or the notification. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListenTest {
    /**
     * The map screen launched before each test; most tests create their alarms through it with
     * Host.create.
     */
    MapsActivity activity;

    @Before
    public void start() {
        Start.phone(true, true);
        Host.ringtones();
        Host.fresh();
        activity = Host.launch(true);
    }

    /** The point due north of from whose distance to it, as Listen measures it, is metres. */
    static LatLng north(LatLng from, float metres) {
        // Bisects the northward offset in degrees over 0 to 1, about 111 km, which covers every
        // radius used here. Two hundred halvings leave lo and hi as neighbouring doubles.
        // Returning hi gives the first offset measuring not less than metres, so boundary cases
        // land at the radius or just past it. For example, north(p, 100) is about 0.0009 degrees
        // north of p.
        double lo = 0, hi = 1;
        for (int i = 0; i < 200; i++) {
            double mid = (lo + hi) / 2;
            // Measuring with distance(), the same Location.distanceTo call, makes the result hold
            // at any latitude, although a degree of longitude shrinks away from the equator.
            if (distance(new LatLng(from.latitude + mid, from.longitude), from) < metres) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        return new LatLng(from.latitude + hi, from.longitude);
    }

    static float distance(LatLng fix, LatLng alarm) {
        // Location.distanceTo uses only the coordinates set here, so the "gps" provider name does
        // not change the result.
        Location a = new Location("gps"), b = new Location("gps");
        a.setLatitude(fix.latitude);
        a.setLongitude(fix.longitude);
        b.setLatitude(alarm.latitude);
        b.setLongitude(alarm.longitude);
        return a.distanceTo(b);
    }

    /** A fix a second after the last one, as the phone gives them. */
    static void fix(LatLng at) {
        // Advancing the main-looper clock one second first runs anything due in that time and
        // spaces readings a second apart. The idle afterwards runs whatever handling the reading
        // posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Host.fix(at.latitude, at.longitude);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void broadcast(String action) {
        // Sending from the application context and then idling means receivers have run before the
        // caller asserts.
        Host.app().sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Ids of the alarms Listen still watches, in mang_alarm order; the tests treat an id missing
     * from this list as an alarm that has fired or been removed.
     */
    static List<String> pending() {
        List<String> ids = new ArrayList<>();
        for (class_alarm_listen alarm : Listen.mang_alarm) {
            ids.add(alarm.id_mess);
        }
        return ids;
    }

    static Notification notification() {
        // Host.listen holds Listen's controller and its get() gives the running service; this
        // reads the last notification that service put in the foreground.
        return shadowOf(Host.listen.get()).getLastForegroundNotification();
    }

    static boolean vibrating() {
        return shadowOf((Vibrator) Host.app().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    /** Opens the activity the app last started, as the system would. */
    static <T extends Activity> T opened(Class<T> type) {
        return started(type).get();
    }

    /** Sets up the activity the app last started, as the system would, and keeps its controller. */
    static <T extends Activity> ActivityController<T> started(Class<T> type) {
        // getNextStartedActivity consumes the intent, so each call needs a fresh start by the app,
        // and the class check fails at once if a different activity was started.
        Intent intent = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building from the started intent passes its extras to the activity, and setup takes it
        // through create, start and resume.
        return Robolectric.buildActivity(type, intent).setup();
    }

    @Test
    public void aFixWithinACloserAlarmsRadiusFiresItRingsVibratesAndOpensShowAlarm() {
        class_alarm_main home = Host.create(activity, "Home", "100", true);
        class_alarm_main work = Host.create(activity, "Work", "50", false);
        Host.runServices();
        // The notification lists each watched alarm with "<" for one flagged true that fires
        // within its radius, and ">" for one flagged false that fires beyond it.
        assertEquals("Home(< 100m), Work(> 50m)", notification().extras.getString(Notification.EXTRA_TEXT));

        fix(north(home.vitri, 10));

        assertEquals(List.of(work.id_mess), pending());
        // Firing takes Home off the watched list, marks it inactive and stamps time_active. It
        // also turns its marker label white and writes the same stamp into column 4 of its stored
        // row.
        assertFalse(home.active);
        assertFalse(home.time_active.isEmpty());
        assertEquals(Color.WHITE, Host.labelColour(home.marker2));
        assertEquals(home.time_active, Host.row(home.id_mess)[4]);
        assertTrue(Listen.ringtoneAlarm.isPlaying());
        assertTrue(vibrating());
        assertEquals(R.layout.layout_active_alarm, notification().contentView.getLayoutId());
        Show_alarm show = opened(Show_alarm.class);
        assertEquals("Home", Show_alarm.list_alarm_runing.get(0).name);
        // Show_alarm lists the fired alarm with the distance measured at firing, 10 m here, within
        // 0.01.
        assertEquals(10f, Show_alarm.list_alarm_runing.get(0).culy, 0.01f);
        assertNotNull(show.findViewById(R.id.btn_off_alarm));
    }

    @Test
    public void closerFiresAtOrWithinTheRadiusFurtherAtOrBeyondIt() {
        LatLng point = new LatLng(10.0, 20.0);
        // Six alarms share one point and a 100 m radius, and the kind travels in the "kieu" extra.
        // B fires at 100 and 99.9 m but not 100.1; A fires at 100 and 100.1 but not 99.9. Both
        // kinds therefore fire exactly at the radius.
        Object[][] cases = {{"B", 100f, true}, {"B", 99.9f, true}, {"B", 100.1f, false},
                {"A", 100f, true}, {"A", 100.1f, true}, {"A", 99.9f, false}};
        for (int i = 0; i < cases.length; i++) {
            String id = "c" + i;
            Host.app().startService(new Intent(Host.app(), Listen.class).putExtra("ma_alarm", id).putExtra("name", id)
                    .putExtra("lat", point.latitude).putExtra("lon", point.longitude).putExtra("culy", 100)
                    .putExtra("uri", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString()).putExtra("kieu", (String) cases[i][0]));
            Host.runServices();
            fix(north(point, (float) cases[i][1]));
            // A case counts as fired when its id is gone from pending().
            assertEquals(id + " at " + cases[i][1], cases[i][2], !pending().contains(id));
            // After a fire nothing is pending and the off_ring broadcast stops the ring; otherwise
            // the leftover id goes to Listen under alarm_xoa to remove it.
            if (pending().isEmpty()) {
                broadcast("off_ring");
            } else {
                Host.app().startService(new Intent(Host.app(), Listen.class).putStringArrayListExtra("alarm_xoa", new ArrayList<>(pending())));
                Host.runServices();
            }
            // Either path must leave Listen stopped by itself, or with no controller, before the
            // next case starts it again.
            assertTrue(Host.listen == null || shadowOf(Host.listen.get()).isStoppedBySelf());
        }
    }

    @Test
    public void listenAddsEditsMovesRemovesAndStopsAsTheMapScreenTellsIt() {
        class_alarm_main home = Host.create(activity, "Home", "100", true);
        class_alarm_main work = Host.create(activity, "Work", "100", true);
        Host.runServices();
        assertEquals(List.of(home.id_mess, work.id_mess), pending());

        // Tapping Home's marker opens its dialog, and OK with Office, 5000 and false turns it into
        // an alarm that fires beyond 5000 m.
        MapsActivity.mMap.tapMarker(home.marker2);
        Host.fill(activity, "Office", "5000", false);
        activity.dialog.findViewById(R.id.btn_ok_set_alarm).performClick();
        Host.runServices();
        assertEquals("Office(> 5000m), Work(< 100m)", notification().extras.getString(Notification.EXTRA_TEXT));

        // Dragging Work's marker moves its alarm point, so a reading at the new point is 0 m away,
        // inside Work's 100 m, and fires it.
        LatLng far = north(work.vitri, 1000);
        MapsActivity.mMap.dragMarker(work.marker2, far);
        Host.runServices();
        fix(far);
        assertEquals(List.of(home.id_mess), pending());

        View list = activity.findViewById(R.id.lv_list);
        ((ListView) list).getAdapter().getView(1, null, (ListView) list).findViewById(R.id.sw_alarm).performClick();
        assertEquals("a", shadowOf(Host.app()).peekNextStartedService().getStringExtra("stop"));
        Host.runServices();
        assertNull(Host.listen);
        assertTrue(Listen.mang_alarm.isEmpty());
        assertFalse(home.active);
        assertFalse(Listen.ringtoneAlarm.isPlaying());
        assertFalse(vibrating());
    }

    @Test
    public void aProviderSwitchedOffCancelsEveryAlarmAndStopsListen() {
        class_alarm_main home = Host.create(activity, "Home", "100", true);
        Host.runServices();

        // Switching the network provider off reaches Listen once the looper idles; it then empties
        // its list, deactivates Home and stops itself.
        shadowOf((LocationManager) activity.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(Listen.mang_alarm.isEmpty());
        assertFalse(home.active);
        assertTrue(shadowOf(Host.listen.get()).isStoppedBySelf());
    }

    @Test
    public void aRestartedMapScreenMarksRunningAlarmsActiveAndReopensShowAlarmWhileRinging() {
        Host.create(activity, "Home", "100", true);
        class_alarm_main work = Host.create(activity, "Work", "10", true);
        Host.runServices();
        // 50 m from Work is outside Work's 10 m, yet, as the reopened screen shows, it fires Home.
        fix(north(work.vitri, 50));
        opened(Show_alarm.class);
        // half a second on, while the one-second ring still sounds, a fix overwrites Listen's culy with Work's distance
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Host.fix(north(work.vitri, 60).latitude, work.vitri.longitude);

        // Relaunching rebuilds alarm_list newest first, so index 0 is Work and index 1 is Home.
        MapsActivity again = Start.launch();

        class_alarm_main work2 = MapsActivity.alarm_list.get(0), home2 = MapsActivity.alarm_list.get(1);
        // Work is still watched, so it is marked active with a green label; Home has fired and
        // stays inactive.
        assertTrue(work2.active);
        assertFalse(home2.active);
        assertEquals(Color.GREEN, Host.labelColour(work2.marker2));
        Intent reopened = opened(Show_alarm.class).getIntent();
        assertEquals("Home", reopened.getStringExtra("name"));
        // The reopened Show_alarm carries Home and the 50 m measured when it fired, not the 60 m
        // of the later reading.
        assertEquals(50f, reopened.getFloatExtra("culy", 0), 0.01f);
        assertNotNull(again);
    }

    @Test
    public void withoutLocationPermissionListenAsksTheMapScreenToSaySo() {
        Host.create(activity, "Home", "100", true);
        // Permissions are denied before Listen runs. Idling delivers its message to the map
        // screen, which shows the dialog with a close button and the gps icon.
        shadowOf(Host.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Host.runServices();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.dialog.isShowing());
        assertNotNull(activity.dialog.findViewById(R.id.btn_close_app));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gps_icon).getVisibility());

        // stopped before permission comes, Listen asks for no fixes once it does
        Host.listen.destroy();
        shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // No location listener may be registered once the two seconds have passed.
        assertTrue(shadowOf((LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE)).getRequestLocationUpdateListeners().isEmpty());
    }

    @Test
    public void showAlarmListsEachRingingAlarmAndItsButtonStopsTheRing() {
        class_alarm_main home = Host.create(activity, "Home", "100", true);
        Host.create(activity, "Work", "30", true);
        class_alarm_main near = Host.create(activity, "Near", "10", true);
        Host.runServices();
        // Three alarms fire within their radius, and a reading 20 m away is within 100 and 30 but
        // not 10. Two alarms fire and Near stays pending, which matches the two-row list.
        fix(north(home.vitri, 20));
        ActivityController<Show_alarm> screen = started(Show_alarm.class);
        fix(north(home.vitri, 20));
        // turning the phone keeps the ring and both rows
        Show_alarm show = screen.recreate().get();
        assertTrue(Listen.ringtoneAlarm.isPlaying());
        assertEquals(2, ((ListView) show.findViewById(R.id.lv_list_alarm_runing)).getAdapter().getCount());
        // A later reading updates the distance of both ringing rows to 25, and the second row's
        // text shows "25.0".
        fix(north(home.vitri, 25));
        assertEquals(25f, Show_alarm.list_alarm_runing.get(0).culy, 0.01f);
        assertEquals(25f, Show_alarm.list_alarm_runing.get(1).culy, 0.01f);
        assertEquals("25.0", ((TextView) ((ListView) show.findViewById(R.id.lv_list_alarm_runing)).getChildAt(1).findViewById(R.id.txt_culy)).getText().toString());

        // The button closes the screen and stops the ring and vibration, but Listen keeps running
        // for Near and its notification goes back to listing it.
        show.findViewById(R.id.btn_off_alarm).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(show.isFinishing());
        assertFalse(Listen.ringtoneAlarm.isPlaying());
        assertFalse(vibrating());
        assertFalse(shadowOf(Host.listen.get()).isStoppedBySelf());
        assertEquals(List.of(near.id_mess), pending());
        assertEquals("Near(< 10m)", notification().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void theNotificationsStopButtonStopsTheRingClosesShowAlarmAndListen() {
        class_alarm_main home = Host.create(activity, "Home", "100", true);
        Host.runServices();
        fix(north(home.vitri, 20));
        Show_alarm show = opened(Show_alarm.class);

        // Applying the notification's layout to a real view makes its stop button clickable. The
        // click starts class_listen_tat_alarm; setting it up and idling stops the ring, finishes
        // Show_alarm and stops Listen.
        View alarm = notification().contentView.apply(Host.app(), new FrameLayout(Host.app()));
        alarm.findViewById(R.id.btn_tat_alarm).performClick();
        opened(class_listen_tat_alarm.class);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(Listen.ringtoneAlarm.isPlaying());
        assertFalse(vibrating());
        assertTrue(show.isFinishing());
        assertTrue(shadowOf(Host.listen.get()).isStoppedBySelf());
    }
}
