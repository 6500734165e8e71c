/*
 * Finds devices on the local network and registers a chosen one with a remote server. On start it
 * listens on a random TCP port, broadcasts that port number over UDP, and collects the text each
 * connecting device sends as its ID. After a fixed window the listener stops and the deduplicated
 * IDs are listed. Tapping an ID asks for a password, then background threads run add, server-list,
 * push-address and device-list requests through JNI.getString, each posting the next step's
 * message to the UI handler. The last step stores new devices locally and returns to HomeActivity,
 * while most failed steps show a toast and finish.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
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
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Random;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AddDeviceByLANActivity extends Activity {
	/**
	 * Replaced in onCreate and onFresh by a random port from 4356 to 49889: nextInt(45534) yields
	 * 0 to 45533, plus 4356.
	 */
	private int mPort = 8080;
	/**
	 * These three are assigned by the listener thread; the UI thread closes serverSocket to stop
	 * it, and each Receive_Thread copies the other two when constructed.
	 */
	private ServerSocket serverSocket;
	private Socket clientSocket;
	private InputStream inputstream;

	/**
	 * Message codes for the handler; worker threads post them so UI work and the next request step
	 * run on the main thread.
	 */
	private static final int MSG_SHOW_LIST = 0;
	private static final int MSG_TIME_OUT = 1;
	private static final int MSG_IMEI_ERR = 2;
	private static final int MSG_TMS_ERR = 3;
	private static final int MSG_LOGIN_ERR = 4;
	private static final int MSG_ADD_ERR = 5;
	private static final int MSG_ADD_ERR0 = 6;
	private static final int MSG_ADD_ALREADY = 7;
	private static final int MSG_ADD_PWD_ERR = 8;
	private static final int MSG_ADD_SUCCESS = 9;
	private static final int MSG_LOGIN_SUCCESS = 10;
	private static final int MSG_LOGIN_FAIL = 11;
	private static final int MSG_GET_DEVICE = 12;
	private static final int MSG_SET_IP = 13;
	private MulticastSocket ms;
	/**
	 * Listening window in milliseconds before MSG_TIME_OUT stops the listener and shows the list.
	 */
	private int timeOut = 3000;
	private ServerSocket_thread serversocket_thread = null;
	private ListView listView;
	/**
	 * Raw ID strings in arrival order, appended only on the UI thread and deduplicated when the
	 * list is shown.
	 */
	private ArrayList<String> idList;
	private IDAdapter adapter;
	public DeviceListDatabaseHelper dbHelper;

	private int deviceCount = 0;

	/**
	 * Filled by parseTMSListXml, then walked by setDeviceIP.
	 */
	private ArrayList<String> serverList = new ArrayList<String>();

	/**
	 * Set when the password dialog is confirmed; setDeviceIP sends its first 16 characters.
	 */
	private String DevIDKey = null;
	/**
	 * Also read by parseXmlGetDevice as the local key for newly stored devices.
	 */
	private String password;
	// 操作动作
	private Handler handler = new Handler() {
		// Carries the add outcome across several messages to MSG_LOGIN_SUCCESS: 0 after a plain
		// add, 3 when the server reported a password error but the flow went on.
		private int addSuccessType;
@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOW_LIST:
			if (loadingDlg != null) {
				// When the activity is already finishing, the list is not built at all.
				if (AddDeviceByLANActivity.this.isFinishing()) {
					break;
				}
				loadingDlg.dismiss();
				loadingDlg = null;
			}
			idList = removeDuplicate(idList);
			adapter = new IDAdapter();
			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			break;
			case MSG_TIME_OUT:
				// Shows the list first, then stops the listener: closing serverSocket makes the
				// blocked accept throw, and with isRunning false the loop exits; join waits at
				// most one second on the main thread.
				handler.sendEmptyMessage(MSG_SHOW_LIST);
				if (serversocket_thread != null) {
					serversocket_thread.isRunning = false;
					if (serverSocket != null && !serverSocket.isClosed()) {
						try {
							serverSocket.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					try {
						serversocket_thread.join(1000);
						serversocket_thread = null;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				break;
			case MSG_IMEI_ERR:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				Toast.makeText(AddDeviceByLANActivity.this, R.string.dialog_permission_hint, Toast.LENGTH_SHORT).show();
				AddDeviceByLANActivity.this.finish();
				break;
			case MSG_TMS_ERR:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				Toast.makeText(AddDeviceByLANActivity.this, R.string.init_err, Toast.LENGTH_SHORT).show();
				AddDeviceByLANActivity.this.finish();
				break;
			case MSG_LOGIN_ERR:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				Toast.makeText(AddDeviceByLANActivity.this, R.string.connect_err, Toast.LENGTH_SHORT).show();
				AddDeviceByLANActivity.this.finish();
				break;
			case MSG_ADD_ERR:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				Toast.makeText(AddDeviceByLANActivity.this, R.string.add_err, Toast.LENGTH_SHORT).show();
				AddDeviceByLANActivity.this.finish();
				break;
			case MSG_ADD_ERR0:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				break;
			case MSG_ADD_ALREADY:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				Toast.makeText(AddDeviceByLANActivity.this, R.string.send_requestErr, Toast.LENGTH_SHORT).show();
				AddDeviceByLANActivity.this.finish();
				break;
			// A password error (code 3) still continues to the server-list step like a success;
			// only the final toast differs.
			case MSG_ADD_PWD_ERR:
				addSuccessType = 3;
				getTMSList();
				break;
			case MSG_ADD_SUCCESS:
				addSuccessType = 0;
			getTMSList();
				break;
			case MSG_LOGIN_SUCCESS:
				if (loadingDlg != null) {
					if (!AddDeviceByLANActivity.this.isFinishing()) {
						loadingDlg.dismiss();
					}
				}
			// Example: after MSG_ADD_PWD_ERR set addSuccessType to 3, the add_pwd_error toast
			// shows instead of device_add.
			if (addSuccessType == 0) {
				Toast.makeText(AddDeviceByLANActivity.this, R.string.device_add, Toast.LENGTH_SHORT).show();
			}
			if (addSuccessType == 3) {
				Toast.makeText(AddDeviceByLANActivity.this, R.string.add_pwd_error, Toast.LENGTH_SHORT).show();
			}
			// Counts the device just added and persists the total, which getDeviceList reads back
			// as the starting point for default names.
			deviceCount = deviceCount + 1;
			SharedPreferences spSaveSetting = getSharedPreferences("sanzhonghuichuang", Activity.MODE_APPEND);
			SharedPreferences.Editor editorSaveSetting = spSaveSetting.edit();
			editorSaveSetting.putInt("deviceCount", deviceCount);
			editorSaveSetting.commit();

			AddDeviceByLANActivity.this.finish();
				Intent intent = new Intent();
				intent.setClass(AddDeviceByLANActivity.this, HomeActivity.class);
				// clear all previous activity and start a new main activity
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			break;
			case MSG_LOGIN_FAIL:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
			Toast.makeText(AddDeviceByLANActivity.this, R.string.login_loginERR, Toast.LENGTH_SHORT).show();
			AddDeviceByLANActivity.this.finish();
			break;
			// MSG_SET_IP and MSG_GET_DEVICE are the middle links of the chain: getTMSList posts
			// MSG_SET_IP, setDeviceIP posts MSG_GET_DEVICE, and getDeviceList posts the login
			// result.
			case MSG_GET_DEVICE:
			getDeviceList();
			break;
			case MSG_SET_IP:
			setDeviceIP();
			break;
			default:
				break;
			}
		}
	};
	/**
	 * Current progress dialog; showLoading replaces it each time and the handler cases dismiss it
	 * when a step ends.
	 */
	private LoadingDialog loadingDlg = null;
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_device_by_lan);

		// On 5.0 and later the layout draws under a transparent status bar; on 4.4 the bar is made
		// translucent instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			//透明状态栏
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				//5.0
				View decorView = getWindow().getDecorView();
				int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
								| View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
				decorView.setSystemUiVisibility(option);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				getWindow().setStatusBarColor(Color.TRANSPARENT);
			}else {
				//4.4
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			}
		}
		// Pushes the title bar below the status bar, since the content now starts under it.
		LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) findViewById(R.id.LinearLayout_title).getLayoutParams();
		p.topMargin = MyApplication.getInstance().getStatusBarHeight();
		findViewById(R.id.LinearLayout_title).setLayoutParams(p);
		MyApplication.getInstance().addActivity(this);

		listView = (ListView) findViewById(R.id.listview);
		SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddhhmmss");
		sdf.format(new Date());
		mPort = new Random().nextInt(45534);
		mPort = mPort + 4356;
		// The local Wi-Fi address is only logged.
		Log.i("url", "ip:" + getLocalIpAddress());
		Log.i("url", "mPort:" + mPort);
		idList = new ArrayList<String>();
		showLoading(getString(R.string.loading));

			// The listener thread is started before the broadcast thread, so binding is at least
			// under way when devices learn the port.
			serversocket_thread = new ServerSocket_thread();
			serversocket_thread.start();
			sendUDPBroadcast();

	}

	/**
	 * Sends one datagram whose payload is mPort as decimal text, e.g. port 12345 becomes the five
	 * ASCII bytes 12345, telling devices where to connect back.
	 */
	private void sendUDPBroadcast() {
		new Thread() {
			public void run() {
				// If the socket can't be created, ms stays null and the send below throws into the
				// second catch, so nothing is sent.
				try {
					ms = new MulticastSocket();
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					// TTL only matters when the target is a multicast address.
					ms.setTimeToLive(4);
					byte[] data = (mPort + "").getBytes();
					// Host and port can be overridden by the system properties ralrilor.lan.host
					// and ralrilor.lan.port; otherwise the limited broadcast address and port
					// 16666 are used.
					InetAddress address = InetAddress.getByName(System.getProperty("ralrilor.lan.host", "255.255.255.255"));
					Log.i("url", "是否是广播地址" + address.isMulticastAddress());
					DatagramPacket dataPacket = new DatagramPacket(data, data.length, address, Integer.getInteger("ralrilor.lan.port", 16666));
					ms.send(dataPacket);
					ms.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.start();
	}

	/**
	 * 数组去重
	 * 
	 * @param list
	 * @return
	 */
	public static ArrayList<String> removeDuplicate(ArrayList<String> list) {
		// LinkedHashSet keeps the first occurrence of each string in original order; the same list
		// is refilled and returned, e.g. [A, B, A] becomes [A, B].
		Set<String> set = new LinkedHashSet<String>();
		set.addAll(list);
		list.clear();
		list.addAll(set);
		return list;
	}

	/**
	 * 获取设备列表
	 */
	private void getDeviceList() {

		// Reads token, server address and saved count from preferences; with no token or no server
		// address it ends without posting any message.
		new Thread() {
			public void run() {
				SharedPreferences sp = getSharedPreferences("sanzhonghuichuang", Activity.MODE_APPEND);
				String szImei = sp.getString("szImei", null);
				String tms_ip = sp.getString("TMS_IP", null);
				// Reloads the stored count so parseXmlGetDevice numbers new devices after the
				// existing ones.
				deviceCount = sp.getInt("deviceCount", 0);

				if (szImei == null || szImei.equals("")) {
					return;
				}

				if (tms_ip == null) {

				} else {
					String xmlstr = getStrOfDevice(szImei);
					char cmd = '$';
					String result = JNI.getString(tms_ip, cmd, xmlstr, xmlstr.length());// TCP连接tms服务器
					Log.i("url", "设备列表result = " + result);
					// A null reply from JNI.getString is handled as a connection error; otherwise
					// 0 from the parser means success and any other value login failure.
					if(null == result) {
						handler.sendMessage(handler.obtainMessage(MSG_LOGIN_ERR));
					}else {
						int parseXml = parseXmlGetDevice(result);
						if (parseXml == 0) {
							handler.sendMessage(handler.obtainMessage(MSG_LOGIN_SUCCESS));
						}else{
							handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
						}
					}
					super.run();
				}
			};
		}.start();
	}

	/**
	 * Returns -1 unless the reply has exactly one result element, the server's nonzero code as it
	 * is, -1 on any parse or database exception (e.g. a child element with no text makes
	 * getFirstChild null), else 0 after storing devices.
	 */
	private int parseXmlGetDevice(String xmlStr) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// count starts at the saved total and drives the default names below.
		int count = deviceCount;
		SQLiteDatabase db = null;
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
			} else {
				Element restElement = (Element) nodelist.item(0);
				int res = Integer.parseInt(restElement.getFirstChild()
					.getNodeValue());
				if (res != 0) {
					return res;
				} else {
					// Device.db is opened only for a zero result and closed in finally.
					dbHelper = new DeviceListDatabaseHelper(this,
						"Device.db", null, 1);
					db = dbHelper.getWritableDatabase();
					DeviceListDatabaseManager dbManager = new DeviceListDatabaseManager(
						db);

						// getElementsByTagName searches all descendants, so dev elements are found
						// at any depth.
						NodeList devlist = root.getElementsByTagName("dev");
						int size1 = devlist.getLength();

						for (int i = 0; i < size1; i++) {
							WoanDevice device = new WoanDevice();
							NodeList list = devlist.item(i).getChildNodes();
							int n = list.getLength();
							// Child names match case-insensitively; unknown elements and
							// whitespace text nodes fall through every branch.
							for (int j = 0; j < n; j++) {
								Node note = list.item(j);
								if ("devId".equalsIgnoreCase(note.getNodeName())) {
									device.setID(note.getFirstChild()
										.getNodeValue());
								} else if ("devName".equalsIgnoreCase(note
									.getNodeName())) {
									device.setNAME(note.getFirstChild()
										.getNodeValue());
								} else if ("devDID".equalsIgnoreCase(note
									.getNodeName())) {
									device.setDID(note.getFirstChild()
										.getNodeValue());
								} else if ("devType".equalsIgnoreCase(note
									.getNodeName())) {
									device.setTYPE(note.getFirstChild()
										.getNodeValue());
								} else if ("bind".equalsIgnoreCase(note
									.getNodeName())) {
									device.setBIND(note.getFirstChild()
										.getNodeValue());
								} else if ("gateway".equalsIgnoreCase(note
									.getNodeName())) {
									device.setGATE(note.getFirstChild()
										.getNodeValue());
								} else if ("devStatus".equalsIgnoreCase(note
									.getNodeName())) {
									device.setSTATUS(note.getFirstChild()
										.getNodeValue());
								} else if ("devKey".equalsIgnoreCase(note
									.getNodeName())) {
									device.setDevKey(note.getFirstChild()
										.getNodeValue());
								} else if ("check".equalsIgnoreCase(note
									.getNodeName())) {
									device.setCheck(note.getFirstChild()
										.getNodeValue());
								} else if ("version".equalsIgnoreCase(note
									.getNodeName())) {
									device.setVersion(note.getFirstChild()
										.getNodeValue());
								}
							}
							// A stored localName marks a device as known; only devices without one
							// get defaults and are added to the database and
							// Config.woanDeviceList.
							String localnamestr = dbManager.queryLocal(
								device.getID(), "localName");
							if (localnamestr == null) {
								// Example: with a saved count of 2, the first new device is named
								// Vistasmart, a tab, then 3.
								device.setLocalName("Vistasmart\t" + (count + 1));
								if (password != null) {
									device.setLocalKey(password);
								}
								String push = dbManager.queryLocal(
									device.getID(), "push");
								// Push defaults to "1" when nothing is stored for this ID.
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

	/**
	 * Same request body as getStrOfTMSList; only the command character sent with it differs, '$'
	 * here versus a space.
	 */
	public static String getStrOfDevice(String token) {  //获取设备列表
		String format = "<?xml version=\"1.0\"?><REQ><token>%s</token><appType>%s</appType></REQ>";
		return String.format(format, token,Config.apptype);
	}

	/**
	 * Click handler from the layout: repeats discovery with a fresh random port, an empty list and
	 * a new listener, stopping any running listener the same way as MSG_TIME_OUT.
	 */
	public void onFresh(View view) {
		mPort = new Random().nextInt(45534);
		mPort = mPort + 4356;
		showLoading(getString(R.string.loading));
		// Clearing keeps the same list object, which the adapter reads through the field anyway.
		if (idList != null) {
			idList.clear();
		} else {
			idList = new ArrayList<String>();
		}

		if (serversocket_thread == null) {

				serversocket_thread = new ServerSocket_thread();
				serversocket_thread.start();
		} else {
			serversocket_thread.isRunning = false;
			if (serverSocket != null && !serverSocket.isClosed()) {
				try {
					serverSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				serversocket_thread.join(1000);
				serversocket_thread = null;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

				serversocket_thread = new ServerSocket_thread();
				serversocket_thread.start();
		}

		sendUDPBroadcast();
	}

	// 开启TCP线程，接收数据
	class ServerSocket_thread extends Thread {
		boolean isRunning = true;

		public void run() {
			try {
				serverSocket = new ServerSocket(mPort);
			} catch (IOException e) {
				e.printStackTrace();
			}

			// The stop timer is scheduled once per listener, as soon as it starts, even if binding
			// failed.
			handler.sendMessageDelayed(handler.obtainMessage(MSG_TIME_OUT), timeOut);

			// Each accepted connection gets its own reader thread; the loop only ends when another
			// thread sets isRunning false and closes serverSocket, making accept throw an
			// IOException here.
			while (isRunning) {
				try {
					Log.i("url", "TCP服务器等待连接。。。");
					clientSocket = serverSocket.accept();
					inputstream = clientSocket.getInputStream();
					Receive_Thread receive_Thread = new Receive_Thread();
					receive_Thread.start();
					sleep(10);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// 启动新线程读取数据
	class Receive_Thread extends Thread {
		// This reader's own connection, taken before the next accept replaces the fields.
		private final Socket socket = clientSocket;
		private final InputStream in = inputstream;

		public void run() {
			Log.i("url", "TCP服务器接受数据。。。");

			try {
				// One read of up to 6 KB is taken as the whole ID; if the peer closes without
				// sending, len is -1, the String constructor throws and the catch drops that
				// connection.
				byte[] buf = new byte[6 * 1024];
				int len = in.read(buf);
				Log.i("url", new String(buf, 0, len));
				final String id = new String(buf, 0, len);
				// The list belongs to the UI thread, which shows it.
				handler.post(new Runnable() {
					public void run() {
						idList.add(id);
						// adapter is null until MSG_SHOW_LIST first builds it; until then IDs only
						// accumulate.
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					// Closing the socket also closes its input stream.
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the listener like MSG_TIME_OUT so the port is released when the screen is
		// destroyed.
		if (serversocket_thread != null) {
			serversocket_thread.isRunning = false;
			if (serverSocket != null && !serverSocket.isClosed()) {
				try {
					serverSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				serversocket_thread.join(1000);
				serversocket_thread = null;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Password prompt for one ID, shown only while the activity is not finishing.
	 */
	private void dialog(final String id) {
		if (!AddDeviceByLANActivity.this.isFinishing()) {
			final AlertDialog mDialog;
			mDialog = new AlertDialog.Builder(this).create();
			// show() comes before setContentView and clearing FLAG_ALT_FOCUSABLE_IM: AlertDialog
			// sets that flag when its own content has no text field, which would keep the soft
			// keyboard away from the custom EditText.
			mDialog.show();
			mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			mDialog.getWindow().setContentView(R.layout.dialog_add_device);

			TextView devIdText = (TextView) mDialog.getWindow().findViewById(R.id.devIdText);
			devIdText.setText(getString(R.string.dev_id) + id);
			final EditText edit_input_device_pwd = (EditText) mDialog.getWindow().findViewById(R.id.input_device_pwd);

			mDialog.getWindow().findViewById(R.id.login_txv_sure).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Trimmed input must be 4 to 16 characters; e.g. "abc" gets the length toast
					// and the dialog stays open.
					password = edit_input_device_pwd.getText().toString().trim();
					if (password.equals("")) {
						Toast.makeText(AddDeviceByLANActivity.this, R.string.password_is_null, Toast.LENGTH_SHORT).show();
					} else if (password.length() < 4 || password.length() > 16) {
						Toast.makeText(AddDeviceByLANActivity.this, R.string.password_length_err, Toast.LENGTH_SHORT).show();
					} else {
						// The ID and password kept here are read later by setDeviceIP and
						// parseXmlGetDevice.
						DevIDKey = id;
						mDialog.dismiss();
						addDevice(password, id);
					}
				}
			});
			// 取消
			mDialog.getWindow().findViewById(R.id.login_txv_cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mDialog.dismiss();
				}
			});
		}

	}

	/**
	 * 设置设备推送地址
	 */
	private void setDeviceIP() {

		new Thread() {
			public void run() {
				SharedPreferences sp = getSharedPreferences("sanzhonghuichuang", Activity.MODE_APPEND);
				String szImei = sp.getString("szImei", null);
				String tms_ip = sp.getString("TMS_IP", null);
				if (szImei == null || szImei.equals("")) {
					handler.sendMessage(handler.obtainMessage(MSG_IMEI_ERR));
					return;
				}

				if (tms_ip == null) {
					handler.sendMessage(handler.obtainMessage(MSG_TMS_ERR));
				} else {
					for (int i = 0; i < serverList.size(); i++) {
						// DevIDKey needs at least 16 characters, or substring throws and this
						// thread ends without posting; the push address is the TMS_IP preference,
						// the same for every server.
						String xmlstr = getStrOfSetIP(DevIDKey.substring(0, 16), szImei, tms_ip);
						Log.i("url", "tms_ip" + serverList.get(i));
						Log.i("url", "获取服务器列表xmlstr" + xmlstr);
						char cmd = '+';
						// Replies are only logged; MSG_GET_DEVICE is posted whatever they were,
						// and right away when serverList is empty.
						String result = JNI.getString(serverList.get(i), cmd, xmlstr, xmlstr.length());// TCP连接tms服务器
						Log.i("url", "添加设备result" + result);
					}
					handler.sendMessage(handler.obtainMessage(MSG_GET_DEVICE));
				}
			};
		}.start();
	}

	/**
	 * 获取服务器列表
	 */
	private void getTMSList() {

		new Thread() {
			public void run() {
				SharedPreferences sp = getSharedPreferences("sanzhonghuichuang", Activity.MODE_APPEND);
				String szImei = sp.getString("szImei", null);
				String tms_ip = sp.getString("TMS_IP", null);
				if (szImei == null || szImei.equals("")) {
					handler.sendMessage(handler.obtainMessage(MSG_IMEI_ERR));
					return;
				}
				if (tms_ip == null) {
					handler.sendMessage(handler.obtainMessage(MSG_TMS_ERR));
				} else {
					String xmlstr = getStrOfTMSList(szImei);
					Log.i("url", "tms_ip" + tms_ip);
					Log.i("url", "获取服务器列表xmlstr" + xmlstr);
					char cmd = ' ';
					String result = JNI.getString(tms_ip, cmd, xmlstr, xmlstr.length());// TCP连接tms服务器
					Log.i("url", "添加设备result" + result);
					// With a null reply serverList keeps its previous content; the parser's return
					// code is not checked, so the flow goes on to MSG_SET_IP either way.
					if(null != result) {
						parseTMSListXml(result);
					}
					handler.sendMessage(handler.obtainMessage(MSG_SET_IP));
				}
			};
		}.start();
	}

	/**
	 * 添加设备
	 */
	private void addDevice(final String devKey, final String id) {
		// Empty message: the progress dialog shows without text.
		showLoading("");
		new Thread() {
			public void run() {
				SharedPreferences sp = getSharedPreferences("sanzhonghuichuang", Activity.MODE_APPEND);
				String szImei = sp.getString("szImei", null);
				String tms_ip = sp.getString("TMS_IP", null);
				if (szImei == null || szImei.equals("")) {
					handler.sendMessage(handler.obtainMessage(MSG_IMEI_ERR));
					return;
				}

				if (tms_ip == null) {
					handler.sendMessage(handler.obtainMessage(MSG_TMS_ERR));
				} else {
					String xmlstr = getStrOfAddDevice(id, devKey, szImei);
					Log.i("woan", "szImei" + szImei);
					Log.i("woan", "tms_ip" + tms_ip);
					char cmd = '&';
					String result = JNI.getString(tms_ip, cmd, xmlstr, xmlstr.length());// TCP连接tms服务器
					Log.i("woan", "添加设备result" + result);
					if(result == null) {
						handler.sendMessage(handler.obtainMessage(MSG_LOGIN_ERR));
					}else {
						int parseResult = parseAddDeviceXml(result);
						// Reply codes: 0 added, 2 already added, 3 password error, anything else,
						// including -1 for an unreadable reply, add error.
						if (parseResult == 0) {
							handler.sendMessage(handler.obtainMessage(MSG_ADD_SUCCESS));
						} else if (parseResult == 2) {
							handler.sendMessage(handler.obtainMessage(MSG_ADD_ALREADY));
						} else if (parseResult == 3) {
							handler.sendMessage(handler.obtainMessage(MSG_ADD_PWD_ERR));
						}else {
							handler.sendMessage(handler.obtainMessage(MSG_ADD_ERR));
						}
					}
				}
			};
		}.start();
	}

	/**
	 * 解析xml
	 * 
	 * @param xmlStr
	 * @return 成功：0 失败：-1 未找到
	 */
	private int parseTMSListXml(String xmlStr) {
		// Returns the result code; when exactly one result exists, serverList is cleared and
		// refilled from the ip children of every serverIP element, whatever that code is.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		int res = -1;
		try {
			factory.setIgnoringElementContentWhitespace(true);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);
			Element root = document.getDocumentElement();
			NodeList nodelist = root.getElementsByTagName("result");
			int size = nodelist.getLength();
			if (size != 1) {
				res = -1;
			} else {
				Element rest = (Element) nodelist.item(0);
				res = Integer.parseInt(rest.getFirstChild().getNodeValue());
				serverList.clear();
				NodeList devlist = root.getElementsByTagName("serverIP");
				int size1 = devlist.getLength();

				for (int i = 0; i < size1; i++) {
					Node note0 = devlist.item(i);
					NodeList list = note0.getChildNodes();
					int n = list.getLength();
					for (int j = 0; j < n; j++) {
						Node note = list.item(j);
						if ("ip".equalsIgnoreCase(note.getNodeName())) {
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
	 * 解析xml
	 * 
	 * @param xmlStr
	 * @return 成功：0 失败：-1 未找到
	 */
	private int parseAddDeviceXml(String xmlStr) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Stays -1 when the reply isn't parseable XML, the result text isn't an integer, or result
		// appears other than once.
		int res = -1;
		try {
			factory.setIgnoringElementContentWhitespace(true);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);
			Element root = document.getDocumentElement();
			NodeList nodelist = root.getElementsByTagName("result");
			int size = nodelist.getLength();
			if (size != 1) {
				res = -1;
			} else {
				Element rest = (Element) nodelist.item(0);
				res = Integer.parseInt(rest.getFirstChild().getNodeValue());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	public static String getStrOfSetIP(String devId, String token, String pushIP) { // 设置设备推送IP地址
		String format = "<?xml version=\"1.0\"?><REQ><devId>%s</devId><token>%s</token><pushIP>%s</pushIP><appType>%s</appType></REQ>";
		// Values go into the XML unchanged, in the order devId, token, pushIP, appType.
		return String.format(format, devId, token, pushIP, Config.apptype);
	}

	public static String getStrOfTMSList(String token) {
		String format = "<?xml version=\"1.0\"?><REQ><token>%s</token><appType>%s</appType></REQ>";
		return String.format(format, token, Config.apptype);
	}

	public static String getStrOfAddDevice(String devId, String devKey, String token) {
		String format = "<?xml version=\"1.0\"?><REQ><devId>%s</devId><devKey>%s</devKey><token>%s</token><appType>%s</appType></REQ>";
		// devId and devKey pass through TextUtils.htmlEncode, so a password containing < or &
		// still yields well-formed XML.
		return String.format(format, TextUtils.htmlEncode(devId), TextUtils.htmlEncode(devKey), token, Config.apptype);
	}

	@SuppressWarnings("deprecation")
	private String getLocalIpAddress() {
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ipAddress = wifiInfo.getIpAddress();
		return String.format("%d.%d.%d.%d", (ipAddress & 0xff), (ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));
	}

	class IDAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Reads the activity's field on every call, so a cleared or replaced idList shows
			// after notifyDataSetChanged.
			return idList == null ? 0 : idList.size();
		}

		@Override
		public Object getItem(int position) {
			return idList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.listview_item_id, null);
				holder.id = (TextView) convertView.findViewById(R.id.tv_id);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.id.setText(idList.get(position));
			// The listener is rebound on every call so a recycled row opens the dialog for its
			// current position.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog(idList.get(position));
				}
			});

			return convertView;
		}
	}

	private class ViewHolder {
		public TextView id;
	}

	private void showLoading(String msg) {
		loadingDlg = new LoadingDialog(AddDeviceByLANActivity.this, msg);
		loadingDlg.show();
		// Any key event, including back, dismisses the dialog and is consumed; the activity stays
		// open and the background step keeps running.
		loadingDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
				loadingDlg.dismiss();
				return true;
			}
		});
	}
	/**
	 * Click handler from the layout; finishing leads to onDestroy, which stops the listener.
	 */
	public void goBack(View v) {
		this.finish();
	}
}
