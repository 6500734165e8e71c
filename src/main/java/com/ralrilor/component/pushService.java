/*
 * Runs a sticky Android service that holds a Wi-Fi lock and keeps one background thread connected
 * to a push server, taking the server address and the device token from shared preferences. The
 * thread waits until both values are stored and connects through native JNI calls. It sends an XML
 * heartbeat, then reads messages and hands each one to command, which picks a parser and notifier
 * by message code. onCreate starts the thread, registers two receivers and schedules a repeating
 * wake-up alarm. onDestroy clears the thread's volatile flags, closes the socket, joins the
 * thread, and then cancels the alarm, the lock and the receivers.
 */
package com.ralrilor.component;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.ralrilor.application.Config;
import com.ralrilor.application.JNI;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Random;

public class pushService extends Service {
    private static final String TAG = "url";
    private static final int MSG_CHANGE_PINTENT_MSG_IR = 1;
    public static final int SERVICE_ID = 9880;
    private threadRecvData thread = null;
    private OnePixelReceiver mOnepxReceiver = null;
    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock wl;
    /**
     * Receives the "reflash" broadcast that the repeating alarm from onCreate sends, and only logs
     * it.
     */
    private BroadcastReceiver cloudHeartBeat = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("reflash")) {
                Log.i(TAG, "RTC_WAKEUP_reflash");
            }
        }
    };
    private Configuration config;
    /**
     * obj is cast to MsgPush before the switch, so every message posted here must carry a MsgPush
     * or null; what values other than 1 do nothing further.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            MsgPush msgPush = (MsgPush) msg.obj;
            switch (msg.what) {
                case MSG_CHANGE_PINTENT_MSG_IR:
                    Function.createIR(msgPush);
                    break;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "MonitorReceiver:pushService onBind");
        // Returning null means clients can start this service but cannot bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "MonitorReceiver:pushService onCreate");
        super.onCreate();
        myTakeWifiLock();

        thread = new threadRecvData();
        thread.start();

        // Listens for screen off, screen on and user-present broadcasts for as long as the service
        // lives.
        mOnepxReceiver = new OnePixelReceiver();
        IntentFilter liteFilter = new IntentFilter();
        liteFilter.addAction(Intent.ACTION_SCREEN_OFF);
        liteFilter.addAction(Intent.ACTION_SCREEN_ON);
        liteFilter.addAction("android.intent.action.USER_PRESENT");
        registerReceiver(mOnepxReceiver, liteFilter);

        IntentFilter filter = new IntentFilter();
        filter.addAction("reflash");
        registerReceiver(cloudHeartBeat, filter);
        // The alarm first fires now and repeats every 1000*60*2 = 120000 ms (two minutes). With
        // RTC_WAKEUP it wakes the device if it is asleep.
        Intent in = new Intent("reflash");
        PendingIntent pending = PendingIntent.getBroadcast(this, 0, in, 0);
        AlarmManager amm = (AlarmManager) getSystemService(ALARM_SERVICE);
        amm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 1000 * 60 * 2, pending);

    }

    @Override
    public void onDestroy() {
        if (null != thread) {
            try {
                // The flags are cleared before the socket is closed, so once native calls fail the
                // loops exit instead of reconnecting. interrupt ends a 3 s pause at once, and join
                // then waits for run to return.
                thread.isConnect = false;
                thread.isReceive = false;
                thread.isRunning = false;
                JNI.closeSocket();
                thread.interrupt();
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        thread = null;
        ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(PendingIntent.getBroadcast(this, 0, new Intent("reflash"), 0));
        myReleaseWifiLock();
        // Both receivers were registered in onCreate, so each is unregistered exactly once here.
        if (cloudHeartBeat != null) {
            unregisterReceiver(cloudHeartBeat);
        }
        if (mOnepxReceiver != null) {
            unregisterReceiver(mOnepxReceiver);
        }
        super.onDestroy();
    }


    /**
     * 开启Wifi锁
     */
    private void myTakeWifiLock() {
        // The lock is created once and is not reference-counted, so a single release frees it
        // however many times acquire ran.
        if (null == wifiLock) {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            String tag = this.getPackageName();
            wifiLock = wifiManager.createWifiLock(tag);
            wifiLock.setReferenceCounted(false);
        }

        if (null != wifiLock) {
            wifiLock.acquire();
        }
    }

    /**
     * 释放之前开启的wifi锁
     */
    private void myReleaseWifiLock() {
        // Dropping the reference after release makes the next myTakeWifiLock build a new lock.
        if (null != wifiLock && wifiLock.isHeld()) {
            wifiLock.release();
            wifiLock = null;
        }
    }

    /**
     * 开启唤醒锁
     */
    private void myTakeWakeLock() {
        if (null == wl) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "szhcs_wl");

            //引用计数：引用数为0时释放该锁，release次数应该和acquire一致
            wl.setReferenceCounted(true);
        }

        //判断是否持有锁
        System.out.println("wl.isHeld():" + wl.isHeld());
        // Acquiring only when the lock is not held keeps the reference count at one, so the single
        // release in myReleaseWakeLock frees it.
        if (!wl.isHeld()) {
            wl.acquire();
        }
    }

    /**
     * 释放唤醒锁
     */
    private void myReleaseWakeLock() {
        if (null != wl && wl.isHeld()) {
            wl.release();
            wl = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "MonitorReceiver:pushService onStartCommand");
        Log.i(TAG, "Build.VERSION.SDK_INT:" + Build.VERSION.SDK_INT);

        try {

            // Re-enables this service component on every start. Any exception is only logged, and
            // the start still returns normally.
            this.getPackageManager().setComponentEnabledSetting(
                    new ComponentName(this.getPackageName(), pushService.class.getName()),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        } catch (Exception e) {
            Log.e(TAG, "e:" + e);
        }

        // START_STICKY asks the system to recreate the service after it is killed; onStartCommand
        // then runs again with a null intent.
        return START_STICKY;
    }

    /**
     * 获得n长度的随机字符串
     *
     * @param length 长度
     * @return String
     */
    public static String getRandomString(int length) {
        // Uses 36 characters, lowercase letters and digits. A length of 0 or less gives an empty
        // string.
        String base = "abcdefghijklmnopqrstuvwxyz0123456789";
        Random random = new Random();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++) {
            int number = random.nextInt(base.length());
            sb.append(base.charAt(number));
        }
        return sb.toString();
    }

    /**
     * Receive loop thread; its three volatile flags are the only way onDestroy stops it.
     */
    class threadRecvData extends Thread {
        // Set here, before the thread starts, so that an onDestroy that runs first is not undone.
        private volatile boolean isConnect = true;
        private volatile boolean isReceive = true;
        private volatile boolean isRunning = true;

        /**
         * Returns 0 when the message was handled and -1 when it could not be parsed or its code is
         * unknown. run treats -1 as a reason to drop the connection.
         */
        public int command(int ret, String res) {
            int result = 0;
            MsgPush msgPush;
            // The text is checked for "antitheft" before the code switch, so such a message goes
            // to the antitheft handler whatever ret is, and it always returns 0.
            if (res.contains("antitheft")) {
                msgPush = Function.parseAntitheft(res);
                if (null != msgPush) {
                    Log.i(TAG, "msgPush is not null");
                    Function.createAntitheft(msgPush, getApplicationContext());
                } else {
                    Log.i(TAG, "msgPush null");
                }
            } else {
                switch (ret) {
                    // Code 46 returns 0 with no notification, yet in run it still counts as
                    // traffic for the heartbeat check.
                    case 46:
                        break;
                    case 50:
                        Log.i(TAG, "推送res=" + res);
                        msgPush = Function.parseCall(res);
                        if (null != msgPush) {
                            Log.i(TAG, "msgPush is not null");
                            Function.createCall(msgPush, getApplicationContext());
                        } else {
                            Log.i(TAG, "msgPush null");
                            result = -1;
                        }
                        break;
                    case 57:
                        Log.i(TAG, "红外res=" + res);
                        msgPush = Function.parseIR(res);
                        if (null != msgPush) {
                            Log.i(TAG, "msgPush is not null");
                            Function.createIR(msgPush, getApplicationContext());
                        } else {
                            Log.i(TAG, "msgPush null");
                            result = -1;
                        }
                        break;
                    case 56:
                        msgPush = Function.parseBattery(res);
                        if (null != msgPush) {
                            Log.i(TAG, "msgPush is not null");
                            Function.createDevBattery(msgPush, getApplicationContext());
                        } else {
                            Log.i(TAG, "msgPush null");
                            result = -1;
                        }
                        break;
                    // Any other code returns -1, which ends the receive loop and forces a
                    // reconnect.
                    default:
                        result = -1;
                        break;
                }
            }

            return result;
        }

        @Override
        public void run() {
            JNI.initService();
            String res = null;
            Integer result = 0;
            long currentTime = 0;
            boolean isSuccessRecv = true;
            // The outer loop alternates between connecting and receiving. Leaving the receive loop
            // while the flags are still set leads straight back to a new connection.
            while (isRunning) {
                while (isConnect) {
                    try {
                        Log.i("MonitorReceiver", "connect");
                        // Polls every 3 s until getUserData finds both the token and the server
                        // address.
                        while (isConnect && 0 != getUserData()) {
                            sleep(3000L);
                        }
                        // Closes any previous connection before opening a new one.
                        JNI.closeSocket();

                        SharedPreferences sh = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
                        String TmsIp = sh.getString("TMS_IP", null);
                        if (TmsIp == null) {
                            // With no server address, run returns and the thread ends. Nothing in
                            // this service instance starts it again.
                            return;
                        }
                        // 连接
                        if (0 < JNI.connectService(TmsIp)) {
                            // 发送心跳
                            if (-1 != sendHeartBeat()) {
                                // The heartbeat sent at connect time opens a 60 s window with no
                                // reply counted yet, so a silent first minute causes a reconnect
                                // at the next timeout.
                                isSuccessRecv = false;
                                currentTime = System.currentTimeMillis();
                                break;
                            } else {
                                // A failed heartbeat repeats the connect step at once, without the
                                // 3 s pause.
                                continue;
                            }
                        } else {
                            sleep(3000L);
                            continue;
                        }
                    } catch (InterruptedException e) {
                        // An interrupted sleep goes back to the isConnect check, which onDestroy
                        // has already cleared.
                        e.printStackTrace();
                        continue;
                    }

                }

                while (isReceive) {
                    // a fresh Integer object is handed to the native receive call
                    result = new Integer(0);
                    // The native call returns the message text and reports its code through
                    // result, which the checks below read.
                    res = JNI.recvBuff(result);
                    // An ERROR text or a code of -1 drops the connection.
                    if (res.contains("ERROR") || result == -1) {
                        Log.i("MonitorReceiver", "res:" + res);
                        break;
                    } else if (res.contains("EAGAIN") && result == 0) {
                        int waitMsgTime = (int) (System.currentTimeMillis() - currentTime);
                        if (waitMsgTime > 60000) {
                            Log.i("MonitorReceiver", "diff:" + waitMsgTime + " isSuccessRecv:" + isSuccessRecv);
                            if ((!isSuccessRecv || -1 == sendHeartBeat())) {
                                break;
                            } else {
                                currentTime = System.currentTimeMillis();
                                isSuccessRecv = false;
                            }
                        }
                    } else if (res.contains("EINTR") && result == 0) {
                        Log.i("MonitorReceiver", "EINTR");
                        int waitMsgTime = (int) (System.currentTimeMillis() - currentTime);
                        if (waitMsgTime > 60000) {
                            Log.i("MonitorReceiver", "diff:" + waitMsgTime + " isSuccessRecv:" + isSuccessRecv);
                            if ((!isSuccessRecv || -1 == sendHeartBeat())) {
                                break;
                            } else {
                                currentTime = System.currentTimeMillis();
                                isSuccessRecv = false;
                            }
                        }
                    } else {
                        Log.i("MonitorReceiver", "res:" + res);
                        // Any handled message marks the current heartbeat window as answered.
                        if (-1 != command(result, res)) {
                            isSuccessRecv = true;
                        } else {
                            break;
                        }
                    }
                }
            }
            // A connection made after onDestroy closed the socket is closed here.
            JNI.closeSocket();
        }
    }

    /**
     * Returns 0 only when both szImei and TMS_IP are stored, and -1 otherwise; run waits on this
     * before connecting.
     */
    public int getUserData(){
        int result = -1;
        SharedPreferences sh = getSharedPreferences("sanzhonghuichuang", MODE_MULTI_PROCESS);
        String szImei = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND).getString("szImei", "");
        if (szImei == null || szImei.equals("")) {
            Log.i(TAG, "szImei:null");
        } else {
            Log.i(TAG, "szImei:set");
            String TmsIp = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND).getString("TMS_IP", null);
            if (TmsIp == null) {
                Log.i(TAG, "tms_ip:null");
            } else {
                Log.i(TAG, "tms_ip:" + TmsIp);
                result = 0;
            }

        }
        return result;
    }

    /**
     * With no stored szImei it returns 0 without calling the native layer, which run does not
     * treat as -1. Otherwise it returns the native result.
     */
    public int sendHeartBeat(){
        Log.i(TAG, "enter sendHeartBeat");
        int res = 0;
        SharedPreferences sh = getSharedPreferences("sanzhonghuichuang", MODE_MULTI_PROCESS);
        String szImei = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND).getString("szImei", "");
        if (szImei == null || szImei.equals("")) {
            Log.i(TAG, "szImei:null");
        } else {
            Log.i(TAG, "sendHeartBeat..........");
            String cmd = getStrOfheartbeat(szImei);
            // The length passed is the command's char count.
            res = JNI.heartBeat('.', cmd, cmd.length());
            Log.i(TAG, "sendHeartBeat-返回值=" + res);
        }
        return res;
    }

    /**
     * 生成心跳需要的字符串
     *
     * @param szImei
     * @return String
     */
    public String getStrOfheartbeat(String szImei) {
        // For a token "abc" the result is the XML header followed by
        // <REQ><token>abc</token><appType>…</appType></REQ>, where appType is filled from
        // Config.apptype.
        String format = "<?xml version=\"1.0\"?>" +
                "<REQ>" +
                "<token>%s</token>" +
                "<appType>%s</appType>" +
                "</REQ>";
        return String.format(format, szImei, Config.apptype);
    }


    /**
     * Opens the file in append mode and closes the writer when done. An IOException is printed
     * rather than thrown, so callers cannot tell whether the write happened.
     */
    public static void appendToFile(String file, String text) {
        try {
            try (FileWriter fw = new FileWriter(file, true)) {
                fw.write(text);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
