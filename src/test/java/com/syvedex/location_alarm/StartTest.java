/*
 * Launches the map screen over saved alarms and a last location reading, then checks the list
 * order, markers and camera, and that tapping a marker opens its dialog.
 */
package com.syvedex.location_alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void savedAlarmsAreListedNewestFirstWithTheirMarkersAndTheCameraGoesToTheLastFix() {
        Start.phone(true, true);
        // f1 is saved before f2, and the list shows Work first, so the newest saved alarm comes
        // first.
        Host.save("f1", "Home", 100, 10.0, 20.0, "B");
        Host.save("f2", "Work", 2000, 11.0, 21.0, "A");
        Host.fix(48.0, 2.0);

        MapsActivity activity = Start.launch();

        ListView list = activity.findViewById(R.id.lv_list);
        assertEquals(2, list.getAdapter().getCount());
        class_alarm_main work = (class_alarm_main) list.getAdapter().getItem(0);
        assertEquals("Work", work.name_pos);
        assertEquals("Home", ((class_alarm_main) list.getAdapter().getItem(1)).name_pos);
        assertTrue(MapsActivity.mMap.getMarkers().contains(work.marker1));
        assertTrue(MapsActivity.mMap.getMarkers().contains(work.marker2));
        // marker2 sits on the saved alarm point; marker1 is also on the map.
        assertEquals(new LatLng(11.0, 21.0), work.marker2.getPosition());
        assertEquals(new LatLng(48.0, 2.0), MapsActivity.mMap.getCameraPosition().target);
        assertEquals(16f, MapsActivity.mMap.getCameraPosition().zoom, 0);
    }

    @Test
    public void onAPhoneWithOnlyTheDefaultSoundTappingAMarkerOpensItsDialogWithThatSound() {
        Start.phone(true, true);
        Host.save("f1", "Home", 100, 10.0, 20.0, "B");
        MapsActivity activity = Start.launch();

        MapsActivity.mMap.tapMarker(MapsActivity.alarm_list.get(0).marker2);

        // The dialog lists the single ringtone available and shows the first entry of
        // activity.mang as the chosen sound.
        assertEquals(1, ((ListView) activity.dialog.findViewById(R.id.lv_list_ringtone)).getAdapter().getCount());
        assertEquals(activity.mang.get(0).name, ((TextView) activity.dialog.findViewById(R.id.txt_song)).getText().toString());
    }
}
