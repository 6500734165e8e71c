/*
 * Screen that shows the app's version name with a V in front, under a title bar placed below the
 * status bar, and closes when the back row is tapped.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrilor.application.MyApplication;
import com.solmezo.ralrilor.R;

public class AppVersionActivity extends Activity {
	private LinearLayout ll_back;
	private ImageView back;
	private TextView versionName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_version);
		// Status bar handling matches the settings screen: the bar is transparent with the layout
		// drawn behind it on API 21 and up, and translucent on API 19 and 20.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				View decorView = getWindow().getDecorView();
				int option  = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
				decorView.setSystemUiVisibility(option );
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				getWindow().setStatusBarColor(Color.TRANSPARENT);
			} else {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			}
		}
		// Moves the title bar down by the status bar height so it clears the see-through bar.
		LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) findViewById(R.id.LinearLayout_title).getLayoutParams();
		p.topMargin = MyApplication.getInstance().getStatusBarHeight();
		findViewById(R.id.LinearLayout_title).setLayoutParams(p);
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		versionName = (TextView) findViewById(R.id.versionName);
		// A versionName of 1.2 shows as V1.2; if the package lookup fails, the text is just V.
		versionName.setText("V"+getVersionName());
		MyApplication.getInstance().addActivity(this);
	}
	/**
	 * Reads versionName from this package's own PackageInfo. When NameNotFoundException is thrown,
	 * it prints the stack trace and returns the empty string it started with.
	 */
	public String getVersionName(){
		PackageManager packageManager=getPackageManager();
		String versionName="";
		try {
			PackageInfo packageInfo=packageManager.getPackageInfo(getPackageName(), 0);
			versionName=packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}
}
