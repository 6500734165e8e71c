/*
 * Walks a door device through joining the phone's Wi-Fi and then registers it with the server.
 * First it turns Wi-Fi on if needed and joins one of two open device hotspots. It then pushes the
 * server address, home SSID and Wi-Fi password to the device through JNI and switches the phone
 * back to its earlier network. Finally it either recognises the device as known or asks for its
 * password, adds it, refreshes server and device lists and stores new devices locally. Every
 * worker thread reports by posting a message code to the main-thread handler, which updates the
 * screen and starts the next thread, so the steps run strictly in that order. The threads share
 * DevIDKey, password, serverList, deviceCount, oldId and isOpenWiFi through activity fields.
 */
package com.ralrilor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrilor.application.Config;
import com.ralrilor.application.JNI;
import com.ralrilor.application.MyApplication;
import com.ralrilor.application.WoanDevice;
import com.ralrilor.db.DeviceListDatabaseHelper;
import com.ralrilor.db.DeviceListDatabaseManager;
import com.solmezo.ralrilor.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One screen instance runs the whole flow once. The three thread fields and the dialog field are
 * cleaned up in onDestroy, and the static PWD, SSID and dbHelper fields outlive the instance.
 */
public class ManagerWiFiConfigActivity extends Activity {

    //连接“VisitdoorAP-XXXX”成功！
    private static final int MSG_CONNECT_OK = 1;
    //配置完成！
    private static final int MSG_CONNECT_SUCCESS = 2;
    //配置失败
    private static final int MSG_CONNECT_FAIL = 3;
    //重新连接手机WiFi成功！
    private static final int MSG_RECONNECT_WIFI_SUCCESS = 4;
    //权限错误提示
    private static final int MSG_PERMISSION_HINT = 5;
    //连接Visitdoor-AP超时
    private static final int MSG_CONNECT_VisitdoorAP_TIMEOUT = 6;
    //IMEI错误
    private static final int MSG_IMEI_ERR = 7;
    //TMS错误
    private static final int MSG_TMS_ERR = 8;
    //登录失败
    private static final int MSG_LOGIN_ERR = 9;
    //已添加
    private static final int MSG_ADD_ALREADY = 10;
    //密码错误
    private static final int MSG_ADD_PWD_ERR = 11;
    //添加成功
    private static final int MSG_ADD_SUCCESS = 12;
    //获取设备列表成功
    private static final int MSG_LOGIN_SUCCESS = 13;
    //账号登录失败
    private static final int MSG_LOGIN_FAIL = 14;

    //输入设备密码
    private static final int MSG_INPUT_PWD = 15;
    //设备已存在
    private static final int MSG_HAD_ADD = 16;
    //获取设备
    private static final int MSG_GET_DEVICE = 17;
    //设置设备的IP
    private static final int MSG_SET_IP = 18;

    //连接Visitdoor-AP的尝试次数，每3秒加一
    private int connectVisitdoorAPTimeOut = 0;
    //发送WiFi信息的计时，每200毫秒加一
    private int peizhiTimeOut = 0;
    //是否已结束连接动画
    private boolean isAnimSuccess = false;

    /**
     * Shows the looping connection animation until a terminal handler case stops it and swaps in a
     * static success or failure drawable.
     */
    private ImageView image;
    /**
     * Status line written only through showLoading, so each step of the flow replaces the previous
     * text.
     */
    private TextView note;
    /**
     * Finish button, made unclickable in initView and re-enabled only by the terminal handler
     * cases (reconnect success, fail, timeout and device already added).
     */
    private Button success;

    //密码
    private static String PWD = null;
    //Wifi名称
    private static String SSID = null;

    /**
     * Taken from the application context in onCreate and shared by the main thread,
     * ApConnectThread and reConnectWiFiThread.
     */
    private WifiManager wifiManager = null;
    /**
     * Written only by WifiReceiver on the main thread and polled by ApConnectThread after each 3 s
     * wait, which resets it to false when it starts.
     */
    private boolean isConnectedAP = false;//是否已经连接VisitdoorAP-XXXX

    /**
     * Set from the reply to the last configuration step in sendWifiInfosThread; a non-null reply
     * is what counts as a configured device. Its first 16 characters serve as the device ID when
     * matching, setting IPs and sending the time zone, while addDevice and the password dialog
     * receive it whole.
     */
    private String DevIDKey;
    /**
     * -1000 marks that no network id has been resolved yet for the hotspot name being tried;
     * ApConnectThread keeps resetting it to this value until both names have been resolved once.
     */
    private int wcgID = -1000;

    /**
     * Read only when Wi-Fi was already on in onCreate or onActivityResult. It is re-enabled on
     * failure, on timeout and by reConnectWiFiThread; when Wi-Fi was off those paths switch Wi-Fi
     * off instead, so the default 0 is not used there.
     */
    private int oldId = 0;//之前没有切换前所连接的wifi id
    /**
     * Set to false before this screen switches Wi-Fi on, which tells every restore path to turn
     * Wi-Fi back off rather than rejoin oldId.
     */
    private boolean isOpenWiFi = true;//是否一开始就打开WiFi

    /**
     * Loaded from preferences by getDeviceList and used by parseXmlGetDevice to number local
     * names. It is then incremented and saved by the MSG_LOGIN_SUCCESS case, so the stored count
     * grows by one per completed flow.
     */
    private int deviceCount = 0;

    /**
     * Lets onSuccess tell a finished add, which goes back to HomeActivity, from any other ending,
     * which just closes this screen.
     */
    private boolean isAddSuccess = false;

    /**
     * Server addresses from the last parsed server-list reply; parseTMSListXml clears it before
     * refilling, and setDeviceIP plus reConnectWiFiThread send the IP request to each entry.
     */
    private ArrayList<String> serverList = new ArrayList<String>();

    /**
     * Device password typed into the add-device dialog. It goes into the add request XML and
     * becomes the local key of devices stored by parseXmlGetDevice.
     */
    private String password;
    /**
     * Recreated for the device database on every successful device-list parse.
     */
    public static DeviceListDatabaseHelper dbHelper;
    /**
     * Chooses the toast in MSG_LOGIN_SUCCESS: 0 after an accepted add, 3 after a password
     * rejection; any other value shows no toast.
     */
    private int addSuccessType;

    /**
     * Built during activity construction on the main thread, so handleMessage runs on the main
     * looper. The worker threads can therefore post codes here instead of touching views
     * themselves.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Each case either moves the flow to its next background step or ends it with UI
            // updates; codes without a case are dropped.
            switch (msg.what) {
                case MSG_CONNECT_OK:
                    Log.i("url", "连接Visitdoor-AP成功！发送Wifi账户密码");
                    // The phone is now on the device hotspot, so the Wi-Fi details can be pushed
                    // to the device.
                    sendWifiInfos();
                    break;
                case MSG_CONNECT_SUCCESS:
                    Log.i("url", "配置设备WiFi成功！");
                    // The device accepted the Wi-Fi details and returned its key, so the phone
                    // leaves the hotspot and rejoins its own network.
                    reConnectWiFi();
                    break;
                case MSG_RECONNECT_WIFI_SUCCESS:
                    // Setting isAnimSuccess stops onWindowFocusChanged from restarting the
                    // animation once a result is on screen.
                    isAnimSuccess = true;
                    success.setClickable(true);

                    Log.i("url", "重新连接手机WiFi成功！");
                    showLoading(getString(R.string.apwifipwd_setOK2));
                    //恢复按钮背景
                    success.setBackground(getResources().getDrawable(R.drawable.selector_bg_boundary_gray));
                    try {
                        // If the background is no longer an AnimationDrawable, the cast throws and
                        // the static image is not set; the catch keeps the handler running.
                        AnimationDrawable anim = (AnimationDrawable) image.getBackground();
                        if (anim.isRunning()) {
                            anim.stop();
                        }
                        image.setBackground(getResources().getDrawable(R.drawable.connect_success));
                    } catch (ClassCastException e) {
                        e.printStackTrace();
                    }
                    // Lets the finish button route to HomeActivity through onSuccess.
                    isAddSuccess = true;

                    break;
                case MSG_CONNECT_FAIL:
                    isAnimSuccess = true;
                    success.setClickable(true);
                    Log.i("url", "MSG_CONNECT_FAIL！");

                    showLoading(getString(R.string.apwifipwd_setERR));
                    //恢复按钮背景
                    success.setBackground(getResources().getDrawable(R.drawable.selector_bg_boundary_gray));
                    try {
                        AnimationDrawable anim = (AnimationDrawable) image.getBackground();
                        if (anim.isRunning()) {
                            anim.stop();
                        }
                        image.setBackground(getResources().getDrawable(R.drawable.connect_failed));
                    } catch (ClassCastException e) {
                        e.printStackTrace();
                    }
                    //显示错误提示
                    findViewById(R.id.tv_failed_hint).setVisibility(View.VISIBLE);

                    // Puts Wi-Fi back the way it was found: off if this screen turned it on,
                    // otherwise rejoining the network recorded in oldId.
                    if (!isOpenWiFi) {
                        if (wifiManager.isWifiEnabled()) {
                            boolean ret = wifiManager.setWifiEnabled(false);
                            Log.i("url", "关闭WiFi= " + ret);
                        }
                    } else {
                        boolean res = wifiManager.enableNetwork(oldId, true);
                        Log.i("url", "res= " + res);
                    }

                    break;
                //连接Visitdoor-AP超时！搜索设备超时！
                case MSG_CONNECT_VisitdoorAP_TIMEOUT:
                    isAnimSuccess = true;
                    success.setClickable(true);
                    Log.i("url", " 手机连接Visitdoor-AP超时！搜索设备超时！");

                    showLoading(getString(R.string.search_device_timeout));
                    //恢复按钮背景
                    success.setBackground(getResources().getDrawable(R.drawable.selector_bg_boundary_gray));
                    try {
                        AnimationDrawable anim = (AnimationDrawable) image.getBackground();
                        if (anim.isRunning()) {
                            anim.stop();
                        }
                        image.setBackground(getResources().getDrawable(R.drawable.connect_failed));
                    } catch (ClassCastException e) {
                        e.printStackTrace();
                    }

                    // Same restore as the failure case, needed because a timeout ends the flow
                    // without passing through MSG_CONNECT_FAIL.
                    if (!isOpenWiFi) {
                        if (wifiManager.isWifiEnabled()) {
                            boolean ret = wifiManager.setWifiEnabled(false);
                            Log.i("url", "关闭WiFi= " + ret);
                        }
                    } else {
                        boolean res = wifiManager.enableNetwork(oldId, true);
                        Log.i("url", "res= " + res);
                    }
                    break;
                //权限错误提示
                case MSG_PERMISSION_HINT:
                    wifiPermissionHint();
                    break;
                //IMEI错误
                case MSG_IMEI_ERR:
                    Toast.makeText(ManagerWiFiConfigActivity.this, R.string.dialog_permission_hint, Toast.LENGTH_SHORT).show();
                    // Setup errors show their own toast and then fall into MSG_CONNECT_FAIL, so
                    // Wi-Fi restore and the failure image are handled in one place.
                    handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FAIL));
                    break;
                //TMS错误
                case MSG_TMS_ERR:
                    Toast.makeText(ManagerWiFiConfigActivity.this, R.string.init_err, Toast.LENGTH_SHORT).show();
                    handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FAIL));
                    break;
                //连接服务器错误
                case MSG_LOGIN_ERR:
                    Toast.makeText(ManagerWiFiConfigActivity.this, R.string.connect_err, Toast.LENGTH_SHORT).show();
                    handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FAIL));
                    break;
                case MSG_ADD_ALREADY:
                    Toast.makeText(ManagerWiFiConfigActivity.this, R.string.send_requestErr, Toast.LENGTH_SHORT).show();
                    // An already-added device still counts as a successful end: MSG_HAD_ADD shows
                    // the success image with the device-exists text.
                    handler.sendMessage(handler.obtainMessage(MSG_HAD_ADD));
                    break;
                //密码错误
                case MSG_ADD_PWD_ERR:
                    // A password rejection still runs the same server-list, set-IP and device-list
                    // chain as a success; only addSuccessType differs, so the final toast reports
                    // the bad password.
                    addSuccessType = 3;
                    getTMSList();
                    break;
                //设备添加成功
                case MSG_ADD_SUCCESS:
                    addSuccessType = 0;
                    getTMSList();
                    break;
                //设备信息列表获取成功
                case MSG_LOGIN_SUCCESS:
                    // Example: after MSG_ADD_SUCCESS the type is 0 and the device-added toast
                    // shows; after MSG_ADD_PWD_ERR it is 3 and the wrong-password toast shows.
                    if (addSuccessType == 0) {
                        Toast.makeText(ManagerWiFiConfigActivity.this, R.string.device_add, Toast.LENGTH_SHORT).show();
                    }
                    if (addSuccessType == 3) {
                        Toast.makeText(ManagerWiFiConfigActivity.this, R.string.add_pwd_error, Toast.LENGTH_SHORT).show();
                    }
                    // Example: a stored count of 2 was loaded by getDeviceList, a new device was
                    // named with 3, and the count saved here becomes 3.
                    deviceCount++;
                    SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt("deviceCount", deviceCount);
                    editor.commit();
                    // Reuses the reconnect-success case to show the success image, enable the
                    // button and set isAddSuccess.
                    handler.sendMessage(handler.obtainMessage(MSG_RECONNECT_WIFI_SUCCESS));
                    break;
                //登录失败，请使用正确的账号密码进行登录
                case MSG_LOGIN_FAIL:
                    Toast.makeText(ManagerWiFiConfigActivity.this, R.string.login_loginERR, Toast.LENGTH_SHORT).show();
                    handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FAIL));
                    break;
                //输入设备密码
                case MSG_INPUT_PWD:
                    // Happens when the configured device is not yet in Config.woanDeviceList, so
                    // its password must be collected before adding.
                    dialog(DevIDKey);
                    break;
                //设备已存在
                case MSG_HAD_ADD:
                    isAnimSuccess = true;
                    success.setClickable(true);
                    Log.i("url", "重新连接手机WiFi成功！");
                    showLoading(getString(R.string.device_exist));
                    //恢复按钮背景
                    success.setBackground(getResources().getDrawable(R.drawable.selector_bg_boundary_gray));
                    try {
                        AnimationDrawable anim = (AnimationDrawable) image.getBackground();
                        if (anim.isRunning()) {
                            anim.stop();
                        }
                        image.setBackground(getResources().getDrawable(R.drawable.connect_success));
                    } catch (ClassCastException e) {
                        e.printStackTrace();
                    }
                    isAddSuccess = true;
                    break;
                //获取设备
                case MSG_GET_DEVICE:
                    // Comes after setDeviceIP, so the device list is read only once the IP
                    // requests have been sent.
                    getDeviceList();
                    break;
                //设置设备的IP
                case MSG_SET_IP:
                    // Comes after getTMSList has refreshed serverList, which setDeviceIP loops
                    // over.
                    setDeviceIP();
                    break;
            }
        }
    };
    /**
     * Each of these two is created at most once per activity instance, because sendWifiInfos and
     * reConnectWiFi start one only while the field is still null.
     */
    sendWifiInfosThread sendWifiInfosThread = null;
    reConnectWiFiThread reConnectWiFiThread = null;
    /**
     * Replaced when onActivityResult retries the hotspot connection; onDestroy stops and joins
     * whichever instance is current.
     */
    private ApConnectThread mApConnectThread;
    /**
     * Holds the add-device password dialog so onActivityResult and onDestroy can dismiss it; the
     * other dialogs in this class use local variables instead.
     */
    private AlertDialog mDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_manager_wifi_connect);
        // From Lollipop on, content draws under a transparent status bar; on KitKat the status bar
        // is made translucent. Either way the title row needs the top margin set below.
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
        // The cast requires the title row's parent to be a LinearLayout; the margin equals the
        // status bar height so the title is not covered.
        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) findViewById(R.id.LinearLayout_title).getLayoutParams();
        p.topMargin = MyApplication.getInstance().getStatusBarHeight();
        findViewById(R.id.LinearLayout_title).setLayoutParams(p);

        MyApplication.getInstance().addActivity(this);

        // Stored in static fields so that sendWifiInfosThread can read them later; the flow needs
        // the caller to supply both extras.
        PWD = getIntent().getStringExtra("PWD");
        SSID = getIntent().getStringExtra("SSID");

        initView();

        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        Log.i("url", "初始化wifiManager= " + wifiManager);

        // When Wi-Fi is off, oldId is not read and the flow depends on switching it on; a refused
        // switch leads to the permission dialog instead of the hotspot thread.
        if (!wifiManager.isWifiEnabled()) {
            isOpenWiFi = false;
            boolean ret = wifiManager.setWifiEnabled(true);
            Log.i("url", "开启WiFi= " + ret);
            if (!ret) {
                handler.sendMessage(handler.obtainMessage(MSG_PERMISSION_HINT));
            } else {
                showLoading(getString(R.string.connecting_device));
                mApConnectThread = new ApConnectThread();
                mApConnectThread.start();
            }
        } else {
            // Records the current network id before joining the hotspot so the failure, timeout
            // and reconnect steps can switch back to it.
            oldId = wifiManager.getConnectionInfo().getNetworkId();
            Log.i("url", "oldId= " + oldId);
            showLoading(getString(R.string.connecting_device));
            mApConnectThread = new ApConnectThread();
            mApConnectThread.start();
        }
    }

    /**
     * Sends the phone's UTC offset for the device, up to 10 attempts back to back. It stops at the
     * first reply whose result is 0, and then clears four cached time preferences (putString with
     * null removes each key). It returns silently when no server address is stored, and gives up
     * quietly after 10 failed attempts.
     */
    private void sendTimeZoneThread(final String devID) {
        new Thread() {
            public void run() {
                SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
                String tms_ip = sharedPreferences.getString("TMS_IP", null);
                if (tms_ip == null) {
                    return;
                }
                // Example: a device in UTC+5:30 yields 5.5, which the request formats as "5.5".
                double utc = getDateTimeZone();
                String xmlstr = getStrOfTimeZone(devID, utc);
                Log.i("url", "发送时区xmlstr" + xmlstr);
                // Command value passed with the time zone request; the reply is judged only by
                // parseXml.
                char cmd = 155;
                for (int t = 0; t < 10; t++) {
                    String result = JNI.getString(tms_ip, cmd, xmlstr, xmlstr.length());
                    Log.i("url", "发送时区result" + result);
                    if (result != null) {
                        int parseResult = parseXml(result);
                        Log.i("url", "发送时区parseResult" + parseResult);
                        if (parseResult == 0) {
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("Antitheft_TIME", null);
                            editor.putString("CALL_TIME", null);
                            editor.putString("DevBattery_TIME", null);
                            editor.putString("IR_TIME", null);
                            editor.commit();
                            return;
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Returns the integer text of the single result element under the root. It returns -1 when
     * there are zero or several result elements, when the text is not a number, when the element
     * is empty (getFirstChild is null) or when parsing fails. Example: a reply whose result text
     * is 0 returns 0.
     */
    private int parseXml(String xmlStr) {
        int res = -1;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            factory.setIgnoringElementContentWhitespace(true);
            InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(is);
            Element root = document.getDocumentElement();
            NodeList nodelist = root.getElementsByTagName("result");
            int size = nodelist.getLength();
            if (size != 1) {
                return res;
            }
            Element resElement = (Element) nodelist.item(0);
            String resType = resElement.getFirstChild().getNodeValue();

            res = Integer.parseInt(resType);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * The offset comes from the default time zone at the current instant, so daylight saving is
     * included. Example: -10,800,000 ms divided by 3,600,000 gives -3.0; the 8.0 default remains
     * only if the lookup throws.
     */
    private double getDateTimeZone() {
        double offsetFromUtc = 8.0;// 默认是东八区

        try {
            Date now = new Date();
            TimeZone tz = TimeZone.getDefault();
            double offsetMillis = tz.getOffset(now.getTime());// 时区差时间
            offsetFromUtc = offsetMillis / (3600 * 1000);
            Log.i("woan", "offsetFromUtc:" + offsetFromUtc);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return offsetFromUtc;

    }

    /**
     * The values are placed into the template as they are; the Double goes through %s, so a whole
     * offset appears as "8.0".
     */
    public String getStrOfTimeZone(String devid, Double utc) {
        String format = "<?xml version=\"1.0\"?><REQ><devId>%s</devId><utc>%s</utc><appType>%s</appType></REQ>";
        return String.format(format, devid, utc, Config.apptype);
    }

    /**
     * The finish button starts unclickable and stays so until a terminal handler case enables it.
     */
    private void initView() {
        image = (ImageView) findViewById(R.id.img_connect_wifi);
        note = (TextView) findViewById(R.id.connect_note);
        success = (Button) findViewById(R.id.connect_success);
        success.setClickable(false);
    }

    /**
     * Runs on every focus gain, for example after a dialog closes or on return from settings. It
     * resets the background to the frame animation and starts it looping, until a terminal case
     * sets isAnimSuccess.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!isAnimSuccess) {
            image.setBackgroundResource(R.drawable.wifi_connect);
            AnimationDrawable anim = (AnimationDrawable) image.getBackground();
            // true->只播放一次,false->循环播放
            anim.setOneShot(false);
            anim.start();
        }
    }

    //返回
    public void goBack(View view) {

        finish();

    }

    //完成配置，回到主界面
    public void onSuccess(View view) {
        if (isAddSuccess) {

            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setClass(ManagerWiFiConfigActivity.this, HomeActivity.class);

            startActivity(intent);
        }
        finish();
    }

    /**
     * Clears each thread's isRunning flag and joins it on the main thread. The wait lasts until
     * that loop next checks its flag, which for ApConnectThread follows a 3 s sleep and for
     * reConnectWiFiThread an 8 s sleep plus any network calls in progress.
     */
    @Override
    protected void onDestroy() {
        // The join happens before the receiver-owning thread is dropped, so that thread
        // unregisters WifiReceiver itself when its loop ends.
        if (mApConnectThread != null) {
            mApConnectThread.isRunning = false;
            try {
                mApConnectThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mApConnectThread = null;
        }
        if (sendWifiInfosThread != null) {
            sendWifiInfosThread.isRunning = false;
            try {
                sendWifiInfosThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (reConnectWiFiThread != null) {
            reConnectWiFiThread.isRunning = false;
            try {
                reConnectWiFiThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Dismissing the password dialog before super.onDestroy keeps its window from outliving
        // the activity.
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        super.onDestroy();
    }

    /**
     * Shown when Wi-Fi could not be switched on. "Set" opens settings; before Android M general
     * settings open with startActivity and no result comes back, from M on the app's details page
     * opens with request code 0, so onActivityResult retries. "Cancel" closes the screen.
     */
    private void wifiPermissionHint() {

        if (!isFinishing()) {
            final AlertDialog mDialog = new AlertDialog.Builder(ManagerWiFiConfigActivity.this).create();
            mDialog.show();
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.getWindow().setContentView(R.layout.dialog_wifi_permission_hint);

            mDialog.getWindow().findViewById(R.id.login_txv_set).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                    // Build.VERSION.SDK is the API level as a string; parsing it gives the same
                    // number as SDK_INT.
                    int ver = Integer.valueOf(Build.VERSION.SDK);
                    try {
                        if (ver < Build.VERSION_CODES.M) {
                            Intent intent = new Intent(Settings.ACTION_SETTINGS);
                            startActivity(intent);
                        } else {
                            Uri packageURI = Uri.parse("package:" + getPackageName());
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                            startActivityForResult(intent, 0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

            mDialog.getWindow().findViewById(R.id.login_txv_cancel).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                    finish();
                }
            });
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 returns from the app details page and repeats onCreate's Wi-Fi check and
        // hotspot thread start.
        if (requestCode == 0) {
            if (!wifiManager.isWifiEnabled()) {
                isOpenWiFi = false;
                boolean ret = wifiManager.setWifiEnabled(true);
                Log.i("url", "onActivityResult-开启WiFi= " + ret);
                if (!ret) {
                    handler.sendMessage(handler.obtainMessage(MSG_PERMISSION_HINT));
                } else {
                    showLoading(getString(R.string.connecting_device));
                    mApConnectThread = new ApConnectThread();
                    mApConnectThread.start();
                }
            } else {
                // When Wi-Fi is on, the current network id is read again so the restore paths
                // rejoin it rather than a stale value.
                oldId = wifiManager.getConnectionInfo().getNetworkId();
                Log.i("url", "onActivityResult-oldId= " + oldId);
                showLoading(getString(R.string.connecting_device));
                mApConnectThread = new ApConnectThread();
                mApConnectThread.start();
            }
        } else if (requestCode == 1) {
            if (isNetworkAvailable(getApplicationContext())) {
                mDialog.dismiss();
                addDevice(DevIDKey);
            } else {
                changeWifiHint();
            }
        }
    }

    /**
     * 子线程：发送Wifi账户密码
     */
    private void sendWifiInfos() {
        showLoading(getString(R.string.apwifipwd_xml_configing));
        if (sendWifiInfosThread == null) {
            sendWifiInfosThread = new sendWifiInfosThread();
            sendWifiInfosThread.start();
        }
    }

    /**
     * 子线程：重新连接手机WiFi，获取设备列表
     */
    protected void reConnectWiFi() {
        showLoading(getString(R.string.apwifipwd_reconnect_wifi));
        if (reConnectWiFiThread == null) {
            reConnectWiFiThread = new reConnectWiFiThread();
            reConnectWiFiThread.start();
        }
    }

    /**
     * The password is trimmed and must be 4 to 16 characters: "abc" is rejected and "abcd"
     * accepted. Without a network connection, a hint dialog opens on top and this dialog stays
     * open; cancelling ends the flow through MSG_CONNECT_FAIL.
     */
    private void dialog(final String id) {
        if (!isFinishing()) {
            mDialog = new AlertDialog.Builder(ManagerWiFiConfigActivity.this).create();
            mDialog.show();
            // Clearing FLAG_ALT_FOCUSABLE_IM lets the soft keyboard show for the EditText in this
            // custom dialog view.
            mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            mDialog.getWindow().setContentView(R.layout.dialog_add_device);
            mDialog.setCanceledOnTouchOutside(false);
            TextView devIdText = (TextView) mDialog.getWindow().findViewById(R.id.devIdText);
            devIdText.setText(getString(R.string.dev_id) + id);
            final EditText inputDevicePwd = (EditText) mDialog.getWindow().findViewById(R.id.input_device_pwd);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(inputDevicePwd, 0);
            mDialog.getWindow().findViewById(R.id.login_txv_sure).setOnClickListener(new View.OnClickListener() {
                @Override

                public void onClick(View v) {
                    //隐藏软键盘
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        // The keyboard is hidden before validation so toasts and the next dialog
                        // are not covered.
                        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                    }

                    password = inputDevicePwd.getText().toString().trim();
                    if (password.equals("")) {
                        Toast.makeText(ManagerWiFiConfigActivity.this, R.string.password_is_null, Toast.LENGTH_SHORT).show();
                    } else if (password.length() < 4 || password.length() > 16) {
                        Toast.makeText(ManagerWiFiConfigActivity.this, R.string.password_length_err, Toast.LENGTH_SHORT).show();
                    } else {
                        if (isNetworkAvailable(getApplicationContext())) {
                            mDialog.dismiss();
                            addDevice(id);
                        } else {
                            changeWifiHint();
                        }
                    }
                }
            });
            mDialog.getWindow().findViewById(R.id.login_txv_cancel).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                    handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FAIL));
                }
            });
        }

    }

    /**
     * Offers network settings with request code 1, so onActivityResult can retry the add on
     * return; cancelling ends the flow as a failure.
     */
    private void changeWifiHint() {
        if (!isFinishing()) {
            final AlertDialog mDialog = new AlertDialog.Builder(ManagerWiFiConfigActivity.this).create();
            mDialog.show();
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.getWindow().setContentView(R.layout.dialog_wifi_change_hint);

            mDialog.getWindow().findViewById(R.id.login_txv_set).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    startActivityForResult(intent, 1);
                }
            });

            mDialog.getWindow().findViewById(R.id.login_txv_cancel).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                    handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FAIL));
                }
            });
        }

    }

    /**
     * Returns true only when there is an active network that reports connected; a missing
     * ConnectivityManager or no active network gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            if (info != null && info.isConnected() && info.getState() == NetworkInfo.State.CONNECTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the stored token and server address, then sends one IP request to every address in
     * serverList and only logs the replies. The request carries the device ID cut to 16
     * characters, the token and the stored server address. MSG_GET_DEVICE follows regardless of
     * the replies; with an empty list it follows at once.
     */
    private void setDeviceIP() {
        new Thread() {
            public void run() {
                SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
                String szImei = sharedPreferences.getString("szImei", null);
                String tms_ip = sharedPreferences.getString("TMS_IP", null);
                if (szImei == null || szImei.equals("")) {
                    handler.sendMessage(handler.obtainMessage(MSG_IMEI_ERR));
                    return;
                }
                if (tms_ip == null) {
                    handler.sendMessage(handler.obtainMessage(MSG_TMS_ERR));
                    return;
                }
                for (int i = 0; i < serverList.size(); i++) {
                    // Example: a 20-character DevIDKey is cut to its first 16 characters; one of
                    // 16 or fewer is sent as it is.
                    String xmlstr = getStrOfSetIP(DevIDKey.length() > 16 ? DevIDKey.substring(0, 16) : DevIDKey, szImei, tms_ip);
                    Log.i("url", "tms_ip" + serverList.get(i));
                    Log.i("url", "设置设备IPxmlstr" + xmlstr);
                    char cmd = 43;
                    String result = JNI.getString(serverList.get(i), cmd, xmlstr, xmlstr.length());
                    Log.i("url", "设置设备IPresult" + result);
                }
                handler.sendMessage(handler.obtainMessage(MSG_GET_DEVICE));
            }
        }.start();
    }

    /**
     * Refreshes serverList from the stored server before setDeviceIP runs. A null reply keeps the
     * previous list, and MSG_SET_IP is posted in both cases once the token and address checks
     * pass.
     */
    private void getTMSList() {
        new Thread() {
            public void run() {
                SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
                String szImei = sharedPreferences.getString("szImei", null);
                String tms_ip = sharedPreferences.getString("TMS_IP", null);
                if (szImei == null || szImei.equals("")) {
                    handler.sendMessage(handler.obtainMessage(MSG_IMEI_ERR));
                    return;
                }
                if (tms_ip == null) {
                    handler.sendMessage(handler.obtainMessage(MSG_TMS_ERR));
                    return;
                }
                String xmlstr = getStrOfTMSList(szImei);
                Log.i("url", "tms_ip" + tms_ip);
                Log.i("url", "获取服务器列表xmlstr" + xmlstr);
                char cmd = 32;
                String result = JNI.getString(tms_ip, cmd, xmlstr, xmlstr.length());
                Log.i("url", "获取服务器列表result" + result);
                if (result != null) {
                    parseTMSListXml(result);
                }
                handler.sendMessage(handler.obtainMessage(MSG_SET_IP));
            }
        }.start();
    }

    /**
     * Sends the add request with the device ID, the password from the dialog and the token. A null
     * reply ends the flow through MSG_LOGIN_ERR. Result 0 posts MSG_ADD_SUCCESS and 2 posts
     * MSG_ADD_ALREADY; 3 and any other value, including the -1 parse fallback, post
     * MSG_ADD_PWD_ERR.
     */
    private void addDevice(final String resultString) {
        Log.i("url", "resultString:" + resultString);
        new Thread() {
            public void run() {
                SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
                String szImei = sharedPreferences.getString("szImei", null);
                String tms_ip = sharedPreferences.getString("TMS_IP", null);
                if (szImei == null || szImei.equals("")) {
                    handler.sendMessage(handler.obtainMessage(MSG_IMEI_ERR));
                    return;
                }
                if (tms_ip == null) {
                    handler.sendMessage(handler.obtainMessage(MSG_TMS_ERR));
                    return;
                }
                String xmlstr = getStrOfAddDevice(resultString, password, szImei);
                Log.i("url", "tms_ip" + tms_ip);
                char cmd = 38;
                String result = JNI.getString(tms_ip, cmd, xmlstr, xmlstr.length());
                Log.i("url", "添加设备result" + result);
                if (result == null) {
                    handler.sendMessage(handler.obtainMessage(MSG_LOGIN_ERR));
                    return;
                }
                int parseResult = parseAddDeviceXml(result);
                if (parseResult == 0) {
                    handler.sendMessage(handler.obtainMessage(MSG_ADD_SUCCESS));
                } else if (parseResult == 2) {
                    handler.sendMessage(handler.obtainMessage(MSG_ADD_ALREADY));
                } else if (parseResult == 3) {
                    handler.sendMessage(handler.obtainMessage(MSG_ADD_PWD_ERR));
                } else {
                    handler.sendMessage(handler.obtainMessage(MSG_ADD_PWD_ERR));
                }
            }
        }.start();
    }

    /**
     * Shared by setDeviceIP and reConnectWiFiThread; every request template here ends with
     * Config.apptype.
     */
    public static String getStrOfSetIP(String devId, String token, String pushIP) {
        String format = "<?xml version=\"1.0\"?><REQ><devId>%s</devId><token>%s</token><pushIP>%s</pushIP><appType>%s</appType></REQ>";
        return String.format(format, devId, token, pushIP, Config.apptype);
    }

    /**
     * Same body as getStrOfDevice; the two requests differ only in the command value passed with
     * them.
     */
    public static String getStrOfTMSList(String token) {
        String format = "<?xml version=\"1.0\"?><REQ><token>%s</token><appType>%s</appType></REQ>";
        return String.format(format, token, Config.apptype);
    }

    public static String getStrOfAddDevice(String devId, String devKey, String token) {
        String format = "<?xml version=\"1.0\"?><REQ><devId>%s</devId><devKey>%s</devKey><token>%s</token><appType>%s</appType></REQ>";
        return String.format(format, devId, devKey, token, Config.apptype);
    }

    /**
     * Reads the single result element like parseXml, then rebuilds serverList from every ip child
     * of every serverIP element, matching names case-insensitively. Example: two serverIP elements
     * with one ip each give two entries. The list is cleared only after the result code parses;
     * callers ignore the returned code.
     */
    private int parseTMSListXml(String xmlStr) {
        int res = -1;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            factory.setIgnoringElementContentWhitespace(true);
            InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(is);
            Element root = document.getDocumentElement();
            NodeList nodelist = root.getElementsByTagName("result");
            int size = nodelist.getLength();
            if (size != 1) {
                return res;
            }
            Element resElement = (Element) nodelist.item(0);
            String resType = resElement.getFirstChild().getNodeValue();
            res = Integer.parseInt(resType);
            serverList.clear();
            NodeList devlist = root.getElementsByTagName("serverIP");// 服务器列表
            size = devlist.getLength();
            for (int i = 0; i < size; i++) {
                Node serverNode = devlist.item(i);
                NodeList list = serverNode.getChildNodes();
                int n = list.getLength();
                for (int j = 0; j < n; j++) {
                    Node ipNode = list.item(j);
                    if ("ip".equalsIgnoreCase(ipNode.getNodeName())) {
                        serverList.add(ipNode.getFirstChild().getNodeValue());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Same result extraction as parseXml: the single result element's integer, or -1.
     */
    private int parseAddDeviceXml(String xmlStr) {
        int res = -1;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            factory.setIgnoringElementContentWhitespace(true);
            InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(is);
            NodeList nodelist = document.getDocumentElement().getElementsByTagName("result");
            int size = nodelist.getLength();
            if (size != 1) {
                return res;
            }
            Element resElement = (Element) nodelist.item(0);
            String resType = resElement.getFirstChild().getNodeValue();
            res = Integer.parseInt(resType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Loads deviceCount before the request so parseXmlGetDevice numbers new devices from the
     * stored count. A null reply posts MSG_LOGIN_ERR; a parsed 0 posts MSG_LOGIN_SUCCESS and any
     * other value MSG_LOGIN_FAIL.
     */
    private void getDeviceList() {
        new Thread() {
            public void run() {
                SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
                String szImei = sharedPreferences.getString("szImei", null);
                String tms_ip = sharedPreferences.getString("TMS_IP", null);
                deviceCount = sharedPreferences.getInt("deviceCount", 0);

                if (szImei == null || szImei.equals("") || tms_ip == null) {
                    return;
                }
                String xmlstr = getStrOfDevice(szImei);
                char cmd = 36;
                String result = JNI.getString(tms_ip, cmd, xmlstr, xmlstr.length());
                Log.i("url", "设备列表result = " + result);
                if (result == null) {
                    handler.sendMessage(handler.obtainMessage(MSG_LOGIN_ERR));
                } else {
                    int parseXml = parseXmlGetDevice(result);
                    if (parseXml == 0) {
                        handler.sendMessage(handler.obtainMessage(MSG_LOGIN_SUCCESS));
                    } else {
                        handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
                    }
                }
                super.run();
            }
        }.start();
    }

    /**
     * Token-only request whose reply parseXmlGetDevice reads as the device list.
     */
    public static String getStrOfDevice(String token) {
        String format = "<?xml version=\"1.0\"?><REQ><token>%s</token><appType>%s</appType></REQ>";
        return String.format(format, token, Config.apptype);
    }

    /**
     * Returns -1 without a single result element and returns a nonzero result code unchanged. With
     * result 0 it builds a device from the children of each dev element and returns 0.
     */
    private int parseXmlGetDevice(String xmlStr) {
        int count = deviceCount;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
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
            int resType = Integer.parseInt(resElement.getFirstChild().getNodeValue());

            if (resType != 0) {
                return resType;
            }

            // The database is opened per call and closed after the loop over dev elements.
            dbHelper = new DeviceListDatabaseHelper(ManagerWiFiConfigActivity.this, "Device.db", null, 1);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            DeviceListDatabaseManager dbManager = new DeviceListDatabaseManager(db);
            NodeList devlist = root.getElementsByTagName("dev");// 设备列表
            size = devlist.getLength();
            for (int i = 0; i < size; i++) {
                WoanDevice device = new WoanDevice();
                NodeList list = devlist.item(i).getChildNodes();
                int n = list.getLength();
                for (int j = 0; j < n; j++) {
                    Node childNode = list.item(j);
                    if ("devId".equalsIgnoreCase(childNode.getNodeName())) {
                        device.setID(childNode.getFirstChild().getNodeValue());
                    } else if ("devName".equalsIgnoreCase(childNode.getNodeName())) {
                        device.setNAME(childNode.getFirstChild().getNodeValue());
                    } else if ("devDID".equalsIgnoreCase(childNode.getNodeName())) {
                        device.setDID(childNode.getFirstChild().getNodeValue());
                    } else if ("devType".equalsIgnoreCase(childNode.getNodeName())) {
                        device.setTYPE(childNode.getFirstChild().getNodeValue());
                    } else if ("bind".equalsIgnoreCase(childNode.getNodeName())) {
                        device.setBIND(childNode.getFirstChild().getNodeValue());
                    } else if ("gateway".equalsIgnoreCase(childNode.getNodeName())) {
                        device.setGATE(childNode.getFirstChild().getNodeValue());
                    } else if ("devStatus".equalsIgnoreCase(childNode.getNodeName())) {
                        device.setSTATUS(childNode.getFirstChild().getNodeValue());
                    } else if ("devKey".equalsIgnoreCase(childNode.getNodeName())) {
                        device.setDevKey(childNode.getFirstChild().getNodeValue());
                    } else if ("check".equalsIgnoreCase(childNode.getNodeName())) {
                        device.setCheck(childNode.getFirstChild().getNodeValue());
                    } else if ("version".equalsIgnoreCase(childNode.getNodeName())) {
                        device.setVersion(childNode.getFirstChild().getNodeValue());
                    }
                }
                // Only devices with no stored local name are added. Each gets a local name of a
                // fixed prefix, a tab and count+1, the typed password as local key when there is
                // one, and the stored push value or "1". It is saved to the database and appended
                // to Config.woanDeviceList; devices already stored are skipped.
                String localName = dbManager.queryLocal(device.getID(), "localName");
                if (localName == null) {
                    device.setLocalName("Vistasmart\t" + (count + 1));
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
                }
            }
            if (db != null) {
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Registers WifiReceiver from this thread, but its callbacks still arrive on the main thread.
     * Every 3 s the loop asks to join the next hotspot name, alternating between the two. It stops
     * when the join request succeeded and the receiver has seen a hotspot connection, or after 20
     * waits (60 s) with a timeout message.
     */
    class ApConnectThread extends Thread {

        public boolean isExecuteConnectedAP;
        public boolean isRunning;

        @Override
        public void run() {
            Log.i("url", "正在注册网络监听器，监听是否连接Visitdoor-AP");

            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(WifiReceiver, filter);

            isRunning = true;
            isConnectedAP = false;
            isExecuteConnectedAP = false;

            //是否初始化
            boolean isConnectInit = false;
            //是哪一个
            String devSsid = null;
            boolean isConfig1 = false;
            boolean isConfig2 = false;
            int wcgID1 = 0;
            int wcgID2 = 0;
            synchronized (this) {
                while (isRunning) {
                    // Trace: pass 1 resets wcgID, picks the first name and resolves wcgID1; pass 2
                    // resets it again, picks the second name and resolves wcgID2. From pass 3 on
                    // both flags are set, so wcgID keeps a real id and the cached ids alternate
                    // without further lookups.
                    if (!isConfig1 || !isConfig2) {
                        wcgID = -1000;
                        Log.i("url", "init wcgID");
                    }
                    // 在两个设备热点名称之间交替尝试
                    if (devSsid == null || devSsid.equals("Wifi_Doorbell_AP")) {
                        devSsid = "Visitdoor-AP";
                        isConfig1 = true;
                        if (wcgID != -1000) {
                            wcgID = wcgID1;
                        }
                    } else if (devSsid.equals("Visitdoor-AP")) {
                        devSsid = "Wifi_Doorbell_AP";
                        isConfig2 = true;
                        if (wcgID != -1000) {
                            wcgID = wcgID2;
                        }
                    }
                    Log.i("url", "devSsid=" + devSsid);
                    // An existing saved configuration for the name is reused by its network id;
                    // otherwise an open configuration is added and addNetwork supplies the id.
                    if (wcgID == -1000) {
                        WifiConfiguration tempConfig = IsExists(devSsid);
                        WifiConfiguration wifiConfig;
                        if (tempConfig == null) {
                            wifiConfig = getWifiConfiguration(wifiManager, devSsid);
                            wcgID = wifiManager.addNetwork(wifiConfig);
                        } else {
                            wifiConfig = tempConfig;
                            wcgID = tempConfig.networkId;
                        }
                        if (devSsid.equals("Visitdoor-AP")) {
                            wcgID1 = wcgID;
                        } else {
                            wcgID2 = wcgID;
                        }

                        Log.i("url", "wcgID=" + wcgID);
                    }
                    // Only the first pass disconnects before enabling and reconnects after, so
                    // later passes switch networks through enableNetwork alone.
                    if (!isConnectInit) {
                        wifiManager.disconnect();
                    }
                    isExecuteConnectedAP = wifiManager.enableNetwork(wcgID, true);
                    if (!isConnectInit) {
                        wifiManager.reconnect();
                    }
                    isConnectInit = true;
                    Log.i("url", "执行连接的命令Visitdoor-AP=" + isExecuteConnectedAP + "--次数=" + connectVisitdoorAPTimeOut);
                    try {
                        Thread.sleep(3000);
                        // The counter is an activity field and is not reset when onActivityResult
                        // starts a new thread, so a retry gets only the waits that remain.
                        connectVisitdoorAPTimeOut++;
                        if (connectVisitdoorAPTimeOut == 20) {
                            handler.sendMessage(handler.obtainMessage(MSG_CONNECT_VisitdoorAP_TIMEOUT));
                            isRunning = false;
                            break;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Both conditions are checked after the wait so the receiver has time to
                    // report the connection made by this pass's request.
                    if (isExecuteConnectedAP && isConnectedAP) {
                        handler.sendMessage(handler.obtainMessage(MSG_CONNECT_OK));
                        isRunning = false;
                        break;
                    }
                }
            }
            try {
                // Unregistering throws if the receiver is not registered; the catch keeps the
                // thread ending normally.
                unregisterReceiver(WifiReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds an open network (key management NONE) for the hotspot name; WifiConfiguration expects
     * a plain-text SSID wrapped in double quotes.
     */
    private WifiConfiguration getWifiConfiguration(WifiManager wifiManager, String ssid) {
        WifiConfiguration apConfig = new WifiConfiguration();
        apConfig.allowedAuthAlgorithms.clear();
        apConfig.allowedGroupCiphers.clear();
        apConfig.allowedKeyManagement.clear();
        apConfig.allowedPairwiseCiphers.clear();
        apConfig.allowedProtocols.clear();
        apConfig.SSID = "\"" + ssid + "\"";
        apConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);// VisitdoorAP-XXXX的类型是开放的、可直接连接
        return apConfig;
    }

    /**
     * Returns the first saved network whose quoted SSID equals the given name; a null or empty
     * saved list gives null, and so does no match.
     */
    private WifiConfiguration IsExists(String SSID) {
        List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();
        if (existingConfigs == null || existingConfigs.size() == 0) {
            return null;
        }
        for (WifiConfiguration existingConfig : existingConfigs) {
            if (existingConfig.SSID.equals("\"" + SSID + "\"")) {
                return existingConfig;
            }
        }
        return null;
    }

    /**
     * Encodes SSID as UTF-8 so non-ASCII names reach the device byte for byte. Every 200 ms it
     * runs three JNI steps in order: the stored server address, the SSID bytes, then the password.
     * A null from any step restarts from the first step on the next tick, and a non-null final
     * reply becomes DevIDKey.
     */
    class sendWifiInfosThread extends Thread {
        boolean isRunning = true;

        @Override
        public void run() {
            byte[] arr = null;
            try {
                arr = SSID.getBytes("utf-8");
                Log.i("url", "转码后arr= " + arr);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
            String tms_ip = sharedPreferences.getString("TMS_IP", null);
            if (tms_ip == null) {
                handler.sendMessage(handler.obtainMessage(MSG_TMS_ERR));
                return;
            }
            while (isRunning) {
                try {
                    sleep(200);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                // The timeout check runs before the calls, so the 200th tick (40 s) posts failure
                // without trying; the counter is an activity field.
                peizhiTimeOut++;
                if (peizhiTimeOut == 200) {
                    handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FAIL));
                    break;
                }

                //Send TMS IPs
                String ret = null;
                char cmd = 0xF3;
                ret = JNI.peizhi0(cmd, tms_ip, tms_ip.length());
                if (ret == null) {
                    Log.i("url", "0xF3出错");
                    continue;
                }
                cmd = 0xF5;
                ret = JNI.peizhi(cmd, arr, arr.length);
                if (ret == null) {
                    Log.i("url", "0xF5出错");
                    continue;
                }
                cmd = 0xF4;
                // An empty Wi-Fi password is sent as "0" with length 1, so the JNI call always
                // gets a non-empty string.
                if (PWD.equals("")) {
                    DevIDKey = JNI.peizhi0(cmd, "0", 1);
                } else {
                    DevIDKey = JNI.peizhi0(cmd, PWD, PWD.length());
                }

                Log.i("url", "0xF4 ret=" + DevIDKey);

                if (DevIDKey != null) {
                    isRunning = false;
                    handler.sendMessage(handler.obtainMessage(MSG_CONNECT_SUCCESS));
                    break;
                } else {
                    Log.i("url", "0xF4出错");
                    continue;
                }
            }
        }
    }

    /**
     * Reacts only to network-state broadcasts that report CONNECTED. getSSID is usually wrapped in
     * quotes, so contains rather than equals matches either hotspot name. The flag is only ever
     * set to true here; ApConnectThread resets it.
     */
    private BroadcastReceiver WifiReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (info.getState().equals(NetworkInfo.State.CONNECTED)) {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                    if (wifiInfo != null) {
                        //尚未连接设备热点时，根据当前wifi名称判断
                        if (isConnectedAP == false && (wifiInfo.getSSID().contains("Visitdoor-AP") || wifiInfo.getSSID().contains("Wifi_Doorbell_AP"))) {
                            Log.i("url", "手机连接上Visitdoor-AP");
                            isConnectedAP = true;
                        }
                    }
                }
            }

        }
    };

    /**
     * Each pass restores the phone's Wi-Fi, waits 8 s, and proceeds once the restore call returned
     * true. A known device refreshes the server list, sends the IP request to each server and
     * posts MSG_ADD_ALREADY; an unknown one posts MSG_INPUT_PWD. Both then send the time zone.
     * After 50 failed restores (400 s) it posts MSG_LOGIN_FAIL.
     */
    class reConnectWiFiThread extends Thread {
        int count = 0;
        boolean isRunning = true;
        private boolean res;

        @Override
        public void run() {
            while (isRunning) {
                if (!isOpenWiFi) {
                    // When this screen had turned Wi-Fi on and Wi-Fi is already off again, nothing
                    // needs undoing, so res starts as true.
                    res = true;
                    if (wifiManager.isWifiEnabled()) {
                        res = wifiManager.setWifiEnabled(false);
                        Log.i("url", "关闭WiFi= " + res);
                    }
                } else {
                    res = wifiManager.enableNetwork(oldId, true);
                    Log.i("url", "切换原来的WiFi= " + res);
                }

                //等待手机重新连接上原来的WiFi
                try {
                    sleep(8000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                if (res) {
                    String ID;
                    // Matches Config.woanDeviceList on the first 16 characters, the same
                    // truncation setDeviceIP uses.
                    if (DevIDKey.length() > 16) {
                        ID = DevIDKey.substring(0, 16);

                    } else {
                        ID = DevIDKey;
                    }
                    boolean isAdd = false;
                    for (int i = 0; i < Config.woanDeviceList.size(); i++) {
                        if (Config.woanDeviceList.get(i).getID().equals(ID)) {
                            isAdd = true;
                            SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
                            String szImei = sharedPreferences.getString("szImei", null);

                            String tms_ip = sharedPreferences.getString("TMS_IP", null);

                            // These early returns leave the thread before the time zone is sent,
                            // since sendTimeZoneThread comes after the search loop.
                            if (szImei == null || szImei.equals("")) {
                                handler.sendMessage(handler.obtainMessage(MSG_IMEI_ERR));
                                return;
                            }
                            if (tms_ip == null) {
                                handler.sendMessage(handler.obtainMessage(MSG_TMS_ERR));
                                return;
                            }
                            String xmlstr = getStrOfTMSList(szImei);
                            Log.i("url", "tms_ip" + tms_ip);
                            Log.i("url", "获取服务器列表xmlstr" + xmlstr);
                            char cmd = 32;
                            String result = JNI.getString(tms_ip, cmd, xmlstr, xmlstr.length());
                            Log.i("url", "获取服务器列表result" + result);
                            if (result != null) {
                                parseTMSListXml(result);
                            }

                            for (int j = 0; j < serverList.size(); j++) {
                                // The stored server address goes in as the push IP in every
                                // request, while each request is sent to a different address from
                                // serverList.
                                String xmlStr = getStrOfSetIP(ID, szImei, tms_ip);
                                Log.i("url", "tms_ip" + serverList.get(j));
                                Log.i("url", "设置设备IPxmlstr" + xmlStr);
                                char cmd1 = 43;
                                String result1 = JNI.getString(serverList.get(j), cmd1, xmlStr, xmlStr.length());
                                Log.i("url", "设置设备IPresult" + result1);
                            }
                            handler.sendMessage(handler.obtainMessage(MSG_ADD_ALREADY));
                            isRunning = false;
                            break;
                        }
                    }
                    if (!isAdd) {
                        handler.sendMessage(handler.obtainMessage(MSG_INPUT_PWD));
                    }
                    isRunning = false;
                    // Runs in both the known and unknown cases, on its own thread, so its retries
                    // do not delay this one.
                    sendTimeZoneThread(ID);
                    break;
                }
                count++;
                if (count == 50) {
                    handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
                    isRunning = false;
                    break;
                }
            }
        }
    }

    /**
     * Only sets the status text; the null check covers calls made before initView has bound the
     * view.
     */
    private void showLoading(String msg) {
        if (note != null) {
            note.setText(msg);
        }
    }
}
