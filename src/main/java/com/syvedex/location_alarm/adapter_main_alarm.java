/*
 * Binds each saved location alarm to a list row and lets the row act on the alarm, the map and the
 * listening service. getView fills the row with the place name and radius, the times and the song,
 * then attaches four click handlers: toggle, delete, show or hide on the map, and jump to the
 * place. The handlers change the item's fields and then call notifyDataSetChanged, so the next
 * getView repaints the row from that state. The map, the drawer and the alarm list come from
 * static fields of MapsActivity, and map markers are drawn by marker1 and marker2.
 */
package com.syvedex.location_alarm;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class adapter_main_alarm extends ArrayAdapter<class_alarm_main>{

    List<class_alarm_main> alarm_list;
    CSDL csdl;

    public adapter_main_alarm(Context context, int resource,List<class_alarm_main>list) {
        super(context, resource, list);
        this.alarm_list = list;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if(convertView==null){
            // The row is inflated with no parent; a recycled convertView is reused as it is, and
            // every view in it is set again below.
            convertView= LayoutInflater.from(getContext()).inflate(R.layout.layout_alarm_maim_line,null);
        }

        // item is final so the listeners below can capture it; since every call replaces the
        // listeners, a recycled row always acts on its current item.
        final class_alarm_main item=getItem(position);

        if(convertView!=null){
            // The database helper is stored in a field because the delete listener reads it.
            csdl=new CSDL(getContext(), "local.sqlite", null, 1);

            /* Name pos*/
            TextView txt_name=convertView.findViewById(R.id.namepos_main_alarm_line);
            // Shows the radius in km when it is a whole number of kilometres, otherwise in metres:
            // culy 2000 gives "Home(<2km)", and 1500 gives "Home(<1500m)".
            String culy="m)";
            if(item.culy%1000==0) {
                culy = "km)";
                culy=item.culy/1000+culy;
            }else{
                culy=item.culy+culy;
            }
            txt_name.setText(item.name_pos + "(<" + culy);

            /* Time setup*/
            TextView txt_time=convertView.findViewById(R.id.time_setup_alarm);
            txt_time.setText(item.time);

            /* Time on*/
            TextView txt_time_on=convertView.findViewById(R.id.time_active_alarm);

            /* Active*/
            Button sw_alarm=convertView.findViewById(R.id.sw_alarm);

            /* Song*/
            TextView txt_song=convertView.findViewById(R.id.txt_song_active);
            txt_song.setText(item.song);

            // When the alarm is active, a click turns it off and tells the Listen service. When it
            // is off, the click only broadcasts "turn_on" with the row position and leaves
            // item.active unchanged.
            sw_alarm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item.active == true) {
                        item.active=false;
                        if(item.show==true){
                            // The label's colour is baked into its bitmap, so the marker is
                            // rebuilt as inactive, and its draggable flag and id_mess tag are set
                            // again. It runs only while show is true, since marker2 is null while
                            // hidden.
                            item.marker2.remove();
                            item.marker2=marker2(item.vitri,item.name_pos,false);
                            item.marker2.setDraggable(true);
                            item.marker2.setTag(item.id_mess);}
                        boolean kq=true;
                        // Scans the first getCount() entries of MapsActivity.alarm_list and clears
                        // kq on the first one still active.
                        for(int i=0;i<getCount();i++){
                            if(MapsActivity.alarm_list.get(i).active){
                                kq=false;
                                break;
                            }
                        }

                        // If nothing is left active, the service gets a "stop" extra; otherwise it
                        // gets a one-element "alarm_xoa" list holding just this alarm's id.
                        if(kq) {
                            /* gủi service*/
                            Intent intent = new Intent(getContext(),Listen.class);
                            intent.putExtra("stop", "a");
                            getContext().startService(intent);
                        } else{
                            Intent intent=new Intent(getContext(), Listen.class);
                            ArrayList<String> alarm_xoa=new ArrayList<>();
                            alarm_xoa.add(item.id_mess);
                            intent.putStringArrayListExtra("alarm_xoa",alarm_xoa);
                            getContext().startService(intent);
                        }
                    } else {
                        Intent intent=new Intent("turn_on");
                        intent.putExtra("stt",position);
                        getContext().sendBroadcast(intent);
                    }
                    // Repaints the rows so the colours and the on/off button text match the new
                    // state.
                    notifyDataSetChanged();
                }
            });

            /* Del*/
            Button btn_del=convertView.findViewById(R.id.btn_del);
            btn_del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Only an active alarm is registered with the service, so only then is its id
                    // sent in "alarm_xoa" before the row goes away.
                    if (item.active == true) {

                        ArrayList<String> alarm_xoa=new ArrayList<>();
                        alarm_xoa.add(item.id_mess);
                        Intent intent=new Intent(getContext(), Listen.class);
                        intent.putStringArrayListExtra("alarm_xoa",alarm_xoa);
                        getContext().startService(intent);
                    }
                    // Markers exist only while show is true, so they are removed only then.
                    if(item.show){
                        item.marker1.remove();
                        item.marker2.remove();
                    }
                    // Single quotes are doubled so the id stays inside the SQL literal: id a'b
                    // becomes 'a''b'.
                    csdl.query("DELETE FROM 'alarm' WHERE maso LIKE '"+String.valueOf(item.id_mess).replace("'", "''")+"'"); // Xoá trong CSDL
                    // Removing through the adapter updates the list passed to the constructor,
                    // which is also alarm_list.
                    adapter_main_alarm.this.remove(item); // Xoá mảng hiển thị
                    notifyDataSetChanged();
                    Toast.makeText(getContext(),R.string.xoa_tin_ok,Toast.LENGTH_LONG).show();
                }
            });


            // Add time active
            if(item.time_active!=null&&!item.time_active.equals("")){
                txt_time_on.setText(item.time_active);
            }else{
                txt_time_on.setText(getContext().getString(R.string.chu_den_noi));
            }

            //  setOn
            CheckBox chk=convertView.findViewById(R.id.chk_alarm_main_line);
            chk.setChecked(item.show);
            // Hiding removes both markers and sets them to null. Showing creates a plain pin and a
            // name label coloured by active, both tagged with id_mess, and only the label can be
            // dragged.
            chk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(item.show){
                        item.show=false;
                        item.marker1.remove();
                        item.marker1=null;
                        item.marker2.remove();
                        item.marker2=null;
                    }else{
                        item.show=true;
                        item.marker1=marker1(item.vitri);
                        item.marker1.setTag(item.id_mess);
                        item.marker2=marker2(item.vitri,item.name_pos,item.active);
                        item.marker2.setTag(item.id_mess);
                        item.marker2.setDraggable(true);
                    }
                    notifyDataSetChanged();
                }
            }); //Set show

            /* Because click name only*/
            txt_name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Turn off menu
                    MapsActivity.drawerLayout.closeDrawer(Gravity.RIGHT);

                    // Open map & move to maker
                    final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(item.vitri,16);
                    // The camera move is queued as the map's loaded callback, so it zooms to level
                    // 16 on the alarm once the map reports loaded.
                    MapsActivity.mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {
                            MapsActivity.mMap.animateCamera(cameraUpdate);
                        }
                    });
                }
            }); //setOnClick

            /* Show active*/
            if(item.active){
                // Active rows get red text and the R.string.tat button label, inactive rows grey
                // and R.string.bat. Both branches set every colour because rows are recycled.
                txt_name.setTextColor(Color.parseColor("#FB4336"));
                txt_time.setTextColor(Color.parseColor("#FB4336"));
                txt_time_on.setTextColor(Color.parseColor("#FB4336"));
                txt_song.setTextColor(Color.parseColor("#FB4336"));
                sw_alarm.setText(getContext().getString(R.string.tat));
                sw_alarm.setTextColor(Color.RED);
                btn_del.setTextColor(Color.RED);
            } else{
                txt_name.setTextColor(Color.parseColor("#FF787878"));
                txt_time.setTextColor(Color.parseColor("#FF787878"));
                txt_time_on.setTextColor(Color.parseColor("#FF787878"));
                txt_song.setTextColor(Color.parseColor("#FF787878"));
                sw_alarm.setText(getContext().getString(R.string.bat));
                sw_alarm.setTextColor(Color.GRAY);
                btn_del.setTextColor(Color.GRAY);
            }
        }
        return convertView;
    }


    // MAKER
    public Marker marker1(LatLng vitri){
        MarkerOptions makerOp = new MarkerOptions().position(vitri);
        makerOp.visible(true);
        // Trả vể
        return MapsActivity.mMap.addMarker(makerOp);
    }
    /**
     * Draws name_pos at text size 50 onto a bitmap 50 px larger than the text bounds in each
     * direction, green when active and white otherwise, with a 5 px black border. For bounds of
     * 200x36 the bitmap is 250x86, with the text baseline at (25, 65).
     */
    public Marker marker2(LatLng vitri,String name_pos,Boolean active){

        Paint myPaint = new Paint();
        myPaint.setColor(Color.BLACK);
        myPaint.setTextSize(50);

        Rect r = new Rect();
        myPaint.getTextBounds(name_pos, 0, name_pos.length(), r);

        Bitmap bitmap = Bitmap.createBitmap(r.width()+50, r.height()+50, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor((active==true?Color.GREEN:Color.WHITE));
        canvas.drawRect(0, 0, r.width()+50,  r.height()+50, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5);
        paint.setColor(Color.BLACK);
        canvas.drawRect(0, 0, r.width()+50,  r.height()+50, paint); // Viền

        canvas.drawText(name_pos, 0.5f*50, 1.3f*50, myPaint);
        // Anchor y of 2 places the map point two bitmap heights below the bitmap's top, so the
        // label floats one bitmap height above the pin.
        return MapsActivity.mMap.addMarker(new MarkerOptions().position(vitri)
                .icon(BitmapDescriptorFactory.fromBitmap(bitmap)).anchor(0.5f, 2f));
    }
}
