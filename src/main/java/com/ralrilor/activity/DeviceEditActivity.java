/*
 * Lets the user rename, re-key or delete the device at the given position in
 * Config.woanDeviceList, starting from its current local name and key. A rename is written by a
 * background thread straight to Device.db and to the in-memory device. A key change or a delete
 * first sends an XML request through JNI.getString. The request goes to the server address saved
 * in shared preferences and carries the saved szImei value as its token. The reply's result
 * element decides which message is posted to the handler, which shows toasts and, on success,
 * starts another thread to update or remove the database row and list entry.
 */
package com.ralrilor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.inputmethod.InputMethodManager;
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

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Acts as its own click listener for the back area and the save and delete buttons, and dispatches
 * on the clicked view's id.
 */
public class DeviceEditActivity extends Activity implements View.OnClickListener {
    private LinearLayout ll_back;
    //设备名称、密码、id
    private EditText edit_device_name, edit_device_pwd, edit_device_did;
    private Button btn_save, btn_delete;

    /**
     * Message codes that worker threads post to the handler. Only their distinctness matters,
     * since the handler switches on them.
     */
    private static final int MSG_CONNECT_ERR = 2;
    private static final int MSG_ERR = 3;

    private static final int MSG_OK = 4;

    private static final int MSG_MODIFY_OK = 5;
    private static final int MSG_MODIFY_ERR = 6;
    private static final int MSG_MODIFY_KEY_OK = 7;
    private static final int MSG_MODIFY_KEY_ERR = 8;
    private static final int MSG_MODIFY_PWD_ERR = 9;

    private static final int MSG_MODIFY_NAME_OK = 10;
    private static final int MSG_SAVE_KEY_OK = 11;
    private static final int MSG_DEL_OK = 12;

    private static final int MSG_TMS_ERR = 13;
    private static final int MSG_IMEI_ERR = 14;
    //设备在列表中的顺序
    private int position;
    //设备id
    private String devid;
    //设置前名字
    private String name;
    //设置前密码
    private String pwd;

    /**
     * Set on the main thread by each save press and read later by worker threads and the handler.
     * They hold whatever the latest press typed, not the values from when a thread started.
     */
    private String password, strNewName;

    //数据库保存设备信息
    public static DeviceListDatabaseHelper dbHelper;

    /**
     * Exists only while a delete request is pending. The handler dismisses and clears it on every
     * message, whatever the code.
     */
    private LoadingDialog loadingDlg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_device);
        // From Lollipop on, content is laid out behind a transparent status bar. On KitKat the
        // translucent-status flag is used instead, and older versions keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {//透明状态栏
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                View decorView = getWindow().getDecorView();
                int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                decorView.setSystemUiVisibility(option);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getWindow().setStatusBarColor(Color.TRANSPARENT);
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            }
        }
        // Pushes the title bar down by the status bar height so it is not drawn under the
        // see-through status bar.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) findViewById(R.id.LinearLayout_title).getLayoutParams();
        params.topMargin = MyApplication.getInstance().getStatusBarHeight();
        findViewById(R.id.LinearLayout_title).setLayoutParams(params);
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        edit_device_name = (EditText) findViewById(R.id.edit_device_name);
        edit_device_pwd = (EditText) findViewById(R.id.edit_device_pwd);
        edit_device_did = (EditText) findViewById(R.id.edit_device_did);

        btn_save = (Button) findViewById(R.id.btn_save);
        btn_delete = (Button) findViewById(R.id.btn_delete);

        ll_back.setOnClickListener(this);
        btn_save.setOnClickListener(this);
        btn_delete.setOnClickListener(this);

        // Defaults to 0 when the extra is absent. The same index is reused later by the rename,
        // key and delete threads, so the list must keep this device at this index while the screen
        // is open.
        position = getIntent().getIntExtra("position", 0);
        WoanDevice device = Config.woanDeviceList.get(position);
        devid = device.getID();
        edit_device_name.setText(device.getLocalName());
        // The ID and its check value are shown only as a hint, so the ID field's own text stays
        // empty.
        edit_device_did.setHint(devid + device.getCheck());
        //原密码
        edit_device_pwd.setText(device.getLocalKey());
        edit_device_name.setSelection(device.getLocalName().length());
        // Baseline name and key. Save compares the fields against these to decide whether anything
        // changed.
        name = device.getLocalName();
        pwd = device.getLocalKey();
        MyApplication.getInstance().addActivity(this);
    }

    @Override
    public void onClick(View v) {
        // Hides the soft keyboard before handling any of the three buttons.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // 得到InputMethodManager的实例
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView()
                            .getWindowToken(),
                    0); // 隐藏键盘
        }
        switch (v.getId()) {
            case R.id.ll_back:
                this.finish();
                break;
            case R.id.btn_save:
                // Name and key are decided independently. One press may start both a rename thread
                // and a key-change thread, and the no-change toast appears only when neither
                // starts.
                boolean isTakeName = true;
                boolean isTakePwd = true;

                strNewName = edit_device_name.getText().toString();
                Log.i("url", "name.equals(strNewName)=" + name.equals(strNewName));
                // An empty, blank or unchanged name means no rename is attempted.
                if (strNewName.trim().equals("") || name.equals(strNewName)) {
                    isTakeName = false;
                } else {
                    // Measured on the untrimmed text. For example, a 33-character name shows the
                    // length toast and no rename thread starts.
                    if (strNewName.length() < 1 || strNewName.length() > 32) {
                        showMsg(getString(R.string.device_length));
                        isTakeName = false;
                    }
                    // The typed name is plain text, stored with no URL decoding. It is trimmed
                    // only here, after the length check.
                    strNewName = strNewName.trim();
                }
                if (isTakeName) {
                    // The database write runs off the main thread. The success message is posted
                    // before the database is closed, and no server request is made for a rename.
                    new Thread() {
                        public void run() {
                            dbHelper = new DeviceListDatabaseHelper(DeviceEditActivity.this, "Device.db", null, 1);
                            SQLiteDatabase db = dbHelper.getWritableDatabase();

                            DeviceListDatabaseManager dbManager = new DeviceListDatabaseManager(db);
                            dbManager.update(devid, "localName", strNewName);
                            Config.woanDeviceList.get(position).setLocalName(strNewName);
                            handler.sendMessage(handler.obtainMessage(MSG_MODIFY_NAME_OK));
                            if (db != null) {
                                db.close();
                            }
                        }

                    }.start();
                }
                password = edit_device_pwd.getText().toString();

                // An empty or unchanged key skips the server call. Otherwise 4 to 16 characters
                // are accepted: "123" shows the length toast, and "1234" goes ahead.
                if (password.equals("") || password.equals(pwd)) {
                    isTakePwd = false;
                } else {
                    if (password.length() < 4 || password.length() > 16) {
                        Toast.makeText(this, R.string.password_length_err, Toast.LENGTH_SHORT).show();
                        isTakePwd = false;
                    }
                }

                if (isTakePwd) {
                    new Thread() {
                        public void run() {
                            SharedPreferences preferences;
                            // The saved token is checked before the server address. If both are
                            // missing, only the token error is reported, and either error ends the
                            // thread before any request.
                            preferences = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
                            String strTmsIpPort = preferences.getString("TMS_IP", null);
                            String strImei = preferences.getString("szImei", null);
                            if (strImei == null || strImei.equals("")) {
                                handler.sendMessage(handler.obtainMessage(MSG_IMEI_ERR));
                                return;
                            }

                            if (strTmsIpPort == null) {
                                handler.sendMessage(handler.obtainMessage(MSG_TMS_ERR));
                                return;
                            }

                            String strXml = "";
                            // Sends the key from when the screen opened (or the last accepted one)
                            // as the old key and the typed text as the new one.
                            strXml = getStrOfAltDevicePwd(strImei, devid, pwd, password);
                            Log.i("woan", "修改设备密码xmlstr");
                            // A null reply is treated as a connection failure (MSG_CONNECT_ERR).
                            // Otherwise the reply is XML, parsed for its result element.
                            String ret = JNI.getString(strTmsIpPort, (char) 0x25, strXml, strXml.length());
                            Log.i("woan", "修改设备密码result" + ret);
                            if (ret == null) {
                                handler.sendMessage(handler.obtainMessage(MSG_CONNECT_ERR));
                            } else {

                                // Result 0 means success, 1 and 2 both show the key error, and 3
                                // shows the password error. Any other value posts nothing. An
                                // unparseable reply comes back as 1 from parseResultXml, so it
                                // shows the key error.
                                int res = parseResultXml(ret);
                                if (res == 0) {
                                    handler.sendMessage(handler.obtainMessage(MSG_MODIFY_KEY_OK));
                                } else if (res == 1) {
                                    handler.sendMessage(handler.obtainMessage(MSG_MODIFY_KEY_ERR));
                                } else if (res == 2) {
                                    handler.sendMessage(handler.obtainMessage(MSG_MODIFY_KEY_ERR));
                                } else if (res == 3) {
                                    handler.sendMessage(handler.obtainMessage(MSG_MODIFY_PWD_ERR));
                                }
                            }
                        }
                    }.start();
                }

                if (!isTakePwd && !isTakeName) {
                    showMsg(getString(R.string.no_modify));
                }
                break;
            case R.id.btn_delete:
                delete();
                break;
        }
    }

    /**
     * The old and new key are XML-escaped; the token and device ID go in as they are.
     */
    public String getStrOfAltDevicePwd(String token, String devId, String devKey, String devNewKey) {
        // The placeholders are filled in order: token, device ID, escaped old key, escaped new
        // key, then Config.apptype.
        String requestXML = "<?xml version=\"1.0\"?><REQ><token>%s</token><devId>%s</devId><devKeyOld>%s</devKeyOld><devKeyNew>%s</devKeyNew><appType>%s</appType></REQ>";
        return String.format(requestXML, token, devId, TextUtils.htmlEncode(devKey), TextUtils.htmlEncode(devNewKey), Config.apptype);
    }

    private void delete() {
        // The confirmation dialog is shown only while the activity is not finishing. Its custom
        // layout is set on the window after show(), and the buttons are then looked up in that
        // layout.
        if (!isFinishing()) {
            final AlertDialog mDialog = new AlertDialog.Builder(this).create();
            mDialog.show();
            mDialog.getWindow().setContentView(R.layout.dialog_delete_device);
            View btn_cancel = mDialog.getWindow().findViewById(R.id.btn_cancel);
            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                }
            });
            View btn_sure = mDialog.getWindow().findViewById(R.id.btn_sure);
            btn_sure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The loading dialog is shown before the thread starts. Any handler message
                    // dismisses it, including the early token or address errors.
                    showLoading("");
                    new Thread() {
                        public void run() {
                            SharedPreferences preferences;
                            String szImei = null;
                            String strTmsIpPort = null;

                            preferences = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
                            szImei = preferences.getString("szImei", null);
                            strTmsIpPort = preferences.getString("TMS_IP", null);
                            if (szImei == null || szImei.equals("")) {
                                handler.sendMessage(handler.obtainMessage(MSG_IMEI_ERR));
                                return;
                            }
                            // Same check order as the key change: a missing token is reported
                            // before a missing server address.
                            if (strTmsIpPort == null) {
                                handler.sendMessage(handler.obtainMessage(MSG_TMS_ERR));
                                return;
                            }
                            String xmlStr = getStrOfDelete(devid, szImei);
                            Log.i("woan", "删除设备xmlStr" + xmlStr);
                            System.out.println(xmlStr);
                            // Uses a different char argument than the key-change call, with the
                            // same address, payload and length arguments.
                            String ret = JNI.getString(strTmsIpPort, (char) 0x27, xmlStr, xmlStr.length());
                            Log.i("woan", "删除设备result" + ret);
                            if (ret == null) {
                                handler.sendMessage(handler.obtainMessage(MSG_CONNECT_ERR));
                            } else {
                                // Only a reply whose single result element is 0 counts as deleted.
                                // Every other parsed reply shows the delete error, and nothing
                                // local is removed.
                                int res = parseXml(ret);
                                if (res == 0) {
                                    handler.sendMessage(handler.obtainMessage(MSG_OK));
                                } else {
                                    handler.sendMessage(handler.obtainMessage(MSG_ERR));
                                }
                            }

                        }
                    }.start();
                    // Closes the confirmation right away while the request thread keeps running
                    // behind the loading dialog.
                    mDialog.dismiss();
                }
            });
        }
    }

    /**
     * Builds the delete request with the device ID first and the token second. Neither value is
     * escaped, unlike the keys in the key-change request.
     */
    public static String getStrOfDelete(String devId, String token) {
        String requestXML = "<?xml version=\"1.0\"?><REQ><devId>%s</devId><token>%s</token><appType>%s</appType></REQ>";

        return String.format(requestXML, devId, token, Config.apptype);
    }

    /**
     * Same layout as the delete request, with the name in place of the token, inserted without
     * escaping.
     */
    public static String getStrOfReName(String devId, String devName) {
        String requestXML = "<?xml version=\"1.0\"?><REQ><devId>%s</devId><devName>%s</devName><appType>%s</appType></REQ>";

        return String.format(requestXML, devId, devName, Config.apptype);
    }

    /**
     * Returns 0 when the single result element holds 0. Returns -1 when there isn't exactly one
     * result element, its value is nonzero, or the reply can't be parsed.
     */
    private int parseXml(String strXml) {
        // Failure value returned on every early exit and on any exception.
        int result = -1;
        Element element = null;
        DocumentBuilderFactory domfac = DocumentBuilderFactory.newInstance();
        try {
            domfac.setIgnoringElementContentWhitespace(true);
            try {
                // Asks the parser to reject any DOCTYPE. A parser that lacks this feature throws
                // here, and parsing then goes on without it.
                domfac.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // feature not supported by this parser
            }
            // The reply string is encoded as UTF-8 bytes so the parser reads the same text the
            // server sent.
            InputStream is = new ByteArrayInputStream(strXml.getBytes("utf-8"));

            DocumentBuilder dombuilder = domfac.newDocumentBuilder();
            Document doc = dombuilder.parse(is);
            Element root = doc.getDocumentElement();
            NodeList nodes = root.getElementsByTagName("result");
            if (nodes.getLength() != 1) {
                return result;
            }
            element = (Element) nodes.item(0);
            // For example, <RES><result>0</result></RES> returns 0 and <result>3</result> returns
            // -1. An empty result element has no first child, and the resulting exception is
            // caught, returning -1.
            int res = Integer.parseInt(element.getFirstChild().getNodeValue());
            if (res != 0) {
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }
        return 0;
    }

    /**
     * Returns the integer in the single result element, whatever its value, so the caller can tell
     * codes 0 to 3 apart. It falls back to 1 when there isn't exactly one result element or
     * parsing fails.
     */
    private int parseResultXml(String lpXml) {
        int result = 1;
        Element element = null;
        DocumentBuilderFactory domfac = DocumentBuilderFactory.newInstance();
        try {
            domfac.setIgnoringElementContentWhitespace(true);
            try {
                domfac.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // feature not supported by this parser
            }
            InputStream is = new ByteArrayInputStream(lpXml.getBytes("utf-8"));

            DocumentBuilder dombuilder = domfac.newDocumentBuilder();
            Document doc = dombuilder.parse(is);
            Element root = doc.getDocumentElement();
            NodeList nodes = root.getElementsByTagName("result");
            if (nodes.getLength() != 1) {
                return result;
            }
            element = (Element) nodes.item(0);
            // If the text is not a number, the exception leaves result at 1, so the caller reports
            // a key error.
            result = Integer.parseInt(element.getFirstChild().getNodeValue());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Any key event, including back, dismisses the dialog and is consumed. The worker thread keeps
     * running, and its later message is still handled.
     */
    private void showLoading(String text) {
        loadingDlg = new LoadingDialog(this, text);

        loadingDlg.show();
        loadingDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                loadingDlg.dismiss();
                return true;
            }
        });

    }

    /**
     * Created as a field while the activity is built on the main thread, so its messages are
     * handled on the main thread where toasts and finish() are allowed.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (loadingDlg != null) {
                loadingDlg.dismiss();
                loadingDlg = null;
            }
            switch (msg.what) {
                case MSG_CONNECT_ERR:
                    showMsg(getString(R.string.lockpwd_connectErr));
                    break;
                case MSG_DEL_OK:
                    showMsg(getString(R.string.deleteOk));
                    finish();
                    break;
                case MSG_ERR:
                    showMsg(getString(R.string.deleteERR));
                    break;
                // The server has accepted the delete. The local row and list entry are removed off
                // the main thread, and MSG_DEL_OK is posted only after the database is closed,
                // which then closes this screen.
                case MSG_OK:
                    new Thread() {
                        public void run() {
                            dbHelper = new DeviceListDatabaseHelper(DeviceEditActivity.this, "Device.db", null, 1);
                            SQLiteDatabase db = dbHelper.getWritableDatabase();
                            DeviceListDatabaseManager dbManager = new DeviceListDatabaseManager(db);
                            dbManager.deleteDevice(devid);
                            // Removing by index shifts every later device down by one, so other
                            // screens holding positions must re-read the list.
                            Config.woanDeviceList.remove(position);
                            if (db != null) {
                                db.close();
                            }
                            handler.sendMessage(handler.obtainMessage(MSG_DEL_OK));
                        }
                    }.start();
                    break;
                case MSG_MODIFY_NAME_OK:
                    showMsg(getString(R.string.modify_device_nameOK));
                    break;

                case MSG_SAVE_KEY_OK:
                    showMsg(getString(R.string.modify_pwd_ok));
                    break;
                case MSG_IMEI_ERR:
                    Toast.makeText(DeviceEditActivity.this, R.string.dialog_permission_hint, Toast.LENGTH_SHORT).show();
                    break;
                case MSG_TMS_ERR:
                    Toast.makeText(DeviceEditActivity.this, R.string.init_err, Toast.LENGTH_SHORT).show();
                    break;
                case MSG_MODIFY_OK:
                    // Sets the device's NAME from the last typed name, a different field from the
                    // localName that a rename writes.
                    Config.woanDeviceList.get(position).setNAME(strNewName);
                    showMsg(getString(R.string.modify_device_nameOK));
                    break;
                case MSG_MODIFY_ERR:
                    showMsg(getString(R.string.modify_device_nameERR));
                    break;
                // The key is written to the database, to the in-memory device and to this screen's
                // original only after the server accepts it. MSG_SAVE_KEY_OK then reports success.
                case MSG_MODIFY_KEY_OK:
                    // Updated on the main thread before the database write, so a second save with
                    // the same text counts as unchanged.
                    pwd = password;
                    new Thread() {
                        public void run() {
                            dbHelper = new DeviceListDatabaseHelper(DeviceEditActivity.this, "Device.db", null, 1);
                            SQLiteDatabase db = dbHelper.getWritableDatabase();
                            DeviceListDatabaseManager dbManager = new DeviceListDatabaseManager(db);

                            dbManager.update(devid, "localKey", password);

                            Config.woanDeviceList.get(position).setLocalKey(password);

                            handler.sendMessage(handler.obtainMessage(MSG_SAVE_KEY_OK));
                            if (db != null) {
                                db.close();
                            }
                        }

                    }.start();

                    break;
                case MSG_MODIFY_KEY_ERR:
                    showMsg(getString(R.string.modify_pwd_err));
                    break;
                case MSG_MODIFY_PWD_ERR:
                    showMsg(getString(R.string.modify_passord_err));
                    break;
            }
        }
    };

    private void showMsg(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Dismisses any open loading dialog so it does not outlive the destroyed activity's
        // window.
        super.onDestroy();
        if (loadingDlg != null) {
            loadingDlg.dismiss();
            loadingDlg = null;
        }
    }
}
