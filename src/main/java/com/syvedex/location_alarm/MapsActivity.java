/*
 * Runs a map screen where the user drops a pin under a fixed on-screen icon, names it, enters a
 * number and picks a ringtone, then saves it as a location alarm in the alarm table of the
 * local.sqlite database. onMapReady loads every stored row into alarm_list with two markers each:
 * a plain pin and a drawn text label, both tagged with the row's maso. The drawer ListView shows
 * the same list through adapter. Creating, editing, dragging or turning on an alarm updates the
 * table and alarm_list, redraws the label (green when active, white otherwise) and starts the
 * Listen service with extras describing the change. One Dialog is reused for every popup by
 * swapping its content layout, and stt_ok says which alarm it acts on: -1 for a new pin, otherwise
 * a position in alarm_list. Permission results for request codes 10, 11 and 12 resume the turn-on,
 * my-location and background-location flows.
 */
package com.syvedex.location_alarm;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * Implements OnMapReadyCallback so that the getMapAsync call in onCreate delivers the map to
 * onMapReady. Until that happens mMap is null, and onResume checks for null before it touches the
 * map.
 */
public class MapsActivity extends FragmentActivity implements OnMapReadyCallback {

    /**
     * Static, so the map, the drawer, the location manager, the alarm list and its adapter are
     * held at class level. Each new onCreate or onMapReady replaces them with the current
     * instance's objects.
     */
    static GoogleMap mMap;
    static DrawerLayout drawerLayout;
    /**
     * Built in onCreate from the saved center and zoom. It is the fallback camera whenever there
     * is no last known fix or GPS is off.
     */
    CameraUpdate yourLocation;
    /**
     * selectedPoint is the map coordinate under the pin icon, taken by get_point and used when a
     * new alarm is inserted. vitricu is the center restored from preferences.
     */
    LatLng selectedPoint, vitricu;
    Button close,get_point;
    ImageView show_list,imgicon,btn_maptye,gps_icon;
    View compassButton,watermark, locationButton;
    RelativeLayout layout_gps;


    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    Cursor cursor;
    /**
     * stt_ok is -1 while a new pin is being set up; otherwise it is a position in alarm_list for
     * the alarm that the dialog or the turn-on flow acts on. stt_main is the position of the alarm
     * whose label is being dragged. stt_list_ring is the index in mang of the one ringtone row
     * whose check flag is set.
     */
    int pointX,pointY,stt_main,stt_ok,stt_list_ring;
    float zoom;

    static LocationManager mLocationManager;

    /**
     * kiemtra stays true for 5 seconds after a first back press. show_again mirrors the show_again
     * preference and decides whether the background-permission explanation is shown first.
     * check_master is set true before the background-location request and false once request code
     * 12 is granted.
     */
    Boolean kiemtra,check_master, show_again;
    /**
     * Kept newest first: onMapReady loads rows by descending id, and new alarms are inserted at
     * index 0. Positions therefore match the drawer rows, and the stt extra handled by
     * receiver_turn_on is read as a position here.
     */
    static ArrayList<class_alarm_main> alarm_list;
    static adapter_main_alarm adapter;
    /**
     * marker1 is the pin of a new alarm that is still being set up; it is removed again if that
     * setup is cancelled. marker11 and marker22 hold the latest pair built while rows are loaded.
     */
    Marker gps_location,marker1,marker11,marker22;

    ListView lv_list;
    Dialog dialog;

    /**
     * Ringtone choices for the picker. Index 0 is always the default alarm tone, followed by one
     * entry for each row of the RingtoneManager cursor.
     */
    ArrayList<class_ring_tone_list> mang;
    /**
     * The ringtone URI that a new alarm is saved with. The list click handler and show_dialog keep
     * it in step with stt_list_ring.
     */
    Uri uri;

    adapter_ringtone_list adapter_ringtone_list;
    RingtoneManager ringtoneMgr;

    /**
     * The preview that plays when a ringtone row is tapped. It is stopped before the next preview
     * starts, by the done button, and when the dialog is cancelled.
     */
    Ringtone ringtoneAlarm;
    /**
     * Rebuilt from every alarm position before a turn-on, so that the camera can frame all alarms
     * at once.
     */
    LatLngBounds.Builder builder;
    InputMethodManager imm;

    EditText edt_culy,edt_name;

    MapView mMapView;

    AutocompleteSupportFragment autocompleteFragment;

    CSDL csdl;
    AdView mAdView;
    Switch sw;
    BroadcastReceiver receiver_turn_on, receiver_gps_on, receiver_alarm_running,receiver_show_dialog ,off_marker;
    /**
     * Sets up the map view, the alarm table, the ringtone list, the drawer list, the place search,
     * the receivers and the saved camera, then asks for location permission with code 11 when
     * neither location permission is held. The map itself arrives later in onMapReady, so nothing
     * here may touch mMap directly.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Has to run before setContentView, because a window feature cannot be requested once the
        // content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        // Opens the helper on local.sqlite at version 1. Every read and write of the alarm table
        // below goes through its query, getdata or getWritableDatabase calls.
        csdl = new CSDL(this, "local.sqlite", null, 1);

        mMapView = findViewById(R.id.mapView2);
        // MapView needs the activity lifecycle forwarded by hand: onCreate receives the saved
        // state here, and onResume follows getMapAsync so that the view starts rendering.
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(this);
        mMapView.onResume();

        // initialize the map
        try {
            MapsInitializer.initialize(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // create the alarm table
        csdl.query("CREATE TABLE IF NOT EXISTS 'alarm' (id INTEGER PRIMARY KEY AUTOINCREMENT, maso CHAR, name VARCHAR, time CHAR, culy INTEGER,lat DOUBLE, long DOUBLE, time_active CHAR,kieu CHAR,uri VARCHAR, song VARCHAR )");

        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // One Dialog serves every popup on this screen. Each flow calls setContentView on it
        // before looking up views, so listeners wired to an earlier layout stop applying once the
        // content is swapped.
        dialog = new Dialog(this);
        // The back-press window starts closed. check_master starts true and is cleared only when
        // the background-location grant arrives.
        kiemtra = false;
        check_master=true;


        imgicon = findViewById(R.id.imgicon);

        close = findViewById(R.id.btn_back);
        close.setOnClickListener(v -> close());

        show_list = findViewById(R.id.img_show_list);
        show_list.setOnClickListener(v -> show_list());

        // This button drops a pin at the point under imgicon and opens the create dialog through
        // get_point.
        get_point = findViewById(R.id.btn_chon_diem);
        get_point.setOnClickListener(v -> get_point());

        btn_maptye = findViewById(R.id.btn_maptye);
        btn_maptye.setOnClickListener(v -> swtich_map());

        // gps
        layout_gps = findViewById(R.id.layout_gps);
        // This icon stays visible while location permission is missing. Tapping it asks for the
        // permission again.
        gps_icon = findViewById(R.id.gps_icon);
        gps_icon.setOnClickListener(v -> gps_click());

        // alarm list
        lv_list = findViewById(R.id.lv_list);
        gps_location = null;
        mang = new ArrayList<>();
        alarm_list = new ArrayList<>();
        // An empty builder; it is replaced by a fresh one before each framing, so earlier points
        // never carry over.
        builder = new LatLngBounds.Builder();

        // Starts on the default tone at index 0, whose entry is created with its check flag true.
        stt_list_ring = 0;

        // Shared by the receivers and the click handlers to test whether the GPS provider is
        // enabled.
        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // ringtones
        ringtoneMgr = new RingtoneManager(dialog.getContext());

        // TYPE_ALL makes the cursor list alarm, notification and ringtone sounds together.
        ringtoneMgr.setType(RingtoneManager.TYPE_ALL);

        Cursor alarmCursor = ringtoneMgr.getCursor();

        int alarmsCount = alarmCursor.getCount();

        //default alarm tone uri
        uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

        // The default alarm tone's title becomes the first picker entry, so a device with no
        // listed sounds still has one choice.
        Ringtone ring_default = RingtoneManager.getRingtone(getApplicationContext(), uri);
        String title1 = ring_default.getTitle(getApplicationContext());

        mang.add(new class_ring_tone_list(title1, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),true));

        if (alarmsCount > 0) {
            // The picker gets nothing beyond the default unless the cursor reports rows and can
            // move to the first one.
            if (alarmCursor.moveToFirst()) {

                String a = ringtoneMgr.getRingtone(0).getTitle(getApplicationContext());
                Uri b = ringtoneMgr.getRingtoneUri(0);
                class_ring_tone_list list = new class_ring_tone_list(a, b,false);
                mang.add(list);
                // Position 0 has just been read above; each successful moveToNext then adds the
                // next position by index. With 3 cursor rows this adds positions 0, 1 and 2, so
                // mang ends with 4 entries counting the default.
                while (!alarmCursor.isAfterLast() &&
                        alarmCursor.moveToNext()) {
                    int currentPosition = alarmCursor.getPosition();
                    String title = ringtoneMgr.getRingtone(currentPosition).getTitle(getApplicationContext());
                    Uri uri = ringtoneMgr.getRingtoneUri(currentPosition);
                    class_ring_tone_list list1 = new class_ring_tone_list(title, uri,false);
                    mang.add(list1);
                }
            }

        }
        // Uses the dialog's context because the list is shown inside the dialog's picker.
        adapter_ringtone_list = new adapter_ringtone_list(dialog.getContext(), R.layout.single_line, mang);
        // Closed after the loop, once every title and URI has been copied into mang.
        alarmCursor.close();
        // alarm_list is still empty at this point; onMapReady fills it and then calls
        // notifyDataSetChanged.
        adapter = new adapter_main_alarm(this, R.layout.layout_alarm_maim_line, alarm_list);


        lv_list.setAdapter(adapter);

        // Initialize the SDK
        Places.initialize(getApplicationContext(), getString(R.string.api_map_key));

        // Create a new PlacesClient instance
        Places.createClient(this);
        // The search box requests only these place fields, and the selection handler uses only the
        // coordinate.
        autocompleteFragment = (AutocompleteSupportFragment)
                getSupportFragmentManager().findFragmentById(R.id.autocomplete_fragment);

        autocompleteFragment.setPlaceFields(Arrays.asList(
                Place.Field.ID,
                Place.Field.NAME,
                Place.Field.LAT_LNG,
                Place.Field.ICON_URL,
                Place.Field.ICON_BACKGROUND_COLOR));

        // When a place is chosen, the camera zooms to level 16 on it once the map reports that it
        // has loaded. This handler relies on mMap having been set by onMapReady.
        autocompleteFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {

            @Override
            public void onPlaceSelected(Place place) {
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                        place.getLatLng(), 16);

                mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        mMap.animateCamera(cameraUpdate);
                    }
                });
            }

            // Search errors are ignored, so the map stays where it was.
            @Override
            public void onError(Status status) {

            }
        });

        // The compass is found by its tag. It is then taken out of the map's own button container
        // and placed in lay_out_12 below card1.
        compassButton = mMapView.findViewWithTag("GoogleMapCompass");

        // move the compass button out of the map into our own layout
        ViewGroup rel_btn = (ViewGroup) mMapView.findViewById(Integer.parseInt("1"))
                .getParent();
        // A view can have only one parent, so the compass is detached from the map before it is
        // added to lay_out_12.
        rel_btn.removeView(compassButton);

        RelativeLayout lay = findViewById(R.id.lay_out_12);
        lay.addView(compassButton);

        RelativeLayout.LayoutParams relLay = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        // These layout parameters go to the watermark: centered at the bottom with a 300-pixel
        // left margin.
        relLay.leftMargin = 300;
        relLay.addRule(RelativeLayout.CENTER_HORIZONTAL);
        relLay.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        watermark = mMapView.findViewWithTag("GoogleWatermark");
        watermark.setLayoutParams(relLay);

        RelativeLayout.LayoutParams relLay1 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        // Places the moved compass just below card1 inside lay_out_12.
        relLay1.addRule(RelativeLayout.BELOW, R.id.card1);
        compassButton.setLayoutParams(relLay1);


        // Handles the turn_on broadcast. stt is read as a position in alarm_list and ignored when
        // it is out of range; a missing extra means position 0. With show_again set, it checks GPS
        // and location permission and starts the alarm; otherwise it first shows the permission
        // explanation, whose accept button runs the same steps. The drawer closes on every path
        // that passes the range check.
        receiver_turn_on = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int stt = intent.getIntExtra("stt", 0);
                if (stt < 0 || stt >= alarm_list.size()) {
                    return;
                }
                // Stored in the field rather than a local, because a permission request with code
                // 10 finishes in onRequestPermissionsResult, which reads stt_ok to resume this
                // same alarm.
                stt_ok = stt;

                if (show_again) {
                    if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        // Holding either location permission is enough to go on. With neither
                        // granted, both are requested with code 10, and the turn-on continues in
                        // the result handler.
                        if (ActivityCompat.checkSelfPermission(MapsActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED
                                && ActivityCompat.checkSelfPermission(MapsActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                ActivityCompat.requestPermissions(MapsActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 10);
                            }
                        } else {
                            // turn the alarm back on
                            alarm_list.get(stt_ok).active = true;

                            // The show flag tells whether this alarm's pin is already on the map.
                            // Only when it is not is a pin created and the flag set, so the alarm
                            // never gets two pins.
                            if (alarm_list.get(stt_ok).show) {
                                // already shown: replace the existing label marker

                                alarm_list.get(stt_ok).marker2.remove();

                            } else {
                                // not shown yet: there is no label marker to remove

                                alarm_list.get(stt_ok).show = true;
                                // The new pin is tagged with id_mess, so that marker clicks and
                                // drags can map it back to this alarm.
                                alarm_list.get(stt_ok).marker1 = marker1(alarm_list.get(stt_ok).vitri);
                                alarm_list.get(stt_ok).marker1.setTag(alarm_list.get(stt_ok).id_mess);
                            }

                            // The label is redrawn green and made draggable. Dragging it moves the
                            // pin through the drag listener set in onMapReady.
                            alarm_list.get(stt_ok).marker2 = marker2(alarm_list.get(stt_ok).vitri, alarm_list.get(stt_ok).name_pos, true);
                            alarm_list.get(stt_ok).marker2.setDraggable(true);
                            alarm_list.get(stt_ok).marker2.setTag(alarm_list.get(stt_ok).id_mess);

                            adapter.notifyDataSetChanged();
                            // Listen is started with the whole alarm: id, name, position, culy,
                            // kieu, and uri as text. A null uri is sent as the text null by the
                            // string concatenation.
                            Intent intent1 = new Intent(MapsActivity.this, Listen.class);


                            intent1.putExtra("ma_alarm", alarm_list.get(stt_ok).id_mess);
                            intent1.putExtra("name", alarm_list.get(stt_ok).name_pos);
                            intent1.putExtra("lat", alarm_list.get(stt_ok).vitri.latitude);
                            intent1.putExtra("lon", alarm_list.get(stt_ok).vitri.longitude);
                            intent1.putExtra("culy", alarm_list.get(stt_ok).culy);
                            intent1.putExtra("uri", "" + alarm_list.get(stt_ok).uri);
                            intent1.putExtra("kieu", alarm_list.get(stt_ok).kieu);

                            // Every alarm position goes into a fresh builder, so the camera frames
                            // all alarms with 100 pixels of padding. The list cannot be empty
                            // here, because stt was checked against its size.
                            builder = new LatLngBounds.Builder();

                            for (int i = 0; i < alarm_list.size(); i++) {
                                builder.include(alarm_list.get(i).vitri);
                            }

                            LatLngBounds bounds = builder.build();
                            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 100);
                            mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                                @Override
                                public void onMapLoaded() {
                                    mMap.animateCamera(cu);
                                }
                            });

                            // The service starts after the camera move is scheduled; the move
                            // itself waits for the map-loaded callback.
                            startService(intent1);
                        }
                    } else {
                        // With GPS off nothing changes and only a toast is shown, so the user can
                        // enable GPS and send the turn-on again.
                        Toast.makeText(MapsActivity.this, getString(R.string.chua_bat_gps), Toast.LENGTH_LONG).show();
                    }

                } else {
                    // Without show_again, the explanation layout comes first. Ticking its checkbox
                    // stores show_again so that later turn-ons skip this dialog; unticking it
                    // changes nothing.
                    dialog.setContentView(R.layout.layout_permit_undergroud);

                    CheckBox b = dialog.findViewById(R.id.chk_show_mess);
                    b.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            if (b) {
                                show_again = true;
                                editor.putBoolean("show_again", true);
                                editor.apply();
                            }
                        }
                    });

                    Button btn_dong_y = dialog.findViewById(R.id.btn_dongy);
                    Button btn_ko_dong_y = dialog.findViewById(R.id.ko_btn_dongy);

                    btn_dong_y.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Runs the same steps as the show_again branch, except that the camera
                            // zooms to level 16 on this one alarm instead of framing all of them.
                            // The dialog closes whenever GPS is on, whether or not a permission
                            // request was made.
                            if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                if (ActivityCompat.checkSelfPermission(MapsActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                                        != PackageManager.PERMISSION_GRANTED
                                        && ActivityCompat.checkSelfPermission(MapsActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                                        != PackageManager.PERMISSION_GRANTED) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        ActivityCompat.requestPermissions(MapsActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 10);
                                    }
                                } else {
                                    alarm_list.get(stt_ok).active = true;

                                    if (alarm_list.get(stt_ok).show) {
                                        // already shown: replace the existing label marker

                                        alarm_list.get(stt_ok).marker2.remove();

                                    } else {
                                        // not shown yet: there is no label marker to remove

                                        alarm_list.get(stt_ok).show = true;
                                        alarm_list.get(stt_ok).marker1 = marker1(alarm_list.get(stt_ok).vitri);
                                        alarm_list.get(stt_ok).marker1.setTag(alarm_list.get(stt_ok).id_mess);
                                    }

                                    alarm_list.get(stt_ok).marker2 = marker2(alarm_list.get(stt_ok).vitri, alarm_list.get(stt_ok).name_pos, true);
                                    alarm_list.get(stt_ok).marker2.setDraggable(true);
                                    alarm_list.get(stt_ok).marker2.setTag(alarm_list.get(stt_ok).id_mess);
                                    Intent intent1 = new Intent(MapsActivity.this, Listen.class);


                                    intent1.putExtra("ma_alarm", alarm_list.get(stt_ok).id_mess);
                                    intent1.putExtra("name", alarm_list.get(stt_ok).name_pos);
                                    intent1.putExtra("lat", alarm_list.get(stt_ok).vitri.latitude);
                                    intent1.putExtra("lon", alarm_list.get(stt_ok).vitri.longitude);
                                    intent1.putExtra("culy", alarm_list.get(stt_ok).culy);
                                    intent1.putExtra("uri", "" + alarm_list.get(stt_ok).uri);
                                    intent1.putExtra("kieu", alarm_list.get(stt_ok).kieu);

                                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                                            alarm_list.get(stt_ok).vitri, 16);

                                    mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                                        @Override
                                        public void onMapLoaded() {
                                            mMap.animateCamera(cameraUpdate);
                                        }
                                    });

                                    adapter.notifyDataSetChanged();
                                    startService(intent1);
                                }
                                dialog.dismiss();
                            } else {
                                Toast.makeText(MapsActivity.this, getString(R.string.chua_bat_gps), Toast.LENGTH_LONG).show();

                            }
                        }
                    });


                    // Declining sets show_again false only in memory; the stored preference keeps
                    // whatever value it had.
                    btn_ko_dong_y.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            show_again = false;
                            dialog.dismiss();

                        }
                    });
                    dialog.show();
                }
                // Also runs while the explanation dialog is open, so the map behind it is
                // uncovered.
                drawerLayout.closeDrawer(Gravity.RIGHT);
            }
        };

        // Handles show_alarm_running. Each id in the run list that matches an alarm's id_mess
        // marks that alarm active and swaps its label for a green one; ids that match nothing are
        // skipped. It assumes the matched alarm already has a label, which onMapReady creates for
        // every loaded row.
        receiver_alarm_running = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ArrayList<String> mang = intent.getStringArrayListExtra("run");
                if (mang != null) {
                    for (String n : mang) {
                        for (class_alarm_main alarm : alarm_list) {
                            if (alarm.id_mess.equals(n)) {
                                alarm.active = true;
                                alarm.marker2.remove();

                                alarm.marker2 = marker2(alarm.vitri, alarm.name_pos, true);
                                alarm.marker2.setDraggable(true);
                                alarm.marker2.setTag(alarm.id_mess);

                                break;
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
                // Unregisters itself after its first broadcast, even one without a run list, so at
                // most one running-state update is applied per onCreate. This is why onDestroy
                // wraps its own unregister in a try.
                unregisterReceiver(MapsActivity.this.receiver_alarm_running);
            }
        };

        // Reacts to provider changes. When GPS is now on, it either asks for location permission
        // with code 11, or, with permission held, reruns onResume to attach the my-location button
        // and recenter, and then hides gps_icon. GPS being turned off is not acted on here.
        receiver_gps_on = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                    if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        if (ActivityCompat.checkSelfPermission(MapsActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED
                                && ActivityCompat.checkSelfPermission(MapsActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED) {

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                ActivityCompat.requestPermissions(MapsActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 11);
                            }
                        } else {
                            MapsActivity.this.onResume();
                            gps_icon.setVisibility(View.INVISIBLE);
                        }
                    }

                }
            }
        };
        off_marker = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String maso = intent.getStringExtra("id");
                if (alarm_list.size() > 0) {
                    for (int i = 0; i < alarm_list.size(); i++) {
                        if (alarm_list.get(i).id_mess.equals(maso)) {
                            alarm_list.get(i).marker2.remove();

                            alarm_list.get(i).marker2 = marker2(alarm_list.get(i).marker1.getPosition(),alarm_list.get(i).name_pos,true);

                            alarm_list.get(i).marker2.setDraggable(true);
                            alarm_list.get(i).marker2.setTag(alarm_list.get(i).id_mess);

                            break;
                        }
                    }
                }
            }
        };
        // On show_show_dialog it shows gps_icon and puts up the location-permission notice. The
        // close button hides the keyboard before dismissing.
        receiver_show_dialog = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                gps_icon.setVisibility(View.VISIBLE);

                dialog.setContentView(R.layout.layout_check_permit_location);
                Button btn_close = dialog.findViewById(R.id.btn_close_app);

                btn_close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hideKeyboard(MapsActivity.this);
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        };

        // These receivers are registered in onCreate and unregistered in onDestroy, so they stay
        // active for the whole life of the activity, not only while it is visible.
        IntentFilter if1 = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        registerReceiver(receiver_gps_on, if1);

        IntentFilter filter3 = new IntentFilter("show_show_dialog");
        registerReceiver(receiver_show_dialog,filter3);

        IntentFilter filter1 = new IntentFilter("show_alarm_running");
        registerReceiver(receiver_alarm_running,filter1);
        // turning an alarm on manually
        IntentFilter filter2 = new IntentFilter("turn_on");
        registerReceiver(receiver_turn_on,filter2);

        drawerLayout = findViewById(R.id.activity_main_2);
        drawerLayout.setScrimColor(Color.TRANSPARENT);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        // Latitude and longitude are stored as the raw long bits of doubles, because
        // SharedPreferences has no double type. The default is the bits of 1.0, so a first launch
        // centers on 1.0, 1.0 at zoom 8.
        sharedPreferences = getSharedPreferences("map", MODE_PRIVATE);
        editor = sharedPreferences.edit();

        Double lat = Double.longBitsToDouble(sharedPreferences.getLong("lat",
                Double.doubleToLongBits(1)));
        Double lon = Double.longBitsToDouble (sharedPreferences.getLong("lon",
                Double.doubleToLongBits(1)));
        zoom = sharedPreferences.getFloat("zoom",8);
        // False until the user ticks the checkbox in the background-permission explanation.
        show_again = sharedPreferences.getBoolean("show_again",false);

        vitricu = new LatLng(lat, lon);
        yourLocation = CameraUpdateFactory.newLatLngZoom(vitricu, zoom);

        // When neither location permission is held, both are requested with code 11, whose grant
        // handler enables my-location. Otherwise the gps_icon prompt is hidden.
        if (ActivityCompat.checkSelfPermission(MapsActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(MapsActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ActivityCompat.requestPermissions(MapsActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 11);
            }
        } else {
            gps_icon.setVisibility(View.INVISIBLE);
        }

        //Add ads
        MobileAds.initialize(this);

        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {}
        });

        // Requests a banner ad for the adView in the layout.
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Sent after every receiver above has been registered. This activity has no receiver for
        // reg_alarm_active itself.
        sendBroadcast(new Intent("reg_alarm_active"));
    }

    /**
     * Tap handler for gps_icon. With neither location permission held it asks for both with code
     * 11; otherwise it shows the chua_bat_gps toast.
     */
    public void gps_click() {
        if (ActivityCompat.checkSelfPermission(MapsActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(MapsActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ActivityCompat.requestPermissions(MapsActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 11);
            }
        } else {
            Toast.makeText(MapsActivity.this, getString(R.string.chua_bat_gps), Toast.LENGTH_LONG).show();
        }
    }

    public void close() {
        drawerLayout.closeDrawer(Gravity.RIGHT);
    }

    public void show_list() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * Returns whichever of the GPS and network last known fixes has the later timestamp, counting
     * a missing fix as time 0. Example: GPS at 1000 ms and network at 900 ms gives 100 > 0, so the
     * GPS fix wins. Equal times or a missing GPS fix return the network fix, and with neither fix
     * it returns null, which every caller checks before moving the camera.
     */
    public Location getLastBestLocation() {
        if (ActivityCompat.checkSelfPermission(MapsActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(MapsActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

        }
        Location locationGPS = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location locationNet = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        long GPSLocationTime = 0;
        if (null != locationGPS) {
            GPSLocationTime = locationGPS.getTime();
        }

        long NetLocationTime = 0;

        if (null != locationNet) {
            NetLocationTime = locationNet.getTime();
        }

        if (0 < GPSLocationTime - NetLocationTime) {
            return locationGPS;
        } else {
            return locationNet;
        }
    }

    /**
     * Uses the focused view's window token. When nothing has focus it falls back to a fresh View,
     * so there is always a view to read a token from.
     */
    public void hideKeyboard(Activity activity) {
        View v = activity.getCurrentFocus();
        if (v == null) {
            v = new View(activity);
        }
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Fills in and wires the alarm dialog. The caller must already have set layout_tao_diem as the
     * dialog content and set stt_ok, because every view is looked up in the dialog and both
     * branches depend on stt_ok. When stt_ok > -1 it loads that alarm's name, culy, ringtone and
     * kieu; when it is -1 it resets the picker to the default tone. OK saves through the same edit
     * or create steps as dong_y, adding GPS, permission and background-permission checks.
     */
    public void show_dialog() {
        edt_name = dialog.findViewById(R.id.edt_name);
        RelativeLayout layout = dialog.findViewById(R.id.l3);
        TextView song = dialog.findViewById(R.id.txt_song);
        edt_culy = dialog.findViewById(R.id.edt_culy);
        ListView listView = dialog.findViewById(R.id.lv_list_ringtone);
        // Moves the single check from the old row to the tapped one, then plays the tone once. Any
        // earlier preview is stopped first, so two tones never overlap. Example: with
        // stt_list_ring 0 and a tap on row 3, row 0 is unchecked, row 3 is checked, and uri
        // becomes row 3's url.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (ringtoneAlarm != null) {
                    ringtoneAlarm.stop();
                }

                mang.get(stt_list_ring).check = false;
                mang.get(i).check = true;
                stt_list_ring = i;

                adapter_ringtone_list.notifyDataSetChanged();

                uri = mang.get(i).url;
                song.setText(mang.get(i).name);
                ringtoneAlarm = RingtoneManager.getRingtone(dialog.getContext(), uri);
                // Ringtone.setLooping exists only from API 28, so older devices play the tone with
                // its own default looping.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    ringtoneAlarm.setLooping(false);
                ringtoneAlarm.play();
            }
        });
        Button done = dialog.findViewById(R.id.btn_dong);

        listView.setAdapter(adapter_ringtone_list);

        song.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the song name lets the picker container fill all the space below l1.
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                lp.addRule(RelativeLayout.BELOW, R.id.l1);
                layout.setLayoutParams(lp);
            }
        });

        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting the height to 0 collapses the picker again, and any preview still
                // playing is stopped.
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 0);
                lp.addRule(RelativeLayout.BELOW, R.id.l1);
                layout.setLayoutParams(lp);
                if (ringtoneAlarm != null) {
                    if (ringtoneAlarm.isPlaying()) {
                        ringtoneAlarm.stop();
                    }
                }
            }
        });

        dialog.setCanceledOnTouchOutside(true);

        // A Dialog keeps one cancel listener, so this one is replaced by the listener set further
        // down, which also stops the preview.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (ringtoneAlarm != null) {
                    if (ringtoneAlarm.isPlaying()) {
                        ringtoneAlarm.stop();

                    }
                }
            }
        });


        Button btn_ok = dialog.findViewById(R.id.btn_ok_set_alarm);
        Button btn_ko = dialog.findViewById(R.id.btn_cancle_set_alarm);
        final TextView kyhieu = dialog.findViewById(R.id.txt_kyhieu);
        sw = dialog.findViewById(R.id.sw);

        // ColorStateList uses the first row that matches. A disabled switch is green, an enabled
        // checked one red, and any other state blue; the empty set is the catch-all and has to
        // stay last. Before Lollipop, a StateListDrawable with the same rows replaces the thumb,
        // and the track stays as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int[][] states = new int[][]{

                    new int[]{-android.R.attr.state_enabled}, //disabled
                    new int[]{android.R.attr.state_checked}, //checked
                    new int[]{} //default

            };

            int[] thumbColors = new int[]{
                    Color.GREEN,
                    Color.RED,
                    Color.BLUE

            };

            ColorStateList thumbStates = new ColorStateList(states, thumbColors);

            sw.getThumbDrawable().setTintList(thumbStates);
            sw.getTrackDrawable().setTintList(thumbStates);

        } else {
            StateListDrawable thumbStates = new StateListDrawable();
            thumbStates.addState(new int[]{-android.R.attr.state_enabled}, new ColorDrawable(Color.GREEN));  //disabled
            thumbStates.addState(new int[]{android.R.attr.state_checked}, new ColorDrawable(Color.RED)); //checked
            thumbStates.addState(new int[]{}, new ColorDrawable(Color.BLUE));

            sw.setThumbDrawable(thumbStates);
        }

        // Checked means kieu B, shown with the closer text and <. Unchecked means kieu A, shown
        // with the further text and >. The setChecked(true) call below makes B the starting choice
        // for new alarms.
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    kyhieu.setText(getString(R.string.closer) + " <");
                } else {
                    kyhieu.setText(getString(R.string.further) + " >");
                }
            }
        });

        sw.setChecked(true);


        // Checks run in this order: GPS must be on, then a location permission must be held, then
        // the name needs a non-space character, then culy must be non-empty, all digits, and fit
        // in an int. Each failure shows a toast or a notice and saves nothing. Example: culy
        // 99999999999 passes isDigitsOnly but overflows parseInt, so the chi_duoc_nhap_so toast
        // appears.
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    if (ActivityCompat.checkSelfPermission(MapsActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(MapsActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                        // The permission notice replaces the form inside the same dialog, so the
                        // typed values are no longer on screen.
                        dialog.setContentView(R.layout.layout_check_permit_location);
                        Button btn_close = dialog.findViewById(R.id.btn_close_app);
                        btn_close.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    } else {
                        String name = edt_name.getText().toString();

                        // Used only to reject blank names. The name that gets stored is the text
                        // as typed.
                        String n = name.replaceAll("\\s+", "");
                        if (n.isEmpty()) {
                            Toast.makeText(MapsActivity.this, getString(R.string.chua_nhap_ten), Toast.LENGTH_LONG).show();
                        } else {
                            String culy = edt_culy.getText().toString().trim();
                            if (culy.length() > 0) {
                                if (TextUtils.isDigitsOnly(culy)) {
                                    try {
                                        int m = Integer.parseInt(culy);

                                        String kieu = sw.isChecked() ? "B" : "A";

                                        // Edit path. The alarm is updated in memory and then in
                                        // the table by its maso: most columns in one statement,
                                        // and song in a separate statement with bound arguments.
                                        if (stt_ok > -1) {
                                            alarm_list.get(stt_ok).name_pos = edt_name.getText().toString();
                                            alarm_list.get(stt_ok).kieu = kieu;
                                            alarm_list.get(stt_ok).culy = m;
                                            alarm_list.get(stt_ok).uri = mang.get(stt_list_ring).url;
                                            alarm_list.get(stt_ok).song = mang.get(stt_list_ring).name;

                                            csdl.query("UPDATE `alarm` SET `name` = " + DatabaseUtils.sqlEscapeString(edt_name.getText().toString().trim()) + ",`culy` = " + culy + ",`kieu`='" + kieu + "',uri='" + mang.get(stt_list_ring).url + "' WHERE maso LIKE '" + alarm_list.get(stt_ok).id_mess + "'");
                                            csdl.getWritableDatabase().execSQL("UPDATE `alarm` SET `song` = ? WHERE maso LIKE ?", new Object[]{mang.get(stt_list_ring).name, alarm_list.get(stt_ok).id_mess});

                                            //kiem tra xem alarm dang active hay khong?

                                            if (alarm_list.get(stt_ok).active) {
                                                // The old label is removed first, so each alarm
                                                // keeps one label. An active alarm gets a green
                                                // label, and Listen receives the changed fields
                                                // under the alarm_sua_1 keys; an inactive alarm only
                                                // gets a white label.
                                                alarm_list.get(stt_ok).marker2.remove();

                                                alarm_list.get(stt_ok).marker2 = marker2(alarm_list.get(stt_ok).vitri, edt_name.getText().toString(), true);

                                                alarm_list.get(stt_ok).marker2.setTag(alarm_list.get(stt_ok).id_mess);
                                                alarm_list.get(stt_ok).marker2.setDraggable(true);

                                                Intent intent = new Intent(MapsActivity.this, Listen.class);

                                                intent.putExtra("alarm_sua_1", alarm_list.get(stt_ok).id_mess);
                                                intent.putExtra("alarm_sua_name", alarm_list.get(stt_ok).name_pos);
                                                intent.putExtra("alarm_sua_culy", alarm_list.get(stt_ok).culy);
                                                intent.putExtra("alarm_sua_uri", alarm_list.get(stt_ok).uri.toString());
                                                intent.putExtra("alarm_sua_kieu", alarm_list.get(stt_ok).kieu);

                                                startService(intent);
                                            } else {
                                                alarm_list.get(stt_ok).marker2.remove();

                                                alarm_list.get(stt_ok).marker2 = marker2(alarm_list.get(stt_ok).vitri, edt_name.getText().toString(), false);

                                                alarm_list.get(stt_ok).marker2.setTag(alarm_list.get(stt_ok).id_mess);
                                                alarm_list.get(stt_ok).marker2.setDraggable(true);
                                            }
                                            dialog.dismiss();

                                        } else {
                                            // A new alarm is saved straight away only once
                                            // show_again is set. Otherwise the
                                            // background-permission explanation is shown first.
                                            if (show_again) {
                                                if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                                    // The label gets the same new id as the pin, so
                                                    // clicks and drags on either marker find this alarm.
                                                    Marker marker3 = marker2(selectedPoint, edt_name.getText().toString(), true);
                                                    marker3.setDraggable(true);

                                                    // The id is f followed by the current epoch
                                                    // milliseconds. It becomes the maso column, both
                                                    // marker tags, and id_mess.
                                                    String time = "f" + Calendar.getInstance().getTimeInMillis();

                                                    marker1.setTag(time);
                                                    marker3.setTag(time);

                                                    String t = show_time();
                                                    // Values follow the table's column order: null lets
                                                    // AUTOINCREMENT choose id, then maso, name, creation
                                                    // time, culy, lat, long, an empty time_active, kieu,
                                                    // uri and song.
                                                    csdl.query("INSERT INTO 'alarm' VALUES(null,'" + time + "'," + DatabaseUtils.sqlEscapeString(edt_name.getText().toString()) + ",'" + t + "'," + culy + "," + selectedPoint.latitude + "," + selectedPoint.longitude + ",'','" + kieu + "','" + uri + "'," + DatabaseUtils.sqlEscapeString(mang.get(stt_list_ring).name) + ");");
                                                    // Inserted at index 0 to keep alarm_list in the same
                                                    // newest-first order in which onMapReady loads it.
                                                    alarm_list.add(0, new class_alarm_main(edt_name.getText().toString(), time, t, selectedPoint, m, true, true, uri, "", kieu, marker1, marker3, mang.get(stt_list_ring).name));

                                                    Intent intent1 = new Intent(MapsActivity.this, Listen.class);

                                                    intent1.putExtra("ma_alarm", time);
                                                    intent1.putExtra("name", edt_name.getText().toString());
                                                    intent1.putExtra("lat", selectedPoint.latitude);
                                                    intent1.putExtra("lon", selectedPoint.longitude);
                                                    intent1.putExtra("culy", m);
                                                    intent1.putExtra("uri", "" + uri);
                                                    intent1.putExtra("kieu", kieu);

                                                    startService(intent1);

                                                    imm.hideSoftInputFromWindow(edt_culy.getWindowToken(), 0);
                                                    adapter.notifyDataSetChanged();
                                                    dialog.dismiss();
                                                } else {
                                                    Toast.makeText(MapsActivity.this, getString(R.string.chua_bat_gps), Toast.LENGTH_LONG).show();
                                                }
                                            } else {
                                                // Inside the create flow the explanation replaces
                                                // the form. Ticking its checkbox stores show_again
                                                // with commit, so the next new alarm is saved
                                                // without it.
                                                dialog.setContentView(R.layout.layout_permit_undergroud);
                                                CheckBox b = dialog.findViewById(R.id.chk_show_mess);
                                                b.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                    @Override
                                                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                                        if (b) {
                                                            show_again = true;
                                                            editor.putBoolean("show_again", true);
                                                            editor.commit();
                                                        }
                                                    }
                                                });
                                                Button btn_dong_y = dialog.findViewById(R.id.btn_dongy);
                                                Button btn_ko_dong_y = dialog.findViewById(R.id.ko_btn_dongy);

                                                btn_dong_y.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        // Accepting checks ACCESS_BACKGROUND_LOCATION. If it
                                                        // is missing, it is requested with code 12, whose
                                                        // grant calls dong_y to save the pending alarm, and
                                                        // the check_permit_4 notice is shown, whose close
                                                        // button saves the alarm directly. If it is already
                                                        // granted, the alarm is saved at once.
                                                        if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                                            if (ActivityCompat.checkSelfPermission(MapsActivity.this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                                                                    != PackageManager.PERMISSION_GRANTED) {

                                                                check_master = true;
                                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                                    ActivityCompat.requestPermissions(MapsActivity.this, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 12);
                                                                }
                                                                if (check_master) {
                                                                    dialog.setContentView(R.layout.layout_check_permit_location);
                                                                    TextView txt3 = dialog.findViewById(R.id.txt3);
                                                                    txt3.setText(getString(R.string.check_permit_4));
                                                                    Button btn_close = dialog.findViewById(R.id.btn_close_app);
                                                                    btn_close.setOnClickListener(new View.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(View view) {
                                                                            Marker marker3 = marker2(selectedPoint, edt_name.getText().toString(), true);
                                                                            marker3.setDraggable(true);

                                                                            String time = "f" + Calendar.getInstance().getTimeInMillis();

                                                                            marker1.setTag(time);
                                                                            marker3.setTag(time);

                                                                            String t = show_time();
                                                                            csdl.query("INSERT INTO 'alarm' VALUES(null,'" + time + "'," + DatabaseUtils.sqlEscapeString(edt_name.getText().toString()) + ",'" + t + "'," + culy + "," + selectedPoint.latitude + "," + selectedPoint.longitude + ",'','" + kieu + "','" + uri + "'," + DatabaseUtils.sqlEscapeString(mang.get(stt_list_ring).name) + ");");
                                                                            alarm_list.add(0, new class_alarm_main(edt_name.getText().toString(), time, t, selectedPoint, m, true, true, uri, "", kieu, marker1, marker3, mang.get(stt_list_ring).name));

                                                                            Intent intent1 = new Intent(MapsActivity.this, Listen.class);

                                                                            intent1.putExtra("ma_alarm", time);
                                                                            intent1.putExtra("name", edt_name.getText().toString());
                                                                            intent1.putExtra("lat", selectedPoint.latitude);
                                                                            intent1.putExtra("lon", selectedPoint.longitude);
                                                                            intent1.putExtra("culy", m);
                                                                            intent1.putExtra("uri", "" + uri);
                                                                            intent1.putExtra("kieu", kieu);

                                                                            startService(intent1);

                                                                            imm.hideSoftInputFromWindow(edt_culy.getWindowToken(), 0);
                                                                            adapter.notifyDataSetChanged();
                                                                            dialog.dismiss();

                                                                        }
                                                                    });
                                                                }

                                                            } else {
                                                                Marker marker3 = marker2(selectedPoint, edt_name.getText().toString(), true);
                                                                marker3.setDraggable(true);

                                                                String time = "f" + Calendar.getInstance().getTimeInMillis();

                                                                marker1.setTag(time);
                                                                marker3.setTag(time);

                                                                String t = show_time();
                                                                csdl.query("INSERT INTO 'alarm' VALUES(null,'" + time + "'," + DatabaseUtils.sqlEscapeString(edt_name.getText().toString()) + ",'" + t + "'," + culy + "," + selectedPoint.latitude + "," + selectedPoint.longitude + ",'','" + kieu + "','" + uri + "'," + DatabaseUtils.sqlEscapeString(mang.get(stt_list_ring).name) + ");");
                                                                alarm_list.add(0, new class_alarm_main(edt_name.getText().toString(), time, t, selectedPoint, m, true, true, uri, "", kieu, marker1, marker3, mang.get(stt_list_ring).name));

                                                                Intent intent1 = new Intent(MapsActivity.this, Listen.class);

                                                                intent1.putExtra("ma_alarm", time);
                                                                intent1.putExtra("name", edt_name.getText().toString());
                                                                intent1.putExtra("lat", selectedPoint.latitude);
                                                                intent1.putExtra("lon", selectedPoint.longitude);
                                                                intent1.putExtra("culy", m);
                                                                intent1.putExtra("uri", "" + uri);
                                                                intent1.putExtra("kieu", kieu);

                                                                startService(intent1);

                                                                imm.hideSoftInputFromWindow(edt_culy.getWindowToken(), 0);
                                                                adapter.notifyDataSetChanged();
                                                                dialog.dismiss();
                                                            }
                                                        } else {
                                                            Toast.makeText(MapsActivity.this, getString(R.string.chua_bat_gps), Toast.LENGTH_LONG).show();

                                                        }
                                                    }
                                                });


                                                // Declining drops the pending pin only for a new
                                                // alarm. show_again stays false in memory.
                                                btn_ko_dong_y.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        if (stt_ok == -1) {
                                                            marker1.remove();
                                                        }
                                                        show_again = false;
                                                        dialog.dismiss();

                                                    }
                                                });
                                                dialog.show();
                                            }
                                        }
                                        // Runs after every branch that got past validation,
                                        // including ones that only showed a notice.
                                        adapter.notifyDataSetChanged();
                                    } catch (NumberFormatException e) {
                                        Toast.makeText(MapsActivity.this, getString(R.string.chi_duoc_nhap_so), Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(MapsActivity.this, getString(R.string.chi_duoc_nhap_so), Toast.LENGTH_LONG).show();

                                }

                            } else {
                                Toast.makeText(MapsActivity.this, getString(R.string.chua_nhap_culy), Toast.LENGTH_LONG).show();

                            }

                        }
                    }
                } else {
                    Toast.makeText(MapsActivity.this, getString(R.string.chua_bat_gps), Toast.LENGTH_LONG).show();
                }
            }
        });
        // For a new alarm (stt_ok -1), the pin placed by get_point is removed, so cancelling
        // leaves no marker behind. An edited alarm keeps its markers.
        btn_ko.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (stt_ok == -1) {
                    marker1.remove();
                }
                imm.hideSoftInputFromWindow(edt_culy.getWindowToken(), 0);
                dialog.dismiss();
            }
        });

        // Replaces the cancel listener set earlier. It both removes a pending new pin and stops
        // any preview when the dialog is cancelled by back or by a touch outside.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (stt_ok == -1) {
                    marker1.remove();
                }
                if (ringtoneAlarm != null) {
                    if (ringtoneAlarm.isPlaying()) {
                        ringtoneAlarm.stop();
                    }
                }
            }
        });

        // Edit prefill. The tone is found by URI equality; if the alarm's uri matches no entry,
        // the song text stays empty and the check stays on the previously selected row.
        if (stt_ok > -1) {
            edt_name.setText(alarm_list.get(stt_ok).name_pos);
            edt_culy.setText(alarm_list.get(stt_ok).culy + "");

            Uri uri = alarm_list.get(stt_ok).uri;
            String soundname = "";

            for (int i = 0; i < mang.size(); i++) {
                if (mang.get(i).url.equals(uri)) {
                    soundname = mang.get(i).name;

                    mang.get(stt_list_ring).check = false;
                    mang.get(i).check = true;
                    stt_list_ring = i;
                    adapter_ringtone_list.notifyDataSetChanged();
                    break;
                }
            }

            song.setText(soundname);

            // The text is also set by hand, because setChecked calls the listener only when the
            // state actually changes.
            if (alarm_list.get(stt_ok).kieu.equals("B")) {
                sw.setChecked(true);
                kyhieu.setText(getString(R.string.closer) + " <");

            } else {
                sw.setChecked(false);
                kyhieu.setText(getString(R.string.further) + " >");
            }
        } else {
            // New alarm: the picker and uri go back to the default tone at index 0, so a choice
            // from an earlier edit does not carry over.
            song.setText(mang.get(0).name);
            mang.get(stt_list_ring).check = false;
            mang.get(0).check = true;
            stt_list_ring = 0;
            uri = mang.get(0).url;
        }
        dialog.show();

    }

    /**
     * Saves the dialog input without checking GPS or permission; it is the path taken after
     * background permission is granted with code 12. It reads edt_name, edt_culy and sw, which
     * still point at the views found in show_dialog even after the dialog content was swapped. For
     * a new alarm it uses marker1 and selectedPoint from get_point.
     */
    public void dong_y() {
        String name = edt_name.getText().toString();

        String n = name.replaceAll("\\s+", "");
        if (n.isEmpty()) {
            Toast.makeText(MapsActivity.this, getString(R.string.chua_nhap_ten), Toast.LENGTH_LONG).show();
        } else {
            String culy = edt_culy.getText().toString().trim();
            if (culy.length() > 0) {
                if (TextUtils.isDigitsOnly(culy)) {
                    try {

                        int m = Integer.parseInt(culy);

                        String kieu = "A";

                        if (sw.isChecked()) {
                            kieu = "B";
                        }
                        // Same edit steps as the OK handler in show_dialog, using the ringtone row
                        // checked at stt_list_ring.
                        if (stt_ok > -1) {
                            alarm_list.get(stt_ok).name_pos = edt_name.getText().toString();
                            alarm_list.get(stt_ok).kieu = kieu;
                            alarm_list.get(stt_ok).culy = m;
                            alarm_list.get(stt_ok).uri = mang.get(stt_list_ring).url;
                            alarm_list.get(stt_ok).song = mang.get(stt_list_ring).name;

                            csdl.query("UPDATE `alarm` SET `name` = " + DatabaseUtils.sqlEscapeString(edt_name.getText().toString().trim()) + ",`culy` = " + culy + ",`kieu`='" + kieu + "',uri='" + mang.get(stt_list_ring).url + "' WHERE maso LIKE '" + alarm_list.get(stt_ok).id_mess + "'");
                            csdl.getWritableDatabase().execSQL("UPDATE `alarm` SET `song` = ? WHERE maso LIKE ?", new Object[]{mang.get(stt_list_ring).name, alarm_list.get(stt_ok).id_mess});

                            //kiem tra xem alarm dang active hay khong?

                            if (alarm_list.get(stt_ok).active) {
                                alarm_list.get(stt_ok).marker2.remove();

                                alarm_list.get(stt_ok).marker2 = marker2(alarm_list.get(stt_ok).vitri, edt_name.getText().toString(), true);

                                alarm_list.get(stt_ok).marker2.setTag(alarm_list.get(stt_ok).id_mess);
                                alarm_list.get(stt_ok).marker2.setDraggable(true);

                                Intent intent = new Intent(MapsActivity.this, Listen.class);

                                intent.putExtra("alarm_sua_1", alarm_list.get(stt_ok).id_mess);
                                intent.putExtra("alarm_sua_name", alarm_list.get(stt_ok).name_pos);
                                intent.putExtra("alarm_sua_culy", alarm_list.get(stt_ok).culy);
                                intent.putExtra("alarm_sua_uri", alarm_list.get(stt_ok).uri.toString());
                                intent.putExtra("alarm_sua_kieu", alarm_list.get(stt_ok).kieu);

                                startService(intent);
                            } else {
                                alarm_list.get(stt_ok).marker2.remove();

                                alarm_list.get(stt_ok).marker2 = marker2(alarm_list.get(stt_ok).vitri, edt_name.getText().toString(), false);

                                alarm_list.get(stt_ok).marker2.setTag(alarm_list.get(stt_ok).id_mess);
                                alarm_list.get(stt_ok).marker2.setDraggable(true);
                            }
                            dialog.dismiss();

                        } else {
                            // new alarm: save it to the database

                            Marker marker3 = marker2(selectedPoint, edt_name.getText().toString(), true);
                            // New alarm: the label, id, row, list entry and Listen extras are
                            // built exactly as in the show_dialog create path.
                            marker3.setDraggable(true);

                            String time = "f" + Calendar.getInstance().getTimeInMillis();

                            marker1.setTag(time);
                            marker3.setTag(time);

                            String t = show_time();
                            csdl.query("INSERT INTO 'alarm' VALUES(null,'" + time + "'," + DatabaseUtils.sqlEscapeString(edt_name.getText().toString()) + ",'" + t + "'," + culy + "," + selectedPoint.latitude + "," + selectedPoint.longitude + ",'','" + kieu + "','" + uri + "'," + DatabaseUtils.sqlEscapeString(mang.get(stt_list_ring).name) + ");");
                            alarm_list.add(0, new class_alarm_main(edt_name.getText().toString(), time, t, selectedPoint, m, true, true, uri, "", kieu, marker1, marker3, mang.get(stt_list_ring).name));

                            Intent intent1 = new Intent(MapsActivity.this, Listen.class);

                            intent1.putExtra("ma_alarm", time);
                            intent1.putExtra("name", edt_name.getText().toString());
                            intent1.putExtra("lat", selectedPoint.latitude);
                            intent1.putExtra("lon", selectedPoint.longitude);
                            intent1.putExtra("culy", m);
                            intent1.putExtra("uri", "" + uri);
                            intent1.putExtra("kieu", kieu);

                            startService(intent1);

                            imm.hideSoftInputFromWindow(edt_culy.getWindowToken(), 0);
                        }
                        adapter.notifyDataSetChanged();
                        // Also dismisses after an edit that already dismissed; a second dismiss on
                        // a dialog that is not showing has no effect.
                        dialog.dismiss();
                    } catch (NumberFormatException e) {
                        Toast.makeText(MapsActivity.this, getString(R.string.chi_duoc_nhap_so), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(MapsActivity.this, getString(R.string.chi_duoc_nhap_so), Toast.LENGTH_LONG).show();

                }

            } else {
                Toast.makeText(MapsActivity.this, getString(R.string.chua_nhap_culy), Toast.LENGTH_LONG).show();

            }

        }

    }

    /**
     * Takes the screen pixel at the horizontal center and bottom edge of imgicon. For example,
     * left 500, width 80 and bottom 900 give (540, 900). That pixel is converted to a map
     * coordinate with the current projection, and a pin is dropped there. layout_tao_diem is then
     * loaded and stt_ok set to -1 before show_dialog, which needs both.
     */
    public void get_point() {
        pointX = imgicon.getLeft() + imgicon.getWidth() / 2;
        pointY = imgicon.getBottom();

        Point point = new Point(pointX, pointY);

        selectedPoint = mMap.getProjection().fromScreenLocation(point);

        marker1 = marker1(selectedPoint);
        dialog.setContentView(R.layout.layout_tao_diem);

        stt_ok = -1;
        show_dialog();
    }

    /**
     * Formats the current local time as hours:minutes:seconds, a dash, then day/month/year, with
     * the day unpadded and the month in two digits. The result is stored in the time column of new
     * rows.
     */
    public String show_time() {
        SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");
        SimpleDateFormat sdfDate = new SimpleDateFormat("d/MM/yyyy");
        Date now = new Date();

        String strTime = sdfTime.format(now);
        String strDate = sdfDate.format(now);

        String time = strTime + "-" + strDate;

        return time;
    }

    /**
     * Adds a default pin at latLng and returns it so the caller can tag it. It needs mMap to be
     * ready.
     */
    public Marker marker1(LatLng latLng) {
        MarkerOptions m = new MarkerOptions()
                .position(latLng);
        m.visible(true);

        return mMap.addMarker(m);
    }

    /**
     * Draws the label as a bitmap: text at size 50 on a rectangle 50 pixels larger than the text
     * bounds in each direction, filled green when active and white otherwise, with a 5-pixel black
     * border. Example: bounds of 200 by 36 give a 250 by 86 bitmap.
     */
    public Marker marker2(LatLng latLng, String title, Boolean active) {
        // create a Paint object
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);

        paint.setTextSize(50);

        Rect bounds = new Rect();
        paint.getTextBounds(title, 0, title.length(), bounds);

        // ARGB_4444 stores 16 bits per pixel. An empty title still gives a 50 by 50 bitmap,
        // because of the padding.
        Bitmap myBitmap = Bitmap.createBitmap(bounds.width() + 50, bounds.height() + 50, Bitmap.Config.ARGB_4444);
        Canvas myCanvas = new Canvas(myBitmap);

        // label background
        Paint paint1 = new Paint();

        paint1.setStyle(Paint.Style.FILL);

        if (active) {
            paint1.setColor(Color.GREEN);
        } else {
            paint1.setColor(Color.WHITE);
        }
        myCanvas.drawRect(0, 0, bounds.width() + 50, bounds.height() + 50, paint1);

        // label border
        paint1.setStyle(Paint.Style.STROKE);
        paint1.setStrokeWidth(5);

        paint1.setColor(Color.BLACK);
        // The border is drawn over the same rectangle as the fill. Half of the stroke falls
        // outside the bitmap, so about 2.5 pixels of it show.
        myCanvas.drawRect(0, 0, bounds.width() + 50, bounds.height() + 50, paint1);

        // The left offset of 25 is half of the 50-pixel width padding. The baseline sits at a
        // fixed 65 pixels from the top.
        float x = 25;
        float y = 65;

        myCanvas.drawText(title, x, y, paint);

        // Anchor y 2 puts the map position two bitmap heights below the label's top. For an
        // 86-pixel-high label, the label's bottom edge sits 86 pixels above the point, clear of
        // the pin.
        return mMap.addMarker(new MarkerOptions()
                .position(latLng)
                .icon(BitmapDescriptorFactory.fromBitmap(myBitmap))
                .anchor(0.5f, 2));
    }

    /**
     * Switches between normal and hybrid; any other type goes to normal. The button icon shows the
     * type that the next tap will switch to.
     */
    public void swtich_map() {
        if (mMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
            mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);// change to sat
            btn_maptye.setImageResource(R.drawable.map);
        } else {
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);// change to map
            btn_maptye.setImageResource(R.drawable.sat);
        }
    }

    /**
     * Only the first grant result is checked, so for codes 10 and 11 the answer for fine location
     * decides. On refusal, codes 10 and 11 show gps_icon and the permission notice; code 12 does
     * nothing on refusal.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // Resumes the turn-on for stt_ok, which receiver_turn_on stored before it made the
            // request. It uses the same marker, Listen and framing steps, and GPS must still be
            // on.
            case 10:
                // permission asked while turning an alarm on
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    gps_icon.setVisibility(View.INVISIBLE);
                    if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                        // turn the alarm back on
                        alarm_list.get(stt_ok).active = true;

                        // The show flag decides whether a pin already exists; a pin is created
                        // only when it does not, so the alarm keeps a single pin.
                        if (alarm_list.get(stt_ok).show) {
                            // already shown: replace the existing label marker

                            alarm_list.get(stt_ok).marker2.remove();

                        } else {
                            // not shown yet: there is no label marker to remove

                            alarm_list.get(stt_ok).show = true;
                            alarm_list.get(stt_ok).marker1 = marker1(alarm_list.get(stt_ok).vitri);
                            alarm_list.get(stt_ok).marker1.setTag(alarm_list.get(stt_ok).id_mess);
                        }

                        alarm_list.get(stt_ok).marker2 = marker2(alarm_list.get(stt_ok).vitri, alarm_list.get(stt_ok).name_pos, true);
                        alarm_list.get(stt_ok).marker2.setDraggable(true);
                        alarm_list.get(stt_ok).marker2.setTag(alarm_list.get(stt_ok).id_mess);

                        adapter.notifyDataSetChanged();
                        Intent intent = new Intent(MapsActivity.this, Listen.class);


                        intent.putExtra("ma_alarm", alarm_list.get(stt_ok).id_mess);
                        intent.putExtra("name", alarm_list.get(stt_ok).name_pos);
                        intent.putExtra("lat", alarm_list.get(stt_ok).vitri.latitude);
                        intent.putExtra("lon", alarm_list.get(stt_ok).vitri.longitude);
                        intent.putExtra("culy", alarm_list.get(stt_ok).culy);
                        intent.putExtra("uri", "" + alarm_list.get(stt_ok).uri);
                        intent.putExtra("kieu", alarm_list.get(stt_ok).kieu);

                        // All alarm positions are framed with 100 pixels of padding. stt_ok was
                        // range-checked when it was set, so the builder has at least one point.
                        builder = new LatLngBounds.Builder();

                        for (int i = 0; i < alarm_list.size(); i++) {
                            builder.include(alarm_list.get(i).vitri);
                        }

                        LatLngBounds bounds = builder.build();
                        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 100);
                        mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                            @Override
                            public void onMapLoaded() {
                                mMap.animateCamera(cu);
                            }
                        });

                        startService(intent);
                    } else {
                        Toast.makeText(this, getString(R.string.chua_bat_gps), Toast.LENGTH_LONG).show();
                    }
                } else {
                    gps_icon.setVisibility(View.VISIBLE);
                    dialog.setContentView(R.layout.layout_check_permit_location);

                    Button btn_close = dialog.findViewById(R.id.btn_close_app);

                    btn_close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }
                return;

            // Enables the my-location layer, moves the map's my-location button into layout_gps
            // with a click handler that zooms to the latest fix at level 16, and centers the
            // camera on that fix. Without a fix, or with GPS off, it centers on the saved position
            // instead.
            case 11:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    gps_icon.setVisibility(View.INVISIBLE);
                    // setMyLocationEnabled throws a SecurityException when no location permission
                    // is held, so the permission is checked again right before the call.
                    if (ActivityCompat.checkSelfPermission(MapsActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(MapsActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {

                        return;
                    }

                    //gps ON
                    mMap.setMyLocationEnabled(true);

                    // move the map's my-location button into our own layout
                    View locationButton = ((View) mMapView.findViewById(Integer.parseInt("1")).
                            getParent()).findViewById(Integer.parseInt("2"));

                    // A view can have only one parent, so the button is detached before addView,
                    // which would otherwise throw.
                    if (locationButton.getParent() != null)
                        ((ViewGroup) locationButton.getParent()).removeView(locationButton);
                    layout_gps.addView(locationButton);

                    locationButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                Toast.makeText(MapsActivity.this, getString(R.string.chua_bat_gps), Toast.LENGTH_LONG).show();

                            } else {
                                Location lastLocation = getLastBestLocation();
                                if (null != lastLocation) {

                                    LatLng latLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 16);

                                    mMap.animateCamera(cameraUpdate);
                                } else {
                                    Toast.makeText(MapsActivity.this, getString(R.string.dang_load_gps), Toast.LENGTH_SHORT).show();

                                }
                            }
                        }
                    });

                    // The camera goes to the latest fix at zoom 16, or to yourLocation when there
                    // is no fix or GPS is off.
                    LocationManager locationManager = (LocationManager)
                            getSystemService(Context.LOCATION_SERVICE);

                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                        Location lastLocation = getLastBestLocation();
                        if (null != lastLocation) {
                            CameraUpdate yourLocation1 = CameraUpdateFactory.newLatLngZoom(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), 16);
                            mMap.moveCamera(yourLocation1);

                        } else {
                            mMap.moveCamera(yourLocation);
                        }

                    } else {
                        mMap.moveCamera(yourLocation);
                    }

                } else {
                    gps_icon.setVisibility(View.VISIBLE);
                    dialog.setContentView(R.layout.layout_check_permit_location);

                    Button btn_close = dialog.findViewById(R.id.btn_close_app);

                    btn_close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }
                return;

            // The grant clears check_master, closes the notice, and lets dong_y save the pending
            // new alarm from the views still held from show_dialog.
            case 12:
                // background location granted: save the pending alarm
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    check_master = false;
                    dialog.dismiss();

                    dong_y();
                }
                return;
        }
    }

    /**
     * Loads every stored row into alarm_list and onto the map, then sets up my-location, the
     * camera, marker clicks and marker drags. Until this runs, mMap is null.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // add the markers stored in the database
        cursor = csdl.getdata("SELECT * FROM 'alarm' ORDER BY id DESC");

        // Columns are read by index in the order of the CREATE TABLE statement: 1 maso, 2 name, 3
        // time, 4 culy, 5 lat, 6 long, 7 time_active, 8 kieu, 9 uri, 10 song.
        while (cursor.moveToNext()) {
            LatLng v = new LatLng(cursor.getDouble(5), cursor.getDouble(6));

            Uri uri = Uri.parse(cursor.getString(9));
            marker11 = marker1(v);
            marker11.setTag(cursor.getString(1));

            // Loaded alarms start with a white label. receiver_alarm_running turns the running
            // ones green when it handles show_alarm_running.
            marker22 = marker2(v, cursor.getString(2), false);
            marker22.setTag(cursor.getString(1));
            marker22.setDraggable(true);


            alarm_list.add(new class_alarm_main(cursor.getString(2), cursor.getString(1), cursor.getString(3), v, cursor.getInt(4), false, true, uri, cursor.getString(7), cursor.getString(8), marker11, marker22, cursor.getString(10)));

        }

        cursor.close();
        adapter.notifyDataSetChanged();

        // Sent only after alarm_list is filled, so that ids named in any show_alarm_running reply
        // can be matched.
        sendBroadcast(new Intent("reg_alarm_running"));

        // gps
        if (ActivityCompat.checkSelfPermission(MapsActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(MapsActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Both fine and coarse permission must be granted to reach the my-location setup;
            // missing either one only shows gps_icon.
            gps_icon.setVisibility(View.VISIBLE);
        } else {
            //gps ON
            mMap.setMyLocationEnabled(true);

            // move the map's my-location button into our own layout
            locationButton = ((View) mMapView.findViewById(Integer.parseInt("1")).
                    getParent()).findViewById(Integer.parseInt("2"));

            // If the my-location button is not found, it is left where it is, but the camera setup
            // below still runs.
            if (locationButton != null) {
                if (locationButton.getParent() != null)
                    ((ViewGroup) locationButton.getParent()).removeView(locationButton);
                layout_gps.addView(locationButton);

                locationButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            Toast.makeText(MapsActivity.this, getString(R.string.chua_bat_gps), Toast.LENGTH_LONG).show();

                        } else {
                            Location lastLocation = getLastBestLocation();

                            if (null != lastLocation) {
                                LatLng latLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 16);

                                mMap.animateCamera(cameraUpdate);
                            } else {
                                Toast.makeText(MapsActivity.this, getString(R.string.dang_load_gps), Toast.LENGTH_SHORT).show();

                            }
                        }
                    }
                });
            }


            LocationManager locationManager = (LocationManager)
                    getSystemService(Context.LOCATION_SERVICE);

            boolean statusOfGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // The camera goes to the latest fix at zoom 16, or to the saved center and zoom when
            // there is no fix or GPS is off.
            if (statusOfGPS) {
                Location lastLocation = getLastBestLocation();
                if (null != lastLocation) {
                    CameraUpdate yourLocation1 = CameraUpdateFactory.newLatLngZoom(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), 16);
                    mMap.moveCamera(yourLocation1);

                } else {
                    mMap.moveCamera(yourLocation);
                }

            } else {
                mMap.moveCamera(yourLocation);
            }
        }

        // Both markers of an alarm carry its id_mess as tag, so either one opens the edit dialog
        // for that alarm. layout_tao_diem is set before show_dialog looks up its views, even when
        // no alarm matches. Returning false lets the map's default marker handling run as well.
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                String tag = (String) marker.getTag();
                dialog.setContentView(R.layout.layout_tao_diem);

                if (tag != null) {
                    for (int i = 0; i < alarm_list.size(); i++) {
                        if (alarm_list.get(i).id_mess.equals(tag)) {
                            stt_ok = i;
                            show_dialog();
                            break;
                        }
                    }
                }
                return false;
            }
        });

        // Only labels are draggable. The listener keeps the pin under the label during the drag,
        // then writes the final position to the table and, for an active alarm, sends it to Listen
        // under the alarm_sua_2 keys.
        mMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker marker) {
                String tag = (String) marker.getTag();
                // The loop leaves stt_main unchanged when no alarm's id matches the dragged
                // marker's tag.
                int i;
                for (i = 0; i < alarm_list.size(); i++) {
                    if (alarm_list.get(i).id_mess.equals(tag)) {
                        stt_main = i;
                        break;
                    }
                }
                alarm_list.get(stt_main).marker1.setPosition(marker.getPosition());
            }

            @Override
            public void onMarkerDrag(Marker marker) {
                alarm_list.get(stt_main).marker1.setPosition(marker.getPosition());
            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                alarm_list.get(stt_main).marker1.setPosition(marker.getPosition());

                // vitri is updated so that later turn-ons, framing and edits use the dropped
                // position.
                alarm_list.get(stt_main).vitri = marker.getPosition();

                // The new lat and long are written for the row whose maso is the alarm's id.
                csdl.query("UPDATE `alarm` SET `lat` = " + marker.getPosition().latitude + ",`long` = " + marker.getPosition().longitude + " WHERE maso LIKE '" + alarm_list.get(stt_main).id_mess + "'");
                adapter.notifyDataSetChanged();

                if (alarm_list.get(stt_main).active) {
                    Intent intent = new Intent(MapsActivity.this, Listen.class);

                    intent.putExtra("alarm_sua_2", alarm_list.get(stt_main).id_mess);
                    intent.putExtra("alarm_sua_lat", alarm_list.get(stt_main).vitri.latitude);
                    intent.putExtra("alarm_sua_lon", alarm_list.get(stt_main).vitri.longitude);

                    startService(intent);
                }
            }
        });
    }

    /**
     * The first press saves the map point under imgicon and the zoom, then opens a 5-second window
     * in which a second press finishes the activity. After 5000 ms, kiemtra goes back to false.
     */
    @Override
    public void onBackPressed() {
        if (kiemtra == true) {
            finish();
        } else {

            int xmap = imgicon.getLeft() + imgicon.getWidth() / 2;
            int ymap = imgicon.getBottom();

            LatLng latLng = mMap.getProjection().fromScreenLocation(new Point(xmap, ymap));
            // Stored as raw 64-bit patterns, so longBitsToDouble in onCreate restores exactly the
            // same doubles.
            editor.putLong("lat", Double.doubleToRawLongBits(latLng.latitude));
            editor.putLong("lon", Double.doubleToRawLongBits(latLng.longitude));
            float zoom = mMap.getCameraPosition().zoom;
            editor.putFloat("zoom", zoom);

            // commit writes synchronously, so the saved position is on disk before a second press
            // can finish the activity.
            editor.commit();

            kiemtra = true;
            Toast.makeText(this, getString(R.string.bam_lan_nua_de_thoat), Toast.LENGTH_SHORT).show();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    kiemtra = false;
                }
            }, 5000);
        }
    }

    /**
     * Before onMapReady, mMap is null and this setup is skipped, since onMapReady does the same
     * work. Later it reattaches the my-location button and recenters on every resume, including
     * the direct call from receiver_gps_on.
     */
    @Override
    protected void onResume() {
        if (mMap != null) {

            if (ActivityCompat.checkSelfPermission(MapsActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(MapsActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                gps_icon.setVisibility(View.VISIBLE);
            } else {
                //gps ON
                gps_icon.setVisibility(View.INVISIBLE);

                // Reached only with both permissions granted, which setMyLocationEnabled requires.
                mMap.setMyLocationEnabled(true);

                // move the map's my-location button into our own layout
                View locationButton = ((View) mMapView.findViewById(Integer.parseInt("1")).
                        getParent()).findViewById(Integer.parseInt("2"));

                // The button is detached from whichever parent holds it before it is added to
                // layout_gps, so repeated resumes never give it two parents.
                if (locationButton != null) {
                    if (locationButton.getParent() != null)
                        ((ViewGroup) locationButton.getParent()).removeView(locationButton);
                    layout_gps.addView(locationButton);

                    locationButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                                Toast.makeText(MapsActivity.this, getString(R.string.chua_bat_gps), Toast.LENGTH_LONG).show();

                            } else {
                                Location lastLocation = getLastBestLocation();
                                if (null != lastLocation) {
                                    LatLng latLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 16);

                                    mMap.animateCamera(cameraUpdate);
                                } else {
                                    Toast.makeText(MapsActivity.this, getString(R.string.dang_load_gps), Toast.LENGTH_SHORT).show();

                                }
                            }
                        }
                    });

                    // Recenters on the latest fix at zoom 16, or on the saved center when there is
                    // none.
                    Location lastLocation = getLastBestLocation();
                    if (null != lastLocation) {
                        CameraUpdate yourLocation1 = CameraUpdateFactory.newLatLngZoom(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), 16);
                        mMap.moveCamera(yourLocation1);

                    } else {
                        mMap.moveCamera(yourLocation);
                    }
                }
            }
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // receiver_alarm_running is unregistered last because it may already have unregistered
        // itself. If that call throws, the three receivers above are already unregistered.
        try {
            this.unregisterReceiver(this.receiver_gps_on);
            this.unregisterReceiver(this.receiver_turn_on);
            this.unregisterReceiver(this.receiver_show_dialog);
            // Unregisters itself once it has received, so this one may throw.
            this.unregisterReceiver(this.receiver_alarm_running);


        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
