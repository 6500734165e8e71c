/*
 * Receives Huawei push messages and tokens. A message body is UTF-8 JSON whose "title" holds a
 * command number and whose "content" holds URL-encoded XML. After the keep-alive check on
 * pushService, the content goes to the matching Function parser and creator, and every path ends
 * in super.onPushMsg. A new token is stored in shared preferences and sent with
 * Function.sendToken.
 */
package com.ralrilor.component;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.hms.support.api.push.PushReceiver;
import com.ralrilor.application.MyApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class HwMessageReceiver extends PushReceiver {

    private String TAG = "MessageReceiver";
    private String mTitle;
    private String mContent;

    /**
     * Sets mTitle and mContent from the JSON; on a parse error they keep their values from the
     * previous message, because they are not reset.
     */
    private void parseMsg (String msg) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(msg);
            mTitle = jsonObject.getString("title");
            mContent = jsonObject.getString("content");
        } catch (JSONException e) {
            e.printStackTrace();
            Log.i(TAG, e.getMessage());
        }
    }

    @Override
    public void onEvent(Context context, Event event, Bundle bundle) { //感知连接状态消息
        super.onEvent(context, event, bundle);

    }

    @Override
    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) { //接收透传消息，既消息通知


        try {
            // The decoded content is used only for logging, and the fields that parseMsg filled
            // drive the dispatch.
            String content = new String(msg, "UTF-8");
            parseMsg(content);
            content = URLDecoder.decode(content, "UTF-8");
            //报警推送信息接收地方
            Log.i(TAG, content);
            // A message with no title or no content skips the keep-alive check and the dispatch.
            if (TextUtils.isEmpty(mTitle)) {
                return super.onPushMsg(context, msg, bundle);
            }

            Log.i(TAG, "mTitle:" + mTitle);
            if (TextUtils.isEmpty(mContent)) {
                return super.onPushMsg(context, msg, bundle);
            }
            mContent =  URLDecoder.decode(mContent, "UTF-8");
            Log.i(TAG, "mContent:" + mContent);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


    /*
    进行pushService 服务的保活检查，如果没运行的话就拉起它
    */
        boolean ret = Function.isServiceExisted(context, pushService.class.getName());
        if(!ret){
            Log.i("keeplive","pushService is killed.");
            Intent service = new Intent(context,pushService.class);
            context.startService(service);
        }else{
            Log.i("keeplive","pushService is alive.");
        }


        // Antitheft content returns straight after handling, so the title is never read as a
        // number for it.
        if (mContent.contains("antitheft")) {
            MsgPush msgPush = Function.parseAntitheft(mContent);
            if (msgPush != null) {
                Log.i(TAG, "msgPush is not null");
                Function.createAntitheft(msgPush, context);
            } else {
                Log.i(TAG, "msgPush null");
            }
            return super.onPushMsg(context, msg, bundle);
        }

        //基础功能分发推送消息
        int cmd = Integer.parseInt(mTitle);
        // A non-numeric title throws NumberFormatException out of this method, because only the
        // encoding exception is caught.
        if (cmd == 50) {
            Log.i(TAG, "推送res="+mContent);

            MsgPush msgPush = Function.parseCall(mContent);
            if (msgPush != null) {
                Log.i(TAG, "msgPush is not null");
                Function.createCall(msgPush, MyApplication.getAppContext());
            } else {
                Log.i(TAG, "msgPush null");
            }
        } else if (cmd == 57) {
            Log.i(TAG, "红外res="+mContent);
            MsgPush msgPush = Function.parseIR(mContent);
            if (msgPush != null) {
                Log.i(TAG, "msgPush is not null");
                Function.createIR(msgPush, MyApplication.getAppContext());
            } else {
                Log.i(TAG, "msgPush null");
            }
        } else if (cmd == 56) {

            MsgPush msgPush = Function.parseBattery(mContent);
            if (msgPush != null) {
                Log.i(TAG, "msgPush is not null");
                Function.createDevBattery(msgPush, MyApplication.getAppContext());
            } else {
                Log.i(TAG, "msgPush null");
            }
        }

        return super.onPushMsg(context, msg, bundle);
    }

    @Override
    public void onPushState(Context context, boolean pushState) {
        super.onPushState(context, pushState);
    }

    @Override
    public void onToken(Context context, String token, Bundle bundle) { //收到token
        super.onToken(context, token, bundle);

        // The token is stored before it is sent, so it stays saved whatever the server replies;
        // the reply only changes what is logged.
        SharedPreferences sharedPreferences = context.getSharedPreferences("sanzhonghuichuang",Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putString("HwToken", token);
        editor.commit();

        String result = Function.sendToken(context, token, "HW");


        String log;


        if (result.contains("<result>0</result>")) {
            log = "Send token success";
        } else {
            log = "Send token fail---result="+result;
        }

        Log.i(TAG, "onToken:" + log);

    }

}
