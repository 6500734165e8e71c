/*
 * Alert screen that reports a device's low battery level from intent extras. It wakes the device
 * and shows over the lock screen, vibrates once for 200 ms, and closes when the confirm text is
 * tapped.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.solmezo.ralrilor.R;

public class AltDlgLowBatteryInfoActivity extends Activity {
	private TextView mtextview;
	private TextView sure;
	/**
	 * Static, so these values outlive the activity and each new launch overwrites them.
	 */
	private static String  devName = null;
	private static String devID = null;
	private static String devBattery = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alt_dlg_low_battery_info);
		mtextview = (TextView) findViewById(R.id.dialog_text);
		sure = (TextView) findViewById(R.id.altdlgrequestshare_txv_sure);
		
		//使屏幕锁定时自动点亮屏幕
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		sure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AltDlgLowBatteryInfoActivity.this.finish();
			}
		});
		Intent intent = getIntent();
		// Requires extras carrying DevName, DevID and devBattery; getExtras() is null for an
		// intent with none.
		Bundle bundle = intent.getExtras();
		
		devName = bundle.getString("DevName");
		devID = bundle.getString("DevID");
		devBattery = bundle.getString("devBattery");
		// The device id and battery value are joined between three localized labels, for example
		// "label:id,label" + value + ", " + hint.
		String text = getString(R.string.device) + ":" + devID + "," + getString(R.string.now_battery) + devBattery + ", "+getString(R.string.battery_charge);
		mtextview.setText(text);
		vibrate();
	}
	private void vibrate() { 
        Vibrator vibrator =  (Vibrator) getSystemService(VIBRATOR_SERVICE); 
        vibrator.vibrate( 200 ); 
   } 
}
