/*
 * Runs when the Firebase token is refreshed and sends the new token to the device server. It first
 * makes sure the default FirebaseApp exists and calls MyUtils.initFcm if not. It then reads the
 * stored IMEI and server address from shared preferences. With an IMEI it subscribes to the topic
 * of that name. With a server address as well, it sends an XML request through JNI.getString.
 */
package com.ralrilor.component;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;
import com.ralrilor.application.Config;
import com.ralrilor.application.JNI;
import com.ralrilor.application.MyApplication;
import com.ralrilor.util.MyUtils;

import java.util.List;

public class FcmIdService extends FirebaseInstanceIdService {

    private static String TAG = "MessageReceiver";
    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();

        try {

            boolean initialized = false;

            // The default FirebaseApp has the name "[DEFAULT]"; if none is found, FCM is set up
            // before getToken is called.
            List<FirebaseApp> apps = FirebaseApp.getApps(MyApplication.getAppContext());
            for (FirebaseApp app : apps) {
                if (app.getName().equals("[DEFAULT]")) {
                    initialized = true;
                }

            }
            Log.i(TAG, "initialized is " + initialized);

            if (initialized == false) {
                MyUtils.initFcm();
            }

            Log.i(TAG, "获得谷歌token了");

            String refreshedToken = FirebaseInstanceId.getInstance().getToken();
            Log.i(TAG, "Refreshed token: " + refreshedToken);

            SharedPreferences sp = getSharedPreferences("sanzhonghuichuang", Context.MODE_MULTI_PROCESS);
            String szImei = sp.getString("szImei", null);
            String tms_ip = sp.getString("TMS_IP", null);


            // Without a stored IMEI nothing is subscribed or sent, and the token is left unsaved.
            if (szImei != null) {
                FirebaseMessaging.getInstance().subscribeToTopic(
                        szImei);

                if (tms_ip != null) {
                    // A fixed command character that JNI.getString sends with the request.
                    char cmd = '\u0092';
                    String xml = getStringOfPush(szImei, refreshedToken,
                            Config.PUSH_TYPE_FCM, "VisitDoor", Config.apptype);


                    Log.i(TAG, "xml:" + xml);
                    Log.i(TAG, "xml:" + xml.length());

                    // The request is sent with its character count as the length argument.
                    String result = JNI.getString(tms_ip, cmd, xml, xml.length());
                    Log.i(TAG, "result:" + result);

                    // The token is saved only after a reply containing result 0. Otherwise it is
                    // left unsaved, and any exception in this method is only logged.
                    if (result != null) {
                        if (result.contains("<result>0</result>")) {
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putString("refreshedToken", refreshedToken);
                            editor.commit();
                            Log.i(TAG, "谷歌推送使能值发送成功");

                        } else {
                            Log.i(TAG, "谷歌推送能值发送失败---result为" + result);

                        }
                    } else {
                        Log.i(TAG, "谷歌推送能值发送失败---result为");
                    }
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "onTokenRefresh failed", e);
        }
    }
    /**
     * Fills the five values into the REQ template in order: imei, token, type, tokenType and
     * appType each go into their own tag.
     */
    private String getStringOfPush(String imei, String token, String type, String tokenType,
                                   String appType) {
        String format = "<?xml version=\"1.0\"?>"
                + "<REQ><imei>%s</imei>"
                + "<token>%s</token>"
                + "<type>%s</type>"
                + "<tokenType>%s</tokenType>"
                + "<appType>%s</appType>"
                + "</REQ>";
        return String.format(format, imei, token, type, tokenType, appType);
    }
}
