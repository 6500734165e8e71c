/*
 * Hosts the single device fragment as the main screen and runs the start-up and resume work around
 * it. onCreate sets up the status bar, creates the external app folder and checks notification
 * permission. On the first launch after install it also clears the account's devices on the
 * platform and shows a permission hint, recording FIRST_INSTALL in shared preferences so this
 * happens once. Each onResume starts a worker thread that requests the device list through
 * JNI.getString, parses the XML reply and copies version and cloud values into both the local
 * database and Config.woanDeviceList. Worker threads post codes to mHandler, which shows the
 * toasts, dialogs and refresh broadcast on the main thread.
 */
package com.ralrilor.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.ralrilor.application.Config;
import com.ralrilor.application.JNI;
import com.ralrilor.application.MyApplication;
import com.ralrilor.application.WoanDevice;
import com.ralrilor.component.CheckVersionAsyncTask;
import com.ralrilor.db.DeviceListDatabaseHelper;
import com.ralrilor.db.DeviceListDatabaseManager;
import com.ralrilor.fragment.FragmentDevice;
import com.ralrilor.permission.FloatWindowManager;
import com.ralrilor.util.MyUtils;
import com.iflytek.autoupdate.IFlytekUpdate;
import com.iflytek.autoupdate.IFlytekUpdateListener;
import com.iflytek.autoupdate.UpdateInfo;
import com.iflytek.autoupdate.UpdateType;
import com.solmezo.ralrilor.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *
 * 主界面，显示导航以及页面逻辑。
 */

public class HomeActivity extends FragmentActivity implements View.OnClickListener{


	// 拓展设备列表
	private FragmentManager fragmentManager;
	private FragmentDevice fragDevice;
	/**
	 * Counts back presses inside the exit window; onKeyDown raises it and MSG_INIT_BACKCOUNT
	 * resets it to 0.
	 */
	private int backCount = 0;	// 按返回键退出计时
	public static final int MSG_INIT_BACKCOUNT = 0;			// 初始化按返回键退出计时的数目
	/**
	 * Built once when the class loads; onCreate creates this folder with mkdirs if it does not
	 * exist yet.
	 */
	public static String PATH_APP = Environment.getExternalStorageDirectory().getPath() + "/VistasmartTablet";		// APP文件夹目录

	/**
	 * Codes that worker threads post to mHandler; they must stay distinct from MSG_INIT_BACKCOUNT
	 * (0) because the handler switches on all of them together.
	 */
	private static final int MSG_LOGIN_ERR = 1;
	private static final int MSG_IMEI_ERR = 2;
	private static final int MSG_TMS_ERR = 3;
	private static final int MSG_READ_PERMISSION = 4;		// 开启通知权限弹出提示弹窗
	private static final int MSG_UPDATE_FRAGMENT = 5;		// 更新界面

	/**
	 * Read from FIRST_INSTALL, which defaults to true, so only a launch with no stored value runs
	 * the first-install steps.
	 */
	private boolean isFirst;	// 第一次安装程序之后运行

	private IFlytekUpdate updManager;

	/**
	 * Replaced with a new helper on each successful device-list parse; being static, the last one
	 * created is shared by every instance.
	 */
	public static DeviceListDatabaseHelper dbHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//去掉标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_home);
		//这么HomeActivity就是默认读取sanzhonghuichuang文件
		SharedPreferences sharedPreferences = HomeActivity.this.getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);

		// On Lollipop and above the content is laid out under a transparent status bar; on KitKat
		// the status bar is made translucent instead; older versions keep the default window.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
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
		//获取程序界面的布局管理器
		fragmentManager = getSupportFragmentManager();
		MyApplication.getInstance().addActivity(this);

		File file = new File(PATH_APP);
		if (!file.exists()) {
			file.mkdirs();
		}

		// 4.4以上的版本使用通知栏需要开启通知
		tryNotificationPermission();
		// tryNotificationPermission above only queues a message, so its dialog opens after
		// onCreate returns, while the first-install dialog below is shown at once.
		isFirst = sharedPreferences.getBoolean("FIRST_INSTALL",true);
		Log.i("url", "isFirst" + isFirst);
		// The flag is saved as false and committed right after the delete thread and the dialog
		// start, so later launches skip this block even when the delete request fails.
		if(isFirst){		// 在第一次安装程序的时候进行一次操作
			deleteAllDevice();
			FirstAllPermissionHint();
			isFirst = false;
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean("FIRST_INSTALL",isFirst);
			editor.commit();
		}
		build();


		//改变默认加载并且默认选中的区块
		setTabSelection(1);

		//表示当前activity正处于显示阶段，显示浮窗
		FloatWindowManager.getInstance().applyOrShowFloatWindow(this);



		//请求忽略电池优化，需要API 23及以上
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// startActivity throws if no screen handles the request, so the whole request is
			// wrapped and only the message is printed; when the app is already exempt no screen
			// opens.
			try{
				Intent in =new Intent();
				String packageName = getPackageName();
				PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
				if (!pm.isIgnoringBatteryOptimizations(packageName)) {
					in.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
					in.setData(Uri.parse("package:" + packageName));
					startActivity(in);
				}
			}catch (Exception e)
			{
				System.out.println(e.getMessage());
			}
		}

		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the activity.
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		registerReceiver(receiver, intentFilter);

	}

	/**
	 * Uploads the push token on its own thread because both the token lookup and JNI.getString
	 * block. It needs the stored IMEI and platform address and stops silently without either. The
	 * device is subscribed to a topic named by its IMEI each time, but the XML is sent only when
	 * the token differs from the one saved under refreshedToken. That value is saved only when the
	 * reply contains a result of 0, so a failed upload is retried on the next call.
	 */
	private void sendToken() {
		new Thread() {
			@Override
			public void run() {
				final String refreshedToken = FirebaseInstanceId.getInstance().getToken();
				if (refreshedToken != null){
					Log.i("MessageReceiver", "Refreshed token: " + refreshedToken);
					/* token发给平台进行存储操作 */
					SharedPreferences sp = HomeActivity.this.getSharedPreferences("sanzhonghuichuang", Context.MODE_MULTI_PROCESS);
					String szImei = sp.getString("szImei", null);
					if (szImei == null) {
						return;
					}
					String tms_ip = sp.getString("TMS_IP", null);
					if (tms_ip == null) {
						return;
					}
					String token = sp.getString("refreshedToken", null);
					FirebaseMessaging.getInstance().subscribeToTopic(szImei);
					if(token == null || !refreshedToken.equals(token)){
						char cmd = '\u0092';
						String xml = getStringOfPush(szImei, refreshedToken, Config.PUSH_TYPE_FCM, "VisitDoor", Config.apptype);
						Log.i("MessageReceiver", "xml:" + xml);
						String result = JNI.getString(tms_ip, cmd, xml, xml.length());
						Log.i("MessageReceiver", "result:" + result);

						if (result != null) {
							if (result.contains("<result>0</result>")) {
								SharedPreferences.Editor editor = sp.edit();
								editor.putString("refreshedToken", refreshedToken);
								editor.commit();
								Log.i("MessageReceiver", "谷歌推送使能值发送成功");
							} else {
								Log.i("MessageReceiver", "谷歌推送能值发送失败---result为" + result);
							}
						} else {
							Log.i("MessageReceiver", "谷歌推送能值发送失败---result为");
						}
					}
				}
			}

		}.start();
	}

	/**
	 * 拼接推送注册发送的数据
	 * @param token
	 * @return
	 */
	private String getStringOfPush(String szImei, String token, String pushType, String tokenType, String appType){
		// Each %s is filled in argument order, so for arguments A, B, C, D, E the body reads
		// <imei>A</imei><token>B</token><type>C</type><tokenType>D</tokenType><appType>E</appType>.
		String format = "<?xml version=\"1.0\"?><REQ><imei>%s</imei><token>%s</token><type>%s</type><tokenType>%s</tokenType><appType>%s</appType></REQ>";
		return String.format(format, szImei, token, pushType, tokenType, appType);
	}

	private void build() {
	}

	// 讯飞自动升级
	private void IFlytekcheckUpdateApp(){
		// Configures the shared update manager and starts autoUpdate; the outcome arrives later in
		// updateListener.
		updManager = IFlytekUpdate.getInstance(getApplicationContext());
		// 关闭调试模式
		updManager.setDebugMode(false);
		updManager.setParameter("update_wifi", "true");
		updManager.setParameter("update_icon", "true");
		// 设置更新对话框样式
		updManager.setParameter("update_style", "dialog");
		// 开始更新
		updManager.autoUpdate(HomeActivity.this, updateListener);
		//表示当前activity正处于显示阶段，显示浮窗
		FloatWindowManager.getInstance().applyOrShowFloatWindow(this);
	}

	private void checkUpdateApp(){
		try
	    {
			String packageName = getPackageName();
			// The store page address is built from this package name and passed with the installed
			// versionName to CheckVersionAsyncTask; a missing package only prints the stack trace.
			String url = "https://play.google.com/store/apps/details?id=" + packageName;

			PackageInfo info = getPackageManager().getPackageInfo(packageName, 0);
			new CheckVersionAsyncTask(this, info.versionName).execute(url);
			
	    }
	    catch (PackageManager.NameNotFoundException e)
	    {
			e.printStackTrace();
	    }
	}

	IFlytekUpdateListener updateListener = new IFlytekUpdateListener() {
		@Override
		public void onResult(int errorcode, UpdateInfo result) {
			// A nonzero error code or a null result is only logged; UpdateType.NoNeed means no
			// dialog is shown.
			if (errorcode == 0 && result != null) {
				// 有新版本时才提示
				if (result.getUpdateType() != UpdateType.NoNeed) {
					// 显示更新提示对话框
					updManager.showUpdateInfo(HomeActivity.this, result);
				}
			}else{
				Log.i("url","更新错误:"+errorcode);
			}

		}
	};

	/**
	 *
	 * 第一次安装界面提示
	 */
	public AlertDialog mDialog = null;
	/**
	 * Runs only while the activity is not finishing, since a dialog cannot be shown for a
	 * finishing window. The dialog lives in a local variable, separate from the mDialog field that
	 * NotificationPermissionHint reuses. show() comes before setContentView so the custom layout
	 * replaces the default content the dialog installs when first shown.
	 */
	private void FirstAllPermissionHint() {
		if (!this.isFinishing()) {
			final AlertDialog mDialog = new AlertDialog.Builder(this).create();
			mDialog.show();
			mDialog.setCanceledOnTouchOutside(false);// 设置点击屏幕Dialog不消失
			mDialog.getWindow().setContentView(R.layout.dialog_first_all_permission_hint);
			// 去设置
			mDialog.getWindow().findViewById(R.id.login_txv_set).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					mDialog.dismiss();
					// Build.VERSION.SDK is the API level as a string; below 23 the general
					// settings screen opens, from 23 on the app's own details page where runtime
					// permissions are granted.
					int sdkVersion = Integer.valueOf(Build.VERSION.SDK);

					try {
						if(sdkVersion < Build.VERSION_CODES.M){
							Intent intent = new Intent(Settings.ACTION_SETTINGS);
							startActivity(intent);
						}else{
							Uri packageURI = Uri.parse("package:" + getPackageName());
							// 启动应用设置界面
							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,packageURI);
							startActivityForResult(intent, 0);
						}

					} catch (Exception e) {
						// If no activity can handle the intent, a short toast reports the failure
						// instead.
						e.printStackTrace();
						Toast.makeText(HomeActivity.this, getString(R.string.dialog_permission_disc_err), Toast.LENGTH_SHORT).show();
					}
				}
			});
			// 取消
			mDialog.getWindow().findViewById(R.id.login_txv_cancel).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					mDialog.dismiss();
				}
			});
		}
	}
	/**
	 *
	 * 删除掉之前的设备数据
	 */
	private void deleteAllDevice() {

		// Runs on a worker thread because JNI.getString blocks. A missing or empty IMEI and a
		// missing platform address are reported through mHandler and end the thread, and a null
		// reply becomes MSG_LOGIN_ERR. Otherwise the parsed result code is only logged, with 0
		// logged as every device deleted.
		new Thread() {

			@Override
			public void run() {
				SharedPreferences sharedPreferences = HomeActivity.this.getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
				String szImei = sharedPreferences.getString("szImei", null);
				if (szImei == null || szImei.equals("")){
					mHandler.sendMessage(mHandler.obtainMessage(MSG_IMEI_ERR));
					return;
				}
				String tms_ip = sharedPreferences.getString("TMS_IP", null);
				if (tms_ip == null){
					mHandler.sendMessage(mHandler.obtainMessage(MSG_TMS_ERR));
					return;		// 平台IP还没有初始化成功
				}
				// The IMEI travels in the token element of the request built by getStrOfDelete.
				String xmlstr = getStrOfDelete(szImei);
				char cmd = '*';
				String result = JNI.getString(tms_ip, cmd, xmlstr, xmlstr.length());

				Log.i("woan", "删除设备result = " + result);
				if (result == null){
					mHandler.sendMessage(mHandler.obtainMessage(MSG_LOGIN_ERR));
				}else{
					int parseXml = parseXml(result);// 解析xml
					Log.i("woan", "删除所有设备 parseXML" + parseXml);

					if (parseXml == 0){
						Log.i("url", "删除所有设备成功!");
					}
				}
			}

		}.start();
	}

	/**
	 * 解析xmlstr
	 */
	private int parseXml(String xmlStr) {
		// Returns the integer inside the one <result> element found anywhere below the root, or -1
		// when there is not exactly one such element or when parsing or number conversion throws.
		// For example, <RES><result>0</result></RES> gives 0, while a reply with two result
		// elements gives -1.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		int res = -1;
		try {
			factory.setIgnoringElementContentWhitespace(true);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);
			NodeList nodelist = document.getDocumentElement().getElementsByTagName("result");
			int size = nodelist.getLength();

			if (size != 1) {
				res = -1;
			} else {
				Element resElement = (Element) nodelist.item(0);
				// An empty <result/> has no first child, so this throws and the method falls back
				// to -1.
				res = Integer.parseInt(resElement.getFirstChild().getNodeValue());

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 *
	 * 删除所有设备，拼接发送的数据
	 */
	private String getStrOfDelete(String token){
		// Same body as getStrOfDevice; the delete and list requests differ only in the command
		// character sent with them.
		String format = "<?xml version=\"1.0\"?><REQ><token>%s</token><appType>%s</appType></REQ>";
		return String.format(format, token, Config.apptype);
	}

	/**
	 * 检查通知权限，未开启时弹出提示
	 */
	public void tryNotificationPermission() {
		// Below KitKat the check is skipped. The dialog is posted through mHandler instead of
		// shown here, so it opens on the main thread after the current callback returns.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (!MyUtils.isNotificationEnabled(this)) {
				mHandler.sendMessage(mHandler.obtainMessage(MSG_READ_PERMISSION));
			}
		}
	}

	/**
	 * 通知管理的权限提示
	 */
	private void NotificationPermissionHint() {
		// The mDialog field is reused: an existing dialog is dismissed and shown again with the
		// notification layout, so repeated calls keep one dialog instead of stacking new ones.
		if (!this.isFinishing()) {
			if (mDialog != null){
				mDialog.dismiss();
			}else{
				mDialog = new AlertDialog.Builder(this).create();
			}
			mDialog.show();
			mDialog.setCanceledOnTouchOutside(false);// 设置点击屏幕Dialog不消失
			mDialog.getWindow().setContentView(R.layout.dialog_permission_layout);
			// 去设置
			mDialog.getWindow().findViewById(R.id.login_txv_set).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mDialog.dismiss();
					Uri packageURI = Uri.parse("package:" + getPackageName());
					// 启动应用设置界面
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
					startActivityForResult(intent, 0);
				}
			});
			// 取消
			mDialog.getWindow().findViewById(R.id.login_txv_cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mDialog.dismiss();
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so coming back from settings or another screen refetches the
		// device list.
		getDeviceFromTMS();
	}
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate; unregistering a receiver that was never
		// registered throws.
		unregisterReceiver(receiver);
	}

	/**
	 * 根据传入的index参数来设置选中的tab页。
	 *
	 * @param index
	 *            每个tab页对应的下标。 1：设备
	 */
	private void setTabSelection(int index) {
		// 开启一个Fragment事务
		FragmentTransaction transaction = fragmentManager.beginTransaction();


		// 事务开始之前先把所有的碎片都隐藏起来，然后再显示当前选中的碎片
		if (fragDevice != null) {
			// Hiding first leaves only the fragment chosen below visible; 1 is the only case, so
			// any other index just hides the device fragment and commits.
			transaction.hide(fragDevice);
		}

		switch (index) {

		case 1:
			// The fragment is added once into home_framelayout and later shown again; adding it
			// again would put a second copy on screen.
			if (fragDevice == null) {
				// 如果FragmentDevice为空，则创建一个并添加到界面上
				fragDevice = new FragmentDevice();

				transaction.add(R.id.home_framelayout, fragDevice);
			} else {
				// 如果FragmentDevice不为空，则直接将它显示出来
				transaction.show(fragDevice);
			}
			break;
		}
		transaction.commit();

	}

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the homekey reason finishes the activity; other reasons for closing system
			// dialogs, or a missing reason, are ignored.
			if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) // 监听home键
			{
				String reason = intent.getStringExtra("reason");
				if (reason != null) {
					if ("homekey".equals(reason)) // 表示按了home键,程序直接进入后台
					{
						finish();

					}
				}
			}
		}
	};

	@Override
	public void onClick(View v) {
		v.getId();
	}

	/**
	 * Created on the main thread while the activity is constructed, so handleMessage runs on the
	 * main looper and may show toasts and dialogs for the worker threads that post here.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case MSG_LOGIN_ERR:
				Toast.makeText(HomeActivity.this, R.string.connect_err,Toast.LENGTH_SHORT).show();
				break;
			case MSG_IMEI_ERR:
				Toast.makeText(HomeActivity.this, R.string.dialog_permission_hint, Toast.LENGTH_SHORT).show();	// 如果获取不到手机的imei需要给登录授权
				break;
			case MSG_TMS_ERR:
				Toast.makeText(HomeActivity.this, R.string.init_err,Toast.LENGTH_SHORT).show();
				break;
			case MSG_INIT_BACKCOUNT:		// 将退出时间重新初始化
				backCount = 0;
				break;
			case MSG_READ_PERMISSION:	// 读取通知权限
				NotificationPermissionHint();
				break;
				// Broadcasts the update fragment action so listeners can reload the list after
				// getDeviceFromTMS wrote new values.
				case MSG_UPDATE_FRAGMENT:	// 发送刷新广播
					Intent intent = new Intent();
					intent.setAction("update fragment");
					sendBroadcast(intent);
					break;
			}
		};
	};

	/**
	 *
	 * 从TMS平台获取设备列表
	 */
	private void getDeviceFromTMS(){
		// Fetches the device list on a worker thread; without an IMEI or platform address it
		// returns quietly, unlike deleteAllDevice, which shows a toast. A null reply or a nonzero
		// parse result posts nothing, so the screen is refreshed only after the database and
		// Config.woanDeviceList were updated.
		new Thread() {

			@Override
			public void run() {
				SharedPreferences sharedPreferences = HomeActivity.this.getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
				String szImei = sharedPreferences.getString("szImei", null);
				String tms_ip = sharedPreferences.getString("TMS_IP", null);
				if (szImei == null || szImei.equals("") || tms_ip == null){
					return;
				}

				String xmlstr = getStrOfDevice(szImei);

				Log.i("url", "getDeviceFromTMS设备列表xmlstr = " + xmlstr);
				char cmd = '$';
				String result = JNI.getString(tms_ip, cmd, xmlstr, xmlstr.length());

				Log.i("url", "getDeviceFromTMS设备列表result = " + result);
				if (result != null){	// 得到了result
					int parseXml = parseXmlGetDevice(result);
					if (parseXml == 0){
						mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_FRAGMENT));	// 发送广播刷新列表进行更新
					}
				}
			}

		}.start();

	}

	/**
	 * 解析xmlstr
	 */
	private int parseXmlGetDevice(String xmlStr) {
		// Returns -1 if the reply cannot be parsed or has other than one <result>, the platform
		// code itself when that is nonzero, and 0 after updating. Only devices already in
		// Config.woanDeviceList are touched: for each matching ID the version and cloud values go
		// to the database and to the list entry, and IDs not yet in the list are skipped.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		ArrayList<WoanDevice> list = new ArrayList<WoanDevice>();
		try {
			factory.setIgnoringElementContentWhitespace(true);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			// 解析xml
			Document document = builder.parse(is);
			Element root = document.getDocumentElement();
			NodeList nodelist = root.getElementsByTagName("result");
			int size = nodelist.getLength();

			if (size != 1) {
				return -1;
			} else {
				Element resElement = (Element) nodelist.item(0);
				int res = Integer.parseInt(resElement.getFirstChild().getNodeValue());
				// 获取失败，重新获取
				if (res != 0) {
					return res;
				}
				// dev
				NodeList devlist = root.getElementsByTagName("dev");
				int size1 = devlist.getLength();

				// Opens Device.db at schema version 1 through a fresh helper kept in the static
				// dbHelper; the database is closed once every dev element has been handled.
				dbHelper = new DeviceListDatabaseHelper(this, "Device.db", null, 1);
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				DeviceListDatabaseManager dbManager = new DeviceListDatabaseManager(db);

				for (int i = 0; i < size1; i++) {
					WoanDevice temp = new WoanDevice();
					// Children are matched by tag name regardless of case; text nodes between
					// elements match no name and are skipped, an unknown tag leaves its field
					// unset, and bPicture fills the cloud value written below.
					NodeList list2 = devlist.item(i).getChildNodes();
					int n = list2.getLength();
					for (int j = 0; j < n; j++) {
						Node note2 = list2.item(j);
						if ("devId".equalsIgnoreCase(note2.getNodeName()))
							temp.setID(note2.getFirstChild().getNodeValue());
						else if ("devName".equalsIgnoreCase(note2.getNodeName()))
							temp.setNAME(note2.getFirstChild().getNodeValue());
						else if ("devDID".equalsIgnoreCase(note2.getNodeName()))
							temp.setDID(note2.getFirstChild().getNodeValue());
						else if ("devType".equalsIgnoreCase(note2.getNodeName()))
							temp.setTYPE(note2.getFirstChild().getNodeValue());
						else if ("bind".equalsIgnoreCase(note2.getNodeName()))
							temp.setBIND(note2.getFirstChild().getNodeValue());
						else if ("gateway".equalsIgnoreCase(note2.getNodeName()))
							temp.setGATE(note2.getFirstChild().getNodeValue());
						else if ("devStatus".equalsIgnoreCase(note2.getNodeName()))
							temp.setSTATUS(note2.getFirstChild().getNodeValue());
						else if ("devKey".equalsIgnoreCase(note2.getNodeName()))
							temp.setDevKey(note2.getFirstChild().getNodeValue());
						else if ("check".equalsIgnoreCase(note2.getNodeName()))
							temp.setCheck(note2.getFirstChild().getNodeValue());
						else if ("bPicture".equalsIgnoreCase(note2.getNodeName()))
							temp.setCloud(note2.getFirstChild().getNodeValue());
						else if ("version".equalsIgnoreCase(note2.getNodeName()))
							temp.setVersion(note2.getFirstChild().getNodeValue());
					}
					// Every list entry with this ID is updated, so duplicate entries each receive
					// the values; equals is called on the list entry's ID, which therefore must
					// not be null.
					for (int k = 0; k < Config.woanDeviceList.size(); k++) {
						if (Config.woanDeviceList.get(k).getID().equals(temp.getID())) {
							dbManager.update(temp.getID(), "version", temp.getVersion());
							dbManager.update(temp.getID(), "cloud", temp.getCloud());
							Config.woanDeviceList.get(k).setVersion(temp.getVersion());
							Config.woanDeviceList.get(k).setCloud(temp.getCloud());
						}
					}
				}
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A reply that can't be parsed is no update: the caller sends no refresh.
			return -1;
		}

		return 0;
	}

	/**
	 *
	 * 拼接获取设备列表的xml
	 */
	public static String getStrOfDevice(String token){
		// Public and static so other code can build the same request; for token T it gives
		// <REQ><token>T</token><appType>…</appType></REQ> with Config.apptype filled in.
		String format = "<?xml version=\"1.0\"?><REQ><token>%s</token><appType>%s</appType></REQ>";
		return String.format(format, token, Config.apptype);
	}

	/**
	 * The first back press shows a hint and schedules MSG_INIT_BACKCOUNT 4000 ms later to reset
	 * the count; a second press before then finishes the activity. Presses at 0 s and 2 s exit,
	 * while presses at 0 s and 5 s leave the count at 1 and show the hint again. Back is always
	 * consumed by returning true; other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backCount++;
			if (backCount == 1) {
				Toast.makeText(HomeActivity.this, getString(R.string.more_exit_app), Toast.LENGTH_SHORT).show();
				mHandler.sendEmptyMessageDelayed(MSG_INIT_BACKCOUNT, 4000);
			}
			if (backCount == 2) {
				finish();
			}
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

}
