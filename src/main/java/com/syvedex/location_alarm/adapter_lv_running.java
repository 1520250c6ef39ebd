/*
 * Array adapter that turns each running-alarm entry into one list row, showing the entry's name
 * and culy value. It reads entries from the list handed to its constructor.
 */
package com.syvedex.location_alarm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class adapter_lv_running extends ArrayAdapter<class_alarm_running> {
    CSDL csdl;
    List<class_alarm_running> alarm_list;


    public adapter_lv_running(Context context, int resource, List<class_alarm_running> objects) {
        super(context, resource, objects);
        this.alarm_list=objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated only when no recycled view is offered, and it is inflated without
        // a parent.
        if (convertView==null){
            LayoutInflater layoutInflater=LayoutInflater.from(getContext());
            convertView=layoutInflater.inflate(R.layout.layout_line_lv_alarm_running,null);
        }
        class_alarm_running item=getItem(position);
        if (convertView!=null){
            ((TextView)convertView.findViewById(R.id.txt_name)).setText(item.name);
            ((TextView)convertView.findViewById(R.id.txt_culy)).setText(""+item.culy);
        }
        return convertView;
    }
}
