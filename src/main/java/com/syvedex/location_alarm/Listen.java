/*
 * Watches a set of location alarms in a long-running service and rings when the device crosses the
 * distance set for an alarm. Each alarm is a named point, a distance in metres and a kind: "A"
 * fires on moving away, any other kind fires on coming near. Activities add, delete, edit, move
 * and stop alarms through onStartCommand extras and query the service through broadcasts it
 * registers in onCreate. Fixes come from the GPS and network providers into one listener. When an
 * alarm fires, it leaves mang_alarm, its MapsActivity entry turns inactive and its firing time
 * goes into the local SQLite table; bao_canh then rings, vibrates and opens Show_alarm. An
 * "off_ring" broadcast ends the ring and either restores the plain notification for the remaining
 * alarms or stops the service when none are left.
 */
package com.syvedex.location_alarm;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.widget.RemoteViews;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;

/**
 * Works only through started intents, since onBind returns null. The receivers, the location
 * listener and the handler are all created in onCreate without a separate looper or handler, so
 * their callbacks run on the main thread and share the fields below from that one thread.
 */
public class Listen extends Service {
    LocationManager locationManager;
    LocationListener check_gps_listerner;
    int GPS_permition;
    /**
     * Distance in metres from the latest fix to the alarm tested last. After a firing it holds
     * that alarm's distance, which bao_canh copies to culy1 and sends on.
     */
    float culy;
    NotificationManager notificationManager;
    NotificationChannel channel;
    Notification.Builder notifi_buider;
    RemoteViews contentView;
    RemoteViews contentView2;
    static ArrayList<class_alarm_running> mang_active;
    /**
     * Notification text listing the watched alarms, for example "Home(> 200m), Work(< 50m)". It is
     * rebuilt or appended to whenever mang_alarm changes.
     */
    static String alarm_line;
    String sendpos_line;
    static JSONArray mang_online;
    /**
     * Alarms still being watched. An entry leaves when it fires, is deleted, or when a stop
     * command or a provider loss clears the list. Whether it is empty decides if the service stops
     * itself.
     */
    static ArrayList<class_alarm_listen> mang_alarm;
    Handler handler;
    Runnable runnable_check_permitgps;
    /**
     * True from the first firing until "off_ring" arrives. While it is true the off_ring receiver
     * is registered, and a further firing only swaps the tone.
     */
    Boolean show_alarm;
    /**
     * Name and id of the alarm that fired most recently, read by bao_canh and by
     * receiver_alarm_active.
     */
    String name,stt;
    String time,format,format2;
    /**
     * Static copies of name, culy and stt, taken at the start of every bao_canh call.
     */
    static String name1;
    static float culy1;
    static String stt1;
    Vibrator v;
    /**
     * True means the next added alarm must request location updates. It is set false on that
     * request and back to true on a stop command or a provider loss.
     */
    Boolean gps;
    BroadcastReceiver receiver_alarm_running,receiver_stop_ring,receiver_alarm_active;
    CSDL csdl;
    Location location;
    String channelId="Listen";
    /**
     * One ringtone shared through a static field. Each firing replaces it, and off_ring or
     * onDestroy stops it.
     */
    static Ringtone ringtoneAlarm;

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
        GPS_permition=11;
        sendpos_line="";
        alarm_line="";
        mang_online=new JSONArray();
        mang_alarm=new ArrayList<>();
        handler=new Handler();
        show_alarm=false;
        location=new Location("");
        v=(Vibrator) getSystemService(VIBRATOR_SERVICE);
        gps=true;
        // The local database is used here only to write time_active when an alarm fires.
        csdl=new CSDL(this,"local.sqlite",null,1);
        // onStartCommand and bao_canh reuse this single builder, so each startForeground(15, …)
        // replaces the same notification.
        notifi_buider=new Notification.Builder(this);
        notificationManager=(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        contentView=new RemoteViews(getPackageName(),R.layout.layout_notify);
        mang_active=new ArrayList<>();
        // Channels exist only from Android O on. Below that the builder has no channel, and
        // onStartCommand plays the default notification sound itself.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            channel=new NotificationChannel(channelId,"Listen",NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
            notifi_buider.setChannelId(channelId);
            notifi_buider.setColor(getColor(R.color.mau_xanh));
        }

        // Handles "off_ring", the end of a ring. The receiver unregisters itself first, so the
        // next firing can register it again without a double registration.
        receiver_stop_ring=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ringtoneAlarm.stop();
                v.cancel();
                unregisterReceiver(receiver_stop_ring);
                show_alarm=false;
                // Rebuilds the text from the last alarm to the first, joined by "," with no space.
                // With Home (A, 200) and Work (B, 50) this gives "Work(< 50m),Home(> 200m),", and
                // the trailing comma is then cut.
                if(mang_alarm.size()>0){
                    alarm_line="";
                    for(int i=mang_alarm.size()-1;i>=0;i--){
                        String kieu;
                        if(mang_alarm.get(i).kieu.equals("A")){
                            kieu=">";
                        }else{
                            kieu="<";
                        }
                        alarm_line+=mang_alarm.get(i).name_pos+"("+kieu+" "+mang_alarm.get(i).culy+"m),";
                    }
                    alarm_line=alarm_line.trim() ;
                    if(!alarm_line.equals("")){
                        alarm_line=alarm_line.substring(0,alarm_line.length()-1);
                    }

                    if(alarm_line.equals("")){
                        locationManager.removeUpdates(check_gps_listerner);
                        stopSelf();
                    }else{
                        // Uses a fresh builder so the custom ring layout set in bao_canh is
                        // dropped and the plain text notification returns.
                        notifi_buider=new Notification.Builder(Listen.this);
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                            channel=new NotificationChannel(channelId,"Listen",NotificationManager.IMPORTANCE_HIGH);
                            notificationManager.createNotificationChannel(channel);
                            notifi_buider.setChannelId(channelId);
                            notifi_buider.setColor(getColor(R.color.mau_xanh));
                        }
                        PendingIntent pendingIntent;
                        Intent intent1 = new Intent(Listen.this, MapsActivity.class);
                        TaskStackBuilder stackBuilder = TaskStackBuilder.create(Listen.this);
                        stackBuilder.addParentStack(MapsActivity.class);
                        intent1.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        stackBuilder.addNextIntent(intent1);
                        // Tapping the notification opens MapsActivity on top of its parent stack,
                        // with the same request code 12 used in onStartCommand.
                        pendingIntent=stackBuilder.getPendingIntent(12,PendingIntent.FLAG_MUTABLE);
                        notifi_buider.setContentIntent(pendingIntent);
                        notifi_buider.setSmallIcon(R.drawable.k2);
                        notifi_buider.setAutoCancel(true);
                        notifi_buider.setShowWhen(true);
                        notifi_buider.setContentText(alarm_line);
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
                            try {
                                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                                r.play();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        notifi_buider.setContentText(alarm_line);
                        startForeground(15,notifi_buider.build());
                    }

                    // Updates are requested again after the ring. When neither location permission
                    // is held, the method returns with the notification already refreshed but no
                    // request made.
                    if (ActivityCompat.checkSelfPermission(Listen.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(Listen.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    // A 500 ms minimum time and a 0 m minimum distance ask each provider for a fix
                    // about every half second, however small the movement.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0, check_gps_listerner);
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500, 0, check_gps_listerner);
                }else{
                    // No alarms remain after the ring, so the service ends.
                    stopSelf();
                }
            }
        };
        // Answers "reg_alarm_running" with "show_alarm_running", which carries the ids of the
        // watched alarms under "run". It sends nothing when the list is empty.
        receiver_alarm_running=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(mang_alarm.size()>0){
                    Intent intent1=new Intent("show_alarm_running");
                    ArrayList<String> arrayList=new ArrayList<>();
                    for(class_alarm_listen item:mang_alarm){
                        arrayList.add(item.id_mess);
                    }
                    intent1.putStringArrayListExtra("run",arrayList);
                    sendBroadcast(intent1);
                }
            }
        };
        // Reopens Show_alarm only while a ring is playing. It passes the id and name of the last
        // fired alarm and the distance saved in culy1.
        receiver_alarm_active = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (ringtoneAlarm != null) {
                    if (ringtoneAlarm.isPlaying()) {
                        Intent intent1 = new Intent(Listen.this, Show_alarm.class);
                        intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent1.putExtra("id", stt);
                        intent1.putExtra("name", name);
                        intent1.putExtra("culy", culy1);
                        startActivity(intent1);
                    }
                }
            }
        };
        // Both receivers stay registered for the whole life of the service and are unregistered in
        // onDestroy.
        registerReceiver(receiver_alarm_running,new IntentFilter("reg_alarm_running"));
        registerReceiver(receiver_alarm_active,new IntentFilter("reg_alarm_active"));
        check_gps_listerner=new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {

                // With no fix delivered, the newest cached fix is stored instead and the alarm
                // checks are skipped for this call.
                if(location==null){
                    Listen.this.location=getLastBestLocation();
                }else{
                    Listen.this.location=location;
                    if(mang_alarm.size()>0){
                        // At most one alarm fires per fix, because each firing branch breaks out
                        // after removing its entry. The others are tested on the next update.
                        for(int i=0;i<mang_alarm.size();i++){
                            Location location1=new Location(LocationManager.GPS_PROVIDER);
                            location1.setLatitude(mang_alarm.get(i).vitri.latitude);
                            location1.setLongitude(mang_alarm.get(i).vitri.longitude);
                            culy=Listen.this.location.distanceTo(location1);
                            // Kind "A" fires at or beyond its distance: with culy 200, a fix 250 m
                            // away fires and 199 m does not. Other kinds fire at or inside it: 150
                            // m fires for 200.
                            if(mang_alarm.get(i).kieu.equals("A")){
                                if(culy>=mang_alarm.get(i).culy){
                                    // The time reads as "HH:mm:ss-d/MM/yyyy" (day without a
                                    // leading zero). This branch also keeps its parts in the
                                    // format, format2 and time fields.
                                    SimpleDateFormat format1 = new SimpleDateFormat("HH:mm:ss");
                                    SimpleDateFormat format2 = new SimpleDateFormat("d/MM/yyyy");
                                    format=format1.format(new Date());
                                    Listen.this.format2=format2.format(new Date());
                                    time=format+"-"+Listen.this.format2;
                                    // Finds the map entry with the same id and swaps its marker
                                    // for a white one, still draggable and tagged with the id. It
                                    // then marks the entry inactive and records the time.
                                    for(class_alarm_main item: MapsActivity.alarm_list){
                                        if(item.id_mess.equals(mang_alarm.get(i).id_mess)){
                                            if(item.marker2!=null){
                                                item.marker2.remove();
                                                item.marker2=marker2(item.vitri,item.name_pos,false);
                                                item.marker2.setDraggable(true);
                                                item.marker2.setTag(item.id_mess);
                                            }
                                            item.time_active=time;
                                            item.active=false;
                                            break;
                                        }
                                    }
                                    MapsActivity.adapter.notifyDataSetChanged();
                                    // Name, tone and id are read before remove(i), because the
                                    // entry is gone afterwards.
                                    Listen.this.name=mang_alarm.get(i).name_pos;
                                    Uri uri=mang_alarm.get(i).uri;
                                    stt=mang_alarm.get(i).id_mess;
                                    Intent intent1=new Intent("off_marker");
                                    intent1.putExtra("id",stt);
                                    sendBroadcast(intent1);
                                    // Doubling each single quote in the id keeps it one SQL string
                                    // literal. The row whose maso matches gets the firing time.
                                    csdl.query("UPDATE 'alarm' SET time_active='"+time+"' WHERE maso LIKE '"+mang_alarm.get(i).id_mess.replace("'","''")+"'");
                                    // The off_ring receiver is registered here, once while a ring
                                    // lasts, and unregisters itself when the ring is stopped.
                                    if(!show_alarm){
                                        registerReceiver(receiver_stop_ring,new IntentFilter("off_ring"));
                                    }
                                    // Removed before ringing so the alarm cannot fire again on the
                                    // next fix. The break that follows keeps the shifted indexes
                                    // from being walked in this pass.
                                    mang_alarm.remove(i);
                                    bao_canh(uri,time);
                                    break;
                                }
                            }else{
                                if(culy<=mang_alarm.get(i).culy){
                                    SimpleDateFormat format1 = new SimpleDateFormat("HH:mm:ss");
                                    SimpleDateFormat format2 = new SimpleDateFormat("d/MM/yyyy");
                                    // Same firing steps as the "A" branch, except the time is held
                                    // in a local variable here and the fields are left unchanged.
                                    String time=format1.format(new Date())+"-"+format2.format(new Date());
                                    for(class_alarm_main item: MapsActivity.alarm_list){
                                        if(item.id_mess.equals(mang_alarm.get(i).id_mess)){
                                            if(item.marker2!=null){
                                                item.marker2.remove();
                                                item.marker2=marker2(item.vitri,item.name_pos,false);
                                                item.marker2.setDraggable(true);
                                                item.marker2.setTag(item.id_mess);
                                            }
                                            item.time_active=time;
                                            item.active=false;
                                            break;
                                        }
                                    }
                                    MapsActivity.adapter.notifyDataSetChanged();
                                    Listen.this.name=mang_alarm.get(i).name_pos;
                                    Uri uri=mang_alarm.get(i).uri;
                                    stt=mang_alarm.get(i).id_mess;
                                    Intent intent1=new Intent("off_marker");
                                    intent1.putExtra("id",stt);
                                    sendBroadcast(intent1);
                                    csdl.query("UPDATE 'alarm' SET time_active='"+time+"' WHERE maso LIKE '"+mang_alarm.get(i).id_mess.replace("'","''")+"'");
                                    if(!show_alarm){
                                        registerReceiver(receiver_stop_ring,new IntentFilter("off_ring"));
                                    }
                                    mang_alarm.remove(i);
                                    bao_canh(uri,time);
                                    break;
                                }
                            }
                        }
                    }

                    //cap nhat khoang cach
                    if(Show_alarm.list_alarm_runing!=null){
                        // Copies fresh distances into the running list, each to its own alarm's point.
                        // The ringing alarms have left mang_alarm, so their points come from the map list.
                        if(Show_alarm.list_alarm_runing.size()>0){
                            // One Location is reused: each matching point overwrites its latitude
                            // and longitude before distanceTo.
                            Location location1=new Location(LocationManager.GPS_PROVIDER);
                            for(int i=0;i<Show_alarm.list_alarm_runing.size();i++){
                                for(class_alarm_main item: MapsActivity.alarm_list){
                                    if(item.id_mess.equals(Show_alarm.list_alarm_runing.get(i).id)){
                                        location1.setLatitude(item.vitri.latitude);
                                        location1.setLongitude(item.vitri.longitude);
                                        Show_alarm.list_alarm_runing.get(i).culy=Listen.this.location.distanceTo(location1);
                                    }
                                }
                            }
                            // Whenever the running list is non-empty, this needs
                            // Show_alarm.adapter_lv_running to be set.
                            Show_alarm.adapter_lv_running.notifyDataSetChanged();
                        }
                    }
                }
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {

            }

            @Override
            public void onProviderEnabled(String s) {
            }

            // Either provider switching off cancels every watched alarm. Active map entries turn
            // inactive, the list is emptied, gps is reset so a later add requests updates again,
            // and the service stops. Nothing happens when no alarm is pending.
            @Override
            public void onProviderDisabled(String s) {
                if(mang_alarm!=null){
                    if(mang_alarm.size()>0){
                        if(MapsActivity.alarm_list!=null){
                            if(MapsActivity.alarm_list.size()>0){
                                for(class_alarm_main item:MapsActivity.alarm_list){
                                    if(item.active){
                                        item.active=false;
                                    }
                                }
                            }
                        }
                        MapsActivity.adapter.notifyDataSetChanged();
                       mang_alarm.clear();
                       gps=true;
                        locationManager.removeUpdates(check_gps_listerner);
                        stopSelf();
                    }
                }
            }
        };
        // Polls once a second until at least one of the fine or coarse permissions is granted. It
        // then requests updates from both providers and drops any pending poll.
        runnable_check_permitgps=new Runnable() {
            @Override
            public void run() {
                if (ActivityCompat.checkSelfPermission(Listen.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(Listen.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    handler.postDelayed(runnable_check_permitgps,1000);
                }else{
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0, check_gps_listerner);
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500, 0, check_gps_listerner);
                    handler.removeCallbacks(runnable_check_permitgps);

                }
            }
        };
        // The immediate request needs both permissions. Otherwise polling starts, and it goes
        // ahead once either is granted, so with coarse alone updates begin about one second later.
        if (ActivityCompat.checkSelfPermission(Listen.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(Listen.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0, check_gps_listerner);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500, 0, check_gps_listerner);
        }else{
            handler.postDelayed(runnable_check_permitgps,1000);

        }
    }

    /**
     * Picks the newer of the two cached fixes, counting a missing fix as time 0. GPS wins only
     * when strictly newer: GPS at 5000 and network at 3000 returns GPS. On a tie or with no GPS
     * fix the network fix is returned, which is null when the network has none cached.
     */
    public Location getLastBestLocation() {
        if (ActivityCompat.checkSelfPermission(Listen.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.checkSelfPermission(Listen.this, Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        long GPSLocationTime = 0;
        Location locationGPS=locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if(locationGPS!=null){
            GPSLocationTime=locationGPS.getTime();
        }
        long NetLocationTime=0;

        Location locationNet=locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        if(null!=locationNet){
            NetLocationTime = locationNet.getTime();
        }

        if(0<GPSLocationTime-NetLocationTime){
            return locationGPS;
        }
        else{
            return locationNet;
        }
    }

    /**
     * The command is chosen by which extra is present, tested in the order stop, ma_alarm,
     * alarm_xoa, alarm_sua_1, alarm_sua_2, and the first match wins. START_NOT_STICKY means the
     * system does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the presence of "stop" matters, not its value. All map alarms turn inactive, the
        // list is emptied and updates end.
        if(intent.getStringExtra("stop")!=null){
            if(mang_alarm!=null){
                if(mang_alarm.size()>0){
                    if(MapsActivity.alarm_list!=null){
                        if(MapsActivity.alarm_list.size()>0){
                            for(class_alarm_main item:MapsActivity.alarm_list){
                                if(item.active){
                                    item.active=false;
                                }
                            }
                        }
                    }
                    MapsActivity.adapter.notifyDataSetChanged();
                    mang_alarm.clear();
                }
            }
            gps=true;
            locationManager.removeUpdates(check_gps_listerner);
            stopSelf();
        }else{
            // Adds an alarm. A missing lat or lon defaults to 0 and a missing culy to 10 m; uri
            // and kieu must be present, since both are dereferenced.
            if(intent.getStringExtra("ma_alarm")!=null){
                String id=intent.getStringExtra("ma_alarm");
                String name=intent.getStringExtra("name");
                Double lat=intent.getDoubleExtra("lat",0);
                Double lon=intent.getDoubleExtra("lon",0);
                int culy=intent.getIntExtra("culy",10);
                String uri=intent.getStringExtra("uri");
                String kieu=intent.getStringExtra("kieu");
                mang_alarm.add(new class_alarm_listen(name,id,new LatLng(lat,lon),culy,false,false,Uri.parse(uri),null,kieu));
                String kieu1="";
                if(kieu.equals("A")){
                    kieu1=">";
                }else{
                    kieu1="<";
                }
                // The first alarm gets no separator. Adding Work (B, 50) to "Home(> 200m)" gives
                // "Home(> 200m), Work(< 50m)".
                if(alarm_line.equals("")){
                    alarm_line+=name+"("+kieu1+" "+culy+"m)";
                }else{
                    alarm_line+=", "+name+"("+kieu1+" "+culy+"m)";
                }
                // Updates are requested only once per cycle of gps. Without permission, the
                // service broadcasts "show_show_dialog" and leaves gps false, so later adds do not
                // request again.
                if(gps){
                    gps=false;
                    if (ActivityCompat.checkSelfPermission(Listen.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(Listen.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        Intent intent1=new Intent("show_show_dialog");
                        sendBroadcast(intent1);
                    }else{
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0, check_gps_listerner);
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500, 0, check_gps_listerner);

                    }
                }
            }else if(intent.getStringArrayListExtra("alarm_xoa")!=null){
                // For each listed id, the scan runs from the end and stops at the first hit. A
                // duplicate id therefore loses one copy per listing.
                ArrayList<String> arrayList=intent.getStringArrayListExtra("alarm_xoa");
                alarm_line="";
                for(int i=0;i<arrayList.size();i++){
                    for(int j=mang_alarm.size()-1;j>=0;j--){
                        if(mang_alarm.get(j).id_mess.equals(arrayList.get(i))){
                            mang_alarm.remove(j);
                            break;
                        }
                    }
                }
                if(mang_alarm.size()>0){
                    for(int i=0;i<mang_alarm.size();i++){
                        String kieu="";
                        if(mang_alarm.get(i).kieu.equals("A")){
                            kieu=">";
                        }else{
                            kieu="<";
                        }

                        // Entries end in "), ", so trim and dropping the last character turn
                        // "Home(> 200m), Work(< 50m), " into "Home(> 200m), Work(< 50m)", in list
                        // order.
                        alarm_line+=mang_alarm.get(i).name_pos+"("+kieu+" "+mang_alarm.get(i).culy+"m), ";
                    }
                    alarm_line=alarm_line.trim();
                    if(!alarm_line.equals("")){
                        alarm_line=alarm_line.substring(0,alarm_line.length()-1);
                    }
                }else{
                    locationManager.removeUpdates(check_gps_listerner);
                    stopSelf();
                }
            }else if(intent.getStringExtra("alarm_sua_1")!=null){
                // Edits the matching alarm from the alarm_sua_* extras, with culy defaulting to 0,
                // and rebuilds alarm_line in list order. Because alarm_line is assigned inside the
                // loop, its last value covers every entry; an empty list leaves it unchanged.
                String id=intent.getStringExtra("alarm_sua_1");
                String alarm_line1="";
                for(int i=0;i<mang_alarm.size();i++){
                    if(mang_alarm.get(i).id_mess.equals(id)){
                        mang_alarm.get(i).culy=intent.getIntExtra("alarm_sua_culy",0);
                        mang_alarm.get(i).kieu=intent.getStringExtra("alarm_sua_kieu");
                        mang_alarm.get(i).name_pos=intent.getStringExtra("alarm_sua_name");
                        mang_alarm.get(i).uri=Uri.parse(intent.getStringExtra("alarm_sua_uri"));
                        String kieu1="";
                        if(intent.getStringExtra("alarm_sua_kieu").equals("A")){
                            kieu1=">";
                        }else{
                            kieu1="<";
                        }

                        if(alarm_line1.equals("")){
                            alarm_line1+=intent.getStringExtra("alarm_sua_name")+"("+kieu1+" "+intent.getIntExtra("alarm_sua_culy",0)+"m)";
                        }else{
                            alarm_line1+=", "+intent.getStringExtra("alarm_sua_name")+"("+kieu1+" "+intent.getIntExtra("alarm_sua_culy",0)+"m)";
                        }
                    }else{
                        String kieu1="";
                        if(mang_alarm.get(i).kieu.equals("A")){
                            kieu1=">";
                        }else{
                            kieu1="<";
                        }
                        if(alarm_line1.equals("")){
                            alarm_line1+=mang_alarm.get(i).name_pos+"("+kieu1+" "+mang_alarm.get(i).culy+"m)";
                        }else{
                            alarm_line1+=", "+mang_alarm.get(i).name_pos+"("+kieu1+" "+mang_alarm.get(i).culy+"m)";
                        }
                    }
                    alarm_line=alarm_line1;
                }
            }else if(intent.getStringExtra("alarm_sua_2")!=null){
                // Moves the matching alarm to a new point, with coordinates defaulting to 0. The
                // text does not show positions, so alarm_line stays as it is.
                String id=intent.getStringExtra("alarm_sua_2");
                for(int i=0;i<mang_alarm.size();i++){
                    if(mang_alarm.get(i).id_mess.equals(id)){
                        mang_alarm.get(i).vitri=new LatLng(intent.getDoubleExtra("alarm_sua_lat",0),intent.getDoubleExtra("alarm_sua_lon",0));
                        break;
                    }
                }
            }//nếu thay đổi vị trí alarm khi đang chạy

            // Every command except stop refreshes the notification. Tapping it opens MapsActivity
            // with its parent stack, using request code 12.
            Intent intent1=new Intent(this, MapsActivity.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(MapsActivity.class);
            intent1.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            stackBuilder.addNextIntent(intent1);
            PendingIntent pendingIntent=stackBuilder.getPendingIntent(12,PendingIntent.FLAG_IMMUTABLE);
            notifi_buider.setContentIntent(pendingIntent);
            notifi_buider.setSmallIcon(R.drawable.k2);
            notifi_buider.setAutoCancel(true);
            notifi_buider.setShowWhen(true);
            notifi_buider.setContentText(alarm_line);
            // Without channels there is no importance setting, so the default notification tone is
            // played by hand on each command. A failure is only printed.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
                try {
                    Uri nocification=RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone r=RingtoneManager.getRingtone(getApplicationContext(),nocification);
                    r.play();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        // Also runs for the stop branch, after stopSelf. Id 15 matches bao_canh and the off_ring
        // receiver, so every call replaces the one shown notification.
        startForeground(15,notifi_buider.build());
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * off_ring is unregistered only while show_alarm is true, because it is registered only then
     * and unregisterReceiver throws IllegalArgumentException for a receiver that is not
     * registered.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        locationManager.removeUpdates(check_gps_listerner);
        handler.removeCallbacks(runnable_check_permitgps);
        unregisterReceiver(receiver_alarm_running);
        unregisterReceiver(receiver_alarm_active);
        if(show_alarm){
            ringtoneAlarm.stop();
            v.cancel();
            unregisterReceiver(receiver_stop_ring);
        }

    }
    /**
     * Sounds a fired alarm using the name, stt and culy set just before the call. The first firing
     * also vibrates and opens Show_alarm; a later firing during the same ring only changes the
     * tone and the notification.
     */
    public void bao_canh(Uri uri,String time) {
        name1=name;
        stt1=stt;
        culy1=culy;
        // Already ringing: the tone is swapped and "more_alarm" tells the open screen about the
        // new alarm. The vibration from the first ring keeps going and no new activity starts.
        if(show_alarm){
            if(Listen.ringtoneAlarm!=null){
                if(Listen.ringtoneAlarm.isPlaying()){
                    Listen.ringtoneAlarm.stop();
                }
            }
            Listen.ringtoneAlarm=RingtoneManager.getRingtone(this,uri);
            Listen.ringtoneAlarm.play();
            Intent intent=new Intent("more_alarm");
            intent.putExtra("id",stt);
            intent.putExtra("name",name);
            intent.putExtra("culy",culy);
            sendBroadcast(intent);
            contentView2=new RemoteViews(getPackageName(),R.layout.layout_active_alarm);
            Intent intent1=new Intent(this, class_listen_tat_alarm.class);
            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent1.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The button in the ring layout opens class_listen_tat_alarm in a new, cleared task,
            // using request code 4.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 4, intent1, PendingIntent.FLAG_IMMUTABLE);
            contentView2.setTextViewText(R.id.txt_name,name);
            contentView2.setTextViewText(R.id.txt_time,time);
            contentView2.setOnClickPendingIntent(R.id.btn_tat_alarm,pendingIntent);
            // setCustomContentView exists from Android N on; older versions take the layout
            // through setContent.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                notifi_buider.setCustomContentView(contentView2);
            }else{
                notifi_buider.setContent(contentView2);
            }
            startForeground(15,notifi_buider.build());
        }else{
            show_alarm=true;
            Listen.ringtoneAlarm=RingtoneManager.getRingtone(this,uri);
            Listen.ringtoneAlarm.play();
            // Waits 0 ms, vibrates 500 ms, then pauses 1000 ms. Repeat index 0 loops the whole
            // pattern until v.cancel() in off_ring or onDestroy.
            long[] pattern = {0, 500, 1000};
            v.vibrate(pattern,0);
            contentView2=new RemoteViews(getPackageName(),R.layout.layout_active_alarm);
            Intent intent=new Intent(this, class_listen_tat_alarm.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 4, intent, PendingIntent.FLAG_IMMUTABLE);
            contentView2.setTextViewText(R.id.txt_name,name);
            contentView2.setTextViewText(R.id.txt_time,time);
            contentView2.setOnClickPendingIntent(R.id.btn_tat_alarm,pendingIntent);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                notifi_buider.setCustomContentView(contentView2);
            }else{
                notifi_buider.setContent(contentView2);
            }
            startForeground(15,notifi_buider.build());
            // Only the first firing of a ring opens Show_alarm.
            Intent intent1=new Intent(this,Show_alarm.class);
            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent1.putExtra("id",stt);
            intent1.putExtra("name",name);
            intent1.putExtra("culy",culy);
            startActivity(intent1);
        }
    }
    /**
     * Draws the name as a boxed label bitmap and adds it as a marker on MapsActivity.mMap, which
     * must already exist. The box is green when active is true and white otherwise.
     */
    public Marker marker2(LatLng vitri,String name,Boolean active){
        Paint paint=new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(50);
        Rect rect=new Rect();
        paint.getTextBounds(name,0,name.length(),rect);
        // The text bounds are padded by 50 px in each direction, 25 on each side: a 200 by 36 text
        // box gives a 250 by 86 bitmap.
        Bitmap bitmap=Bitmap.createBitmap(rect.width()+50,rect.height()+50, Bitmap.Config.ARGB_4444);
        Canvas canvas=new Canvas(bitmap);
        Paint paint1=new Paint();
        paint1.setStyle(Paint.Style.FILL);
        if(active){
            paint1.setColor(Color.GREEN);
        }else{
            paint1.setColor(Color.WHITE);
        }
        // Fills the box first, then strokes a 5 px black border over the same rectangle.
        canvas.drawRect(0,0,rect.width()+50,rect.height()+50,paint1);
        paint1.setStyle(Paint.Style.STROKE);
        paint1.setStrokeWidth(5);
        paint1.setColor(Color.BLACK);
        canvas.drawRect(0,0,rect.width()+50,rect.height()+50,paint1);
        // Text starts 25 px from the left with its baseline at y 65, which clears the top padding
        // for the 50 px text size.
        canvas.drawText(name,25,25+40,paint);

        // An anchor of (0.5, 2) centres the label horizontally and puts the point two bitmap
        // heights below its top edge, so the label floats one full height above the point.
        return MapsActivity.mMap.addMarker(new MarkerOptions().position(vitri).icon(BitmapDescriptorFactory.fromBitmap(bitmap)).anchor(0.5f,2f));
    }
}
