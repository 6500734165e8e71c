/*
 * Adds a doorbell from Home three ways: by typed ID, by QR code and by LAN search, all through
 * Flow helpers. added() checks the result in three places: Home's page, Device.db, and the TMS's
 * binds for the signed-in token. The QR path feeds a made-up camera frame straight into the
 * capture handler. The LAN path waits both real time and looper time for the search to answer, and
 * StandIns are stopped after each test.
 */
package com.ralrilor.home;

import static com.ralrilor.Harness.waitFor;
import static com.ralrilor.home.Flow.db;
import static com.ralrilor.home.Flow.toast;
import static com.ralrilor.home.Flow.toastShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ralrilor.Harness;
import com.ralrilor.activity.AddDeviceByLANActivity;
import com.ralrilor.activity.MipCaptureActivity;
import com.ralrilor.standin.Doorbell;
import com.ralrilor.standin.StandIns;
import com.solmezo.ralrilor.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Adding a doorbell from Home: by ID, by QR code, by LAN search. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {
    private static final String ID = "MLWADP1000000001";

    @After
    public void stop() throws Exception {
        StandIns.stop();
    }

    /** Home shows the added doorbell, Device.db holds it with the typed key and the server has it. */
    private static void added(Activity home, String name, String key) {
        assertEquals(name, ((TextView) home.findViewById(R.id.device_name)).getText().toString());
        assertEquals(key, db(ID, "localKey"));
        assertEquals(name, db(ID, "localName"));
        // binds maps a sign-in token to the IDs bound to it and the names they were bound with.
        assertTrue(StandIns.tms.binds.get(Harness.TOKEN).containsKey(ID));
    }

    @Test
    public void addByIdPutsTheDoorbellOnHome() throws Exception {
        Activity home = Flow.home().get();
        // A typed name is plain text: '+' and '%' stay as they are.
        home = Flow.add(home, ID, "123456", "Front+door 100%").get();
        added(home, "Front+door 100%", "123456");
        // The TMS records the address the phone added from, which here is the loopback address.
        assertEquals("127.0.0.1", StandIns.tms.devs.get(ID).get("pushIP"));
        assertTrue(toast(R.string.device_add));
    }

    @Test
    public void addByIdChecksWhatIsTyped() throws Exception {
        // A doorbell is added first so that the "already exists" case has one to find.
        Activity home = Flow.add(Flow.home().get(), ID, "123456", "").get();
        Activity manual = Flow.addScreen(home, R.id.ll_manually_add);
        Flow.type(manual, "", "123456", "");
        assertTrue(toast(R.string.did_is_null));
        Flow.type(manual, "MLWADP1000000002", "123", "");
        assertTrue(toast(R.string.password_length_err));
        // An ID that is too short gets the same toast as an empty one.
        Flow.type(manual, "MLWADP10000", "123456", "");
        assertTrue(toast(R.string.did_is_null));
        Flow.type(manual, ID, "123456", "");
        assertTrue(toast(R.string.device_exist));
        Flow.type(manual, "MLWADP1000000099", "123456", "");
        // An ID the TMS doesn't know is refused.
        assertTrue(toastShown(R.string.add_did_error));

        // A known ID with a wrong key shows its error only after leaving the screen. Nothing is
        // stored on the phone or bound on the server.
        Flow.type(manual, "MLWADP1000000002", "000000", "");
        Flow.back(manual);
        assertTrue(toast(R.string.add_pwd_error));
        assertNull(db("MLWADP1000000002", "localKey"));
        assertFalse(StandIns.tms.binds.get(Harness.TOKEN).containsKey("MLWADP1000000002"));
    }

    /** A camera preview frame (YUV420SP, luminance first) showing a QR code of the text. */
    private static byte[] frame(String text, int size) throws Exception {
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        // The frame is size×size luminance bytes followed by half as many chroma bytes. For 240
        // that is 57,600 + 28,800 = 86,400 bytes; the chroma bytes stay zero.
        byte[] yuv = new byte[size * size * 3 / 2];
        // Dark QR modules become luminance 0 and light ones 255, so the decoder sees black on
        // white.
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) yuv[y * size + x] = (byte) (qr.get(x, y) ? 0 : 255);
        return yuv;
    }

    private static MipCaptureActivity scan(Activity home, String text) throws Exception {
        // A phone on vibrate: the scan screen loads no beep sound (Robolectric's MediaPlayer knows no media).
        ((AudioManager) Harness.app().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        MipCaptureActivity capture = (MipCaptureActivity) Flow.addScreen(home, R.id.ll_scan_add);
        // surfaceCreated is called directly to start the camera and its handler. One frame is then
        // decoded, and the main looper is drained so the result is handled.
        capture.surfaceCreated(((android.view.SurfaceView) capture.findViewById(R.id.preview_view)).getHolder());
        ((com.ralrilor.zxing.CaptureActivityHandler) capture.getHandler()).decodeFrame(frame(text, 240), 240, 240);
        shadowOf(Looper.getMainLooper()).idle();
        return capture;
    }

    @Test
    public void addByQrCodeAsksTheKeyAndPutsTheDoorbellOnHome() throws Exception {
        Activity home = Flow.home().get();
        // The code's text is the ID followed by more characters. After the scan the app asks for
        // the key.
        MipCaptureActivity capture = scan(home, ID + "K7P2Q");
        Flow.key("123456");
        home = Flow.back(capture).get();
        // The name on Home comes from the doorbell that was found, not from anything typed.
        added(home, "Homebell\t1", "123456");

        // A web address is not a doorbell code: the screen shows a toast and closes.
        capture = scan(home, "https://example.com/doorbell");
        assertTrue(toast(R.string.scan_gateway_qr));
        assertTrue(capture.isFinishing());
    }

    private static AddDeviceByLANActivity search(Activity home) throws Exception {
        Activity way = Flow.addScreen(home, R.id.ll_search_add);
        way.findViewById(R.id.ll_smart_match).performClick();
        AddDeviceByLANActivity lan = (AddDeviceByLANActivity) Harness.follow(way);
        // The sleep lets replies arrive on the search's own thread. Three seconds of looper time
        // then let timed UI steps run.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        shadowOf(Looper.getMainLooper()).idle();
        return lan;
    }

    @Test
    public void addByLanSearchListsTheDoorbellAndAddsTheTappedOne() throws Exception {
        Activity home = Flow.home().get();
        AddDeviceByLANActivity lan = search(home);
        ListView list = lan.findViewById(R.id.listview);
        // populateItems lays out the adapter's rows so that child 0 exists.
        shadowOf(list).populateItems();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(ID + "K7P2Q", Harness.texts(list.getChildAt(0)).get(0));
        list.getChildAt(0).performClick();
        Flow.key("123456");
        home = Flow.back(lan).get();
        added(home, "Vistasmart\t1", "123456");

        // Once the doorbell reports itself offline, a new search lists nothing.
        Doorbell.get(ID).set("online", "0");
        lan = search(home);
        assertEquals(0, ((ListView) lan.findViewById(R.id.listview)).getAdapter().getCount());
    }
}
