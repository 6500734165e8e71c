/*
 * Settings screen for message alert sound. Two image toggles switch voice and vibrate notices, one
 * row opens the system ringtone picker, and another opens the version screen. Each toggle's state
 * lives in a boolean field that onCreate loads from a shared preferences file and onClick writes
 * back to the same file on every tap, so the field and the stored value stay in step. The ringtone
 * path runs doPickRingtone, and the picker's answer arrives in onActivityResult, which stores the
 * chosen URI string under the key mCustomRingtone through saveData.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ralrilor.application.MyApplication;
import com.solmezo.ralrilor.R;

/**
 * 功能: 消息声音设置
 */
public class AppSettingActivity extends Activity implements View.OnClickListener {
	/**
	 * Request code that ties the picker launched in doPickRingtone to its result in
	 * onActivityResult.
	 */
	private static final int RINGTONE_PICKED = 1;
	private LinearLayout ll_back;
	private LinearLayout app_version_info;
	private LinearLayout set_push_ring;
	private ImageView back;
	private ImageView img_voice_switch;
	private ImageView img_vibrate_switch;
	/**
	 * Copy of the stored voiceNotice flag; onCreate sets it and onClick flips it.
	 */
	private boolean voiceNotice = false;
	/**
	 * Copy of the stored vibrateNotice flag, kept the same way as voiceNotice.
	 */
	private boolean vibrateNotice = false;
	/**
	 * URI string of the ringtone last picked in this instance, or null when nothing was picked or
	 * the pick was the default entry; it starts null for every new instance.
	 */
	private String mCustomRingtone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_setting);
		// On API 21 and up the layout extends under a transparent status bar. On API 19 and 20 the
		// status bar is made translucent instead. Below 19 the window is left unchanged.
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
		// Pushes the title bar down by the status bar height so it is not drawn under the bar that
		// the flags above made see-through.
		LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) findViewById(R.id.LinearLayout_title).getLayoutParams();
		p.topMargin = MyApplication.getInstance().getStatusBarHeight();
		findViewById(R.id.LinearLayout_title).setLayoutParams(p);

		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		set_push_ring = (LinearLayout) findViewById(R.id.set_push_ring);

		app_version_info = (LinearLayout) findViewById(R.id.app_version_info);

		img_voice_switch = (ImageView) findViewById(R.id.img_voice_switch);

		img_vibrate_switch = (ImageView) findViewById(R.id.img_vibrate_switch);
		img_voice_switch.setOnClickListener(this);
		img_vibrate_switch.setOnClickListener(this);
		set_push_ring.setOnClickListener(this);
		app_version_info.setOnClickListener(this);
		ll_back.setOnClickListener(this);
		MyApplication.getInstance().addActivity(this);
		// Both flags default to true when their key has never been written, so a fresh install
		// shows both switches on.
		SharedPreferences sharedPreferences = this.getSharedPreferences("sanzhonghuichuang", MODE_MULTI_PROCESS);
		voiceNotice = sharedPreferences.getBoolean("voiceNotice", true);
		if (voiceNotice==true) {
			img_voice_switch.setImageResource(R.drawable.switch_on);
		}else {
			img_voice_switch.setImageResource(R.drawable.switch_off);
		}
		vibrateNotice = sharedPreferences.getBoolean("vibrateNotice", true);
		if (vibrateNotice==true) {
			img_vibrate_switch.setImageResource(R.drawable.switch_on);
		}else {
			img_vibrate_switch.setImageResource(R.drawable.switch_off);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			finish();
			break;
		case R.id.img_voice_switch:
			if (!voiceNotice) {//如果关闭跳转到开
				voiceNotice = true;
				img_voice_switch.setImageResource(R.drawable.switch_on);
			}else {//开-->>关
				voiceNotice = false;
				img_voice_switch.setImageResource(R.drawable.switch_off);
			}
			// Each tap writes the new value at once with commit, which finishes writing before the
			// switch continues.
			SharedPreferences sharedPreferences = this.getSharedPreferences("sanzhonghuichuang", MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean("voiceNotice",voiceNotice);
			editor.commit();
			break;
		case R.id.img_vibrate_switch:
			if (!vibrateNotice) {
				vibrateNotice = true;
				img_vibrate_switch.setImageResource(R.drawable.switch_on);
			}else {
				vibrateNotice = false;
				img_vibrate_switch.setImageResource(R.drawable.switch_off);
			}
			SharedPreferences sharedPreferences1 = this.getSharedPreferences("sanzhonghuichuang", MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor1 = sharedPreferences1.edit();
			editor1.putBoolean("vibrateNotice",vibrateNotice);
			editor1.commit();
			break;
		case R.id.set_push_ring:
			doPickRingtone();
			break;
		case R.id.app_version_info:
			startActivity(new Intent(AppSettingActivity.this, AppVersionActivity.class));
			break;
		default:
			break;
		}
	}
	private void doPickRingtone() {
		final Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		// The picker lists ringtone-type sounds, shows the Default entry and hides the Silent
		// entry.
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
		Uri ringtoneUri;
		// Fallback preselection is the URI picked earlier in this instance, otherwise the system
		// default ringtone URI.
		if (mCustomRingtone != null) {
			ringtoneUri = Uri.parse(mCustomRingtone);
		} else {
			ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		}
		SharedPreferences sharedPreferences = this.getSharedPreferences("sanzhonghuichuang", MODE_APPEND);
		// The stored URI wins over the fallback unless it is empty or equals the literal string
		// R.raw.doorbell. When the key is absent, the default ringtone URI string is used, so the
		// picker opens on the default.
		String mUri = sharedPreferences.getString("mCustomRingtone", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString());
		if (!TextUtils.isEmpty(mUri) && !mUri.equals("R.raw.doorbell")) {
			Uri uri_temp = Uri.parse(mUri);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri_temp);
		} else {
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ringtoneUri);
		}
		Log.i("url","Launch");
		startActivityForResult(intent, RINGTONE_PICKED);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("url","requestCode: " + requestCode + "  ----resultCode:" + resultCode);
		// Any result other than a cancel is handled. A missing URI, or the Default entry as
		// recognised by RingtoneManager.isDefault, stores null instead of a URI.
		if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {
			case RINGTONE_PICKED:
				final Uri pickedUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				if (pickedUri != null && !RingtoneManager.isDefault(pickedUri)) {
					mCustomRingtone = pickedUri.toString();
				} else {
					mCustomRingtone = null;
				}
				saveData();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Writes mCustomRingtone under the key mCustomRingtone and confirms with a toast. Putting a
	 * null string removes the key, so the next doPickRingtone falls back to the default ringtone
	 * URI.
	 */
	private void saveData() {
		SharedPreferences sharedPreferences = this.getSharedPreferences("sanzhonghuichuang", MODE_APPEND);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("mCustomRingtone", mCustomRingtone);
		editor.commit();
		Toast.makeText(AppSettingActivity.this, getString(R.string.ring_success), Toast.LENGTH_SHORT).show();
	}
}
