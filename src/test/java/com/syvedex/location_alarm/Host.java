package com.syvedex.location_alarm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import com.google.android.gms.maps.model.Marker;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The phone's and the system's part in the tests: alarms saved before the start, location fixes, the
 * ringtones of the phone's media store, and the service Listen run from the intents the app starts it with.
 */
final class Host {
    static final String[] RINGTONES = {"Bell", "Chime"};
    static ServiceController<Listen> listen;

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void save(String maso, String name, int culy, double lat, double lon, String kieu) {
        CSDL csdl = new CSDL(app(), "local.sqlite", null, 1);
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

    /** The alarm table's row of an alarm, as name, culy, lat, long, time_active, kieu, uri, song; null when gone. */
    static String[] row(String maso) {
        try (CSDL csdl = new CSDL(app(), "local.sqlite", null, 1); Cursor c = csdl.getReadableDatabase().rawQuery("SELECT name, culy, lat, long, time_active, kieu, uri, song FROM alarm WHERE maso = ?", new String[]{maso})) {
            if (!c.moveToFirst()) {
                return null;
            }
            String[] row = new String[c.getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                row[i] = c.getString(i);
            }
            return row;
        }
    }

    /** Starts the app; explained: the background-location explanation was already agreed to for good. */
    static MapsActivity launch(boolean explained) {
        app().getSharedPreferences("map", 0).edit().putBoolean("show_again", explained).commit();
        return Start.launch();
    }

    /** Fills the new-alarm dialog at the point under the centre icon, and presses OK. */
    static class_alarm_main create(MapsActivity activity, String name, String culy, boolean closer) {
        activity.findViewById(R.id.btn_chon_diem).performClick();
        fill(activity, name, culy, closer);
        activity.dialog.findViewById(R.id.btn_ok_set_alarm).performClick();
        return MapsActivity.alarm_list.get(0);
    }

    /** Fills the open alarm dialog. */
    static void fill(MapsActivity activity, String name, String culy, boolean closer) {
        ((EditText) activity.dialog.findViewById(R.id.edt_name)).setText(name);
        ((EditText) activity.dialog.findViewById(R.id.edt_culy)).setText(culy);
        ((Switch) activity.dialog.findViewById(R.id.sw)).setChecked(closer);
    }

    /** Lets the screen draw frames for a second, as a phone does, so that its animations run. */
    static void frames(Activity activity) {
        View screen = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            screen.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
        }
    }

    /** The fill colour of a label marker, as the map would draw it. */
    static int labelColour(Marker label) {
        return label.getIconBitmap().getPixel(10, 10);
    }

    /** A location fix from the phone's GPS. */
    static void fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** The phone's ringtones: its media store answers RingtoneManager, and its media player knows them. */
    static void ringtones() {
        Robolectric.setupContentProvider(MediaStore.class, "media");
        for (int i = 1; i <= RINGTONES.length; i++) {
            Start.sound("content://media/internal/audio/media/" + i);
        }
    }

    /** A new process: no service runs, and the app's static state is gone. */
    static void fresh() {
        listen = null;
        Listen.ringtoneAlarm = null;
        Show_alarm.list_alarm_runing = null;
        MapsActivity.mMap = null;
    }

    /** Starts, and stops, Listen as the system would for each intent the app started it with since. */
    static void runServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (listen != null && shadowOf(listen.get()).isStoppedBySelf()) {
                listen.destroy();
                listen = null;
            }
            if (listen == null) {
                listen = Robolectric.buildService(Listen.class, intent).create();
            }
            listen.withIntent(intent).startCommand(0, 0);
            if (shadowOf(listen.get()).isStoppedBySelf()) {
                listen.destroy();
                listen = null;
            }
        }
    }

    /** The phone's internal audio: one row per ringtone, with the columns asked for. */
    public static class MediaStore extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (!uri.getPath().startsWith("/internal/audio/media")) {
                return cursor;
            }
            String id = uri.getPathSegments().size() > 3 ? uri.getLastPathSegment() : null;
            for (int i = 1; i <= RINGTONES.length; i++) {
                if (id != null && !id.equals("" + i)) {
                    continue;
                }
                Object[] row = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    String column = projection[c];
                    row[c] = column.equals("_id") ? i : column.startsWith("\"") ? column.replace("\"", "") : RINGTONES[i - 1];
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
