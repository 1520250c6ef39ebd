/*
 * Holds the state of one row in adapter_main_alarm. It keeps the alarm's data plus its activation
 * time, song name and two map markers: marker1 is the plain pin and marker2 is the drawn name
 * label. Both markers are null while show is false after the row's checkbox hides them.
 */
package com.syvedex.location_alarm;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class class_alarm_main {

    // ĐỂ DÙNG CHO CHAY GIAO DIEN
    String name_pos;
    String id_mess;
    String time_active;
    LatLng vitri;
    int culy;

    boolean active; // Kt sự kiện đã khởi động chưa
    boolean show;
    Uri uri;
    String time;
    String kieu;
    String song;
    Marker marker1;
    Marker marker2;

    /**
     * The argument order differs from the field order: time comes before vitri, and time_active
     * follows uri.
     */
    public class_alarm_main(String name_pos, String id_mess, String time, LatLng vitri, int culy, boolean active, boolean show, Uri uri, String time_active, String kieu, Marker marker1, Marker marker2, String song) {
        this.name_pos = name_pos;
        this.id_mess = id_mess;
        this.time_active=time_active;
        this.vitri = vitri;
        this.culy = culy;
        this.active = active;
        this.show = show;
        this.uri = uri;
        this.time=time;
        this.kieu=kieu;
        this.song=song;
        this.marker1=marker1;
        this.marker2=marker2;
    }


}
