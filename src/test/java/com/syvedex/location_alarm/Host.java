package com.syvedex.location_alarm;

import android.content.ContentValues;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.RuntimeEnvironment;

/** Test data: alarms saved before the start, as the app saves them, and the phone's location fixes. */
final class Alarms {
    private Alarms() {
    }

    static void save(String maso, String name, int culy, double lat, double lon, String kieu) {
        CSDL csdl = new CSDL(RuntimeEnvironment.getApplication(), "local.sqlite", null, 1);
        csdl.query("CREATE TABLE IF NOT EXISTS 'alarm' (id INTEGER PRIMARY KEY AUTOINCREMENT, maso CHAR, name VARCHAR, time CHAR, culy INTEGER,lat DOUBLE, long DOUBLE, time_active CHAR,kieu CHAR,uri VARCHAR, song VARCHAR )");
        ContentValues row = new ContentValues();
        row.put("maso", maso);
        row.put("name", name);
        row.put("time", "08:00:00-1/12/2026");
        row.put("culy", culy);
        row.put("lat", lat);
        row.put("long", lon);
        row.put("time_active", "");
        row.put("kieu", kieu);
        row.put("uri", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString());
        row.put("song", "Default");
        csdl.getWritableDatabase().insert("alarm", null, row);
        csdl.close();
    }

    /** A location fix from the phone's GPS. */
    static void fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(location);
    }
}
