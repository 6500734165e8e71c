/*
 * Tests how doorbell events reach the phone and what each one opens. Three routes are covered:
 * pushService's long-lived link to StandIns.tms, Firebase messages through FcmPushService, and
 * Huawei push broadcasts. added() leaves the phone signed in, bound to the doorbell on the TMS and
 * holding it in Device.db; connect() then starts pushService and waits until the TMS holds its
 * link under TOKEN, so added must come first. opened drains started-activity intents to find one
 * screen type. shown matches dialogs to a screen through their context chain.
 */
package com.ralrilor.push;

import static com.ralrilor.Harness.TOKEN;
import static com.ralrilor.Harness.app;
import static com.ralrilor.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.ralrilor.Harness;
import com.ralrilor.activity.AltDlgLowBatteryInfoActivity;
import com.ralrilor.activity.BellSettingActivity;
import com.ralrilor.activity.ChoosePhotosActivity;
import com.ralrilor.activity.HomeActivity;
import com.ralrilor.activity.WoanLauchActivity;
import com.ralrilor.activity.WoanPlayActivity;
import com.ralrilor.application.WoanDevice;
import com.ralrilor.application.Config;
import com.ralrilor.component.FcmIdService;
import com.ralrilor.component.FcmPushService;
import com.ralrilor.component.pushService;
import com.ralrilor.db.DeviceListDatabaseHelper;
import com.ralrilor.db.DeviceListDatabaseManager;
import com.ralrilor.standin.Doorbell;
import com.ralrilor.standin.StandIns;
import com.solmezo.ralrilor.R;
import com.google.firebase.iid.FirebaseInstanceId;
import com.huawei.hms.support.api.push.PushReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;

/** Doorbell events reaching the phone: the TMS push link, FCM and Huawei push, and what each opens. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * One doorbell ID is shared by the TMS binding, the Device.db row, Doorbell events and the
     * push XML, so all of them refer to the same device.
     */
    static final String ID = "MLWADP1000000001";
    /**
     * Kept in a field so stop can destroy a running service even when a test fails; tests that
     * destroy it themselves set it to null so it is not destroyed twice.
     */
    private ServiceController<pushService> link;

    @After
    public void stop() throws Exception {
        if (link != null) link.destroy();
        // StandIns.stop runs after each test, after the service is gone.
        StandIns.stop();
    }

    /** A signed-in phone that added the doorbell: bound on the TMS and kept in Device.db, as the add flow leaves it. */
    private static void added() throws Exception {
        Harness.signedIn();
        // computeIfAbsent creates this token's bind map on first use and keeps any binds already
        // there.
        StandIns.tms.binds.computeIfAbsent(TOKEN, t -> new LinkedHashMap<>()).put(ID, "Front door");
        WoanDevice device = new WoanDevice();
        device.setID(ID);
        device.setLocalName("Front door");
        // The check code later appears in the motion notification's title, right after the ID.
        device.setCheck("K7P2Q");
        new DeviceListDatabaseManager(new DeviceListDatabaseHelper(app(), "Device.db", null, 1).getWritableDatabase()).addDevice(device);
    }

    /** Runs the push service until its link is up on the TMS. */
    private void connect() {
        // Robolectric does not run started services by itself, so the service is created and its
        // startCommand called here.
        link = Robolectric.buildService(pushService.class, new Intent(app(), pushService.class)).create().startCommand(0, 1);
        assertTrue(waitFor(() -> StandIns.tms.links.containsKey(TOKEN)));
    }

    /** The next started activity of the given type (others are skipped); null if none comes. */
    private static Intent opened(Class<? extends Activity> type) {
        // A one-element array lets the lambda set the result. Intents of other types are popped
        // and thrown away, so they cannot be inspected afterwards.
        Intent[] found = {null};
        waitFor(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(app()).getNextStartedActivity()) != null; )
                if (i.getComponent().getClassName().equals(type.getName())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    private static String ring(String time) {
        return "<?xml version=\"1.0\"?><MSG><devName>Front+door</devName><devId>" + ID
                + "</devId><devDID>VSTB-100001-KPQRS</devDID><devType>1</devType><event>call</event><time>" + time + "</time></MSG>";
    }

    /** A Firebase data message, delivered to the app's messaging service as the platform does. */
    private static void fcm(String cmd, String xml) throws Exception {
        // The XML goes in URL-encoded, so the service has to decode it before parsing.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("cmd", cmd).putExtra("xml", URLEncoder.encode(xml, "utf-8"));
        Robolectric.buildService(FcmPushService.class, message).create().startCommand(0, 1);
    }

    /** The last dialog shown on the given screen (the host hands its receivers the screen's base context). */
    private static Dialog shown(Activity on) {
        Dialog last = null;
        for (Dialog d : ShadowDialog.getShownDialogs())
            for (Context c = d.getContext(); c != null; c = c instanceof ContextWrapper ? ((ContextWrapper) c).getBaseContext() : null) if (c == on.getBaseContext()) last = d;
        return last;
    }

    private static void broadcast(Intent broadcast) {
        app().sendBroadcast(broadcast);
        // Idling the main looper runs the receivers before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launcherStartsTheLinkWhichConnectsOnceSignedInAndReconnectsAfterADrop() throws Exception {
        Harness.standIns();
        Activity launcher = Robolectric.buildActivity(WoanLauchActivity.class).setup().get();
        // The launcher starts pushService itself; the test then builds the service from that same
        // intent.
        Intent start = shadowOf(launcher).getNextStartedService();
        assertEquals(pushService.class.getName(), start.getComponent().getClassName());
        link = Robolectric.buildService(pushService.class, start).create().startCommand(0, 1);
        Thread.sleep(1000);
        // A second after start, with nobody signed in, no link is open.
        assertTrue(StandIns.tms.links.isEmpty());

        // Signing in after start is enough: the running service opens its link with no restart.
        added();
        assertTrue(waitFor(() -> StandIns.tms.links.containsKey(TOKEN)));
        OutputStream first = StandIns.tms.links.get(TOKEN);
        // Closing the TMS side drops the link. A different stream under the same token then proves
        // the link was made again, and the ring sent over it still opens the call screen.
        first.close();
        assertTrue(waitFor(() -> StandIns.tms.links.get(TOKEN) != null && StandIns.tms.links.get(TOKEN) != first));
        Doorbell.press(ID);
        assertNotNull(opened(WoanPlayActivity.class));
    }

    @Test
    public void destroyingTheLinkEndsItAtOnceWithItsWakeUpAlarm() throws Exception {
        added();
        connect();
        AlarmManager alarms = app().getSystemService(AlarmManager.class);
        // A wake-up alarm exists while linked; destroy must cancel it and close the link.
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
        link.destroy();
        link = null;
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertTrue(waitFor(() -> !StandIns.tms.links.containsKey(TOKEN)));

        // Not yet signed in, the link waits for a token: destroying it does not wait out that pause.
        Harness.prefs().edit().remove("szImei").commit();
        // Only created, never started, and given 500 ms to start waiting for a token; destroy must
        // still return within a second.
        link = Robolectric.buildService(pushService.class).create();
        Thread.sleep(500);
        long start = System.currentTimeMillis();
        link.destroy();
        link = null;
        assertTrue(System.currentTimeMillis() - start < 1000);
    }

    @Test
    public void motionFetchesThePictureAndNotifiesOnlyWithPirPushOn() throws Exception {
        added();
        connect();
        File ir = new File(HomeActivity.PATH_APP + "/" + ID + "/ir/" + new SimpleDateFormat("yyyyMMdd").format(new Date()));
        Harness.prefs().edit().putInt("PIR_PUSH", 1).commit();
        // The low-battery event is sent right after motion and serves as a marker: once its screen
        // opens, the motion event ahead of it has been handled. With PIR_PUSH at 1 no picture
        // folder was made.
        Doorbell.motion(ID);
        Doorbell.lowBattery(ID);
        assertNotNull(opened(AltDlgLowBatteryInfoActivity.class));
        assertFalse(ir.exists());

        Thread.sleep(1000);
        Harness.prefs().edit().putInt("PIR_PUSH", 0).commit();
        // With PIR_PUSH at 0, motion saves one picture under ir/<today> and posts exactly one
        // notification.
        Doorbell.motion(ID);
        NotificationManager nm = app().getSystemService(NotificationManager.class);
        assertTrue(waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1));
        File[] saved = ir.listFiles();
        assertEquals(1, saved.length);
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("vistdoor", shown.getChannelId());
        assertEquals(ID + "K7P2Q", shown.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("image/*", tap.getType());
        // Tapping the notification views the saved picture through the package's ".fileProvider"
        // FileProvider.
        assertEquals(FileProvider.getUriForFile(app(), app().getPackageName() + ".fileProvider", saved[0]), tap.getData());
    }

    @Test
    public void ringOpensTheCallScreenForThatDoorbell() throws Exception {
        added();
        connect();
        Doorbell.press(ID);
        Intent call = opened(WoanPlayActivity.class);
        // The call intent carries the doorbell's ID, its local name from Device.db and the DID
        // from the event.
        assertEquals(ID, call.getStringExtra("DEVID"));
        assertEquals("Front door", call.getStringExtra("DEVNAME"));
        assertEquals("VSTB-100001-KPQRS", call.getStringExtra("did"));
    }

    @Test
    public void ringOpensNothingWhenRepeatedOrOldWhileAVideoPlaysOrOverAListedScreen() throws Exception {
        // Nothing is added first: the first ring alone opens a screen, and popping it empties the
        // queue for the check at the end.
        fcm("50", ring("20240101120000"));
        assertNotNull(shadowOf(app()).getNextStartedActivity());
        // The same time again, an earlier time, a newer time while isPlay is true, and a newer
        // time with BellSettingActivity on top all open nothing. The final assertNull covers all
        // four.
        fcm("50", ring("20240101120000"));
        fcm("50", ring("20240101115959"));
        Harness.prefs().edit().putBoolean("isPlay", true).commit();
        fcm("50", ring("20240101120001"));
        Harness.prefs().edit().putBoolean("isPlay", false).commit();
        ActivityManager.RunningTaskInfo front = new ActivityManager.RunningTaskInfo();
        front.topActivity = new ComponentName(app(), BellSettingActivity.class);
        shadowOf(app().getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(front));
        fcm("50", ring("20240101120002"));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void lowBatteryShowsTheDoorbellAndItsBatteryUntilConfirmed() throws Exception {
        added();
        // The battery value is set before the link opens, and the warning shows it as "battery 9".
        Doorbell.get(ID).set("battery", "9");
        connect();
        Doorbell.lowBattery(ID);
        // The service only starts the warning; it is built here from that intent so its text and
        // button can be checked.
        Activity warning = Robolectric.buildActivity(AltDlgLowBatteryInfoActivity.class, opened(AltDlgLowBatteryInfoActivity.class)).setup().get();
        assertTrue(Harness.texts(warning.getWindow().getDecorView()).contains("Device:" + ID + ",battery 9, please charge it."));
        warning.findViewById(R.id.altdlgrequestshare_txv_sure).performClick();
        assertTrue(warning.isFinishing());
    }

    @Test
    public void antiTheftAlarmOpensTheCallScreenForThatDoorbell() throws Exception {
        added();
        connect();
        Doorbell.antiTheft(ID);
        Intent call = opened(WoanPlayActivity.class);
        assertEquals(ID, call.getStringExtra("DEVID"));
        assertEquals("Front door", call.getStringExtra("DEVNAME"));
        // An anti-theft event opens the same call screen, with isAntiThieft set to true.
        assertTrue(call.getBooleanExtra("isAntiThieft", false));
    }

    @Test
    public void fcmMessageIsHandledAndItsTokenReachesTheServerOnceSignedIn() throws Exception {
        Harness.standIns();
        Intent refresh = new Intent("com.google.firebase.INSTANCE_ID_EVENT");
        Robolectric.buildService(FcmIdService.class, refresh).create().startCommand(0, 1);
        // Before sign-in, a token refresh sends nothing to the TMS.
        assertTrue(StandIns.tms.pushTokens.isEmpty());

        Harness.signedIn();
        Robolectric.buildService(FcmIdService.class, refresh).create().startCommand(0, 1);
        String token = FirebaseInstanceId.getInstance().getToken();
        // Once signed in, the TMS stores the Firebase token with its suffix under the user's
        // TOKEN, and the app keeps it in refreshedToken.
        assertEquals(token + "|FCM|VisitDoor", StandIns.tms.pushTokens.get(TOKEN));
        assertEquals(token, Harness.prefs().getString("refreshedToken", null));

        // Command 56 opens the low-battery warning straight from the message, taking DevID and
        // devBattery from the XML without any link.
        fcm("56", "<?xml version=\"1.0\"?><MSG><devName>Front+door</devName><devId>" + ID + "</devId><devBattery>9</devBattery><time>20240101120000</time></MSG>");
        Intent warning = shadowOf(app()).getNextStartedActivity();
        assertEquals(AltDlgLowBatteryInfoActivity.class.getName(), warning.getComponent().getClassName());
        assertEquals(ID, warning.getStringExtra("DevID"));
        assertEquals("9", warning.getStringExtra("devBattery"));
    }

    @Test
    public void huaweiMessageIsHandledAndItsTokenReachesTheServer() throws Exception {
        Harness.signedIn();
        // The Huawei token goes to the TMS with an HW tag instead of FCM.
        broadcast(new Intent(PushReceiver.ACTION_TOKEN).putExtra("device_token", "hw0001"));
        assertEquals("hw0001|HW|VisitDoor", StandIns.tms.pushTokens.get(TOKEN));

        // Huawei's payload is JSON: title holds the command and content holds the URL-encoded XML,
        // the same ring as the FCM path.
        String json = "{\"title\":\"50\",\"content\":\"" + URLEncoder.encode(ring("20240101120000"), "utf-8") + "\"}";
        broadcast(new Intent(PushReceiver.ACTION_RECEIVE).putExtra("msg_data", json.getBytes("utf-8")));
        Intent call = shadowOf(app()).getNextStartedActivity();
        assertEquals(WoanPlayActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(ID, call.getStringExtra("DEVID"));
        assertEquals("Front door", call.getStringExtra("DEVNAME"));
    }

    @Test
    public void offlineBroadcastShowsConnectingThenConnectedOrOfflineAndExits() throws Exception {
        WoanDevice device = new WoanDevice();
        device.setID(ID);
        // ChoosePhotosActivity looks up position 0 in the static device list, so the list is reset
        // to this one device.
        Config.woanDeviceList.clear();
        Config.woanDeviceList.add(device);
        Activity album = Robolectric.buildActivity(ChoosePhotosActivity.class,
                new Intent(app(), ChoosePhotosActivity.class).putExtra("position", 0)).setup().get();
        Intent offline = new Intent("com.ralrilor.broadcast.CHECK_OFFLINE");

        // The type extra drives the dialog: 0 shows connecting, 1 closes it with a "Connected."
        // toast, and 2 replaces it with the offline hint.
        broadcast(new Intent(offline).putExtra("type", 0));
        Dialog connecting = shown(album);
        assertTrue(connecting.isShowing());
        assertTrue(Harness.texts(connecting.getWindow().getDecorView()).contains("Connecting to the device..."));
        broadcast(new Intent(offline).putExtra("type", 1));
        assertFalse(connecting.isShowing());
        assertEquals("Connected.", ShadowToast.getTextOfLatestToast());

        broadcast(new Intent(offline).putExtra("type", 0));
        connecting = shown(album);
        broadcast(new Intent(offline).putExtra("type", 2));
        Dialog hint = shown(album);
        assertFalse(connecting.isShowing());
        assertTrue(Harness.texts(hint.getWindow().getDecorView()).contains("The device is offline."));
        // Moving the looper clock 1.5 s closes the offline hint and finishes the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertFalse(hint.isShowing());
        assertTrue(album.isFinishing());
    }
}
