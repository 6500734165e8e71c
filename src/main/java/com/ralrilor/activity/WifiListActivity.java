/*
 * Fetches the list of Wi-Fi networks a device reports over a P2P session and lets the user choose
 * one to configure. onCreate reads the session, the currently connected SSID and mode flags from
 * the Intent; only when a session is given does it build the UI and start initData. initData
 * queries through JNI on a worker thread, parses the XML reply into wifiList and posts a message
 * to handler. handler runs on the main thread, dismisses the loading dialog, and either shows a
 * network error or binds ApWifiAdapter. Tapping a row or calling autoSet opens APWifiActivity with
 * the session, the chosen SSID and the flags forwarded.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrilor.application.JNI;
import com.ralrilor.application.MyApplication;
import com.ralrilor.bean.WifiItem;
import com.ralrilor.component.CheckOfflineReceiver;
import com.ralrilor.widget.LoadingDialog;
import com.solmezo.ralrilor.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WifiListActivity extends Activity {
	private ApWifiAdapter apAdapter;
	/**
	 * -1 means no session; onCreate then skips the UI and the network fetch.
	 */
	private int Session = -1;
	/**
	 * Name of the network the device is already on; used to tick its row and as the target of
	 * autoSet.
	 */
	private String SSID = "-1";
	/**
	 * Set by parseWifiXml when the reply contains SSID; if it stays false, initData appends SSID
	 * itself.
	 */
	private boolean addConnectSSID = false;
	private ArrayList<WifiItem> wifiList = new ArrayList<WifiItem>();
	private IntentFilter intentFilter;
	private CheckOfflineReceiver broadcastReceiver;
	private boolean sendNewBuff = false;
	/**
	 * setType is fixed at 2 and only forwarded to APWifiActivity.
	 */
	private int type, setType = 2;
	private LoadingDialog loadingDlg;
	private LinearLayout ll_back;
	private ListView mListView;
	private boolean isPermission = false;

	public static final int MSG_LOGIN_FAIL = 1;
	public static final int MSG_GET_WIFI_SUCCESS = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_ap_wifi_search);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				View decorView = getWindow().getDecorView();
				int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
				decorView.setSystemUiVisibility(option);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				getWindow().setStatusBarColor(Color.TRANSPARENT);
			} else {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			}

		}
		// 手机上状态栏的高度
		LayoutParams p = (LayoutParams) findViewById(R.id.LinearLayout_title).getLayoutParams();
		p.topMargin = MyApplication.getInstance().getStatusBarHeight();// 手机上状态栏的高度
		findViewById(R.id.LinearLayout_title).setLayoutParams(p);
		
		Intent intent = getIntent();
		type = intent.getIntExtra("type", -1);
		sendNewBuff = intent.getBooleanExtra("sendNewBuff", false);
		isPermission=getIntent().getBooleanExtra("isPermission", false);
		// Lock-screen and keep-on flags are added only when both isPermission is true and type is
		// 2.
		if(isPermission==true&&type==2){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		MyApplication.getInstance().addActivity(this);
		Session = intent.getIntExtra("Session", -1);
		SSID = intent.getStringExtra("connectSSID");
		Log.i("woan", "connectSSID" + SSID);
		if (Session != -1) {
			initUI();
			initData();
			MyApplication.getInstance().addActivity(this);
		}
	}

	private void initData() {
		showLoading("");
		new Thread() {
			public void run() {
				int i = 0;
				int len = 3;

				while (i < len) {
					// A null reply counts as a failed attempt and is retried; three null replies
					// end in MSG_LOGIN_FAIL.
					byte[] getWifiList = JNI.cmdFromP2P0(Session, 3, 88, "0", "0".length());
					if (getWifiList == null) {
						i++;
						continue;
					}

					String getWifiList58 = new String(getWifiList);
					Log.i("woan", "wifi列表字符串 " + getWifiList58);
					Log.i("woan", "wifi列表长度 " + getWordCountCode(getWifiList58, "UTF-8"));
					// Bare ampersands are escaped so the XML parser does not reject network names
					// that contain '&'.
					getWifiList58 = getWifiList58.replaceAll("&", "&amp;");
					int parseResult = parseWifiXml(getWifiList58);
					Log.i("woan", "parseResult " + parseResult);
					// When the current network is not in the scan, it is appended with RSSI 0,
					// which the adapter draws with the strongest icon.
					if (!addConnectSSID) {
						WifiItem wi = new WifiItem();
						wi.SSID = SSID;
						wi.RSSI = 0;
						wifiList.add(wi);
					}
					// parseWifiXml has only one return, which gives 0, so success is posted for
					// every non-null reply, even one that failed to parse.
					if (parseResult == 0) {
						handler.sendMessage(handler.obtainMessage(MSG_GET_WIFI_SUCCESS));
					}
					// The thread ends after the first non-null reply, without further retries.
					return;
				}
				handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
			};
		}.start();
	}

	/**
	 * Created in a field initializer while the activity is built on the main thread, so
	 * handleMessage runs there and may touch views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (loadingDlg != null) {
				loadingDlg.dismiss();
				loadingDlg = null;
			}

			switch (msg.what) {
			case MSG_LOGIN_FAIL:
				Toast.makeText(WifiListActivity.this, R.string.netErr, Toast.LENGTH_SHORT).show();
				break;
			case MSG_GET_WIFI_SUCCESS:
				Log.i("woan", "wifiList" + wifiList.size());
				// With an empty list no adapter is set and the list view stays blank.
				if (wifiList.size() != 0) {
					apAdapter = new ApWifiAdapter(WifiListActivity.this, wifiList);
					mListView.setAdapter(apAdapter);
					apAdapter.notifyDataSetChanged();
				}
				break;
			}
		}
	};

	/**
	 * Returns the byte length of str in the given encoding, e.g. "ab" in UTF-8 gives 2; an
	 * unsupported encoding name yields 0. Used here only for logging.
	 */
	public static int getWordCountCode(String str, String code) {
		int length = 0;
		try {
			length = str.getBytes(code).length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return length;
	}

	private void initUI() {
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		mListView = (ListView) findViewById(R.id.ap_wifi_search_listview);

		ll_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	protected void onResume() {
		super.onResume();
		intentFilter = new IntentFilter();
		intentFilter.addAction("com.ralrilor.broadcast.CHECK_OFFLINE");
		broadcastReceiver = new CheckOfflineReceiver();
		registerReceiver(broadcastReceiver, intentFilter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (broadcastReceiver != null) {
			unregisterReceiver(broadcastReceiver);
		}
	}

	private void showLoading(String msg) {
		if (!WifiListActivity.this.isFinishing()) {
			loadingDlg = new LoadingDialog(WifiListActivity.this, msg);
			loadingDlg.show();
			// Any key event on the dialog dismisses it; the fetch thread keeps running and handler
			// still delivers its result.
			loadingDlg.setOnKeyListener(new OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					loadingDlg.dismiss();
					return true;
				}
			});
		}
	}

	public void autoSet(View view) {
		Intent intent = new Intent(this, APWifiActivity.class);
		intent.putExtra("ssid", SSID);
		intent.putExtra("Session", Session);
		intent.putExtra("type", type);
		// autoSet true with the current SSID, whereas a row tap sends the tapped SSID with autoSet
		// false.
		intent.putExtra("autoSet", true);
		intent.putExtra("setType", setType);
		intent.putExtra("sendNewBuff", sendNewBuff);
		startActivity(intent);
	}

	/**
	 * Expects NET elements holding SSID and RSSI children and rebuilds wifiList from them,
	 * clearing it first; the return value is always 0.
	 */
	private int parseWifiXml(String result) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setIgnoringElementContentWhitespace(true);

			InputStream is = new ByteArrayInputStream(result.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is); // 得到xml文件的根节点
			Element root = document.getDocumentElement();
			// 得到根节点下的所有子节点
			wifiList.clear();
			Node note0, note;
			NodeList devlist = root.getElementsByTagName("NET"), list;
			int size = devlist.getLength();
			// 取出所有内容
			for (int i = 0, n; i < size; i++) {
				WifiItem wi = new WifiItem();
				note0 = devlist.item(i);

				list = note0.getChildNodes();
				n = list.getLength();

				String ssid;
				for (int j = 0; j < n; j++) {
					note = list.item(j);
					// Scanning a NET entry stops at the first child with no child node of its own,
					// so any fields after it are ignored.
					if (note.getFirstChild() == null)
						break;
					if ("SSID".equalsIgnoreCase(note.getNodeName())) {
						ssid = note.getFirstChild().getNodeValue();
						Log.i("wifilist", "wifi ssid" + ssid);
						if (!TextUtils.isEmpty(ssid)) {
							if (ssid.equals(SSID)) {
								addConnectSSID = true;
							}
							wi.SSID = ssid;
						} else {
							wi.SSID = "";
						}
					} else if ("RSSI".equalsIgnoreCase(note.getNodeName())) {
						// A non-numeric RSSI throws NumberFormatException, which the catch below
						// takes, ending the parse with the items added so far kept.
						wi.RSSI = Integer.parseInt(note.getFirstChild().getNodeValue());
					}
				}
				// Entries with an empty name are dropped, and among equal names only the first one
				// seen is kept.
				if (!TextUtils.isEmpty(wi.SSID) && !wifiList.contains(wi)) {
					boolean isAdd = false;
					// 同名wifi只保留先出现的那个
					for (WifiItem wt : wifiList) {
						if (wt.SSID.equals(wi.SSID)) {
							isAdd = true;
						}
					}
					if (isAdd == false) {
						wifiList.add(wi);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.i("woan", "解析WiFi列表异常" + e.getMessage());
		}
		return 0;
	}

	/**
	 * Holds the same list object as wifiList and binds one row per network.
	 */
	private class ApWifiAdapter extends BaseAdapter {
		private String desc = "";
		private Context context;
		private List<WifiItem> apList;
		LayoutInflater inflater = null;

		public ApWifiAdapter(Context context, List<WifiItem> aplist) {
			this.context = context;
			this.apList = aplist;
			if (context != null) {
				inflater = LayoutInflater.from(context);
			}
		}

		@Override
		public int getCount() {
			return apList == null ? 0 : apList.size();
		}

		@Override
		public Object getItem(int position) {
			return apList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// 下拉的时候view会重用
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_wifi, null);
				holder = new ViewHolder();
				holder.txtWifiName = (TextView) convertView.findViewById(R.id.txt_wifi_name);
				holder.mconfig = (ImageView) convertView.findViewById(R.id.txt_wifi_qiangdu);
				holder.wifi_select = (ImageView) convertView.findViewById(R.id.wifi_select);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			WifiItem scanResult = apList.get(position);// 每个wifi
			// A tick is shown only on the row whose name matches the connected SSID.
			if (scanResult.SSID.equals(SSID)) {
				holder.wifi_select.setVisibility(View.VISIBLE);
			} else {
				holder.wifi_select.setVisibility(View.INVISIBLE);
			}
			Log.i("woan", "scanResult.SSID" + scanResult.SSID);
			// Names longer than 20 characters are cut to their first 20 for display.
			if (scanResult.SSID.length() > 20) {
				holder.txtWifiName.setText(scanResult.SSID.substring(0, 20));
			} else {
				holder.txtWifiName.setText(scanResult.SSID);
			}
			// Bands: 0 to -50 uses png_wifi4, -51 to -70 png_wifi3, -71 to -80 png_wifi2, -81 to
			// -100 png_wifi1; anything else, including positive values, gets png_wifi0. For
			// example, -65 shows png_wifi3.
			int level = scanResult.RSSI;
			if (level <= 0 && level >= -50) {
				holder.mconfig.setImageResource(R.drawable.png_wifi4);
			} else if (level < -50 && level >= -70) {
				holder.mconfig.setImageResource(R.drawable.png_wifi3);
			} else if (level < -70 && level >= -80) {
				holder.mconfig.setImageResource(R.drawable.png_wifi2);
			} else if (level < -80 && level >= -100) {
				holder.mconfig.setImageResource(R.drawable.png_wifi1);
			} else {
				holder.mconfig.setImageResource(R.drawable.png_wifi0);
			}

			// The listener is set on every bind, so a recycled row always acts on its current
			// position.
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ViewHolder holder = (ViewHolder) v.getTag();
					// Tapping the network already in use only shows a toast and opens nothing.
					if (apList.get(position).SSID.equals(SSID)) {
						Toast.makeText(WifiListActivity.this, R.string.wifi_selected, Toast.LENGTH_SHORT).show();
					} else {
						Intent intent = new Intent(WifiListActivity.this, APWifiActivity.class);
						intent.putExtra("ssid", apList.get(position).SSID);
						intent.putExtra("Session", Session);
						intent.putExtra("type", type);
						intent.putExtra("autoSet", false);
						intent.putExtra("setType", setType);
						intent.putExtra("sendNewBuff", sendNewBuff);
						startActivity(intent);
					}
				}
			});
			return convertView;
		}

		/**
		 * Cached child views of one row, stored as the row's tag so a reused row skips
		 * findViewById.
		 */
		class ViewHolder {
			public ImageView mconfig;
			public TextView txtWifiName;
			private ImageView wifi_select;
		}
	}

}
