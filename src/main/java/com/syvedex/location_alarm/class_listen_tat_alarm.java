/*
 * Activity with no screen that, when started, sends the "off_ring" and "off_ring_show_alamr"
 * broadcasts and then finishes at once.
 */
package com.syvedex.location_alarm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class class_listen_tat_alarm extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent i=new Intent("off_ring");
		this.sendBroadcast(i);

		i=new Intent("off_ring_show_alamr");
		this.sendBroadcast(i);

		this.finish();
	}
}
