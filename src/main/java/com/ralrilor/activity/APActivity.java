/*
 * Lists nearby Wi-Fi networks and hands the one the user picks to APWifiActivity. onCreate reads
 * the launch extras, shows a loading dialog and starts a worker thread. That thread scans, stores
 * the connected network's name in SSID, fills wifiList with one entry per name and posts
 * MSG_SUCCESS. The main-thread handler then closes the dialog and binds wifiList through
 * ApWifiAdapter. A row tap or autoSet starts APWifiActivity with the chosen or connected name plus
 * Session, type and setType, then finishes this activity.
 */
package com.ralrilor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrilor.application.MyApplication;
import com.ralrilor.widget.LoadingDialog;
import com.solmezo.ralrilor.R;

import java.util.ArrayList;
import java.util.List;

public class APActivity extends Activity {
	private ListView mListView;
	private LinearLayout ll_back;
	private LoadingDialog loadingDlg;
	private List<ScanResult> wifiList;
	private ApWifiAdapter apAdapter;
	private final static int MSG_SUCCESS = 1;
	private final static int MSG_FAIL = 2;
	private String SSID;
	private int Session = -1;
	private int setType = 1;
	private String devid;
	private int type;

	/**
	 * Runs on the main thread, so it is where the worker thread's results reach the views; each
	 * success builds a new adapter over the finished wifiList.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SUCCESS:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					loadingDlg = null;
				}
				if (wifiList != null) {
					apAdapter = new ApWifiAdapter(APActivity.this, wifiList);
					mListView.setAdapter(apAdapter);
					if (apAdapter != null) {
						apAdapter.notifyDataSetChanged();
					}

				}

				break;
			case MSG_FAIL:
				loadingDlg.dismiss();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Sends the connected network's name from the scan thread with autoSet true, where a row tap
	 * sends the tapped name with autoSet false; SSID is still null if the scan has not reached
	 * that step.
	 */
	public void autoSet(View vi) {
		Intent intent = new Intent(APActivity.this, APWifiActivity.class);
		intent.putExtra("ssid", SSID);
		intent.putExtra("Session", Session);
		intent.putExtra("type", type);
		intent.putExtra("setType", setType);
		intent.putExtra("autoSet", true);
		startActivity(intent);
		finish();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_ap_wifi_search);
		// Defaults to -1 when the extra is missing; only type 2 adds flags that turn the screen on
		// and show the activity over the lock screen.
		type = getIntent().getIntExtra("type", -1);
		if (type == 2) {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
							| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
							| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
							| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
							| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		}
		MyApplication.getInstance().addActivity(this);
		Session = getIntent().getIntExtra("Session", -1);
		init_ui();
		// The dialog must exist before the scan starts, because the handler dismisses whatever
		// loadingDlg holds when MSG_SUCCESS arrives.
		showLoading("");
		search_wifi();
	}

	private void showLoading(String msg) {
		loadingDlg = new LoadingDialog(APActivity.this, msg);
		loadingDlg.show();
		loadingDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Any key, back included, closes the dialog and is consumed by returning true, so
				// it does not leave the activity; nulling loadingDlg stops the handler from
				// dismissing it again.
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					loadingDlg = null;
				}
				return true;
			}
		});

	}

	private void init_ui() {
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		mListView = (ListView) findViewById(R.id.ap_wifi_search_listview);
		ll_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
	}

	private void search_wifi() {

		new Thread() {
			@SuppressLint("WifiManagerLeak")
			public void run() {

				WifiManager wiFiManager = (WifiManager) getApplicationContext()
						.getSystemService(WIFI_SERVICE);
				wifiList = new ArrayList<ScanResult>();
				// startScan only requests a scan; getScanResults returns the results already
				// available, so the list may come from an earlier scan.
				wiFiManager.startScan();
				List<ScanResult> scanWifiList = wiFiManager.getScanResults();
				WifiInfo currentWifiInfo = wiFiManager.getConnectionInfo();
				SSID = currentWifiInfo.getSSID();
				// Drops the first and last characters, which are the double quotes getSSID() puts
				// around a UTF-8 name, so "\"Home\"" becomes "Home" and can match ScanResult.SSID.
				// A name without them (not connected, or given in hex) is kept as it is.
				if (SSID.startsWith("\"") && SSID.endsWith("\""))
					SSID = SSID.substring(1, currentWifiInfo.getSSID().length() - 1);
				Log.i("woan", "当前已连接的wifi：" + SSID);
				// Keeps the first result for each non-empty name and drops later ones, so scan
				// order [Home at -40, Home at -70, Office] gives [Home at -40, Office]; results
				// with an empty name are skipped.
				if (scanWifiList.size() > 0) {
					for (int i = 0; i < scanWifiList.size(); i++) {
						ScanResult s = scanWifiList.get(i);
						if (s.SSID != null && !s.SSID.equals("")) {
							if (!wifiList.contains(s)) {
								if (wifiList.size() > 0) {
									boolean isAdd = false;
									for (int j = 0; j < wifiList.size(); j++) {
										ScanResult b = wifiList.get(j);
										if (b.SSID.equals(s.SSID)) {
											isAdd = true;
											break;
										}

									}
									if (isAdd == false) {
										wifiList.add(s);
									}
								} else {
									wifiList.add(s);
								}

							}
						}

					}
				}
				// Sent even when nothing was found, so the dialog still closes and an empty list
				// is shown.
				handler.sendMessage(handler.obtainMessage(MSG_SUCCESS));

			}
		}.start();

	}

	// 自定义的系统Wifi适配器
	private class ApWifiAdapter extends BaseAdapter {
		LayoutInflater inflater;
		private List<ScanResult> apList;
		private Context context = null;

		// 构造函数
		public ApWifiAdapter(Context context, List<ScanResult> aplist) {
			this.context = context;
			apList = aplist;

			if (context != null) {
				inflater = LayoutInflater.from(context);
			}
		}

		// 获取该适配器items的个数
		@Override
		public int getCount() {
			// A null list shows as zero rows.
			return apList == null ? 0 : apList.size();
		}

		// 获取给定条目的数据项
		@Override
		public Object getItem(int position) {
			return apList.get(position);
		}

		// 获取给定条目的数据ID，这里是其position
		@Override
		public long getItemId(int position) {
			return position;
		}

		// 获取View
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A row is inflated only when convertView is null; its views are cached in a
			// ViewHolder kept as the tag and reused on recycle.
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_wifi_list, null);
				holder = new ViewHolder();
				holder.txtWifiName = (TextView) convertView
						.findViewById(R.id.txt_wifi_name);
				holder.txtWifiDesc = (TextView) convertView
						.findViewById(R.id.txt_wifi_desc);
				holder.mconfig = (ImageView) convertView
						.findViewById(R.id.txt_wifi_qiangdu);
				holder.wifi_select = (ImageView) convertView
						.findViewById(R.id.wifi_select);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final ScanResult sr = apList.get(position);
			// Marks the row whose name equals the connected name after quote removal; INVISIBLE
			// keeps the row layout the same either way.
			if (sr.SSID.equals(SSID)) {
				holder.wifi_select.setVisibility(View.VISIBLE);
			} else {
				holder.wifi_select.setVisibility(View.INVISIBLE);
			}
			// Names over 20 characters show only their first 20.
			if (sr.SSID.length() > 20) {
				holder.txtWifiName.setText(sr.SSID.substring(0, 20));
			} else {
				holder.txtWifiName.setText(sr.SSID);
			}
			String desc_ori = apList.get(position).capabilities;
			String desc = "";
			// Tests the upper-cased capabilities, so "[WPA-PSK-CCMP][WPA2-PSK-CCMP][ESS]" gives
			// WPA/WPA2, while "WPA2-PSK" does not contain "WPA-PSK", so WPA2 alone gives WPA2;
			// other security types leave the description blank.
			if (desc_ori.toUpperCase().contains("WPA-PSK")
					&& desc_ori.toUpperCase().contains("WPA2-PSK")) {

				desc = "WPA/WPA2";

			} else if (desc_ori.toUpperCase().contains("WPA-PSK")) {

				desc = "WPA";

			} else if (desc_ori.toUpperCase().contains("WPA2-PSK")) {

				desc = "WPA2";
			}
			if (TextUtils.isEmpty(desc)) {
				desc = "";
			} else {

				desc = getString(R.string.get_through) + desc
						+ getString(R.string.protect);

			}
			holder.txtWifiDesc.setText(desc);
			// Bands in dBm: -65 fails the first test, passes the second and shows png_wifi3; a
			// level above 0 or below -100 gets png_wifi0.
			if (sr.level <= 0 && sr.level >= -50) {
				holder.mconfig.setImageResource(R.drawable.png_wifi4);

			} else if (sr.level < -50 && sr.level >= -70) {
				holder.mconfig.setImageResource(R.drawable.png_wifi3);

			} else if (sr.level < -70 && sr.level >= -80) {
				holder.mconfig.setImageResource(R.drawable.png_wifi2);

			} else if (sr.level < -80 && sr.level >= -100) {
				holder.mconfig.setImageResource(R.drawable.png_wifi1);

			} else {
				holder.mconfig.setImageResource(R.drawable.png_wifi0);
			}
			// Set on every call because a recycled row may still carry a listener bound to an
			// earlier position.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(APActivity.this,
							APWifiActivity.class);
					intent.putExtra("ssid", apList.get(position).SSID);
					intent.putExtra("Session", Session);
					intent.putExtra("type", type);
					intent.putExtra("autoSet", false);
					intent.putExtra("setType", setType);
					startActivity(intent);
					finish();

				}
			});

			return convertView;

		}

		class ViewHolder {
			public TextView txtWifiName;
			public TextView txtWifiDesc;
			public ImageView mconfig;
			private ImageView wifi_select;
		}

	}
}
