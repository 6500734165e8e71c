/*
 * Shows and edits the settings of one device chosen by index from Config.woanDeviceList: the door
 * lock mask, infrared switch, card overwrite, a locally stored push flag, device password and
 * firmware update, plus links to the Wi-Fi and SD card pages. Device reads and writes go through
 * the synchronized sendCmd on a P2P session handed over in the intent, while password and firmware
 * requests go to a server address kept in shared preferences. Each network call runs on its own
 * thread, stores what it learns in fields, and posts a message code to the handler, which changes
 * views and drops the loading dialog on the UI thread. enterHome is set true on resume and cleared
 * by navigation inside the app; onStop uses it to decide whether leaving this screen ends the
 * whole application.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrilor.application.Config;
import com.ralrilor.application.JNI;
import com.ralrilor.application.MyApplication;
import com.ralrilor.application.WoanDevice;
import com.ralrilor.component.CheckOfflineReceiver;
import com.ralrilor.db.DeviceListDatabaseHelper;
import com.ralrilor.db.DeviceListDatabaseManager;
import com.ralrilor.widget.LoadingDialog;
import com.solmezo.ralrilor.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The activity is its own click listener, so a single onClick dispatches every row, switch and
 * door image by view id.
 */
public class BellSettingActivity extends Activity implements View.OnClickListener {
    /**
     * Message codes posted by worker threads and by onCreate; handleMessage turns each into view
     * changes on the UI thread.
     */
    public static final int MSG_LOGIN_FAIL = 0;
    public static final int MSG_VERSION_ERR = 1;
    public static final int MSG_VERSION_OK = 2;
    public static final int MSG_CON_P2P_ERR = 3;
    public static final int MSG_QUERY_OK = 4;
    public static final int MSG_CHANGE_SWITCH_CLOSE = 5;
    public static final int MSG_CHANGE_SWITCH_OPEN = 6;
    public static final int MSG_SET_FAIL = 7;
    public static final int MSG_SET_SUCCESS = 8;
    public static final int MSG_SET_PUSH_SUCCESS = 9;
    public static final int MSG_SET_PIR_SUCCESS = 10;//设置红外
    public static final int MSG_SET_LOCK_NUM_SUCCESS = 11;//设置锁数量
    public static final int MSG_SET_PIR_SEN_SUCCESS = 12;//设置红外
    public static final int MSG_SET_UI = 13;
    public static final int MSG_MODIFY_OK = 14;
    public static final int MSG_MODIFY_ERR = 15;
    public static final int MSG_MODIFY_DEV_ERR = 16;
    public static final int MSG_MODIFY_PWD_ERR = 17;
    public static final int MSG_SET_PUSH_UI = 18;
    public static final int MSG_SET_CARD_SUCCESS = 19;
    public static final int MSG_SHOW_VERSION = 20;
    public static final int MSG_SHOW_UPDATE_RESULT = 21;
    private static final int MSG_IMEI_ERR = 22;
    private static final int MSG_TMS_ERR = 23;

    private ImageView back, img_pir_switch, img_pir_push_switch, img_card_switch, small_door, big_door;
    private LoadingDialog loadingDlg;
    /**
     * Index into Config.woanDeviceList; when the extra is missing it stays -1 and onCreate neither
     * wires views nor loads data.
     */
    private int position = -1;
    /**
     * P2P session handle passed with every sendCmd call; it comes from the caller and is only read
     * here.
     */
    private int Session = -1;
    /**
     * lockNum holds 0 to 3 as a bit set: 1 means the big door lock is on and 2 the small one, so 3
     * is both. The starting "-1" matches no case, so both doors show gray until a value arrives.
     * netState "1" keeps the Wi-Fi row visible.
     */
    private String DEVID = "", lockNum = "-1", netState = "1";
    private LinearLayout ll_wifi, ll_check_app_update;
    private LinearLayout ll_back, ll_modify_pwd, ll_sock_number, ll_card, ll_pir, ll_pir_push, ll_check_tf;
    /**
     * Values requested by a pending toggle. selectNum is copied into lockNum only after the device
     * answers "1"; pir and card are flipped in their own success messages instead.
     */
    private String selectNum = "0", selectPir = "0", selectPush = "0", selectPirSwitch = "0", selectCard = "0";
    private String newPwd, newPwd2;
    /**
     * pir is "0" for off and any other value for on, with "3" the value the toggle sends; card is
     * "0" or "1"; tfCard comes from the intent and "0" or "-1" hides the SD card and card
     * overwrite rows.
     */
    private String push = "", pir = "0", card = "0", oldPwd, tfCard = "0";
    /**
     * Set by the switch open and close messages to mirror the infrared image.
     */
    boolean isON = false;
    private boolean isPush;
    private TextView device_name, tv_play_setting_version;
    private TextView device_did;
    /**
     * oldVersion is the firmware string read from the device; newVersion is the latest one
     * reported by the server and filled by parseVersionXml.
     */
    private String oldVersion = "none", newVersion;
    /**
     * isUpdating blocks back presses and key dismissal of the loading dialog while a firmware
     * update runs; enterHome and monitorUpdate steer onStop and the update result.
     */
    private boolean isUpdating = false;
    private boolean enterHome = true;
    private boolean monitorUpdate = false;
    private String connectSSID = "-1", DID = "";
    private String free = "0";
    private String total = "0";
    /**
     * Raw reply to command 99 from onCreate, either an XML document or '#'-separated values.
     */
    private String result63 = null;

    /**
     * sendNewCmd picks the single command 99 for all values at start instead of separate version
     * and status queries; sendNewBuff asks for XML replies (data "2") rather than '#'-separated
     * text (data "0") and is passed on to the Wi-Fi page.
     */
    private boolean sendNewBuff = false;
    private boolean sendNewCmd = false;
    /**
     * Supplied by the caller: 2 together with isPermission turns the screen on over the lock
     * screen, and after a successful update 1 returns to HomeActivity while 2 exits the app.
     */
    private int type;
    /**
     * Firmware string the caller may already hold; when non-empty it replaces the command 53 query
     * on the old path.
     */
    private String VersionString = "";

    /**
     * Forwarded to the SD card and Wi-Fi pages.
     */
    private boolean isPermission = false;//用户权限

    /**
     * Reads the device context from the intent, wires views for the device at position, hides rows
     * the device lacks, then queries the device on a worker thread. It posts MSG_SET_UI once every
     * value is in, or MSG_LOGIN_FAIL at the first failed or malformed reply.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bell_setting);
        // From Lollipop on, the layout extends under a transparent status bar; on KitKat the bar
        // is made translucent instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = this.getWindow();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                View decorView = getWindow().getDecorView();
                int option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                decorView.setSystemUiVisibility(option);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getWindow().setStatusBarColor(Color.TRANSPARENT);
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
        // A top margin equal to the status bar height keeps the title bar out from under the
        // status bar that the flags above let the content reach.
        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) findViewById(R.id.LinearLayout_title).getLayoutParams();
        p.topMargin = MyApplication.getInstance().getStatusBarHeight();
        findViewById(R.id.LinearLayout_title).setLayoutParams(p);

        Intent intent = getIntent();
        VersionString = intent.getStringExtra("VersionString");
        sendNewCmd = intent.getBooleanExtra("sendNewCmd", false);
        sendNewBuff = intent.getBooleanExtra("sendNewBuff", false);
        Log.i("woan", "sendNewCmd" + sendNewCmd);
        Log.i("woan", "sendNewBuff" + sendNewBuff);
        Log.i("woan", "VersionString" + VersionString);

        position = intent.getIntExtra("position", -1);
        Session = intent.getIntExtra("Session", -1);
        tfCard = intent.getStringExtra("tfCard");
        type = intent.getIntExtra("type", -1);
        connectSSID = intent.getStringExtra("connectSSID");
        DID = intent.getStringExtra("DID");

        // With no position extra nothing below runs: no listeners, no query and no failure
        // message.
        if (position != -1) {

            isPermission = getIntent().getBooleanExtra("isPermission", false);
            // Wake, keep-on and show-over-lock-screen flags are added only for type 2 with
            // permission.
            if (isPermission && type == 2) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            }

            //返回
            ll_back = (LinearLayout) findViewById(R.id.ll_back);
            //修改密码
            ll_modify_pwd = (LinearLayout) findViewById(R.id.ll_modify_pwd);
            //点击检查固件更新
            ll_check_app_update = (LinearLayout) findViewById(R.id.ll_check_app_update);
            //查看SD卡
            ll_check_tf = (LinearLayout) findViewById(R.id.ll_check_tf);
            //配置wifi
            ll_wifi = (LinearLayout) findViewById(R.id.ll_wifi);

            //锁数量
            ll_sock_number = (LinearLayout) findViewById(R.id.ll_sock_number);
            //插卡覆盖
            ll_card = (LinearLayout) findViewById(R.id.ll_card);
            //设置红外
            ll_pir = (LinearLayout) findViewById(R.id.ll_pir);

            //设置红外推送
            ll_pir_push = (LinearLayout) findViewById(R.id.ll_pir_push);

            //设备名称
            device_name = (TextView) findViewById(R.id.device_name);
            //设备ID号
            device_did = (TextView) findViewById(R.id.device_did);
            //红外开关
            img_pir_switch = (ImageView) findViewById(R.id.img_pir_switch);
            //红外推送开关
            img_pir_push_switch = (ImageView) findViewById(R.id.img_pir_push_switch);

            //插卡覆盖
            img_card_switch = (ImageView) findViewById(R.id.img_card_switch);
            //iPC版本
            tv_play_setting_version = (TextView) findViewById(R.id.tv_play_setting_version);
            big_door = (ImageView) findViewById(R.id.big_door);
            small_door = (ImageView) findViewById(R.id.small_door);

            ll_back.setOnClickListener(this);
            ll_modify_pwd.setOnClickListener(this);
            ll_check_app_update.setOnClickListener(this);
            ll_check_tf.setOnClickListener(this);
            ll_wifi.setOnClickListener(this);
            img_pir_switch.setOnClickListener(this);
            img_pir_push_switch.setOnClickListener(this);
            img_card_switch.setOnClickListener(this);
            big_door.setOnClickListener(this);
            small_door.setOnClickListener(this);
            // An index past the end of the list posts MSG_LOGIN_FAIL; the views are already found
            // at this point, which that message needs because it re-enables ll_check_app_update.
            if (position < Config.woanDeviceList.size() && position != -1) {
                WoanDevice device = Config.woanDeviceList.get(position);
                DEVID = device.getID();
                // The shown ID is the device ID with its check string appended.
                device_did.setText(DEVID + device.getCheck());
                device_name.setText(device.getLocalName());
                // Devices whose ID starts with "NR" get no infrared, push, SD card or card rows
                // and no small door, leaving only the big door toggle.
                if (DEVID.startsWith("NR")) {
                    ll_pir.setVisibility(View.GONE);
                    ll_pir_push.setVisibility(View.GONE);
                    ll_check_tf.setVisibility(View.GONE);
                    ll_card.setVisibility(View.GONE);
                    small_door.setVisibility(View.INVISIBLE);
                } else {
                    // A null or empty tfCard keeps the SD card rows; only the explicit values "0"
                    // and "-1" hide them.
                    if (!TextUtils.isEmpty(tfCard))
                        if (tfCard.equals("0") || tfCard.equals("-1")) {
                            ll_check_tf.setVisibility(View.GONE);
                            ll_card.setVisibility(View.GONE);
                        }
                }
                MyApplication.getInstance().addActivity(this);
                // The loading dialog stays up until MSG_SET_UI or MSG_LOGIN_FAIL dismisses it.
                showLoading(getString(R.string.loading));
                new Thread() {
                    @Override
                    public void run() {
                        // New path: one command 99 on channel 3 returns every value including the
                        // version and storage figures.
                        if (sendNewCmd) {
                            result63 = sendCmd(99, sendNewBuff ? "2" : "0", 3);
                            Log.i("woan", "result63 " + result63);
                            if (result63 == null) {
                                handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
                                return;
                            } else {
                                // A reply is read as XML only when sendNewBuff is set and it
                                // carries the XML declaration; any other reply is read as
                                // '#'-separated text.
                                if (sendNewBuff && result63.contains("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")) {
                                    int err = parseXml63(result63);
                                    if (err != 0) {
                                        handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
                                        return;
                                    }
                                } else {
                                    // Fields in order are lock mask, card, pir, net state,
                                    // version, free and total; for example "1#0#3#1#v#100#200"
                                    // gives lockNum "1", card "0", pir "3" and netState "1". Fewer
                                    // than seven parts fails the load.
                                    String[] split = result63.split("#");
                                    if (split == null || split.length < 7) {
                                        handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
                                        return;
                                    }
                                    lockNum = split[0];
                                    card = split[1];
                                    pir = split[2];
                                    netState = split[3];
                                    oldVersion = split[4];
                                    free = split[5];
                                    total = split[6];
                                }
                                Log.i("woan", "lockNum" + lockNum);
                                Log.i("woan", "card" + card);
                                Log.i("woan", "pir" + pir);
                                Log.i("woan", "netState" + netState);
                                Log.i("woan", "oldVersion" + oldVersion);
                                Log.i("woan", "free" + free);
                                Log.i("woan", "total" + total);
                            }

                        } else {
                            // Old path: the firmware version comes first, from the caller's
                            // VersionString or from command 53 on channel 4; a null version aborts
                            // the load.
                            if (!TextUtils.isEmpty(VersionString)) {
                                oldVersion = VersionString;
                            } else {
                                String result35 = sendCmd(53, "0", 4);
                                oldVersion = result35;
                                Log.i("woan", "result35 " + result35);
                            }

                            if (oldVersion == null) {
                                handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
                                return;
                            }

                            // Only a version longer than eight characters after trimming is shown;
                            // MSG_SHOW_VERSION extracts the part to display.
                            if (oldVersion.trim().length() > 8) {
                                handler.sendMessage(handler.obtainMessage(MSG_SHOW_VERSION));
                            }
                            // Status query, command 80 on channel 3, returning the lock mask, card
                            // and pir and sometimes the net state.
                            String result = sendCmd(80, sendNewBuff ? "2" : "0", 3);
                            Log.i("woan", "result 50 locknum+card+pir " + result);
                            if (result == null) {
                                handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
                                return;
                            } else {
                                if (sendNewBuff) {
                                    int err = parseXml50(result);
                                    if (err != 0) {
                                        handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
                                        return;
                                    }
                                } else {
                                    // At least three fields are required and a fourth, when
                                    // present, replaces the default netState "1"; for example
                                    // "2#1#0" leaves netState "1" and the Wi-Fi row visible.
                                    String[] split = result.split("#");
                                    if (split.length < 3) {
                                        handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
                                        return;
                                    }
                                    lockNum = split[0];
                                    card = split[1];
                                    pir = split[2];
                                    if (split.length >= 4) {
                                        netState = split[3];
                                    }
                                }
                                Log.i("woan", "netState" + netState);
                                Log.i("woan", "lockNum" + lockNum);
                                Log.i("woan", "card" + card);
                                Log.i("woan", "pir" + pir);
                            }
                        }

                        // Runs after both paths, so a version that arrived in the command 99 reply
                        // also reaches the label.
                        if (oldVersion != null && oldVersion.trim().length() > 8) {
                            handler.sendMessage(handler.obtainMessage(MSG_SHOW_VERSION));
                        }

                        // Posted last, so the handler reads fields the thread has finished
                        // writing.
                        handler.sendMessage(handler.obtainMessage(MSG_SET_UI));
                    }
                }.start();
            } else {
                handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
            }
        }
    }

    //解析99号命令返回的XML数据
    private int parseXml63(String xmlStr) {
        // Reads the root's direct children by name, case-insensitively, into the status fields and
        // returns 0, or -1 for a wrong child count or any parse error.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            factory.setIgnoringElementContentWhitespace(true);
            InputStream inputStream = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(inputStream);
            Element root = document.getDocumentElement();
            NodeList devlist = root.getChildNodes();
            int size = devlist.getLength();//获取list长度
            Log.i("woan", "parse size" + size);
            // Exactly seven child nodes are required, whatever their node type; a child with an
            // unknown name still counts but sets nothing, and a field whose element is absent
            // keeps its old value.
            if (size != 7) {
                return -1;
            } else {
                for (int i = 0; i < size; i++) {
                    Node node = devlist.item(i);
                    if ("locknum".equalsIgnoreCase(node.getNodeName())) {
                        // An empty element has no first child, so the call throws; the catch turns
                        // that into -1, although fields read before it have already been
                        // overwritten.
                        lockNum = node.getFirstChild().getNodeValue();
                    } else if ("autodel".equalsIgnoreCase(node.getNodeName())) {
                        card = node.getFirstChild().getNodeValue();
                    } else if ("pir".equalsIgnoreCase(node.getNodeName())) {
                        pir = node.getFirstChild().getNodeValue();
                    } else if ("net".equalsIgnoreCase(node.getNodeName())) {
                        netState = node.getFirstChild().getNodeValue();
                    } else if ("version".equalsIgnoreCase(node.getNodeName())) {
                        oldVersion = node.getFirstChild().getNodeValue();
                    } else if ("free".equalsIgnoreCase(node.getNodeName())) {
                        free = node.getFirstChild().getNodeValue();
                    } else if ("total".equalsIgnoreCase(node.getNodeName())) {
                        total = node.getFirstChild().getNodeValue();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
        return 0;
    }

    //解析80号命令返回的XML数据
    private int parseXml50(String xmlStr) {
        // Same scheme as parseXml63 for the command 80 reply: exactly four child nodes, named
        // locknum, autodel, pir and net.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            factory.setIgnoringElementContentWhitespace(true);
            InputStream inputStream = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(inputStream);
            Element root = document.getDocumentElement();
            NodeList devlist = root.getChildNodes();
            int size = devlist.getLength();//获取list长度
            Log.i("woan", "parse size" + size);
            if (size != 4) {
                return -1;
            } else {
                for (int i = 0; i < size; i++) {
                    Node node = devlist.item(i);
                    if ("locknum".equalsIgnoreCase(node.getNodeName())) {
                        lockNum = node.getFirstChild().getNodeValue();
                    } else if ("autodel".equalsIgnoreCase(node.getNodeName())) {
                        card = node.getFirstChild().getNodeValue();
                    } else if ("pir".equalsIgnoreCase(node.getNodeName())) {
                        pir = node.getFirstChild().getNodeValue();
                    } else if ("net".equalsIgnoreCase(node.getNodeName())) {
                        netState = node.getFirstChild().getNodeValue();
                    }

                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();

            return -1;
        }

        return 0;
    }

    /**
     * Synchronized on the activity, so commands from the several worker threads reach the session
     * one at a time. The last argument is the data length in chars; callers handle a null reply,
     * mostly by posting MSG_LOGIN_FAIL.
     */
    public synchronized String sendCmd(int cmd, String data, int channel) {
        return JNI.cmdFromP2P(Session, channel, cmd, data, data.length());

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Clears enterHome so the following onStop does not exit the app, and hands the
            // current lockNum back to the caller with result code 0.
            case R.id.ll_back:
                enterHome = false;
                Intent intent = new Intent();
                intent.putExtra("lockNum", lockNum);
                setResult(0, intent);
                finish();
                break;
            case R.id.ll_modify_pwd:
                modifyPwdDialog();
                break;
            case R.id.ll_check_app_update:
                // Disabled until the firmware dialog closes or the check ends in MSG_LOGIN_FAIL or
                // MSG_TMS_ERR, so a second tap cannot start another check meanwhile.
                ll_check_app_update.setClickable(false);
                checkUpdate();
                break;
            case R.id.ll_check_tf:
                // Opening another page of the app must not count as leaving it, so enterHome is
                // cleared before the page starts.
                enterHome = false;
                intent = new Intent(this, SDcardActivity.class);
                intent.putExtra("Session", Session);
                intent.putExtra("type", type);
                intent.putExtra("isPermission", isPermission);
                startActivity(intent);
                break;
            case R.id.img_card_switch:
                showLoading(getString(R.string.loading));
                // Asks for the opposite of the shown state; the shown card value changes only in
                // MSG_SET_CARD_SUCCESS after the device replies "1".
                if (card.equals("0")) {
                    selectCard = "1";
                } else {
                    selectCard = "0";
                }
                new Thread() {
                    @Override
                    public void run() {
                        int cmd = 87;
                        String result = sendCmd(cmd, selectCard, 3);
                        Log.i("woan", "cmd " + cmd + "selectCard" + selectCard + "设置卡满自动覆盖result" + result);
                        if (result == null) {
                            handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
                        } else if (result.equals("0")) {
                            handler.sendMessage(handler.obtainMessage(MSG_SET_FAIL));
                        } else if (result.equals("1")) {
                            handler.sendMessage(handler.obtainMessage(MSG_SET_CARD_SUCCESS));
                        }
                    }
                }.start();
                break;
            case R.id.big_door:
                showLoading(getString(R.string.loading));
                // The big door flips the 1 bit of the mask: 0 and 1 swap, 2 and 3 swap; for
                // example lockNum "2" (small only) asks for "3" (both). An unknown lockNum such as
                // the initial "-1" leaves selectNum at its last value.
                if (lockNum.equals("0")) {
                    selectNum = "1";
                } else if (lockNum.equals("1")) {
                    selectNum = "0";
                } else if (lockNum.equals("2")) {
                    selectNum = "3";
                } else if (lockNum.equals("3")) {
                    selectNum = "2";
                }
                sendLockCmd();
                break;
            case R.id.small_door:
                showLoading(getString(R.string.loading));
                // The small door flips the 2 bit: 0 and 2 swap, 1 and 3 swap; for example lockNum
                // "1" asks for "3".
                if (lockNum.equals("0")) {
                    selectNum = "2";
                } else if (lockNum.equals("1")) {
                    selectNum = "3";
                } else if (lockNum.equals("2")) {
                    selectNum = "0";
                } else if (lockNum.equals("3")) {
                    selectNum = "1";
                }
                sendLockCmd();
                break;
            case R.id.img_pir_switch:
                showLoading(getString(R.string.loading));
                // Any value other than "0" counts as on, so the request is then "0"; from off it
                // always asks for "3".
                if (pir.equals("0")) {
                    selectPirSwitch = "3";
                } else {
                    selectPirSwitch = "0";
                }
                new Thread() {
                    @Override
                    public void run() {
                        int cmd = 81;

                        String result = sendCmd(cmd, selectPirSwitch, 3);
                        Log.i("woan", "cmd " + cmd + "selectPirSwitch" + selectPirSwitch + "设置红外result" + result);
                        if (result == null) {
                            handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
                        } else if (result.equals("0")) {
                            handler.sendMessage(handler.obtainMessage(MSG_SET_FAIL));
                        } else if (result.equals("1")) {
                            handler.sendMessage(handler.obtainMessage(MSG_SET_PIR_SUCCESS));
                        }
                    }
                }.start();
                break;
            case R.id.img_pir_push_switch:
                // The push flag lives only in shared preferences and sends nothing to the device.
                // A stored 0 shows switch_on and 1 shows switch_off, so a tap from 0 writes 1 and
                // shows off, matching MSG_SET_UI.
                SharedPreferences sp = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
                int pir_push = sp.getInt("PIR_PUSH", 0);
                SharedPreferences.Editor editor = sp.edit();//获取编辑器
                if (pir_push == 0) {
                    editor.putInt("PIR_PUSH", 1);
                    img_pir_push_switch.setImageResource(R.drawable.switch_off);
                } else {
                    editor.putInt("PIR_PUSH", 0);
                    img_pir_push_switch.setImageResource(R.drawable.switch_on);
                }
                editor.commit();//提交修改
                break;
            case R.id.ll_wifi:
                // Cleared for the same reason as the SD card page, and the session, SSID, DID and
                // protocol flag travel with the intent.
                enterHome = false;
                intent = new Intent(this, WifiListActivity.class);
                intent.putExtra("Session", Session);
                intent.putExtra("type", type);
                intent.putExtra("connectSSID", connectSSID);
                intent.putExtra("DID", DID);
                intent.putExtra("sendNewBuff", sendNewBuff);
                intent.putExtra("isPermission", isPermission);
                startActivity(intent);
                break;
        }
    }

    /**
     * Builds a dialog at 90 percent of screen width; on confirm it checks the input, then sends
     * the old and new password for DEVID to the server at TMS_IP on a worker thread and maps the
     * reply code to one of the MSG_MODIFY messages.
     */
    private void modifyPwdDialog() {
        AlertDialog mDialog = new AlertDialog.Builder(this).create();
        mDialog.show();
        WindowManager m = getWindowManager();
        Display d = m.getDefaultDisplay();
        WindowManager.LayoutParams p = mDialog.getWindow().getAttributes();  //获取对话框当前的参数值
        p.width = (int) (d.getWidth() * 0.9);    //宽度设置为屏幕的0.9
        mDialog.getWindow().setAttributes(p);     //设置生效
        // Clearing FLAG_ALT_FOCUSABLE_IM lets the soft keyboard open for the EditTexts placed into
        // this AlertDialog's window.
        mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        mDialog.getWindow().setContentView(R.layout.dialog_modify_device_pwd);
        final EditText edit_input_old_pwd = (EditText) mDialog.getWindow().findViewById(R.id.input_old_pwd);
        final EditText edit_input_new_pwd = (EditText) mDialog.getWindow().findViewById(R.id.input_new_pwd);
        final EditText edit_input_new_pwd_again = (EditText) mDialog.getWindow().findViewById(R.id.input_new_pwd_again);
        mDialog.getWindow().findViewById(R.id.btn_cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        mDialog.getWindow().findViewById(R.id.btn_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Because of trim, surrounding spaces never become part of a password.
                oldPwd = edit_input_old_pwd.getText().toString().trim();
                newPwd = edit_input_new_pwd.getText().toString().trim();
                newPwd2 = edit_input_new_pwd_again.getText().toString().trim();
                if (oldPwd == null || oldPwd.equals("")) {
                    showMsgS(getString(R.string.foundpassword_oldpwd));
                    return;
                }
                if (newPwd == null || newPwd.equals("")) {
                    showMsgS(getString(R.string.foundpassword_pwd));
                    return;
                }
                // Both new entries must be 4 to 16 characters; for example "abc" is rejected with
                // password_length_err before the two entries are compared.
                if (newPwd.length() >= 4 && newPwd.length() <= 16 && newPwd2.length() >= 4 && newPwd2.length() <= 16) {
                } else {
                    showMsgS(getString(R.string.password_length_err));
                    return;
                }
                if (newPwd2 == null || newPwd2.equals("")) {
                    showMsgS(getString(R.string.foundpassword_xml_pwdre));
                    return;
                }
                if (!newPwd.equals(newPwd2)) {
                    showMsgS(getString(R.string.foundpassword_notsame));
                    return;
                }
                mDialog.dismiss();
                showLoading(getString(R.string.loading));
                new Thread() {
                    @Override
                    public void run() {
                        // szImei serves as the token in the request; a missing or empty one posts
                        // MSG_IMEI_ERR and a missing server address MSG_TMS_ERR.
                        SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
                        String tms_ip = sharedPreferences.getString("TMS_IP", null);
                        String szImei = sharedPreferences.getString("szImei", null);
                        if (szImei == null || szImei.equals("")) {
                            handler.sendMessage(handler.obtainMessage(MSG_IMEI_ERR));
                            return;
                        }
                        if (tms_ip == null) {
                            handler.sendMessage(handler.obtainMessage(MSG_TMS_ERR));
                            return;
                        }
                        // newPwd2 equals newPwd after the match check; newPwd is the value
                        // MSG_MODIFY_OK later stores locally.
                        String xmlstr = getStrOfAltDevicePwd(szImei, DEVID, oldPwd, newPwd2);
                        String result;
                        char cmd = '%';
                        result = JNI.getString(tms_ip, cmd, xmlstr, xmlstr.length());
                        Log.i("woan", "修改设备密码result" + result);
                        if (result == null) {
                            handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
                        } else {
                            // parseXml returns the server's result code: 0 is success, 2 and 3
                            // have their own messages, and 1 or anything else, including -1 for an
                            // unreadable reply, shows the generic error.
                            int err = parseXml(result);
                            if (err == 0) {
                                handler.sendMessage(handler.obtainMessage(MSG_MODIFY_OK));
                            } else if (err == 1) {
                                handler.sendMessage(handler.obtainMessage(MSG_MODIFY_ERR));
                            } else if (err == 2) {
                                handler.sendMessage(handler.obtainMessage(MSG_MODIFY_DEV_ERR));
                            } else if (err == 3) {
                                handler.sendMessage(handler.obtainMessage(MSG_MODIFY_PWD_ERR));
                            } else {
                                handler.sendMessage(handler.obtainMessage(MSG_MODIFY_ERR));
                            }
                        }

                    }
                }.start();
            }
        });
    }

    //检查固件升级
    private void checkUpdate() {
        // Asks the server at TMS_IP for the latest firmware of DEVID; only when the reply parses
        // and both versions are known does MSG_VERSION_OK open the comparison dialog.
        showLoading(getString(R.string.loading));
        new Thread() {
            @Override
            public void run() {
                SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
                String tms_ip = sharedPreferences.getString("TMS_IP", null);
                Log.i("woan", "固件升级tms_ip=" + tms_ip);
                if (tms_ip == null) {
                    handler.sendMessage(handler.obtainMessage(MSG_TMS_ERR));
                    return;
                }
                String xmlStr = getStrOfversion(DEVID);
                char cmd = '5';
                Log.i("woan", "固件升级xmlStr=" + xmlStr);
                String result = JNI.getString(tms_ip, cmd, xmlStr, xmlStr.length());
                Log.i("woan", "固件升级result=" + result);
                if (result == null) {
                    handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
                    return;
                }
                // A nonzero result code from the server fails the check; a parse exception inside
                // parseVersionXml still yields 0, so the null check on newVersion below is what
                // stops that case.
                int err = parseVersionXml(result);
                if (err != 0) {
                    handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
                    return;
                }
                if (oldVersion == null) {
                    handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
                    return;
                }
                if (newVersion == null) {
                    handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
                    return;
                }
                Log.i("woan", "固件升级newVersion=" + newVersion);
                Log.i("woan", "固件升级oldVersion=" + oldVersion);
                Log.i("url", "执行 MSG_VERSION_OK...");
                handler.sendEmptyMessageDelayed(MSG_VERSION_OK, 0);
            }
        }.start();
    }

    /**
     * Sends selectNum with command 85 on channel 3; lockNum changes only in
     * MSG_SET_LOCK_NUM_SUCCESS after a "1" reply, so a refused set keeps the old mask and door
     * images.
     */
    private void sendLockCmd() {
        new Thread() {
            @Override
            public void run() {
                int cmd = 85;
                String result = sendCmd(cmd, selectNum, 3);
                Log.i("woan", "cmd " + cmd + "设置锁数量" + selectNum + "result" + result);
                if (result == null) {
                    handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
                } else if (result.equals("0")) {
                    handler.sendMessage(handler.obtainMessage(MSG_SET_FAIL));
                } else if (result.equals("1")) {
                    handler.sendMessage(handler.obtainMessage(MSG_SET_LOCK_NUM_SUCCESS));
                }
            }
        }.start();
    }

    /**
     * Finds result and version anywhere under the root with getElementsByTagName, unlike
     * parseXml50 which reads direct children; each must occur exactly once or -1 is returned, and
     * a nonzero result is returned as is.
     */
    private int parseVersionXml(String xmlStr) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            factory.setIgnoringElementContentWhitespace(true);
            InputStream inputStream = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(inputStream);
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
            nodelist = root.getElementsByTagName("version");
            size = nodelist.getLength();
            if (size != 1) {
                return -1;
            }
            resElement = (Element) nodelist.item(0);
            newVersion = resElement.getFirstChild().getNodeValue();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return 0;
    }

    /**
     * Created with the activity on the main thread, so handleMessage runs there; worker threads
     * only post codes and every view change happens here. Most branches dismiss loadingDlg and
     * null it so showLoading builds a fresh one next time.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Also re-enables the firmware row that onClick disabled before the check.
                case MSG_LOGIN_FAIL:
                    if (loadingDlg != null) {
                        loadingDlg.dismiss();
                        loadingDlg = null;
                    }
                    Toast.makeText(BellSettingActivity.this, R.string.netErr, Toast.LENGTH_SHORT).show();
                    ll_check_app_update.setClickable(true);
                    break;
                case MSG_SET_UI:
                    // Same preference as the push toggle: a stored 0 shows on, anything else off.
                    SharedPreferences sp = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
                    int pir_push = sp.getInt("PIR_PUSH", 0);
                    if (pir_push == 0) {
                        img_pir_push_switch.setImageResource(R.drawable.switch_on);
                    } else {
                        img_pir_push_switch.setImageResource(R.drawable.switch_off);
                    }
                    if (pir != null) {
                        if (pir.equals("0")) {
                            img_pir_switch.setImageResource(R.drawable.switch_off);
                        } else {
                            img_pir_switch.setImageResource(R.drawable.switch_on);
                        }
                    }
                    if (card != null) {
                        if (card.equals("0")) {
                            img_card_switch.setImageResource(R.drawable.switch_off);
                        } else {
                            img_card_switch.setImageResource(R.drawable.switch_on);
                        }
                    }
                    // Mask to images: 3 both red, 2 small door red only, 1 big door red only,
                    // anything else, "0" and "-1" included, both gray.
                    if (lockNum != null) {
                        if (lockNum.equals("3")) {
                            big_door.setImageResource(R.drawable.bigdoor_red);
                            small_door.setImageResource(R.drawable.smalldoor_red);
                        } else if (lockNum.equals("2")) {
                            big_door.setImageResource(R.drawable.bigdoor_gray);
                            small_door.setImageResource(R.drawable.smalldoor_red);
                        } else if (lockNum.equals("1")) {
                            big_door.setImageResource(R.drawable.bigdoor_red);
                            small_door.setImageResource(R.drawable.smalldoor_gray);
                        } else {
                            big_door.setImageResource(R.drawable.bigdoor_gray);
                            small_door.setImageResource(R.drawable.smalldoor_gray);
                        }
                    }
                    if (netState != null) {
                        if (netState.equals("1")) {
                            ll_wifi.setVisibility(View.VISIBLE);
                        } else {
                            ll_wifi.setVisibility(View.GONE);
                        }
                    }
                    if (loadingDlg != null) {
                        loadingDlg.dismiss();
                        loadingDlg = null;
                    }
                    // A caller can have the password dialog open straight after the settings load
                    // by passing modifypwd.
                    if (getIntent().getBooleanExtra("modifypwd", false)) {
                        modifyPwdDialog();
                    }
                    break;
                // No break here: after the dialog opens, execution continues into MSG_QUERY_OK,
                // which dismisses the loading dialog.
                case MSG_VERSION_OK:
                    dialog();
                case MSG_QUERY_OK:
                    if (loadingDlg != null) {
                        loadingDlg.dismiss();
                        loadingDlg = null;
                    }
                    break;
                case MSG_SHOW_UPDATE_RESULT:
                    if (loadingDlg != null) {
                        loadingDlg.dismiss();
                        loadingDlg = null;
                    }
                    // Clearing enterHome means the onStop caused by the navigation below does not
                    // exit the app on its own.
                    isUpdating = false;
                    enterHome = false;
                    // A null or empty update reply ends here quietly, after the loading dialog is
                    // gone.
                    if (updateResult == null || TextUtils.isEmpty(updateResult)) {
                        return;
                    }
                    if (updateResult.equals("1")) {
                        Toast.makeText(BellSettingActivity.this, R.string.update_success, Toast.LENGTH_SHORT).show();
                        // monitorUpdate is set by onStop when the user left during the update; the
                        // app then exits instead of reopening HomeActivity.
                        if (type == 1) {
                            Log.i("woan", "monitorUpdate" + monitorUpdate);
                            if (!monitorUpdate) {
                                Intent intent = new Intent(BellSettingActivity.this, HomeActivity.class);
                                startActivity(intent);
                                finish();
                            } else {
                                MyApplication.getInstance().exit();
                            }
                        } else if (type == 2) {
                            MyApplication.getInstance().exit();
                        }
                    } else {
                        Toast.makeText(BellSettingActivity.this, R.string.update_fail, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case MSG_SHOW_VERSION:
                    if (oldVersion == null || oldVersion.trim().equals("")) {
                        return;
                    }
                    // The third '_' part minus its last four characters is shown in brackets; for
                    // example "a_b_12345678" shows "(1234)". Fewer than three parts, or a third
                    // part of four characters or less, shows nothing.
                    String[] versions = oldVersion.split("_");
                    if (versions.length >= 3) {
                        String version = versions[2];
                        if (version.length() > 4) {
                            tv_play_setting_version.setText("(" + version.trim().substring(0, version.trim().length() - 4) + ")");
                        }
                    }
                    break;
                //连接P2P服务器失败
                case MSG_CON_P2P_ERR:
                    if (loadingDlg != null) {
                        loadingDlg.dismiss();
                        loadingDlg = null;
                    }
                    Toast.makeText(BellSettingActivity.this, getString(R.string.device_error), Toast.LENGTH_SHORT).show();
                    break;
                //隐藏（关闭）图标 开关
                case MSG_CHANGE_SWITCH_CLOSE:
                    img_pir_switch.setImageResource(R.drawable.switch_off);
                    isON = false;
                    if (loadingDlg != null) {
                        loadingDlg.dismiss();
                        loadingDlg = null;
                    }
                    break;
                //显示（打开）图标 开关
                case MSG_CHANGE_SWITCH_OPEN:
                    img_pir_switch.setImageResource(R.drawable.switch_on);
                    isON = true;
                    if (loadingDlg != null) {
                        loadingDlg.dismiss();
                        loadingDlg = null;
                    }
                    break;
                case MSG_SET_FAIL:
                    if (loadingDlg != null) {
                        loadingDlg.dismiss();
                        loadingDlg = null;
                    }
                    Toast.makeText(BellSettingActivity.this, R.string.securitysetting_setERR, Toast.LENGTH_SHORT).show();

                    break;
                case MSG_SET_SUCCESS:
                    if (loadingDlg != null) {
                        loadingDlg.dismiss();
                        loadingDlg = null;
                    }
                    Toast.makeText(BellSettingActivity.this, R.string.securitysetting_setOK, Toast.LENGTH_SHORT).show();
                    break;
                // The device accepted the request, so the shown state flips the same way onClick
                // chose it: "0" becomes "3", anything else becomes "0".
                case MSG_SET_PIR_SUCCESS:
                    Toast.makeText(BellSettingActivity.this, R.string.securitysetting_setOK, Toast.LENGTH_SHORT).show();
                    if (pir != null) {
                        if (pir.equals("0")) {
                            pir = "3";
                            img_pir_switch.setImageResource(R.drawable.switch_on);
                        } else {
                            pir = "0";
                            img_pir_switch.setImageResource(R.drawable.switch_off);
                        }
                    }
                    if (loadingDlg != null) {
                        loadingDlg.dismiss();
                        loadingDlg = null;
                    }
                    break;
                case MSG_SET_LOCK_NUM_SUCCESS:
                    if (loadingDlg != null) {
                        loadingDlg.dismiss();
                        loadingDlg = null;
                    }
                    Toast.makeText(BellSettingActivity.this, R.string.securitysetting_setOK, Toast.LENGTH_SHORT).show();
                    // Only now does the requested mask become lockNum, repainted with the same
                    // mapping as MSG_SET_UI.
                    if (selectNum != null) {
                        lockNum = selectNum;
                        if (lockNum.equals("3")) {
                            big_door.setImageResource(R.drawable.bigdoor_red);
                            small_door.setImageResource(R.drawable.smalldoor_red);
                        } else if (lockNum.equals("2")) {
                            big_door.setImageResource(R.drawable.bigdoor_gray);
                            small_door.setImageResource(R.drawable.smalldoor_red);
                        } else if (lockNum.equals("1")) {
                            big_door.setImageResource(R.drawable.bigdoor_red);
                            small_door.setImageResource(R.drawable.smalldoor_gray);
                        } else {
                            big_door.setImageResource(R.drawable.bigdoor_gray);
                            small_door.setImageResource(R.drawable.smalldoor_gray);
                        }
                    }
                    break;
                case BellSettingActivity.MSG_MODIFY_OK:
                    if (loadingDlg != null) {
                        loadingDlg.dismiss();
                        loadingDlg = null;
                    }
                    // The database write and the list entry update run off the main thread; the
                    // localKey column for DEVID in Device.db and the device at position in
                    // Config.woanDeviceList both receive newPwd.
                    new Thread() {
                        @Override
                        public void run() {

                            DeviceListDatabaseHelper dbHelper = new DeviceListDatabaseHelper(BellSettingActivity.this, "Device.db", null, 1);
                            SQLiteDatabase db = dbHelper.getWritableDatabase();
                            DeviceListDatabaseManager dbManager = new DeviceListDatabaseManager(db);
                            dbManager.update(DEVID, "localKey", newPwd);
                            Config.woanDeviceList.get(position).setLocalKey(newPwd);
                            if (db != null) {
                                db.close();
                            }
                        }
                    }.start();
                    showMsgS(getString(R.string.modify_pwd_ok));
                    break;
                case BellSettingActivity.MSG_MODIFY_ERR:
                    if (loadingDlg != null) {
                        loadingDlg.dismiss();
                        loadingDlg = null;
                    }
                    showMsgS(getString(R.string.modify_pwd_err));
                    break;
                case BellSettingActivity.MSG_MODIFY_DEV_ERR:
                    if (loadingDlg != null) {
                        loadingDlg.dismiss();
                        loadingDlg = null;
                    }
                    showMsgS(getString(R.string.modify_dev_err));
                    break;
                case BellSettingActivity.MSG_MODIFY_PWD_ERR:
                    if (loadingDlg != null) {
                        loadingDlg.dismiss();
                        loadingDlg = null;
                    }
                    showMsgS(getString(R.string.modify_passord_err));
                    break;
                case BellSettingActivity.MSG_IMEI_ERR:
                    if (loadingDlg != null) {
                        loadingDlg.dismiss();
                        loadingDlg = null;
                    }
                    // A missing token is reported with the permission hint text.
                    Toast.makeText(BellSettingActivity.this, R.string.dialog_permission_hint, Toast.LENGTH_SHORT).show();
                    break;
                case BellSettingActivity.MSG_SET_CARD_SUCCESS:
                    Toast.makeText(BellSettingActivity.this, R.string.securitysetting_setOK, Toast.LENGTH_SHORT).show();
                    // Flips card the same way onClick chose the request: "0" becomes "1", anything
                    // else "0".
                    if (card != null) {
                        if (card.equals("0")) {
                            card = "1";
                            img_card_switch.setImageResource(R.drawable.switch_on);
                        } else {
                            card = "0";
                            img_card_switch.setImageResource(R.drawable.switch_off);
                        }
                    }
                    if (loadingDlg != null) {
                        loadingDlg.dismiss();
                        loadingDlg = null;
                    }
                    break;
                case BellSettingActivity.MSG_TMS_ERR:
                    if (loadingDlg != null) {
                        loadingDlg.dismiss();
                        loadingDlg = null;
                    }
                    // A missing server address also re-enables the firmware row for a later retry.
                    Toast.makeText(BellSettingActivity.this, R.string.init_err, Toast.LENGTH_SHORT).show();
                    ll_check_app_update.setClickable(true);
                    break;

            }
        }
    };
    /**
     * Reply to the firmware update command, written by the update thread just before it posts
     * MSG_SHOW_UPDATE_RESULT; "1" means success.
     */
    private String updateResult;

    /**
     * Values go in through %s placeholders of String.format, so a '%' inside a value is copied as
     * is; appType always comes from Config.apptype.
     */
    public String getStrOfSetPush(String bPush, String token, String devId) {//设置是否启用推送服务
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\"?><REQ>");
        sb.append("<bPush>%s</bPush><token>%s</token><devId>%s</devId><appType>%s</appType>");
        sb.append("</REQ>");
        return String.format(sb.toString(), bPush, token, devId, Config.apptype);
    }

    public String getStrOfPush(String token, String devId) {//查询是否启用推送服务
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\"?><REQ>");
        sb.append("<token>%s</token><devId>%s</devId><appType>%s</appType>");
        sb.append("</REQ>");
        return String.format(sb.toString(), token, devId, Config.apptype);
    }

    /**
     * Only the two passwords pass through TextUtils.htmlEncode, so characters such as '<' or '&'
     * in a password cannot break the XML; for example "a<b" is sent as "a&lt;b".
     */
    public String getStrOfAltDevicePwd(String token, String devId, String oldPwd, String newPwd) {//修改设备密码
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\"?><REQ>");
        sb.append("<token>%s</token><devId>%s</devId><devKeyOld>%s</devKeyOld><devKeyNew>%s</devKeyNew><appType>%s</appType>");
        sb.append("</REQ>");
        return String.format(sb.toString(), token, devId, TextUtils.htmlEncode(oldPwd), TextUtils.htmlEncode(newPwd), Config.apptype);
    }

    public static String getStrOfversion(String devid) {//查询固件版本
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\"?><REQ>");
        sb.append("<devId>%s</devId>");
        sb.append("</REQ>");
        return String.format(sb.toString(), devid);
    }

    /**
     * Returns the integer in the single result element under the root; no such element, more than
     * one, or any parse or number error gives -1.
     */
    private int parseXml(String xmlStr) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        int res = -1;
        try {
            factory.setIgnoringElementContentWhitespace(true);
            InputStream inputStream = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(inputStream);
            Element root = document.getDocumentElement();
            NodeList nodelist = root.getElementsByTagName("result");
            int size = nodelist.getLength();//获取result长度
            if (size != 1) {
                res = -1;
            } else {
                Element resElement = (Element) nodelist.item(0);
                res = Integer.parseInt(resElement.getFirstChild().getNodeValue());
            }
        } catch (Exception ex) {
            ex.printStackTrace();

        }

        return res;
    }

    /**
     * Firmware dialog kept in a field so onDestroy can dismiss it; modifyPwdDialog uses its own
     * local dialog of the same name.
     */
    AlertDialog mDialog = null;

    public void dialog() {
        Log.i("url", "执行dialog()= " + isFinishing());
        // Nothing is shown for an activity that is already finishing.
        if (!isFinishing()) {
            mDialog = new AlertDialog.Builder(BellSettingActivity.this).create();
            mDialog.show();
            mDialog.getWindow().setContentView(R.layout.dialog_firm_update);
            TextView current_firm_version = (TextView) mDialog.getWindow().findViewById(R.id.current_firm_version);
            TextView lastest_firm_version = (TextView) mDialog.getWindow().findViewById(R.id.lastest_firm_version);
            current_firm_version.setText(getString(R.string.current_firm_version) + oldVersion.trim());
            if (!TextUtils.isEmpty(newVersion)) {
                lastest_firm_version.setText(getString(R.string.lastest_firm_version) + newVersion.trim());
            } else {
                lastest_firm_version.setText(getString(R.string.lastest_firm_version) + getString(R.string.no_new_version));
            }
            mDialog.getWindow().findViewById(R.id.login_txv_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                }
            });
            final TextView login_txv_sure = (TextView) mDialog.getWindow().findViewById(R.id.login_txv_sure);
            // compareTo orders strings character by character, not numerically; for example
            // "a_b_20" against "a_b_21" compares less, so the button offers the update.
            if (!TextUtils.isEmpty(newVersion) && !oldVersion.trim().equals(newVersion.trim()) && oldVersion.compareTo(newVersion) < 0) {
                login_txv_sure.setText(getString(R.string.ipcupdate_xml_sure));
            } else {
                login_txv_sure.setText(getString(R.string.tip_ok));
            }
            login_txv_sure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The versions are checked again on click; without a newer version the button
                    // only closes the dialog.
                    if (!TextUtils.isEmpty(newVersion) && !TextUtils.isEmpty(oldVersion) && oldVersion.compareTo(newVersion) < 0) {
                        showLoading(getString(R.string.updating));
                        isUpdating = true;
                        new Thread() {
                            @Override
                            public void run() {
                                int cmd = 52;
                                // Channel 4, like the version query; isUpdating stays true until
                                // MSG_SHOW_UPDATE_RESULT, blocking back presses in the meantime.
                                updateResult = sendCmd(cmd, "0", 4);
                                Log.i("url", "固件升级result" + updateResult);
                                handler.sendMessage(handler.obtainMessage(MSG_SHOW_UPDATE_RESULT));
                            }
                        }.start();
                    }
                    mDialog.dismiss();
                }
            });
            // Whether closed by cancel, confirm or any other way, the firmware row becomes
            // clickable again.
            mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    ll_check_app_update.setClickable(true);
                }
            });
        }

    }

    /**
     * Same scheme as parseVersionXml for a push query reply: returns a nonzero result code as is,
     * -1 for a missing or repeated element, and otherwise stores bPush in push and returns 0, also
     * after a caught exception.
     */
    private int parseXmlPush(String xmlStr) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            factory.setIgnoringElementContentWhitespace(true);
            InputStream inputStream = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(inputStream);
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
            nodelist = root.getElementsByTagName("bPush");
            size = nodelist.getLength();
            if (size != 1) {
                return -1;
            }
            resElement = (Element) nodelist.item(0);
            push = resElement.getFirstChild().getNodeValue();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    private void showLoading(String msg) {
        if (!isFinishing()) {
            // An existing dialog is shown again with its first message; msg is used only when a
            // new dialog is built.
            if (loadingDlg == null)
                loadingDlg = new LoadingDialog(this, msg);
            loadingDlg.show();
            // Every key on the dialog is consumed: outside an update it closes the dialog, and in
            // all cases JNI.pauseCmd is called, once for key down and again for key up.
            loadingDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (!isUpdating) {
                        if (loadingDlg != null) {
                            loadingDlg.dismiss();
                            loadingDlg = null;
                        }
                    }
                    JNI.pauseCmd();
                    return true;
                }
            });
        }
    }

    private void showMsgS(String msg) {
        Toast.makeText(BellSettingActivity.this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {
        // Ignored while an update runs; otherwise it returns lockNum exactly as the back row does.
        if (!isUpdating) {
            enterHome = false;
            Intent intent = new Intent();
            intent.putExtra("lockNum", lockNum);
            setResult(0, intent);
            super.onBackPressed();
        }
    }

    private CheckOfflineReceiver broadcastReceiver;
    private IntentFilter intentFilter;

    /**
     * Each resume assumes the user is back in the app, resetting enterHome and monitorUpdate, and
     * registers a fresh CheckOfflineReceiver that onPause unregisters, keeping registrations
     * paired.
     */
    @Override
    protected void onResume() {
        super.onResume();
        enterHome = true;
        monitorUpdate = false;
        intentFilter = new IntentFilter();
        intentFilter.addAction("com.ralrilor.broadcast.CHECK_OFFLINE");
        broadcastReceiver = new CheckOfflineReceiver();
        registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (broadcastReceiver != null)
            unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i("url", "enterHome" + enterHome);
        // enterHome still true means the stop did not come from this screen's own navigation, for
        // example the home button: the app exits, except during an update, where monitorUpdate
        // hands the exit to MSG_SHOW_UPDATE_RESULT.
        if (enterHome) {
            if (isUpdating) {
                monitorUpdate = true;
            } else {
                MyApplication.getInstance().exit();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both dialogs are dismissed so their windows do not outlive the activity.
        if (loadingDlg != null) {
            loadingDlg.dismiss();
            loadingDlg = null;
        }
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

}
