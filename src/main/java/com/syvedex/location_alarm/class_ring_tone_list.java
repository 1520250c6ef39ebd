/*
 * One entry of the ringtone list: the name shown by adapter_ringtone_list, a sound Uri and a check
 * flag.
 */
package com.syvedex.location_alarm;

import android.net.Uri;

public class class_ring_tone_list {

    String name;
    Uri url;
    boolean check;
    public class_ring_tone_list(String name, Uri url,boolean check) {
        this.name = name;
        this.url = url;
        this.check=check;
    }

}
