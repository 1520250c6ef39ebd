/*
 * Full-screen list of alarms that are currently ringing. It is opened with the first alarm's id,
 * name and culy as intent extras, and later alarms arrive through the "more_alarm" broadcast and
 * are appended. Either the off button or an "off_ring_show_alamr" broadcast empties the list and
 * closes the screen. The static list is the same object the adapter displays, so changes appear
 * after notifyDataSetChanged. On a real destroy the screen broadcasts "off_ring" and
 * "check_service".
 */
package com.syvedex.location_alarm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class Show_alarm extends Activity {
    ListView lv;
    static adapter_lv_running adapter_lv_running;
    Button btn;
    /**
     * Static, and replaced with a new list on every onCreate but one that follows a configuration
     * change.
     */
    static ArrayList<class_alarm_running> list_alarm_runing;
    String id,name;
    float culy;
    BroadcastReceiver receiver_stop_ring,more_alarm;
    TextView txt;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_show_alarm);
        lv=findViewById(R.id.lv_list_alarm_runing);
        // After a rotation the saved state is non-null and the static list survives, so alarms
        // added before the rotation stay on screen.
        if(savedInstanceState==null||list_alarm_runing==null)
            list_alarm_runing=new ArrayList<>();
        final Intent intent_=getIntent();
        id=intent_.getStringExtra("id");
        name=intent_.getStringExtra("name");
        // A missing culy extra reads as 0.
        culy=intent_.getFloatExtra("culy",0);
        // The launching alarm is added only to an empty list, so a recreated screen does not show
        // it twice.
        if(list_alarm_runing.isEmpty())
            list_alarm_runing.add(new class_alarm_running(id,name,culy));

        // The adapter is given this exact list, not a copy, so the receivers' clear and add calls
        // change what it shows.
        adapter_lv_running=new adapter_lv_running(this,R.layout.layout_line_lv_alarm_running,list_alarm_runing);
        lv.setAdapter(adapter_lv_running);
        btn=findViewById(R.id.btn_off_alarm);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ring-stop broadcast and finish follow; onDestroy then sends "off_ring" again
                // along with "check_service".
                list_alarm_runing.clear();
                Intent intent=new Intent("off_ring");
                sendBroadcast(intent);
                finish();
            }
        });
        receiver_stop_ring=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // No adapter refresh is needed, because the screen closes right away.
                list_alarm_runing.clear();
                finish();
            }
        };
        more_alarm=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String id=intent.getStringExtra("id");
                String name=intent.getStringExtra("name");
                float culy=intent.getFloatExtra("culy",0);
                // Each broadcast adds a row, even when its id is already in the list.
                list_alarm_runing.add(new class_alarm_running(id,name,culy));
                adapter_lv_running.notifyDataSetChanged();
            }
        };
        // Both receivers are registered here and unregistered in onDestroy, and the two places
        // must stay paired.
        registerReceiver(receiver_stop_ring,new IntentFilter("off_ring_show_alamr"));
        registerReceiver(more_alarm,new IntentFilter("more_alarm"));
    }
    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver_stop_ring);
        unregisterReceiver(more_alarm);
        // Sent on every destroy but a configuration change's, so the ring stops and the service is
        // rechecked even when the screen closes without the button.
        if(!isChangingConfigurations()){
            sendBroadcast(new Intent("off_ring"));
            sendBroadcast(new Intent("check_service"));
        }
        super.onDestroy();
    }
}
