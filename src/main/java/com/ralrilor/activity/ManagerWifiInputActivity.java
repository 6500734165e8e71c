/*
 * Collects a Wi-Fi network name and password and passes them to ManagerWiFiConfigActivity as the
 * extras "SSID" and "PWD". On creation, the name field is prefilled from the current connection
 * when that connection is a 2.4 GHz network with a known name. The drop-down button asks for
 * location permissions on Android 6.0 and later, and both the permission result and the direct
 * path on older versions lead to searchWiFiList. Its background thread fills the shared wifiList
 * and posts a message to the main-thread handler, which then shows the list through ApWifiAdapter
 * or shows a location-permission dialog. Tapping a row copies its name into the field and hides
 * the list.
 */
package com.ralrilor.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrilor.application.MyApplication;
import com.solmezo.ralrilor.R;

import java.util.ArrayList;
import java.util.List;

public class ManagerWifiInputActivity extends Activity {

    /**
     * These are class-level, not per instance. SSID is written by the prefill in initView and by
     * the start button, and both values are read back only to be sent as extras.
     */
    private static String SSID = null;
    private static String PWD = null;

    private EditText ssidEdit;
    private EditText pwdEdit;
    private ListView mListView;
    private Button startbtn;

    private WifiManager wifiManager = null;

    /**
     * These are the codes the scan thread in searchWiFiList posts; the handler switches on them.
     */
    private static final int MSG_SEARCH_WIFI_OK = 1;
    private static final int MSG_LOCATION_HINT = 2;

    /**
     * Filled by the scan thread and read by the handler when MSG_SEARCH_WIFI_OK arrives; each scan
     * replaces it with a new list rather than clearing the old one.
     */
    private ArrayList<WiFiItem> wifiList;
    private ApWifiAdapter apAdapter;

    /**
     * Created as a field while the activity is built on the main thread, so the no-argument
     * constructor binds it to the main looper. handleMessage therefore runs there, which lets the
     * scan thread touch views only through these messages.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SEARCH_WIFI_OK:
                    findViewById(R.id.dropdown_wifilist).setVisibility(
                            View.VISIBLE);
                    // A new adapter is built from the current wifiList on each successful scan, so
                    // the list view shows exactly the latest filtered results.
                    apAdapter = new ApWifiAdapter(ManagerWifiInputActivity.this,
                            wifiList);
                    mListView.setAdapter(apAdapter);
                    if (apAdapter != null)
                        apAdapter.notifyDataSetChanged();
                    break;
                case MSG_LOCATION_HINT:
                    locationPermissionHint();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Renders each WiFiItem as a row with a possibly shortened name and a signal-strength icon,
     * reusing row views through ViewHolder tags.
     */
    private class ApWifiAdapter extends BaseAdapter {
        LayoutInflater inflater;
        private List<WiFiItem> apList;
        private Context context;

        public ApWifiAdapter(Context context, List<WiFiItem> aplist) {
            this.context = context;
            this.apList = aplist;
            if (context != null)
                inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the ListView shows no rows instead of failing.
            return apList == null ? 0 : apList.size();
        }

        @Override
        public Object getItem(int position) {
            return apList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Only a fresh row is inflated and has its child views looked up; a recycled row
            // reuses the holder stored in its tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_wifi_list, null);
                holder = new ViewHolder();
                holder.txtWifiName = (TextView) convertView
                        .findViewById(R.id.txt_wifi_name);
                holder.mconfig = (ImageView) convertView
                        .findViewById(R.id.txt_wifi_qiangdu);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final WiFiItem bean = apList.get(position);

            // Names longer than 20 characters are cut to their first 20, so a 25-character name
            // shows characters 0 through 19.
            if (bean.getSsid().length() > 20) {
                holder.txtWifiName.setText(bean.getSsid().substring(0, 20));
            } else {
                holder.txtWifiName.setText(bean.getSsid());
            }

            // Level is the scan's signal strength in dBm, normally negative. 0 to -50 gives
            // png_wifi4, -51 to -70 gives png_wifi3, -71 to -80 gives png_wifi2, -81 to -100 gives
            // png_wifi1, and anything positive or below -100 gives png_wifi0. For example, -65
            // falls in the second band.
            int level = bean.getLevel();
            if (level <= 0 && level >= -50) {
                holder.mconfig.setImageResource(R.drawable.png_wifi4);
            } else if (level < -50 && level >= -70) {
                holder.mconfig.setImageResource(R.drawable.png_wifi3);
            } else if (level < -70 && level >= -80) {
                holder.mconfig.setImageResource(R.drawable.png_wifi2);
            } else if (level < -80 && level >= -100) {
                holder.mconfig.setImageResource(R.drawable.png_wifi1);
            } else {
                holder.mconfig.setImageResource(R.drawable.png_wifi0);
            }

            // A fresh listener is set on every bind, so a recycled row selects the item now at its
            // position. The name goes into the SSID field with the cursor at its end, the list
            // hides, and focus moves to the password field.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ssidEdit.setText(apList.get(position).getSsid());
                    findViewById(R.id.dropdown_wifilist).setVisibility(View.GONE);
                    ssidEdit.setSelection(apList.get(position).getSsid().length());
                    pwdEdit.requestFocus();
                }
            });

            return convertView;
        }

        class ViewHolder {
            public TextView txtWifiName;
            public ImageView mconfig;
        }
    }

    /**
     * Plain holder for one scan entry's name and signal level, filled in searchWiFiList.
     */
    public class WiFiItem {
        String ssid;
        int level;

        public String getSsid() {
            return ssid;
        }

        public void setSsid(String ssid) {
            this.ssid = ssid;
        }

        public int getLevel() {
            return level;
        }

        public void setLevel(int level) {
            this.level = level;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-title feature has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_manager_wifi_config);

        // On Lollipop and later, the layout extends under a transparent status bar. On KitKat the
        // status bar is made translucent, and earlier versions keep the default window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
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

        // Pushes the title row down by the status bar height so it is not drawn under the
        // see-through status bar. The cast requires the title view's layout parameters to be
        // LinearLayout parameters.
        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) findViewById(R.id.LinearLayout_title).getLayoutParams();
        p.topMargin = MyApplication.getInstance().getStatusBarHeight();
        findViewById(R.id.LinearLayout_title).setLayoutParams(p);

        Intent intent = getIntent();
        intent.getExtras();

        initView();

        MyApplication.getInstance().addActivity(this);
    }

    private void initView() {

        ssidEdit = (EditText) findViewById(R.id.ssid_edit);
        pwdEdit = (EditText) findViewById(R.id.pwd_edit);
        mListView = (ListView) findViewById(R.id.ap_wifi_search_listview);
        startbtn = (Button) findViewById(R.id.confg_btn);

        // The application context is used to get the Wi-Fi service, so the manager does not hold
        // this activity.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        // The field is prefilled only when connected to a 2.4 GHz network whose name the system
        // gives (without location access it gives the placeholder "<unknown ssid>"). getSSID returns
        // the name wrapped in double quotes, and substring removes the first and last character. For
        // example, "Home" in quotes becomes Home.
        if (isWifiConnected(this) && is24GHzWifi(wifiInfo.getFrequency()) && !WifiManager.UNKNOWN_SSID.equals(wifiInfo.getSSID())) {
            SSID = wifiInfo.getSSID();
            SSID = SSID.substring(1, wifiInfo.getSSID().length() - 1);
            ssidEdit.setText(SSID);
            ssidEdit.setTextSize(16); //修改字体大小
            ssidEdit.setSelection(SSID.length());//修改光标的位置
            pwdEdit.requestFocus();//取得焦点
        } else {
            // Otherwise the field stays empty and shows a hint asking for a name.
            ssidEdit.setHint(getString(R.string.apwifipwd_xml_input_name));
        }

        startbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //隐藏键盘
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);

                Intent intent = new Intent(ManagerWifiInputActivity.this,
                        ManagerWiFiConfigActivity.class);

                SSID = ssidEdit.getText().toString();

                // An empty name blocks navigation and shows a toast. The password may be empty and
                // is then passed as an empty string.
                if (SSID.equals("")) {
                    Toast.makeText(ManagerWifiInputActivity.this,
                            getString(R.string.apwifipwd_input2),
                            Toast.LENGTH_SHORT).show();
                } else {
                    PWD = pwdEdit.getText().toString();
                    if (PWD == null || PWD.equals("")) {
                        PWD = "";
                    }
                    intent.putExtra("PWD", PWD);
                    intent.putExtra("SSID", SSID);

                    // finish removes this screen, so going back from the configuration screen does
                    // not return here.
                    startActivity(intent);
                    finish();
                }
            }
        });
    }

    /**
     * down contrl Click
     */
    public void onDropDown(View view) {
        // Toggles the scanned-network list. When Wi-Fi is connected and the list is hidden,
        // Android 6.0 and later first ask for location and Wi-Fi state permissions with request
        // code 123, and the scan starts from onRequestPermissionsResult; older versions scan at
        // once. When Wi-Fi is not connected, an open list is closed; otherwise a toast reports
        // that Wi-Fi is not connected.
        if (isWifiConnected(this)) {

            //隐藏键盘
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(getWindow().getDecorView()
                        .getWindowToken(), 0);

            if (findViewById(R.id.dropdown_wifilist).getVisibility() == View.GONE) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_WIFI_STATE}, 123);
                } else {
                    searchWiFiList();
                }
            } else {
                findViewById(R.id.dropdown_wifilist).setVisibility(View.GONE);
            }

        } else {
            if (findViewById(R.id.dropdown_wifilist).getVisibility() == View.VISIBLE) {
                findViewById(R.id.dropdown_wifilist).setVisibility(View.GONE);
            } else {
                Toast.makeText(ManagerWifiInputActivity.this,
                        getString(R.string.apwifipwd_xml_uncon_wifi), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Reads the connected state of the Wi-Fi network type through ConnectivityManager. The method
     * is static, so it can be called with any context.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifiNetworkInfo.isConnected();
    }

    /**
     * Bounds are exclusive: 2412 MHz (channel 1) gives true, while 2400 gives false.
     */
    public boolean is24GHzWifi(int frequency) {
        return frequency > 2400 && frequency < 2500;
    }

    /**
     * The same kind of check for the 5 GHz band; for example, 5180 MHz gives true.
     */
    public boolean is5GHzWifi(int frequency) {
        return frequency > 4900 && frequency < 5900;
    }

    /**
     * get witch wifi has
     */
    public void searchWiFiList() {

        // Scanning runs on a new thread, and results reach the UI only through handler messages.
        new Thread() {
            public void run() {
                try {
                    WifiManager wifiManager2;// 定义WifiManager对象
                    wifiManager2 = (WifiManager) getApplicationContext()
                            .getSystemService(WIFI_SERVICE);
                    wifiList = new ArrayList<WiFiItem>();
                    // startScan only requests a scan, so getScanResults returns whatever the
                    // system holds right now, which may come from an earlier scan.
                    wifiManager2.startScan();
                    List<ScanResult> list = wifiManager2.getScanResults();
                    Log.i("url", "list=" + list.size());
                    // An empty result is treated like missing location access and shows the
                    // permission hint instead of the list.
                    if (list.size() == 0) {
                        handler.sendMessage(handler.obtainMessage(MSG_LOCATION_HINT));
                    } else {
                        if (list.size() > 0) {
                            for (int i = 0; i < list.size(); i++) {
                                WiFiItem mSearchBean = new WiFiItem();
                                mSearchBean.setSsid(list.get(i).SSID);
                                mSearchBean.setLevel(list.get(i).level);
                                // Keeps only 2.4 GHz entries that have a non-empty name and differ
                                // from one fixed network name. Hidden networks report an empty
                                // SSID and are dropped, while duplicate names from several access
                                // points are all kept.
                                if (!mSearchBean.getSsid().equals("Visitdoor-AP") && !mSearchBean.getSsid().equals("") && is24GHzWifi(list.get(i).frequency)) {
                                    wifiList.add(mSearchBean);
                                }
                            }
                        }
                        handler.sendMessage(handler.obtainMessage(MSG_SEARCH_WIFI_OK));
                    }

                } catch (SecurityException e) {
                    // A SecurityException from the Wi-Fi calls is routed to the same hint dialog
                    // as an empty result.
                    e.printStackTrace();
                    handler.sendMessage(handler.obtainMessage(MSG_LOCATION_HINT));
                }
            }
        }.start();
    }

    private void locationPermissionHint() {
        // Skipped while the activity is finishing, since showing a dialog on a closing window can
        // fail.
        if (!isFinishing()) {
            final AlertDialog mDialog = new AlertDialog.Builder(this).create();
            // The custom layout is set after show because the dialog installs its own content when
            // first shown, which would replace a view set earlier.
            mDialog.show();
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.getWindow().setContentView(
                    R.layout.dialog_location_permission_hint);

            mDialog.getWindow().findViewById(R.id.login_txv_set)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //go set
                            mDialog.dismiss();

                            // Before Android 6.0 the general settings screen opens. From 6.0 on,
                            // this app's details page opens through a package: URI, where its
                            // permissions can be granted. If the launch throws, the error is
                            // logged and this screen closes.
                            int ver = Integer.valueOf(Build.VERSION.SDK);

                            try {
                                if (ver < Build.VERSION_CODES.M)//the same android 6.0
                                {
                                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                                    startActivity(intent);
                                } else {
                                    Uri packageURI = Uri.parse("package:" + getPackageName());
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                                    startActivity(intent);
                                }
                            } catch (Exception error) {
                                error.printStackTrace();
                                finish();
                            }
                        }
                    });

            mDialog.getWindow().findViewById(R.id.login_txv_cancel)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //cancle
                            mDialog.dismiss();
                        }
                    });
        }
    }


    public void goBack(View v) {
        finish();
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns true when either the GPS or the network location provider is enabled; any exception
     * leaves the result false.
     */
    public static final boolean isOpen(final Context context) {
        boolean gpsopen = false;
        try {
            // 获取位置管理服务
            LocationManager locationManager = (LocationManager) context
                    .getSystemService(context.LOCATION_SERVICE);
            // 通过GPS卫星定位
            boolean gps = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
            // 通过WLAN或移动网络(3G/2G)确定的位置
            boolean network = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (gps || network) {
                gpsopen = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gpsopen;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Code 123 is the request made in onDropDown. Only the first result, fine location, is
            // checked. An interrupted or dismissed request gives no results and is a cancellation.
            case 123:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && grantResults.length > 0) {
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        initGPS();
                    } else {
                        searchWiFiList();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reached when fine location was denied. If no location provider is on, a dialog offers the
     * location settings screen: cancel just dismisses it, and a failing settings launch closes
     * this screen. If a provider is on, the scan runs directly.
     */
    private void initGPS() {
        boolean isOpenGPS = isOpen(this);
        Log.i("url", "isOpenGPS= " + isOpenGPS);
        if (!isOpenGPS) {
            if (!isFinishing()) {
                final AlertDialog mDialog = new AlertDialog.Builder(this).create();
                mDialog.show();
                mDialog.getWindow().setContentView(R.layout.dialog_open_gps);

                mDialog.getWindow().findViewById(R.id.login_txv_cancel)
                        .setOnClickListener(new View.OnClickListener() {
                            @SuppressLint("NewApi")
                            @Override
                            public void onClick(View v) {
                                mDialog.dismiss();
                            }
                        });

                mDialog.getWindow().findViewById(R.id.login_txv_sure)
                        .setOnClickListener(new View.OnClickListener() {
                            @SuppressLint("NewApi")
                            @Override
                            public void onClick(View v) {
                                mDialog.dismiss();
                                try {
                                    Intent intent = new Intent(
                                            Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivity(intent);
                                } catch (Exception error) {
                                    error.printStackTrace();
                                    finish();
                                }
                            }
                        });
            }
        } else {
            searchWiFiList();
        }
    }

}
