/*
 * Holds an id, a name and a float culy value; the constructor copies all three.
 */
package com.syvedex.location_alarm;

public class class_alarm_running {

    String id;
    String name;
    float culy;

    public class_alarm_running(String id,String name, float culy) {
        this.id=id;
        this.name = name;
        this.culy = culy;
    }

}
