/*
 * Holds one location alarm's data: place name, id, position, radius culy, the active and show
 * flags, a sound Uri, a time string and kieu. The constructor copies its nine arguments in that
 * order.
 */
package com.syvedex.location_alarm;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

public class class_alarm_listen {

    String name_pos;
    String id_mess;
    LatLng vitri;
    int culy;
    boolean active; // Kt sự kiện đã khởi động chưa
    boolean show;
    Uri uri;
    String time;
    String kieu;

    public class_alarm_listen(String name_pos, String id_mess, LatLng vitri, int culy, boolean active, boolean show, Uri uri,String time,String kieu) {
        this.name_pos = name_pos;
        this.id_mess = id_mess;
        this.vitri = vitri;
        this.culy = culy;
        this.active = active;
        this.show = show;
        this.uri = uri;
        this.time=time;
        this.kieu=kieu;
    }

}
