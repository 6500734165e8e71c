/*
 * Lets the user add a device by typing its ID, password and an optional name, registers it with
 * the server, and then refreshes the local device list. The add button checks the input and starts
 * a chain of background threads that post messages to mhandler. The handler dismisses the loading
 * dialog and starts the next step: add the device ('&'), fetch the server list (' '), send the
 * push IP to each listed server ('+'), fetch the device list ('$'), then save the typed name and
 * return to HomeActivity. Every request takes its token and server address from one shared
 * preferences file and goes through JNI.getString. Fields such as resultString, serverList,
 * deviceCount and dbHelper carry state from one step to the next.
 */
package com.ralrilor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ralrilor.application.Config;
import com.ralrilor.application.JNI;
import com.ralrilor.application.MyApplication;
import com.ralrilor.application.WoanDevice;
import com.ralrilor.db.DeviceListDatabaseHelper;
import com.ralrilor.db.DeviceListDatabaseManager;
import com.ralrilor.widget.LoadingDialog;
import com.solmezo.ralrilor.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AddDeviceManullyActivity extends Activity implements
		View.OnClickListener {

	/**
	 * Message codes posted by the worker threads to mhandler. In addDevice, server result codes 0,
	 * 1, 2 and 3 map to codes 1, 2, 10 and 11, and any other code maps to MSG_ADD_ERR.
	 */
	private final static int MSG_ADD_SUCCESS = 1;
	private final static int MSG_ADD_ERR = 2;
	private final static int MSG_LOGIN_ERR = 4;
	private final static int MSG_GET_DEVICE = 15;
	private final static int MSG_LOGIN_SUCCESS = 5;
	private final static int MSG_LOGIN_FAIL = 6;
	private final static int MSG_SHARE_SUCCESS = 7;
	private final static int MSG_SHARE_FAIL = 8;
	private final static int MSG_SHARE_OVER = 9;
	private final static int MSG_ADD_ALREADY = 10;
	private final static int MSG_ADD_PWD_ERR = 11;
	private final static int MSG_FINISH = 12;
	private final static int MSG_TMS_ERR = 13;
	private final static int MSG_IMEI_ERR = 14;
	private final static int MSG_ADD_ERR0 = 3;
	private final static int MSG_SET_IP = 16;

	private Button add_btn_sure;
	private EditText edit_did, edit_pwd, edit_name;
	private LinearLayout ll_back;
	/**
	 * resultString is the trimmed ID as typed, and is 16 or 21 characters by the time addDevice
	 * runs. password and deviceName are the other trimmed fields, and the worker threads read all
	 * three later.
	 */
	private String resultString, password, deviceName;
	private LoadingDialog loadingDlg;
	/**
	 * Running device count, loaded from preferences in getDeviceList. It numbers new default names
	 * in parseXmlGetDevice and is saved back on MSG_LOGIN_SUCCESS.
	 */
	private int deviceCount = 0;
	/**
	 * First 16 characters of resultString. It is the key for the duplicate check and for the
	 * localName update after success.
	 */
	private String deviceID;
	/**
	 * Assigned in parseXmlGetDevice only when the device list reply has result 0. Until then it is
	 * null and the thread that stores a typed name skips the database.
	 */
	public DeviceListDatabaseHelper dbHelper;
	/**
	 * Server addresses from the last parseTMSListXml call; setDeviceIP sends one request to each.
	 */
	private ArrayList<String> serverList = new ArrayList<String>();

	/**
	 * Each message first dismisses the current loading dialog and then runs the next step. The
	 * Handler is built with the activity on the main thread, so toasts and finish() here run on
	 * that thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mhandler = new Handler() {
		// Records which add reply started the chain: 0 for success, 3 for the password-error
		// reply. MSG_LOGIN_SUCCESS uses it to pick the toast, and it keeps its value between
		// messages.
		private int addSuccessType;

		public void handleMessage(Message msg) {
			if (loadingDlg != null) {
				loadingDlg.dismiss();
			}
			switch (msg.what) {
			// Both a plain success and the password-error reply continue the chain; only the toast
			// shown at the end differs.
			case MSG_ADD_SUCCESS:
				addSuccessType = 0;
				getTMSList();
				break;
			case MSG_ADD_PWD_ERR:
				addSuccessType = 3;
				getTMSList();
				break;
			case MSG_ADD_ERR:
				Toast.makeText(AddDeviceManullyActivity.this,
						R.string.add_did_error, Toast.LENGTH_SHORT).show();
				break;
			case MSG_ADD_ALREADY:
				Toast.makeText(AddDeviceManullyActivity.this,
						R.string.send_requestErr, Toast.LENGTH_SHORT).show();
				break;
			case MSG_LOGIN_ERR:
				Toast.makeText(AddDeviceManullyActivity.this,
						R.string.connect_err, Toast.LENGTH_SHORT).show();
				break;
			case MSG_LOGIN_FAIL:
				Toast.makeText(AddDeviceManullyActivity.this,
						R.string.login_loginERR, Toast.LENGTH_SHORT).show();
				break;

			case MSG_SHARE_FAIL:
				Toast.makeText(AddDeviceManullyActivity.this,
						R.string.send_requestErr, Toast.LENGTH_SHORT).show();
				finish();
				break;
			// finish() only marks the activity to close, so starting HomeActivity afterwards still
			// works. CLEAR_TOP clears activities above an existing HomeActivity in the task.
			case MSG_FINISH:
				finish();
				Intent mintent = new Intent();
				mintent.setClass(AddDeviceManullyActivity.this,
						HomeActivity.class);
				mintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mintent);
				break;
			case MSG_GET_DEVICE:
				getDeviceList();
				break;
			case MSG_LOGIN_SUCCESS:
				if (addSuccessType == 0) {
					Toast.makeText(AddDeviceManullyActivity.this,
							R.string.device_add, Toast.LENGTH_SHORT).show();
				}
				if (addSuccessType == 3) {
					Toast.makeText(AddDeviceManullyActivity.this,
							R.string.add_pwd_error, Toast.LENGTH_SHORT).show();
				}
				// Counts the device just added. Example: the stored count is 2, and
				// parseXmlGetDevice leaves deviceCount at 2 after one new device, so 3 is saved.
				// If no new entry was found, 3 is still saved.
				deviceCount++;
				SharedPreferences sharedPreferences = getSharedPreferences(
						"sanzhonghuichuang",
						android.content.Context.MODE_APPEND);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putInt("deviceCount", deviceCount);
				editor.commit();
				// A typed name replaces the default name in both the database and the in-memory
				// list, matched by the 16-character deviceID. The database work runs off the main
				// thread, and MSG_FINISH is posted only after it.
				if (!TextUtils.isEmpty(deviceName)) {
					new Thread() {
						public void run() {
							// The typed name is plain text: it is stored as it is, with no URL decoding.
							String name = deviceName;
							if (dbHelper != null) {
								SQLiteDatabase db = dbHelper
										.getWritableDatabase();
								DeviceListDatabaseManager dbManager = new DeviceListDatabaseManager(
										db);
								dbManager.update(deviceID, "localName",
										name);
								for (int i = 0; i < Config.woanDeviceList
										.size(); i++) {
									if (Config.woanDeviceList.get(i).getID()
											.equals(deviceID)) {
										Config.woanDeviceList.get(i)
												.setLocalName(name);
									}
								}
								if (db != null) {
									db.close();
								}
							}
							mhandler.sendMessage(mhandler
									.obtainMessage(MSG_FINISH));
						}
					}.start();

				} else {
					mhandler.sendMessage(mhandler.obtainMessage(MSG_FINISH));
				}
				break;
			case MSG_TMS_ERR:
				Toast.makeText(AddDeviceManullyActivity.this, R.string.init_err,
						Toast.LENGTH_SHORT).show();
				finish();
				break;
			case MSG_IMEI_ERR:
				Toast.makeText(AddDeviceManullyActivity.this,
						R.string.dialog_permission_hint, Toast.LENGTH_SHORT)
						.show();
				finish();
				break;
			case MSG_SET_IP:
				setDeviceIP();
				break;
			default:
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_device_manually);
		// On 5.0 and above the layout extends under a transparent status bar; on 4.4 the status
		// bar is made translucent. In both cases the title would otherwise sit under the status
		// bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// 5.0以上修改方案
				View decorView = getWindow().getDecorView();
				int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
				decorView.setSystemUiVisibility(option);
				getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				getWindow().setStatusBarColor(Color.TRANSPARENT);
			} else {
				getWindow()
						.addFlags(
								WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			}
		}
		LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) findViewById(
				R.id.LinearLayout_title).getLayoutParams();
		// Moves the title bar down by the status bar height so it clears the bar drawn over the
		// layout.
		p.topMargin = MyApplication.getInstance().getStatusBarHeight();
		findViewById(R.id.LinearLayout_title).setLayoutParams(p);
		edit_did = (EditText) findViewById(R.id.edit_did);
		edit_pwd = (EditText) findViewById(R.id.edit_pwd);
		edit_name = (EditText) findViewById(R.id.edit_name);
		add_btn_sure = (Button) findViewById(R.id.add_btn_sure);
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		add_btn_sure.setOnClickListener(this);
		ll_back.setOnClickListener(this);
		MyApplication.getInstance().addActivity(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			finish();
			break;
		case R.id.add_btn_sure:
			// All three fields are trimmed before the checks, so an entry of only spaces counts as
			// empty.
			resultString = edit_did.getText().toString().trim();
			password = edit_pwd.getText().toString().trim();
			deviceName = edit_name.getText().toString().trim();

			boolean isAdd = false;
			if (resultString.equals("")) {
				Toast.makeText(this, R.string.did_is_null, Toast.LENGTH_SHORT)
						.show();
				return;
			}
			if (password.equals("")) {
				Toast.makeText(this, R.string.password_is_null,
						Toast.LENGTH_SHORT).show();
				return;
			}
			// The password must be 4 to 16 characters long after trimming.
			if ((password.length() < 4) || (password.length() > 16)) {
				Toast.makeText(this, R.string.password_length_err,
						Toast.LENGTH_SHORT).show();
				return;
			}
			// deviceID keeps at most 16 characters. A 21-character entry is compared by its first
			// 16 only, while the full string is still sent to the server in addDevice.
			if (resultString.length() > 16) {
				deviceID = resultString.substring(0, 16);
			} else {
				deviceID = resultString;
			}
			// If the list already holds that ID, a toast is shown and no request is made.
			for (int i = 0; i < Config.woanDeviceList.size(); i++) {
				if (Config.woanDeviceList.get(i).getID().equals(deviceID)) {
					Toast.makeText(this, R.string.device_exist,
							Toast.LENGTH_SHORT).show();
					isAdd = true;
					break;
				}
			}
			if (isAdd) {
				Log.i("url", "isAdd=" + isAdd);
				return;
			}
			// Only 16- and 21-character IDs go to the server. Lengths from 17 to 20, or below 16,
			// fall through to the did_is_null toast.
			if (resultString.length() == 21 || resultString.length() == 16) {
				addDevice(password, resultString);
			} else {
				Toast.makeText(this, R.string.did_is_null, Toast.LENGTH_SHORT)
						.show();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Third step of the chain, run after getTMSList. It sends the same setIP request (first 16 ID
	 * characters, token, and TMS_IP as the push address) to every address in serverList with
	 * command '+'. Replies are only logged, and MSG_GET_DEVICE follows whatever they say. An empty
	 * serverList sends nothing but still moves on.
	 */
	private void setDeviceIP() {
		showLoading("");
		new Thread() {
			public void run() {
				SharedPreferences sharedPreferences = getSharedPreferences(
						"sanzhonghuichuang",
						android.content.Context.MODE_APPEND);
				String szImei = sharedPreferences.getString("szImei", null);
				String tms_ip = sharedPreferences.getString("TMS_IP", null);
				// A missing token or server address ends the chain with an error message whose
				// handler closes the activity.
				if ((szImei == null) || (szImei.equals(""))) {
					mhandler.sendMessage(mhandler.obtainMessage(MSG_IMEI_ERR));
				} else {
					if (tms_ip == null) {
						mhandler.sendMessage(mhandler.obtainMessage(MSG_TMS_ERR));
					} else {
						for (int i = 0; i < serverList.size(); i++) {
							String xmlstr = getStrOfSetIP(
									resultString.substring(0, 16), szImei,
									tms_ip);

							Log.i("url", "tms_ip" + serverList.get(i));
							Log.i("url", "获取服务器列表xmlstr" + xmlstr);
							char cmd = '+';
							String result = JNI.getString(serverList.get(i),
									cmd, xmlstr, xmlstr.length());

							Log.i("url", "添加设备result" + result);
						}
						mhandler.sendMessage(mhandler
								.obtainMessage(MSG_GET_DEVICE));
					}

				}
			};
		}.start();
	}

	/**
	 * Second step: asks TMS_IP for the server list with command ' ' and lets parseTMSListXml
	 * refill serverList. The returned result code is not checked. MSG_SET_IP is posted even when
	 * the reply is null, and in that case serverList keeps its earlier contents.
	 */
	private void getTMSList() {
		showLoading("");
		new Thread() {
			public void run() {
				SharedPreferences sharedPreferences = getSharedPreferences(
						"sanzhonghuichuang",
						android.content.Context.MODE_APPEND);
				String szImei = sharedPreferences.getString("szImei", null);
				String tms_ip = sharedPreferences.getString("TMS_IP", null);
				if ((szImei == null) || (szImei.equals(""))) {
					mhandler.sendMessage(mhandler.obtainMessage(MSG_IMEI_ERR));
				} else {
					if (tms_ip == null) {
						mhandler.sendMessage(mhandler.obtainMessage(MSG_TMS_ERR));
					} else {
						String xmlstr = getStrOfTMSList(szImei);

						Log.i("url", "tms_ip" + tms_ip);
						Log.i("url", "获取服务器列表xmlstr" + xmlstr);
						char cmd = ' ';
						String result = JNI.getString(tms_ip, cmd, xmlstr,
								xmlstr.length());

						Log.i("url", "添加设备result" + result);
						if (result != null) {
							parseTMSListXml(result);
						}
						mhandler.sendMessage(mhandler.obtainMessage(MSG_SET_IP));
					}

				}
			};
		}.start();
	}

	/**
	 * First step, started from onClick: sends the ID and password to the TMS_IP server with
	 * command '&'. A null reply maps to MSG_LOGIN_ERR. Otherwise the parsed result code picks the
	 * message, and any code outside 0 to 3, including -1 for an unreadable reply, becomes
	 * MSG_ADD_ERR.
	 */
	private void addDevice(final String devKey, final String resultString) {
		showLoading("");
		new Thread() {

			public void run() {
				SharedPreferences sharedPreferences = getSharedPreferences(
						"sanzhonghuichuang",
						android.content.Context.MODE_APPEND);
				String szImei = sharedPreferences.getString("szImei", null);
				String tms_ip = sharedPreferences.getString("TMS_IP", null);
				if ((szImei == null) || (szImei.equals(""))) {
					mhandler.sendMessage(mhandler.obtainMessage(MSG_IMEI_ERR));
				} else {
					if (tms_ip == null) {
						mhandler.sendMessage(mhandler.obtainMessage(MSG_TMS_ERR));
					} else {
						String xmlstr = getStrOfAddDevice(resultString, devKey,
								szImei);
						Log.i("woan", "tms_ip" + tms_ip);
						char cmd = '&';
						String result = JNI.getString(tms_ip, cmd, xmlstr,
								xmlstr.length());

						Log.i("woan", "添加设备result" + result);
						if (result == null) {
							mhandler.sendMessage(mhandler
									.obtainMessage(MSG_LOGIN_ERR));
						} else {
							int i = parseAddDeviceXml(result);
							if (i == 0) {

								mhandler.sendMessage(mhandler
										.obtainMessage(MSG_ADD_SUCCESS));
							} else if (i == 1) {

								mhandler.sendMessage(mhandler
										.obtainMessage(MSG_ADD_ERR));

							} else if (i == 2) {

								mhandler.sendMessage(mhandler
										.obtainMessage(MSG_ADD_ALREADY));
							} else if (i == 3) {
								mhandler.sendMessage(mhandler
										.obtainMessage(MSG_ADD_PWD_ERR));

							} else {
								mhandler.sendMessage(mhandler
										.obtainMessage(MSG_ADD_ERR));
							}
						}
					}
				}
			};

		}.start();
	}

	/**
	 * Last network step: reloads deviceCount, asks for the device list with command '$', and lets
	 * parseXmlGetDevice store new entries. No loading dialog is shown here. When the token or
	 * server address is missing, no message is posted and the chain stops.
	 */
	private void getDeviceList() {

		new Thread() {
			public void run() {
				SharedPreferences sharedPreferences = getSharedPreferences(
						"sanzhonghuichuang",
						android.content.Context.MODE_APPEND);
				String szImei = sharedPreferences.getString("szImei", null);
				String tms_ip = sharedPreferences.getString("TMS_IP", null);
				// Reloaded here so that numbering in parseXmlGetDevice starts from the saved
				// count.
				deviceCount = sharedPreferences.getInt("deviceCount", 0);
				if ((szImei != null) && (!szImei.equals("")) && (tms_ip != null)) {
					String xmlstr = getStrOfDevice(szImei);
					char cmd = '$';
					String result = JNI.getString(tms_ip, cmd, xmlstr,
							xmlstr.length());

					Log.i("woan", "设备列表result = " + result);
					if (result == null) {

						mhandler.sendMessage(mhandler.obtainMessage(MSG_LOGIN_ERR));

					} else {

						int i = parseXmlGetDevice(result);
						Log.i("woan", "Config.woanDeviceList"
								+ Config.woanDeviceList.size());
						if (i == 0) {

							mhandler.sendMessage(mhandler
									.obtainMessage(MSG_LOGIN_SUCCESS));
						} else {
							mhandler.sendMessage(mhandler
									.obtainMessage(MSG_LOGIN_FAIL));

						}
					}
					// This Thread was built without a Runnable, so Thread.run does nothing here.
					super.run();
				}
			};
		}.start();
	}

	/**
	 * 登录
	 * 
	 */
	public static String getStrOfLogin(String account, String pwd) {
		// Fills account, password and Config.apptype into the request in that order; the values
		// are inserted as given, without HTML encoding.
		String format = "<?xml version=\"1.0\"?><REQ><account>%s</account><password>%s</password><appType>%s</appType></REQ>";
		return String.format(format, account, pwd,
				Config.apptype);
	}

	/**
	 * 分享绑定
	 * 
	 */
	public static String getStrOfRequestShare(String userid, String ipcID,
			String owner) {
		// Placeholders are filled in the order userId, devId, ownerAccount, then Config.apptype.
		String format = "<?xml version=\"1.0\"?><REQ><userId>%s</userId><devId>%s</devId><ownerAccount>%s</ownerAccount><appType>%s</appType></REQ>";
		return String.format(format, userid, ipcID, owner,
				Config.apptype);
	}

	/**
	 * 获取设备列表
	 * 
	 */
	public static String getStrOfDevice(String token) {
		// The callers here pass the szImei value read from preferences as the token.
		String format = "<?xml version=\"1.0\"?><REQ><token>%s</token><appType>%s</appType></REQ>";
		return String.format(format, token, Config.apptype);
	}

	/***
	 * 获取追加设备
	 * 
	 */
	private int parseXmlGetDevice(String xmlStr) {
		// Returns -1 unless the reply has exactly one result element holding an integer; a
		// non-zero result is returned as is, without opening the database. On 0, each dev element
		// becomes a WoanDevice. Only IDs with no stored localName are saved to Device.db and
		// appended to Config.woanDeviceList. Any exception gives -1, and finally closes the
		// database on every path that opened it.
		int result = -1;

		DocumentBuilderFactory dBuilderFactory = DocumentBuilderFactory
				.newInstance();
		// Local counter for default names. Example: with count 2, the first new device is named
		// Doorcam, a tab and 3, and count becomes 3 for the next one.
		int count = deviceCount;
		SQLiteDatabase db = null;
		try {

			dBuilderFactory.setIgnoringElementContentWhitespace(true);
			InputStream inputStream = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = dBuilderFactory.newDocumentBuilder();
			Document doc = builder.parse(inputStream);
			Element rootElement = doc.getDocumentElement();
			NodeList nodelist = rootElement.getElementsByTagName("result");
			int nodeCount = nodelist.getLength();
			if (nodeCount != 1)
				return -1;
			Element resultElement = (Element) nodelist.item(0);
			result = Integer.parseInt(resultElement.getFirstChild()
					.getNodeValue());
			if (result != 0)
				return result;
			// 添加设备列表
			// 新建数据库操作对象
			dbHelper = new DeviceListDatabaseHelper(this, "Device.db",
					null, 1);
			db = dbHelper.getWritableDatabase();
			DeviceListDatabaseManager dbManager = new DeviceListDatabaseManager(
					db);
			NodeList devlist = rootElement.getElementsByTagName("dev");
			int nodelistSize1 = devlist.getLength();
			for (int i = 0; i < nodelistSize1; i++) {
				WoanDevice device = new WoanDevice();
				Node note0 = devlist.item(i);
				NodeList list = note0.getChildNodes();
				int n_size = list.getLength();
				// Child elements are matched by name, ignoring case, and unknown names are
				// skipped. An element with no text makes getFirstChild() null, and the resulting
				// exception ends the parse with -1.
				for (int j = 0; j < n_size; j++) {
					Node note = list.item(j);
					if ("devId".equalsIgnoreCase(note.getNodeName())) {
						device.setID(note.getFirstChild().getNodeValue());
					} else if ("devName".equalsIgnoreCase(note
							.getNodeName())) {
						device.setNAME(note.getFirstChild().getNodeValue());
					} else if ("devDID".equalsIgnoreCase(note.getNodeName())) {
						device.setDID(note.getFirstChild().getNodeValue());
					} else if ("devType".equalsIgnoreCase(note
							.getNodeName())) {
						device.setTYPE(note.getFirstChild().getNodeValue());
					} else if ("bind".equalsIgnoreCase(note.getNodeName())) {
						device.setBIND(note.getFirstChild().getNodeValue());
					} else if ("gateway".equalsIgnoreCase(note
							.getNodeName())) {
						device.setGATE(note.getFirstChild().getNodeValue());
					} else if ("devStatus".equalsIgnoreCase(note
							.getNodeName())) {
						device.setSTATUS(note.getFirstChild()
								.getNodeValue());
					} else if ("devKey".equalsIgnoreCase(note.getNodeName())) {
						device.setDevKey(note.getFirstChild().getNodeValue());
					} else if ("check".equalsIgnoreCase(note.getNodeName())) {
						device.setCheck(note.getFirstChild().getNodeValue());
					} else if ("version".equalsIgnoreCase(note
							.getNodeName())) {
						device.setVersion(note.getFirstChild()
								.getNodeValue());
					}
				}
				// A non-null localName means the device is already stored locally, so it is
				// neither saved again nor added to the list.
				String local = dbManager
						.queryLocal(device.getID(), "localName");
				if (local == null) {
					device.setLocalName("Doorcam\t" + (count + 1));
					// New entries take the password typed on this screen as their local key. push
					// defaults to 1 unless a value is already stored under this ID.
					if (password != null) {
						device.setLocalKey(password);
					}
					String push = dbManager
							.queryLocal(device.getID(), "push");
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

	/***
	 * 获取TMS服务器列表
	 * 
	 */
	private int parseTMSListXml(String xmlStr) {
		// Refills serverList from every ip child of each serverIP element and returns the result
		// code. It returns -1 when there is not exactly one result element or parsing fails. The
		// list is cleared only after the code parses, so an earlier failure keeps the old entries,
		// and a later failure keeps those added so far.
		int result = -1;

		DocumentBuilderFactory dBuilderFactory = DocumentBuilderFactory
				.newInstance();
		try {

			dBuilderFactory.setIgnoringElementContentWhitespace(true);
			InputStream inputStream = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = dBuilderFactory.newDocumentBuilder();
			Document doc = builder.parse(inputStream);
			Element rootElement = doc.getDocumentElement();
			NodeList nodelist = rootElement.getElementsByTagName("result");
			int nodeCount = nodelist.getLength();
			if (nodeCount != 1)
				return -1;
			Element resultElement = (Element) nodelist.item(0);
			result = Integer.parseInt(resultElement.getFirstChild()
					.getNodeValue());

			serverList.clear();
			NodeList devlist = rootElement.getElementsByTagName("serverIP");
			int nodelistSize1 = devlist.getLength();
			for (int i = 0; i < nodelistSize1; i++) {
				Node note0 = devlist.item(i);
				NodeList list = note0.getChildNodes();
				int n_size = list.getLength();
				for (int j = 0; j < n_size; j++) {
					Node note = list.item(j);
					if ("ip".equalsIgnoreCase(note.getNodeName())) {
						serverList.add(note.getFirstChild().getNodeValue());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns the integer in the single result element. It returns -1 when there are zero or
	 * several result elements, when the text is not a number, or when the XML does not parse.
	 */
	private int parseAddDeviceXml(String xmlStr) {
		int result = -1;

		DocumentBuilderFactory dBuilderFactory = DocumentBuilderFactory
				.newInstance();
		try {

			dBuilderFactory.setIgnoringElementContentWhitespace(true);
			InputStream inputStream = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = dBuilderFactory.newDocumentBuilder();
			Document doc = builder.parse(inputStream);
			Element rootElement = doc.getDocumentElement();
			NodeList nodelist = rootElement.getElementsByTagName("result");
			int nodeCount = nodelist.getLength();
			if (nodeCount != 1)
				return -1;
			Element resultElement = (Element) nodelist.item(0);
			result = Integer.parseInt(resultElement.getFirstChild()
					.getNodeValue());

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * SetIP
	 * 
	 */
	public static String getStrOfSetIP(String devId, String token, String pushIP) {
		// setDeviceIP passes the stored TMS_IP as pushIP.
		String format = "<?xml version=\"1.0\"?><REQ><devId>%s</devId><token>%s</token><pushIP>%s</pushIP><appType>%s</appType></REQ>";
		return String.format(format, devId, token, pushIP,
				Config.apptype);
	}

	/**
	 * 获取TMS列表
	 * 
	 */
	public static String getStrOfTMSList(String token) {
		// Produces the same text as getStrOfDevice for the same token. The callers tell the two
		// requests apart only by the command character passed to JNI.getString: ' ' here, '$' for
		// the device list.
		String format = "<?xml version=\"1.0\"?><REQ><token>%s</token><appType>%s</appType></REQ>";
		return String.format(format, token, Config.apptype);
	}

	/**
	 * 添加设备
	 * 
	 */
	public static String getStrOfAddDevice(String devId, String devKey,
			String token) {
		// Only devId and devKey go through TextUtils.htmlEncode, so a password containing '&' or
		// '<' arrives as an entity such as &amp; and does not break the XML. The token is inserted
		// as given.
		String format = "<?xml version=\"1.0\"?><REQ><devId>%s</devId><devKey>%s</devKey><token>%s</token><appType>%s</appType></REQ>";
		return String.format(format, TextUtils.htmlEncode(devId),
				TextUtils.htmlEncode(devKey), token, Config.apptype);
	}

	/**
	 * 分享
	 * 
	 */
	public static String getStrOfAdd(String devId, String userId) {
		// Parameters arrive as devId then userId, but the request lists userId first and devId
		// second.
		String format = "<?xml version=\"1.0\"?><REQ><userId>%s</userId><devId>%s</devId><appType>%s</appType></REQ>";
		return String.format(format, userId, devId,
				Config.apptype);
	}

	/**
	 * Each call makes a new LoadingDialog and overwrites loadingDlg. The handler dismisses
	 * whichever dialog the field holds when a message arrives.
	 */
	private void showLoading(String msg) {
		loadingDlg = new LoadingDialog(this, msg);
		loadingDlg.show();
		// Any key, including Back, only dismisses the dialog and is consumed. The worker thread
		// keeps running, and its message still arrives.
		loadingDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				loadingDlg.dismiss();
				return true;
			}
		});
	}
}
