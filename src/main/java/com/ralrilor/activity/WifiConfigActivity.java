/*
 * Lets the user send the current Wi‑Fi name and password to a device, wait for the device to
 * answer, and then register it with the server. A 2‑second timer drives UIUpdate, which tracks
 * Wi‑Fi state and sets the static mRunningFlag. The start button launches a send thread that
 * repeats ConfigMulticast.startConfig and a receive thread that waits on a UDP multicast socket.
 * Both threads run only while mRunningFlag is true. Once a reply is recognised, the receive thread
 * reports the time zone, checks Config.woanDeviceList and asks the handler for a password dialog;
 * addDevice and getDeviceList then call JNI.getString on worker threads. All worker results come
 * back to the UI as message codes handled by the single handler.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrilor.application.Config;
import com.ralrilor.application.JNI;
import com.ralrilor.application.MyApplication;
import com.ralrilor.application.WoanDevice;
import com.ralrilor.db.DeviceListDatabaseHelper;
import com.ralrilor.db.DeviceListDatabaseManager;
import com.ralrilor.util.ConfigMulticast;
import com.ralrilor.util.MyNetManager;
import com.ralrilor.widget.LoadingDialog;
import com.solmezo.ralrilor.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WifiConfigActivity extends Activity {
	private EditText ssidEdit;
	private EditText pwdEdit;
	private Button startbtn;
	private TextView mWifiState;
	private Thread mTimeThread;
	private Thread mUiThread;
	/**
	 * Static, so it is shared by the click listener, UIUpdate and the timeout branch of the
	 * handler; it holds the quote‑stripped name of the current network or whatever the user typed.
	 */
	private static String SSID = null;
	private static String PWD = null;
	/**
	 * Size of the one receive buffer that every receiveData call zeroes and reuses.
	 */
	private final int BUFFER_SIZE = 40000;
	/**
	 * UDP port the receive thread binds its MulticastSocket to.
	 */
	private final int LOCAL_PORT = 6830;
	/**
	 * Period in milliseconds of the status timer started in initData.
	 */
	private final int CFG_TICK_TIME = 2000;// 2s
	private final int TIMEOUT = 10 * 1000;
	/**
	 * mTimer/mTimerTask form the repeating status poll; mTimer2/mTimerTask2 form the one‑shot
	 * configuration timeout.
	 */
	private Timer mTimer = null;
	private TimerTask mTimerTask = null;
	private Timer mTimer2 = null;
	private TimerTask mTimerTask2 = null;
	private long exitTime = 0;
	private MulticastSocket mSocket = null;
	private byte[] mReceiveDataBuf;
	private DatagramPacket mCfgBroadcastPacket;
	private InetAddress mGroupAddress;
	/**
	 * Passed unchanged into ConfigMulticast; nothing in this class assigns them, so they carry
	 * int's default of 0.
	 */
	private static int TwoSet;
	private static int ThreeSet;
	private static int FourSet;
	private InetAddress iaddress = null;
	private Thread mBroadcastRecvThread = null;
	private Thread mBroadcastSendThread = null;
	private LoadingDialog loadingDlg = null;
	/**
	 * Set while the Wi‑Fi hint dialog is up, so the 2‑second poll opens only one dialog at a time.
	 */
	private boolean isShow = false;
	private AlertDialog mDialog = null;
	private AlertDialog mDialog2;
	public MyNetManager mNetManager;
	public static DeviceListDatabaseHelper dbHelper;
	/**
	 * Loaded from preferences in getDeviceList and incremented and saved after a successful list
	 * fetch; it numbers the local names of new devices.
	 */
	private int deviceCount = 0;
	private Context mContext;
	ConfigMulticast mConfig;

	public static final int MSG_LOGIN_FAIL = 3;
	public static final int MSG_SET_FAIL = 4;
	private static final int MSG_TIME_OUT = 1;
	private static final int MSG_SHOW_DIALOG = 10;
	public static final int MSG_SET_SUCCESS = 5;
	private static final int MSG_RECV_SUCCESS = 2;
	private static final int MSG_ADD_SUCCESS = 6;
	private static final int MSG_ADD_ERR = 7;
	private static final int MSG_LOGIN_SUCCESS = 12;
	private static final int MSG_ADD_PWD_ERR = 8;
	private static final int MSG_ADD_ALREADY = 9;
	private static final int MSG_DEVICE_EXIST = 11;
	private static final int UPDATE_TEXT = 0;
	private static final int MSG_TMS_ERR = 13;
	private static final int MSG_IMEI_ERR = 14;
	/**
	 * Full text of the device's second reply; the MSG_SHOW_DIALOG branch reads it on the UI thread
	 * after the receive thread stores it.
	 */
	private String receID;
//--------------------判断设备是否已添加--------------------------
	private String devID;
	private String check;
	/**
	 * Static loop flag for the send and receive runnables; UIUpdate also rewrites it on every
	 * tick, true when Wi‑Fi is connected and false otherwise.
	 */
	private static Boolean mRunningFlag = false;
	private String password;
	/**
	 * Created while the activity is constructed on the main thread, so every branch below runs
	 * there; timers and worker threads only post message codes to it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_TIME_OUT:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				// Reached from the 100‑second one‑shot timer; both threads are interrupted before
				// the flag is cleared because stopThread only acts while the flag is still true.
				SSID = ssidEdit.getText().toString();
				if (SSID != null) {
					stopThread(mBroadcastSendThread);
					stopThread(mBroadcastRecvThread);
					mRunningFlag = false;
				}
				Toast.makeText(WifiConfigActivity.this,
						getString(R.string.apwifipwd_xml_timeout),
						Toast.LENGTH_SHORT).show();
				finish();
				break;
			// Only the loading dialog closes here; the activity stays open while the receive
			// thread waits for the device ID.
			case MSG_RECV_SUCCESS:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				Toast.makeText(WifiConfigActivity.this,
						getString(R.string.apwifipwd_xml_success),
						Toast.LENGTH_SHORT).show();
				break;
			case MSG_LOGIN_FAIL: {// 登录失败
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				Toast.makeText(WifiConfigActivity.this, R.string.netErr,
						Toast.LENGTH_SHORT).show();
				break;
			}
			case MSG_SET_FAIL: {// 设置秘钥失败
				Toast.makeText(WifiConfigActivity.this,
						R.string.securitysetting_setERR, Toast.LENGTH_SHORT)
						.show();
				break;
			}
			case MSG_SET_SUCCESS: { // 设置秘钥成功
				Toast.makeText(WifiConfigActivity.this,
						R.string.securitysetting_setOK, Toast.LENGTH_SHORT)
						.show();
				finish();
				break;
			}
			// The server accepted the device; getDeviceList then posts either MSG_LOGIN_SUCCESS or
			// MSG_LOGIN_FAIL.
			case MSG_ADD_SUCCESS:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				getDeviceList();

				break;
			case MSG_ADD_ERR:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				Toast.makeText(WifiConfigActivity.this, R.string.add_err,
						Toast.LENGTH_SHORT).show();
				WifiConfigActivity.this.finish();
				break;
			case MSG_DEVICE_EXIST:
				// ------------------跳到menu----------------
				Toast.makeText(WifiConfigActivity.this, R.string.device_exist_already, Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(WifiConfigActivity.this, HomeActivity.class);
				startActivity(intent);
				finish();
				break;
			case MSG_ADD_ALREADY:
				Toast.makeText(WifiConfigActivity.this,
						R.string.send_requestErr, Toast.LENGTH_SHORT).show();
				finish();
				break;
			case MSG_LOGIN_SUCCESS:
				Toast.makeText(WifiConfigActivity.this,
						R.string.device_add, Toast.LENGTH_SHORT)
						.show();
				// getDeviceList loaded deviceCount from preferences before posting this message,
				// so the saved value is the stored count plus one.
				deviceCount++;
				SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putInt("deviceCount", deviceCount);
				editor.commit();
				//------------------------跳到menu----------------------
				Intent intent2 =  new Intent(WifiConfigActivity.this, HomeActivity.class);
				startActivity(intent2);
				finish();
				break;
			case MSG_ADD_PWD_ERR:
				Toast.makeText(WifiConfigActivity.this,
						R.string.add_pwd_error, Toast.LENGTH_SHORT).show();
				break;
			// The raw reply text, not the trimmed devID, becomes the ID shown in the dialog and
			// later sent by addDevice.
			case MSG_SHOW_DIALOG:
				dialog(receID);
				break;
			case MSG_TMS_ERR:
				Toast.makeText(WifiConfigActivity.this, R.string.init_err, Toast.LENGTH_SHORT).show();
				finish();
				break;
			case MSG_IMEI_ERR:
				Toast.makeText(WifiConfigActivity.this, R.string.dialog_permission_hint, Toast.LENGTH_SHORT).show();
				finish();
				break;
			case UPDATE_TEXT:
				UIUpdate();
				break;
			}
		}
	};

	/**
	 * Runs every 2 seconds on the main thread through UPDATE_TEXT. It closes the hint dialog once
	 * Wi‑Fi connects and opens it once when Wi‑Fi is off. It also refreshes the status label and
	 * SSID field and sets mRunningFlag from the connection state.
	 */
	private void UIUpdate() {
		if (isWifiConnected(this) && mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
			isShow = false;
		}
		if (!isWifiConnected(this) && isShow == false) {// 没有打开WIFI
			isShow = true;
			wifiHint();
		}
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (!mWifi.isConnected()) {
			mWifiState.setText(getString(R.string.apwifipwd_xml_uncon_wifi));

			mRunningFlag = false;
		} else {
			WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(
					Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			mWifiState.setText(getString(R.string.apwifipwd_xml_con_wifi));

			// getSSID returns a UTF‑8 name wrapped in double quotes; the substring drops the first
			// and last characters, so "\"Home\"" becomes Home.
			if (!WifiManager.UNKNOWN_SSID.equals(wifiInfo.getSSID())) {// without location access the system gives no name
				SSID = wifiInfo.getSSID();
				SSID = SSID.substring(1, wifiInfo.getSSID().length() - 1);

				ssidEdit.setText(SSID);
				ssidEdit.setTextSize(16);
			}

			mRunningFlag = true;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_wifi_config);
		// On Lollipop and later, the layout is drawn under a transparent status bar; on KitKat,
		// the status bar is made translucent instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				int option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
				getWindow().getDecorView().setSystemUiVisibility(option);
				getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				getWindow().setStatusBarColor(Color.TRANSPARENT);// 设置颜色
			} else {// kitkat 4.4以上
				getWindow()
						.addFlags(
								WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			}
		}
		// Because content now starts under the status bar, the title row is pushed down by the
		// status bar height.
		LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) findViewById(
				R.id.LinearLayout_title).getLayoutParams();
		p.topMargin = MyApplication.getInstance().getStatusBarHeight();
		findViewById(R.id.LinearLayout_title).setLayoutParams(p);
		initView();
		initData();
		MyApplication.getInstance().addActivity(this);
	}

	// wifi提示
	private void wifiHint() {
		// Skips showing a dialog on an activity that is already finishing.
		if (!isFinishing()) {
			mDialog = new AlertDialog.Builder(this).create();
			mDialog.show();
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.getWindow().setContentView(R.layout.dialog_wifi_hint);
			// isShow is reset before the system Wi‑Fi settings open, so a later tick can show the
			// hint again if Wi‑Fi is still off.
			mDialog.getWindow().findViewById(R.id.login_txv_set).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							mDialog.dismiss();
							isShow = false;
							try {
								Intent intent = new Intent(
										Settings.ACTION_WIFI_SETTINGS);
								startActivityForResult(intent, 0);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
			mDialog.getWindow().findViewById(R.id.login_txv_cancel).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							mDialog.dismiss();
							finish();
						}
					});
			// Every key event, back included, closes the dialog and is consumed, so the activity
			// stays open.
			mDialog.setOnKeyListener(new OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					mDialog.dismiss();
					isShow = false;
					return true;
				}
			});
		}
	}

	private void initView() {
		mNetManager = MyNetManager.getInstance();
		ssidEdit = (EditText) findViewById(R.id.ssid_edit);
		pwdEdit = (EditText) findViewById(R.id.pwd_edit);
		WifiManager wifiManager = (WifiManager) getApplicationContext()
				.getSystemService(WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		startbtn = (Button) findViewById(R.id.confg_btn);
		mWifiState = (TextView) findViewById(R.id.my_netstate);
		setProgressBarIndeterminateVisibility(true);

		// check WIFI
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (!mWifi.isConnected()) {
			mWifiState.setText(getString(R.string.apwifipwd_xml_uncon_wifi));
		} else {
			mWifiState.setText(getString(R.string.apwifipwd_xml_con_wifi));
			if (!WifiManager.UNKNOWN_SSID.equals(wifiInfo.getSSID())) {// without location access the system gives no name
				SSID = wifiInfo.getSSID();
				SSID = SSID.substring(1, wifiInfo.getSSID().length() - 1);
				ssidEdit.setText(SSID);
				ssidEdit.setTextSize(16);
			}
		}

		// On each press, the stored server IP and the typed password are combined into PWD, then
		// configuration starts only if Wi‑Fi is connected.
		startbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
				String tms_ip = sharedPreferences.getString("TMS_IP", null);
				String Hip = "";
				if(tms_ip != null){
					String[] ips = tms_ip.split("\\.");
					for (int i = 0; i < ips.length; i++) {
						int temp= Integer.parseInt(ips[i]);
						if (temp < 16) {
							Hip += "0" + Integer.toHexString(temp);
						} else {
							Hip += Integer.toHexString(temp);
						}
					}
				}
				SSID = ssidEdit.getText().toString();
				PWD = pwdEdit.getText().toString();
				Log.i("woan", "Hip= "+Hip);
				if (TextUtils.isEmpty(PWD)) {
					PWD = "0";
				}
				PWD = Hip + PWD;
				ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (!mWifi.isConnected()) {
					mWifiState.setText(getString(R.string.apwifipwd_xml_uncon_wifi));
				} else {
					mWifiState.setText(getString(R.string.apwifipwd_xml_con_wifi));
					mConfig = new ConfigMulticast(SSID, PWD, TwoSet, ThreeSet, FourSet);
					mRunningFlag = true;
					// A short helper thread waits 200 ms and starts each worker only if its field
					// is still null, so repeated presses do not start duplicates.
					Thread startthread = new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							if (mBroadcastSendThread == null) {
								mBroadcastSendThread = new Thread(mCfgBroadcastSendRunnable);
								mBroadcastSendThread.start();
							}
							if (mBroadcastRecvThread == null) {
								mBroadcastRecvThread = new Thread(mCfgBroadcastRecvRunnable);
								mBroadcastRecvThread.start();
							}
						}
					});
					startthread.start();
					// showLoading also arms the 100‑second timeout.
					showLoading(getString(R.string.apwifipwd_xml_configing));
				}
			}

		});
		// Allocated once here and reused by every receiveData call.
		mReceiveDataBuf = new byte[BUFFER_SIZE];
		mGroupAddress = null;
		mCfgBroadcastPacket = null;
	}

	/**
	 * Any key on the loading dialog cancels configuration: both threads are interrupted, the flag
	 * is cleared, the timeout is cancelled and the activity closes.
	 */
	private void showLoading(String msg) {// 开启动画
		loadingDlg = new LoadingDialog(this, msg);
		loadingDlg.show();
		loadingDlg.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				loadingDlg.dismiss();
				stopThread(mBroadcastSendThread);
				stopThread(mBroadcastRecvThread);
				mRunningFlag = false;
				stopTimer();
				finish();
				return true;
			}
		});
		startTimer();
	}

	/**
	 * A cancelled java.util.Timer cannot be scheduled again, so stopTimer discards the old pair
	 * and fresh ones are built. The task fires once after 100 × 1000 ms = 100 s.
	 */
	private void startTimer() {
		stopTimer();
		if (mTimer2 == null) {
			mTimer2 = new Timer();
		}
		if (mTimerTask2 == null) {
			mTimerTask2 = new TimerTask() {
				@Override
				public void run() {
					handler.sendMessage(handler.obtainMessage(MSG_TIME_OUT));
				}
			};
		}
		if (mTimer2 != null && mTimerTask2 != null) {
			mTimer2.schedule(mTimerTask2, 100 * 1000);
		}
	}

	/**
	 * Nulling the fields lets startTimer detect that it must create new instances.
	 */
	private void stopTimer() {
		if (mTimer2 != null) {
			mTimer2.cancel();
			mTimer2 = null;
		}
		if (mTimerTask2 != null) {
			mTimerTask2.cancel();
			mTimerTask2 = null;
		}
	}

	private void stopUpdateTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
	}

	/**
	 * The first UPDATE_TEXT is posted after 1 s, then one every CFG_TICK_TIME (2 s) until
	 * stopUpdateTimer.
	 */
	private void initData() {
		mTimer = new Timer();
		mTimerTask = new TimerTask() {
			@Override
			public void run() {
				handler.sendEmptyMessage(UPDATE_TEXT);
			}
		};
		mTimer.schedule(mTimerTask, 1000, CFG_TICK_TIME);
	}

	//monitor network
	public static boolean isWifiConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetworkInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifiNetworkInfo.isConnected();
	}

	public void goBack(View view) {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both timers are cancelled so neither can post to the handler of a destroyed activity.
		stopTimer();
		stopUpdateTimer();
		mRunningFlag = false;
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
		if (mDialog2 != null) {
			mDialog2.dismiss();
			mDialog2 = null;
		}
		if (loadingDlg != null) {
			loadingDlg.dismiss();
			loadingDlg = null;
		}
		// closing the port ends a receive the receive thread still waits in
		if (mSocket != null) {
			mSocket.close();
		}
	}

	/**
	 * Interrupts only while mRunningFlag is true, so callers clear the flag after calling this,
	 * never before.
	 */
	public void stopThread(Thread thread) {
		if (mRunningFlag == true) {
			if (thread != null) {
				if (thread.isAlive()) {
					thread.interrupt();
					Log.i("url", "thread.interrupt()");
				}
			}
		}
	}

	/**
	 * Calls mConfig.startConfig about every 100 ms while the flag is set. An interrupt during the
	 * sleep is caught, and the loop then rechecks the flag.
	 */
	private Runnable mCfgBroadcastSendRunnable = new Runnable() {
		@Override
		public void run() {
			while (mRunningFlag) {
				try {
					Thread.sleep(100);
					mConfig.startConfig();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};

	private Runnable mUiRunnable = new Runnable() {
		@Override
		public void run() {
			ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			while (true) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Lazily opens the socket on LOCAL_PORT and joins the group given by InetAddress.getLocalHost;
	 * if that fails, mSocket may stay null, and receiveData then returns null on every call.
	 */
	private Runnable mCfgBroadcastRecvRunnable = new Runnable() {
		@Override
		public void run() {
			if(mSocket == null){
				try {
					iaddress = InetAddress.getLocalHost();
					mSocket = new MulticastSocket(LOCAL_PORT);
					mSocket.joinGroup(iaddress);
				} catch (UnknownHostException e1) {
					e1.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			while(true){
				if(mRunningFlag != true){
					break ;
				} 
				// Blocks until a datagram arrives; null means an I/O error, a closed socket or an
				// empty packet, and the loop simply tries again.
				byte[] result = receiveData();
				if (result != null) {
					Log.i("woan", "recvData.getLength()" + result.length);
					// Packets shorter than the 9‑byte header are skipped; longer ones have their
					// first 20 bytes logged.
					if (result.length < 9) {
						continue;
					} else {
						 for(int j = 0; j < result.length && j< 20; j++){
						 Log.i("woan", "recvData " + j +" "+ result[j]);
						 }
					}
					// Only a packet whose first nine bytes match this fixed header counts as the
					// device's acknowledgement. It stops the timeout, ends the send loop and then
					// allows up to 30 more receives for the ID.
					if (result[0] == 6 && result[1] ==100 && result[2] == 4 && result[3] == 24
							&& result[4] == 76 && result[5] == 75 && result[6] == 3
							&& result[7] == 1 && result[8] == 0) {
						stopTimer();
						mRunningFlag = false;
						handler.sendMessage(handler.obtainMessage(MSG_RECV_SUCCESS));
						Log.i("woan",  "收到回复");
						System.out.println("收到回复");
						for (int i = 0; i < 30; i++) {
							byte[] reception = receiveData();
							if(reception !=null){//拿到设备端发来的回复
								receID = new String(reception);
								Log.i("woan", "receID "+receID);
								// A 16‑character reply is the ID itself. A reply of 21 or more
								// characters is split, for example "ABCDEFGHIJKLMNOP12345X" gives
								// ID ABCDEFGHIJKLMNOP and check 12345. Other lengths wait for
								// another packet, and on the 30th attempt they finish the activity
								// before continuing.
								if(receID.length() == 16){
									devID = receID;
									Log.i("woan", "recvDataDID "+devID);
								}else if(receID.length() >=21){
									devID = receID.substring(0, 16);
									Log.i("woan", "recvDataDID "+devID);
									check = receID.substring(16, 21);
									Log.i("woan", "check "+check);
								}else{
									if(i != 29){
										continue;
									}
									finish();
								}
								//----------------上报服务器时区---------------------------------
								SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
								String szImei = sharedPreferences.getString("szImei", null);
								String tms_ip = sharedPreferences.getString("TMS_IP", null);
								if( !TextUtils.isEmpty(szImei) && tms_ip != null){
						    		double utc = getDateTimeZone();
					    			String xmlstr = getStrOfTimeZone(devID,utc);
					    			Log.i("url", "发送时区xmlstr"+xmlstr);
					    			char cmd = 155;
					    			for (int j = 0; j < 5; j++) {
										String result2 = JNI.getString(tms_ip, cmd, xmlstr, xmlstr.length());
										Log.i("url", "发送时区result"+result2);
										if(result2 != null){
											int parseResult2 = parseXml(result2);
											Log.i("url", "发送时区parseResult" + parseResult2);
											if(parseResult2 == 0){
												break;
											}else{
												continue;
											}
										}
									}
								}
								// checkId posts the next step to the UI, and the two breaks leave
								// both loops so the socket is closed below.
								checkId(devID);
								break;
							}
						}
						break;
					}
				}
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Closing the socket here frees LOCAL_PORT once the loop ends; onDestroy also closes
			// it.
			if(mSocket != null){
				mSocket.close();
			}
		}
	};
	
	//接收配置指令
	private byte[] receiveData() {
		clearRecvBuff();
		DatagramPacket receivePacket = new DatagramPacket(mReceiveDataBuf,
				mReceiveDataBuf.length);
		try {
			if(mSocket != null){
				mSocket.receive(receivePacket);
			}else{
				return null;
			}
		} catch (IOException e) {
			 e.printStackTrace();
			 return null;
		}
		byte[] res = new byte[receivePacket.getLength()];
		if (res.length == 0) {
			res = null;
		} else {
			for (int i = 0; i < receivePacket.getLength(); i++) {
				res[i] = receivePacket.getData()[i];
			}
		}
		return res;
	}

	/**
	 * Uses an exact, case‑sensitive comparison against every device already in
	 * Config.woanDeviceList. A match goes home with a notice; otherwise the password dialog is
	 * requested.
	 */
	private void checkId(String DEVID) {
		// 遍历所有设备，检查是否已添加
		boolean isAdd = false;
		for (int i = 0; i < Config.woanDeviceList.size(); i++) {
			if (Config.woanDeviceList.get(i).getID().equals(DEVID)) {
				isAdd = true;
				break;
			}
		}
		Log.i("woan", "isAdd"+isAdd); 
	    if(isAdd){
	    	//-------------------跳到menu--------------------
	    	handler.sendMessage(handler.obtainMessage(MSG_DEVICE_EXIST));
	    }else{
	    	handler.sendMessage(handler.obtainMessage(MSG_SHOW_DIALOG));
	    }
	}

	//弹窗 咨询密码
	private void dialog(String DEVID) {
		if (!isFinishing()) {
			mDialog2 = new AlertDialog.Builder(this).create();
			mDialog2.show();
			mDialog2.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);//设置输入法
			mDialog2.getWindow().setContentView(R.layout.dialog_add_device);
			TextView devIdText = (TextView) mDialog2.getWindow().findViewById(R.id.devIdText);
			devIdText.setText(getString(R.string.dev_id) + DEVID);
			// 设置对话框中的相关信息
			final EditText edit_input_device_pwd = (EditText) mDialog2.getWindow().findViewById(R.id.input_device_pwd);
			mDialog2.getWindow().findViewById(R.id.login_txv_sure).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							password = edit_input_device_pwd.getText().toString().trim();
							if (password.equals("")) {
								Toast.makeText(WifiConfigActivity.this,
										R.string.password_is_null,
										Toast.LENGTH_SHORT).show();
							} else {
								if (password.length() >= 4
										&& password.length() <= 16) {
									// 处理添加设备信息
									addDevice(password, DEVID);
								} else {
									Toast.makeText(WifiConfigActivity.this,
											R.string.password_length_err,
											Toast.LENGTH_SHORT).show();
								}
							}
						}
					});
			mDialog2.getWindow().findViewById(R.id.login_txv_cancel).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							mDialog2.dismiss();
						}
					});
		}
	}

	// 添加设备
	private void addDevice(final String devKey, final String resultString) {
		new Thread() {
			public void run() {
				SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang", MODE_APPEND);
				String szImei = sharedPreferences.getString("szImei",null);
				String tms_ip = sharedPreferences.getString("TMS_IP", null);
				if (szImei == null || szImei.equals("")){
					handler.sendMessage(handler.obtainMessage(MSG_IMEI_ERR));
					return;
				}
				if(tms_ip == null){
					handler.sendMessage(handler.obtainMessage(MSG_TMS_ERR));
					return;
				}
				String xmlstr = getStrOfAddDevice(resultString, devKey, szImei);
				char cmd = 38;
				String result = JNI.getString(tms_ip, cmd, xmlstr,xmlstr.length());
				if (result == null) {
					// 登录失败
					handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
				} else {
					// Result codes 0 to 3 map to messages. Any other value, including -1 from a
					// parse failure, posts nothing, so the dialog just stays up.
					int parseResult = parseAddDeviceXml(result);
					if (parseResult == 0) {
						handler.sendMessage(handler.obtainMessage(MSG_ADD_SUCCESS));
					} else {
						if (parseResult == 1) {
							// 添加失败
							handler.sendMessage(handler.obtainMessage(MSG_ADD_ERR));
						} else if (parseResult == 2) {
							// 设备已经被添加
							handler.sendMessage(handler.obtainMessage(MSG_ADD_ALREADY));
						} else if (parseResult == 3) {
							// 设备密码错误
							handler.sendMessage(handler.obtainMessage(MSG_ADD_PWD_ERR));
						} 
					}
				}
			};
		}.start();
	}

	private void clearRecvBuff() {
		for (int i = 0; i < mReceiveDataBuf.length; i++) {
			mReceiveDataBuf[i] = 0;
		}
	}

	// xml解析数据
	private int parseAddDeviceXml(String xmlStr) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		int res = -1;
		try {
			factory.setIgnoringElementContentWhitespace(true);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);
			NodeList nodelist = document.getDocumentElement()
					.getElementsByTagName("result");
			int size = nodelist.getLength();
			if (size != 1) {
				res = -1;
			} else {
				Element resElement = (Element) nodelist.item(0);
				res = Integer.parseInt(resElement.getFirstChild().getNodeValue());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	// 添加设备
	public static String getStrOfAddDevice(String devId, String devKey,String token) {
		String format = "<?xml version=\"1.0\"?><REQ><devId>%s</devId><devKey>%s</devKey>"
				+ "<token>%s</token><appType>%s</appType></REQ>";
		return String.format(format, escapeXml(devId), escapeXml(devKey), escapeXml(token),Config.apptype);
	}

	/**
	 * htmlEncode replaces &, <, >, quotes and apostrophes with entities; a null stays null, and
	 * String.format then prints the word null.
	 */
	private static String escapeXml(String value) {
		return value == null ? null : TextUtils.htmlEncode(value);
	}

	// 发送时区
	private double getDateTimeZone() {
		double offsetFromUtc = 8.0;
		try {
			Date now = new Date();
			// 时区id
			TimeZone tz = TimeZone.getDefault();
			offsetFromUtc = tz.getOffset(now.getTime()) / 3600000.0;
			Log.i("woan", "offsetFromUtc:" + offsetFromUtc);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return offsetFromUtc;
	}

	/**
	 * The Double is written with %s, so 5.5 appears as "5.5" and 8 as "8.0".
	 */
	public String getStrOfTimeZone(String devid, Double utc) {
		String format = "<?xml version=\"1.0\"?><REQ><devId>%s</devId><utc>%s</utc>"
				+ "<appType>%s</appType></REQ>";
		return String.format(format, escapeXml(devid), utc, Config.apptype);
	}

	/**
	 * Same rules as parseAddDeviceXml: the integer of the single <result> element, or -1.
	 */
	private int parseXml(String xmlStr) {
		int res = -1;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setIgnoringElementContentWhitespace(true);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);
			NodeList nodelist = document.getDocumentElement()
					.getElementsByTagName("result");
			int size = nodelist.getLength();
			if (size == 1) {
				Element resElement = (Element) nodelist.item(0);
				res = Integer.parseInt(resElement.getFirstChild().getNodeValue());
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
	//------------------------------------获取设备列表---------------------------------------
	private void getDeviceList() {
		new Thread() {

			public void run() {
				SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang", MODE_APPEND);
				String szImei = sharedPreferences.getString("szImei",null);
				String tms_ip = sharedPreferences.getString("TMS_IP", null);
				deviceCount = sharedPreferences.getInt("deviceCount", 0);
				if (szImei == null || szImei.equals("") || tms_ip == null){
					return;
				}
				String xmlstr = getStrOfDevice(szImei);
				char cmd = 36;
				String result = JNI.getString(tms_ip, cmd, xmlstr,xmlstr.length());
				Log.i("woan", "设备列表result = " + result);
				if (result == null) {
					handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
				} else {
					int parseResult = parseXmlGetDevice(result);
					if (parseResult == 0) {
						handler.sendMessage(handler.obtainMessage(MSG_LOGIN_SUCCESS));
					} else {
						// 请求失败
						handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
					}
				}
				super.run();
			}
		}.start();
	}
	public static String getStrOfDevice(String token) {
		String format = "<?xml version=\"1.0\"?><REQ><token>%s</token><appType>%s</appType></REQ>";
		return String.format(format, escapeXml(token),Config.apptype);
	}
	// xml解析数据
	private int parseXmlGetDevice(String xmlStr) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		int count = deviceCount;
		try {
			factory.setIgnoringElementContentWhitespace(true);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);
			Element root = document.getDocumentElement();
			NodeList nodelist = root.getElementsByTagName("result");
			int size = nodelist.getLength();
			if (size != 1) {
				return -1;
			}
			Element resElement = (Element) nodelist.item(0);
			int res = Integer.parseInt(resElement.getFirstChild().getNodeValue());
			if (res != 0) {
				return res;
			}
			dbHelper = new DeviceListDatabaseHelper(this, "Device.db", null, 1);
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			DeviceListDatabaseManager dbManager = new DeviceListDatabaseManager(
					db);
			// 获取devid
			NodeList devlist = root.getElementsByTagName("dev");
			int size1 = devlist.getLength();
			for (int i = 0; i < size1; i++) {
				// 遍历多个设备
				WoanDevice device = new WoanDevice();
				NodeList list = devlist.item(i).getChildNodes();
				int n = list.getLength();
				for (int j = 0; j < n; j++) {
					Node note = list.item(j);
					if ("devId".equalsIgnoreCase(note.getNodeName())) {
						device.setID(note.getFirstChild().getNodeValue());
					} else if ("devName".equalsIgnoreCase(note.getNodeName())) {
						device.setNAME(note.getFirstChild().getNodeValue());
					} else if ("devDID".equalsIgnoreCase(note.getNodeName())) {
						device.setDID(note.getFirstChild().getNodeValue());
					} else if ("devType".equalsIgnoreCase(note.getNodeName())) {
						device.setTYPE(note.getFirstChild().getNodeValue());
					} else if ("bind".equalsIgnoreCase(note.getNodeName())) {
						device.setBIND(note.getFirstChild().getNodeValue());
					} else if ("gateway".equalsIgnoreCase(note.getNodeName())) {
						device.setGATE(note.getFirstChild().getNodeValue());
					} else if ("devStatus".equalsIgnoreCase(note.getNodeName())) {
						device.setSTATUS(note.getFirstChild().getNodeValue());
					} else if ("devKey".equalsIgnoreCase(note.getNodeName())) {
						device.setDevKey(note.getFirstChild().getNodeValue());
					} else if ("check".equalsIgnoreCase(note.getNodeName())) {
						device.setCheck(note.getFirstChild().getNodeValue());
					} else if ("version".equalsIgnoreCase(note.getNodeName())) {
						device.setVersion(note.getFirstChild().getNodeValue());
					}
					
				}
				// 更新数据库
				if (dbManager.queryLocal(device.getID(), "localName") == null) {// 要缓存的devid没在数据库里找到
					// The name suffix is the loaded count plus one, so with deviceCount 2 every
					// new device in this response is named "Vistasmart\t3".
					device.setLocalName("Vistasmart\t" + (count + 1));
					String localKey = dbManager.queryLocal(device.getID(), "localKey");
					String push = dbManager.queryLocal(device.getID(), "push");
					if (push == null) {
						device.setPush("1");
					} else {
						device.setPush(push);
					}
					// A locally changed key, if one is stored, takes precedence over the server's
					// devKey.
					if (localKey == null) {
						// 没更改过本地密码
						device.setLocalKey(device.getDevKey());
					} else {
						device.setLocalKey(localKey);
					}
					dbManager.addDevice(device);
					Config.woanDeviceList.add(device);// 用本地存的
				}
			}// for close
			if (db != null) {
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
}
