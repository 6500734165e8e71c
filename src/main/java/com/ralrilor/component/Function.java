/*
 * Turns doorbell push payloads into app actions: XML strings are parsed into MsgPush objects, and
 * the create methods then launch a playback or low-battery screen, or fetch and announce an
 * infrared (PIR) alarm picture. Each create method drops a push whose time string is not greater
 * than the last one stored under its own key in the "sanzhonghuichuang" preferences, and stores
 * the new time before acting. For infrared alarms, connectAndSaveImage opens a P2P session through
 * JNI on a worker thread, SaveImageThread receives and decodes the picture, saveIRImage writes it
 * as a PNG and records its path in whoName, and sendIRNotificationAgain posts a notification that
 * opens that file. The static counters notificationID and notificationIDNow are shared by every
 * notification path, and the XML requests for push-token registration and share replies are also
 * built here and sent with JNI.getString.
 */
package com.ralrilor.component;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;

import com.ralrilor.activity.APWifiActivity;
import com.ralrilor.activity.AltDlgLowBatteryInfoActivity;
import com.ralrilor.activity.BellSettingActivity;
import com.ralrilor.activity.ChoosePhotosActivity;
import com.ralrilor.activity.ChooseVideoActivity;
import com.ralrilor.activity.HomeActivity;
import com.ralrilor.activity.ImageGridActivity;
import com.ralrilor.activity.PicViewerActivity;
import com.ralrilor.activity.SDcardActivity;
import com.ralrilor.activity.VideoGridActivity;
import com.ralrilor.activity.WifiListActivity;
import com.ralrilor.activity.WoanPlayActivity;
import com.ralrilor.application.Config;
import com.ralrilor.application.JNI;
import com.ralrilor.application.MyApplication;
import com.ralrilor.db.DeviceListDatabaseHelper;
import com.ralrilor.db.DeviceListDatabaseManager;
import com.ralrilor.util.MyUtils;
import com.solmezo.ralrilor.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Apart from the instance field context, every member is static, so the values in the static
 * fields are shared by all callers in the process, including the worker threads started below.
 */
public class Function {

    /**
     * Log tag used for the duplicate-push messages and the image-path messages; other log calls
     * use the literal tag "url".
     */
    private static String TAG = "MessageReceiver";
    /**
     * Rotating notification ID shared by every notification path: each post first bumps it, so
     * starting from 100 the posted IDs run 101, 102, 103, 104, then 100, and the cycle repeats
     * with five IDs in use at most.
     */
    private static int notificationID = 100;
    /**
     * ID of the most recent infrared notification, set by both IR senders; createIR(MsgPush)
     * cancels this ID before posting a replacement, so the latest alarm replaces the one before
     * it.
     */
    private static int notificationIDNow = 100;
    /**
     * Timestamp in milliseconds given to the latest infrared notification as its "when" value; it
     * is overwritten each time an IR notification is built.
     */
    private static long notificationIDNowWhen = 100;

    /**
     * Default string passed to JNI.P2Pinit; connectAndSaveImage overwrites it with the stored
     * "initString" preference when one exists, and that value then stays for later calls in the
     * same process.
     */
    private static String INITSTRING = "EFGBFFBJKDJAGMJDEGGAFCENHBNLHMNAHAFKBFCHABJGLILGDKAGCEPMGDLBIBLGADNJKKDHOMNMBJCNJNMJ";
    /**
     * Together with BMP_HD_HEIGHT this sizes the picture receive buffer in SaveImageThread: 640 *
     * 480 * 2 = 614,400 bytes.
     */
    private static int BMP_HD_WIDTH = 640;//高清图片的大小是640*480
    private static int BMP_HD_HEIGHT = 480;
    /**
     * The registered share accept/refuse receiver, or null when none is registered;
     * unregisterReceiver sets it back to null.
     */
    static NotificationBroadcastReceiver mReceiver;
    Context context;
    /**
     * Full path of the last PNG that saveIRImage tried to write. sendIRNotificationAgain reads it
     * to decide whether to attach a "view image" action, so it is shared state between the saving
     * thread and the notification code.
     */
    static String whoName = "";
    /**
     * Timestamp text of the last saved picture, in the "yyyy-MM-dd HH_mm_ss" format, which also
     * forms the file name.
     */
    static String when = "";

    /**
     * Opens the playback screen for an anti-theft alarm, unless the push duplicates or predates
     * the last one handled under the "Antitheft_TIME" key.
     */
    public static void createAntitheft(MsgPush msg,Context context) {
        SharedPreferences mSharedPreferences = context.getSharedPreferences("sanzhonghuichuang", Context.MODE_MULTI_PROCESS);
        String tmpTime = mSharedPreferences.getString("Antitheft_TIME", null);
        // Time strings are compared as text, so a stored value equal to or greater than the new
        // one drops the push; for example, stored "0905" against incoming "0903" gives a positive
        // compareTo and returns. The order is only chronological when both strings share the same
        // fixed-width layout.
        if (tmpTime != null&&tmpTime.compareTo(msg.getTIME()) >= 0) {
            Log.i(TAG,"createAntitheft return");
            return;
        }
        // The new time is committed synchronously before the activity starts, so a second delivery
        // of the same push, even from another process (MODE_MULTI_PROCESS), is rejected by the
        // check above.
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("Antitheft_TIME", msg.getTIME());
        editor.commit();
        Intent myIntent = new Intent(context, WoanPlayActivity.class);
        // NEW_TASK is needed because the caller's context may not be an Activity, and Android
        // rejects startActivity from a non-Activity context without it.
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myIntent.putExtra("DEVID",msg.getDevID());
        myIntent.putExtra("did",msg.getDevDID());
        myIntent.putExtra("DevType",msg.getDevType());
        myIntent.putExtra("DEVNAME",msg.getDevName());
        myIntent.putExtra("flag", 0);
        // flag 0 and isAntiThieft true tell WoanPlayActivity that this launch comes from an
        // anti-theft push rather than from a call push.
        myIntent.putExtra("isAntiThieft", true);
        context.startActivity(myIntent);
    }

    /**
     * Handles a doorbell call push: after the same time-based duplicate check under "CALL_TIME",
     * the playback screen opens only when nothing is playing and neither the playback screen nor
     * any of the listed settings or media screens is on top.
     */
    public static void createCall(MsgPush msg, Context context) {
        SharedPreferences mSharedPreferences = context.getSharedPreferences("sanzhonghuichuang", Context.MODE_MULTI_PROCESS);
        String tmpTime = mSharedPreferences.getString("CALL_TIME", null);
        if (tmpTime != null&&tmpTime.compareTo(msg.getTIME()) >= 0) {
            Log.i(TAG,"createCall return");
            return;
        }
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("CALL_TIME", msg.getTIME());
        editor.commit();
        Log.i("url","来电推送CreateInform()");
        Boolean checkNet = false;
        // Same preference file as mSharedPreferences, opened a second time; "isPlay" is set
        // elsewhere while playback is running.
        SharedPreferences sp = context.getSharedPreferences("sanzhonghuichuang", Context.MODE_MULTI_PROCESS);
        Boolean isPlay = sp.getBoolean("isPlay", false);
        Log.i("woan","isPlay"+isPlay);
        // The call time has already been recorded, so a push skipped here because playback is
        // running will not be shown later either.
        if (isPlay) {// 如果正在播放就不必要启动了
            return;
        } else {
            // isForeground looks only at the top activity of the top task, so a playback screen
            // further down the back stack does not count as being in front.
            if (isForeground(context, WoanPlayActivity.class.getName())) {
                //播放界面已在前台，就不启动了
            }else if(isForeground(context, BellSettingActivity.class.getName())
                    ||isForeground(context, SDcardActivity.class.getName())
                    ||isForeground(context, ChoosePhotosActivity.class.getName())
                    ||isForeground(context, ImageGridActivity.class.getName())
                    ||isForeground(context, PicViewerActivity.class.getName())
                    ||isForeground(context, ChooseVideoActivity.class.getName())
                    ||isForeground(context, VideoGridActivity.class.getName())
                    ||isForeground(context, WifiListActivity.class.getName())
                    ||isForeground(context, APWifiActivity.class.getName())) {

                //不激活了
            } else {
                Intent myIntent = new Intent(context, WoanPlayActivity.class);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                myIntent.putExtra("DEVID",msg.getDevID());
                myIntent.putExtra("did",msg.getDevDID());
                myIntent.putExtra("DevType",msg.getDevType());
                myIntent.putExtra("DEVNAME",msg.getDevName());
                myIntent.putExtra("TIME", msg.getTIME());
                // Computed at launch time, this tells the playback screen whether the app was
                // already in front when the call arrived.
                myIntent.putExtra("isAppOnForeground", isAppOnForeground(context));
                context.startActivity(myIntent);
            }
        }
    }
    /**
     * Reports whether the package of the top activity in the top running task is this app's
     * package. An empty task list gives false.
     */
    public static boolean isAppOnForeground(Context mContext) {

        ActivityManager mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        String mPackageName = mContext.getPackageName();
        // Only one task is requested, the most recent one, which is the task on top.
        List<ActivityManager.RunningTaskInfo> tasksInfo = mActivityManager.getRunningTasks(1);
        if (tasksInfo.size() > 0) {

            Log.i("url","top Activity = " + tasksInfo.get(0).topActivity.getPackageName());
            // 应用程序位于堆栈的顶层
            if (mPackageName.equals(tasksInfo.get(0).topActivity.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the low-battery dialog for a device, guarded by the time-based duplicate check under
     * "DevBattery_TIME"; the battery value is passed on as the text taken from the push.
     */
    public static void createDevBattery(MsgPush msg,Context context) {

        SharedPreferences mSharedPreferences = context.getSharedPreferences("sanzhonghuichuang", Context.MODE_MULTI_PROCESS);
        String tmpTime = mSharedPreferences.getString("DevBattery_TIME", null);
        if (tmpTime != null&&tmpTime.compareTo(msg.getTIME()) >= 0) {
            Log.i(TAG,"createDevBattery return");
            return;
        }
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("DevBattery_TIME", msg.getTIME());
        editor.commit();
        Intent myIntent = new Intent(context, AltDlgLowBatteryInfoActivity.class);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myIntent.putExtra("DevName",msg.getDevName());
        myIntent.putExtra("DevID",msg.getDevID());
        myIntent.putExtra("devBattery", msg.getDevBattery());
        context.startActivity(myIntent);
    }

    /**
     * First stage of an infrared alarm: after the duplicate check under "IR_TIME", it starts
     * fetching the alarm picture unless PIR pushes are turned off. Preferences are read through
     * the application context rather than the context argument.
     */
    public static void createIR(MsgPush msg,Context context) {
        SharedPreferences mSharedPreferences = MyApplication.getAppContext().getSharedPreferences("sanzhonghuichuang", Context.MODE_MULTI_PROCESS);
        String tmpTime = mSharedPreferences.getString("IR_TIME", null);
        if (tmpTime != null&&tmpTime.compareTo(msg.getTIME()) >= 0) {
            Log.i(TAG,"createIR return");
            return;
        }
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("IR_TIME", msg.getTIME());
        editor.commit();
        // An absent "PIR_PUSH" reads as 0, which counts as enabled; any other stored value skips
        // the picture fetch, and no notification is posted on this path.
        int pir_push = mSharedPreferences.getInt("PIR_PUSH", 0);//默认开启
        if (pir_push == 0) {//开启
            connectAndSaveImage(msg);
        }
    }

    /**
     * Second stage of an infrared alarm. It uses its own duplicate key "IRAgain_TIME", so the same
     * message can pass this overload and the two-argument one once each. When do-not-disturb is
     * off, a false "isclick" replaces the previous IR notification with a new one. A true
     * "isclick" is reset to false and nothing is posted, so the flag suppresses one repost at a
     * time. With do-not-disturb on, nothing is posted and "isclick" is left as it is.
     */
    public static void createIR(MsgPush msg) {
        SharedPreferences mSharedPreferences = MyApplication.getAppContext().getSharedPreferences("sanzhonghuichuang", Context.MODE_MULTI_PROCESS);
        String tmpTime = mSharedPreferences.getString("IRAgain_TIME", null);
        if (tmpTime != null&&tmpTime.compareTo(msg.getTIME()) >= 0) {
            Log.i(TAG,"createIRAgain return");
            return;
        }
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("IRAgain_TIME", msg.getTIME());
        editor.commit();
        mSharedPreferences = MyApplication.getAppContext().getSharedPreferences("sanzhonghuichuang", Context.MODE_MULTI_PROCESS);
        boolean isclick = mSharedPreferences.getBoolean("isclick", false);
        //免打扰是否开启
        boolean isDisturbOpen = mSharedPreferences.getBoolean("isDisturbOpen", false);
        if (!isDisturbOpen) {
            Log.i("url","isnotific ationIDClick= " + isclick);
            NotificationManager mNotificationManager = (NotificationManager) MyApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (!isclick) {
                // The previous IR notification is cancelled first; sendIRNotificationAgain then
                // advances notificationID, so the new alarm is posted under the next ID in the
                // cycle.
                mNotificationManager.cancel(notificationIDNow);
                sendIRNotificationAgain(msg);
            } else {
                // Clearing the flag means that only one repost is skipped for each time "isclick"
                // is set.
                editor = MyApplication.getAppContext().getSharedPreferences("sanzhonghuichuang", Context.MODE_MULTI_PROCESS).edit();
                editor.putBoolean("isclick", false);
                editor.commit();
                }
            }
        }

    // 禁止解析DOCTYPE和展开外部实体；解析器不支持该特性时忽略
    private static void disableExternalEntities(DocumentBuilderFactory factory) {
        // With this feature on, a payload that contains any DOCTYPE makes builder.parse throw, and
        // the parse methods' catch blocks then return null.
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // 不支持该特性的解析器本身不加载外部实体
        }
        // Applied even when setFeature failed above, so entity references are kept as reference
        // nodes instead of being replaced by their text.
        factory.setExpandEntityReferences(false);
    }

    /**
     * Reads devName, devId, devDID, devType and time into a six-argument MsgPush with an empty
     * last field. Each tag must occur exactly once anywhere in the document, because
     * getElementsByTagName searches all descendants of the root; a count of 0 or 2 returns null.
     * Any exception, including a malformed document or an empty element whose missing first child
     * causes a NullPointerException, is caught below, and the method returns null.
     */
    public static MsgPush parseAntitheft(String xmlStr){
        DocumentBuilderFactory  factory = DocumentBuilderFactory.newInstance();
        MsgPush mAntitheft = null;
        try {
            factory.setIgnoringElementContentWhitespace(true);
            disableExternalEntities(factory);

            // The string is re-encoded as UTF-8 bytes for the parser; text that is not well-formed
            // XML throws inside parse.
            InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));

            DocumentBuilder builder = factory.newDocumentBuilder();

            Document document = builder.parse(is);

            Element root = document.getDocumentElement();
            //----devName----
            NodeList statuslist = root.getElementsByTagName("devName");
            int size = statuslist.getLength();

            if(size != 1){
                return null;
            }
            //长度不是1就返回null
            Element resElement = (Element)statuslist.item(0);
            // The value is taken from the element's first child node; for an empty element there
            // is no child, and the resulting NullPointerException ends in a null result.
            String DevName = resElement.getFirstChild().getNodeValue();
            try {
                // URL decoding turns '+' into a space and %XX sequences into bytes that are then
                // read as GB2312, so "a+b" becomes "a b". A malformed % sequence throws
                // IllegalArgumentException, which this inner catch does not handle, so it reaches
                // the outer catch and the method returns null.
                DevName= URLDecoder.decode(DevName, "gb2312");//设备名称为汉字 需要URLDecoder进行解码
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            //----devId----
            statuslist = root.getElementsByTagName("devId");
            size = statuslist.getLength();
            if(size != 1){
                return null;
            }
            resElement = (Element)statuslist.item(0);
            String DevID = resElement.getFirstChild().getNodeValue();
            //----devDID----
            statuslist = root.getElementsByTagName("devDID");
            size = statuslist.getLength();
            if(size != 1){
                return null;
            }
            resElement = (Element)statuslist.item(0);
            String DevDID = resElement.getFirstChild().getNodeValue();
            //----devType----
            statuslist = root.getElementsByTagName("devType");
            size = statuslist.getLength();
            if(size != 1){
                return null;
            }
            resElement = (Element)statuslist.item(0);
            String DevType = resElement.getFirstChild().getNodeValue();

            //----TIME----
            statuslist = root.getElementsByTagName("time");
            size = statuslist.getLength();
            if(size != 1){
                return null;
            }

            resElement = (Element)statuslist.item(0);
            String TIME = resElement.getFirstChild().getNodeValue();

            mAntitheft = new MsgPush(DevID, DevDID, DevType, DevName, TIME, "");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return mAntitheft;

    }

    /**
     * Parses a call push with the same tags as parseAntitheft plus a required event tag. Each
     * value is also checked for null, and a null value returns null; the event value only has to
     * be present and is not put into the result.
     */
    public static MsgPush parseCall(String xmlStr){
        DocumentBuilderFactory  factory = DocumentBuilderFactory.newInstance();
        MsgPush mCall = null;
        try {
            factory.setIgnoringElementContentWhitespace(true);
            disableExternalEntities(factory);
            InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(is);
            Element root = document.getDocumentElement();
            //----devName----
            NodeList statuslist = root.getElementsByTagName("devName");
            int size = statuslist.getLength();
            if(size != 1){
                return null;
            }
            //长度不是1就返回null
            Element resElement = (Element)statuslist.item(0);
            String DevName = resElement.getFirstChild().getNodeValue();
            // getNodeValue is null when the first child is an element rather than text, so input
            // such as <devName><x/></devName> returns null here instead of carrying a null name
            // onward.
            if(DevName == null)
            {
                return null;
            }
            try {
                DevName= URLDecoder.decode(DevName, "gb2312");//设备名称为汉字 需要URLDecoder进行解码
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if(DevName == null)
            {
                return null;
            }
            //----devId----
            statuslist = root.getElementsByTagName("devId");
            size = statuslist.getLength();
            if(size != 1){
                return null;
            }
            resElement = (Element)statuslist.item(0);
            String DevID = resElement.getFirstChild().getNodeValue();
            if(DevID == null)
            {
                return null;
            }
            //----devDID----
            statuslist = root.getElementsByTagName("devDID");
            size = statuslist.getLength();
            if(size != 1){
                return null;
            }
            resElement = (Element)statuslist.item(0);
            String DevDID = resElement.getFirstChild().getNodeValue();
            if(DevDID == null)
            {
                return null;
            }
            //----devType----
            statuslist = root.getElementsByTagName("devType");
            size = statuslist.getLength();
            if(size != 1){
                return null;
            }
            resElement = (Element)statuslist.item(0);
            String DevType = resElement.getFirstChild().getNodeValue();
            if(DevType == null)
            {
                return null;
            }
            //----EVENT----
            statuslist = root.getElementsByTagName("event");
            size = statuslist.getLength();
            if(size != 1){
                return null;
            }
            resElement = (Element)statuslist.item(0);
            // The event element must occur once with a text value; its content does not reach the
            // MsgPush built below.
            String EVENT = resElement.getFirstChild().getNodeValue();
            if(EVENT == null)
            {
                return null;
            }
            //----TIME----
            statuslist = root.getElementsByTagName("time");
            size = statuslist.getLength();
            if(size != 1){
                return null;
            }
            resElement = (Element)statuslist.item(0);
            String TIME = resElement.getFirstChild().getNodeValue();
            if(TIME == null)
            {
                return null;
            }
            // Same constructor and field order as the anti-theft and infrared parsers, so a call
            // push can feed createCall directly.
            mCall = new MsgPush(DevID, DevDID, DevType, DevName, TIME, "");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return mCall;
    }

    /**
     * Parses a share request into the five-argument MsgPush as (askAccount, devId, devName, time,
     * ""). It has no devDID or devType, and only devName is URL-decoded. A count other than one
     * for any tag, or any exception, gives null.
     */
    public static MsgPush parseShare(String xmlStr){
        DocumentBuilderFactory  factory = DocumentBuilderFactory.newInstance();
        MsgPush mShare = null;
        try {
            factory.setIgnoringElementContentWhitespace(true);
            disableExternalEntities(factory);
            InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(is);
            Element root = document.getDocumentElement();
            NodeList statuslist = root.getElementsByTagName("askAccount");

            if(statuslist.getLength() != 1){
                return null;
            }

            Element resElement = (Element)statuslist.item(0);
            String askAccount = resElement.getFirstChild().getNodeValue();

            statuslist = root.getElementsByTagName("devId");
            if(statuslist.getLength() != 1){
                return null;
            }

            resElement = (Element)statuslist.item(0);
            String shareDevId =  resElement.getFirstChild().getNodeValue();

            statuslist = root.getElementsByTagName("devName");
            if(statuslist.getLength() != 1){
                return null;
            }
            resElement = (Element)statuslist.item(0);
            String shareDevName =  resElement.getFirstChild().getNodeValue();
            try {
                // Only the device name goes through GB2312 URL decoding; askAccount and devId are
                // kept exactly as received.
                shareDevName= URLDecoder.decode(shareDevName, "gb2312");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            statuslist = root.getElementsByTagName("time");
            if(statuslist.getLength() != 1){
                return null;
            }
            resElement = (Element)statuslist.item(0);
            String TIME = resElement.getFirstChild().getNodeValue();

            // askAccount takes the first slot, which the share receiver later reads through
            // getAccount.
            mShare = new MsgPush(askAccount,shareDevId,shareDevName, TIME,"");
        } catch (Exception e) {
            e.printStackTrace();
        }


        return mShare;

    }

    /**
     * Parses the answer to a share request: account, devId, result and time are required once
     * each, and the device name slot is filled with "" while the result text goes into the last
     * slot.
     */
    public static MsgPush parseShareResult(String xmlStr){
        DocumentBuilderFactory  factory = DocumentBuilderFactory.newInstance();
        MsgPush mShareResult = null;
        try {
            factory.setIgnoringElementContentWhitespace(true);
            disableExternalEntities(factory);
            InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(is);
            Element root = document.getDocumentElement();
            NodeList statuslist = root.getElementsByTagName("account");

            if(statuslist.getLength() != 1){
                return null;
            }

            Element resElement = (Element)statuslist.item(0);
            String Account = resElement.getFirstChild().getNodeValue();

            statuslist = root.getElementsByTagName("devId");
            if(statuslist.getLength() != 1){
                return null;
            }

            resElement = (Element)statuslist.item(0);
            String mshareDevId =  resElement.getFirstChild().getNodeValue();

            statuslist = root.getElementsByTagName("result");
            if(statuslist.getLength() != 1){
                return null;
            }
            resElement = (Element)statuslist.item(0);
            String Result =  resElement.getFirstChild().getNodeValue();

            statuslist = root.getElementsByTagName("time");
            if(statuslist.getLength() != 1){
                return null;
            }
            resElement = (Element)statuslist.item(0);
            String TIME = resElement.getFirstChild().getNodeValue();

            // No URL decoding happens in this parser because it reads no device name.
            mShareResult = new MsgPush(Account,mshareDevId,"", TIME,Result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mShareResult;
    }

    /**
     * Parses a share timeout or failure notice: only account, devId and time are read, and both
     * the name slot and the result slot are left as "".
     */
    public static MsgPush parseShareFail(String xmlStr){
        DocumentBuilderFactory  factory = DocumentBuilderFactory.newInstance();
        MsgPush mShareFail = null;
        try {
            factory.setIgnoringElementContentWhitespace(true);
            disableExternalEntities(factory);

            InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));

            DocumentBuilder builder = factory.newDocumentBuilder();

            Document document = builder.parse(is);

            Element root = document.getDocumentElement();
            NodeList statuslist = root.getElementsByTagName("account");

            if(statuslist.getLength() != 1){
                return null;
            }

            Element resElement = (Element)statuslist.item(0);
            String account = resElement.getFirstChild().getNodeValue();

            statuslist = root.getElementsByTagName("devId");
            if(statuslist.getLength() != 1){
                return null;
            }

            resElement = (Element)statuslist.item(0);
            String timeoutDevId =  resElement.getFirstChild().getNodeValue();

            statuslist = root.getElementsByTagName("time");
            if(statuslist.getLength() != 1){
                return null;
            }
            resElement = (Element)statuslist.item(0);
            String TIME = resElement.getFirstChild().getNodeValue();
            mShareFail = new MsgPush(account,timeoutDevId,"", TIME,"");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mShareFail;}
    /**
     * Parses a low-battery push into the four-argument MsgPush (devId, devName, time, battery).
     * The battery level stays the text from the document, and no numeric range is checked here.
     */
    public static MsgPush parseBattery(String xmlStr){
        DocumentBuilderFactory  factory = DocumentBuilderFactory.newInstance();
        MsgPush mBattery = null;
        try {
            factory.setIgnoringElementContentWhitespace(true);
            disableExternalEntities(factory);
            InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(is);
            Element root = document.getDocumentElement();
            //----devName----
            NodeList statuslist = root.getElementsByTagName("devName");
            int size = statuslist.getLength();
            if(size != 1){
                return null;
            }
            Element resElement = (Element)statuslist.item(0);
            String DevName = resElement.getFirstChild().getNodeValue();
            //*****************************
            //设备名称是GB2312编码
            //*****************************
            try {
                DevName= URLDecoder.decode(DevName, "gb2312");//设备名称为汉字 需要URLDecoder进行解码
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            //----devId----
            statuslist = root.getElementsByTagName("devId");
            size = statuslist.getLength();
            if(size != 1){
                return null;
            }
            resElement = (Element)statuslist.item(0);
            String DevID = resElement.getFirstChild().getNodeValue();
            //----devBattery----
            statuslist = root.getElementsByTagName("devBattery");
            size = statuslist.getLength();
            if(size != 1){
                return null;
            }

            resElement = (Element)statuslist.item(0);
            String devBattery = resElement.getFirstChild().getNodeValue();
            //----TIME----
            statuslist = root.getElementsByTagName("time");
            size = statuslist.getLength();
            if(size != 1){
                return null;
            }
            resElement = (Element)statuslist.item(0);
            String TIME = resElement.getFirstChild().getNodeValue();
            // Argument order differs from the other parsers: the battery text comes last and the
            // time third.
            mBattery = new MsgPush(DevID, DevName, TIME, devBattery);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mBattery;
    }

    /**
     * Parses an infrared (PIR) alarm push, with the same tags, checks and null-on-failure rule as
     * parseAntitheft; the result feeds both createIR overloads.
     */
    public static MsgPush parseIR(String xmlStr){
        DocumentBuilderFactory  factory = DocumentBuilderFactory.newInstance();
        MsgPush mIR = null;
        try {
            factory.setIgnoringElementContentWhitespace(true);
            disableExternalEntities(factory);
            InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(is);
            Element root = document.getDocumentElement();
            //----devName----
            NodeList statuslist = root.getElementsByTagName("devName");
            int size = statuslist.getLength();
            if(size != 1){
                return null;
            }
            //长度不是1就返回null
            Element resElement = (Element)statuslist.item(0);
            String DevName = resElement.getFirstChild().getNodeValue();
            //*****************************
            //
            //推送的消息里，汉字是gb2312编码，在这里统一转换一下
            //*****************************
            try {
                DevName= URLDecoder.decode(DevName, "gb2312");//设备名称为汉字 需要URLDecoder进行解码
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            //----devId----
            statuslist = root.getElementsByTagName("devId");
            size = statuslist.getLength();
            if(size != 1){
                return null;
            }
            resElement = (Element)statuslist.item(0);
            String DevID = resElement.getFirstChild().getNodeValue();
            //----devDID----
            statuslist = root.getElementsByTagName("devDID");
            size = statuslist.getLength();
            if(size != 1){
                return null;
            }
            resElement = (Element)statuslist.item(0);
            String DevDID = resElement.getFirstChild().getNodeValue();
            //----devType----
            statuslist = root.getElementsByTagName("devType");
            size = statuslist.getLength();
            if(size != 1){
                return null;
            }
            resElement = (Element)statuslist.item(0);
            String DevType = resElement.getFirstChild().getNodeValue();

            //----TIME----
            statuslist = root.getElementsByTagName("time");
            size = statuslist.getLength();
            if(size != 1){
                return null;
            }

            resElement = (Element)statuslist.item(0);
            String TIME = resElement.getFirstChild().getNodeValue();

            mIR = new MsgPush(DevID, DevDID, DevType, DevName, TIME, "");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return mIR;
    }

    /**
     * Posts a compat IR notification that opens the playback screen for the device, then starts
     * the picture fetch. It shares the rotating notification ID and sets notificationIDNow, so a
     * later createIR(MsgPush) cancels it.
     */
    private static void sendIRNotification(Context context, MsgPush msg) {
        Log.i("url","红外推送sendIRNotification()");
        String LockMessage = context.getString(R.string.push_ir)
                + msg.getDevName() + "\n";
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.notification_irsmall);
        // setLargeIcon is called again a few lines below with notification_ir; the later call is
        // the one that takes effect.
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),R.drawable.notification_large));
        builder.setTicker(context.getString(R.string.push_ir_msg)).setAutoCancel(true);

        notificationIDNowWhen = System.currentTimeMillis();
        builder.setWhen(notificationIDNowWhen);// 设置升序通知时间
        builder.setContentTitle(msg.getDevID());
        builder.setContentText(LockMessage)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.notification_ir));
        Intent intent = new Intent(context, WoanPlayActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("DEVID",msg.getDevID());
        intent.putExtra("did",msg.getDevDID());
        intent.putExtra("DEVNAME",msg.getDevName());
        intent.putExtra("flag", 0);
        intent.putExtra("isPlayActivityAtive", true);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification from this method shares
        // one PendingIntent, whose extras are replaced by those of the latest call.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        builder.setDefaults(Notification.DEFAULT_ALL);

        Notification nt = builder.build();// 构建通知
        // DEFAULT_ALL set above already contains DEFAULT_VIBRATE, so this OR leaves defaults
        // unchanged.
        nt.defaults |= Notification.DEFAULT_VIBRATE;// 添加振动提示
        // Rotation step: an ID below 104 goes up by one, and 104 wraps back to 100, so the posted
        // IDs are 101, 102, 103, 104, 100, and so on.
        if (notificationID < 100 + 4) {
            notificationID++;
        } else {
            notificationID = 100;
        }
        notificationIDNow = notificationID;
        builder.getNotification();
        mNotificationManager.notify(notificationID, nt);


        // The picture fetch starts only after the notification is up, so the alarm is shown even
        // when the P2P connection later fails.
        connectAndSaveImage(msg);
    }

    /**
     * Builds the IR alarm notification that opens the saved picture. On Android 8.0 (O) and later,
     * sound and vibration come from the "vistdoor" channel; below that they are set on the builder
     * and the notification. The title is the device ID plus the stored check code, and the text
     * uses the locally stored name when one exists. It rotates notificationID and records the
     * result in notificationIDNow, which createIR(MsgPush) cancels the next time round.
     */
    private static void sendIRNotificationAgain(final MsgPush msg) {
        Log.i("url","红外推送sendIRNotificationAgain()");
        // Both switches default to true when the user has never set them.
        boolean voiceNotice = MyApplication.getAppContext().getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND).getBoolean("voiceNotice", true);
        boolean vibrateNotice = MyApplication.getAppContext().getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND).getBoolean("vibrateNotice", true);

        NotificationManager mNotificationManager = (NotificationManager) MyApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;

        //构建一个渠道（是弹出浮窗还是仅出现在通知栏，能不能静音等）；一开始就要创建，但创建一次无法再修改。
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "vistdoor";
            String name="woan_doorbell";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // The channel is created on every call; after the first creation the platform keeps
            // the existing channel's sound and vibration, so only the values in force at that
            // first call take effect.
            NotificationChannel channel = new NotificationChannel(id, name, importance);
            //渠道属性设置
            //是否可以震动
            if (vibrateNotice) {
                channel.enableVibration(true);
            } else
                channel.enableVibration(false);

            //是否可以响铃
            if(voiceNotice){
                // Devices whose locale country is CN or TW get the ir_alarm_zh sound, and all
                // others get ir_alarm_en; the same rule is repeated for the pre-O path below.
                if (MyApplication.getAppContext().getResources().getConfiguration().locale.getCountry().equals("CN") || MyApplication.getAppContext().getResources().getConfiguration().locale.getCountry().equals("TW"))
                    channel.setSound(Uri.parse("android.resource://" + MyApplication.getAppContext().getPackageName() + "/" + R.raw.ir_alarm_zh), Notification.AUDIO_ATTRIBUTES_DEFAULT);
                else
                    channel.setSound(Uri.parse("android.resource://" + MyApplication.getAppContext().getPackageName() + "/" + R.raw.ir_alarm_en), Notification.AUDIO_ATTRIBUTES_DEFAULT);
            } else
                channel.setSound(null, Notification.AUDIO_ATTRIBUTES_DEFAULT);
            //提交渠道
            mNotificationManager.createNotificationChannel(channel);
        }

        //建立Builder
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            builder = new Notification.Builder(MyApplication.getAppContext(),"vistdoor");
        else
            builder = new Notification.Builder(MyApplication.getAppContext());
        builder.setSmallIcon(R.drawable.notification_irsmall);//Small Icon属性
        builder.setLargeIcon(BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(), R.drawable.notification_large));//Large Icon属性
        builder.setTicker(MyApplication.getAppContext().getString(R.string.push_ir_msg)).setAutoCancel(true);//通知首次出现在通知栏，带上升动画效果的

        notificationIDNowWhen = System.currentTimeMillis();
        builder.setWhen(notificationIDNowWhen);// 设置升序通知时间
        // Device.db is opened for each notification and closed right after the two lookups, so no
        // database handle is kept between alarms.
        DeviceListDatabaseHelper mDeviceListDatabaseHelper = new DeviceListDatabaseHelper(MyApplication.getAppContext(), "Device.db", null, 1);
        SQLiteDatabase dbWrite = mDeviceListDatabaseHelper.getWritableDatabase();// 创建或打开设备库Device.db
        DeviceListDatabaseManager mDeviceListDatabaseManager = new DeviceListDatabaseManager(dbWrite);
        String localName = mDeviceListDatabaseManager.queryLocal(msg.getDevID(), "localName");
        String check = mDeviceListDatabaseManager.queryLocal(msg.getDevID(), "checkCode");
        dbWrite.close();
        String message;
        // A null local name means the device has no stored "localName", and the name from the push
        // is shown instead.
        if (localName == null) {
            message = MyApplication.getAppContext().getString(R.string.push_ir) + msg.getDevName() + "\n";
        } else {
            message = MyApplication.getAppContext().getString(R.string.push_ir) + localName + "\n";
        }
        builder.setContentTitle(msg.getDevID() + check);//设置主标题Content Title属性
        builder.setContentText(message).setLargeIcon(BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(),
                R.drawable.notification_ir));//设置次标题Content Text属性

        // whoName holds whatever path the last saveIRImage call wrote, so when this runs from
        // createIR(MsgPush) it can refer to an image from an earlier alarm; the tap action is
        // attached only if that file exists, otherwise the notification has no content intent.
        if (whoName != null) {
            Log.i("url","红外推送-whoName= " + whoName);
            File file = new File(whoName);
            if (file.exists()) {
                Uri mUri = null;
                Intent intent = new Intent(Intent.ACTION_VIEW);//对照片做非修改操作，所以调用系统相册
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    // 临时添加一个读取Uri的权限
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // From Android 7.0 (N), a file URI cannot be handed to another app, so a
                    // content URI from FileProvider with the authority "<package>.fileProvider" is
                    // used along with a temporary read grant. getUriForFile throws if no provider
                    // with that authority covers the file.
                    intent.setDataAndType(FileProvider.getUriForFile(MyApplication.getAppContext(), MyApplication.getAppContext().getPackageName()+".fileProvider",file), "image/*");
                }else
                {
                    mUri = Uri.parse("file://" + file.getPath());
                    intent.setDataAndType(mUri, "image/*");
                }
                // Request code 0 with FLAG_UPDATE_CURRENT makes all these notifications share one
                // PendingIntent, so each one opens the most recently attached picture.
                PendingIntent pendingIntent = PendingIntent.getActivity(MyApplication.getAppContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(pendingIntent);//Intent信息,这个意图就是要展示刚才我们路径下的那张照片了。
            }

        }
        // Same five-ID rotation as the other senders; notificationIDNow then records the ID this
        // alarm will use.
        if (notificationID < 100 + 4) {
            notificationID++;
        } else {
            notificationID = 100;
        }
        notificationIDNow = notificationID;
        //requires VIBRATE permission，需在xml文件里添加权限。
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (!voiceNotice)
                builder.setSound(null);
            if (!vibrateNotice)
                builder.setVibrate(null);
            Notification nt = builder.build();// 构建通知
            // The sound is set on the built notification, replacing any sound the builder
            // supplied, so the locale-specific alarm sound is the one played.
            if (voiceNotice) {
                if (MyApplication.getAppContext().getResources().getConfiguration().locale.getCountry().equals("CN") || MyApplication.getAppContext().getResources().getConfiguration().locale.getCountry().equals("TW"))
                    nt.sound = Uri.parse("android.resource://" + MyApplication.getAppContext().getPackageName()+"/" + R.raw.ir_alarm_zh);
                else
                    nt.sound = Uri.parse("android.resource://" + MyApplication.getAppContext().getPackageName()+"/" + R.raw.ir_alarm_en);
            }
            builder.getNotification();
            mNotificationManager.notify(notificationIDNow, nt);
        } else {
            // On Android 8.0 and later the channel created above already carries the sound and
            // vibration settings.
            Notification nt = builder.build();// 构建通知
            mNotificationManager.notify(notificationIDNow, nt);
        }
    }

    /**
     * Posted when writing the alarm picture throws: the title names the device and the text is the
     * low-storage hint. It has no tap action. It advances notificationID but leaves
     * notificationIDNow alone, so createIR(MsgPush) does not cancel it.
     */
    private static void sendLessNotification(MsgPush msg) {
        Log.i("url","红外推送sendIRNotification()");
        String LockMessage = MyApplication.getAppContext().getString(R.string.push_ir)
                + msg.getDevName();
        NotificationManager mNotificationManager = (NotificationManager) MyApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(MyApplication.getAppContext());
        builder.setSmallIcon(R.drawable.notification_irsmall);
        builder.setLargeIcon(BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(),R.drawable.notification_large));
        builder.setTicker(MyApplication.getAppContext().getString(R.string.push_ir_msg)).setAutoCancel(true);

        builder.setWhen(System.currentTimeMillis());// 设置升序通知时间
        builder.setContentTitle(LockMessage);
        builder.setContentText(MyApplication.getAppContext().getString(R.string.dialog_storage_less_hint)).setLargeIcon(BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(),
                        R.drawable.notification_ir));
        builder.setDefaults(Notification.DEFAULT_ALL);

        Notification nt = builder.build();// 构建通知
        nt.defaults |= Notification.DEFAULT_VIBRATE;// 添加振动提示

        if (notificationID < 100 + 4) {
            notificationID++;
        } else {
            notificationID = 100;
        }
        builder.getNotification();
        mNotificationManager.notify(notificationID, nt);
    }

    private static void unregisterReceiver(Context context) {

        if (mReceiver != null) {
            // The receiver was registered on the application context, so it is removed from the
            // same context; the context argument plays no part.
            MyApplication.getAppContext().unregisterReceiver(mReceiver);//解绑广播的接收对象
            // Clearing the field makes a second call do nothing.
            mReceiver = null;
        }

    }

    /* 注册分享请求的接受/拒绝处理接收器 */
    private static void initReceiver(Context context) {
        // A new receiver replaces the reference in mReceiver and is registered on the application
        // context for the "accept" and "refuse" actions; it unregisters itself after the first of
        // either.
        mReceiver = new NotificationBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NotificationBroadcastReceiver.ACTION_ACCEPT_BUTTON);
        intentFilter.addAction(NotificationBroadcastReceiver.ACTION_REFUSE_BUTTON);
        MyApplication.getAppContext().registerReceiver(mReceiver, intentFilter);
    }

    /**
     * Starts a worker thread that initialises P2P, connects to the device's DID and asks for the
     * alarm picture. On a reply, the session passes to SaveImageThread, which receives the picture
     * and disconnects; without a reply the session is closed here. Failures are only logged, so no
     * notification results from a failed fetch.
     */
    public static void connectAndSaveImage(final MsgPush msg) {
        new Thread() {
            public void run() {
                SharedPreferences sp = MyApplication.getAppContext().getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
                String P2PString = sp.getString("initString", null);
                if (null != P2PString) {
                    // The stored init string replaces the static default for this and every later
                    // call in the process.
                    INITSTRING = P2PString;
                }
                int result = JNI.P2Pinit(INITSTRING);
                // P2Pinit results 0 and -2 are both treated as usable; any other value ends the
                // attempt with a log line only.
                if (0 == result || -2 == result) {
                    int session = JNI.P2Pconnect(msg.getDevDID(), 7);
                    Log.i("url","推送DevDID= " + msg.getDevDID());
                    // A negative session means the connection failed, and there is nothing to
                    // disconnect.
                    if (session < 0) {
                        Log.i("url","推送MSG_P2P_FAIL");
                    } else {
                        // 57: 请求图片
                        String receiveString = JNI.cmdFromP2P(session, 0X04, 57, "0", "0".length());
                        // A null reply means the picture request was not accepted, so the session
                        // is closed at once; a non-null reply of any content counts as success.
                        if (null != receiveString) {
                            SaveImageThread saveThread = new SaveImageThread("IR",msg);
                            // The session must be set before start(), because the thread reads it
                            // at the top of run().
                            saveThread.session = session;
                            saveThread.start();// 获取图片、保存图片、断开P2P的过程全放到一个线程里
                        } else {
                            JNI.P2PDisconnect(session);
                        }
                    }
                }else {
                    Log.i("url","推送MSG_P2P_FAIL");
                }
            }
        }.start();

    }

    /**
     * Saves the decoded alarm picture as <PATH_APP>/<devId>/ir/<yyyyMMdd>/<yyyy-MM-dd
     * HH_mm_ss>.png and then posts the alarm notification. If compress returns false, nothing is
     * posted. If any exception occurs, such as the file failing to open, the low-storage
     * notification is posted instead.
     */
    private static void saveIRImage(Bitmap bitmap,MsgPush msg) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss");
        Date curDate = new Date(System.currentTimeMillis());
        // Stored in the static field so the time text stays available after the method returns; it
        // becomes the file name below.
        when = formatter.format(curDate);

        String appDir = HomeActivity.PATH_APP + "/";
        String PATH_SNAP_PHONE = appDir + msg.getDevID() + "/";
        String irStr = PATH_SNAP_PHONE + "ir/";
        // A device ID containing ".." could resolve outside the app directory. For example, with
        // appDir "/base/app/" and devId "../x", the path canonicalises to "/base/x/ir", which does
        // not start with "/base/app/", so no file is written and no notification is posted.
        if (!isInsideDir(new File(appDir), new File(irStr))) {
            Log.i(TAG, "红外报警的路径无效 devId= " + msg.getDevID());
            return;
        }
        File file = new File(irStr);
        Log.i(TAG, "红外报警的路径irStr= " + irStr);
        // mkdirs creates every missing parent, so the device folder and the ir folder appear
        // together on the first alarm for a device.
        if (!file.exists()) {//判断指定文件是否存在
            file.mkdirs();//判断路径不存在则创建文件夹
        }
        SimpleDateFormat formatter2 = new SimpleDateFormat("yyyyMMdd");
        Date curDate2 = new Date(System.currentTimeMillis());
        String str = formatter2.format(curDate2);
        String ir_day = irStr + str + "/";
        File file1 = new File(ir_day);
        if (!file1.exists()) {
            file1.mkdirs();
        }

        // whoName is set before the write, so it names the attempted file even when writing fails.
        whoName = ir_day + when + ".png";
        Log.i(TAG, "红外报警图片的路径whoName= " + whoName);
        // 获取 FileOutputStream
        try (FileOutputStream out = new FileOutputStream(whoName)) {
            // 压缩保存到本地
            boolean isSuccess = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            // Bitmap.compress ignores the quality value for PNG because the format is lossless. A
            // true result means the whole image was written before the notification points to it.
            if (isSuccess) {
                sendIRNotificationAgain(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure to open or write the file is reported with the low-storage notification,
            // whatever the actual cause.
            sendLessNotification(msg);
        }
    }





    // 判断target是否位于base目录之下
    private static boolean isInsideDir(File base, File target) {
        try {
            // Canonical paths resolve ".." segments and symbolic links, so the comparison is made
            // on the real locations.
            String basePath = base.getCanonicalPath();
            // The trailing separator keeps a sibling with a longer name from passing: with base
            // "/base/app", the path "/base/app2/x" does not start with "/base/app/". It also means
            // a target equal to the base itself returns false.
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return target.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            // If either path cannot be resolved, the target is treated as outside the base.
            return false;
        }
    }

    // 判断服务是否开启服务
    public static boolean isServiceExisted(Context context, String className) {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

        // Integer.MAX_VALUE asks for every running service; the loop then keeps only entries with
        // this process's UID and the exact class name.
        List< ActivityManager.RunningServiceInfo> list = am.getRunningServices(Integer.MAX_VALUE);

        int myUid = android.os.Process.myUid();

        for (ActivityManager.RunningServiceInfo runningServiceInfo : list) {

            // The class name must match exactly, such as Foo.class.getName(); a simple name
            // without the package never matches.
            if(runningServiceInfo.uid == myUid && runningServiceInfo.service.getClassName().equals(className)){
                return true;

            }
        }
        return false;
    }


    /**
     * 判断某全路径的activity是否处于前台, 全路径用.class.getName()即可
     *
     * @param context
     * @param activityFullClassName
     * @return
     */
    public static boolean isForeground(Context context, String activityFullClassName) {
        // A null context or an empty class name returns false without asking ActivityManager.
        if (context != null && !TextUtils.isEmpty(activityFullClassName)) {
            boolean isForeground = false;

            ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            // Only the top task is examined, and only its top activity, so an activity further
            // down the stack returns false.
            List< ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
            if (list != null && list.size() > 0) {
                ComponentName cpn = list.get(0).topActivity;

                if (activityFullClassName.equals(cpn.getClassName())) {
                    isForeground = true;
                }
            }

            return isForeground;
        } else {
            return false;
        }
    }
    /**
     * Registers a push token with the server stored under "TMS_IP" and returns the reply string.
     * When no server address is stored, nothing is sent and "0" is returned. A missing "szImei"
     * falls back to MyUtils.getUniqueID for this call only, without storing the result.
     */
    public static String sendToken(Context context,String token, String type)
    {
        String value = "0";
        char cmd = 0x92;
        SharedPreferences sp = context.getSharedPreferences("sanzhonghuichuang", Context.MODE_MULTI_PROCESS);
        String url = sp.getString("TMS_IP", null);
        String szImei = sp.getString("szImei", null);
        if (szImei == null)
            szImei =  MyUtils.getUniqueID(context);
        if (url != null)
        {
            // tokenType is fixed to "VisitDoor" and appType comes from Config.apptype; the built
            // request uses the REQ/imei/token/type/tokenType/appType layout.
            String pushStr = getStringOfPush(szImei,token,type, "VisitDoor", Config.apptype);
            Log.i("url","sendToken type="+type);

            // The command code 0x92 selects the token request, and the payload length is given in
            // Java chars, which equals the byte count only while the text stays ASCII.
            value = JNI.getString(url, cmd, pushStr, pushStr.length());
            Log.i("url","sendTokenresult="+value);

        }
        return value;
    }
    /**
     * Fills the token-registration template with String.format, one %s per element, in the order
     * imei, token, type, tokenType, appType.
     */
    private static String getStringOfPush(String imei, String token, String pushType, String tokenType, String appType) {
        String format = "<?xml version=\"1.0\"?><REQ><imei>%s</imei><token>%s</token><type>%s</type><tokenType>%s</tokenType><appType>%s</appType></REQ>";
        return String.format(format, imei, token, pushType, tokenType, appType);
    }
    /**
     * Builds the share reply sent by NotificationBroadcastReceiver, where result is "0" for accept
     * and "1" for refuse; appType always comes from Config.apptype.
     */
    public static String getStrOfShare(String userId, String askAccount, String devId, String result) {
        String format = "<?xml version=\"1.0\"?><REQ><userId>%s</userId><askAccount>%s</askAccount><devId>%s</devId><result>%s</result><appType>%s</appType></REQ>";
        return String.format(format, userId, askAccount, devId, result, Config.apptype);
    }
    /**
     * Receives the alarm picture over an already connected P2P session, closes that session,
     * decodes the bytes and hands IR pictures to saveIRImage. The session field must be set before
     * start().
     */
    private static class SaveImageThread extends Thread {

        /**
         * Owned by this thread once started: run() always disconnects it right after the receive,
         * whatever the outcome.
         */
        private int session;
        /**
         * Picture type tag; only the value "IR" leads to saving and notifying.
         */
        private String flag;//图片类型
        private MsgPush msg;

        public SaveImageThread(String flag, MsgPush msg) {
            super();
            this.flag = flag;
            this.msg = msg;
        }

        private ByteBuffer byteBuf;
        private RectF rectF;
        private Canvas canvas;

        public void run() {
            // A direct buffer of 640 * 480 * 2 = 614,400 bytes is handed to the native receive
            // call, which fills it and returns the number of bytes written.
            byteBuf = ByteBuffer.allocateDirect(BMP_HD_WIDTH * BMP_HD_HEIGHT * 2);
            int size = JNI.recvPicFromP2P(session, 0x06, byteBuf);
            // The session is closed before decoding, so the connection is released even if
            // decoding or saving fails later.
            JNI.P2PDisconnect(session);//P2P断开连接
            // A size of zero or less means no picture arrived; the thread ends without any
            // notification.
            if (size>0){
                byte[] data=new byte[size];
                byteBuf.get(data, 0, size);
                // decodeByteArray returns null for bytes that are not a supported image, and then
                // nothing is saved.
                Bitmap Whobitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (Whobitmap != null) {
                    Log.i("url","flag= " + flag);
                    if (flag.equals("IR")) {
                        saveIRImage(Whobitmap,msg);

                    }
                }

                if (Whobitmap != null) {
                    // Recycling is done only after saveIRImage has returned, because compress in
                    // that method has already written the pixels to the file by then.
                    Whobitmap.recycle();
                }
            }
        }
    }


    /**
     * Handles the share-request buttons: on "accept" or "refuse" it sends result "0" or "1" for
     * the device in the "msg" extra on a worker thread, then unregisters itself and cancels
     * notification ID 0.
     */
    static class NotificationBroadcastReceiver extends BroadcastReceiver {

        public static final String ACTION_ACCEPT_BUTTON = "accept";
        public static final String ACTION_REFUSE_BUTTON = "refuse";

        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            // The extra must be a MsgPush from parseShare, whose account field is the requesting
            // account and whose devId is the shared device.
            final MsgPush msg = (MsgPush) intent.getSerializableExtra("msg");

            if (action.equals(ACTION_ACCEPT_BUTTON)) {
                new Thread() {
                    public void run() {
                        SharedPreferences sp = context.getSharedPreferences("sanzhonghuichuang", Context.MODE_MULTI_PROCESS);
                        String USER_ID = sp.getString("USER_ID", null);
                        String tms_ip = context.getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND).getString("TMS_IP", null);
                        // Without a stored USER_ID nothing is sent, but the receiver is still
                        // unregistered and the notification still cancelled.
                        if (USER_ID != null) {
                            System.out.println("USER_ID:" + USER_ID);
                            String xmlstr = getStrOfShare(USER_ID, msg.getAccount(), msg.getDevID(), "0");
                            System.out.println(xmlstr);
                            Log.i("url","确认分享者的请求分享 = " + xmlstr);
                            // 0x8D is the command code passed with share replies; the reply string
                            // from the server is not checked.
                            char command = 0x8D;
                            String result = JNI.getString(tms_ip, command, xmlstr, xmlstr.length());
                        }
                    }
                }.start();

                // The receiver is unregistered as soon as the thread starts, so only the first
                // button press is handled, even before the request has been sent.
                unregisterReceiver(context);
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The share notification uses the fixed ID 0, outside the rotating 100–104 range,
                // so cancelling it does not affect alarm notifications.
                notificationManager.cancel(0);
            } else if (action.equals(ACTION_REFUSE_BUTTON)) {
                new Thread() {
                    public void run() {
                        SharedPreferences sp = context.getSharedPreferences("sanzhonghuichuang", Context.MODE_MULTI_PROCESS);
                        String USER_ID = sp.getString("USER_ID", null);
                        if (USER_ID != null) {
                            String tms_ip = context.getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND).getString("TMS_IP", null);
                            System.out.println("USER_ID:" + USER_ID);
                            // Same request as the accept branch except for the result "1", which
                            // marks the share as refused.
                            String xmlstr = getStrOfShare(USER_ID, msg.getAccount(), msg.getDevID(), "1");
                            System.out.println(xmlstr);
                            Log.i("url","发送分享结果= " + xmlstr);
                            char command = 0x8D;
                            String result = JNI.getString(tms_ip, command, xmlstr, xmlstr.length());
                        }
                    }
                }.start();
                // As with accept, the receiver is removed right away, so any later button press
                // finds no registered receiver.
                unregisterReceiver(context);
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(0);
            }
        }
    }


}
