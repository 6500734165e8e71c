/*
 * Handles FCM data messages. It reads the integer "cmd" and the URL-decoded "xml" from the
 * payload, and restarts pushService if it is not running. It then passes the XML to the Function
 * parser for the message kind. A parser that returns null is only logged.
 */
package com.ralrilor.component;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ralrilor.application.MyApplication;

import java.net.URLDecoder;
import java.util.Map;

public class FcmPushService extends FirebaseMessagingService {

    private String TAG = "MessageReceiver";
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Log.i(TAG, "onMessageReceived is called.");
        int cmd = 0;
        String xml = "";
        // Any failure here, such as a missing or non-numeric "cmd", leaves cmd at 0 or xml at "",
        // and then no branch below matches.
        try {
            Map<String, String> map = remoteMessage.getData();
            cmd = Integer.parseInt(map.get("cmd"));
            Log.i(TAG, "cmd:"+cmd);
            xml = URLDecoder.decode(map.get("xml"), "utf-8");
            Log.i(TAG, "xml:"+ xml);
        } catch (Exception e) {
            e.printStackTrace();
        }

    /*
    进行pushService 服务的保活检查，如果没运行的话就拉起它
    */
        boolean ret = Function.isServiceExisted(MyApplication.getAppContext(), pushService.class.getName());
        // pushService is started again whenever a push arrives and finds it not running.
        if(!ret){
            Log.i("keeplive","pushService is killed.");
            Intent service = new Intent(MyApplication.getAppContext(),pushService.class);
            MyApplication.getAppContext().startService(service);
        }else{
            Log.i("keeplive","pushService is alive.");
        }

        // Antitheft content is checked before cmd, so it is handled as antitheft whatever cmd is;
        // 50 is a call, 57 is IR and 56 is battery.
        if (xml.contains("antitheft")) {
            MsgPush msgPush = Function.parseAntitheft(xml);
            if (msgPush != null) {
                Log.i(TAG, "msgPush is not null");
                Function.createAntitheft(msgPush, getApplicationContext());
            } else {
                Log.i(TAG, "msgPush null");
            }
        } else if (cmd == 50) {
            Log.i(TAG, "推送res="+xml);

            MsgPush msgPush = Function.parseCall(xml);
            if (msgPush != null) {
                Log.i(TAG, "msgPush is not null");
                Function.createCall(msgPush, getApplicationContext());
            } else {
                Log.i(TAG, "msgPush null");
            }
        } else if (cmd == 57) {
            Log.i(TAG, "红外res="+xml);
            MsgPush msgPush = Function.parseIR(xml);
            if (msgPush != null) {
                Log.i(TAG, "msgPush is not null");
                Function.createIR(msgPush, getApplicationContext());
            } else {
                Log.i(TAG, "msgPush null");
            }
        } else if (cmd == 56) {

            MsgPush msgPush = Function.parseBattery(xml);
            if (msgPush != null) {
                Log.i(TAG, "msgPush is not null");
                Function.createDevBattery(msgPush, getApplicationContext());
            } else {
                Log.i(TAG, "msgPush null");
            }
        }



    }
}
