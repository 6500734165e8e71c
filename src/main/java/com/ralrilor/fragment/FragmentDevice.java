/*
 * Shows the user's devices from Config.woanDeviceList as ViewPager pages, with a row of gray dots
 * and a sliding red dot as the page indicator. onStart seeds checkState with one unchecked entry
 * per device and posts MSG_GET_DEVICE_SUCCESS, whose handler rebuilds the pager. Each page built
 * while its entry is unchecked starts a checkOnlineThread, which asks the JNI P2P routines whether
 * the device is online and records the answer in checkState. Page buttons start worker threads
 * that send XML requests through JNI.getString to the TMS_IP address kept in shared preferences,
 * parse the XML reply and post a code to the handler. The handler dismisses the loading dialog,
 * then updates the database and Config list, shows a toast or starts another activity; onStop
 * waits briefly for the check threads and clears checkState, so the online state is rebuilt on
 * every start.
 */
package com.ralrilor.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrilor.activity.AddDeviceActivity;
import com.ralrilor.activity.AppSettingActivity;
import com.ralrilor.activity.ChoosePhotosActivity;
import com.ralrilor.activity.ChooseVideoActivity;
import com.ralrilor.activity.CloudActivity;
import com.ralrilor.activity.DeviceEditActivity;
import com.ralrilor.activity.WoanPlayActivity;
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
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Fragment holding the device pager, its worker threads and the main-thread handler that turns
 * their results into UI changes.
 */
public class FragmentDevice extends Fragment {

    private View vAdd;
    private ViewPager mViewPager;
    /**
     * Codes posted from worker threads to the handler; all ten values are distinct, so each
     * selects exactly one case of the switch in handleMessage.
     */
    private static final int MSG_GET_DEVICE_SUCCESS = 4;
    private static final int MSG_SET_PUSH_SUCCESS = 2;
    private static final int MSG_SET_CLOUD_SUCCESS = 10;
    private static final int MSG_SET_FAIL = 3;
    private static final int MSG_TMS_ERR = 6;
    private static final int MSG_IMEI_ERR = 5;
    private static final int MSG_LOGIN_ERR = 1;
    private static final int MSG_INTO_MONITOR = 8;
    private static final int MSG_INTO_EDIT=9;
    private static final int MSG_DEVICE_PWD_ERR = 7;
    /**
     * Passed to JNI.P2Pinit by every check thread; onCreateView replaces it with the "initString"
     * preference when that preference exists.
     */
    private String INITSTRING = "EFGBFFBJKDJAGMJDEGGAFCENHBNLHMNAHAFKBFCHABJGLILGDKAGCEPMGDLBIBLGADNJKKDHOMNMBJCNJNMJ";
    /**
     * Index of the leftmost visible page, updated on every scroll callback; the handler reuses it
     * to restore the page after it replaces the adapter.
     */
    private int currentItem = 0;
    /**
     * Created by showLoading; every handled message, any key press on the dialog and onDestroy
     * dismiss it and set it back to null.
     */
    private LoadingDialog loadingDlg = null;
    /**
     * The adapter's own list, refilled from Config.woanDeviceList in refreshDeviceList; it holds
     * the same WoanDevice objects, so setter calls on Config entries show up in it.
     */
    ArrayList<WoanDevice> mDeviceList = null;
    /**
     * Activity received in onAttach; initData prefers it to getActivity when creating the dot
     * views.
     */
    private Activity act;
    /**
     * Written by parseXmlDevKey as a side effect and read straight afterwards by the calling
     * thread to compare with the device's local key.
     */
    private String newKey = "";
    public static DeviceListDatabaseHelper dbHelper;
    private DevicePagerAdapter pagerAdapter;
    /**
     * Value of the push flag read on the click; the handler flips it on success, so it then holds
     * the value just sent.
     */
    private String push;
    /**
     * Device id of the last push or cloud switch click, read by the worker thread that the click
     * starts.
     */
    private String id;
    /**
     * Opposite of push, computed on the UI thread and sent by the worker thread.
     */
    private String selectPush;
    /**
     * Cloud flag read on the click; flipped by the handler on success in the same way as push.
     */
    private String bPicture;
    /**
     * Opposite of bPicture, sent as the bPIC field of the cloud request.
     */
    private String selectCloud;
    // Both lists are read and changed by the online-check and edit threads as well as the UI thread.
    List<HashMap<String, Boolean>> checkState = new CopyOnWriteArrayList<HashMap<String, Boolean>>();
    /**
     * Check threads started by pages since the last onStart; onStop and the edit action join them
     * and then set this list to null, after which new threads are no longer tracked.
     */
    private List<checkOnlineThread> checkThreads;
    private ImageView btn_setting;
    private TextView device_name, no_device;
    private LinearLayout llContainer;
    private ImageView ivRedPoint;
    /**
     * Distance in pixels between the left edges of the first two dots, measured after layout; the
     * red dot's left margin is a multiple of it.
     */
    private int mPointDis;


    @Override
    public void onAttach(Activity activity) {
        System.out.println("onAttach");
        super.onAttach(activity);
        // Kept so that initData can still create dot views when getActivity returns null.
        act = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        System.out.println("onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        System.out.println("onCreateView");
        Log.i("woan", "onCreateView");
        View view = null;
        view = inflater.inflate(R.layout.fragment_device_woan, container, false);
        // Reads the same preferences file that the worker threads later read for TMS_IP and
        // szImei.
        String temp_initString = getActivity().getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND).getString("initString", null);
        if (temp_initString != null)
            INITSTRING = temp_initString;
        //添加页指示器

        mViewPager = (ViewPager) view.findViewById(R.id.viewPager);
        llContainer = (LinearLayout) view.findViewById(R.id.ll_container);
        ivRedPoint = (ImageView) view.findViewById(R.id.iv_red_point);
        no_device = (TextView) view.findViewById(R.id.fragment_device_null);

        btn_setting = (ImageView) view.findViewById(R.id.btn_setting);
        device_name = (TextView) view.findViewById(R.id.device_name);
        btn_setting.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), AppSettingActivity.class));

            }
        });

        // Keeps the title text and the red dot in step with the pager.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Indexes Config.woanDeviceList directly, so it relies on the pager's list having
                // the same order and size as the Config list; a null local name keeps the previous
                // title.
                if (Config.woanDeviceList.get(position) != null) {
                    if (Config.woanDeviceList.get(position).getLocalName() != null) {
                        device_name.setText(Config.woanDeviceList.get(position).getLocalName());
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
                // During a drag this is the page at the left edge, so it can lag one page behind
                // the page that finally settles.
                currentItem = position;
                Log.i("test", "ivRedPoint.getVisibility()" + ivRedPoint.getVisibility());
                // The red dot is only visible after initData has measured mPointDis, with two or
                // more devices; otherwise the margin would be computed from a zero or stale
                // distance.
                if (ivRedPoint.getVisibility() == View.VISIBLE) {
                    Log.i("test", "mPointDis" + mPointDis);
                    Log.i("test", "positionOffset" + positionOffset);
                    // Moves the dot in proportion to the drag, for example with mPointDis 30,
                    // position 1 and offset 0.5 the margin is 30*0.5 + 30*1 = 45 pixels.
                    int leftMargin = (int) ((mPointDis) * positionOffset) + mPointDis * position;
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivRedPoint.getLayoutParams();
                    params.leftMargin = leftMargin;
                    ivRedPoint.setLayoutParams(params);

                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        vAdd = view.findViewById(R.id.btn_add);
        vAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AddDeviceActivity.class);
                startActivity(intent);
            }
        });
        return view;
    }

    /**
     * Rebuilds the dots, then refills mDeviceList from Config and installs a fresh adapter, so
     * every page is instantiated again and reads the current checkState.
     */
    private void refreshDeviceList(int pos) {
        initData(pos);

        if (mDeviceList == null) {
            mDeviceList = new ArrayList<WoanDevice>();
            mDeviceList.addAll(Config.woanDeviceList);
        } else {
            mDeviceList.clear();
            mDeviceList.addAll(Config.woanDeviceList);
        }
        // A new adapter makes the pager drop all existing pages, which is how page contents are
        // refreshed here.
        pagerAdapter = new DevicePagerAdapter(getActivity(), mDeviceList);
        mViewPager.setAdapter(pagerAdapter);
        pagerAdapter.notifyDataSetChanged();
        // With no devices the pager is hidden in favour of the empty-list text and the title falls
        // back to the app name.
        if (mDeviceList.size() == 0) {
            no_device.setVisibility(View.VISIBLE);
            mViewPager.setVisibility(View.GONE);
            device_name.setText(R.string.app_name);
        } else {
            // The title starts at device 0; when pos is not 0, setCurrentItem below fires
            // onPageSelected, which replaces it with that device's name.
            device_name.setText(mDeviceList.get(0).getLocalName());
            no_device.setVisibility(View.GONE);
            mViewPager.setVisibility(View.VISIBLE);
            // setAdapter resets the pager to page 0, so the saved page is restored only while it
            // still exists.
            if (pos < mDeviceList.size()) {
                mViewPager.setCurrentItem(pos);
            }
        }

    }

    /**
     * Builds one page per device from the given list; the page view is itself the key object, and
     * destroyItem removes it from the container.
     */
    class DevicePagerAdapter extends PagerAdapter {
        private ArrayList<WoanDevice> deviceList;
        private LayoutInflater inflater;

        public DevicePagerAdapter(Context context, ArrayList<WoanDevice> data) {
            this.deviceList = data;
            // The inflater is only created when a context is given.
            if (context != null) {
                inflater = LayoutInflater.from(context);
            }
        }

        @Override
        public int getCount() {
            return deviceList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            Log.i("url", "instantiateItem-初始化实例" + position + "--deviceList.size()=" + deviceList.size());
            View view = null;
            // Inflated without a parent; the view is added to the container further down, only
            // when the page is fully built.
            view = inflater.inflate(R.layout.device_viewpager_item, null);
            ImageView img_push_switch = (ImageView) view.findViewById(R.id.img_push_switch);
            ImageView img_cloud_switch = (ImageView) view.findViewById(R.id.img_cloud_switch);
            final ImageView img_watch = (ImageView) view.findViewById(R.id.watch);
            // Gray means unknown or offline until a check result colors the icon.
            img_watch.setBackgroundColor(Color.rgb(167, 168, 172));
            img_watch.setImageResource(R.drawable.watch_gray);
            // A page is built only when checkState has an entry for its position; otherwise
            // nothing is added to the container and null is returned, for example right after
            // checkState was cleared by onStop or by the edit action.
            if (position < checkState.size() && deviceList != null) {
                if (deviceList.size() != 0) {

                    if (position < deviceList.size()) {
                        HashMap<String, Boolean> map = checkState.get(position);
                        // Every map placed in checkState holds both keys, so the unboxing of these
                        // values always finds a value.
                        if (map.get("isChecked")) {
                            Log.i("url", "已经检查过..");

                            if (map.get("isOnline")) {
                                img_watch.setBackgroundColor(Color.rgb(156, 219, 249));
                                img_watch.setImageResource(R.drawable.talking_head_press);
                            } else {
                                img_watch.setBackgroundColor(Color.rgb(167, 168, 172));
                                img_watch.setImageResource(R.drawable.watch_gray);
                            }

                        } else {
                            Log.i("url", "开线程检查.");
                            // The thread gets this page's icon so it can color it when the device
                            // answers online; it is tracked so onStop and the edit action can wait
                            // for it.
                            checkOnlineThread temp = new checkOnlineThread(position, deviceList, img_watch);
                            temp.start();
                            if (checkThreads != null)
                                checkThreads.add(temp);
                        }
                        /***********推送开关*****************/

                        String push1 = deviceList.get(position).getPush();
                        // "1" shows the switch on and "0" off; null or any other value keeps the
                        // drawable from the layout.
                        if (push1 != null) {
                            if (push1.equals("1")) {
                                // open
                                img_push_switch.setImageResource(R.drawable.switch_on);
                            } else if (push1.equals("0")) {
                                // close
                                img_push_switch.setImageResource(R.drawable.switch_off);
                            }
                        }
                        /***************云存储开关*****************/

                        String cloud = deviceList.get(position).getCloud();
                        // Same mapping as the push switch, applied to the device's cloud flag.
                        if (cloud != null) {
                            if (cloud.equals("1")) {
                                // open
                                img_cloud_switch.setImageResource(R.drawable.switch_on);
                            } else if (cloud.equals("0")) {
                                // close
                                img_cloud_switch.setImageResource(R.drawable.switch_off);
                            }
                        }
                        // Shows the loading dialog and starts a key check; the field keeps only
                        // the latest thread, which onDestroy waits for.
                        img_watch.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                showLoading(MyApplication.getInstance().getString(R.string.loading));
                                Log.i("url", "img_watch.OnClicked");
                                intoMonitorPlayThread = new intoMonitorPlayThread(position);
                                intoMonitorPlayThread.start();
                            }
                        });
                        img_push_switch.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Log.i("url", "img_push_switch");
                                // Values are read from Config.woanDeviceList at click time and
                                // stored in fields that the worker thread and the handler read
                                // later.
                                push = Config.woanDeviceList.get(position).getPush();
                                id = Config.woanDeviceList.get(position).getID();
                                if (push != null && id != null) {
                                    showLoading(MyApplication.getInstance().getString(R.string.loading));
                                    // Any value other than "1" requests "1"; for example push "0"
                                    // sends "0" → "1".
                                    if (push.equals("1")) {

                                        selectPush = "0";
                                    } else {

                                        selectPush = "1";
                                    }
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            SharedPreferences spf = MyApplication.getAppContext().getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
                                            String TMS_IP = spf.getString("TMS_IP", null);
                                            String szImei = spf.getString("szImei", null);
                                            // The stored szImei is required and is sent as the
                                            // token field of the request; without it only a
                                            // permission hint is shown.
                                            if (szImei != null && !szImei.equals("")) {
                                                if (TMS_IP == null) {
                                                    // TMS服务器未连接上
                                                    handler.sendMessage(handler.obtainMessage(MSG_TMS_ERR));
                                                } else {
                                                    // The XML request, the command character and the XML
                                                    // length are passed to JNI.getString; a null reply
                                                    // counts as a connection failure.
                                                    String xmlstr = getStrOfSetPush(selectPush, szImei, id);
                                                    char cmd = '(';
                                                    String result = JNI.getString(TMS_IP,
                                                            cmd, xmlstr,
                                                            xmlstr.length());
                                                    Log.i("woan", "设置推送result"
                                                            + result);
                                                    if (result == null) {
                                                        // 连接未知错误
                                                        handler.sendMessage(handler.obtainMessage(MSG_LOGIN_ERR));
                                                    } else {
                                                        // parseXml returns the value of the reply's single
                                                        // result element; only 0 counts as success, and
                                                        // every other value or a parse failure gives
                                                        // MSG_SET_FAIL.
                                                        int parseResult = parseXml(result);
                                                        if (parseResult == 0) {
                                                            Message msg = Message.obtain();
                                                            // arg1 carries the page position so the handler
                                                            // updates the same device in the database and in
                                                            // Config.
                                                            msg.arg1 = position;
                                                            msg.what = MSG_SET_PUSH_SUCCESS;
                                                            handler.sendMessage(msg);
                                                        } else {
                                                            handler.sendMessage(handler.obtainMessage(MSG_SET_FAIL));
                                                        }
                                                    }

                                                }
                                            } else {
                                                handler.sendMessage(handler.obtainMessage(MSG_IMEI_ERR));
                                            }
                                        }

                                    }.start();
                                }
                            }
                        });


                        // Checks the device key with the server and opens CloudActivity directly
                        // from the worker thread when the key matches; no loading dialog is shown
                        // for this action.
                        view.findViewById(R.id.cloud_storage).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new Thread() {
                                    @Override
                                    public void run() {
                                        String TMS_IP = MyApplication.getAppContext().getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND).getString("TMS_IP", null);
                                        if (TMS_IP == null) {
                                            handler.sendMessage(handler.obtainMessage(MSG_LOGIN_ERR));
                                        } else {
                                            String xmlstr = getStrOfDevKey(Config.woanDeviceList.get(position).getID());
                                            char cmd = ',';
                                            // Up to three attempts, repeated only while the reply
                                            // is null; the first non-null reply ends the thread
                                            // through one of the returns below.
                                            for (int i = 0; i < 3; i++) {

                                                String result = JNI.getString(TMS_IP, cmd, xmlstr, xmlstr.length());
                                                Log.i("url", "查询设备密码 result" + result);
                                                if (result == null) {
                                                    // 连接未知错误
                                                    if (i == 2) {
                                                        handler.sendMessage(handler.obtainMessage(MSG_LOGIN_ERR));
                                                        return;
                                                    }
                                                } else {
                                                    // On success parseXmlDevKey has stored the server's
                                                    // devKey in newKey, which is compared right away.
                                                    int parseResult = parseXmlDevKey(result);
                                                    Log.i("url", "newKey=" + newKey);
                                                    if (parseResult != -1) {
                                                        // CloudActivity opens only when the locally stored
                                                        // key equals the server's devKey; a null local key
                                                        // always leads to the key error dialog.
                                                        if (Config.woanDeviceList.get(position).getLocalKey() != null && Config.woanDeviceList.get(position).getLocalKey().equals(newKey)) {
                                                            if (getActivity() == null) {
                                                                // Home was left while the server answered.
                                                                return;
                                                            }
                                                            Intent intent = new Intent();
                                                            // The device id is the only extra the cloud screen
                                                            // receives.
                                                            intent.putExtra("id", Config.woanDeviceList.get(position).getID());
                                                            intent.setClass(getActivity(), CloudActivity.class);
                                                            startActivity(intent);
                                                            return;
                                                        } else {
                                                            handler.sendMessage(handler.obtainMessage(MSG_DEVICE_PWD_ERR));
                                                        }
                                                    } else {
                                                        // A reply that cannot be parsed or carries a
                                                        // non-zero result is reported the same way as a key
                                                        // mismatch.
                                                        handler.sendMessage(handler.obtainMessage(MSG_DEVICE_PWD_ERR));
                                                    }
                                                    // Any non-null reply ends the thread here, so a
                                                    // mismatch is reported once and not retried.
                                                    return;

                                                }
                                            }
                                        }
                                    }
                                }.start();
                            }
                        });

                        /**************云存储开关开关*************/
                        img_cloud_switch.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Log.i("url", "img_cloud_switch");
                                // Mirrors the push switch, using the device's cloud flag with the
                                // bPicture and selectCloud fields.
                                bPicture = Config.woanDeviceList.get(position).getCloud();
                                id = Config.woanDeviceList.get(position).getID();
                                if (bPicture != null && id != null) {
                                    showLoading(MyApplication.getInstance().getString(R.string.loading));
                                    if (bPicture.equals("1")) {

                                        selectCloud = "0";
                                    } else {

                                        selectCloud = "1";
                                    }
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            SharedPreferences spf = MyApplication.getAppContext().getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
                                            String TMS_IP = spf.getString("TMS_IP", null);
                                            String szImei = spf.getString("szImei", null);
                                            if (szImei != null && !szImei.equals("")) {
                                                if (TMS_IP == null) {
                                                    //TMS服务器未连接上
                                                    handler.sendMessage(handler.obtainMessage(MSG_TMS_ERR));
                                                } else {
                                                    // selectCloud is sent as the bPIC field, with szImei
                                                    // as the token.
                                                    String xmlstr = getStrOfSetCloud(selectCloud, szImei, id);
                                                    char cmd = '\u00a8';
                                                    String result = JNI.getString(TMS_IP,
                                                            cmd, xmlstr,
                                                            xmlstr.length());
                                                    Log.i("woan", "设置云存result"
                                                            + result);
                                                    if (result == null) {
                                                        // 连接未知错误
                                                        handler.sendMessage(handler.obtainMessage(MSG_LOGIN_ERR));
                                                    } else {
                                                        int parseResult = parseXml(result);
                                                        if (parseResult == 0) {
                                                            Message msg = Message.obtain();
                                                            msg.arg1 = position;
                                                            // On success the handler flips bPicture and stores
                                                            // it as the device's cloud flag.
                                                            msg.what = MSG_SET_CLOUD_SUCCESS;
                                                            handler.sendMessage(msg);
                                                        } else {
                                                            handler.sendMessage(handler.obtainMessage(MSG_SET_FAIL));
                                                        }
                                                    }

                                                }
                                            } else {
                                                handler.sendMessage(handler.obtainMessage(MSG_IMEI_ERR));
                                            }
                                        }

                                    }.start();
                                }
                            }
                        });

                        /**跳转到图片界面**/
                        view.findViewById(R.id.device_pic).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent();
                                // Only the page position is passed on; the opened screen gets no
                                // device id.
                                intent.putExtra("position", position);
                                intent.setClass(getActivity(), ChoosePhotosActivity.class);
                                getActivity().startActivity(intent);
                            }
                        });
                        /**跳转到录像界面**/
                        view.findViewById(R.id.device_video).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent();
                                // Same hand-off as the photo screen, with the position as the only
                                // extra.
                                intent.putExtra("position", position);
                                intent.setClass(getActivity(), ChooseVideoActivity.class);
                                getActivity().startActivity(intent);
                            }
                        });
                        ((ImageView) view.findViewById(R.id.edit)).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Before opening the editor, a thread waits without a time limit
                                // for every tracked check thread, drops the list and clears
                                // checkState, then posts MSG_INTO_EDIT so the activity is started
                                // on the main thread.
                                showLoading(MyApplication.getInstance().getString(R.string.loading));
                                new Thread() {
                                    @Override
                                    public void run() {
                                        if (checkThreads != null) {
                                            for (checkOnlineThread c : checkThreads) {
                                                try {
                                                    c.join();
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            Log.i("url", "stop checkThreads.clear()");
                                            if (checkThreads != null)
                                                checkThreads.clear();
                                            // Logged after the clear, so this always reports 0.
                                            Log.i("url", "checkThreads.size()=" + checkThreads.size());
                                            checkThreads = null;
                                        }
                                        if (checkState != null) {
                                            // Once cleared, pages instantiated before the next
                                            // onStart return null, because checkState has no entry
                                            // for them.
                                            checkState.clear();
                                            Log.i("url", "checkState.size()=" + checkState.size());
                                        }
                                        Message s = handler.obtainMessage(MSG_INTO_EDIT);
                                        // The position travels in arg1 to the handler, which
                                        // passes it on to DeviceEditActivity.
                                        s.arg1 = position;
                                        handler.sendMessage(s);
                                    }
                                }.start();

                            }
                        });//编辑跳转

                        // Only fully built pages are attached to the container.
                        container.addView(view);
                    } else {
                        view = null;
                    }
                } else {
                    view = null;
                }
            } else {
                view = null;
            }
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view created in instantiateItem, which is the key object for that page.
            container.removeView((View) object);
        }


    }

    /**
     * Checks one device's online state in the background and stores the outcome in checkState at
     * the device's position; on an online answer it also colors the page's icon on the UI thread.
     */
    public class checkOnlineThread extends Thread {
        private int position;
        private ArrayList<WoanDevice> deviceList;
        private int Session;
        private ImageView img_watch;

        /**
         * Keeps the adapter's list and the page icon, so the result applies to the page that
         * started the check.
         */
        public checkOnlineThread(int position, ArrayList<WoanDevice> deviceList, ImageView img_watch) {
            this.position = position;
            this.deviceList = deviceList;
            this.img_watch = img_watch;
        }

        @Override
        public void run() {

            int ret = 0;
            Log.i("url", "连接P2P服务器设备");
            // Each check thread calls P2Pinit itself; the code goes on with the check when it
            // returns 0 or -2 and marks the device offline for any other value.
            ret = JNI.P2Pinit(INITSTRING);
            Log.i("url", "连接P2P服务器设备ret=" + ret);
            if (ret == 0 || ret == -2) {
                Log.i("url", "P2POnlineCheck开始执行...");
                try {
                    if (position < deviceList.size()) {
                        if (deviceList.get(position).getVersion() != null) {
                            int res = -1;
                            // newer firmware answers check value 7 with a positive result when online
                            if (deviceList.get(position).getVersion().compareTo("ml_woans_v180801v1.bin") >= 0) {
                                Log.i("url", "check value = 7");
                                // A positive return is mapped to 0 and anything else to -1, so
                                // both branches end with 0 meaning online.
                                res = JNI.P2Pconnect(deviceList.get(position).getDID(), 7) > 0 ? 0 : -1;
                            } else {
                                Log.i("url", "check value = 127");
                                // In this branch the device counts as online only when P2Pconnect
                                // returns exactly 0.
                                res = JNI.P2Pconnect(deviceList.get(position).getDID(), 127);
                            }

                            Log.i("url", "P2POnlineCheck=" + res);
                            if (res == 0) {
                                // Without a live, non-finishing activity the online result is not
                                // stored, so the entry stays unchecked and the next page
                                // instantiation starts a new check.
                                if (getActivity() != null && !getActivity().isFinishing()) {
                                    getActivity().runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            img_watch.setBackgroundColor(Color.rgb(156, 219, 249));
                                            img_watch.setImageResource(R.drawable.talking_head_press);
                                            HashMap<String, Boolean> map = new HashMap<String, Boolean>();
                                            map.put("isChecked", true);
                                            map.put("isOnline", true);
                                            // The entry is written only if it still exists,
                                            // because onStop or the edit action may have cleared
                                            // checkState while the check was running.
                                            if (position < checkState.size() && checkState.get(position) != null) {
                                                checkState.set(position, map);
                                            }
                                            Log.i("url", "检测在线设备" + position);
                                        }
                                    });
                                } else {
                                    Log.i("url", "Home界面销毁...");
                                }
                            } else {
                                Log.i("url", "不在线设备" + position);
                                // An offline result is stored from the worker thread itself; the
                                // icon keeps the gray look set in instantiateItem.
                                HashMap<String, Boolean> map = new HashMap<String, Boolean>();
                                map.put("isChecked", true);
                                map.put("isOnline", false);
                                if (position < checkState.size() && checkState.get(position) != null)
                                    checkState.set(position, map);
                            }
                        } else {
                            // With no version the entry stays unchecked, so the check runs again
                            // the next time the page is built.
                            Log.i("url", "version为null=" + position);
                        }
                    } else {
                        Log.i("url", "数组越界=" + position);
                    }


                } catch (Exception e) {
                    Log.i("url", "数组越界=" + position);
                    e.printStackTrace();
                }
                return;
            } else {
                // When P2Pinit fails the device is recorded as checked and offline, so its page
                // shows gray until the next start.
                try {
                    Log.i("url", "连接不上P2P服务器设备-" + position);
                    if (position < checkState.size()) {
                        HashMap<String, Boolean> map = new HashMap<String, Boolean>();
                        map.put("isChecked", true);
                        map.put("isOnline", false);
                        if (position < checkState.size() && checkState.get(position) != null)
                            checkState.set(position, map);
                    } else {
                        Log.i("url", "数组越界=" + position);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i("url", "数组越界=" + position);
                }

            }
        }
    }

    // 进入监控界面
    intoMonitorPlayThread intoMonitorPlayThread = null;

    /**
     * Checks the device key with the server and, on a match, posts MSG_INTO_MONITOR so the handler
     * starts the player on the main thread.
     */
    public class intoMonitorPlayThread extends Thread {
        public int position;

        public intoMonitorPlayThread(int position) {
            this.position = position;
        }

        @Override
        public void run() {
            String TMS_IP = MyApplication.getAppContext().getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND).getString("TMS_IP", null);
            if (TMS_IP != null) {
                String xmlstr = getStrOfDevKey(Config.woanDeviceList.get(position).getID());
                char cmd = ',';
                // A null reply is retried up to three times; MSG_LOGIN_ERR is posted only after
                // the third null reply, and the first non-null reply ends the loop.
                for (int i = 0; i < 3; i++) {

                    String result = JNI.getString(TMS_IP, cmd, xmlstr, xmlstr.length());
                    Log.i("url", "查询设备密码 result" + result);
                    if (result == null) {
                        // 连接未知错误
                        if (i == 2)
                            handler.sendMessage(handler.obtainMessage(MSG_LOGIN_ERR));
                    } else {
                        int parseResult = parseXmlDevKey(result);
                        Log.i("url", "newKey=" + newKey);
                        if (parseResult != -1) {
                            // The local key must equal the devKey just parsed into newKey; a null
                            // local key is reported as a key error.
                            if (Config.woanDeviceList.get(position).getLocalKey() != null && Config.woanDeviceList.get(position).getLocalKey().equals(newKey)) {
                                Message m = handler.obtainMessage(MSG_INTO_MONITOR);
                                // The position goes to the handler, which reads the device's id,
                                // DID and name from Config.woanDeviceList.
                                m.arg1 = position;
                                handler.sendMessage(m);
                            } else {
                                handler.sendMessage(handler.obtainMessage(MSG_DEVICE_PWD_ERR));
                            }
                        } else {
                            handler.sendMessage(handler.obtainMessage(MSG_DEVICE_PWD_ERR));
                        }
                        break;
                    }
                }
            } else {
                handler.sendMessage(handler.obtainMessage(MSG_LOGIN_ERR));
            }

        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.i("woan", "FragmentDevice onActivityCreated");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {

        Log.i("url", "FragmentDevice onStart-------------");
        Log.i("url", "--------woanDeviceList=" + Config.woanDeviceList.size());
        if (mDeviceList != null)
            Log.i("url", "--------mDeviceList=" + mDeviceList.size());
        // A fresh list for the threads that pages start from this point on; onStop set the
        // previous one to null.
        checkThreads = new CopyOnWriteArrayList<checkOnlineThread>();
        if (checkThreads != null) {
            for (checkOnlineThread c : checkThreads) {
                try {
                    c.join(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Log.i("url", "start checkThreads.clear()");
            if (checkThreads != null)
                checkThreads.clear();
        }
        // Appends one unchecked, offline entry per device; onStop clears the list, so after a stop
        // and a start there is exactly one entry per device.
        for (int i = 0; i < Config.woanDeviceList.size(); i++) {
            HashMap<String, Boolean> map = new HashMap<String, Boolean>();
            map.put("isChecked", false);
            map.put("isOnline", false);
            checkState.add(map);
        }


        Log.i("url", "checkState.size()=" + checkState.size());
        // The pager is rebuilt from the handler on a later main-thread turn, after onStart has
        // returned.
        handler.sendMessage(handler.obtainMessage(MSG_GET_DEVICE_SUCCESS));
        super.onStart();
    }

    @Override
    public void onResume() {
        Log.i("url", "fragment onResume()");
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Waits up to 200 ms for each check thread, then forgets the threads and clears checkState;
     * threads still running find their position out of range and skip their write.
     */
    @Override
    public void onStop() {
        System.out.println("FragmentDevice onStop");
        Log.i("url", "FragmentDevice onStop");
        if (checkThreads != null) {
            for (checkOnlineThread c : checkThreads) {
                try {
                    c.join(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Log.i("url", "stop checkThreads.clear()");
            if (checkThreads != null)
                checkThreads.clear();
            Log.i("url", "checkThreads.size()=" + checkThreads.size());
            checkThreads = null;
        }
        if (checkState != null) {
            checkState.clear();
            Log.i("url", "checkState.size()=" + checkState.size());
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        System.out.println("FragmentDevice onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        System.out.println("FragmentDevice onDestroy");
        super.onDestroy();
        Log.i("url", "FragmentDevice onDestroy");
        // Waits for the last monitor thread to end, so that the message it posts is already queued
        // when the next call removes all pending messages.
        if (intoMonitorPlayThread != null) {
            try {
                intoMonitorPlayThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.i("url", "---removeCallbacksAndMessages");
        // Drops all pending results, so no toast, database update or activity start happens after
        // destroy.
        handler.removeCallbacksAndMessages(null);
        if (loadingDlg != null) {
            loadingDlg.dismiss();
            loadingDlg = null;
        }

    }

    @Override
    public void onDetach() {
        System.out.println("onDetach");
        super.onDetach();
    }

    /**
     * Runs on the main thread; it is the only place where worker results reach the views, the
     * database and Config.woanDeviceList.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Dismissing the dialog also runs the dismiss listener set in showLoading, which
            // removes every other pending message and callback on this handler.
            if (loadingDlg != null) {
                loadingDlg.dismiss();
                loadingDlg = null;
            }
            switch (msg.what) {
                case MSG_SET_PUSH_SUCCESS:
                    if (getActivity() != null) {
                        try {
                            int position = msg.arg1;
                            Log.i("woan", "set push success push:" + push);
                            // push still holds the value read on the click, so flipping it gives
                            // the value just sent; for example "1" was sent as "0" and push
                            // becomes "0".
                            if (push.equals("0")) {
                                push = "1";
                            } else {
                                push = "0";
                            }
                            Log.i("woan", "change push" + push + " position"
                                    + position);
                            DeviceListDatabaseHelper dbHelper;
                            // Opens Device.db at version 1 for this one update and closes it after
                            // the toast.
                            dbHelper = new DeviceListDatabaseHelper(getActivity(),
                                    "Device.db", null, 1);
                            SQLiteDatabase db;
                            db = dbHelper.getWritableDatabase();

                            DeviceListDatabaseManager manager;
                            manager = new DeviceListDatabaseManager(
                                    db);
                            // Writes the new flag to the "push" column of the device's row, then
                            // to the shared Config entry that the pages read.
                            manager.update(Config.woanDeviceList.get(position).getID(), "push", push);
                            Config.woanDeviceList.get(position).setPush(push);
                            Toast.makeText(getActivity(), R.string.securitysetting_setOK, Toast.LENGTH_SHORT).show();
                            if (db != null)
                                db.close();

                            // A new adapter over Config.woanDeviceList is made only when none
                            // exists; otherwise the existing adapter, backed by mDeviceList, is
                            // installed again so all pages are rebuilt with the new switch image.
                            if (pagerAdapter == null)
                                pagerAdapter = new DevicePagerAdapter(getActivity(), Config.woanDeviceList);
                            mViewPager.setAdapter(pagerAdapter);
                            pagerAdapter.notifyDataSetChanged();
                            // setAdapter resets the pager to page 0, so the page shown before the
                            // change is restored.
                            mViewPager.setCurrentItem(currentItem);
                        } catch (Resources.NotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case MSG_SET_CLOUD_SUCCESS:
                    if (getActivity() != null) {
                        try {
                            int position = msg.arg1;
                            Log.i("woan", "set push success bPicture:" + bPicture);
                            // bPicture holds the flag read on the click; flipping it gives the
                            // value sent as bPIC.
                            if (bPicture.equals("0")) {
                                bPicture = "1";
                            } else {
                                bPicture = "0";
                            }
                            Log.i("woan", "change bPicture" + bPicture + " position"
                                    + position);
                            DeviceListDatabaseHelper dbHelper;
                            dbHelper = new DeviceListDatabaseHelper(getActivity(),
                                    "Device.db", null, 1);
                            SQLiteDatabase db;
                            db = dbHelper.getWritableDatabase();

                            DeviceListDatabaseManager manager;
                            manager = new DeviceListDatabaseManager(
                                    db);
                            // Same storage steps as the push case, using the "cloud" column and
                            // setCloud.
                            manager.update(Config.woanDeviceList.get(position).getID(), "cloud", bPicture);
                            Config.woanDeviceList.get(position).setCloud(bPicture);
                            Toast.makeText(getActivity(), R.string.securitysetting_setOK, Toast.LENGTH_SHORT).show();
                            if (db != null)
                                db.close();

                            if (pagerAdapter == null)
                                pagerAdapter = new DevicePagerAdapter(getActivity(), Config.woanDeviceList);
                            mViewPager.setAdapter(pagerAdapter);
                            pagerAdapter.notifyDataSetChanged();
                            mViewPager.setCurrentItem(currentItem);
                        } catch (Resources.NotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case MSG_SET_FAIL:
                    Toast.makeText(getActivity(), R.string.securitysetting_setERR, Toast.LENGTH_SHORT).show();
                    break;
                case MSG_GET_DEVICE_SUCCESS:
                    Log.i("url", "本地设备数量:" + Config.woanDeviceList.size());
                    // Keeps the saved page in range; for example, with currentItem 2 and only two
                    // devices left, the pager goes back to page 0.
                    if (currentItem >= Config.woanDeviceList.size()) {
                        currentItem = 0;
                    }
                    refreshDeviceList(currentItem);
                    break;
                case MSG_TMS_ERR:
                    Toast.makeText(getActivity(), R.string.init_err, Toast.LENGTH_SHORT).show();
                    break;
                case MSG_IMEI_ERR:
                    Toast.makeText(getActivity(), R.string.dialog_permission_hint, Toast.LENGTH_SHORT).show();
                    break;
                case MSG_LOGIN_ERR:
                    Toast.makeText(getActivity(), R.string.connect_err, Toast.LENGTH_SHORT).show();
                    break;
                // Starts live view only while the activity is attached and not finishing; arg1 is
                // the page position set by intoMonitorPlayThread.
                case MSG_INTO_MONITOR:
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        Intent intent = new Intent();
                        intent.putExtra("position", msg.arg1);
                        intent.putExtra("DEVID", Config.woanDeviceList.get(msg.arg1).getID());
                        intent.putExtra("did", Config.woanDeviceList.get(msg.arg1).getDID());
                        // "time" is always "-1" together with isMonitor true when the player is
                        // started from this screen.
                        intent.putExtra("time", "-1");
                        intent.putExtra("DEVNAME", Config.woanDeviceList.get(msg.arg1).getNAME());
                        intent.putExtra("isMonitor", true);
                        intent.setClass(getActivity(), WoanPlayActivity.class);
                        startActivity(intent);
                    }
                    break;
                case MSG_DEVICE_PWD_ERR:
                    // Shows the key error dialog; the same message is used for a key mismatch and
                    // for an unreadable reply.
                    finishHint(getString(R.string.key_err));

                    break;
                case MSG_INTO_EDIT:
                    // The position is forwarded to the editor; checkState was already cleared by
                    // the thread that posted this message.
                    Intent intent = new Intent();
                    intent.putExtra("position", msg.arg1);
                    intent.setClass(getActivity(), DeviceEditActivity.class);
                    startActivity(intent);
                    break;
            }
        }
    };

    /**
     * Builds the share request; String.format inserts the values as given, in the order userId,
     * devId, ownerAccount, then Config.apptype.
     */
    public static String getStrOfRequestShare(String userId,
                                              String devId,
                                              String ownerAccount) {
        // With "u1", "d1", "o1" the body reads
        // <REQ><userId>u1</userId><devId>d1</devId><ownerAccount>o1</ownerAccount><appType>...</appType></REQ>.
        String format = "<?xml version=\"1.0\"?>"
                + "<REQ><userId>%s</userId><devId>%s</devId><ownerAccount>%s</ownerAccount><appType>%s</appType></REQ>";
        return String.format(format, userId, devId, ownerAccount, Config.apptype);

    }

    /**
     * Request holding only the device id.
     */
    public static String getStrOfConnect(String id) {

        String format = "<?xml version=\"1.0\"?>"
                + "<REQ><devId>%s</devId></REQ>";
        return String.format(format, id);

    }

    /**
     * Request holding a token and Config.apptype.
     */
    public static String getStrOfDevice(String token) {
        String format = "<?xml version=\"1.0\"?>"
                + "<REQ><token>%s</token><appType>%s</appType></REQ>";
        return String.format(format, token, Config.apptype);
    }

    /**
     * The parameters arrive as devId, userId, but the format arguments are passed userId first to
     * match the element order.
     */
    public static String getStrOfAdd(String devId, String userId) {
        String format = "<?xml version=\"1.0\"?>"
                + "<REQ><userId>%s</userId><devId>%s</devId><appType>%s</appType></REQ>";
        return String.format(format, userId, devId, Config.apptype);
    }

    /**
     * Key query used by the cloud_storage click and intoMonitorPlayThread; it carries the device
     * id and Config.apptype.
     */
    public String getStrOfDevKey(String devId) {
        String format = "<?xml version=\"1.0\"?>"
                + "<REQ><devId>%s</devId><appType>%s</appType></REQ>";
        return String.format(format, devId, Config.apptype);
    }

    /**
     * Returns 0 only when the reply has exactly one result element with the integer 0 and exactly
     * one devKey element with text; only then is newKey set. For example
     * <RSP><result>0</result><devKey>abc</devKey></RSP> sets newKey to "abc" and returns 0.
     */
    private int parseXmlDevKey(String xmlStr) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        int res = -1;
        try {
            factory.setIgnoringElementContentWhitespace(true);
            InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(is);

            Element root = document.getDocumentElement();
            // getElementsByTagName searches all descendants of the root, so the elements may be
            // nested at any depth.
            NodeList nodelist = root.getElementsByTagName("result");
            int size = nodelist.getLength();
            if (size != 1) {
                return -1;
            }

            Element resElement = (Element) nodelist.item(0);
            // A non-numeric value makes parseInt throw and an empty element has no first child;
            // both end in the catch with -1.
            res = Integer.parseInt(resElement.getFirstChild().getNodeValue());
            if (res != 0)
                return -1;

            nodelist = root.getElementsByTagName("devKey");

            size = nodelist.getLength();
            if (size != 1) {
                return -1;
            }
            resElement = (Element) nodelist.item(0);
            // On every failure path newKey keeps its previous value, so callers read it only after
            // a 0 return.
            newKey = resElement.getFirstChild().getNodeValue();

        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    /**
     * Cloud switch request; bPIC carries the requested flag and token carries szImei.
     */
    public String getStrOfSetCloud(String bPIC, String token, String devId) {
        String format = "<?xml version=\"1.0\"?>"
                + "<REQ><bPIC>%s</bPIC><token>%s</token><devId>%s</devId><appType>%s</appType></REQ>";
        return String.format(format, bPIC, token, devId, Config.apptype);
    }

    /**
     * Push switch request with the same layout, using bPush.
     */
    public String getStrOfSetPush(String bPush, String token, String devId) {
        String format = "<?xml version=\"1.0\"?>"
                + "<REQ><bPush>%s</bPush><token>%s</token><devId>%s</devId><appType>%s</appType></REQ>";
        return String.format(format, bPush, token, devId, Config.apptype);
    }

    /**
     * Returns the integer in the reply's single result element, or -1 when the element count is
     * not one or parsing fails; callers test only for 0, so a server value of -1 cannot be told
     * apart from a failure.
     */
    private int parseXml(String xmlStr) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        int res = -1;
        try {
            factory.setIgnoringElementContentWhitespace(true);
            InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(is);

            NodeList nodelist = document.getDocumentElement()
                    .getElementsByTagName("result");

            int size = nodelist.getLength();
            if (size != 1) {
                return -1;
            }
            Element resElement = (Element) nodelist.item(0);

            res = Integer.parseInt(resElement.getFirstChild().getNodeValue());


        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Shows a modal hint with a custom layout and an OK button that closes it; nothing is shown
     * while the activity is finishing.
     */
    private void finishHint(String hint) {
        if (!getActivity().isFinishing()) {
            final AlertDialog mDialog = new AlertDialog.Builder(getActivity())
                    .create();
            mDialog.show();
            mDialog.setCanceledOnTouchOutside(false);
            // The content view is set after show() so that it replaces the layout the AlertDialog
            // installs when it is shown.
            mDialog.getWindow().setContentView(R.layout.dialog_device_pwd_error);
            TextView hintText = (TextView) mDialog.getWindow().findViewById(R.id.hintText);
            hintText.setText(hint);
            mDialog.getWindow().findViewById(R.id.login_txv_sure)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mDialog.dismiss();
                        }
                    });
            mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    mDialog.dismiss();
                }
            });
        }

    }

    /**
     * Replaces loadingDlg with a new dialog; the handler closes it when a result arrives.
     */
    private void showLoading(String text) {
        loadingDlg = new LoadingDialog(getActivity(), text);
        loadingDlg.show();
        loadingDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Any key, including back, closes the dialog.
                if (loadingDlg != null) {
                    loadingDlg.dismiss();
                    loadingDlg = null;
                }
                // Returning true marks every key as handled, so the key is not passed on to the
                // activity.
                return true;
            }
        });
        loadingDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Log.i("url", "removeCallbacksAndMessages");
                // Removes all pending messages, so a result that was posted but not yet handled is
                // discarded once the dialog closes.
                handler.removeCallbacksAndMessages(null);
            }
        });
    }

    /**
     * Rebuilds the dot row for the current device count and places the red dot under page pos
     * after layout; with fewer than two devices no dots are added and the red dot is hidden.
     */
    protected void initData(final int pos) {
        // 准备小圆点指示位置
        llContainer.removeAllViews();
        if (Config.woanDeviceList.size() >= 2) {
            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );

            for (int i = 0; i < Config.woanDeviceList.size(); i++) {
                ImageView point = null;
                // When neither an activity reference nor getActivity is available, no dot can be
                // created and the loop stops.
                if (act != null) {
                    point = new ImageView(act);
                } else if (getActivity() != null) {
                    point = new ImageView(getActivity());
                }
                Log.i("woan", "act" + act + "getActivity" + getActivity());
                if (point == null)
                    break;
                point.setImageResource(R.drawable.shape_point_gray);// 设置图片

                LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);// 设置布局参数
                if (i > 0) {
                    // Every dot except the first gets a 10 pixel gap, which is part of the
                    // distance measured later.
                    params1.leftMargin = 10;
                }
                point.setLayoutParams(params1);
                llContainer.addView(point);// 向容器中添加多个ImageView
            }

            // 监听视图树的绘制完成, 结合视图树和获取视图的高度
            ivRedPoint.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed at once so the measurement runs only once for each initData call.
                    ivRedPoint.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    if (llContainer.getChildCount() >= 2) {// 加过保护, 确保红点指示器正确显示
                        Log.i("woan", "llContainer.getChildCount()" + llContainer.getChildCount());
                        // For example, first dot at left 0 and second at left 30 give mPointDis
                        // 30, and pos 2 places the red dot at margin 60.
                        mPointDis = llContainer.getChildAt(1).getLeft() - llContainer.getChildAt(0).getLeft();
                        // 在这里更新红点间的间隔
                        params.leftMargin = mPointDis * pos;
                        ivRedPoint.setLayoutParams(params);
                        ivRedPoint.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else {
            // Hiding the dot also makes onPageScrolled skip moving it.
            if (ivRedPoint.getVisibility() == View.VISIBLE)
                ivRedPoint.setVisibility(View.GONE);
        }
    }


}
