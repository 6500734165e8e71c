package com.ralrilor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ralrilor.application.MyApplication;
import com.solmezo.ralrilor.R;

/**
 * Tells the user to put the doorbell into access-point mode, then goes on to the Wi-Fi input
 * screen of AP pairing.
 */
public class SetWiFiNoticeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_wifi_notice);
		MyApplication.getInstance().addActivity(this);
		findViewById(R.id.wifi_notice_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SetWiFiNoticeActivity.this, ManagerWifiInputActivity.class));
				finish();
			}
		});
	}

	public void goBack(View v) {
		finish();
	}
}
