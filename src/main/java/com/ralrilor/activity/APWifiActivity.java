/*
 * Collects a Wi-Fi password, and in autoSet mode a network name typed by the user, and sends them
 * to a device through JNI calls on a background thread. The outcome comes back to the main thread
 * as a message to handler. The setType extra chosen by the caller decides what the confirm button
 * does. sendNetwork() either sends one XML request (sendNewBuff true), or sends the name and then
 * the password as two commands. set_wifi() runs three native commands in a fixed order. Every
 * reply handled by handler dismisses the loading dialog that showLoading() opened before the
 * thread started.
 */
package com.ralrilor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrilor.application.Config;
import com.ralrilor.application.JNI;
import com.ralrilor.application.MyApplication;
import com.ralrilor.component.CheckOfflineReceiver;
import com.ralrilor.widget.LoadingDialog;
import com.solmezo.ralrilor.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 输入密码界面
 * 
 */
public class APWifiActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "APWifiPwd";

    private TextView mTxvInfo;

    private EditText mEdtPwd;

    private Button mBtnSure;

    private LoadingDialog loadingDlg;

    /**
     * Session handle passed to every JNI.cmdFromP2P call; stays -1 when the starting intent has no
     * "Session" extra.
     */
    private int Session = -1;

    /**
     * Network name from the intent. It is the target unless autoSet is on; then sendNetwork() only
     * uses it to reject a typed name equal to it.
     */
    private String SSID; // WiFi名称
    private String pWD;//密码

    /**
     * When true the user types the network name in apwifipwd_edt_count; when false that field's
     * container is hidden and the name comes from the intent.
     */
    private boolean autoSet = false;

    /**
     * Set by sendNetwork() on the main thread before its worker thread starts, which then reads
     * it.
     */
    private String inputString = "";
    private LinearLayout ll_back;

    private String chosen;// 选择

    private String config; // 配置

    private String input;

    private String input2;

    private String setting; // 设置

    private String setOK; // 设置成功

    private String setERR; // 设置失败

    /**
     * Default 2 when the intent has no "type" extra. Value 2 lets the screen show over the lock
     * screen and makes MSG_OFFLINE_DECLINE exit the app instead of opening HomeActivity.
     */
    private int type = 2;

    /**
     * Picks the single XML request (command 100) in sendNetwork() over the two-step
     * name-then-password commands.
     */
    private boolean sendNewBuff = false;

    /**
     * Captured by set_wifi() on the main thread for its worker thread, like strWifiPwd below.
     */
    private String strWifiName;

    private String strWifiPwd;

    private int setType = 0;// 1：设置AP  2：设置网络

    /**
     * Handles the single result message that each worker path posts. It first dismisses any
     * loading dialog, so every message closes it, including the delayed ones this handler
     * schedules for itself.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (loadingDlg != null) {
                loadingDlg.dismiss();
                loadingDlg = null;
            }
            switch (msg.what) {
            case MSG_CONNECT_SUCCESS:
                showMsg(setOK);
                finish();
                break;
            // The screen stays open so the user can try again.
            case MSG_CONNECT_FAIL:
                showMsg(setERR);
                break;
            case MSG_LOGIN_FAIL:
                Toast.makeText(APWifiActivity.this, R.string.netErr, Toast.LENGTH_SHORT).show();
                break;
            case MSG_SET_FAIL:
                Toast.makeText(APWifiActivity.this, R.string.securitysetting_setERR, Toast.LENGTH_LONG).show();
                // A failed set ends the whole app through MyApplication, not just this screen.
                MyApplication.getInstance().exit();
                break;
            case MSG_SET_SUCCESS:
                Toast.makeText(APWifiActivity.this, R.string.securitysetting_setOK, Toast.LENGTH_SHORT).show();
                // The 1.5 s delay keeps the success toast visible before MSG_DECLINE exits the
                // app.
                handler.sendEmptyMessageDelayed(MSG_DECLINE, 1500);
                break;
            // Arrives 1.5 s after finishHint() shows its dialog.
            case MSG_OFFLINE_DECLINE:
                if (type == 2) {
                    MyApplication.getInstance().exit();
                } else {
                    Intent intent = new Intent(APWifiActivity.this, HomeActivity.class);
                    startActivity(intent);
                    APWifiActivity.this.finish();
                }
                break;
            case MSG_DECLINE:
                MyApplication.getInstance().exit();
                break;
            case MSG_RECONNECT_FAIL:
                // finishHint() shows the dialog and schedules MSG_OFFLINE_DECLINE in turn.
                finishHint(getString(R.string.set_wifi_err));
                break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_ap_wifi_pwd);
            // On 5.0+ the layout extends under a transparent status bar; on 4.4 the bar is made
            // translucent. In both cases content would sit under the bar, hence the title margin
            // set next.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                //5.0 以上版本
                View decorView = this.getWindow().getDecorView();
                int option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                decorView.setSystemUiVisibility(option);
                this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                this.getWindow().setStatusBarColor(Color.TRANSPARENT);
            } else {
                //4.4 以上版本
                this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
        // Moves the title row down by the status bar height so the bar does not cover it.
        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams)(findViewById(R.id.LinearLayout_title).getLayoutParams());
        p.topMargin= MyApplication.getInstance().getStatusBarHeight();
        findViewById(R.id.LinearLayout_title).setLayoutParams(p);
        Intent intent = getIntent();
        // Each extra has a default, so a bare intent gives type 2, setType 0 (confirm does
        // nothing), Session -1 and both flags false.
        type = intent.getIntExtra("type", 2);
        setType = intent.getIntExtra("setType", 0);
        SSID = intent.getStringExtra("ssid");
        Session = intent.getIntExtra("Session", -1);
        autoSet = intent.getBooleanExtra("autoSet", false);
        sendNewBuff = intent.getBooleanExtra("sendNewBuff", false);
        if (type == 2) {
            // Lets this screen wake the device and show, and stay on, over the lock screen.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Listens for the app's offline-check broadcast while this screen exists; onDestroy()
        // unregisters it.
        intentFilter = new IntentFilter();
        intentFilter.addAction("com.ralrilor.broadcast.CHECK_OFFLINE");
        broadcastReceiver = new CheckOfflineReceiver();
        registerReceiver(broadcastReceiver, intentFilter);
        // Hands this activity to MyApplication, whose exit() several handler cases call.
        MyApplication.getInstance().addActivity(this);

        // Must run before init_ui(), which reads chosen.
        init_string();
        init_ui();

    }

    /***
     * 初始化界面控件
     */
    private void init_ui() {
        mTxvInfo = (TextView) findViewById(R.id.apwifipwd_txv);
        mEdtPwd = (EditText) findViewById(R.id.apwifipwd_edt_pwd);
        mBtnSure = (Button) findViewById(R.id.apwifipwd_btn_sure);
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        mBtnSure.setOnClickListener(this);
        ll_back.setOnClickListener(this);
        // autoSet shows the name entry and hides the caption; otherwise the entry's container is
        // hidden and the caption reads the chosen text plus SSID.
        if (autoSet) {
            mTxvInfo.setVisibility(View.GONE);
        } else {
            findViewById(R.id.apwifipwd_edt_count_hide).setVisibility(View.GONE);
            mTxvInfo.setText(chosen + " " + SSID);
        }
    }

    /**
     * 初始化字符串
     */
    private void init_string() {
        // Cached once; handler cases and init_ui() read these fields rather than calling getString
        // each time.
        chosen = getString(R.string.apwifipwd_choose);
        config = getString(R.string.apwifipwd_config);
        input = getString(R.string.apwifipwd_input);
        input2 = getString(R.string.apwifipwd_input2);
        setting = getString(R.string.apwifipwd_setting);
        setOK = getString(R.string.apwifipwd_setOK);
        setERR = getString(R.string.apwifipwd_setERR);
    }

    @SuppressLint("NewApi")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.ll_back:
            finish();
            break;
        case R.id.apwifipwd_btn_sure:
            // Values other than 1 and 2 leave the button without effect.
            if (setType == 1) {
                set_wifi();
            } else if (setType == 2) {
                sendNetwork();
            }
            break;
        }
    }

    /**
     * 网络设置
     */
    private void sendNetwork() {
        // An empty password is sent as the string "0".
        pWD = mEdtPwd.getText().toString();
        if (TextUtils.isEmpty(pWD)) {
            pWD = "0";
        }
        // In autoSet mode the typed name must be non-empty and differ from SSID. Either failure
        // shows a message and returns before any dialog or thread starts.
        if (autoSet) {
            inputString = ((EditText) findViewById(R.id.apwifipwd_edt_count)).getText().toString();
            if (TextUtils.isEmpty(inputString)) {
                showMsg(input2);
                return;
            }
            if (inputString.equals(SSID)) {
                Toast.makeText(APWifiActivity.this, R.string.wifi_selected, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        Log.i("woan","SSID:"+SSID);
        // Hides the soft keyboard only if the window already has a decor view.
        View view = getWindow().peekDecorView();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // Empty dialog text; the handler dismisses the dialog when the worker posts its result.
        showLoading("");

        // Native calls run off the main thread. Every path that returns normally posts one message
        // for the handler.
        new Thread() {
            public void run() {
                if (sendNewBuff) { // 新的设置路由和网络值
                    int cmd = 100;
                    String str = "";
                    if (autoSet) {
                        // One escaped XML body carries both name and password.
                        str = getStrOfSend(inputString, pWD);
                    } else {
                        str = getStrOfSend(SSID,pWD);
                    }
                    // The length argument is the UTF-8 byte count, not the character count: "家ab"
                    // is 3 characters but 5 bytes (3 + 1 + 1).
                    String result64 = JNI.cmdFromP2P(Session, 3, cmd, str, getWordCountCode(str, "UTF-8"));
                    Log.i("woan", "网络设置 result64" + result64);
                    if (result64 == null) {
                        handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
                    } else {
                        // Success only when parseXml() returns 1; a malformed reply gives -1 and
                        // so MSG_SET_FAIL.
                        int parseResult = parseXml(result64);
                        Log.i("woan", "parseResult" + parseResult);
                        if( parseResult == 1 ){
                            handler.sendMessage(handler.obtainMessage(MSG_SET_SUCCESS));
                        }else{
                            handler.sendMessage(handler.obtainMessage(MSG_SET_FAIL));
                        }
                    }
                } else {
                    int cmd = 89;// 0x59
                    String str = "";
                    if (autoSet) {
                        str = inputString;
                    } else {
                        str =SSID;
                    }

                    Log.i("woan", "ssid长度：" + getWordCountCode(str, "UTF-8"));
                    // First step sends the name alone. Only a reply of exactly "1" lets the
                    // password step run; any other non-null reply is MSG_SET_FAIL.
                    String result59 = JNI.cmdFromP2P(Session, 3, cmd, str, getWordCountCode(str, "UTF-8"));
                    Log.i("woan", "网络设置 result59" + result59);
                    if (result59 == null) {
                        handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
                    } else if (!result59.equals("1")) {
                        handler.sendMessage(handler.obtainMessage(MSG_SET_FAIL));
                    } else {
                        // Second step sends the password, or "0", and treats "1" as success the
                        // same way.
                        cmd = 96; // 0x60
                        str = pWD;
                        String result60 = JNI.cmdFromP2P(Session, 3, cmd, str, getWordCountCode(str, "UTF-8"));
                        Log.i("woan", "网络设置 result60" + result60);
                        if (result60 == null) {
                            handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
                        } else if (result60.equals("1")) {
                            handler.sendMessage(handler.obtainMessage(MSG_SET_SUCCESS));
                        } else {
                            handler.sendMessage(handler.obtainMessage(MSG_SET_FAIL));
                        }
                    }
                }

            }
        }.start();
    }

    /**
     * 解析xml
     * @param xmlStr
     * @return
     */
    private int parseXml(String xmlStr) {
        // Returns the number inside the single result element found anywhere under the root. It
        // returns -1 when there are zero or several such elements, or on any parse or number
        // error.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        int res = -1;
        try {
            // Rejects DOCTYPE declarations where the parser supports this feature; if it does not,
            // parsing goes on without it.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // 解析器不支持该特性时继续解析
        }
        try {
            factory.setIgnoringElementContentWhitespace(true);
            // The reply is turned into UTF-8 bytes for the parser.
            InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(is);
            Element root = document.getDocumentElement();
            NodeList nodelist = root.getElementsByTagName("result");
            int size = nodelist.getLength();
            // Example: <RES><result>1</result></RES> gives 1, and two result elements give -1.
            if (size != 1) {
                res = -1;
            } else {
                Element resElement = (Element) nodelist.item(0);
                // An empty result element has no first child; the null access falls into the catch
                // and res stays -1, as does non-numeric text.
                res = Integer.parseInt(resElement.getFirstChild().getNodeValue());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Xml格式的组装字符串
     */
    public static String getStrOfSend(String ssid, String pwd) {
        // Values are XML-escaped: ("home","1234") gives <?xml
        // version="1.0"?><REQ><ssid>home</ssid><pwd>1234</pwd></REQ>, and "a&b" goes as a&amp;b.
        String format = "<?xml version=\"1.0\"?><REQ><ssid>%s</ssid><pwd>%s</pwd></REQ>";
        return String.format(format, TextUtils.htmlEncode(ssid), TextUtils.htmlEncode(pwd), Config.apptype);
    }

    /**
     * 获取长度的方法。 ASCII占1  其他占2个长度
     */
    public static int getWordCount(String s) {
        // Counts each char in 0–255 as 1 and any other as 2, so "a中" gives 3. A surrogate pair
        // adds 4, since codePointAt at the low half returns that half's value.
        int length = 0;
        for (int i = 0; i < s.length(); i++) {
            int ascii = Character.codePointAt(s, i);
            if (ascii >= 0 && ascii <= 255)
                length++;
            else
                length += 2;
        }
        return length;
    }
    
    public static int getWordCountCode(String str, String code) {
        // Returns 0 when the charset name is unsupported, as the exception is only logged; "é" in
        // UTF-8 gives 2.
        int length =0;
        try {
            length = str.getBytes(code).length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return length;
    }

    /**
     * Created and registered in onCreate(); onDestroy() unregisters it only when set.
     */
    private CheckOfflineReceiver broadcastReceiver;
    private IntentFilter intentFilter;

    private void set_wifi() {
        Log.i("url", "set_wifi()");
        // An empty password becomes "0". Unlike sendNetwork(), the typed name is not compared with
        // SSID here.
        strWifiPwd = mEdtPwd.getText().toString();
        if (strWifiPwd == null || strWifiPwd.equals("")) {
            strWifiPwd = "0";
        }

        if (autoSet) {
            strWifiName = ((EditText) findViewById(R.id.apwifipwd_edt_count)).getText().toString();
            if (TextUtils.isEmpty(strWifiName)) {
                showMsg(input2);
                return;
            }
        }
        View view = getWindow().peekDecorView();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // The loading dialog shows the cached setting text.
        showLoading(setting);
        new Thread() {
            public void run() {
                // The name goes to JNI.peizhi as GBK bytes, while the IP and password go to
                // peizhi0 as Strings.
                byte[] arr = null;
                try {
                    if (autoSet) {
                        arr = strWifiName.getBytes("GBK");
                    } else {
                        arr = SSID.getBytes("GBK");
                    }
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }

                // A missing TMS_IP value skips the first native call and leads straight to
                // MSG_CONNECT_FAIL.
                SharedPreferences preferences = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
                String tms_ip = preferences.getString("TMS_IP", null);
                // The three commands run in order, each only if the previous returned non-null:
                // stored IP, then name bytes, then password. Any null posts MSG_CONNECT_FAIL; all
                // three non-null posts MSG_CONNECT_SUCCESS.
                char cmd = (char) 0xF3;
                Log.i("url", "1110xF3");
                String ret = tms_ip == null ? null : JNI.peizhi0(cmd, tms_ip, tms_ip.length());
                Log.i("url", "0xF3" + ret);
                if (ret == null) {
                    handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FAIL));
                } else {
                    cmd = (char) 0xF5;
                    String ret5 = JNI.peizhi(cmd, arr, arr.length);
                    Log.i("url", "0xF5" + ret5);
                    if (ret5 == null) {
                        handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FAIL));
                    } else {
                        cmd = (char) 0xF4;
                        // The length passed is the password's char count, not its byte count.
                        String id = JNI.peizhi0(cmd, strWifiPwd, strWifiPwd.length());
                        Log.i("url", "0xF4" + id);
                        if (id == null) {
                            handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FAIL));
                        } else {
                            handler.sendMessage(handler.obtainMessage(MSG_CONNECT_SUCCESS));
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * The handler's message codes: the private pair is posted by set_wifi(), the public ones by
     * sendNetwork() and by the delayed exit steps.
     */
    private static final int MSG_CONNECT_SUCCESS = 1;

    private static final int MSG_CONNECT_FAIL = 2;

    public static final int MSG_LOGIN_FAIL = 3;

    public static final int MSG_SET_FAIL = 4;

    public static final int MSG_SET_SUCCESS = 5;
    public static final int MSG_RECONNECT_FAIL = 6;

    public static final int MSG_DECLINE = 7;

    public static final int MSG_OFFLINE_DECLINE = 8;

    private void finishHint(String str) {
        // Does nothing once the activity is finishing. Otherwise it shows the offline layout with
        // the given text, ignores touches outside the dialog, and 1.5 s later MSG_OFFLINE_DECLINE
        // either exits (type 2) or opens HomeActivity.
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(APWifiActivity.this);
            AlertDialog mDialog = builder.create();
            mDialog.show();
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.getWindow().setContentView(R.layout.dialog_device_offline);
            TextView hintText = (TextView) mDialog.getWindow().findViewById(R.id.hintText);
            hintText.setText(str);
            handler.sendEmptyMessageDelayed(MSG_OFFLINE_DECLINE, 1500);
        }
    }

    /**
     * 显示
     * msg
     */
    private void showMsg(String msg) {
        Toast.makeText(APWifiActivity.this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 显示Loading
     */
    private void showLoading(String msg) {
        // Replaces loadingDlg with a new dialog. Any key while it shows, back included, dismisses
        // it, calls JNI.pauseCmd() and is consumed. The listener sees both key down and key up, so
        // one press can call pauseCmd() twice.
        loadingDlg = new LoadingDialog(this, msg);
        loadingDlg.show();
        loadingDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (loadingDlg != null) {
                    loadingDlg.dismiss();
                    loadingDlg = null;
                }
                JNI.pauseCmd();
                return true;
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Guarded because the receiver is only set once onCreate() reaches its registration.
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
        super.onDestroy();
    }
}
