/*
 * Launch screen that checks storage permission, prepares local settings, and syncs the device list
 * before opening HomeActivity. The path runs requestPermission, then initData, then
 * getDeviceFromDB, then getDeviceFromTMS, then parseXmlGetDevice and updateDB. Background threads
 * do the file, database and network work and report back by posting message codes to mhandler,
 * which acts on them on the main thread. The static Config.woanDeviceList is shared state: it is
 * loaded from the Device.db table, merged with the server list and left for later screens. Every
 * ending of the sync chain, including failures, goes through MSG_ENTER_HOME.
 */
package com.ralrilor.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.huawei.android.hms.agent.HMSAgent;
import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;
import com.ralrilor.application.Config;
import com.ralrilor.application.JNI;
import com.ralrilor.application.MyApplication;
import com.ralrilor.application.WoanDevice;
import com.ralrilor.component.pushService;
import com.ralrilor.db.DeviceListDatabaseHelper;
import com.ralrilor.db.DeviceListDatabaseManager;
import com.ralrilor.util.MyUtils;
import com.ralrilor.widget.LoadingDialog;
import com.solmezo.ralrilor.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Only one screen is shown before the app moves on to HomeActivity, SelCountryActivity or a
 * permission settings page, and every one of those exits calls finish().
 */
public class WoanLauchActivity extends Activity {

    /**
     * Message codes for mhandler. The numbers only need to be distinct, because handleMessage
     * switches on them and nothing else reads them.
     */
    private static final int MSG_GET_TMS_OK       = 4;
    private static final int MSG_GET_TMS_ERR      = 5;
    private static final int MSG_FIRST_START      = 6;
    private static final int MSG_PING_TMS      	  = 7;
    private static final int MSG_CHECK_TMS_ISOK   = 8;

    private static final int MSG_LOGIN_FAIL       = 9;
    private static final int MSG_LOGIN_SUCCESS    = 10;

    private static final int MSG_ENTER_HOME       = 11;
    private static final int MSG_READ_PERMISSION       = 12;

    private static final int MSG_READ_PERMISSION_OK       = 13;
    private static final int MSG_GET_ERROR       = 14;

    /**
     * Created by showLoading. MSG_FIRST_START and MSG_GET_TMS_ERR dismiss it only when it is
     * non-null, so it may never have been shown.
     */
    private LoadingDialog loadingDlg = null;
    /**
     * Device token sent as the request token. It is generated once and kept in preferences, so
     * later launches reuse the same value.
     */
    private String szImei = null;

    /**
     * Sized to mTms.length when MSG_PING_TMS arrives, so all addresses are pinged at the same
     * time. MSG_GET_TMS_ERR calls shutdownNow on it.
     */
    private ExecutorService fixedThreadPool = null;
    /**
     * mTms and mTTLS must have equal lengths and be filled before MSG_PING_TMS is handled. Each
     * ping task reads and writes only its own index in them.
     */
    private String[] mTms;
    private int[] mTTLS;
    /**
     * Incremented by pool threads after each successful ping. MSG_CHECK_TMS_ISOK compares it with
     * mTms.length, so any failed ping stops the best-address choice.
     */
    private int mPingSuccess = 0;
    /**
     * Reassigned each time getDeviceFromDB or updateDB opens Device.db. Because it is static, any
     * other class reading it sees the most recent helper.
     */
    public static DeviceListDatabaseHelper dbHelper;

	/**
	 * Kept in a field so that repeated calls to readPermissionHint reuse one dialog instead of
	 * stacking new ones.
	 */
	private AlertDialog mReadPermissionDialog;

    private ImageView imageLauch;
    private LinearLayout root;
    /**
     * Sets up the screen, starts the permission check that drives the rest of the launch, starts
     * the push service and starts native initialisation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lauch);

        //沉浸式状态栏支持
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From Lollipop on, content is laid out under a transparent status bar. On KitKat the
            // translucent-status flag is the only option available.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                View decorView = getWindow().getDecorView();
                int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN	| View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                decorView.setSystemUiVisibility(option);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getWindow().setStatusBarColor(Color.TRANSPARENT);
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }

        imageLauch = (ImageView) findViewById(R.id.lauch_image);
        Glide.with(this).load(R.drawable.lauch_bg).into(imageLauch);
        root = (LinearLayout) findViewById(R.id.root);
        //收到图片通知的db文件检测
        MyApplication.getInstance().addActivity(this);
        // Makes sure the receive table in play.db exists before any notification code uses it. A
        // SQL failure is only logged and launch goes on.
        try {
            SQLiteDatabase sqLiteDatabase = openOrCreateDatabase(
                    "play.db", MODE_PRIVATE, null);
            sqLiteDatabase
                    .execSQL("CREATE TABLE IF NOT EXISTS receive (_id INTEGER PRIMARY KEY AUTOINCREMENT, time VARCHAR)");
            if (sqLiteDatabase != null) {
                sqLiteDatabase.close();
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        // May call initData right away when permissions are already granted. Otherwise the flow
        // continues in onRequestPermissionsResult, or on older systems through tryRAWPermission.
        requestPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO});
        Intent mintent = new Intent(this,pushService.class);
        startService(mintent);
        // The HMS agent connect and token calls only log their result codes. Launch never waits
        // for them.
        if (MyUtils.isInstallHMS()){
            HMSAgent.connect(this, new ConnectHandler() {
                @Override
                public void onConnect(int rst){
                    Log.i("MessageReceiver", "HMS connect end:" + rst);
                }
            });
            HMSAgent.Push.getToken(new GetTokenHandler() {
                @Override
                public void onResult(int rst) {
                    Log.i("MessageReceiver", "get token: end" + rst);
                }
            });
        }
        // A stored initString replaces the built-in INITSTRING. That field is an instance field,
        // so its initial value is already set before onCreate runs.
        SharedPreferences shared = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
        String str_initstring = shared.getString("initString", null);
        if (str_initstring != null)
            INITSTRING = str_initstring;
        // Native init runs on its own thread. Nothing in this class waits for it before the later
        // JNI.getString call in getDeviceFromTMS.
        new Thread() {
            public void run() {
                JNI.P2Pinit(INITSTRING);
            }
        }.start();
    }

    /**
     * Runs on the main thread once access is confirmed. It writes default preference values, makes
     * sure a device token exists, and then either sends the user to country selection or starts
     * the device sync.
     */
    private void initData()
    {

        SharedPreferences shared = getSharedPreferences("sanzhonghuichuang",
                Context.MODE_APPEND);

        String tms_ip = shared.getString("TMS_IP", null);
        String mUri = shared.getString("mCustomRingtone", null);
        // The ringtone default is stored as the literal text R.raw.doorbell, not as a resource id,
        // so it is written only when the key is missing.
        if (mUri == null)
        {
            mUri = "R.raw.doorbell";
            SharedPreferences.Editor editor = shared.edit();
            editor.putString("mCustomRingtone", mUri);
            editor.commit();
        }
        // isPlay is reset to false on every launch, whatever value the previous run left.
        SharedPreferences.Editor editor = shared.edit();
        //记录当前声音通知是否播放，没有播放在进行新的播放流程。
        editor.putBoolean("isPlay", false);
        editor.commit();
        // The -1 default marks a missing key. It is replaced by 0 so that updateDB can number new
        // devices starting from 1.
        int deviceCount = shared.getInt("deviceCount", -1);
        if (deviceCount == -1)
        {
            deviceCount = 0;
            editor = shared.edit();
            editor.putInt("deviceCount", deviceCount);
            editor.commit();
        }
        Log.i("url", "tms_ip:" + tms_ip);
        // The token is read through a multi-process handle so that a value written by another
        // process of the app is seen here.
        shared = getSharedPreferences("sanzhonghuichuang",
                Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        szImei = shared.getString("szImei", null);
        if (szImei == null) {
            editor = shared.edit();
            szImei = MyUtils.getUniqueID(this);
            editor.putString("szImei", szImei);
            editor.commit();
        }
        Log.i("url", "手机识别码：" + szImei);
        // With no stored TMS_IP there is no server to ask, so the user picks a country first and
        // this screen closes.
        if (tms_ip == null)
        {
            startActivity(new Intent(this, SelCountryActivity.class));
            finish();
        }
        else
        {
            // 线程先获取本地数据库的设备，并把它赋给全局变量
            // 为后面TMS获取设备准备
            mhandler.sendMessage(mhandler.obtainMessage(MSG_GET_TMS_OK));
        }
    }

    /**
     * Stops at the first permission that is not granted and then asks for the whole array under
     * request code 123. If all are granted, it moves straight to initData.
     */
    private void requestPermission(String[] permissions)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            boolean needPermission = false;
            int chkRes;
            for (int count = 0; count < permissions.length; count++)
            {
                chkRes = checkSelfPermission(permissions[count]);
                if (chkRes != PackageManager.PERMISSION_GRANTED)
                {
                    needPermission = true;
                    break;
                }
            }

            if (needPermission)
            {
                requestPermissions(permissions, 123);
            }
            else
            {
                initData();
            }
        }
        else
        {
            tryPermissions();
        }
    }

    /**
     * Handles only request code 123. On an older system the request is never made, so the version
     * check guards a path that cannot occur there.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 123)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                try
                {
                    // Only the first result, WRITE_EXTERNAL_STORAGE, decides the outcome;
                    // RECORD_AUDIO being denied does not block launch. An interrupted request can
                    // return an empty array, and the index error it causes is caught and treated
                    // as a denial.
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED)
                    {
                        readPermissionHint();
                    }
                    else
                    {
                        initData();
                    }
                }
                catch (Exception e)
                {
                    readPermissionHint();
                }
            }
        }
    }

    /**
     * Before Marshmallow there is no runtime permission API, so write access is tested by trying
     * it on a background thread.
     */
    public void tryPermissions()
    {
        new Thread() {
            public void run() {
                tryRAWPermission();
            }
        }.start();
    }

    /**
     * Probes write access by creating and then deleting a testRAW directory under
     * HomeActivity.PATH_APP. A failed mkdirs, a failed delete or a SecurityException each post
     * MSG_READ_PERMISSION; success posts MSG_READ_PERMISSION_OK.
     */
    public void tryRAWPermission() {
        try {
            File file = new File(HomeActivity.PATH_APP + "/testRAW");
            if (!file.exists()) {
                boolean ret = file.mkdirs();
                Log.i("url", "ret =" + ret);
                if (!ret)
                {
                    mhandler.sendMessage(mhandler.obtainMessage(MSG_READ_PERMISSION));
                    return;
                }
            }
            // This also runs right after a successful mkdirs, so a probe that succeeds always
            // leaves no directory behind.
            if (file.exists()) {
                boolean ret = file.delete();
                if (!ret)
                {
                    mhandler.sendMessage(mhandler.obtainMessage(MSG_READ_PERMISSION));
                    return;
                }
            }
            mhandler.sendMessage(mhandler.obtainMessage(MSG_READ_PERMISSION_OK));
        }
        catch (SecurityException e)
        {
            e.printStackTrace();
            mhandler.sendMessage(mhandler.obtainMessage(MSG_READ_PERMISSION));
        }
    }

    /**
     * Asks the server for the device list on a background thread and posts one of three result
     * codes. Every one of those codes leads to MSG_ENTER_HOME, so the user reaches the home screen
     * even when the request fails.
     */
    private void getDeviceFromTMS()
    {
        new Thread()
        {
            public void run()
            {
                SharedPreferences shared = getSharedPreferences(
                        "sanzhonghuichuang", Context.MODE_APPEND);
                String tms_ip = shared.getString("TMS_IP", null);
                // Both an empty token and a missing server address skip the request without
                // showing an error.
                if ((szImei == null) || (szImei.equals("")) || (tms_ip == null))
                {
                    mhandler.sendMessage(mhandler.obtainMessage(MSG_ENTER_HOME));
                    return;
                }

                // 获取设备列表
                String xmlstr = WoanLauchActivity.getStrOfDevice(szImei);
                Log.i("url", "getDeviceFromTMS设备列表xmlstr = " + xmlstr);
                // The request goes to the stored TMS_IP with '$' and the XML length as the other
                // arguments. A null reply is treated as a network failure and shows the netErr
                // toast.
                String result = JNI.getString(tms_ip,'$',xmlstr, xmlstr.length());
                Log.i("url", "getDeviceFromTMS设备列表result length = " + (result == null ? "null" : String.valueOf(result.length())));
                if(result == null){
                    mhandler.sendMessage(mhandler.obtainMessage(MSG_LOGIN_FAIL));
                }
                else
                {
                    // A nonzero code from the parser, either -1 for a malformed reply or the
                    // server's own result value, is posted as MSG_GET_ERROR.
                    int ret = parseXmlGetDevice(result);
                    if (ret == 0)
                    {
                        mhandler.sendMessage(mhandler.obtainMessage(MSG_LOGIN_SUCCESS));
                    } else
                    {
                        mhandler.sendMessage(mhandler.obtainMessage(MSG_GET_ERROR));
                    }
                }
            }

        }.start();
    }
    /**
     * Loads the saved devices into Config.woanDeviceList on a worker thread. It then goes home
     * directly when there is no active network, or asks the server when there is one.
     */
    private void getDeviceFromDB()
    {
        new Thread()
        {
            public void run()
            {
                // Version 1 of Device.db is opened through a new helper. The same file is opened
                // again later by updateDB.
                dbHelper = new DeviceListDatabaseHelper(WoanLauchActivity.this,
                        "Device.db", null, 1);
                SQLiteDatabase db = dbHelper.getWritableDatabase();

                Cursor cursor = db.query("DeviceList", null, null, null, null,
                        null, null);
                // With zero rows the list is not cleared, so it keeps whatever entries it already
                // held in this process.
                if (cursor.getCount() == 0)
                {
                }
                else if (cursor.moveToFirst())
                {// 确保游标指向第一行数据
                    // The list is rebuilt from the rows only after a first row is confirmed, so
                    // the database stays the single source for the next merge.
                    Config.woanDeviceList.clear();
                    do
                    {
                        try
                        {
                            WoanDevice device = new WoanDevice();
                            device.setID(cursor.getString(cursor.getColumnIndex("id")));
                            device.setNAME(cursor.getString(cursor
                                    .getColumnIndex("name")));
                            device.setDID(cursor.getString(cursor.getColumnIndex("did")));
                            device.setTYPE(cursor.getString(cursor
                                    .getColumnIndex("devtype")));
                            device.setBIND(cursor.getString(cursor.getColumnIndex("bind")));
                            device.setGATE(cursor.getString(cursor
                                    .getColumnIndex("gateway")));
                            device.setSTATUS(cursor.getString(cursor
                                    .getColumnIndex("devstatus")));
                            device.setDevKey(cursor.getString(cursor
                                    .getColumnIndex("devKey")));
                            device.setLocalName(cursor.getString(cursor
                                    .getColumnIndex("localName")));
                            device.setLocalKey(cursor.getString(cursor
                                    .getColumnIndex("localKey")));
                            device.setCheck(cursor.getString(cursor.getColumnIndex("checkCode")));
                            device.setPush(cursor.getString(cursor.getColumnIndex("push")));
                            // getColumnIndex returns -1 when a column is missing, and getString
                            // then throws. The separate catch blocks let rows from an older table
                            // layout load without cloud or version.
                            try
                            {
                                device.setCloud(cursor.getString(cursor.getColumnIndex("cloud")));
                            } catch (Exception e){

                            }
                            try {//捕获新旧版本切换崩溃
                                device.setVersion(cursor.getString(cursor.getColumnIndex("version")));
                            } catch (Exception e) {

                            }

                            // A row is added only when every required column read succeeds. If one
                            // of them throws a NullPointerException, that row is skipped and the
                            // loop moves on.
                            Config.woanDeviceList.add(device);
                        }
                        catch (NullPointerException e)
                        {
                            e.printStackTrace();
                        }

                    }
                    while (cursor.moveToNext());
                }
                if (cursor != null)
                {
                    cursor.close();
                }
                if (db != null)
                {
                    db.close();
                }
                Log.i("url", "本地数据库保存的设备="
                        + Config.woanDeviceList.size());

                // With no active network getActiveNetworkInfo returns null, so the availability
                // flag stays false.
                boolean isNetAvailable = false;
                ConnectivityManager mConnectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                if (mConnectivity.getActiveNetworkInfo() != null)
                    isNetAvailable = mConnectivity.getActiveNetworkInfo()
                            .isAvailable();

                Log.i("url", "连接到网络的isNetAvailable:" + isNetAvailable);
                if (!isNetAvailable)
                {// 无网络，直接进入主页
                    mhandler.sendMessage(mhandler.obtainMessage(MSG_ENTER_HOME));
                }
                else
                {// 连接TMS服务器获取设备
                    getDeviceFromTMS();
                }
            }
        }.start();
    }

    /**
     * Builds the device-list request. For example, token abc gives <?xml
     * version="1.0"?><REQ><token>abc</token><appType>…</appType></REQ>, with Config.apptype
     * filling the second field; both values are inserted exactly as given.
     */
    public static String getStrOfDevice(String token)
    {
        String format = "<?xml version=\"1.0\"?><REQ><token>%s</token><appType>%s</appType></REQ>";
        return String.format(format, token,Config.apptype);
    }
    /**
     * Created in a field initializer while the activity is built on the main thread, so it binds
     * to the main looper. Worker threads post here to start activities and show dialogs.
     */
    @SuppressLint("HandlerLeak")
    private Handler mhandler = new Handler()
    {

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // Sent only by initData when a server address is stored.
                case MSG_GET_TMS_OK:
                    getDeviceFromDB();
                    break;
                // Runs one ping task per address on a pool whose size equals the number of
                // addresses.
                case MSG_PING_TMS:
                    fixedThreadPool = Executors
                            .newFixedThreadPool(mTms.length);
                    for (int i = 0;i < mTms.length;i++)
                    {
                        fixedThreadPool.execute(new mPingThread(i));
                    }
                    break;
                // Runs after each successful ping, but acts only once every address has answered.
                // Until then the branch does nothing.
                case MSG_CHECK_TMS_ISOK:
                    if(mPingSuccess == mTms.length)
                    {
                        SharedPreferences shared = getSharedPreferences(
                                "sanzhonghuichuang", Context.MODE_APPEND);
                        SharedPreferences.Editor editor = shared.edit();
                        // getMax returns the index of the highest TTL. For example, TTLs {53, 117,
                        // 64} store mTms[1].
                        editor.putString("TMS_IP",
                                mTms[getMax(mTTLS)]);
                        editor.commit();
                        mhandler.sendMessage(mhandler
                                .obtainMessage(MSG_FIRST_START));
                    }
                    break;
                // Ends the ping path: the loading dialog is closed, the push service receives
                // another start request and the home screen replaces this one.
                case MSG_FIRST_START:
                    if (loadingDlg != null)
                    {
                        loadingDlg.dismiss();
                    }
                    Intent mintent = new Intent(WoanLauchActivity.this,pushService.class);
                    startService(mintent);
                    Intent intent = new Intent();
                    intent.setClass(WoanLauchActivity.this, HomeActivity.class);
                    startActivity(intent);
                    WoanLauchActivity.this.finish();
                    break;
                // Stops any pings still running, then offers country selection again through
                // dialog().
                case MSG_GET_TMS_ERR:
                    if (loadingDlg != null)
                    {
                        loadingDlg.dismiss();
                    }
                    if (fixedThreadPool != null)
                    {
                        fixedThreadPool.shutdownNow();
                    }
                    dialog();
                    break;
                // The network failure is shown as a toast, and the user still goes home with the
                // local device list.
                case MSG_LOGIN_FAIL:
                    Toast.makeText(WoanLauchActivity.this, R.string.netErr, Toast.LENGTH_SHORT).show();
                    mhandler.sendMessage(mhandler
                            .obtainMessage(MSG_ENTER_HOME));
                    break;
                case MSG_LOGIN_SUCCESS:
                    mhandler.sendMessage(mhandler
                            .obtainMessage(MSG_ENTER_HOME));
                    break;

                case MSG_GET_ERROR:
                    mhandler.sendMessage(mhandler
                            .obtainMessage(MSG_ENTER_HOME));
                    break;

                // The alpha goes from 1 to 1, so nothing changes visually. The 800 ms animation
                // only delays the switch to HomeActivity, which happens in onAnimationEnd.
                case MSG_ENTER_HOME:
                    AlphaAnimation anim=new AlphaAnimation(1f,1f);
                    anim.setDuration(800);

                    root.startAnimation(anim);
                    anim.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            Intent intent = new Intent();
                            intent.setClass(WoanLauchActivity.this, HomeActivity.class);
                            startActivity(intent);
                            WoanLauchActivity.this.finish();

                        }
                    });
                    break;
                // Posted from tryRAWPermission on its worker thread, so the dialog is built on the
                // main thread here.
                case MSG_READ_PERMISSION:
                    readPermissionHint();
                    break;
                case MSG_READ_PERMISSION_OK:
                    initData();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Pings one address and, if the ping succeeds, records its TTL. It then triggers the
     * all-answered check on the main thread.
     */
    private class mPingThread implements Runnable
    {
        /**
         * Index into both mTms and mTTLS.
         */
        private int mTmsIndex;
        public mPingThread(int index)
        {
            this.mTmsIndex = index;
        }

        @Override
        public void run()
        {
            String threadName = Thread.currentThread().getName();
            Log.i("url",mTmsIndex+"线程："+threadName+mTms);
            StringBuffer sb = new StringBuffer("");
            boolean ret = ping(mTms[mTmsIndex], sb);
            if (ret)
            {
                // Each successful ping increments the shared count. MSG_CHECK_TMS_ISOK then
                // compares the count with the number of addresses.
                mPingSuccess++;
                Log.i("url", "mPingSuccess=" + mPingSuccess);
                // sb holds the TTL digits taken from the ping output, for example 53.
                mTTLS[mTmsIndex] = Integer.valueOf(sb.toString());
                Log.i("url","TTL= "+mTTLS[mTmsIndex]);
                mhandler.sendMessage(mhandler.obtainMessage(MSG_CHECK_TMS_ISOK));
            }
            else
            {
                Log.i("url","failed："+mTms[mTmsIndex]);
            }
        }
    }
    /**
     * Runs the system ping command and reports reachability. It returns true when the exit status
     * is 0, or when a TTL was read even though the status was nonzero. The first non-empty TTL is
     * appended to sb, and every other parsed value is only logged.
     */
    private static final boolean ping(String tms,
                                      StringBuffer sb) {
        String result = null;
        try {
            String ip = tms;// ping 的地址，可以换成任何一种可靠的外网,域名网址
            // Sends 5 packets with a 20-second overall deadline, and this call blocks until the
            // output stream ends.
            Process p = Runtime.getRuntime().exec("ping -c 5 -w 20 " + ip);
            // 读取ping的内容，可以不加
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    p.getInputStream()));
            StringBuffer stringBuffer = new StringBuffer();
            String content = "";
            boolean isFindTTL = false;
            /********************* 过滤 ip 查找 ttl *******************/
            try{
                while ((content = in.readLine()) != null) {// 新增获取ttl及delay
                    // For a line such as "5 packets transmitted, 5 received, 0% packet loss",
                    // skipping the 10 characters of "received, " leaves "0%".
                    if(content.contains("packet loss")){
                        Log.i("TTT", "=====Message=====" + content.toString());
                        int i = content.indexOf("received");
                        int j = content.indexOf("%");
                        Log.i("TTT", "====丢包率====:" + content.substring(i + 10, j + 1));
                        String s1 = content.substring(i + 10, j + 1);
                        Log.i("TTT", "lost:" + s1);
                    }
                    // For "rtt min/avg/max/mdev = 10.1/12.3/15.2/1.1 ms", the first '/' at or
                    // after index 20 comes just before the average. The substring up to the next
                    // '.' gives "12".
                    if(content.contains("avg")){
                        Log.i("TTT", "=====avg=====" + content.toString());
                        int i = content.indexOf("/",20);
                        int j = content.indexOf(".",i);
                        Log.i("TTT", "====平均时延:====" + content.substring(i + 1, j));
                        String s1 = content.substring(i + 1, j);
                        Log.i("TTT", "delay:" + s1);
                        Log.i("url", "delay:" + s1);
                    }
                    // For "… ttl=53 time=12.3 ms", the text between "ttl" + 4 and "time" trims to
                    // "53". If the result is empty, the flag stays false and a later reply line is
                    // tried.
                    if(!isFindTTL && content.contains("ttl")){
                        Log.i("TTT", "=====ttl context=====" + content.toString());
                        int i = content.indexOf("ttl");
                        int j = content.indexOf("time");
                        Log.i("TTT", "====ttl====:" + content.substring(i + 4, j));
                        String s1 = content.substring(i + 4, j).trim();
                        if(s1.length()  > 0){
                            isFindTTL = true;
                        }
                        String s2 = content.substring(j + 5);
                        Log.i("TTT", "time:" + s2.substring(0,s2.length() - 2));
                        Log.i("TTT", "ttl:" + s1);
                        sb.append(s1);
                    }
                    stringBuffer.append(content);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Log.i("TTT","result content : " + stringBuffer.toString());

            /********************* 过滤 ip 查找 ttl *******************/

            int status = p.waitFor();

            // The result text is only logged in the finally block; callers receive the boolean.
            if (status == 0) {
                result = "successful~";
                return true;
            } else {
                if(isFindTTL){
                    return true;
                }else {
                    result = "failed~ cannot reach the IP address";
                    Log.i("failed","content = " + stringBuffer.toString());
                }
            }
        } catch (IOException e) {
            result = "failed~ IOException";
        } catch (InterruptedException e) {
            result = "failed~ InterruptedException";
            e.printStackTrace();
        } finally {
            Log.i("TTT", "result = " + result);
        }
        return false;
    }

    /**
     * Returns the index of the first largest value. For example, {64, 128, 128} gives 1, and an
     * empty array gives 0.
     */
    public static int getMax(int[] arr) {
        int val = Integer.MIN_VALUE;
        int maxIndex = 0;
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] > val) {
                maxIndex = i;
                val = arr[i];
            }
        }
        return maxIndex;
    }

    private String INITSTRING = "EFGBFFBJKDJAGMJDEGGAFCENHBNLHMNAHAFKBFCHABJGLILGDKAGCEPMGDLBIBLGADNJKKDHOMNMBJCNJNMJ";

    /**
     * Parses the server reply into devices and merges them through updateDB. It returns -1 unless
     * there is exactly one result element, and it returns the server's code when that code is
     * nonzero. Any exception, such as an empty child element, is caught and 0 is returned without
     * a merge.
     */
    private int parseXmlGetDevice(String xmlStr) {
        int ret = 0;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder;
        ArrayList<WoanDevice> serverDeviceList = new ArrayList<WoanDevice>();
        try {
            factory.setIgnoringElementContentWhitespace(true);
            InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
            builder = factory.newDocumentBuilder();

            Document document = builder.parse(is);

            Element root = document.getDocumentElement();

            // getElementsByTagName searches all descendants, so a result element nested anywhere
            // under the root counts toward the single-element rule.
            NodeList nodelist = root.getElementsByTagName("result");
            int size = nodelist.getLength();
            if (size != 1)
                return -1;
            Element resElement = (Element) nodelist.item(0);
            // A non-numeric result value throws NumberFormatException. That exception reaches the
            // outer catch, and the method then returns 0.
            ret = Integer.parseInt(resElement.getFirstChild().getNodeValue());
            if (ret != 0)
                return ret;

            NodeList devlist = root.getElementsByTagName("dev");
            size = devlist.getLength();
            for (int i = 0; i < size; i++)
            {
                WoanDevice temp = new WoanDevice();
                Node devNode = devlist.item(i);
                NodeList list = devNode.getChildNodes();
                int n = list.getLength();

                // Tag names match regardless of case, and unknown children are ignored. In a dev
                // without a devId the ID stays at its default, which updateDB then compares.
                for (int j = 0; j < n; j++) {
                    Node note = list.item(j);
                    if ("devId".equalsIgnoreCase(note.getNodeName())) {
                        temp.setID(note.getFirstChild().getNodeValue());
                    } else if ("devName".equalsIgnoreCase(note.getNodeName())) {
                        temp.setNAME(note.getFirstChild().getNodeValue());
                    } else if ("devDID".equalsIgnoreCase(note.getNodeName())) {
                        temp.setDID(note.getFirstChild().getNodeValue());
                    } else if ("devType".equalsIgnoreCase(note.getNodeName())) {
                        temp.setTYPE(note.getFirstChild().getNodeValue());
                    } else if ("bind".equalsIgnoreCase(note.getNodeName())) {
                        temp.setBIND(note.getFirstChild().getNodeValue());
                    } else if ("gateway".equalsIgnoreCase(note.getNodeName())) {
                        temp.setGATE(note.getFirstChild().getNodeValue());
                    } else if ("devStatus".equalsIgnoreCase(note.getNodeName())) {
                        temp.setSTATUS(note.getFirstChild().getNodeValue());
                    } else if ("devKey".equalsIgnoreCase(note.getNodeName())) {
                        temp.setDevKey(note.getFirstChild().getNodeValue());
                    }
                    else if ("check".equalsIgnoreCase(note.getNodeName())) {
                        temp.setCheck(note
                                .getFirstChild().getNodeValue());
                    }
                    else if ("bPicture".equalsIgnoreCase(note.getNodeName())) {
                        temp.setCloud(note
                                .getFirstChild().getNodeValue());
                    } else if ("version".equalsIgnoreCase(note.getNodeName())) {
                        temp.setVersion(note
                                .getFirstChild().getNodeValue());
                    }

                }
                serverDeviceList.add(temp);
            }
            updateDB(serverDeviceList);// 和本地数据库进行比较
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The caller treats this 0 as success.
        return 0;
    }

    /**
     * Makes Device.db and Config.woanDeviceList match the server list. Local devices missing on
     * the server are deleted; server devices missing locally are added with default local
     * credentials; devices found in both get their version and cloud values refreshed. For
     * example, local {A,B} and server {B,C} delete A, add C and refresh B.
     */
    private void updateDB(ArrayList<WoanDevice> serverDeviceList) {
        dbHelper = new DeviceListDatabaseHelper(this, "Device.db",
                null, 1);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        DeviceListDatabaseManager dbManager = new DeviceListDatabaseManager(db);
        // 查询云端服务器有没有本地设备
        boolean isServerContains ;
        boolean isLocalContains;

        // An explicit iterator is used so that it.remove() can drop entries during the loop
        // without a ConcurrentModificationException.
        for (Iterator<WoanDevice> it = Config.woanDeviceList.iterator(); it
                .hasNext();)//遍历本地所有设备
        {
            WoanDevice localDevice = it.next();
            isServerContains = false;
            for (WoanDevice device : serverDeviceList)// 遍历云端设备列表
            {
                if (device.getID().equals(localDevice.getID()))
                {
                    isServerContains = true;
                    break;
                }
            }
            if (isServerContains == false)// 本地有设备id在云端服务器没有找到
            {
                Log.i("url", "删除该设备id=" + localDevice.getID());
                dbManager.deleteDevice(localDevice.getID());
                it.remove();
            }
            else
            {
                Log.i("url", "删除本地服务器上没有的设备,本地存在该设备id=" +
                        localDevice.getID());
            }
        }
        // This runs after the deletions, so the list searched here holds only devices that are
        // also on the server.
        for (WoanDevice serverDevice:serverDeviceList)
        {
            isLocalContains = false;
            for (WoanDevice device : Config.woanDeviceList)
            {
                if (device.getID().equals(serverDevice.getID())) {
                    isLocalContains = true;
                    break;
                }
            }
            if(!isLocalContains)
            {// 本地数据库没有服务器上传的设备id
                // 向数据库里面插入一个设备
                SharedPreferences shared = getSharedPreferences(
                        "sanzhonghuichuang", Context.MODE_APPEND);
                // The count grows by one for each device added and is never lowered here. With a
                // count of 2, the new device is named "Visitdoor\t3".
                int deviceCount = shared.getInt("deviceCount", 0);
                SharedPreferences.Editor editor = shared.edit();
                editor.putInt("deviceCount", deviceCount + 1);
                editor.commit();
                Log.i("url", "添加本地没有服务器上有的设备id=" + serverDevice.getID());
                // 默认在servicer上的本地密码为admin
                // 默认在servicer上的本地设备名称为Visitdoor + index

                serverDevice.setLocalKey("admin");
                // The name joins the prefix and the number with a tab character.
                serverDevice.setLocalName("Visitdoor"+"\t"+(deviceCount + 1));
                dbManager.addDevice(serverDevice);
                Config.woanDeviceList.add(serverDevice);
            }
            else
            {
                //在线设备的id如果本地存在，更新版本信息和是否支持云服务

                dbManager.update(serverDevice.getID(),"version",serverDevice.getVersion());
                // Only these two columns are overwritten, so local names and keys chosen by the
                // user are kept. The loop below mirrors the same two fields into every in-memory
                // entry with this ID.
                dbManager.update(serverDevice.getID(),"cloud",serverDevice.getCloud());
                for(int i = 0;i<Config.woanDeviceList.size();i++){

                    if(Config.woanDeviceList.get(i).getID().equals(serverDevice.getID())){
                        Config.woanDeviceList.get(i).setVersion(serverDevice.getVersion());
                        Config.woanDeviceList.get(i).setCloud(serverDevice.getCloud());
                    }
                }
               
                Log.i("url", "添加本地没有服务器上有的设备,"
                        + "本地存在该设备id=" + serverDevice.getID());
            }
        }
        if (db != null) {
            db.close();
        }
    }

    /**
     * Does nothing while the activity is finishing, because showing a dialog on a closing window
     * fails.
     */
    protected void dialog() {
        if (!this.isFinishing()){
            final AlertDialog mDialog = new AlertDialog.Builder(this).create();
            mDialog.show();
            mDialog.setCanceledOnTouchOutside(false);
            // The custom layout is applied to the dialog's window after show(), and the button
            // listeners are then looked up in that layout.
            mDialog.getWindow().setContentView(R.layout.dialog_init_err);
            mDialog.getWindow().findViewById(R.id.login_txv_sure)
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            mDialog.dismiss();
                            startActivity(new Intent(WoanLauchActivity.this,
                                    SelCountryActivity.class));
                            WoanLauchActivity.this.finish();
                        }
                    });
        }

    }

    /**
     * Decodes a raw resource with RGB_565, two bytes per pixel, to use less memory than ARGB_8888.
     * A resource that cannot be decoded gives a null bitmap and fails on the log line.
     */
    public BitmapDrawable compressPic(int id) {

        BitmapFactory.Options opt = new BitmapFactory.Options();
        // inPurgeable and inInputShareable only have an effect on older Android versions; newer
        // ones ignore them.
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        InputStream is = this.getResources().openRawResource(id);
        Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);
        Log.i("url","bitmap= " + bitmap.getByteCount());
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new BitmapDrawable(getResources(), bitmap);
    }

    /**
     * Returning true from the key listener consumes every key, including Back, so only code can
     * close this dialog.
     */
    private void showLoading(String msg) {
        loadingDlg = new LoadingDialog(this, msg);
        loadingDlg.show();
        loadingDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                return true;
            }
        });
    }

    /**
     * Explains that the permission is missing. Either button closes this activity: "set" opens a
     * settings screen and "cancel" simply exits.
     */
    private void readPermissionHint()
    {
        if(!this.isFinishing())
        {
            // An existing dialog is dismissed and shown again with a fresh layout, so repeated
            // denials show one dialog.
            if (mReadPermissionDialog != null)
            {
                mReadPermissionDialog.dismiss();
            }
            else
            {
                mReadPermissionDialog = new AlertDialog.Builder(this).create();
            }

            mReadPermissionDialog.show();
            mReadPermissionDialog.setCanceledOnTouchOutside(false);
            mReadPermissionDialog.getWindow().setContentView(R.layout.dialog_read_permission_hint);
            mReadPermissionDialog.getWindow().findViewById(R.id.login_txv_set)
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v)
                        {
                            mReadPermissionDialog.dismiss();
                            finish();
                            // The version is read by parsing the legacy Build.VERSION.SDK string
                            // into a number.
                            int sdkVersion = Integer.valueOf(Build.VERSION.SDK);
                            try
                            {
                                Intent intent = null;
                                // The app-details page with a package URI only exists from
                                // Marshmallow, when runtime permissions were introduced. Older
                                // systems open the general settings screen instead.
                                if(sdkVersion < Build.VERSION_CODES.M)
                                {
                                    intent = new Intent(Settings.ACTION_SETTINGS);
                                    startActivity(intent);
                                }
                                else
                                {
                                    Uri packageURI = Uri.parse("package:" + getPackageName());
                                    intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                                    startActivityForResult(intent, 0);
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    });
            // Cancel closes this launch screen, and no later launch step runs.
            mReadPermissionDialog.getWindow().findViewById(R.id.login_txv_cancel)
                    .setOnClickListener(new View.OnClickListener()
                    {

                        @Override
                        public void onClick(View v)
                        {
                            mReadPermissionDialog.dismiss();
                            finish();
                        }
                    });
        }
    }
}
