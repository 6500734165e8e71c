/*
 * Shows a manufacturer-specific guide for granting permissions and opens system settings on
 * request. onCreate sets up a transparent status-bar window, then picks a label and a picture by
 * device manufacturer. onQuickSet takes a View so it can serve as a click handler, and it launches
 * the settings screen that fits the Android version.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrilor.application.MyApplication;
import com.solmezo.ralrilor.R;

public class PermissionSetActivity extends Activity {

	public TextView name;
	public ImageView img;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_set_permission);

		// Lollipop and later draw the layout under a transparent status bar and KitKat uses a
		// translucent one; the title row below is then pushed down by the status bar height.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				View decorView = getWindow().getDecorView();
				int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
				decorView.setSystemUiVisibility(option);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				getWindow().setStatusBarColor(Color.TRANSPARENT);
			} else {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			}
		}

		LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) findViewById(R.id.LinearLayout_title).getLayoutParams();
		p.topMargin = MyApplication.getInstance().getStatusBarHeight();
		findViewById(R.id.LinearLayout_title).setLayoutParams(p);

        // Logs the model, manufacturer and release, then keeps the manufacturer string for the
        // match below.
        Log.i("url", "Product Model: " + Build.MODEL+","+ Build.MANUFACTURER +","+ Build.VERSION.RELEASE);
        String manufacturer = Build.MANUFACTURER;
        System.out.println(manufacturer);

		MyApplication.getInstance().addActivity(this);

		name = (TextView)findViewById(R.id.iphone_name);
		img = (ImageView)findViewById(R.id.img_permission_hauwei);
		
		// These are exact, case-sensitive comparisons against five manufacturer strings. A device
		// matching none of them keeps whatever text and image the layout defines, and so does one
		// that reports a known name in different letter case.
		if (manufacturer.equals("samsung")) {
			name.setText(getString(R.string.activity_permission_phone_samsung));
			img.setImageResource(R.drawable.permission_samsung);
		}else if (manufacturer.equals("Meizu")){
			name.setText(getString(R.string.activity_permission_phone_meizu));
			img.setImageResource(R.drawable.permission_meizu);
		}else if (manufacturer.equals("HUAWEI")){
			name.setText(getString(R.string.activity_permission_phone_huawei));
			img.setImageResource(R.drawable.permission_huawei);
		}else if (manufacturer.equals("LeMobile")){
			name.setText(getString(R.string.activity_permission_phone_lemobile));
			img.setImageResource(R.drawable.permission_lemobile);
		}else if (manufacturer.equals("OPPO")){
			name.setText(getString(R.string.activity_permission_phone_oppo));
			img.setImageResource(R.drawable.permission_oppo);
		}
	}


	public void goBack(View v) {
		finish();
	}

	public void onQuickSet(View v){
		//go setting interface
		int sdkVersion = Integer.valueOf(Build.VERSION.SDK);

		try {
			if (sdkVersion < Build.VERSION_CODES.M)//the same android 6.0
			{
				Intent intent = new Intent(Settings.ACTION_SETTINGS);
				startActivity(intent);
			} else {
				Uri packageURI = Uri.parse("package:" + getPackageName());
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
				startActivityForResult(intent,0);
			}
		}catch (Exception error){
			error.printStackTrace();
			Toast.makeText(this,getString(R.string.dialog_permission_disc_err),Toast.LENGTH_SHORT).show();
		}
	}
}
