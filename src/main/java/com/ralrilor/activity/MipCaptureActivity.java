/*
 * Scans a QR code with the camera and, after the user types a device password, registers the
 * device through a chain of worker threads that hand off to the main-thread handler mhandler. The
 * camera starts only after the preview surface exists and the CAMERA permission is granted;
 * decoded text arrives in handleDecode, which filters known IDs and bad lengths before showing the
 * password dialog. Confirming runs addDevice, then getTMSList fills serverList, setDeviceIP sends
 * the device ID to each listed server, and getDeviceList saves new devices to the local database
 * and Config.woanDeviceList. Each step reads szImei and TMS_IP from the same SharedPreferences
 * file, and the fields resultString, password, serverList and deviceCount carry data between the
 * steps.
 */
package com.ralrilor.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.ralrilor.application.Config;
import com.ralrilor.application.JNI;
import com.ralrilor.application.MyApplication;
import com.ralrilor.application.WoanDevice;
import com.ralrilor.db.DeviceListDatabaseHelper;
import com.ralrilor.db.DeviceListDatabaseManager;
import com.ralrilor.widget.LoadingDialog;
import com.ralrilor.zxing.CameraManager;
import com.ralrilor.zxing.CaptureActivityHandler;
import com.ralrilor.zxing.InactivityTimer;
import com.ralrilor.zxing.ViewfinderView;
import com.solmezo.ralrilor.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This activity opens the camera and does the actual scanning on a background
 * thread. It draws a viewfinder to help the user place the barcode correctly
 * and asks for the device password when a scan is successful.
 * 
 */

public class MipCaptureActivity extends SlideBackActivity implements
		SurfaceHolder.Callback {

	/**
	 * Codes for messages that the worker threads post to mhandler; each value selects one case in
	 * handleMessage, so the codes must stay distinct.
	 */
	private static final int MSG_ADD_SUCCESS=1;
	private static final int MSG_ADD_ERR=2;
	private static final int MSG_ADD_ERR0=3;
	private static final int MSG_LOGIN_ERR=4;
	
	private static final int MSG_LOGIN_SUCCESS=5;
	private static final int MSG_LOGIN_FAIL=6;
	private static final int MSG_SHARE_SUCCESS=7;
	private static final int MSG_SHARE_FAIL=8;
	private static final int MSG_SHARE_OVER=9;
	private static final int MSG_ADD_ALREADY=10;
	private final static int MSG_ADD_PWD_ERR = 11;
	private final static int MSG_IMEI_ERR = 12;
	private final static int MSG_TMS_ERR = 13;

	/**
	 * These link the later stages of the add chain: MSG_SET_IP starts setDeviceIP once the server
	 * list has been fetched, and MSG_GET_DEVICE starts getDeviceList after that.
	 */
	private final static int MSG_GET_DEVICE = 14;
	private final static int MSG_SET_IP = 15;


	/**
	 * Running count used to number the local names of new devices; getDeviceList reloads it from
	 * the preferences key deviceCount on its worker thread, and MSG_LOGIN_SUCCESS writes it back
	 * after a device is added.
	 */
	private int deviceCount=0;
	/**
	 * Server addresses taken from the ip children of serverIP elements by parseTMSListXml;
	 * setDeviceIP reads them on a later thread that only starts after MSG_SET_IP is handled, so
	 * the two threads do not overlap in this chain.
	 */
	private ArrayList<String> serverList = new ArrayList<String>();
	/**
	 * Progress dialog made by showLoading when addDevice starts; each terminal handler case
	 * dismisses it if it was created.
	 */
	private LoadingDialog loadingDlg;

	public DeviceListDatabaseHelper dbHelper;


	// 工作线程的结果通过handler在主线程处理
	@SuppressLint("HandlerLeak")
	private Handler mhandler = new Handler() {

		// Records which add result led into the chain: 0 after a plain success, 3 after result
		// code 3. MSG_LOGIN_SUCCESS uses it to pick its toast once the device list has been
		// refreshed.
		private int addSuccessType;

		public void handleMessage(Message msg) {
			switch (msg.what) {


				case MSG_SET_IP:
					setDeviceIP();
					break;
				// A successful add and result code 3 continue the same way, by fetching the server
				// list; only addSuccessType differs.
				case MSG_ADD_SUCCESS:
					addSuccessType = 0;
					getTMSList();
					break;
			case MSG_GET_DEVICE:
				getDeviceList();
				break;
			case MSG_ADD_ERR:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				Toast.makeText(MipCaptureActivity.this, R.string.add_err,
						Toast.LENGTH_SHORT).show();
				finish();
				break;
			case MSG_ADD_ERR0:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				break;
			case MSG_LOGIN_SUCCESS:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				if (addSuccessType == 0) {
					Toast.makeText(MipCaptureActivity.this,
							R.string.device_add, Toast.LENGTH_SHORT).show();
				}
				if (addSuccessType == 3) {
					Toast.makeText(MipCaptureActivity.this,
							R.string.add_pwd_error, Toast.LENGTH_SHORT).show();
				}
				// Adds one to the count and commits it under deviceCount, which getDeviceList
				// reads back as the starting number for local names on the next add.
				deviceCount = deviceCount + 1;
				SharedPreferences sharedPreferences = getSharedPreferences(
						"sanzhonghuichuang", Context.MODE_APPEND);
				Editor editor = sharedPreferences.edit();
				editor.putInt("deviceCount", deviceCount);
				editor.commit();

				// The activity finishes and HomeActivity is started with FLAG_ACTIVITY_CLEAR_TOP,
				// so an existing HomeActivity in the task is brought forward and the activities
				// above it are removed.
				finish();
				Intent intent = new Intent();
				intent.setClass(MipCaptureActivity.this, HomeActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);


				break;
			// The failure cases below follow one pattern: dismiss the loading dialog, show a toast
			// for the error, and leave the scanner with finish().
			case MSG_LOGIN_ERR:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				Toast.makeText(MipCaptureActivity.this, R.string.connect_err,
						Toast.LENGTH_SHORT).show();
				finish();
				break;
			case MSG_LOGIN_FAIL:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				Toast.makeText(MipCaptureActivity.this, R.string.login_loginERR,
						Toast.LENGTH_SHORT).show();
				finish();
				break;
			case MSG_ADD_ALREADY:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				Toast.makeText(MipCaptureActivity.this,
						R.string.send_requestErr, Toast.LENGTH_SHORT).show();
				finish();

				break;
			// The share success and share-over cases only dismiss the loading dialog and keep the
			// activity open.
			case MSG_SHARE_SUCCESS:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}

				break;
			case MSG_SHARE_OVER:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}

				break;
			case MSG_SHARE_FAIL:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				Toast.makeText(MipCaptureActivity.this,
						R.string.send_requestErr, Toast.LENGTH_SHORT).show();
				finish();
				break;
				// Result code 3 from the add request does not stop the chain. The rest runs as for
				// success, and MSG_LOGIN_SUCCESS then shows add_pwd_error instead of device_add.
				case MSG_ADD_PWD_ERR:
					addSuccessType = 3;
					getTMSList();
					break;
				// Posted by every worker whose preference check fails on szImei; the TMS case
				// below covers a missing TMS_IP.
				case MSG_IMEI_ERR:
					if (loadingDlg != null) {
						loadingDlg.dismiss();
					}

					Toast.makeText(MipCaptureActivity.this,
							R.string.dialog_permission_hint, Toast.LENGTH_SHORT).show();
					finish();
					break;
				case MSG_TMS_ERR:
					if (loadingDlg != null) {
						loadingDlg.dismiss();
					}

					Toast.makeText(MipCaptureActivity.this,
							R.string.init_err, Toast.LENGTH_SHORT).show();
					finish();
					break;
				default:
				break;
			}
		};
	};




	private CaptureActivityHandler handler;

	private ViewfinderView viewfinderView;

	private boolean hasSurface;

	private Vector<BarcodeFormat> decodeFormats;

	private String characterSet;

	private InactivityTimer inactivityTimer;

	private MediaPlayer mediaPlayer;

	private boolean playBeep;

	private static final float BEEP_VOLUME = 0.10f;

	private boolean vibrate;

	private static final long VIBRATE_DURATION = 200L;

	private View handImage;

	private View flashImage;

	private LinearLayout ll_back;

	private String resultString;

	private SurfaceHolder surfaceHolder;

	private String password;

	private String owner;

	/**
	 * When the beep has finished playing, rewind to queue up another one.
	 */
	private final OnCompletionListener beepListener = new OnCompletionListener() {
		public void onCompletion(MediaPlayer mediaPlayer) {
			mediaPlayer.seekTo(0);
		}
	};

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.activity_capture);
		// From Lollipop on, the layout extends under a transparent status bar; on KitKat a
		// translucent status bar is requested instead. In both cases the title bar gets a top
		// margin of the status bar height so it is not drawn under the bar.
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
		LinearLayout.LayoutParams p=(LinearLayout.LayoutParams)findViewById(R.id.LinearLayout_title).getLayoutParams();
		p.topMargin = MyApplication.getInstance().getStatusBarHeight();
		findViewById(R.id.LinearLayout_title).setLayoutParams(p);


		// CameraManager must be initialised here, before onResume or surfaceCreated reach
		// CameraManager.get().
		CameraManager.init(getApplication());
		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);

		// Starting false makes the first onResume install the surface callback rather than open
		// the camera straight away.
		hasSurface = false;
		inactivityTimer = new InactivityTimer(this);
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		MyApplication.getInstance().addActivity(this);

	}

	@Override
	protected void onResume() {
		super.onResume();

		// 添加设备手动
		handImage = findViewById(R.id.hand);
		// The manual-add button closes the scanner before starting AddDeviceManullyActivity, so
		// going back from there does not return to the camera.
		handImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();
				startActivity(new Intent(MipCaptureActivity.this,
						AddDeviceManullyActivity.class));
			}
		});

		// 闪光灯
		flashImage = findViewById(R.id.flashlight);
		flashImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Devices without a flash only get a toast. Otherwise IsLight decides whether to
				// switch the light off or on, and the icon is swapped to match.
				if (!getPackageManager().hasSystemFeature(
						PackageManager.FEATURE_CAMERA_FLASH)) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.no_flashlight),
							Toast.LENGTH_SHORT).show();
				} else {
					if (CameraManager.get().IsLight()) {
						CameraManager.get().closeLight();
						((ImageView) findViewById(R.id.flashlight_img))
								.setImageResource(R.drawable.falsh_light_off);
					} else {
						CameraManager.get().openLight();
						((ImageView) findViewById(R.id.flashlight_img))
								.setImageResource(R.drawable.falsh_light_on);
					}
				}
			}
		});

		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		surfaceHolder = surfaceView.getHolder();
		if (hasSurface) {
			// The activity was paused but not stopped, so the surface still
			// exists. Therefore
			// surfaceCreated() won't be called, so init the camera here.
			initCamera(surfaceHolder);
		} else {
			// Install the callback and wait for surfaceCreated() to init the
			// camera.
			surfaceHolder.addCallback(this);
			// SURFACE_TYPE_PUSH_BUFFERS is needed for camera preview on old Android versions;
			// newer versions set the surface type themselves and ignore this call.
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		// These null values are what initCamera passes to CaptureActivityHandler as the formats
		// and character set.
		decodeFormats = null;
		characterSet = null;

		// The beep plays only when the ringer is in normal mode, so silent and vibrate modes stay
		// quiet; vibration is switched on unconditionally.
		playBeep = true;
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		initBeepSound();
		vibrate = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The decode handler is stopped before the camera driver is closed. It is then set to null
		// so initCamera builds a new one on the next resume.
		if (handler != null) {
			handler.quitSynchronously();
			handler = null;
		}

		CameraManager.get().closeDriver();
	}

	@Override
	protected void onDestroy() {
		// Releases the MediaPlayer made by initBeepSound so its native resources are not held
		// after the activity is destroyed.
		inactivityTimer.shutdown();
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}

	public void goback(View view) {
		finish();
	}

	/**
	 * A valid barcode has been found, so give an indication of success and show
	 * the results.
	 * 
	 * @param rawResult
	 *            The contents of the barcode.
	 * @param barcode
	 *            A greyscale bitmap of the camera data which was decoded.
	 */
	public void handleDecode(Result rawResult, Bitmap barcode) {

		// 获取扫描结果
		inactivityTimer.onActivity();
		playBeepSoundAndVibrate();
		resultString = rawResult.getText();

		Log.i("url", "scan result" + resultString);

		// 对结果进行对比
		String resultId;

		// The first 16 characters are taken as the device ID. For example, a 21-character result
		// ABCDEFGHIJKLMNOP12345 gives ABCDEFGHIJKLMNOP, while a result of 16 or fewer characters
		// is compared whole.
		if (resultString.length() > 16) {
			resultId = resultString.substring(0, 16);
		} else {
			resultId = resultString;
		}

		boolean isAdd = false;
		// A match with any device already in Config.woanDeviceList shows device_exist and closes
		// the scanner without asking for a password.
		for (int i = 0; i < Config.woanDeviceList.size(); i++) {
			if (Config.woanDeviceList.get(i).getID().equals(resultId)) {
				Toast.makeText(MipCaptureActivity.this, R.string.device_exist,
						Toast.LENGTH_SHORT).show();
				isAdd = true;
				finish();
				break;
			}
		}

		// An empty result would also fail the length check below, but it is caught first with the
		// same scan_gateway_qr toast.
		if (isAdd) {
			Log.i("url", "isAdd=" + isAdd);
		} else if (resultString.equals("")) {
			Toast.makeText(MipCaptureActivity.this,
					R.string.scan_gateway_qr, Toast.LENGTH_SHORT)
					.show();
			finish();
		}else {
			Log.i("woan",resultString);

			// Only results of exactly 16 or 21 characters reach the password dialog. Any other
			// length, for example 20, shows scan_gateway_qr and finishes.
			if(resultString.length()==21 ||resultString.length()==16){
				dialog(resultString);
			}else {
				Toast.makeText(MipCaptureActivity.this,
						R.string.scan_gateway_qr, Toast.LENGTH_SHORT)
						.show();
				finish();
			}
		}
	}

	private void dialog(String scanResult) {
		// Skipped when the activity is already finishing, so no dialog is attached to a closing
		// window.
		if (!this.isFinishing()) {
			final AlertDialog mDialog = new AlertDialog.Builder(this).create();
			mDialog.show();
			// Clearing FLAG_ALT_FOCUSABLE_IM lets the soft keyboard open for the password field in
			// a dialog built with create() and given its content afterwards.
			mDialog.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			mDialog.getWindow().setContentView(R.layout.dialog_add_device);

			TextView tv_devid = (TextView) mDialog.getWindow().findViewById(
					R.id.devIdText);
			tv_devid.setText(getString(R.string.dev_id) + scanResult);


			final EditText edit_input_device_pwd = (EditText) mDialog
					.getWindow().findViewById(R.id.input_device_pwd);

			View sureButton = mDialog.getWindow()
					.findViewById(R.id.login_txv_sure);
			sureButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The trimmed password must be 4 to 16 characters long: abc is rejected and
					// abcd is accepted. It stays in the password field, and parseXmlGetDevice
					// later saves it as the new device's localKey.
					password = edit_input_device_pwd.getText().toString()
							.trim();
					if (password.equals("")) {
						Toast.makeText(MipCaptureActivity.this,
								R.string.password_is_null, Toast.LENGTH_SHORT)
								.show();
						return;
					} else if (password.length() < 4
							|| password.length() > 16) {
						Toast.makeText(MipCaptureActivity.this,
								R.string.password_length_err,
								Toast.LENGTH_SHORT).show();
						return;
					} else {
						// The full scan text, not the 16-character ID, is sent as devId in the add
						// request.
						mDialog.dismiss();
						// 连接设备
						addDevice(password, resultString);
					}

				}
			});

			View cancelButton = mDialog.getWindow().findViewById(
					R.id.login_txv_cancel);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cancel only closes the dialog and leaves the activity open.
					mDialog.dismiss();
					return;
				}
			});

		}
	}

	// 配置设备IP
	private void setDeviceIP() {
		// Worker thread that checks the stored szImei and TMS_IP. For each address in serverList
		// it sends a request built from the first 16 characters of resultString through
		// JNI.getString with the '+' command character. The results are only logged, and after the
		// loop it posts MSG_GET_DEVICE whatever they were, even when serverList is empty.
		new Thread() {
			public void run() {
				String xmlstr;
				SharedPreferences sharedPreferences = getSharedPreferences(
						"sanzhonghuichuang", Context.MODE_APPEND);
				String szImei = sharedPreferences
						.getString("szImei", null);
				String tms_ip = sharedPreferences
						.getString("TMS_IP", null);
				final char SET = '+';

				// A missing preference ends the chain here with an error message, which the
				// handler turns into a toast and finish().
				if (szImei == null || szImei.equals("")) {
					mhandler.sendMessage(mhandler.obtainMessage(MSG_IMEI_ERR));
					return;
				}
				if (tms_ip == null) {
					mhandler.sendMessage(mhandler.obtainMessage(MSG_TMS_ERR));
					return;
				}
				for (int i=0;i<serverList.size();i++) {
					xmlstr = getStrOfSetIP(resultString.substring(0, 16), szImei,
							tms_ip);
					Log.i("url", "tms_ip" + serverList.get(i));
					Log.i("url", "获取服务器列表xmlstr" + xmlstr);
					String result = JNI.getString(serverList.get(i), SET, xmlstr,
							xmlstr.length());
					Log.i("url", "添加设备result" + result);
				}
				mhandler.sendMessage(mhandler.obtainMessage(MSG_GET_DEVICE));
			}



		}.start();

	}


	private void getTMSList() {
		// Worker thread that requests the server list with the ' ' command character and the token
		// szImei. A non-null reply is passed to parseTMSListXml to refill serverList. Once the
		// preference checks pass it posts MSG_SET_IP, even after a null reply, which leaves
		// serverList as it was.
		new Thread() {
			public void run() {
				String xmlstr;
				SharedPreferences sharedPreferences = getSharedPreferences(
						"sanzhonghuichuang", Context.MODE_APPEND);
				String szImei = sharedPreferences
						.getString("szImei", null);
				String tms_ip = sharedPreferences
						.getString("TMS_IP", null);
				final char TMSLIST = ' ';

				if (szImei == null || szImei.equals("")) {
					mhandler.sendMessage(mhandler.obtainMessage(MSG_IMEI_ERR));
					return;
				}
				if (tms_ip == null) {
					mhandler.sendMessage(mhandler.obtainMessage(MSG_TMS_ERR));
					return;
				}
				xmlstr = getStrOfTMSList(szImei);

				Log.i("url", "tms_ip" + tms_ip);
				Log.i("url", "获取服务器列表xmlstr" + xmlstr);
				String result = JNI.getString(tms_ip, TMSLIST, xmlstr,
						xmlstr.length());
				Log.i("url", "添加设备result" + result);

				if (result != null) {
					parseTMSListXml(result);
				}
				mhandler.sendMessage(mhandler.obtainMessage(MSG_SET_IP));
			}
		}.start();
	}

	/**
	 * Shows the loading dialog on the calling main thread, then sends the add request with the '&'
	 * command character from a worker thread. A null reply maps to MSG_LOGIN_ERR. Otherwise
	 * parseAddDeviceXml's code selects the message: 0 gives success, 2 gives MSG_ADD_ALREADY, 3
	 * gives the password-error route, and anything else, including -1, gives MSG_ADD_ERR.
	 */
	private void addDevice(final String devKey, final String resultString) {
		showLoading("");

		new Thread() {
			public void run() {
				String xmlstr;
				SharedPreferences sharedPreferences = getSharedPreferences(
						"sanzhonghuichuang", Context.MODE_APPEND);
				String szImei = sharedPreferences
						.getString("szImei", null);
				String tms_ip = sharedPreferences
						.getString("TMS_IP", null);
				final char ADD_DEVICE = '&';

				if (szImei == null || szImei.equals("")) {
					mhandler.sendMessage(mhandler.obtainMessage(MSG_IMEI_ERR));
					return;
				}
				if (tms_ip == null) {
					mhandler.sendMessage(mhandler.obtainMessage(MSG_TMS_ERR));
					return;
				}
				xmlstr = getStrOfAddDevice(resultString, devKey, szImei);
				Log.i("woan", "szImei" + szImei);
				Log.i("woan", "tms_ip" + tms_ip);
				String result = JNI.getString(tms_ip, ADD_DEVICE, xmlstr,xmlstr.length());
				Log.i("woan", "添加设备result" + result);

				if (result == null) {
					mhandler.sendMessage(mhandler.obtainMessage(MSG_LOGIN_ERR));
				} else {
					int parseResult=parseAddDeviceXml(result);
					if (parseResult == 0) {
						mhandler.sendMessage(mhandler
								.obtainMessage(MSG_ADD_SUCCESS));
					} else if (parseResult == 2) {
						mhandler.sendMessage(mhandler
								.obtainMessage(MSG_ADD_ALREADY));
					} else if (parseResult== 3) {
						mhandler.sendMessage(mhandler
								.obtainMessage(MSG_ADD_PWD_ERR));
					} else {
						mhandler.sendMessage(mhandler
								.obtainMessage(MSG_ADD_ERR));
					}
				}
			}
		}.start();
	}

	/**
	 * Parses the server-list reply. It returns -1 unless there is exactly one result element, and
	 * otherwise returns that element's integer. Only in that case is serverList cleared and
	 * refilled with the text of every ip child of each serverIP element; getTMSList does not use
	 * the returned code.
	 */
	private int parseTMSListXml(String xmlStr) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		int res = -1;

		try {
			factory.setIgnoringElementContentWhitespace(true);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);

			Element root = document.getDocumentElement();
			NodeList nodelist = root.getElementsByTagName("result");// 查找标记
			int size = nodelist.getLength();
			if (size != 1)// 主节点不是一个
			{
				res = -1;
			} else {

				Element resElement = (Element) nodelist.item(0);
				res = Integer.parseInt(resElement.getFirstChild().getNodeValue());

				serverList.clear();

				NodeList devlist = root.getElementsByTagName("serverIP");
				Node note0;
				Node note;
				int n;
				int size1 = devlist.getLength();
				for (int i = 0; i < size1; i++) {
					note0 = devlist.item(i);
					NodeList list = note0.getChildNodes();
					n = list.getLength();
					for (int j = 0; j < n; j++) {
						note = list.item(j);

						if ("ip".equalsIgnoreCase(note.getNodeName())) {
							// An ip element with no text child throws here; the catch then keeps
							// the addresses gathered so far and the result code already read.
							serverList.add(note.getFirstChild().getNodeValue());
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();

		}
		return res;
	}

	/**
	 * Reads only the single result element of an add reply. It returns that element's integer, or
	 * -1 when there is not exactly one such element, the XML does not parse, or the text is not a
	 * number.
	 */
	private int parseAddDeviceXml(String xmlStr) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		int res = -1;

		try {
			factory.setIgnoringElementContentWhitespace(true);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);

			Element root = document.getDocumentElement();
			NodeList nodelist = root.getElementsByTagName("result");// 查找标记
			int size = nodelist.getLength();
			if (size != 1)// 主节点不是一个
			{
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

	/**
	 * The values are inserted by String.format without escaping, so did, token and pushIP must not
	 * contain XML markup characters.
	 */
	public static String getStrOfSetIP(String did, String token, String pushIP) {
		String format = "<?xml version=\"1.0\"?><REQ><devId>%s</devId><token>%s</token><pushIP>%s</pushIP><appType>%s</appType></REQ>";
		return String.format(format, did, token, pushIP,Config.apptype);
	}
	public static String getStrOfTMSList( String token) {
		String format = "<?xml version=\"1.0\"?><REQ><token>%s</token><appType>%s</appType></REQ>";
		return String.format(format,  token,Config.apptype);
	}
	/**
	 * Only did and devKey go through TextUtils.htmlEncode, so a password such as a<b is sent as
	 * a&lt;b; token and appType are inserted unchanged.
	 */
	public static String getStrOfAddDevice(String did,String devKey, String token) {
		String format = "<?xml version=\"1.0\"?><REQ><devId>%s</devId><devKey>%s</devKey><token>%s</token><appType>%s</appType></REQ>";
		return String.format(format, TextUtils.htmlEncode(did), TextUtils.htmlEncode(devKey), token,Config.apptype );
	}



	/**
	 * Worker thread that loads deviceCount from the preferences and requests the device list with
	 * the '$' command character. It posts MSG_LOGIN_SUCCESS when parseXmlGetDevice returns 0,
	 * MSG_LOGIN_FAIL for any other code, and MSG_LOGIN_ERR for a null reply.
	 */
	private void getDeviceList() {
		new Thread() {
			public void run() {
				String xmlstr;
				SharedPreferences sharedPreferences = getSharedPreferences(
						"sanzhonghuichuang", Context.MODE_APPEND);
				String szImei = sharedPreferences
						.getString("szImei", null);
				String tms_ip = sharedPreferences
						.getString("TMS_IP", null);
				deviceCount = sharedPreferences.getInt("deviceCount", 0);
				final char LOGIN_DEVICES = '$';

				// Unlike the other workers, this one ends without posting any message when a
				// preference is missing.
				if (szImei == null || szImei.equals("") || tms_ip == null) {
					return;
				}
				xmlstr = getStrOfDevice(szImei);
				String result = JNI.getString(tms_ip, LOGIN_DEVICES, xmlstr,xmlstr.length());
				Log.i("url", "设备列表result = " + result);
				if (result == null) {
					mhandler.sendMessage(mhandler.obtainMessage(MSG_LOGIN_ERR));
				} else {
					int parse = parseXmlGetDevice(result);
					if (parse == 0) {
						mhandler.sendMessage(mhandler
								.obtainMessage(MSG_LOGIN_SUCCESS));
					} else {
						mhandler.sendMessage(mhandler
								.obtainMessage(MSG_LOGIN_FAIL));
					}
				}
				super.run();
			}
		}.start();
	}

	public static String getStrOfDevice( String token) {
		String format = "<?xml version=\"1.0\"?><REQ><token>%s</token><appType>%s</appType></REQ>";
		return String.format(format,token,Config.apptype);
	}

	/**
	 * Parses the device-list reply. It returns -1 when there is not exactly one result element or
	 * on any exception, and returns a non-zero result code unchanged. Only for code 0 does it open
	 * Device.db and walk the dev elements, matching child tags without regard to case and skipping
	 * unknown tags.
	 */
	private int parseXmlGetDevice(String xmlStr) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		int count = deviceCount;
		SQLiteDatabase db = null;
		try {
			factory.setIgnoringElementContentWhitespace(true);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);

			Element root = document.getDocumentElement();
			NodeList nodelist = root.getElementsByTagName("result");// 查找标记
			int size = nodelist.getLength();
			if (size != 1)// 主节点不是一个
			{
				return -1;
			}

			Element resElement = (Element) nodelist.item(0);
			int res = Integer.parseInt(resElement.getFirstChild()
					.getNodeValue());
			if (res != 0) {
				return res;
			}

			// The helper is kept in the dbHelper field, and the database it opens is closed in the
			// finally block on every path after this point.
			dbHelper = new DeviceListDatabaseHelper(MipCaptureActivity.this,
					"Device.db", null, 1);
			db = dbHelper.getWritableDatabase();
			DeviceListDatabaseManager dbManager = new DeviceListDatabaseManager(
					db);
			WoanDevice device;
			Node note0, note;

			NodeList devlist = root.getElementsByTagName("dev");
			int size1 = devlist.getLength();
			for (int i = 0; i < size1; i++) {
				device = new WoanDevice();
				note0 = devlist.item(i);
				NodeList list = note0.getChildNodes();
				int n = list.getLength();
				for (int j = 0; j < n; j++) {
					note = list.item(j);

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
					} else if ("devStatus"
							.equalsIgnoreCase(note.getNodeName())) {
						device.setSTATUS(note.getFirstChild().getNodeValue());
					} else if ("devKey".equalsIgnoreCase(note.getNodeName())) {
						device.setDevKey(note.getFirstChild().getNodeValue());
					} else if ("check".equalsIgnoreCase(note.getNodeName())) {
						device.setCheck(note.getFirstChild().getNodeValue());
					}else if ("version".equalsIgnoreCase(note.getNodeName())) {
						device.setVersion(note.getFirstChild().getNodeValue());
					}
				}

				// A device counts as new only when no localName is stored for its ID. It is named
				// Homebell followed by a tab and count + 1, so a count of 2 gives Homebell, a tab,
				// and 3.
				if (dbManager.queryLocal(device.getID(), "localName") == null) {
					device.setLocalName("Homebell\t" + (count + 1));

					String localKey = dbManager.queryLocal(device.getID(),
							"localKey");
					// The device is stored only if no localKey exists either. Then the dialog
					// password becomes its key when one was typed, push defaults to 1 unless a
					// stored value exists, and the device is added to both the database and
					// Config.woanDeviceList.
					if (localKey == null) {
						if (password != null) {
							device.setLocalKey(password);
						}

						String push = dbManager.queryLocal(device.getID(), "push");
						if (push == null) {
							device.setPush("1");
						} else {
							device.setPush(push);
						}

						dbManager.addDevice(device);
						Config.woanDeviceList.add(device);
						// The next new doorbell takes the next number; MSG_LOGIN_SUCCESS counts this one.
						deviceCount = count++;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return 0;
	}

	public static String getStrOfLogin(String user, String pwd) {
		String format = "<?xml version=\"1.0\"?><REQ><account>%s</account><password>%s</password><appType>%s</appType></REQ>";
		return String.format(format, user, pwd,Config.apptype );
	}

	/**
	 * Any key event on the loading dialog, Back included, dismisses the dialog and is consumed.
	 * The worker thread keeps running, and its later messages still reach the handler.
	 */
	private void showLoading(String msg) {
		loadingDlg = new LoadingDialog(this, msg);
		loadingDlg.show();
		loadingDlg.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				loadingDlg.dismiss();
				return true;
			}
		});
	}

	/**
	 * Returns the integer in the only result element, or -1 when there are zero or several such
	 * elements, or on any parse or number error.
	 */
	private int parseResultXml(String xmlStr) {
		int res = -1;

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setIgnoringElementContentWhitespace(true);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);

			NodeList nodelist = document.getDocumentElement()
					.getElementsByTagName("result");// 查找标记
			int size = nodelist.getLength();
			if (size == 1)
			{
				Element resElement = (Element) nodelist.item(0);
				res = Integer.parseInt(resElement.getFirstChild()
						.getNodeValue());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * userId fills the first placeholder and devId the second, matching the order of the elements
	 * in the format.
	 */
	public static String getStrOfAdd( String devId, String userId) {
		String format = "<?xml version=\"1.0\"?><REQ><userId>%s</userId><devId>%s</devId><appType>%s</appType></REQ>";
		return String.format(format, userId, devId,Config.apptype );
	}





	/**
	 * Opening the driver can fail with IOException or RuntimeException, for instance when camera
	 * access is denied. Both cases show the settings hint and skip creating the decode handler.
	 */
	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			CameraManager.get().openDriver(surfaceHolder);
		} catch (IOException ioe) {
			permissionHint();
			return;
		} catch (RuntimeException e) {
			permissionHint();
			return;
		}
		// The handler is created once per resume cycle, because onPause sets it back to null.
		if (handler == null) {
			handler = new CaptureActivityHandler(this, decodeFormats,
					characterSet);
		}
	}

	/**
	 * Shows a settings hint that cannot be closed by touching outside it. Confirm opens the
	 * general settings before Android M and this app's details page from M on, then finishes;
	 * cancel just finishes. If starting settings throws, the error is printed and the activity
	 * stays open.
	 */
	private void permissionHint() {
		/**
		 * 弹出向导
		 */
		if (!this.isFinishing()) {
			final AlertDialog mDialog = new AlertDialog.Builder(this).create();
			mDialog.show();
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.getWindow().setContentView(R.layout.dialog_camera_permission_hint);
			View sureButton = mDialog.getWindow().findViewById(
					R.id.login_txv_set);
			sureButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mDialog.dismiss();
					// Build.VERSION.SDK holds the API level as a string, parsed here so it can be
					// compared with VERSION_CODES.M.
					int ver = Integer.valueOf(Build.VERSION.SDK);

					try {
						Intent intent;
						if (ver < Build.VERSION_CODES.M) {
							intent = new Intent(
									Settings.ACTION_SETTINGS);
							startActivity(intent);
							finish();
						} else {
							Uri packageURI = Uri.parse("package:"
									+ getPackageName());
							intent = new Intent(
									Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
									packageURI);
							startActivity(intent);
							finish();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});
			View cancelButton = mDialog.getWindow().findViewById(
					R.id.login_txv_cancel);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mDialog.dismiss();
					finish();
				}
			});

		}
	}

	/**
	 * Only permissions[0] is checked. When it is not granted, the request uses code 123, which
	 * onRequestPermissionsResult matches; below Android M permissions are granted at install, so
	 * the camera opens directly.
	 */
	private void requestPermission(String[] permissions) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int res = checkSelfPermission(permissions[0]);
			if(res != PackageManager.PERMISSION_GRANTED){
				requestPermissions(permissions, 123);
			}else{
				initCamera(surfaceHolder);
			}
		}else{
			initCamera(surfaceHolder);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults){
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// An interrupted request delivers no results: it is cancelled, not refused.
		if (requestCode == 123 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && grantResults.length > 0) {
			// A refusal shows the settings hint, and a grant opens the camera on the stored
			// surfaceHolder.
			if(grantResults[0] != PackageManager.PERMISSION_GRANTED)
			{
				permissionHint();
			}else
				initCamera(surfaceHolder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// hasSurface stops the permission check from running twice for the same surface.
		// requestPermission uses the surfaceHolder field, which onResume has already set from this
		// SurfaceView.
		if (!hasSurface) {
			hasSurface = true;

			String[] permissions = { Manifest.permission.CAMERA };
			requestPermission(permissions);
			surfaceHolder = holder;
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared so that the next onResume waits for surfaceCreated instead of opening the camera
		// on a destroyed surface.
		hasSurface = false;

	}

	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	/**
	 * Returns null between onPause and the next successful initCamera.
	 */
	public Handler getHandler() {
		return handler;
	}

	public void drawViewfinder() {
		viewfinderView.drawViewfinder();

	}

	private void initBeepSound() {
		// Builds the player only once, and only when beeps are allowed; the volume keys then
		// control the music stream that the beep uses.
		if (playBeep && mediaPlayer == null) {
			// Play the beep on the music stream.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);

			AssetFileDescriptor file = getResources().openRawResourceFd(
					R.raw.beep);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				file.close();
				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaPlayer.prepare();
			} catch (IOException e) {
				// If the raw resource cannot be loaded, the player is dropped and
				// playBeepSoundAndVibrate skips the sound.
				mediaPlayer = null;
			}
		}
	}

	private void playBeepSoundAndVibrate() {
		// The sound needs both playBeep and a prepared player. Vibration runs for
		// VIBRATE_DURATION, 200 ms, whenever vibrate is set, which onResume always does.
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}
}
