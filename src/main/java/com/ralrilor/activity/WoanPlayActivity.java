/*
 * Drives one door-device session: it connects through the JNI P2P calls, draws frames with
 * MyRender, plays and sends audio, and offers snapshots, recording, gate unlocking and a settings
 * screen. onCreate starts one of two paths. The ringing path uses InitPlayThread, a ringtone,
 * vibration and a 45 s pick countdown. With isMonitor, an occupancy check runs first and then
 * MonitorInitPlayThread. Worker threads reach the device only through the synchronized sendCmd and
 * report back by posting MSG_ codes to handler, which makes the view changes. Session, the is-
 * flags and the parsed device state are shared across these threads. Teardown goes through deinit,
 * which onDestroy skips when isDeInitPlay shows it already ran.
 */
package com.ralrilor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrilor.application.Aout;
import com.ralrilor.application.Config;
import com.ralrilor.application.JNI;
import com.ralrilor.application.MyApplication;
import com.ralrilor.application.WoanDevice;
import com.ralrilor.bean.Refuse;
import com.ralrilor.component.CheckOfflineReceiver;
import com.ralrilor.component.Net_Service;
import com.ralrilor.db.DeviceListDatabaseHelper;
import com.ralrilor.util.ToastUtil;
import com.ralrilor.widget.LoadingDialog;
import com.ralrilor.widget.SlideToPickView;
import com.ralrilor.widget.SlideView;
import com.solmezo.ralrilor.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The activity also acts as the click listener for its controls and as the proximity-sensor
 * listener used while audio is routed to the earpiece.
 */
@SuppressLint("NewApi")
public class WoanPlayActivity extends Activity implements OnClickListener, SensorEventListener {
    /**
     * Screen modes passed to snap and record: WELCOME is the ringing layout shown before the slide
     * to answer, PLAY the talk layout shown after it.
     */
    private static int WELCOME = 0;
    private static int PLAY = 1;

    /**
     * Static, so the mode last chosen by snap is shared by every instance; the snapshot result
     * cases read it to decide which snap control to make clickable again.
     */
    private static int SNAP_TYPE = WELCOME;

    private AnimationDrawable anim;

    /**
     * Message codes for handler. Workers, timers and frame callbacks post these so view changes
     * run on the UI thread. Extra data travels in arg1 for MSG_BATTERY_CHANGE and
     * MSG_SHOW_UPDATE_RESULT, and in obj for MSG_CHANGE_SPEAKER.
     */
    private static final int MSG_P2P_FAIL = 0x02;
    private static final int MSG_SNAP_SUCCESS = 0x03;
    private static final int MSG_RECV_SUCCESS = 0x04;
    private static final int MSG_RECORD_FAIL = 0x05;
    private static final int MSG_RECORD_SUCCESS = 0x06;
    private static final int MSG_LOCK = 0x07;
    private static final int MSG_LOGIN_FAIL = 0x08;
    private static final int MSG_HIDE_LAYOUT = 0x0D;
    private static final int MSG_SHOW_LAYOUT = 0x0C;
    private static final int MSG_BATTERY_CHANGE = 0x0E;
    private static final int MSG_BATTERY_NOTE = 0x0F;
    private static final int MSG_AUDIO_PLAY = 0x10;
    private static final int MSG_AUDIO_STOP = 0x11;
    private static final int MSG_LOADING_OK = 0x12;
    private static final int MSG_RECORD_SUCCESS_PLAY = 0x18;
    private static final int MSG_WELCOME_HUNGUP = 0x19;
    private static final int MSG_WELCOME_PICKED = 0x1a;
    private static final int MSG_HEAR = 0x1b;
    private static final int MSG_NOT_HEAR = 0x1c;
    private static final int MSG_UNLOCK_SUCCESS = 0x1d;
    private static final int MSG_UNLOCK_FAILED = 0x1e;
    private static final int MSG_REFRESH_LOCKNUM = 0x1f;
    private static final int MSG_INIT_BACKCOUNT = 0x20;
    private static final int MSG_SNAP_FAILED = 0x21;
    private static final int MSG_TFCARD = 0x22;
    private static final int MSG_REFRESH_ERR = 0x23;
    private static final int MSG_SET_DEVICE_NAME = 0x25;
    private static final int MSG_AUDIO_ERR = 0x26;
    private static final int MSG_SOMEBODY_WATCH = 0x27;
    private static final int MSG_DEVICE_OFFLINE = 0x28;
    private static final int MSG_NOT_WIFI = 0x29;
    private static final int MSG_RECORD_FAILED = 0x2A;
    private static final int MSG_DISMISS_ANIM = 0x2B;
    private static final int MSG_NET_ERR = 0x2C;
    private static final int MSG_DEVICE_PWD_ERR = 0x2D;
    private static final int MSG_INIT_PLAY_VIEW = 0x2E;
    private static final int MSG_CHANGE_LOCK_NUM = 0x2F;
    private static final int MSG_SHOW_UPDATE_RESULT = 0x30;
    private static final int MSG_DEVICE_OFFLINE_SHUT = 0x31;
    private static final int MSG_FINISH_TOP_LEFT = 0x32;
    private static final int MSG_FINISH_DECLINE = 0x33;
    private static final int MSG_CHANGE_SPEAKER = 0x34;
    private static final int MSG_DISMISS_MENU = 0x35;
    private static final int MSG_SHOW_MENU = 0x36;

    private RelativeLayout mRelativeLayout;

    private LinearLayout linearLayout_video;
    private TextView device_name;
    private TextView title;

    private RelativeLayout relativeLayout_play;
    private RelativeLayout relativeLayout_wlecome;

    private ImageView welcome_record;
    private ImageView welcome_snap;
    private ImageView play_record;
    private ImageView play_snap;
    private ImageView play_hear;
    private ImageView play_voice;
    private ImageView btnAudio;// 静音按钮

    private View play_snap_linearlayout;
    private View play_record_linearlayout;
    private View play_hear_linearlayout;
    private View play_voice_linearlayout;

    private ImageView surface_bg;
    private Chronometer tv_timer;
    private ImageView battery0;
    private TextView speedView;// 网速显示
    private ImageView tfCardView;

    private ImageView gateAnim;

    private ImageView btn_setting;

    private SlideToPickView slideToPickView = null;// 滑动到右边接听view

    private SlideView slideView_speak = null;

    private SlideView single_gate = null;
    private SlideView big_gate = null;
    private SlideView small_gate = null;
    private LinearLayout ll_back;

    /**
     * Static helper built by the loading thread in initDevice; it opens Device.db, whose
     * DeviceList table fills Config.woanDeviceList.
     */
    public static DeviceListDatabaseHelper dbHelper;

    private Aout mAout = null;
    /**
     * Index of this device in Config.woanDeviceList, set by MSG_SET_DEVICE_NAME. It stays -1 until
     * a row with ID equal to DEVID is found, and the admin-password checks test position >= 0
     * before indexing.
     */
    private int position = -1;
    private int BMP_HD_WIDTH = 640;
    private int BMP_HD_HEIGHT = 480;

    private AudioManager audioManager;

    /**
     * Session handle from JNI.P2Pconnect; -1 means no session. The connect threads assign it and
     * sendCmd reads it at call time, so a command issued before a connect completes goes out with
     * -1.
     */
    private int Session = -1;

    /**
     * Device state parsed from the 0x49 reply in initGetInfos or parseXml; these defaults stay
     * until a reply arrives. lockNum "0" to "3" selects the gate layout, tfCard "1" shows the card
     * icon, and connectSSID is only forwarded to the settings screen.
     */
    private String lockNum = "0";
    private String battery = "100";
    private String tfCard = "-1";
    private String connectSSID = "-1";

    /**
     * Checker threads started after a successful connect. deinit stops checkP2P through its
     * isRunning field and joins it.
     */
    private CheckP2PSessionThread checkP2P = null;
    private CheckisPickedThread checkPick = null;
    /**
     * isStartAudio guards JNI.AudioStart so that the connect threads and the answer handler start
     * audio once per session; deinit and reConnectP2P clear it after JNI.AudioStop. isSetting
     * keeps onPause and onStop from exiting while the settings screen is open.
     */
    public boolean isStartAudio = false;
    public boolean isSetting = false;
    /**
     * isRecord holds from a successful JNI.startRecord to the next stop. isHear mirrors the last
     * confirmed 0x29/0x30 toggle. isEnterSpeak is set once the talk layout appears and decides
     * which countdowns are paused and resumed around the settings screen.
     */
    private boolean isRecord = false;
    private boolean isHear = true;
    private boolean isEnterSpeak = false;
    // 免提/手动的标志位
    private boolean isSpeakOn = true;
    /**
     * Set when the talk layout is shown or settings opens; MSG_FINISH_DECLINE posts the
     * missed-call notification only while this is still false and the countdown ran out.
     */
    private boolean isPicked = false;

    /**
     * Default argument for JNI.P2Pinit; onCreate replaces it with the initString preference when
     * one is stored.
     */
    private String INITSTRING = "EFGBFFBJKDJAGMJDEGGAFCENHBNLHMNAHAFKBFCHABJGLILGDKAGCEPMGDLBIBLGADNJKKDHOMNMBJCNJNMJ";

    /**
     * Filled by initPath from HomeActivity.PATH_APP and DEVID. PATH_CAPTURE_PHONE and
     * PATH_VIDEO_PHONE end in a per-day folder and a trailing slash, so file names are appended
     * directly.
     */
    private String PATH_SNAP_PHONE = ""; // 对应存放路径
    private String PATH_CAPTURE_PHONE = ""; // 对应存放路径
    private String PATH_VIDEO_PHONE = ""; // 对应存放路径

    /**
     * Read from the launching intent; onCreate stops setup when DID, DEVNAME or DEVID is null.
     * DEVID prefixes TW, AU and MLWADP choose the audio start mode, and NR hides the battery and
     * card icons. TIME is stored by insert when the call is answered.
     */
    private String DID = "";
    private String DEVNAME = "";
    private String DEVID = "";
    private String TIME = "";

    /**
     * One reusable waiting dialog. Each handler case that ends a wait dismisses it and sets it to
     * null, so the next showLoading builds a fresh one with the new text.
     */
    private LoadingDialog loadingDlg = null;
    private MediaPlayer mp_wel = null;

    public boolean isStopWifi = false;
    public boolean isStoped = false;

    private String TAG = "PlayActivity";

    /**
     * Counts back presses. The first shows a toast and schedules MSG_INIT_BACKCOUNT after 3 s, so
     * only a second press inside that window exits the application.
     */
    private int backCount = 0;
    /**
     * Set by MyCountDownTimer.onFinish so that MSG_FINISH_DECLINE can tell a timeout hang-up from
     * one made by the user.
     */
    private boolean isTimeOver = false;

    /**
     * countDownPick limits the ringing layout (45 s from onCreate). countDownPlay limits the talk
     * layout (101 s). countDownDismiss hides the menus 5 s after the last interaction. deinit and
     * MSG_DEVICE_OFFLINE cancel all three.
     */
    private MyCountDownTimer countDownPick = null;
    private MyCountDownTimer countDownPlay = null;
    private TextView countDownText = null;
    private DismissCountDownTimer countDownDismiss = null;

    /**
     * Leaves the session from the title bar. With newer firmware known, updateDialog runs first
     * and its cancel button takes this same exit. Otherwise deInitPlay runs on a worker thread
     * while a delayed MSG_FINISH_TOP_LEFT after 4 s closes the screen even if teardown has not
     * returned. Whichever message arrives first finishes the activity.
     */
    public void goBack(View view) {
        // Read only by onDestroy, which logs when it is false.
        isGoBackHome = true;
        if (hadNewVersion) {
            updateDialog(MSG_FINISH_TOP_LEFT);
        } else {
            showLoading(getString(R.string.play_exiting));
            handler.sendEmptyMessageDelayed(MSG_FINISH_TOP_LEFT, 4000);
            new Thread() {
                public void run() {
                    deInitPlay();
                    handler.sendEmptyMessage(MSG_FINISH_TOP_LEFT);
                }
            }.start();
        }
    }

    /**
     * Shutter-sound player, created on the first successful snapshot and reused afterwards.
     */
    private MediaPlayer mp = null;

    /**
     * oldVersion is the raw 0x35 reply and newVersion the latest version from the update server.
     * firmVersion and VersionString are cut from the third underscore-separated field of
     * oldVersion. firmVersion is compared as a string with fixed build numbers to choose command
     * formats.
     */
    private String oldVersion;
    private String newVersion;
    private String VersionString = "";
    private String firmVersion = "";
    private int pixelW;
    private int pixelH;
    /**
     * sendNewCmd is set when firmVersion sorts after "170331", sendNewBuff when it sorts after
     * "170511". Both are forwarded to the settings screen. sendNewBuff also makes initGetInfos
     * send 0x49 with "2" and accept an XML reply.
     */
    private boolean sendNewBuff = false;
    private boolean sendNewCmd = false;
    private boolean isPermission = false;

    /**
     * Proximity sensor and PROXIMITY_SCREEN_OFF wake lock, used while audio goes to the earpiece
     * so the screen goes dark near the ear. isSensorRegistered records whether the listener is on,
     * so registration and removal are not repeated.
     */
    private SensorManager mManager = null;
    private PowerManager localPowerManager = null;
    private WakeLock localWakeLock = null;
    boolean isSensorRegistered = false;
    /**
     * isPick turns true when the user slides to answer. It ends CheckisPickedThread's loop and
     * enables the exit test in onPause and onStop.
     */
    private boolean isPick = false;

    boolean isSmallGate = false;// 单门时是否为侧面小门
    boolean isOpenSmallGate = false;// 打开的是否是侧面小门
    boolean isFromMonitor = false;// 标识是否是从监控界面进入
    boolean isAppOnForeground = false;// 通过通知传过来的参数判断app是否在前台运行
    boolean isBackFromUser = false;// 从监控界面返回监控列表
    boolean isDeInitPlay = false;// 是否已经执行了退出程序
    boolean isGoBackHome = false;// 是否是从播放界面左上角返回;
    // 对讲界面是否还处于活动状态
    boolean isPlayActivityActive = false;// 当前activity状态,在onStop方法中使用

    /**
     * Accepts one frame buffer. The bDisplayFinished gate drops incoming frames while the previous
     * one is still queued for drawing, so one frame at most waits on mHandler. The buffer is kept
     * by reference in videodata until MyRender.writeSample reads it. The first accepted frame
     * posts MSG_RECV_SUCCESS, which enables the controls. Only frames with h264Data 1 update the
     * size, serve a snapshot and are drawn; others only reopen the gate.
     */
    private void VideoData(String did,byte[] videobuf,
			int h264Data, int len, int width,
			int height, int time, int frame, int canseek) {
            Log.i("url", "url:" + bDisplayFinished);
            if (bDisplayFinished){
                    Log.i("url", "width:" + width);
                    Log.i("url", "height:" + height);
                    bDisplayFinished = false;
                    videodata = videobuf;
                    videoDataLen = len;
                    if (!beRecvFrame){
                            beRecvFrame = true;
                            handler.sendMessage(handler.obtainMessage(MSG_RECV_SUCCESS));
                    }
                    Message msg = new Message();
                    // what 1 asks mHandler to draw; what 2 only resets bDisplayFinished there.
                    if (h264Data == 1){
                            nVideoWidth = width;
                            nVideoHeight = height;
                            // A snapshot requested by snap or record is served by the next
                            // drawable frame. The frame is converted to RGB565 at two bytes per
                            // pixel, so a 640 x 480 frame needs 614400 bytes, then copied into a
                            // bitmap of the same size for savePhotoImage.
                            if(isTakepic){
                                    isTakepic = false;
                                    byte[] rgb = new byte[width * height * 2];
                                    JNI.YUV4202RGB565(videobuf,rgb,width, height); // 截图
                                    ByteBuffer buffer = ByteBuffer.wrap(rgb);
                                    Bitmap mBmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                                    mBmp.copyPixelsFromBuffer(buffer); // 把数据写入图片中
                                    savePhotoImage(mBmp);
                            }
                            msg.what = 1;
                    }else{
                            msg.what = 2;
                    }
                    mHandler.sendMessage(msg);
            }
	}
    /**
     * Frame hand-off between VideoData and mHandler. videodata, the size fields and
     * bDisplayFinished are written where frames arrive and read on the UI thread. beRecvFrame is
     * never cleared, so MSG_RECV_SUCCESS fires once per activity. isTakepic marks one pending
     * snapshot.
     */
    private GLSurfaceView surfaceView = null;
	private MyRender myRender = null;
	private byte[] videodata = null;
	private int videoDataLen = 0;
	private int nVideoWidth = 0;
	private int nVideoHeight = 0;
	private boolean bDisplayFinished = true; 
	private boolean beRecvFrame = false;
	private boolean isTakepic = false;
	
	
    /**
     * Created during field initialization on the UI thread, so its messages run there. Case 1
     * hands the latest frame to the renderer and reopens the gate only when a renderer exists.
     * Other codes only reopen the gate so VideoData accepts the next frame.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
        	switch (msg.what) {
			case 1:
				if (myRender != null) {
					myRender.writeSample(videodata, nVideoWidth, nVideoHeight);
					bDisplayFinished = true;
				}
				break;
			default:
				bDisplayFinished = true;
				break;
			}
        }

    };
    /**
     * capture asks savePhotoImage to write a PNG. videoCapture is set when a recording starts and
     * makes savePhotoImage clear both flags without writing. PATH_VIDEO_TEMP holds the recording
     * path without its .avi suffix.
     */
    private boolean capture = false;
    private boolean videoCapture = false;
    String PATH_VIDEO_TEMP=null;

    /**
     * Main dispatcher. Each case reacts to one MSG_ code on the UI thread; worker threads, timers
     * and frame callbacks post here instead of touching views themselves.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            	// Stops the auto-hide timer and hides both menu bars; any exception is swallowed.
            	case MSG_DISMISS_MENU:
            		try {
            			if (countDownDismiss != null) {
                			countDownDismiss.cancel();
                		}
            			findViewById(R.id.play_top_menu).setVisibility(View.INVISIBLE);
                        findViewById(R.id.play_bottom_menu).setVisibility(View.INVISIBLE);
					} catch (Exception e) {
					}
            		
            		break;
            	// Shows both menus and restarts the 5 s auto-hide timer, whose onFinish posts
            	// MSG_DISMISS_MENU.
            	case MSG_SHOW_MENU:
            		try {
            			if (countDownDismiss == null) {
            				countDownDismiss = new DismissCountDownTimer(5 * 1000, 5 * 1000);
            			}
            			countDownDismiss.start();
                		findViewById(R.id.play_top_menu).setVisibility(View.VISIBLE);
                        findViewById(R.id.play_bottom_menu).setVisibility(View.VISIBLE);
					} catch (Exception e) {
					}
                		
                break;
                // obj is the Boolean passed by setSpeakerphoneOn. True selects the loudspeaker:
                // the speak slider is enabled and the proximity listener and its wake lock are
                // dropped. False selects the earpiece: the proximity listener is registered, then
                // the slider is locked. Both branches re-enable the speaker control disabled by
                // the click and close the waiting dialog.
                case MSG_CHANGE_SPEAKER:
                    if ((Boolean) msg.obj) {
                        if (slideView_speak != null) {
                            slideView_speak.setNoMove(false);
                        }
                        if (play_voice != null) {
                            play_voice.setImageResource(R.drawable.talking_mic_press);
                        }
                        // 打开免提
                        stopSpeak();
                        // WakeLock.release throws when the lock is not held, hence the try around
                        // it.
                        if (isSensorRegistered && mManager != null) {
                            try {
                                if (localWakeLock != null) {// 释放锁
                                    localWakeLock.release();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            mManager.unregisterListener(WoanPlayActivity.this);
                            isSensorRegistered = false;
                        }
                    } else {
                        if (!isSensorRegistered && mManager != null) {
                            // 开启距离感应
                            mManager.registerListener(WoanPlayActivity.this,
                                    mManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
                                    SensorManager.SENSOR_DELAY_NORMAL);
                            isSensorRegistered = true;
                        }
                        if (slideView_speak != null) {
                            slideView_speak.setNoMove(true);
                        }
                        if (play_voice != null) {
                            play_voice.setImageResource(R.drawable.talking_mic_normal);
                        }
                        // 关闭免提
                        startSpeak();
                    }
                    if (play_voice_linearlayout != null) play_voice_linearlayout.setClickable(true);
                    if (loadingDlg != null) {
                        loadingDlg.dismiss();
                        loadingDlg = null;
                    }
                    break;
                // End of the hang-up path, reached from the worker thread after deInitPlay or from
                // the 4 s fallback. It stops ringing and vibration and posts a notification only
                // for a call that timed out without being answered.
                case MSG_FINISH_DECLINE:
                    if (loadingDlg != null) {
                        loadingDlg.dismiss();
                        loadingDlg = null;
                    }
                    if (mp_wel != null) {
                        mp_wel.stop();
                        mp_wel.release();
                        mp_wel = null;
                    }
                    if (vibrator != null) {
                        vibrator.cancel();
                        vibrator = null;
                    }
                    if (!isPicked && isTimeOver) {
                        noticeNewPush();
                    }
                    finish();
                    break;
                // End of the title-bar exit. isBackFromUser disables the exit test in onPause and
                // onStop and the custom transition in finish. When the launch extra
                // isAppOnForeground was false, HomeActivity is started with
                // FLAG_ACTIVITY_CLEAR_TOP before finishing.
                case MSG_FINISH_TOP_LEFT:
                    if (loadingDlg != null) {
                        loadingDlg.dismiss();
                        loadingDlg = null;
                    }
                    isBackFromUser = true;
                    if (!isAppOnForeground) {
                        // 直接回到首页
                        Intent intent = new Intent();
                        intent.setClass(WoanPlayActivity.this, HomeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                    finish();
                    break;
                // Posted 1.5 s after finishHint or by the OK button of monitorfinishHint. Outside
                // monitor mode the application exits through MyApplication; in monitor mode
                // HomeActivity is brought up instead. Nothing happens once the activity is already
                // finishing.
                case MSG_DEVICE_OFFLINE_SHUT:
                    isPlayActivityActive = false;
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    if (!isFinishing()) {
                        if (mDialog != null) {
                            mDialog.dismiss();
                            mDialog = null;
                        }
                        if (!isFromMonitor) {
                            MyApplication.getInstance().exit();
                        } else {
                            // 监控过程中设备断开
                            Intent intent = new Intent();
                            intent.setClass(WoanPlayActivity.this, HomeActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        }
                    }
                    break;
                // updateResult "1" means the 0x34 reply reported success; any other non-empty
                // reply shows failure. arg1 carries the type given to updateDialog. A value of 1
                // finishes like the title-bar exit. Any other value stops ringing and vibration,
                // then exits the application.
                case MSG_SHOW_UPDATE_RESULT:
                    if (loadingDlg != null) {
                        loadingDlg.dismiss();
                        loadingDlg = null;
                    }
                    if (updateResult != null && !TextUtils.isEmpty(updateResult)) {
                        if (updateResult.equals("1")) {
                            Toast.makeText(WoanPlayActivity.this,
                                    R.string.update_success, Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            Toast.makeText(WoanPlayActivity.this, R.string.update_fail,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                    if (msg.arg1 == 1) {
                        isBackFromUser = true;
                        if (!isAppOnForeground) {
                            Intent intent = new Intent();
                            intent.setClass(WoanPlayActivity.this, HomeActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                        finish();
                    } else {
                        if (mp_wel != null) {
                            mp_wel.stop();
                            mp_wel.release();
                            mp_wel = null;
                        }
                        if (vibrator != null) {
                            vibrator.cancel();
                            vibrator = null;
                        }
                        MyApplication.getInstance().exit();
                    }
                    break;
                // Applies lockNum after initialization and marks the screen active. "0" shows the
                // no-gate panel. "1" shows one slider with type 5 and isSmallGate false, "2" shows
                // it with type 4 and isSmallGate true. "3" shows the two-slider panel, and any
                // other value leaves the layout unchanged. MSG_REFRESH_LOCKNUM repeats this
                // without touching isPlayActivityActive.
                case MSG_CHANGE_LOCK_NUM:
                    isPlayActivityActive = true;
                    if (lockNum != null) {
                        if (lockNum.equals("0")) {
                            findViewById(R.id.linearlayout_have_gate).setVisibility(
                                    View.GONE);
                            findViewById(R.id.linearlayout_no_gate).setVisibility(
                                    View.VISIBLE);
                        } else if (lockNum.equals("1")) {
                            isSmallGate = false;
                            single_gate.setType(5);
                            findViewById(R.id.linearlayout_have_gate).setVisibility(
                                    View.VISIBLE);
                            findViewById(R.id.linearlayout_no_gate).setVisibility(
                                    View.GONE);
                            findViewById(R.id.LinearLayout_single_gate)
                                    .setVisibility(View.VISIBLE);
                            findViewById(R.id.LinearLayout_two_gate).setVisibility(
                                    View.GONE);
                        } else if (lockNum.equals("2")) {
                            isSmallGate = true;
                            single_gate.setType(4);
                            findViewById(R.id.linearlayout_have_gate).setVisibility(
                                    View.VISIBLE);
                            findViewById(R.id.linearlayout_no_gate).setVisibility(
                                    View.GONE);
                            findViewById(R.id.LinearLayout_single_gate)
                                    .setVisibility(View.VISIBLE);
                            findViewById(R.id.LinearLayout_two_gate).setVisibility(
                                    View.GONE);
                        } else if (lockNum.equals("3")) {
                            findViewById(R.id.linearlayout_have_gate).setVisibility(
                                    View.VISIBLE);
                            findViewById(R.id.linearlayout_no_gate).setVisibility(
                                    View.GONE);
                            findViewById(R.id.LinearLayout_single_gate)
                                    .setVisibility(View.GONE);
                            findViewById(R.id.LinearLayout_two_gate).setVisibility(
                                    View.VISIBLE);
                        }
                    }
                    break;
                // Closes the waiting dialog and hands the key_err text to finishHint, which closes
                // the screen after 1.5 s.
                case MSG_DEVICE_PWD_ERR:
                    if (loadingDlg != null) {
                        loadingDlg.dismiss();
                        loadingDlg = null;
                    }
                    finishHint(getString(R.string.key_err));
                    break;
                // A network error only closes the waiting dialog; the session stays as it is.
                case MSG_NET_ERR:
                    if (loadingDlg != null) {
                        loadingDlg.dismiss();
                        loadingDlg = null;
                    }
                    break;
                // Posted 1.2 s after MSG_UNLOCK_SUCCESS. It stops the gate animation if it is
                // still running and hides its panel. A background that is not an AnimationDrawable
                // is logged and the panel is hidden anyway.
                case MSG_DISMISS_ANIM:
                    try {
                        anim = (AnimationDrawable) gateAnim.getBackground();
                        if (anim.isRunning()) {
                            anim.stop();
                        }
                    } catch (ClassCastException e) {
                        e.printStackTrace();
                    }
                    findViewById(R.id.linearLayout_anim_gate).setVisibility(View.GONE);
                    break;
                case MSG_RECORD_FAILED:
                    Log.i("url", "MSG_RECORD_FAILED");
                    break;
                // A dialog is shown only when this activity is the top activity of the running
                // task. Otherwise it broadcasts CHECK_OFFLINE with type 2 to the
                // CheckOfflineReceiver registered in onCreate. In both cases the three countdowns
                // and the vibration stop, so no hang-up or menu message follows.
                case MSG_DEVICE_OFFLINE:
                    if (isForeground(getApplicationContext(), WoanPlayActivity.class.getName())) {
                        Log.i("url", "在当前界面弹出提示框");
                        if (isFromMonitor) {
                            monitorfinishHint();
                        } else {
                            finishHint(getString(R.string.check_device_offline));
                        }
                    } else {
                        Intent intent = new Intent("com.ralrilor.broadcast.CHECK_OFFLINE");
                        intent.putExtra("type", 2);
                        sendBroadcast(intent);
                    }
                    if (countDownPlay != null) {
                        countDownPlay.cancel();
                        countDownPlay = null;
                    }
                    if (countDownPick != null) {
                        countDownPick.cancel();
                        countDownPick = null;
                    }
                    if (countDownDismiss != null) {
                        countDownDismiss.cancel();
                        countDownDismiss = null;
                    }
                    if (vibrator != null) {
                        vibrator.cancel();
                        vibrator = null;
                    }
                    break;
                // Posted by the connect threads when the active network is not Wi-Fi; connecting
                // continues while the hint is shown.
                case MSG_NOT_WIFI:
                    netHint();
                    break;
                // Reached from the 0x61 and 0x68 busy checks and from checkPicked returning 1;
                // finishHint then closes the screen after 1.5 s.
                case MSG_SOMEBODY_WATCH:
                    finishHint(getString(R.string.somebody_watch));
                    break;
                // DEVID values starting with NR never show the card icon. tfCard "1" shows the red
                // icon; any other non-null value hides it.
                case MSG_TFCARD:
                    if (!DEVID.startsWith("NR")) {
                        tfCardView.setVisibility(View.VISIBLE);
                        if (tfCard != null) {
                            if (tfCard.equals("1")) {
                                tfCardView.setImageResource(R.drawable.tf_red);
                            } else {
                                tfCardView.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                    break;
                case MSG_REFRESH_ERR:
                    Toast.makeText(WoanPlayActivity.this,
                            getString(R.string.devicefragment_refreshERR),
                            Toast.LENGTH_SHORT).show();
                    break;
                // The snapshot write failed. Both capture flags are cleared, the snap control
                // chosen by SNAP_TYPE is re-enabled, and the storage hint dialog opens.
                case MSG_SNAP_FAILED:
                    videoCapture = false;
                    capture = false;
                    if (SNAP_TYPE == WELCOME) {
                        welcome_snap.setClickable(true);
                    } else {
                        play_snap_linearlayout.setClickable(true);
                    }
                    try {
                        readPermissionHint();
                    } catch (Exception e) {
                    }
                    break;
                case MSG_REFRESH_LOCKNUM:
                    if (lockNum != null) {
                        if (lockNum.equals("0")) {
                            findViewById(R.id.linearlayout_have_gate).setVisibility(
                                    View.GONE);
                            findViewById(R.id.linearlayout_no_gate).setVisibility(
                                    View.VISIBLE);
                        } else if (lockNum.equals("1")) {
                            isSmallGate = false;
                            single_gate.setType(5);
                            findViewById(R.id.linearlayout_have_gate).setVisibility(
                                    View.VISIBLE);
                            findViewById(R.id.linearlayout_no_gate).setVisibility(
                                    View.GONE);
                            findViewById(R.id.LinearLayout_single_gate)
                                    .setVisibility(View.VISIBLE);
                            findViewById(R.id.LinearLayout_two_gate).setVisibility(
                                    View.GONE);
                        } else if (lockNum.equals("2")) {
                            isSmallGate = true;
                            single_gate.setType(4);
                            findViewById(R.id.linearlayout_have_gate).setVisibility(
                                    View.VISIBLE);
                            findViewById(R.id.linearlayout_no_gate).setVisibility(
                                    View.GONE);
                            findViewById(R.id.LinearLayout_single_gate)
                                    .setVisibility(View.VISIBLE);
                            findViewById(R.id.LinearLayout_two_gate).setVisibility(
                                    View.GONE);
                        } else if (lockNum.equals("3")) {
                            findViewById(R.id.linearlayout_have_gate).setVisibility(
                                    View.VISIBLE);
                            findViewById(R.id.linearlayout_no_gate).setVisibility(
                                    View.GONE);
                            findViewById(R.id.LinearLayout_single_gate)
                                    .setVisibility(View.GONE);
                            findViewById(R.id.LinearLayout_two_gate).setVisibility(
                                    View.VISIBLE);
                        }
                    }
                    break;
                // ToastUtil.showMyToast keeps the toast on screen for 800 ms.
                case MSG_UNLOCK_FAILED:
                    Toast toast1 = Toast.makeText(WoanPlayActivity.this,
                            R.string.unlock_failed, Toast.LENGTH_SHORT);
                    toast1.setGravity(Gravity.CENTER, 0, -50);
                    ToastUtil.showMyToast(toast1, 800);
                    break;
                // isOpenSmallGate, set by the slider that started the unlock, picks the small or
                // big gate animation. It plays once, and MSG_DISMISS_ANIM hides it 1.2 s later.
                case MSG_UNLOCK_SUCCESS:
                    findViewById(R.id.linearLayout_anim_gate).setVisibility(
                            View.VISIBLE);
                    if (isOpenSmallGate) {
                        gateAnim.setBackgroundResource(R.drawable.small_gate_anim);
                        anim = (AnimationDrawable) gateAnim.getBackground();
                        anim.setOneShot(true);
                        anim.start();
                    } else {
                        gateAnim.setBackgroundResource(R.drawable.big_gate_anim);
                        anim = (AnimationDrawable) gateAnim.getBackground();
                        anim.setOneShot(true);
                        anim.start();
                    }
                    handler.sendMessageDelayed(
                            handler.obtainMessage(MSG_DISMISS_ANIM), 1200);
                    break;
                // Low-battery toast, posted by initGetInfos for levels 4 to 10.
                case MSG_BATTERY_NOTE:
                    Toast toast3 = Toast.makeText(WoanPlayActivity.this,
                            R.string.dlg_notice_lowbattery, Toast.LENGTH_SHORT);
                    try {
                        toast3.setGravity(Gravity.CENTER, 0, -50);
                        toast3.show();
                    } catch (Exception e) {
                    }
                    break;
                // arg1 is the battery value. Up to 10 shows battery0, 11 to 35 battery1, 36 to 60
                // battery2, 61 to 80 battery3, above 80 battery4, and exactly 200 the charging
                // icon. For example, 45 shows battery2; 200 skips the battery4 branch and shows
                // charging.
                case MSG_BATTERY_CHANGE:
                    battery0.setVisibility(View.VISIBLE);
                    if (msg.arg1 <= 10) {
                        battery0.setImageResource(R.drawable.battery0);
                    } else if (msg.arg1 <= 35 && msg.arg1 > 10) {
                        battery0.setImageResource(R.drawable.battery1);
                    } else if (msg.arg1 <= 60 && msg.arg1 > 35) {
                        battery0.setImageResource(R.drawable.battery2);
                    } else if (msg.arg1 <= 80 && msg.arg1 > 60) {
                        battery0.setImageResource(R.drawable.battery3);
                    } else if (msg.arg1 > 80 && msg.arg1 != 200) {
                        battery0.setImageResource(R.drawable.battery4);
                    } else if (msg.arg1 == 200) {
                        battery0.setImageResource(R.drawable.battery_charging);
                    }
                    break;
                case MSG_SHOW_LAYOUT:
                    mRelativeLayout.setVisibility(View.GONE);
                    break;
                case MSG_HIDE_LAYOUT:
                    mRelativeLayout.setVisibility(View.GONE);
                    break;
                // Raised when JNI.P2Pinit fails; the spinner hides and finishHint shows the
                // device_timeout text.
                case MSG_P2P_FAIL:
                    progressBar.setVisibility(View.GONE);
                    finishHint(getString(R.string.device_timeout));
                    break;
                // Plays the shutter sound, shows an 800 ms toast and re-enables the snap control
                // chosen by SNAP_TYPE. An IllegalStateException from the player is logged and the
                // toast still shows.
                case MSG_SNAP_SUCCESS:
                    videoCapture = false;
                    capture = false;
                    // 拍照提示音
                    if (mp == null) {
                        mp = MediaPlayer.create(WoanPlayActivity.this,
                                R.raw.camera_click);
                    }
                    Log.i("woan", "截图mp:" + mp);
                    try {
                        if (mp != null) {
                            mp.setLooping(false);
                            mp.start();
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }

                    Toast toast2 = Toast.makeText(WoanPlayActivity.this,
                            getString(R.string.snapshot_ok), Toast.LENGTH_SHORT);
                    toast2.setGravity(Gravity.CENTER, 0, -50);
                    ToastUtil.showMyToast(toast2, 800);
                    if (SNAP_TYPE == WELCOME) {
                        welcome_snap.setClickable(true);
                    } else {
                        play_snap_linearlayout.setClickable(true);
                    }
                    break;
                // The first frame arrived: the spinner hides and the capture, settings and talk
                // controls become clickable; setListener kept them disabled until now.
                case MSG_RECV_SUCCESS:
                    Log.i("url", "MSG_RECV_SUCCESS视频接受成功...");
                    isPlayActivityActive = true;
                    progressBar.setVisibility(View.GONE);
                    welcome_record.setClickable(true);
                    welcome_snap.setClickable(true);
                    btn_setting.setClickable(true);
                    play_hear_linearlayout.setClickable(true);
                    play_record_linearlayout.setClickable(true);
                    play_snap_linearlayout.setClickable(true);
                    play_voice_linearlayout.setClickable(true);
                    break;

                // Stops the chronometer and resets the ringing layout's record icon;
                // MSG_RECORD_SUCCESS_PLAY does the same for the talk layout. record and the
                // settings click post both so each layout ends up idle.
                case MSG_RECORD_SUCCESS:
                    tv_timer.stop();
                    findViewById(R.id.linearLayout_timer).setVisibility(View.GONE);
                    welcome_record.setImageResource(R.drawable.record_normal);
                    welcome_record.setClickable(true);
                    break;

                case MSG_RECORD_SUCCESS_PLAY:
                    tv_timer.stop();
                    findViewById(R.id.linearLayout_timer).setVisibility(View.GONE);

                    play_record.setImageResource(R.drawable.talking_recoed_normal);
                    break;
                case MSG_LOCK:
                    if (loadingDlg != null) {
                        loadingDlg.dismiss();
                        loadingDlg = null;
                    }
                    Toast.makeText(WoanPlayActivity.this,
                            getString(R.string.unlocking), Toast.LENGTH_SHORT).show();
                    break;
                // Null replies from sendCmd and failed parses are reported here; the only effect
                // is closing the waiting dialog.
                case MSG_LOGIN_FAIL:
                    if (loadingDlg != null) {
                        loadingDlg.dismiss();
                        loadingDlg = null;
                    }
                    break;
                case MSG_AUDIO_PLAY:
                    if (loadingDlg != null) {
                        loadingDlg.dismiss();
                        loadingDlg = null;
                    }
                    btnAudio.setImageResource(R.drawable.music_unmute);
                    break;
                case MSG_AUDIO_STOP:
                    if (loadingDlg != null) {
                        loadingDlg.dismiss();
                        loadingDlg = null;
                    }
                    btnAudio.setImageResource(R.drawable.music_mute);
                    break;
                case MSG_LOADING_OK:
                    if (loadingDlg != null) {
                        loadingDlg.dismiss();
                        loadingDlg = null;
                    }
                    break;
                case MSG_WELCOME_PICKED:
                    /**
                     * 滑动接听
                     */
                    isPick = true;
                    // Answer path after a right slide. The talk layout is shown, the answer time
                    // is stored, and audio is started once with the mode chosen by DEVID prefix
                    // (TW 0, AU or MLWADP 2, others 1). Sending stays off and playback is unmuted.
                    // PickedPlayThread starts, then ringing and vibration stop. isPick is set
                    // above so CheckisPickedThread's loop ends.
                    isPlayActivityActive = true;
                    handler.sendMessage(handler.obtainMessage(MSG_INIT_PLAY_VIEW));
                    vibrate();
                    Log.i("url", "用户滑动接通...");
                    /** 用户接通滑动标识,记录时间 */
                    insert(TIME);
                    if (Session != -1 && !isStartAudio) {
                        if (DEVID.startsWith("TW")) {
                            JNI.AudioStart(Session, 1, 2, 0);
                        } else if (DEVID.startsWith("AU")
                                || DEVID.startsWith("MLWADP")) {
                            JNI.AudioStart(Session, 1, 2, 2);
                        } else {
                            JNI.AudioStart(Session, 1, 2, 1);// 默认分离播放模式
                        }
                        isStartAudio = true;
                    }
                    // Runs even when InitPlayThread already started audio; that thread left
                    // playback muted while ringing.
                    JNI.AudioSend(Session, 0);
                    JNI.AudioMute(Session, 0);

                    // Started only while the field is null; reConnectP2P and deinit clear it after
                    // joining.
                    if (pickedPlayThread == null) {
                        pickedPlayThread = new PickedPlayThread();
                        pickedPlayThread.start();
                    }
                    if (mp_wel != null) {
                        mp_wel.stop();
                        mp_wel.release();
                        mp_wel = null;
                    }
                    if (vibrator != null) {
                        vibrator.cancel();
                        vibrator = null;
                    }
                    // The talk layout's record icon follows a recording started on the ringing
                    // layout.
                    if (isRecord) play_record.setImageResource(R.drawable.talking_recoed_press);
                    // 默认密码检测
                    if (position >= 0 && Config.woanDeviceList.get(position).getLocalKey()
                            .equals("admin")) {
                        // Runs only when the stored local key of this device equals "admin"; the
                        // dialog leads to the settings screen with modifypwd set.
                        showAdminDialog(Config.woanDeviceList.get(position).getID());
                    }
                    break;
                // Posted by MyCountDownTimer when a countdown ends. Teardown runs like a decline,
                // with the same 4 s fallback finish.
                case MSG_WELCOME_HUNGUP:
                    Log.i("woan", "挂断");
                    showLoading(getString(R.string.play_exiting));
                    handler.sendEmptyMessageDelayed(MSG_FINISH_DECLINE, 4000);
                    new Thread() {
                        public void run() {
                            deInitPlay();
                            handler.sendEmptyMessage(MSG_FINISH_DECLINE);
                        }
                    }.start();
                    break;
                // MSG_HEAR and MSG_NOT_HEAR follow a non-null 0x30 or 0x29 reply; surface_bg
                // covers the video area while the stream is off.
                case MSG_HEAR:
                    if (loadingDlg != null) {
                        loadingDlg.dismiss();
                        loadingDlg = null;
                    }
                    play_hear.setImageResource(R.drawable.talking_head_press);
                    surface_bg.setVisibility(View.GONE);
                    break;
                case MSG_NOT_HEAR:
                    if (loadingDlg != null) {
                        loadingDlg.dismiss();
                        loadingDlg = null;
                    }
                    play_hear.setImageResource(R.drawable.talking_head_normal);
                    surface_bg.setVisibility(View.VISIBLE);
                    break;
                // Posted by recordAudio when the recorder cannot be set up.
                case MSG_AUDIO_ERR:
                    Toast.makeText(WoanPlayActivity.this,
                            getString(R.string.record_init_err), Toast.LENGTH_SHORT)
                            .show();
                    break;
                // Finds this device by DEVID in the list loaded by initDevice and saves its index
                // and local name. An empty name falls back to Homebell, a tab and the 1-based
                // index, so index 0 shows Homebell 1. With duplicate IDs the last match wins.
                case MSG_SET_DEVICE_NAME:
                    if (Config.woanDeviceList.size() != 0) {
                        for (int i = 0; i < Config.woanDeviceList.size(); i++) {
                            if (Config.woanDeviceList.get(i).getID().equals(DEVID)) {
                                position = i;
                                localName = Config.woanDeviceList.get(i).getLocalName();
                                if (localName == null
                                        || TextUtils.isEmpty(localName)) {
                                    device_name.setText("Homebell" + "\t" + (i + 1));
                                } else {
                                    device_name.setText(localName);
                                }
                            }
                        }
                    }
                    break;
                // Closes the 3 s double-back window opened in onKeyDown.
                case MSG_INIT_BACKCOUNT:
                    backCount = 0;
                    break;
                // Switches from the ringing layout to the talk layout and copies the device name
                // into the title. It cancels the pick countdown and starts a 101 s talk countdown,
                // whose first tick reads 01:41. It also enables settings and arms the menu
                // auto-hide. The answer path and monitorInitPlay both post this.
                case MSG_INIT_PLAY_VIEW:
                    if (vibrator != null) {
                        vibrator.cancel();
                        vibrator = null;
                    }
                    slideToPickView.setVisibility(View.INVISIBLE);
                    findViewById(R.id.play_top).setVisibility(View.VISIBLE);
                    title.setText(device_name.getText());
                    device_name.setVisibility(View.GONE);
                    isPicked = true;
                    isEnterSpeak = true;
                    relativeLayout_wlecome.setVisibility(View.GONE);
                    relativeLayout_play.setVisibility(View.VISIBLE);
                    if (countDownPick != null) countDownPick.cancel();
                    countDownPlay = new MyCountDownTimer(100 * 1000 + 1000, 1000);
                    countDownPlay.start();
                    findViewById(R.id.btn_setting_layout).setVisibility(View.VISIBLE);
                    btn_setting.setOnClickListener(WoanPlayActivity.this);
                    if (countDownDismiss == null) {
                        countDownDismiss = new DismissCountDownTimer(5 * 1000, 5 * 1000);
                    }
                    countDownDismiss.start();
                    break;
                default:
                    break;
            }
        }
    };
    boolean isReconnect = false;

    /**
     * Called from CheckP2PSessionThread when P2PCheck returns -12 or -13. It stops audio, detaches
     * the callback context and disconnects. It then waits with no timeout for the monitor, init
     * and picked threads, clears checkP2P, and starts a fresh connect thread for the current mode,
     * which creates its own checker. P2PDeinit is not called here, so the P2P layer stays
     * initialized.
     */
    public void reConnectP2P() {
        isReconnect = true;
        Log.i("url", "重新连接p2p");
        JNI.pauseCmd();
        Log.i("url", "JNI.pauseCmd()");
        Log.i("url", "close1 Session=" + Session);
        JNI.PPPPSetCallbackContext(null);
        JNI.AudioStop();
        isStartAudio = false;
        // Session becomes -1 here, so the disconnect after the joins acts only if a joined thread
        // connected again in between.
        if (Session >= 0) {
            JNI.P2PDisconnect(Session);
            Session = -1;
        }
        // 先停止线程
        Log.i("url", "等待线程结束----");
        // Running on the checker thread, this method never joins that thread; it only waits for
        // the connect and picked threads.
        if (monitorInitPlayThread != null) {
            try {
                Log.i("url", "monitorInitPlayThread.join()");
                monitorInitPlayThread.join();
                monitorInitPlayThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
                Log.i("url", "monitorInitPlayThread.join()出错");
            }
            Log.i("url", "monitorInitPlayThread.join()结束");
        }
        if (initPlayThread != null) {
            try {
                Log.i("url", "initPlayThread在onDestroy执行...");
                initPlayThread.join();
                initPlayThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (pickedPlayThread != null) {
            try {
                Log.i("url", "pickedPlayThread在onDestroy执行...");
                pickedPlayThread.join();
                pickedPlayThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
                Log.i("url", "pickedPlayThread.join()出错");
            }
        }
        JNI.pauseCmd();
        Log.i("url", "close2 Session=" + Session);
        if (Session >= 0) JNI.P2PDisconnect(Session);
        checkP2P = null;
        Log.i("url", "停止音视频线程----");
        if (isRecord) {
            isRecord = false;
            JNI.stopRecord();
            Log.i("url", "Play onDestroy stopRecord");
        }
        if (mAout != null) {
            mAout.release();
            mAout = null;
            Log.i("url", "Play onDestroy mAout.release()");
        }
        Log.i("url", "Play  Session" + Session);
        Log.i("url", "Play onDestroy P2PDisconnect");
        Log.i("url", "Play onDestroy checkP2P=" + checkP2P);
        Log.i("url", "Play onDestroy mAout=" + mAout);
        Log.i("url", "...重新连接Thread");
        // Restores the context nulled at the start, before the new connect thread begins.
        JNI.PPPPSetCallbackContext(this);
        if (!isFromMonitor) {
            if (initPlayThread == null) {
                initPlayThread = new InitPlayThread();
                initPlayThread.start();
            }
        } else {
            if (monitorInitPlayThread == null) {
                monitorInitPlayThread = new MonitorInitPlayThread();
                monitorInitPlayThread.start();
            }
        }
    }

    /**
     * 保存截图
     */
    private void savePhotoImage(Bitmap bitmap) {
        // Writes the bitmap under PATH_CAPTURE_PHONE as HHmmss.png; 14:05:09 gives 140509.png, so
        // two snapshots in one second share a name. With videoCapture set, the flags are cleared
        // and nothing is written. Otherwise a file is written only when capture is set, and the
        // result is posted as MSG_SNAP_SUCCESS or MSG_SNAP_FAILED.
        File file = new File(PATH_CAPTURE_PHONE);
        if (!file.exists()) {
            file.mkdirs();
        }
        SimpleDateFormat formatter = new SimpleDateFormat("HHmmss");
        java.sql.Date curDate = new java.sql.Date(System.currentTimeMillis());
        String str = formatter.format(curDate);
        String PATH_PHOTO_TEMP = PATH_CAPTURE_PHONE + str + ".png";
        if (videoCapture) {
            if (PATH_VIDEO_TEMP != null && !PATH_VIDEO_TEMP.equals("")) {
                try {
                    videoCapture = false;
                    capture = false;
                } catch (Exception e) {
                    e.printStackTrace();
                    videoCapture = false;
                    capture = false;
                }
            }
        } else if (capture) {
            try {
                FileOutputStream out = new FileOutputStream(PATH_PHOTO_TEMP);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
                handler.sendMessage(handler.obtainMessage(MSG_SNAP_SUCCESS));
            } catch (Exception e) {
                e.printStackTrace();
                handler.sendMessage(handler.obtainMessage(MSG_SNAP_FAILED));
            }
        }
    }

    /**
     * broadcastReceiver shows the speed broadcast from Net_Service; checkOfflineReceiver handles
     * CHECK_OFFLINE notices sent while this screen is not on top. deinit unregisters both.
     */
    private IntentFilter intentFilter;
    private BroadcastReceiver broadcastReceiver;

    private CheckOfflineReceiver checkOfflineReceiver;
    private IntentFilter checkOfflineFilter;

    /**
     * Reads the reason extra of ACTION_CLOSE_SYSTEM_DIALOGS. The home key and the recent-apps key
     * both stop ringing and vibration and exit the application through MyApplication. It is
     * registered in onCreate only after the intent check passes; otherwise the field is nulled so
     * deinit skips unregistering it.
     */
    private BroadcastReceiver mHomeKeyEventReceiver = new BroadcastReceiver() {
        String SYSTEM_REASON = "reason";
        String SYSTEM_HOME_KEY = "homekey";
        String SYSTEM_HOME_KEY_LONG = "recentapps";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_REASON);
                if (TextUtils.equals(reason, SYSTEM_HOME_KEY)) {
                    // 表示按了home键,程序到了后台
                    Log.i("url", "表示按了home键,程序到了后台");
                    if (mp_wel != null) {
                        mp_wel.stop();
                        mp_wel.release();
                        mp_wel = null;
                    }
                    if (vibrator != null) {
                        vibrator.cancel();
                        vibrator = null;
                    }
                    MyApplication.getInstance().exit();
                } else if (TextUtils.equals(reason, SYSTEM_HOME_KEY_LONG)) {
                    // 表示长按home键,显示最近使用的程序列表
                    Log.i("url", "表示长按home键,显示最近使用的程序列表  ");
                    if (mp_wel != null) {
                        mp_wel.stop();
                        mp_wel.release();
                        mp_wel = null;
                    }
                    if (vibrator != null) {
                        vibrator.cancel();
                        vibrator = null;
                    }
                    MyApplication.getInstance().exit();
                }
            }
        }
    };

    /**
     * 设备推送消息后激发的界面
     */
    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("woan", "onCreate");
        Log.i("url", "play-onCreate");
        setContentView(R.layout.activity_woan_play_real);
        // From Lollipop the content is laid out behind a transparent status bar; on KitKat the bar
        // is made translucent. The title bar's top margin is then set to the status bar height so
        // the bar does not cover it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                View decorView = getWindow().getDecorView();
                int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                decorView.setSystemUiVisibility(option);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getWindow().setStatusBarColor(Color.TRANSPARENT);
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
        // 接受数据
        String initString = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND)
                .getString("initString", null);
        // The stored value replaces INITSTRING for every later P2Pinit, including the ones after a
        // reconnect.
        if (initString != null) {
            INITSTRING = initString;
        }
        LinearLayout.LayoutParams p3 = (LinearLayout.LayoutParams) findViewById(R.id.LinearLayout_title).getLayoutParams();
        p3.topMargin = MyApplication.getInstance().getStatusBarHeight();
        findViewById(R.id.LinearLayout_title).setLayoutParams(p3);

        Intent intent = this.getIntent();
        Bundle bundle = intent.getExtras();
        // isMonitor selects the monitor path; isAppOnForeground decides whether leaving brings up
        // HomeActivity.
        if (bundle != null) {
            DID = bundle.getString("did");
            DEVNAME = bundle.getString("DEVNAME");
            DEVID = bundle.getString("DEVID");
            TIME = bundle.getString("TIME");
            // 是否是从监控界面过来
            isFromMonitor = getIntent().getBooleanExtra("isMonitor", false);
            isAppOnForeground = getIntent().getBooleanExtra("isAppOnForeground",
                    false);
        }

        // Without these identifiers nothing else is set up: no receivers, threads or timers start.
        if (DID == null || DEVNAME == null || DEVID == null) {
            mHomeKeyEventReceiver = null;// 未注册,退出时不注销
            return;
        }

        linearLayout_video = (LinearLayout) findViewById(R.id.linearLayout_video);
        // DEVID containing TWWOAN gets a video bottom margin of one twelfth of the screen height;
        // 1920 px gives 160 px.
        if (DEVID.contains("TWWOAN")) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int widthPixels = dm.widthPixels;
            int screenHeight = dm.heightPixels;
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) linearLayout_video.getLayoutParams();
            p.bottomMargin = (int) (screenHeight * 0.5 / 6);
            linearLayout_video.setLayoutParams(p);
        }
        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        // Starts in loudspeaker mode. No session exists yet, so Session is still -1 for the JNI
        // audio calls made here.
        setSpeakerphoneOn(true);
        mManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        localPowerManager = ((PowerManager) this.getSystemService(Context.POWER_SERVICE));
        // Created unheld; only onSensorChanged acquires it, and it is released there, by the
        // speaker switch and in deinit.
        localWakeLock = localPowerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "url");
        registerReceiver(mHomeKeyEventReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        gateAnim = (ImageView) findViewById(R.id.anim_gate);
        mRelativeLayout = (RelativeLayout) findViewById(R.id.id_buttom);

        relativeLayout_play = (RelativeLayout) findViewById(R.id.relativeLayout_play);
        relativeLayout_wlecome = (RelativeLayout) findViewById(R.id.relativeLayout_wlecome);
        welcome_record = (ImageView) findViewById(R.id.welcome_record);
        welcome_snap = (ImageView) findViewById(R.id.welcome_snap);
        play_record = (ImageView) findViewById(R.id.play_record);
        play_snap = (ImageView) findViewById(R.id.play_snap);

        play_voice = (ImageView) findViewById(R.id.play_voice);
        play_hear = (ImageView) findViewById(R.id.play_hear);

        play_hear_linearlayout = findViewById(R.id.play_hear_linearlayout);
        play_record_linearlayout = findViewById(R.id.play_record_linearlayout);
        play_snap_linearlayout = findViewById(R.id.play_snap_linearlayout);
        play_voice_linearlayout = findViewById(R.id.play_voice_linearlayout);

        countDownText = (TextView) findViewById(R.id.countDownText);
        // The remaining-time text is clickable only during the last 15 s of the final minute. A
        // tap replaces the talk countdown with a new 100 s one.
        countDownText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (countDownPlay != null) {
                    countDownPlay.cancel();
                    countDownPlay = null;
                    countDownPlay = new MyCountDownTimer(100 * 1000, 1000);
                    countDownPlay.start();
                }
            }
        });
        device_name = (TextView) findViewById(R.id.device_name);
        title = (TextView) findViewById(R.id.title);
        title.setText(getString(R.string.welcome_title));
        battery0 = (ImageView) findViewById(R.id.battery0);
        btn_setting = (ImageView) findViewById(R.id.btn_setting);
        ll_back = (LinearLayout) findViewById(R.id.ll_back);

		// GLSurfaceView draws through MyRender, which receives frames from mHandler.
		surfaceView = (GLSurfaceView) findViewById(R.id.player_real_surfaceview);
		myRender = new MyRender(surfaceView);
		surfaceView.setRenderer(myRender);

        progressBar = (ProgressBar) findViewById(R.id.player_real_progressbar);
        speedView = (TextView) findViewById(R.id.speed);
        surface_bg = (ImageView) findViewById(R.id.surface_bg);
        tfCardView = (ImageView) findViewById(R.id.tfCard);
        tv_timer = (Chronometer) findViewById(R.id.tv_timer);
        slideToPickView = (SlideToPickView) findViewById(R.id.slideToPickView);
        slideView_speak = (SlideView) findViewById(R.id.slideView_speak);
        single_gate = (SlideView) findViewById(R.id.single_gate);
        big_gate = (SlideView) findViewById(R.id.big_gate);
        small_gate = (SlideView) findViewById(R.id.small_gate);

        lock = new ReentrantLock();
        formatDateTime();
        // 设置各种监听

        setListener();

        initDevice();
        initPath();

        // 添加此activity到MyApplication中
        MyApplication.getInstance().addActivity(WoanPlayActivity.this);
        // Registers this activity as the JNI callback context and prepares decoding; deinit
        // detaches the context and calls DecodeRelease.
        JNI.PPPPSetCallbackContext(this);
        JNI.DecodeInit();
        Log.i("url", "JNI.DecodeInit");

        // Net_Service is started here and stopped in deinit; its speed broadcasts update
        // speedView.
        broadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String speed = intent.getStringExtra("speed");
                speedView.setText(speed);
            }
        };
        intentFilter = new IntentFilter();
        intentFilter.addAction("com.weilian.fmscms.speed");
        registerReceiver(broadcastReceiver, intentFilter);
        startService(new Intent(this, Net_Service.class));

        checkOfflineFilter = new IntentFilter();
        checkOfflineFilter.addAction("com.ralrilor.broadcast.CHECK_OFFLINE");
        checkOfflineReceiver = new CheckOfflineReceiver();
        registerReceiver(checkOfflineReceiver, checkOfflineFilter);
        // 45 s to answer. When it runs out, MSG_WELCOME_HUNGUP tears down, and an unanswered call
        // then raises a notification.
        countDownPick = new MyCountDownTimer(45 * 1000, 1000);
        countDownPick.start();
        if (!isFromMonitor) {
            initPlay();
            SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang",
                    Context.MODE_APPEND);
            // Ringing and vibration follow the voiceNotice and vibrateNotice preferences, both on
            // when unset.
            boolean voiceNotice = sharedPreferences.getBoolean("voiceNotice", true);
            boolean vibrateNotice = sharedPreferences.getBoolean("vibrateNotice", true);
            if (voiceNotice) {
                startAlarm();
            }
            if (vibrateNotice) {
                vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                // Alternating off and on times: wait 3 s, vibrate 1 s, wait 3 s, vibrate 1 s.
                // Repeat index 2 loops from the second wait until the vibrator is cancelled.
                long[] pattern = {3000, 1000, 3000, 1000}; // 停止 开启 停止 开启
                vibrator.vibrate(pattern, 2);
            }
        } else {
            // 从监控界面跳转过来
            // 查看设备是否已经被别人接听(网络查询在线程中进行,不阻塞界面)
            new Thread() {
                // checkPicked makes a network request, so it runs on this thread. A result of 1
                // reports the device busy; anything else starts monitoring on the UI thread unless
                // teardown has begun.
                public void run() {
                    if (checkPicked() == 1) {
                        // 被用户接听
                        handler.sendMessage(handler.obtainMessage(MSG_SOMEBODY_WATCH));
                    } else {
                        // 设备处于未被占用状态
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (!isDeInitPlay) monitorInitPlay();
                            }
                        });
                    }
                }
            }.start();
        }
        // With the screen off, PlayAlphaActivity is started on top of this one.
        if(!isScreenOn())
        {
            startActivity(new Intent(this, PlayAlphaActivity.class));
        }
    }
    /**
     * Wires every listener and disables the capture, settings and talk controls; MSG_RECV_SUCCESS
     * enables them once the first frame arrives.
     */
    public void setListener(){
        surfaceView.setOnClickListener(this);
        ll_back.setOnClickListener(this);
        // 设置点击事件
        welcome_record.setOnClickListener(this);
        welcome_snap.setOnClickListener(this);
        // 初始化时点击事件
        welcome_record.setClickable(false);
        welcome_snap.setClickable(false);
        btn_setting.setClickable(false);


        play_hear_linearlayout.setOnClickListener(this);
        play_record_linearlayout.setOnClickListener(this);
        play_snap_linearlayout.setOnClickListener(this);
        play_voice_linearlayout.setOnClickListener(this);
        play_hear_linearlayout.setClickable(false);
        play_record_linearlayout.setClickable(false);
        play_snap_linearlayout.setClickable(false);
        play_voice_linearlayout.setClickable(false);

        // A completed right slide gives a short vibration, posts MSG_WELCOME_PICKED, then resets
        // and hides the slider.
        slideToPickView.setOnSlideToRightListener(new SlideToPickView.OnSlideToRightListener() {
            @Override
            public void isSlideToRight(boolean yes) {
                if (yes) {
                    vibrate();
                    handler.obtainMessage(MSG_WELCOME_PICKED).sendToTarget();
                    slideToPickView.reset();
                    slideToPickView.setVisibility(View.INVISIBLE);
                }
            }
        });
        // A completed left slide declines: through updateDialog when newer firmware is known,
        // otherwise straight to teardown with the 4 s fallback finish.
        slideToPickView.setOnSlideToLeftListener(new SlideToPickView.OnSlideToLeftListener() {
            @Override
            public void isSlideToLeft(boolean yes) {
                if (yes) {
                    if (hadNewVersion) {
                        updateDialog(MSG_FINISH_DECLINE);
                    } else {
                        showLoading(getString(R.string.play_exiting));
                        handler.sendEmptyMessageDelayed(MSG_FINISH_DECLINE, 4000);
                        new Thread() {
                            public void run() {
                                deInitPlay();
                                handler.sendEmptyMessage(MSG_FINISH_DECLINE);
                            }
                        }.start();
                    }
                }
            }
        });
        // Acts only in loudspeaker mode. Sliding right pauses the menu auto-hide and calls
        // AlarmStartSpeak, which turns sending on and mutes playback. Letting go restarts the
        // timer and calls AlarmStopSpeak, which reverses both.
        slideView_speak.setType(1);
        slideView_speak.setOnSlideToRightListener(new SlideView.OnSlideToRightListener() {
            @Override
            public void isSlideToRight(boolean yes) {
                if (isSpeakOn) {
                    if (yes) {
                        if (countDownDismiss != null) countDownDismiss.cancel();
                        AlarmStartSpeak();
                    } else {
                        if (countDownDismiss != null) countDownDismiss.start();
                        AlarmStopSpeak();
                    }
                }
            }
        });
        // Each unlock event restarts the menu auto-hide timer. The 0x56 gate index comes from
        // isSmallGate: SMALL_GATE "0" when true, BIG_GATE "1" when false. The command runs on a
        // new thread because sendCmd returns only with the reply, and the slider resets at once.
        single_gate.setType(4);
        single_gate.setOnUnLockListener(new SlideView.OnUnLockListener() {
            @Override
            public void setUnLocked(boolean unLock) {
                if (countDownDismiss != null) {
                    countDownDismiss.cancel();
                    countDownDismiss.start();
                }
                if (unLock) {
                    // 判断门锁类型
                    if (isSmallGate) {
                        isOpenSmallGate = true;
                        UnlockRunnable runnable = new UnlockRunnable(SMALL_GATE);
                        new Thread(runnable).start();
                    } else {
                        isOpenSmallGate = false;
                        UnlockRunnable runnable = new UnlockRunnable(BIG_GATE);
                        new Thread(runnable).start();
                    }
                    single_gate.reset();
                }
            }
        });
        // The two-gate sliders send fixed indexes: small_gate "0" and big_gate "1".
        small_gate.setType(2);
        small_gate.setOnUnLockListener(new SlideView.OnUnLockListener() {
            @Override
            public void setUnLocked(boolean unLock) {
                if (countDownDismiss != null) {
                    countDownDismiss.cancel();
                    countDownDismiss.start();
                }
                if (unLock) {
                    isOpenSmallGate = true;
                    UnlockRunnable runnable = new UnlockRunnable(SMALL_GATE);
                    new Thread(runnable).start();
                    small_gate.reset();
                }
            }
        });
        big_gate.setType(3);
        big_gate.setOnUnLockListener(new SlideView.OnUnLockListener() {
            @Override
            public void setUnLocked(boolean unLock) {
                if (countDownDismiss != null) {
                    countDownDismiss.cancel();
                    countDownDismiss.start();
                }
                if (unLock) {
                    isOpenSmallGate = false;
                    UnlockRunnable runnable = new UnlockRunnable(BIG_GATE);
                    new Thread(runnable).start();
                    big_gate.reset();
                }
            }
        });
    }
    /**
     * 界面时间
     */
    @SuppressLint("SimpleDateFormat")
    private void formatDateTime() {
        // The yyyyMMddHHmm pattern gives 12 characters. The last four become HH:mm for the time
        // view; characters 6-8, 4-6 and 0-4 become day, month and year, shown as dd.MM.yyyy.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmm", Locale.getDefault());
        String date = formatter.format(new Date());
        ((TextView) findViewById(R.id.time)).setText(
                date.substring(date.length() - 4, date.length() - 2)
                        + ":"
                        + date.substring(date.length() - 2,
                        date.length()));
        ((TextView) findViewById(R.id.date)).setText(date.substring(6, 8)
                + "."
                + date.substring(4, 6)
                + "."
                + date.substring(0, 4));
    }

    /**
     * Uses isInteractive from API 20 and the older isScreenOn below that; any exception reports
     * the screen as off.
     */
    private boolean isScreenOn() {
        boolean isScreenOn = false;
        try {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            boolean isApp20orHigher = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH;
            if (isApp20orHigher)
                isScreenOn = powerManager.isInteractive();
            else
                isScreenOn = powerManager.isScreenOn();
        } catch (Exception ex) {

        }
        return isScreenOn;
    }
    /**
     * 获取设备对象
     */
    private void initDevice() {
        // 获取所有用户设备对象
        new Thread() {
            // Loads every DeviceList row from Device.db into the shared Config.woanDeviceList on a
            // worker thread, then posts MSG_SET_DEVICE_NAME. The list is cleared only when at
            // least one row exists, so an empty table leaves earlier entries in place.
            public void run() {
                dbHelper = new DeviceListDatabaseHelper(WoanPlayActivity.this,
                        "Device.db", null, 1);

                SQLiteDatabase db = dbHelper.getWritableDatabase();
                Cursor cursor = db.query("DeviceList", null, null, null, null, null,
                        null);
                if (cursor.moveToFirst()) {
                    Config.woanDeviceList.clear();
                    do {
                        WoanDevice device = new WoanDevice();
                        device.setID(cursor.getString(cursor.getColumnIndex("id")));
                        device.setNAME(cursor.getString(cursor.getColumnIndex("name")));
                        device.setDID(cursor.getString(cursor.getColumnIndex("did")));
                        device.setTYPE(cursor.getString(cursor.getColumnIndex("devtype")));
                        device.setBIND(cursor.getString(cursor.getColumnIndex("bind")));
                        device.setGATE(cursor.getString(cursor.getColumnIndex("gateway")));
                        device.setSTATUS(cursor.getString(cursor.getColumnIndex("devstatus")));
                        device.setDevKey(cursor.getString(cursor.getColumnIndex("devKey")));
                        device.setLocalName(cursor.getString(cursor.getColumnIndex("localName")));
                        device.setLocalKey(cursor.getString(cursor.getColumnIndex("localKey")));
                        device.setCheck(cursor.getString(cursor.getColumnIndex("checkCode")));
                        device.setPush(cursor.getString(cursor.getColumnIndex("push")));
                        // The cloud and version columns may be absent. getColumnIndex then gives
                        // -1 and the read throws; that is ignored and the row is still added.
                        try {
                            device.setCloud(cursor.getString(cursor.getColumnIndex("cloud")));
                        } catch (Exception e) {
                        }
                        try {
                            device.setVersion(cursor.getString(cursor.getColumnIndex("version")));
                        } catch (Exception e) {
                        }
                        Config.woanDeviceList.add(device);
                    } while (cursor.moveToNext());
                }
                if (cursor != null) {
                    cursor.close();
                }
                if (db != null) {
                    db.close();
                }
                handler.sendMessage(handler.obtainMessage(MSG_SET_DEVICE_NAME));
            }
        }.start();
    }

    /**
     * Creates the per-device tree under HomeActivity.PATH_APP: DEVID, then cloud, video and pic,
     * each with a yyyyMMdd folder for today. Missing folders are created and existing ones are
     * left alone.
     */
    public void initPath() {
        PATH_SNAP_PHONE = HomeActivity.PATH_APP + "/" + DEVID + "/";
        File pathFile = new File(PATH_SNAP_PHONE);
        if (!(pathFile.exists())) {
            pathFile.mkdirs();
        }
        cloudStr = PATH_SNAP_PHONE + "cloud/";
        File cloudFile = new File(cloudStr);
        if (!(cloudFile.exists())) {
            cloudFile.mkdirs();
        }
        String videoStr = PATH_SNAP_PHONE + "video/";
        File videoPathFile = new File(videoStr);
        if (!(videoPathFile.exists())) {
            videoPathFile.mkdirs();
        }
        String picStr = PATH_SNAP_PHONE + "pic/";
        File picPathFile = new File(picStr);
        if (!(picPathFile.exists())) {
            picPathFile.mkdirs();
        }
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        java.sql.Date curDate = new java.sql.Date(System.currentTimeMillis());
        String str = formatter.format(curDate);

        PATH_CAPTURE_PHONE = picStr + str + "/";
        File captureFile = new File(PATH_CAPTURE_PHONE);
        if (!(captureFile.exists())) {
            captureFile.mkdirs();
        }
        PATH_VIDEO_PHONE = videoStr + str + "/";
        File videoFile = new File(PATH_VIDEO_PHONE);
        if (!(videoFile.exists())) {
            videoFile.mkdirs();
        }

        cloud_day = cloudStr + str + "/";
        File cloudDayFile = new File(cloud_day);
        if (!(cloudDayFile.exists())) {
            cloudDayFile.mkdirs();
        }
    }
	/**
	 * 初始化p2p直接播放视频 InitPlayThread
	 * */
	private void initPlay() {
		// Used outside monitor mode; the thread is started only while the field is null.
		progressBar.setVisibility(View.VISIBLE);
        if (initPlayThread == null) {
            initPlayThread = new InitPlayThread();
            initPlayThread.start();
        }
	}
    /**
     * 验证设备是否被用户接听
     *
     * @return
     */
    private int checkPicked() {
        // Asks the TMS_IP server through JNI.getString with command 0xa9, sending the stored
        // szImei token and DEVID. It returns the bAnswer value from parseXmla9, and onCreate
        // treats 1 as already answered. A missing reply or a negative parse result returns -1
        // after posting MSG_LOGIN_FAIL.
        SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang",
                MODE_APPEND);
        String szImei = sharedPreferences.getString("szImei", "");
        String tms_ip = sharedPreferences.getString("TMS_IP", "");
        char cmd = 0xa9;
        String str = getStrOfAnswer(szImei, DEVID);
        String resulta9 = JNI.getString(tms_ip, cmd, str, str.length());
        int res = -1;
        if (resulta9 == null) {
            handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
        } else {
            res = parseXmla9(resulta9);
            if (res < 0) {
                handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
            }
        }
        return res;
    }
    /**
     * Monitor mode skips the ringing layout: the talk layout is shown at once, and
     * MonitorInitPlayThread connects, started only while its field is null.
     */
    private void monitorInitPlay(){
        handler.sendMessage(handler.obtainMessage(MSG_INIT_PLAY_VIEW));
        progressBar.setVisibility(View.VISIBLE);
        isPlayActivityActive = true;
        if (monitorInitPlayThread == null) {
            monitorInitPlayThread = new MonitorInitPlayThread();
            monitorInitPlayThread.start();
        }
    }
    /**
     * Runs on a connect thread once a session exists. It sends 0x30, then 0x31, reads the version
     * with 0x35, then the state with 0x49, posting view updates along the way. A null reply to
     * 0x30, 0x31 or 0x49 posts MSG_LOGIN_FAIL and returns before the update check starts.
     */
    private void initGetInfos() {
        Log.i("url", "initGetInfos--发送音频视频命令");
            String result30 = sendCmd(0x30, "0", 4); // 视频
            Log.i("url", "result30:" + result30);
            if (result30 == null) {
                handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
                return;
            } else {
                //启动视频
                String result31 = sendCmd(0x31, "0", 4); //视频
                Log.i("url", "result31:" + result31);
                if (result31 == null) {
                    handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
                    return;
                }
            }

        // 获取设备固件版本
        String	result = sendCmd(0x35, "0", 4);
        Log.i("url", "result35  oldVersion=" + result);
        oldVersion = result;
        // The third underscore field is trimmed. firmVersion drops its first character and last
        // six; VersionString drops its last four. For a field V180506abcdef (13 characters),
        // firmVersion is 180506 and VersionString is V180506ab. Fields of six characters or fewer
        // leave both unchanged.
        if(oldVersion != null && !oldVersion.trim().equals("")) {
            String[] split = oldVersion.split("_");
            if(split.length >= 3) {
                String version = split[2];
                if(version.trim().length() > 6) {
                    firmVersion = version.trim().substring(1,version.trim().length() - 6);
                    VersionString = version.trim().substring(0,version.trim().length() - 4);
                }
            }
        }

        // firmVersion compares as a string: 180506 sorts after 170331 and after 170511, so it sets
        // sendNewCmd here and sendNewBuff below.
        if(!TextUtils.isEmpty(firmVersion) && firmVersion.compareTo("170331") > 0) {
            sendNewCmd = true;
        }
        // 49电池电量锁状态
		int cmd = 0x49;
		// The argument to 0x49 is "2" with sendNewBuff and "0" otherwise.
		if(!TextUtils.isEmpty(firmVersion) && firmVersion.compareTo("170511") > 0) {
			sendNewBuff = true;
			result = sendCmd(cmd, "2", 3);
		}else {
			result = sendCmd(cmd, "0", 3);
		}
        Log.i("url", "result49" + result);
        if (result == null) {
            handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
            return;
        } else {
        	// The reply is parsed as XML only with sendNewBuff and an XML declaration present.
        	// Otherwise it is read as battery#lockNum[#tfCard[#ssid]]. For example, 85#1#0 sets
        	// battery 85, lockNum 1 and tfCard 0 and leaves connectSSID at -1.
        	if(sendNewBuff && result.contains("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")) {
        		Log.i("url","解析xml");
        		int parseResult = parseXml(result);
        		if(parseResult == 0) {
        			handler.sendMessage(handler.obtainMessage(MSG_TFCARD));
        		}else {
        			handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
        			return;
        		}
        	}else {
        		String[] split = result.split("#");
        		if (split == null || split.length < 2) {
        			handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
        			return;
        		}
        		battery = split[0];
                lockNum = split[1];
        		if(split.length >= 3) {
        			tfCard = split[2];
                	handler.sendMessage(handler.obtainMessage(MSG_TFCARD));
        		}
        		if(split.length >= 4) {
        			connectSSID = split[3];
        		}
			}
            Log.i("url", "connectSSID" + connectSSID);
            Log.i("url", "lockNum" + lockNum);
            Log.i("url", "battery" + battery);
            Log.i("url", "tfCard" + tfCard);
            // NR-prefixed devices show no battery. Integer.parseInt needs a plain number here, and
            // levels 4 to 10 also raise the low-battery toast.
            if (!DEVID.startsWith("NR") && !TextUtils.isEmpty(battery)) {
                int batterys = Integer.parseInt(battery);
                Message message = handler.obtainMessage(MSG_BATTERY_CHANGE);
                message.arg1 = batterys;
                handler.sendMessage(message);
                if (batterys <= 10 && batterys > 3) {
                    handler.sendMessage(handler.obtainMessage(MSG_BATTERY_NOTE));
                }
            }
            Log.i("url", "初始化完毕!");
            Log.i("url", "VersionUpdateCheckThrad--开启线程检查是否有固件升级");
            // Started only while the field is null, after the state query; it sets hadNewVersion,
            // which the exit controls read.
            if (updateCheckThread == null) {
                updateCheckThread = new VersionUpdateCheckThread();
                updateCheckThread.start();
            }
        }
    }

    /**
     * Only the active network counts; no active network also returns false.
     */
    private boolean isWifi() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo != null
                && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        return false;
    }

    /**
     * Builds a request with devId and Config.apptype placed into a fixed XML template by
     * String.format.
     */
    public String getStrOfDevKey(String devId) {
        String format = "<?xml version=\"1.0\"?><REQ><devId>%s</devId><appType>%s</appType></REQ>";
        return String.format(format, devId, Config.apptype);
    }

    // 解析result响应体
    private int parseXmla9(String xmlStr) {
        // Accepts only a reply with exactly one result element whose value is 0 and exactly one
        // bAnswer element, and returns bAnswer as an integer. Other counts and a nonzero result
        // return -1.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        int res = -1;
        try {
            // 设置忽略空格等空字符
            factory.setIgnoringElementContentWhitespace(true);
            // 取得DocumentBulider对象
            InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
            DocumentBuilder builder = factory.newDocumentBuilder();
            // 取得Document对象
            Document document = builder.parse(is);
            // 取得根节点元素
            Element root = document.getDocumentElement();
            NodeList nodelist = root.getElementsByTagName("result");
            int size = nodelist.getLength();
            if (size != 1) {
                return res;
            }
            // 获得resElement
            Element resElement = (Element) nodelist.item(0);
            res = Integer.parseInt(resElement.getFirstChild().getNodeValue());
            if (res != 0) {
                return -1;
            }
            nodelist = root.getElementsByTagName("bAnswer");
            size = nodelist.getLength();
            if (size != 1) {
                return -1;
            }
            // 获得statusElement
            Element resElement2 = (Element) nodelist.item(0);
            res = Integer.parseInt(resElement2.getFirstChild().getNodeValue());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }
    // 解析result响应体
    private int parseXml(String xmlStr) {
    	// Reads device state from an XML 0x49 reply. Only when the root has exactly four child
    	// nodes are bat, locknum, SD and ssid copied, matched case-insensitively, and 0 returned.
    	// Any other count returns -1 and keeps the previous values.
    	int res = -1;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// 设置忽略空格等空字符
			factory.setIgnoringElementContentWhitespace(true);
			// 取得DocumentBulider对象
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			// 取得Document对象
			Document document = builder.parse(is);
			// 取得根节点元素
			Element root = document.getDocumentElement();
			NodeList devlist = root.getChildNodes();
			int size = devlist.getLength();
			Log.i("woan", "parse size" + size);
			if(size == 4)
			{
				for(int np=0; np<size; np++){
				Node note = devlist.item(np);
					if ("bat".equalsIgnoreCase(note.getNodeName())) {
						battery = note.getFirstChild().getNodeValue();
					}else if ("locknum".equalsIgnoreCase(note.getNodeName())) {
						lockNum = note.getFirstChild().getNodeValue();
					}else if ("SD".equalsIgnoreCase(note.getNodeName())) {
						tfCard = note.getFirstChild().getNodeValue();

					}else if ("ssid".equalsIgnoreCase(note.getNodeName())) {
						connectSSID = note.getFirstChild().getNodeValue();
					}
				}
				res = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return res;
    }

    /**
     * Synchronized on the activity, so commands from the connect, unlock, hear and checker threads
     * go out one at a time. Each call uses the Session value current at that moment and passes the
     * string's char count as its length. Callers treat a null reply as failure.
     */
    public synchronized String sendCmd(int cmd, String str, int channel) { // 同步调用
        return JNI.cmdFromP2P(Session, channel, cmd, str, str.length());
    }
    @Override
    protected void onResume() {
        super.onResume();
        Log.i("url", "initVencBuf--onResume");
        // Runs on every resume, including the return from the settings screen.
        JNI.initVencBuf();
    }
    @Override
    protected void onPause() {
        super.onPause();
        Log.i("url", "onPause");
        // After answering, leaving this screen exits the application. The exit is skipped while
        // settings is open, while the earpiece sensor is on, after a title-bar exit, or once the
        // screen is inactive. onStop repeats this test without clearing isPlayActivityActive.
        if (!isSetting && !isSensorRegistered && isPlayActivityActive && !isBackFromUser && isPick) {
            isPlayActivityActive = false;
            Log.i("url", "onPause-exit()");
            MyApplication.getInstance().exit();
        }
    }

    @Override
    public void onStart() {
        Log.i(TAG, "onStart");
        super.onStart();
    }

    /**
     * Request body for checkPicked: token, device ID and Config.apptype in a fixed XML template.
     */
    public static String getStrOfAnswer(String str, String devId) {
        String format = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><REQ><token>%s</token><devId>%s</devId><appType>%s</appType></REQ>";
        return String.format(format, str, devId, Config.apptype);
    }

    public static String getStrOfSend(String str) {
        String format = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><REQ><setResolution>%s</setResolution></REQ>";
        return String.format(format, str);
    }

    /**
     * Byte length of str in the named charset: two ASCII letters and one CJK character give 5 in
     * UTF-8. An unsupported charset gives 0.
     */
    public static int getWordCountCode(String str, String code) {
        int length = 0;
        try {
            length = str.getBytes(code).length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return length;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.player_real_surfaceview:
                // Taps on the video do nothing on the ringing layout outside monitor mode.
                // Afterwards they toggle the two menus, acting only when both have the same
                // visibility.
                if(!isPick && !isFromMonitor){
                    return;
                }
                try {
                    if (findViewById(R.id.play_bottom_menu).getVisibility() == View.INVISIBLE
                            && findViewById(R.id.play_top_menu).getVisibility() == View.INVISIBLE) {
                        handler.sendMessage(handler.obtainMessage(MSG_SHOW_MENU));
                    } else if (findViewById(R.id.play_bottom_menu).getVisibility() == View.VISIBLE
                            && findViewById(R.id.play_top_menu).getVisibility() == View.VISIBLE) {
                        handler.sendMessage(handler.obtainMessage(MSG_DISMISS_MENU));
                    }
                }catch(Exception e) {
                }

                break;
            // Opens BellSettingActivity. Before leaving it turns the earpiece sensor off and sets
            // isSetting so onPause and onStop do not exit. It also pauses the countdowns, stops
            // ringing, ends any recording and mutes playback. onActivityResult with request code 0
            // undoes these steps.
            case R.id.btn_setting:
                if (mManager != null && !isSpeakOn) {
                    try {
                        if (localWakeLock != null) {// 释放锁
                            localWakeLock.release();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mManager.unregisterListener(this);
                    isSensorRegistered = false;
                }
                // 界面跳转打开免提
                if (!isSpeakOn) {
                    stopSpeak();
                }
                isSetting = true;
                /**
                 * 按下主页和菜单键后,不至于启动其他应用 true
                 */
                isPicked = true;
                // 界面跳转取消计时
                if (isEnterSpeak) {
                    if (countDownPlay != null) countDownPlay.cancel();
                    if (countDownDismiss != null) countDownDismiss.cancel();
                } else {
                    if (countDownPick != null) countDownPick.cancel();
                }

                if (mp_wel != null) {
                    mp_wel.stop();
                    mp_wel.release();
                    mp_wel = null;
                }
                if (vibrator != null) {
                    vibrator.cancel();
                    vibrator = null;
                }
                // 如果此时正在录屏,则暂停录屏
                if (isRecord) {
                    isRecord = false;
                    JNI.stopRecord();
                }
                Intent intent = new Intent(this, BellSettingActivity.class);
                intent.putExtra("Session", Session);
                intent.putExtra("position", position);
                intent.putExtra("tfCard", tfCard);
                intent.putExtra("type", 2);
                intent.putExtra("connectSSID", connectSSID);
                intent.putExtra("DID", DID);
                intent.putExtra("sendNewBuff", sendNewBuff);
                intent.putExtra("sendNewCmd", sendNewCmd);
                intent.putExtra("VersionString", VersionString);
                intent.putExtra("isPermission", isPermission);
                // 关闭手机音频
                JNI.AudioSend(Session, 0);
                JNI.AudioMute(Session, 1);

                // The recording was stopped above, so both reset messages put the record icons
                // back in their idle state.
                handler.sendMessage(handler.obtainMessage(MSG_RECORD_SUCCESS));
                handler.sendMessage(handler.obtainMessage(MSG_RECORD_SUCCESS_PLAY));
                startActivityForResult(intent, 0);
                break;
            // A tap on either ringing-layout control stops the ringtone and vibration before
            // acting.
            case R.id.welcome_record:
                if (countDownDismiss != null) {
                    countDownDismiss.cancel();
                    countDownDismiss.start();
                }
                if (mp_wel != null) {
                    mp_wel.stop();
                    mp_wel.release();
                    mp_wel = null;
                }
                if (vibrator != null) {
                    vibrator.cancel();
                    vibrator = null;
                }
                record(WELCOME);
                break;
            case R.id.welcome_snap:
                if (countDownDismiss != null) {
                    countDownDismiss.cancel();
                    countDownDismiss.start();
                }
                if (mp_wel != null) {
                    mp_wel.stop();
                    mp_wel.release();
                    mp_wel = null;
                }
                if (vibrator != null) {
                    vibrator.cancel();
                    vibrator = null;
                }
                snap(WELCOME);
                break;
            case R.id.play_record_linearlayout:
                if (countDownDismiss != null) {
                    countDownDismiss.cancel();
                    countDownDismiss.start();
                }
                record(PLAY);
                break;
            case R.id.play_snap_linearlayout:
                if (countDownDismiss != null) {
                    countDownDismiss.cancel();
                    countDownDismiss.start();
                }
                snap(PLAY);
                break;

            // Toggles between loudspeaker and earpiece. The control stays disabled and the waiting
            // dialog stays up until setSpeakerphoneOn posts MSG_CHANGE_SPEAKER.
            case R.id.play_voice_linearlayout:
                if (countDownDismiss != null) {
                    countDownDismiss.cancel();
                    countDownDismiss.start();
                }
                showLoading(getString(R.string.loading));
                play_voice_linearlayout.setClickable(false);
                isSpeakOn = !isSpeakOn;
                setSpeakerphoneOn(isSpeakOn);
                break;

            // Sends 0x29 to turn the device stream off, or 0x30 to turn it on, from a worker
            // thread. isHear flips only after a non-null reply, so a failed command leaves state
            // and icon unchanged.
            case R.id.play_hear_linearlayout:
                if (countDownDismiss != null) {
                    countDownDismiss.cancel();
                    countDownDismiss.start();
                }
                new Thread() {
                    public void run() {
                        if (isHear) {
                            String result29 = sendCmd(0x29, "0", 4); // 停止视频
                            Log.i("woan", "result29:" + result29);
                            if (result29 == null) {
                                handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
                            } else {
                                isHear = false;
                                handler.sendMessage(handler.obtainMessage(MSG_NOT_HEAR));
                            }
                        } else {
                            String result30 = sendCmd(0x30, "0", 4); // 视频
                            Log.i("woan", "result30:" + result30);
                            if (result30 == null) {
                                handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
                            } else {
                                isHear = true;
                                handler.sendMessage(handler.obtainMessage(MSG_HEAR));
                            }
                        }
                    }
                }.start();
                break;
            // Follows the same decline flow as the left slide.
            case R.id.decline:
                if (hadNewVersion) {
                    updateDialog(MSG_FINISH_DECLINE);
                } else {
                    showLoading(getString(R.string.play_exiting));
                    handler.sendEmptyMessageDelayed(MSG_FINISH_DECLINE, 4000);
                    new Thread() {
                        public void run() {
                            deInitPlay();
                            handler.sendEmptyMessage(MSG_FINISH_DECLINE);
                        }
                    }.start();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Lock count returned by the settings screen; an empty value or -1 keeps the current lockNum.
     */
    private String lockNumber = "";

    /**
     * Runs when BellSettingActivity returns. It restores the earpiece sensor and audio for the
     * current mode, then resumes the countdown for the current layout. CountDownTimer.start begins
     * again from the full duration, so after settings the call gets a fresh 101 s, or the full
     * pick time.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("woan", "onActivityResult");
        if (data != null) {
            lockNumber = data.getStringExtra("lockNum");
            Log.i("woan", "lockNumer" + lockNumber);
        }
        isSetting = false;

        if (mManager != null && !isSpeakOn) {
            // 开启距离感应
            mManager.registerListener(WoanPlayActivity.this,
                    mManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
                    SensorManager.SENSOR_DELAY_NORMAL);
            isSensorRegistered = true;
        }
        // Earpiece mode sends phone audio continuously; loudspeaker mode leaves sending to the
        // speak slider.
        if (!isSpeakOn) {
            startSpeak();
            JNI.AudioSend(Session, 1);
            JNI.AudioMute(Session, 0);
        } else {
            JNI.AudioSend(Session, 0);
            JNI.AudioMute(Session, 0);
        }
        if (isEnterSpeak) {
            if (countDownPlay != null) countDownPlay.start();
            else {
                countDownPlay = new MyCountDownTimer(100 * 1000 + 1000, 1000);
                countDownPlay.start();
            }
            if (countDownDismiss != null) countDownDismiss.start();
            else {
                countDownDismiss = new DismissCountDownTimer(5 * 1000, 5 * 1000);
                countDownDismiss.start();
            }
        } else {
            if (countDownPick != null) countDownPick.start();
            else {
                // A pick countdown created here gets 46 s, not the 45 s used in onCreate.
                countDownPick = new MyCountDownTimer(46 * 1000, 1000);
                countDownPick.start();
            }
        }
        switch (requestCode) {
            case 0:
                showLoading(getString(R.string.loading));
                new Thread() {
                    public void run() {
                        // On a worker thread it applies a changed lock count, then sends 0x31 and
                        // 0x30 again. A 0x30 reply closes the waiting dialog through
                        // MSG_LOADING_OK; a null reply reaches MSG_LOGIN_FAIL, which also closes
                        // it.
                        if (!TextUtils.isEmpty(lockNumber)
                                && !lockNumber.equals("-1")) {
                            lockNum = lockNumber;
                            handler.sendMessage(handler
                                    .obtainMessage(MSG_REFRESH_LOCKNUM));
                        }

                        Log.i("woan", "开始发送音视频命令");
                        String result31 = sendCmd(0x31, "0", 4); // 视频
                        Log.i("woan", "result31:" + result31);
                        if (result31 == null) {
                            handler.sendMessage(handler
                                    .obtainMessage(MSG_LOGIN_FAIL));
                        }

                        String result30 = sendCmd(0x30, "0", 4); // 视频
                        Log.i("woan", "result30:" + result30);
                        if (result30 == null) {
                            handler.sendMessage(handler
                                    .obtainMessage(MSG_LOGIN_FAIL));
                        } else {
                            handler.sendMessage(handler
                                    .obtainMessage(MSG_LOADING_OK));
                        }
                    }
                }.start();
                break;
            default:
                break;
        }
    }

    /**
     * Restarts audio with the DEVID-based mode, then routes output on a worker thread. True
     * selects the loudspeaker in MODE_NORMAL on the music stream, with playback on and sending
     * off. False selects the earpiece in a call mode, with the voice-call stream at maximum and
     * sending on. AudioSystem.setForceUse is reached by reflection. MSG_CHANGE_SPEAKER carries the
     * result; an exception skips that message.
     */
    private void setSpeakerphoneOn(final boolean on) {
        if (DEVID.startsWith("TW")) {
            JNI.AudioStart(Session, 1, 2, 0);
        } else if (DEVID.startsWith("AU") || DEVID.startsWith("MLWADP")) {
            JNI.AudioStart(Session, 1, 2, 2);
        } else {
            JNI.AudioStart(Session, 1, 2, 1); // 默认分离播放模式
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    setVolumeControlStream(AudioManager.STREAM_MUSIC);
                    Class<?> audioSystemClass = Class.forName("android.media.AudioSystem");
                    Method setForceUse = audioSystemClass.getMethod("setForceUse", int.class, int.class);
                    if (on) {
                        Log.i("url", "setSpeakerphoneOn(true)");
                        audioManager.setSpeakerphoneOn(true);
                        setForceUse.invoke(null, 1, 1);
                        audioManager.setMode(AudioManager.MODE_NORMAL);
                        // Sets the music volume to its current value, leaving the level unchanged.
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC), 0);
                        JNI.AudioSend(Session, 0);
                        JNI.AudioMute(Session, 0);
                    } else {
                        audioManager.setSpeakerphoneOn(false);// 关闭扬声器
                        setForceUse.invoke(null, 0, 0);

                        // 把声音设定成Earpiece（听筒）出来，设定为正在通话中
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // MODE_IN_COMMUNICATION from Lollipop on, MODE_IN_CALL before it.
                            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        } else {
                            audioManager.setMode(AudioManager.MODE_IN_CALL);
                        }
                        Log.i("url", "Mode0=" + AudioManager.MODE_IN_CALL);
                        Log.i("url", "Mode=" + audioManager.getMode());
                        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
                        JNI.AudioSend(Session, 1);
                        JNI.AudioMute(Session, 0);
                    }

                    Message m = handler.obtainMessage(MSG_CHANGE_SPEAKER);
                    m.obj = on;
                    handler.sendMessage(m);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {// 监控返回键
            // Only counts 1 and 2 act. The first warns, and the second, within 3 s, stops ringing
            // and vibration and exits the application. A further press before MSG_INIT_BACKCOUNT
            // does nothing. Back is consumed in every case.
            backCount++;
            if (backCount == 1) {
                Toast.makeText(this, getString(R.string.more_exit_app),
                        Toast.LENGTH_SHORT).show();
                // 开启定时线程
                new Thread() {
                    public void run() {
                        try {
                            Thread.sleep(3000);
                            handler.sendMessage(handler
                                    .obtainMessage(MSG_INIT_BACKCOUNT));
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
            if (backCount == 2) {
                if (mp_wel != null) {
                    mp_wel.stop();
                    mp_wel.release();
                    mp_wel = null;
                }
                if (vibrator != null) {
                    vibrator.cancel();
                    vibrator = null;
                }
                isPlayActivityActive = false;
                MyApplication.getInstance().exit();
            }
            return true;
        }
        // Before answering, with a ringtone other than the bundled doorbell, volume keys adjust
        // the ring stream with the system volume UI and all other keys are consumed. Once
        // answered, or with the doorbell sound, keys get the default handling.
        if (isPick || mUri.equals("R.raw.doorbell")) {
            return super.onKeyDown(keyCode, event);
        } else {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_RING,
                        AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_RING,
                        AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            }
            return true;
        }
    }

    /**
     * Queues a snapshot that VideoData serves on the next drawable frame. The control stays
     * disabled until MSG_SNAP_SUCCESS or MSG_SNAP_FAILED.
     */
    private void snap(int type) {
        SNAP_TYPE = type;
        if (SNAP_TYPE == WELCOME) {
            welcome_snap.setClickable(false); // 截图完成前不能重复截图
        } else {
            play_snap_linearlayout.setClickable(false);
        }
        capture = true;
        videoCapture = false;
        isTakepic = true;
    }

    /**
     * Toggles recording. Stopping calls JNI.stopRecord and resets both record icons through
     * MSG_RECORD_SUCCESS and MSG_RECORD_SUCCESS_PLAY. Starting writes PATH_VIDEO_PHONE plus
     * HHmmss.avi at nVideoWidth by nVideoHeight, which stay 0 until VideoData sees a frame with
     * h264Data 1.
     */
    private void record(int type) {
        Log.i("url", "isRecord:" + isRecord);
        if (isRecord) {// 如果已经开始录像，则停止录像
            if (type == WELCOME) {
                welcome_record.setClickable(false); // 生成文件过程中不能再点
            } else {
                play_record.setClickable(false);
            }

            isRecord = false;
            JNI.stopRecord();
            handler.sendMessage(handler.obtainMessage(MSG_RECORD_SUCCESS));
            handler.sendMessage(handler.obtainMessage(MSG_RECORD_SUCCESS_PLAY));

        } else {
            File file = new File(PATH_VIDEO_PHONE);
            if (!file.exists())
                file.mkdirs();
            SimpleDateFormat formatter = new SimpleDateFormat("HHmmss");
            java.sql.Date curDate = new java.sql.Date(System.currentTimeMillis());
            String str = formatter.format(curDate);
            PATH_VIDEO_TEMP=PATH_VIDEO_PHONE + str;
            int ret = JNI.startRecord(PATH_VIDEO_TEMP + ".avi", nVideoWidth, nVideoHeight);
            // A return of 0 counts as started. The flags also request a snapshot, which
            // savePhotoImage clears without writing because videoCapture is set. The chronometer
            // restarts from zero. Any other return posts MSG_RECORD_FAILED, which only logs.
            if (ret == 0) {
                capture =  true;
            videoCapture = true;
            isTakepic = true;
            isRecord = true;
                if (type == WELCOME) {
                    welcome_record.setImageResource(R.drawable.record_press);
                } else {
                    play_record.setImageResource(R.drawable.talking_recoed_press);
                }
                findViewById(R.id.linearLayout_timer)
                        .setVisibility(View.VISIBLE);
                tv_timer.setBase(SystemClock.elapsedRealtime());
                tv_timer.start();
            } else {
                handler.sendMessage(handler.obtainMessage(MSG_RECORD_FAILED));
            }
        }
    }

    // 显示等待
    private void showLoading(String msg) {
        // The dialog is built once and reused while the field is non-null, so a later call keeps
        // the first message. Any key on the dialog, Back included, dismisses it and calls
        // JNI.pauseCmd.
        if (!isFinishing()) {
            if (loadingDlg == null) {
                loadingDlg = new LoadingDialog(this, msg);
            }
            loadingDlg.show();
            loadingDlg.setOnKeyListener(new OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {
                    if (loadingDlg != null) {
                        loadingDlg.dismiss();
                        loadingDlg = null;
                    }
                    JNI.pauseCmd();
                    return true;
                }
            });
        }

    }

    /**
     * 把接听时间记录到数据库
     *
     * @param time
     */
    public void insert(final String time) {
        // Stores the answer time in the receive table of play.db on a worker thread, skipping null
        // and -1. The time is bound as a parameter, and NULL fills the first column.
        if (time == null || time.equals("-1"))
            return;
        Log.i("url", "保存到数据库中的时间=" + time);
        new Thread() {
            public void run() {
                // 打开数据库
                SQLiteDatabase db = getApplicationContext().openOrCreateDatabase(
                        "play.db", MODE_PRIVATE, null);
                Refuse refuse = new Refuse();
                refuse.time = time;
                db.execSQL("INSERT INTO receive VALUES (NULL,?)",
                        new Object[]{refuse.time});

                if (db != null)
                    db.close();
            };
        }.start();
    }

    /**
     * 震动
     */
    private void vibrate() {
        // One 200 ms pulse, separate from the looping ring vibration held in the vibrator field.
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(200);
    }

    /**
     * 未接听通知
     */
    @SuppressLint("NewApi")
    protected void noticeNewPush() {
        // Posts a missed-call notification titled with localName. From Android O a
        // default-importance channel is created first; creating an existing channel again changes
        // nothing. The notification ID is the current time cast to int, so each missed call gets
        // its own entry.
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "vistdoor1";
            String name = "woan1";
            NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(channel);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(MyApplication.getAppContext(), "vistdoor1");
        } else {
            builder = new Notification.Builder(MyApplication.getAppContext());
        }
        // 定义图标
        builder.setSmallIcon(R.drawable.notification2);
        builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.notification_large));
        // 滚动文字内容
        builder.setTicker(getString(R.string.dont_pick_ticker));
        // 显示时间
        builder.setWhen(System.currentTimeMillis());
        // 定义标题
        builder.setContentTitle(localName);
        // 定义内容
        builder.setContentText(getString(R.string.dont_pick_content));
        builder.setDefaults(Notification.DEFAULT_ALL);
        // 构建通知对象
        Notification notification = builder.build();
        int id = (int) System.currentTimeMillis();
        manager.notify(id, notification);
    }

    /**
     * 判断app是否在前台运行
     *
     * @param context
     * @param class_name
     * @return
     */
    private boolean isForeground(Context context, String class_name) {
        // Compares the top activity of the most recent running task with the given class name.
        // Null or empty input and an empty task list give false.
        if (context == null || TextUtils.isEmpty(class_name))
            return false;
        ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        List<RunningTaskInfo> list = am.getRunningTasks(1);
        if (list != null && list.size() > 0) {
            ComponentName cpn = list.get(0).topActivity;
            if (class_name.equals(cpn.getClassName()))
                return true;
        }
        return false;
    }

    private Lock lock;

    /**
     * 等待设备初始化线程
     */
	class InitPlayThread extends Thread {
		/**
		 * Connect thread for the ringing path. It warns when not on Wi-Fi, initializes P2P (0 or
		 * -2 counts as success), connects to DID, reads the version and starts the session
		 * checker. For firmware after 180505 it also starts the busy checker. Audio starts with
		 * playback muted unless the call was already answered. initGetInfos then queries the
		 * state, and MSG_CHANGE_LOCK_NUM follows unless teardown began.
		 */
		@Override
		public void run() {
			Log.i("url","-----------InitPlayThread-InitPlayThread");
			boolean isWifi = isWifi();
			if (!isWifi) {
				handler.sendMessage(handler.obtainMessage(MSG_NOT_WIFI));
			}
			Log.i("url","-----------InitPlayThread-JNI.P2Pinit");
			int ret = JNI.P2Pinit(INITSTRING);
			Log.i("url","-----------InitPlayThread-JNI.P2Pinitret:"+ret);
			/** 初始化返回0或者-2都是初始化成功 */
			if (ret == 0 || ret == -2){
				if (!isDeInitPlay) {// 初始化成功并且没有退出activity,连接设备
					// A negative Session is reported as offline and ends the thread.
					Session = JNI.P2Pconnect(DID, 7);
					Log.i("url", "InitPlayThread--连接服务器JNI.P2Pconnect:" + Session);
					if (Session < 0) {// 连接失败
						Log.i("url","InitPlayThread--连上Session,连接失败:"+Session);
						handler.sendMessage(handler.obtainMessage(MSG_DEVICE_OFFLINE));
						return;
					}
					if (!isDeInitPlay) {
						int cmd = 0x35;
						// Parses the version exactly as initGetInfos does; it runs here because
						// the busy-checker decision below needs firmVersion before initGetInfos
						// runs.
						oldVersion = sendCmd(cmd, "0", 4);
						Log.i("url", "result35  oldVersion=" + oldVersion);
						if(oldVersion != null && !oldVersion.trim().equals(""))
                        {
                            String[] split = oldVersion.split("_");
                            if(split.length >= 3) {
                                String version = split[2];
                                if(version.trim().length() > 6) {
                                    firmVersion = version.trim().substring(1,version.trim().length() - 6);
                                    VersionString = version.trim().substring(0,version.trim().length() - 4);
                                }
                            }
						}
                        Log.i("url", "InitPlayThread--检测session");
                        checkP2P = new CheckP2PSessionThread();
                        checkP2P.start();

						if(!TextUtils.isEmpty(firmVersion) && firmVersion.compareTo("180505") > 0) {
							checkPick = new CheckisPickedThread();
							checkPick.start();
						}

						if (Session != -1 && !isStartAudio) {
							if (DEVID.startsWith("TW")) {
								JNI.AudioStart(Session, 1, 2, 0);
							} else if (DEVID.startsWith("AU") || DEVID.startsWith("MLWADP")) {
								JNI.AudioStart(Session, 1, 2, 2);
							} else {
								JNI.AudioStart(Session, 1, 2, 1);// 默认分离播放模式
							}
							// While ringing, sending is off and playback muted; the isPick branch
							// covers an answer that came before this point.
							JNI.AudioSend(Session, 0);
							JNI.AudioMute(Session, 1);// 关闭扬声器
                            isStartAudio = true;
                            // 已接听则开启声音
                            if(isPick){
                                JNI.AudioSend(Session, 0);
							    JNI.AudioMute(Session, 0);
                            }
						}
                        initGetInfos();
						if (!isDeInitPlay) { // 初始化完成是否退出了activity
							Log.i("url", "InitPlayThread--查询完锁的数量后再去更新锁的数量");
							handler.sendMessage(handler.obtainMessage(MSG_CHANGE_LOCK_NUM));
						}
					}
				}
			}else {
				Log.i("url", "InitPlayThread 连接失败ret:" + ret);
				handler.sendMessage(handler.obtainMessage(MSG_P2P_FAIL));
				return;
			}
		}
	}
    /**
     * 检测P2P连接状态的线程
     */
    private class CheckP2PSessionThread extends Thread {
        /**
         * Cleared by deinit to end the loop; the loop also ends once isDeInitPlay is set.
         */
        private boolean isRunning;
        private int count;

        /**
         * Polls JNI.P2PCheck once a second. A result of -12 or -13 calls reConnectP2P and ends
         * this thread. Other nonzero results count up and zero resets the count; three in a row
         * post MSG_DEVICE_OFFLINE. For example, results 0, -1, -1, -1 report offline at the fourth
         * check.
         */
        @Override
        public void run() {
            isRunning = true;
            count = 0;
            while (isRunning && !isDeInitPlay) {
                Log.i("url", "检查的JNI.P2PCheck(Session) =" + Session);
                int checkResult = JNI.P2PCheck(Session);
                Log.i("url", "离线 checkResult =" + checkResult);
                if (checkResult == -12 || checkResult == -13) {
                    // 如果检测状态为断开连接,重新连接
                    reConnectP2P();
                    isRunning = false;
                    break;
                } else {
                    if (checkResult != 0)
                        count++;
                    else
                        count = 0;
                }
                if (count >= 3) {// 连续检测三次不正常的连接
                    Log.i("url", "检测到三次不正常的连接");
                    handler.sendMessage(handler.obtainMessage(MSG_DEVICE_OFFLINE));
                    break;
                } else {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
	/**
	 * Polls 0x68 on channel 5 every 2 s until isPick or isDeInitPlay is set. A reply containing
	 * <talk>1</talk> is treated as busy: 0x29 and 0x32 are sent and MSG_SOMEBODY_WATCH is posted.
	 * A null reply to either of those posts MSG_LOGIN_FAIL and ends the thread; otherwise the loop
	 * keeps polling after the report.
	 */
	private class CheckisPickedThread extends Thread {

		@Override
		public void run() {
			super.run();
			while(!isPick && !isDeInitPlay) {
                String result68 = JNI.cmdFromP2P(Session,5, 0x68, "0", 1); // 监听是否接听

				Log.i("url", "result68:" + result68);
				if(result68 != null && result68.contains("<talk>1</talk>")) {
                    int cmd41 = 0x29;
					String stopVideo = sendCmd(cmd41, "0", 4);
					Log.i("url", "stopVideo" + stopVideo);
					if (stopVideo == null) {
						handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
						return;
					}
                    int cmd50 = 0x32;
					String stopAudio = sendCmd(cmd50, "0", 4);
					Log.i("url", "stopAudio" + stopAudio);
					if (stopAudio == null) {
						handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
						return;
					}
					handler.sendMessage(handler.obtainMessage(MSG_SOMEBODY_WATCH));
				}
				try {
					sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
    /**
     * 监控线程
     */
    class MonitorInitPlayThread extends Thread {
        /**
         * Connect thread for monitor mode. After P2P init and connect it starts the session
         * checker, then sends 0x61 with "1". A null reply fails and "0" reports the device busy.
         * Any other reply starts audio with playback on and runs initGetInfos. It then applies the
         * lock layout and, while the stored key is still admin, opens the password dialog on the
         * UI thread.
         */
        @Override
        public void run() {
            boolean isWifi = isWifi();
            if (!isWifi) {
                handler.sendMessage(handler.obtainMessage(MSG_NOT_WIFI));
            }
            Session = -1;
            Log.i("url", "P2Pinit开始初始化");
            int ret = JNI.P2Pinit(INITSTRING);
            Log.i("url", "monitorInitPlay--ret:" + ret);
            if (ret == 0 || -2 == ret) {
                Log.i("url", "P2Pinit初始化完成");
                Session = JNI.P2Pconnect(DID, 7);
                Log.i("url", "monitorInitPlay--连接服务器JNI.P2Pconnect:" + Session);
                if (Session < 0) {
                    handler.sendMessage(handler.obtainMessage(MSG_DEVICE_OFFLINE));
                    return;
                }
                if (!isDeInitPlay) {// 连接服务器
                    Log.i("url", "monitorInitPlay--检测session");
                    checkP2P = new CheckP2PSessionThread();
                    checkP2P.start();
                    // Stops here when the activity is already finishing, leaving the checker that
                    // was just started running.
                    boolean isOver = isFinishing();
                    Log.i("url", "isOver:" + isOver);
                    if (isOver) {
                        return;
                    }
                    Log.i("url", "monitorInitPlay--开始发送61命令");
                    // 发送0x61验证是否这是用户正在监控设备
                    int cmd61 = 0x61;
                    String result61 = sendCmd(cmd61, "1", 3);
                    Log.i("url", "monitorInitPlay--result61" + result61);
                    if (result61 == null) {
                        handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
                        return;
                    } else if (result61.equals("0")) {
                        // 设备用户正在使用!
                        handler.sendMessage(handler.obtainMessage(MSG_SOMEBODY_WATCH));
                        return;
                    } else {
                        if (Session != -1 && !isStartAudio) {
                            if (DEVID.startsWith("TW")) {
                                JNI.AudioStart(Session, 1, 2, 0);
                            } else if (DEVID.startsWith("AU") || DEVID.startsWith("MLWADP")) {
                                JNI.AudioStart(Session, 1, 2, 2);
                            } else {
                                JNI.AudioStart(Session, 1, 2, 1);// 默认分离播放模式
                            }
                            isStartAudio = true;
                            JNI.AudioSend(Session, 0);
                            JNI.AudioMute(Session, 0);
                        }
                        initGetInfos();
                        if (!isDeInitPlay) { // 初始化完成是否退出了activity
                            Log.i("url", "monitorInitPlay--查询完锁的数量后再去更新锁的数量");
                            handler.sendMessage(handler.obtainMessage(MSG_CHANGE_LOCK_NUM));
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    if (position >= 0 && Config.woanDeviceList.get(position).getLocalKey().equals("admin")) {
                                        // 如果是默认密码就进入修改密码界面
                                        showAdminDialog(Config.woanDeviceList.get(position).getID());
                                    }
                                }
                            });
						}
					}
				}
			}else{
				handler.sendMessage(handler.obtainMessage(MSG_P2P_FAIL));
			}
		}
	}
    /**
     * Thread handles. Each start site checks for null so a second start is skipped; reConnectP2P
     * and deinit join and clear them.
     */
    InitPlayThread initPlayThread = null;
    PickedPlayThread pickedPlayThread = null;
    MonitorInitPlayThread monitorInitPlayThread = null;
    VersionUpdateCheckThread updateCheckThread = null;

    /**
     * Started by the answer handler. It first waits for InitPlayThread so that Session is set,
     * then sends 0x61 with "1". A reply of "0" stops video with 0x29 and audio with 0x32 and shows
     * the busy dialog. A null reply reports a failure, and any other reply lets the call continue.
     */
    class PickedPlayThread extends Thread {
        @Override
        public void run() {
            if (initPlayThread != null) {
                try {
                    Log.i("url", "---------initPlayThread加入[接听]线程...");
                    initPlayThread.join();
                    initPlayThread = null;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Log.i("url", "-------------initPlayThread执行完成...");
            if (mAout != null)
                mAout.setPlaySound(true);
            int cmd61 = 0x61;
            String result61 = sendCmd(cmd61, "1", 3);
            Log.i("url", "result61=" + result61);
            if (result61 == null) {
                handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
            } else if (result61.equals("0")) {
                int cmd41 = 0x29;
                String stopVideo = sendCmd(cmd41, "0", 4);
                Log.i("url", "stopVideo" + stopVideo);
                if (stopVideo == null) {
                    handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
                    return;
                }

                int cmd50 = 0x32;
                String stopAudio = sendCmd(cmd50, "0", 4);
                Log.i("url", "stopAudio" + stopAudio);
                if (stopAudio == null) {
                    handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
                    return;
                }

                handler.sendMessage(handler.obtainMessage(MSG_SOMEBODY_WATCH));
            }
        }
    }

    // 开锁
    private class UnlockRunnable implements Runnable {
        /**
         * Gate index sent as the 0x56 argument: BIG_GATE "1" or SMALL_GATE "0".
         */
        private String index;

        public UnlockRunnable(String index) {
            this.index = index;
        }

        @Override
        public void run() {
            int cmd56 = 0x56;
            String result56 = sendCmd(cmd56, index, 3);
            Log.i("woan", "sendUnlockCmd index" + index + "result" + result56);
            // A reply of "1" starts the gate animation; any other non-null reply shows the failure
            // toast.
            if (result56 == null) {
                handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
            } else if (result56.equals("1")) {
                handler.sendMessage(handler.obtainMessage(MSG_UNLOCK_SUCCESS));
            } else {
                handler.sendMessage(handler.obtainMessage(MSG_UNLOCK_FAILED));
            }
        }
    }

    /**
     * 倒计时
     *
     */
    class MyCountDownTimer extends CountDownTimer {
        /**
         * @param millisInFuture    The number of millis in the future from the call to
         *                          {@link #start()} until the countdown is done and
         *                          {@link #onFinish()} is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */
        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Both the pick and the talk countdowns end here and hang up through MSG_WELCOME_HUNGUP;
         * isTimeOver marks the hang-up as a timeout.
         */
        @Override
        public void onFinish() {
            Log.i("woan", "倒计时结束");
            isTimeOver = true;
            handler.sendMessage(handler.obtainMessage(MSG_WELCOME_HUNGUP));
        }

        /**
         * Shows the remaining time as 0m:ss. Zero-padding is only applied below 15 s, so 75000 ms
         * shows 01:15 and 65000 ms shows 01:05. In the last 15 s of minute 0 the text turns red
         * and clickable, so 12000 ms shows 00:12 in red. At 0 s it shows 00:00.
         */
        @Override
        public void onTick(long millisUntilFinished) {
            long total = millisUntilFinished / 1000;
            long m = 0;
            long s = 0;
            int minute = 0;
            int second = 0;
            if (total != 0) {
                m = total / 60;
                s = total % 60;
                minute = (int) m;
                second = (int) s;
            }
            StringBuffer str = new StringBuffer();
            str.append("0" + minute + ":");
            if (second < 15) {// 数字小于15秒变成红色
                if (second < 10) {
                    str.append("0" + second);
                } else {
                    str.append(second);
                }
                if (minute == 0) {
                    countDownText.setTextColor(Color.RED);
                    countDownText.setClickable(true);
                } else {
                    countDownText.setTextColor(Color.WHITE);
                    countDownText.setClickable(false);
                }
            } else {
                str.append(second);
                countDownText.setTextColor(Color.WHITE);
                countDownText.setClickable(false);
            }
            countDownText.setText(str);
        }

    }

    /**
     * Started by initGetInfos. It asks the TMS_IP server for DEVID's latest version with command
     * 0x35, parses it into newVersion, and sets hadNewVersion when newVersion sorts after
     * oldVersion as a string. A missing TMS_IP posts MSG_LOGIN_FAIL; a null reply, a nonzero parse
     * result or a null oldVersion ends it quietly.
     */
    class VersionUpdateCheckThread extends Thread {// 版本更新检查
        @Override
        public void run() {
            SharedPreferences sharedPreferences = getSharedPreferences(
                    "sanzhonghuichuang", MODE_APPEND);
            String tms_ip = sharedPreferences.getString("TMS_IP", null);
            if (tms_ip == null) {
                handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
                return;
            } else {
                String xmlStr = getStrOfversion(DEVID);
                char cmdv = 0x35;
                String result = JNI.getString(tms_ip, cmdv, xmlStr, xmlStr.length());
                if (result == null) {
                    return;
                } else {
                    int parseResult = parseVersionXml(result);
                    if (parseResult != 0)
                        return;

                    if (oldVersion == null) {
                        return;
                    }
                    if (newVersion != null && newVersion.compareTo(oldVersion) > 0) {
                        hadNewVersion = true;
                    }
                    Log.i("url", "VersionUpdateCheckThrad--检查固件升级完成hadNewVersion=" + hadNewVersion);
                }
            }
        }
    }

    /**
     * Shows the current and latest firmware before leaving. type is MSG_FINISH_TOP_LEFT or
     * MSG_FINISH_DECLINE and picks the exit that follows cancel. The confirm button sends 0x34
     * from a worker thread only when a newer version exists, reporting through
     * MSG_SHOW_UPDATE_RESULT with arg1 set to type. Otherwise it just closes the dialog and the
     * session continues.
     */
    public void updateDialog(final int type) {
        if (!isFinishing()) {
            final AlertDialog mDialog = new AlertDialog.Builder(WoanPlayActivity.this).create();
            mDialog.show();
            mDialog.getWindow().setContentView(R.layout.dialog_firm_update);
            TextView current_firm_version = (TextView) mDialog.getWindow().findViewById(R.id.current_firm_version);
            TextView lastest_firm_version = (TextView) mDialog.getWindow().findViewById(R.id.lastest_firm_version);
            current_firm_version.setText(getString(R.string.current_firm_version) + oldVersion.trim());
            if(!TextUtils.isEmpty(newVersion)){
            	lastest_firm_version.setText(getString(R.string.lastest_firm_version) + newVersion.trim());
            }else{
            	lastest_firm_version.setText(getString(R.string.lastest_firm_version) + getString(R.string.no_new_version));
            }
            mDialog.getWindow().findViewById(R.id.login_txv_cancel).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                    if (type == MSG_FINISH_TOP_LEFT) {
                        showLoading(getString(R.string.play_exiting));
                        handler.sendEmptyMessageDelayed(MSG_FINISH_TOP_LEFT, 4000);
                        new Thread() {
                            public void run() {
                                deInitPlay();
                                handler.sendEmptyMessage(MSG_FINISH_TOP_LEFT);
                            }
                        }.start();
                    } else {
                        showLoading(getString(R.string.play_exiting));
                        handler.sendEmptyMessageDelayed(MSG_FINISH_DECLINE, 4000);
                        new Thread() {
                            public void run() {
                                deInitPlay();
                                handler.sendEmptyMessage(MSG_FINISH_DECLINE);
                            }
                        }.start();
                    }
                }
            });
            TextView login_txv_sure = (TextView) mDialog.getWindow().findViewById(R.id.login_txv_sure);
            // The update label appears only when the trimmed versions differ and the old one sorts
            // before the new one; otherwise the button reads OK.
            if(!TextUtils.isEmpty(newVersion) && !oldVersion.trim().equals(newVersion.trim()) && oldVersion.compareTo(newVersion) < 0){
                login_txv_sure.setText(getString(R.string.ipcupdate_xml_sure));
            } else {
				login_txv_sure.setText(getString(R.string.tip_ok));
			}
            login_txv_sure.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!TextUtils.isEmpty(newVersion) && !TextUtils.isEmpty(oldVersion) && oldVersion.compareTo(newVersion) < 0) {
                        showLoading(getString(R.string.updating));
                        // 发送固件升级命令,返回1表示升级成功
                        new Thread() {
                            @Override
                            public void run() {
                                int cmd52 = 0x34;
                                updateResult = sendCmd(cmd52, "0", 4);
                                Message m = handler.obtainMessage(MSG_SHOW_UPDATE_RESULT);
                                m.arg1 = type;
                                handler.sendMessage(m);
                            }
                        }.start();
                    }
                    mDialog.dismiss();
                }
            });
        }
    }

    /**
     * Raw 0x34 reply; MSG_SHOW_UPDATE_RESULT shows success for "1".
     */
    private String updateResult;

    private static final String BIG_GATE = "1";
    private static final String SMALL_GATE = "0";
    /**
     * Set by VersionUpdateCheckThread; while true, the exit controls open updateDialog instead of
     * tearing down directly.
     */
    boolean hadNewVersion = false;
    /**
     * Title for the missed-call notification, replaced by the device's local name once
     * MSG_SET_DEVICE_NAME finds it.
     */
    private String localName = "Homebell";

    /**
     * Version query body for VersionUpdateCheckThread.
     */
    public static String getStrOfversion(String devid) {
        String format = "<?xml version=\"1.0\"?><REQ><devId>%s</devId></REQ>";
        return String.format(format, devid);
    }

    /**
     * A nonzero result is returned as is, and wrong element counts return -1. A single version
     * element is stored in newVersion and 0 is returned. An exception is logged, also returns 0
     * and leaves newVersion unchanged.
     */
    private int parseVersionXml(String xmlStr) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            // 设置忽略空格等空字符
            factory.setIgnoringElementContentWhitespace(true);
            // 取得DocumentBulider对象
            InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
            DocumentBuilder builder = factory.newDocumentBuilder();
            // 取得Document对象
            Document document = builder.parse(is);
            // 取得根节点元素
            Element root = document.getDocumentElement();
            NodeList nodelist = root.getElementsByTagName("result");
            int size = nodelist.getLength();
            if (size != 1) {
                return -1;
            }
            // 获得resElement
            Element resElement = (Element) nodelist.item(0);
            int res = Integer.parseInt(resElement.getFirstChild().getNodeValue());
            if (res != 0) {
                // 不存在升级信息
                return res;
            }
            NodeList statuslist = root.getElementsByTagName("version");
            size = statuslist.getLength();
            if (size != 1) {
                return -1;
            }
            // 获得statusElement
            Element resElement2 = (Element) statuslist.item(0);
            newVersion = resElement2.getFirstChild().getNodeValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 显示修改密码对话框
     */
    private void showAdminDialog(String devId) {
        // Touching outside does not close it. Confirming repeats the preparation of the settings
        // click and opens BellSettingActivity with modifypwd true and request code 0, so
        // onActivityResult restores the session the same way.
        if (!isFinishing()) {
            final AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.show();
            dialog.setCanceledOnTouchOutside(false);
            dialog.getWindow().setContentView(R.layout.dialog_floatwindow_default_admin);
            // 确定按钮点击事件
            dialog.getWindow().findViewById(R.id.login_txv_sure).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (mManager != null && !isSpeakOn) {
                        try {
                            if (localWakeLock != null) {// 释放锁
                                localWakeLock.release();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        mManager.unregisterListener(WoanPlayActivity.this);
                        isSensorRegistered = false;
                    }
                    // 界面跳转打开免提
                    if (!isSpeakOn) {
                        stopSpeak();
                    }
                    isSetting = true;
                    /**
                     * 按下主页和菜单键后,不至于启动其他应用 true
                     */
                    isPicked = true;
                    // 界面跳转取消计时
                    if (isEnterSpeak) {
                        if (countDownPlay != null) countDownPlay.cancel();
                        if (countDownDismiss != null) countDownDismiss.cancel();
                    } else {
                        if (countDownPick != null) countDownPick.cancel();
                    }

                    if (mp_wel != null) {
                        mp_wel.stop();
                        mp_wel.release();
                        mp_wel = null;
                    }
                    if (vibrator != null) {
                        vibrator.cancel();
                        vibrator = null;
                    }
                    // 如果此时正在录屏,则暂停录屏
                    if (isRecord) {
                        isRecord = false;
                        JNI.stopRecord();
                    }
                    Intent intent = new Intent(WoanPlayActivity.this, BellSettingActivity.class);
                    intent.putExtra("modifypwd", true);
                    intent.putExtra("Session", Session);
                    intent.putExtra("position", position);
                    intent.putExtra("tfCard", tfCard);
                    intent.putExtra("type", 2);
                    intent.putExtra("connectSSID", connectSSID);
                    intent.putExtra("DID", DID);
                    intent.putExtra("sendNewBuff", sendNewBuff);
                    intent.putExtra("sendNewCmd", sendNewCmd);
                    intent.putExtra("VersionString", VersionString);
                    intent.putExtra("isPermission", isPermission);
                    startActivityForResult(intent, 0);
                }
            });
        }
    }

    /**
     * 读写手机空间权限提示
     */
    private void readPermissionHint() {
        // Shown after a failed snapshot write; its one button closes it.
        if (!isFinishing()) {
            final AlertDialog mDialog = new AlertDialog.Builder(WoanPlayActivity.this).create();
            mDialog.show();
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.getWindow().setContentView(R.layout.dialog_storage_less_hint);
            mDialog.getWindow().findViewById(R.id.login_txv_set).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                }
            });
        }
    }

    /**
     * Latest dialog from finishHint or monitorfinishHint; MSG_DEVICE_OFFLINE_SHUT dismisses it.
     */
    AlertDialog mDialog;

    /**
     * 设备被占用
     *
     * @param hintText
     */
    private void finishHint(String hintText) {
        // Shows the text and schedules MSG_DEVICE_OFFLINE_SHUT after 1.5 s, so the screen closes
        // without user input. Nothing happens once finishing or torn down.
        if (!isFinishing() && !isDeInitPlay) {
            handler.sendEmptyMessageDelayed(MSG_DEVICE_OFFLINE_SHUT, 1500);
            mDialog = new AlertDialog.Builder(this).create();
            mDialog.show();
            mDialog.setCanceledOnTouchOutside(true);
            mDialog.getWindow().setContentView(R.layout.dialog_device_offline);
            TextView hintTextView = (TextView) mDialog.getWindow().findViewById(R.id.hintText);
            hintTextView.setText(hintText);
        }
    }

    /**
     * Monitor variant with no timer; the screen closes only when the user presses OK.
     */
    private void monitorfinishHint() {
        if (!isFinishing() && !isDeInitPlay) {
            mDialog = new AlertDialog.Builder(this).create();
            mDialog.show();
            mDialog.setCanceledOnTouchOutside(true);
            mDialog.getWindow().setContentView(R.layout.dialog_device_offline_monitor);
            mDialog.getWindow().findViewById(R.id.login_txv_sure).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                    handler.sendMessage(handler
                            .obtainMessage(MSG_DEVICE_OFFLINE_SHUT));
                }
            });
        }
    }

    /**
     * login_txv_sure closes the hint while connecting goes on; login_txv_cancel exits the
     * application.
     */
    private void netHint() {
        if (!isFinishing()) {
            AlertDialog mDialog = new AlertDialog.Builder(this).create();
            mDialog.show();
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.getWindow().setContentView(R.layout.dialog_network_tip);
            mDialog.getWindow().findViewById(R.id.login_txv_sure).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                }
            });
            mDialog.getWindow().findViewById(R.id.login_txv_sure).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                }
            });
            mDialog.getWindow().findViewById(R.id.login_txv_cancel).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    MyApplication.getInstance().exit();
                }
            });
        }
    }

    /**
     * Builds the ringtone once. The mCustomRingtone preference holds a URI and defaults to the
     * system ringtone. The value R.raw.doorbell selects the bundled sound on the music stream
     * instead of the ring stream. Both loop until a stop site or deinit stops them. An exception
     * is logged with no retry.
     */
    private void startAlarm() {
        if (mp_wel == null) {
            SharedPreferences sharedPreferences = getSharedPreferences(
                    "sanzhonghuichuang", MODE_APPEND);
            // Check if an uri is stored in shared preferences
            mUri = sharedPreferences.getString("mCustomRingtone",
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                            .toString());
            Log.i("woan", "play mUri:" + mUri);
            Uri uri_temp = null;
            try {
                if (!mUri.equals("R.raw.doorbell")) {
                    mp_wel = new MediaPlayer();
                    uri_temp = Uri.parse(mUri);
                    mp_wel.setDataSource(this, uri_temp);
                    mp_wel.setAudioStreamType(AudioManager.STREAM_RING);
                    mp_wel.setLooping(true);
                    mp_wel.prepare();

                    mp_wel.setOnPreparedListener(new OnPreparedListener() {

                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            // Playback starts only when the callback belongs to the current
                            // mp_wel.
                            Log.i("woan", "mp_wel == mp" + (mp_wel == mp));
                            if (mp_wel == mp)
                                mp_wel.start();
                        }

                    });
                } else {
                    mp_wel = MediaPlayer.create(WoanPlayActivity.this,
                            R.raw.doorbell);
                    mp_wel.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mp_wel.setLooping(true);
                    mp_wel.start();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ringtone preference value, also checked by onKeyDown; empty until startAlarm runs.
     */
    String mUri = "";
    private Vibrator vibrator;

    private int recBufSize;
    private String cloudStr;
    private String cloud_day;
    private ProgressBar progressBar;// 等待接听圆圈

    /**
     * Speak-slider helpers: start turns sending on and mutes playback, stop turns sending off and
     * unmutes.
     */
    private void AlarmStartSpeak() {
        JNI.AudioSend(Session, 1);
        JNI.AudioMute(Session, 1);
    }

    private void AlarmStopSpeak() {
        JNI.AudioSend(Session, 0);
        JNI.AudioMute(Session, 0);
    }

    private void startSpeak() {
    }

    private void stopSpeak() {
    }

    // 开启声音回传
    public AudioRecord recordAudio() {
        // Builds an 8 kHz mono 16-bit recorder. The buffer is the minimum size rounded up to the
        // next multiple of 320 bytes, always adding one step: 1024 gives 1280 and 640 gives 960.
        // An uninitialized recorder posts MSG_AUDIO_ERR and the method returns null.
        AudioRecord m_record = null;
        recBufSize = AudioRecord.getMinBufferSize(8000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);

        // Buf需设置成n * 320
        int t = recBufSize / 320;
        recBufSize = (t + 1) * 320;
        if (recBufSize != AudioRecord.ERROR_BAD_VALUE) {
            m_record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, recBufSize);
            if (m_record == null || m_record.getState() != AudioRecord.STATE_INITIALIZED) {
                // 录音初始化失败
                handler.sendMessage(handler
                        .obtainMessage(MSG_AUDIO_ERR));
                m_record = null;
            }
        } else {
            // 录音支持的缓冲区失败
            handler.sendMessage(handler
                    .obtainMessage(MSG_AUDIO_ERR));
        }
        return m_record;
    }

    @SuppressLint("NewApi")
    private static boolean isAECAvailable() {
        return AcousticEchoCanceler.isAvailable();
    }

    @SuppressLint("NewApi")
    private static boolean isNSAvailable() {
        return NoiseSuppressor.isAvailable();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i("url", "Play onStop");
        Log.i("url", "isSensorRegistered=" + isSensorRegistered);
        Log.i("url", "Play onStop isPlayActivityActive=" + isPlayActivityActive);
        // Same exit test as onPause.
        if (!isSetting && !isSensorRegistered && isPlayActivityActive && !isBackFromUser && isPick) {
            Log.i("url", "onStop-exit()");
            MyApplication.getInstance().exit();
        }
    }

    /**
     * Entry point for the exit paths, called from worker threads. It marks teardown, hides the
     * spinner through runOnUiThread because views belong to the UI thread, then runs deinit on the
     * calling thread.
     */
    public void deInitPlay() {
        isDeInitPlay = true;
        isPlayActivityActive = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        deinit();
    }

    /**
     * Full teardown, in order. It stops commands and recording, detaches the callback and audio,
     * restores loudspeaker routing if needed, then disconnects and deinitializes P2P. Next it
     * unregisters receivers, stops Net_Service, drops the sensor and wake lock, stops ringing and
     * cancels timers. It waits for the worker threads, then releases the decoder. isDeInitPlay is
     * set first so loops and connect steps stop and onDestroy skips a second run.
     */
    public void deinit() {
        isDeInitPlay = true;
        JNI.pauseCmd();
        Log.i("url", "JNI.pauseCmd()");
        Log.i("url", "Play onDestroy----------------------------------------------");
        Log.i("url", "先断开Session(P2PDisconnect),再断开服务器连接(P2PDeinit)");
        Log.i("url", "停止音视频线程----");
        if (isRecord) {
            isRecord = false;
            JNI.stopRecord();
            Log.i("url", "Play onDestroy stopRecord");
        }
        JNI.PPPPSetCallbackContext(null);
        JNI.AudioStop();
        isStartAudio = false;
        // Earpiece mode left the system in a call mode; switching back resets it to MODE_NORMAL.
        if (!isSpeakOn) {
            setSpeakerphoneOn(true);
        }
        Log.i("url", "close1 Session=" + Session);
        if (Session >= 0) {
            JNI.P2PDisconnect(Session);
            Session = -1;
        }
        // P2PDeinit runs only after the session above is closed.
        int ret = JNI.P2PDeinit();
        Log.i("url", "P2PDeinit ret=" + ret);
        Log.i("url", "资源释放,Dialog销毁,停止服务,注销接受者,cancelCallback----");
        // A dialog still shown by CheckOfflineReceiver is dismissed before the receiver is
        // unregistered.
        if (checkOfflineReceiver != null) {
            if (checkOfflineReceiver.mDialog != null) {
                checkOfflineReceiver.mDialog.dismiss();
                checkOfflineReceiver.mDialog = null;
            }
            unregisterReceiver(checkOfflineReceiver);
            checkOfflineReceiver = null;
        }
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        if (mHomeKeyEventReceiver != null) {
            unregisterReceiver(mHomeKeyEventReceiver);
            mHomeKeyEventReceiver = null;
        }
        try {
            stopService(new Intent(WoanPlayActivity.this, Net_Service.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (!isSpeakOn && mManager != null) {
                if (localWakeLock != null) {// 释放锁
                    localWakeLock.release();
                    localWakeLock = null;
                }
                mManager.unregisterListener(this);// 注销传感器监听
                isSensorRegistered = false;
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        if (mp_wel != null) {
            if (mp_wel.isPlaying()) {
                mp_wel.stop();
            }
            mp_wel.release();
            mp_wel = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }

        if (countDownPlay != null) {
            countDownPlay.cancel();
            countDownPlay = null;
        }
        if (countDownPick != null) {
            countDownPick.cancel();
            countDownPick = null;
        }
        if (countDownDismiss != null) {
            countDownDismiss.cancel();
            countDownDismiss = null;
        }
        Log.i("url", "等待线程结束----");
        // The connect threads get bounded waits of 1.2 s and 3 s; after that the field is cleared
        // whether or not the thread has ended.
        if (monitorInitPlayThread != null) {
            try {
                Log.i("url", "monitorInitPlayThread.join()");
                monitorInitPlayThread.join(1200);
                monitorInitPlayThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
                Log.i("url", "monitorInitPlayThread.join()出错");
            }
            Log.i("url", "monitorInitPlayThread.join()结束");
        }
        if (initPlayThread != null) {
            try {
                Log.i("url", "initPlayThread在onDestroy执行...");
                initPlayThread.join(3000);
                initPlayThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (pickedPlayThread != null) {
            try {
                Log.i("url", "pickedPlayThread在onDestroy执行...");
                pickedPlayThread.join(3000);
                pickedPlayThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
                Log.i("url", "pickedPlayThread.join()出错");
            }
        }
        JNI.pauseCmd();
        Log.i("url", "close2 Session=" + Session);
        // A thread that connected after the first disconnect can leave a new handle in Session,
        // which is closed here.
        if (Session >= 0) {
            JNI.P2PDisconnect(Session);
        }
        // updateCheckThread and checkP2P are joined without a timeout; checkP2P leaves its loop
        // once isRunning or isDeInitPlay is seen after its current sleep.
        if (updateCheckThread != null) {
            try {
                updateCheckThread.join();
                updateCheckThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
                Log.i("url", "updateCheckThread.join()出错");
            }
        }
        if (checkP2P != null) {
            checkP2P.isRunning = false;
            try {
                checkP2P.join();
                Log.i("url", "Play checkP2P.join()");
                checkP2P = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
                Log.i("url", "checkP2P.join()出错");
            }
        }
        Log.i("url", "Play  Session" + Session);
        Log.i("url", "Play onDestroy P2PDisconnect");
        Log.i("url", "Play onDestroy checkP2P=" + checkP2P);
        Log.i("url", "Play onDestroy mAout=" + mAout);
        JNI.DecodeRelease();
        Log.i("url", "Play onDestroy DecodeRelease");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // deinit runs here only when no exit path has already run it.
        if (!isDeInitPlay) deinit();
        Log.i("url", "release图片");
        try {
            // Releases the slider views and drops the references; errors are logged.
            if (slideToPickView != null) {
                slideToPickView.release();
                slideToPickView = null;
            }
            if (slideView_speak != null) {
                slideView_speak.release();
                slideView_speak = null;
            }
            if (single_gate != null) {
                single_gate.release();
                single_gate = null;
            }
            if (big_gate != null) {
                big_gate.release();
                big_gate = null;
            }
            if (small_gate != null) {
                small_gate.release();
                small_gate = null;
            }
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i("url", "onDestroy()-end-----------------------------------------------");
        if (loadingDlg != null) {
            loadingDlg.dismiss();
            loadingDlg = null;
        }
        Log.i("url", "removeCallbacksAndMessages");
        // Clears pending messages, such as the 4 s fallback finish and the delayed shutdown, so
        // none runs after destruction.
        handler.removeCallbacksAndMessages(null);
        if (!isGoBackHome) {
            Log.i("url", "System.exit(0)");
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The title-bar and update exits skip the zoom transition.
        if (!isBackFromUser) {
            try {
                overridePendingTransition(R.anim.zoom_enter,
                        R.anim.my_scale_action);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A proximity reading of 0 means an object is near, and the screen-off wake lock is acquired.
     * Any other value releases it. setReferenceCounted(false) makes that single release undo all
     * earlier acquires.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] values = event.values;
        if (localWakeLock != null && values != null
                && event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            if (values[0] == 0.0) {// 贴近手机
                Log.i("url", "贴近手机");
                if (!localWakeLock.isHeld()) {
                    localWakeLock.acquire();// 开启锁屏
                }
            } else {
                Log.i("url", "远离手机");
                if (localWakeLock.isHeld()) {
                    localWakeLock.setReferenceCounted(false);
                    localWakeLock.release();// 释放锁屏
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * 菜单自动隐藏倒计时
     */
    class DismissCountDownTimer extends CountDownTimer {
        /**
         * @param millisInFuture    The number of millis in the future from the call to
         *                          {@link #start()} until the countdown is done and
         *                          {@link #onFinish()} is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */
        public DismissCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Hides the menus 5 s after the last start or restart; with the interval equal to the
         * total, onTick does no work.
         */
        @Override
        public void onFinish() {
            handler.sendMessage(handler.obtainMessage(MSG_DISMISS_MENU));
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }

}
