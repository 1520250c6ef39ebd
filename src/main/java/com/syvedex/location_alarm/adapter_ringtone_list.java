/*
 * Supplies the rows of a ringtone list, showing only each entry's name in the single_line layout.
 * A recycled row view is reused and only its text is set again.
 */
package com.syvedex.location_alarm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class adapter_ringtone_list extends ArrayAdapter<class_ring_tone_list>{

    List<class_ring_tone_list> ringtone_list;
    CSDL csdl;

    public adapter_ringtone_list(Context context, int resource,List<class_ring_tone_list>list) {
        super(context, resource, list);
        this.ringtone_list=list;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if(convertView==null){
            convertView= LayoutInflater.from(getContext()).inflate(R.layout.single_line,null);
        }

        // getItem reads from the list passed to the constructor, which is the same list kept in
        // ringtone_list.
        class_ring_tone_list item=getItem(position);

        if(convertView!=null){
            TextView txt_name=convertView.findViewById(R.id.txt_name);
            txt_name.setText(item.name);
        }
        return convertView;
    }

}
