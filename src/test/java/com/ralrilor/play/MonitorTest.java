/*
 * Drives the doorbell play screen (WoanPlayActivity) under Robolectric and checks what the user
 * would see and what the TMS and doorbell are told. Each test first calls Bell.launched and only
 * then opens the screen with Bell.watching or Bell.watch. It then reads results back: video frames
 * from the renderer's private pixel buffer as RGB565 shorts, icons by the drawable resource they
 * were created from, and dialogs and toasts through Robolectric shadows. Link faults are produced
 * by replacing the TMS port, injecting a bad frame, reconnecting, marking a doorbell busy or
 * offline, or dropping it.
 */
package com.ralrilor.play;

import static com.ralrilor.Harness.app;
import static com.ralrilor.Harness.waitFor;
import static com.ralrilor.play.Bell.bell;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Process;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrilor.Harness;
import com.ralrilor.activity.HomeActivity;
import com.ralrilor.activity.WoanPlayActivity;
import com.ralrilor.application.JNI;
import com.ralrilor.standin.StandIns;
import com.ralrilor.standin.TmsServer;
import com.solmezo.ralrilor.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** Watching a doorbell from Home: video, status icons, gates, snapshots, recordings, talk; busy, offline, lost. */
@RunWith(RobolectricTestRunner.class)
public class MonitorTest {

    @After
    public void end() throws Exception {
        // JUnit runs this after each test, pass or fail, so whatever the test started through Bell
        // is ended before the next test launches again.
        Bell.end();
    }

    /**
     * Compares resource ids, not pictures: Robolectric's drawable shadow records the id each
     * drawable was inflated from. A view that is not an ImageView makes the cast throw.
     */
    private static int icon(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    private static short[] frame(WoanPlayActivity play) throws Exception {
        // Reads private fields by name through Bell.field, so renaming myRender or pixels in the
        // activity breaks every frame check here.
        byte[] rgb = (byte[]) Bell.field(Bell.field(play, "myRender"), "pixels");
        // Two bytes make one pixel. A 320x240 picture gives 153600 bytes and 76800 shorts; integer
        // division would drop an odd trailing byte.
        short[] frame = new short[rgb.length / 2];
        // The bytes are decoded little-endian. Read big-endian, the two halves of each RGB565
        // pixel would swap and the colour checks would fail.
        ByteBuffer.wrap(rgb).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(frame);
        return frame;
    }

    @Test
    public void watchShowsTheDoorbellsVideoAndStatus() throws Exception {
        Bell.launched();
        WoanPlayActivity play = Bell.watching();

        // The doorbell's frames (its colour 200,60,60 beside a moving light bar) reach the renderer.
        int own = 0;
        // RGB565 keeps red in the top 5 bits and green in the next 6. The mask with 0xffff stops
        // the short's sign extension: red 25 sets bit 15, so without it the shift goes negative.
        // Red is compared with 200/8 = 25 and green with 60/4 = 15, each within 1; blue is not
        // checked.
        for (short p : frame(play)) if (Math.abs(((p & 0xffff) >> 11) - 200 / 8) <= 1 && Math.abs((p >> 5 & 63) - 60 / 4) <= 1) own++;
        // More than 69120 of the 76800 pixels must carry the doorbell's colour, which leaves room
        // for the moving light bar.
        assertTrue(own > 320 * 240 * 9 / 10);
        // This phone now answers for the doorbell; battery 80, SD card in, both gates.
        assertEquals("1", StandIns.tms.devs.get(Bell.ID).get("answer"));
        // The gates row only shows once the doorbell's status has arrived, so the test polls for
        // it before reading the battery and card icons.
        assertTrue(waitFor(() -> play.findViewById(R.id.LinearLayout_two_gate).getVisibility() == View.VISIBLE));
        assertEquals(R.drawable.battery3, icon(play.findViewById(R.id.battery0)));
        assertEquals(View.VISIBLE, play.findViewById(R.id.tfCard).getVisibility());
        assertEquals(R.drawable.tf_red, icon(play.findViewById(R.id.tfCard)));
    }

    @Test
    public void aSlowServerAndAShortFirmwareNameStillShowTheDoorbell() throws Exception {
        Bell.launched();
        bell().set("version", "ml_woans_v1.bin");
        WoanPlayActivity play;
        // The TMS takes its time over "who is answering" (0xA9): the screen opens before its answer comes.
        try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The old port is kept so it can be restored as soon as the first connection is
            // accepted; later TMS calls then reach StandIns.tms again.
            String tms = System.getProperty("ralrilor.tms.port");
            System.setProperty("ralrilor.tms.port", String.valueOf(slow.getLocalPort()));
            play = Bell.watch(Bell.ID, Bell.DID);
            // Blocks until the play screen opens its first TMS connection, which shows the screen
            // was built before any answer exists.
            try (Socket s = slow.accept()) {
                System.setProperty("ralrilor.tms.port", tms);
                TmsServer.read(new DataInputStream(s.getInputStream()), null);
                // If no byte arrives within 300 ms, the app has sent its whole request and is
                // waiting for the reply; a further byte would make the assertion fail.
                s.setSoTimeout(300);
                assertThrows(SocketTimeoutException.class, () -> s.getInputStream().read());
                // The late answer says result 0 and bAnswer 0, so nobody else is answering. The
                // socket closes when the try block ends.
                TmsServer.write(s.getOutputStream(), 0, "<RES><result>0</result><bAnswer>0</bAnswer></RES>");
            }
        }
        // A firmware name whose last part has 6 characters: battery and gates show as ever.
        assertTrue(waitFor(() -> play.findViewById(R.id.LinearLayout_two_gate).getVisibility() == View.VISIBLE));
        assertEquals(R.drawable.battery3, icon(play.findViewById(R.id.battery0)));
    }

    @Test
    public void videoGoesOnAfterAFrameItCannotShowAndAfterTheLinkIsMadeAgain() throws Exception {
        Bell.launched();
        WoanPlayActivity play = Bell.watching();
        View hear = play.findViewById(R.id.play_hear_linearlayout);
        // This first click turns video off, as the surface_bg cover shows; the bad frame is
        // injected while video is paused.
        hear.performClick();
        assertTrue(waitFor(() -> play.findViewById(R.id.surface_bg).getVisibility() == View.VISIBLE));
        // The pause lets frames already on their way settle before the method is called directly.
        Thread.sleep(600);
        waitFor(() -> true);
        // The native library hands over a frame that is not H264 data: it is skipped, and the next ones show.
        Method video = WoanPlayActivity.class.getDeclaredMethod("VideoData", String.class, byte[].class,
                int.class, int.class, int.class, int.class, int.class, int.class, int.class);
        video.setAccessible(true);
        // Passes 16 zero bytes for a 320x240 frame, which is not H264 data; this call must not
        // throw or stop later frames.
        video.invoke(play, Bell.DID, new byte[16], 0, 16, 320, 240, 0, 0, 0);
        // Turns video back on; moves then proves that frames still change after the bad one.
        hear.performClick();
        moves(play);

        // What the session check does when it finds the link lost (-12/-13): the frames of the new link show.
        play.reConnectP2P();
        moves(play);
    }

    /** Waits for the renderer's picture to change. */
    private static void moves(WoanPlayActivity play) throws Exception {
        // The snapshot is taken only after a short pause, so it is a current frame. The wait then
        // passes at the first frame that differs from it.
        Thread.sleep(300);
        waitFor(() -> true);
        short[] still = frame(play);
        assertTrue(waitFor(() -> {
            try {
                return !Arrays.equals(still, frame(play));
            } catch (Exception e) {
                // A failed reflective read counts as no change yet, so polling continues instead
                // of failing at once.
                return false;
            }
        }));
    }

    @Test
    public void aPlayScreenStartedWithoutAllItsExtrasCloses() {
        // Only DEVID is given, and the other extras are missing. There is no assertion: the test
        // fails only if creating or destroying the screen throws.
        Robolectric.buildActivity(WoanPlayActivity.class, new Intent(app(), WoanPlayActivity.class).putExtra("DEVID", Bell.ID))
                .setup().destroy();
    }

    @Test
    public void gateSlidersUnlockOrReportFailure() throws Exception {
        Bell.launched();
        WoanPlayActivity play = Bell.watching();
        assertTrue(waitFor(() -> play.findViewById(R.id.LinearLayout_two_gate).getVisibility() == View.VISIBLE));
        View big = play.findViewById(R.id.big_gate), small = play.findViewById(R.id.small_gate);

        // Each slider is dragged from 28 px in from its left end to 10 px short of its right end,
        // a full unlocking slide.
        Bell.drag(big, 28, big.getWidth() - 10);
        assertTrue(waitFor(() -> play.findViewById(R.id.linearLayout_anim_gate).getVisibility() == View.VISIBLE));
        // The doorbell's value under "unlocked" becomes "1", and the gate animation uses the big
        // gate's drawable.
        assertEquals("1", bell().s.get("unlocked"));
        assertEquals(R.drawable.big_gate_anim, shadowOf(play.findViewById(R.id.anim_gate).getBackground()).getCreatedFromResId());

        // The doorbell now drives the big gate only: the small one does not open.
        bell().set("lock", "1");
        Bell.drag(small, 28, small.getWidth() - 10);
        assertTrue(waitFor(() -> play.getString(R.string.unlock_failed).equals(ShadowToast.getTextOfLatestToast())));
        // The value is still "1", so the refused small-gate slide changed nothing on the doorbell.
        assertEquals("1", bell().s.get("unlocked"));
    }

    /**
     * Native graphics makes bitmaps really encode, so the saved PNG has content and its length is
     * above zero.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void snapshotAndRecordingAreSavedByDay() throws Exception {
        Bell.launched();
        WoanPlayActivity play = Bell.watching();
        // Pictures and videos both go under the doorbell's ID, in a folder named for today as
        // yyyyMMdd.
        File day = new File(HomeActivity.PATH_APP + "/" + Bell.ID, "pic/" + new SimpleDateFormat("yyyyMMdd").format(new Date()));
        File videos = new File(HomeActivity.PATH_APP + "/" + Bell.ID, "video/" + day.getName());

        play.findViewById(R.id.play_snap_linearlayout).performClick();
        assertTrue(waitFor(() -> play.getString(R.string.snapshot_ok).equals(ShadowToast.getTextOfLatestToast())));
        File[] pics = day.listFiles();
        assertEquals(1, pics.length);
        assertTrue(pics[0].getName().matches("\\d{6}\\.png") && pics[0].length() > 0);

        View record = play.findViewById(R.id.play_record_linearlayout);
        record.performClick();
        // The timer row and the AVI file both exist as soon as the click returns, before any frame
        // is written.
        assertEquals(View.VISIBLE, play.findViewById(R.id.linearLayout_timer).getVisibility());
        File[] avi = videos.listFiles();
        assertEquals(1, avi.length);
        assertTrue(avi[0].getName().matches("\\d{6}\\.avi"));
        // The file must grow past 224 header bytes plus two frames. Each frame is an 8-byte chunk
        // header and 320*240*3/2 = 115200 bytes, so the threshold is 230640.
        assertTrue(waitFor(() -> avi[0].length() > 224 + 2 * (8 + 320 * 240 * 3 / 2)));
        record.performClick();
        assertTrue(waitFor(() -> play.findViewById(R.id.linearLayout_timer).getVisibility() == View.GONE));
        try (RandomAccessFile f = new RandomAccessFile(avi[0], "r")) {
            byte[] riff = new byte[4];
            f.readFully(riff);
            assertArrayEquals("RIFF".getBytes(), riff);
            // In the AVI main header, offset 48 holds the total frame count, stored little-endian.
            // RandomAccessFile reads big-endian, hence reverseBytes; the count must be at least
            // the 2 frames waited for.
            f.seek(48);
            assertTrue(Integer.reverseBytes(f.readInt()) >= 2);
        }
    }

    @Test
    public void talkSpeakerAndVideoSwitches() throws Exception {
        Bell.launched();
        WoanPlayActivity play = Bell.watching();
        View talk = play.findViewById(R.id.slideView_speak);

        // Push to talk: the phone's microphone goes out and its speaker is muted while held right.
        Bell.drag(talk, 28, talk.getWidth() - 10);
        assertEquals(1, JNI.audioSend);
        assertEquals(1, JNI.audioMute);
        Bell.drag(talk, talk.getWidth() - 28, 10);
        assertEquals(0, JNI.audioSend);
        assertEquals(0, JNI.audioMute);

        // Earpiece: talking stays on, in communication mode.
        play.findViewById(R.id.play_voice_linearlayout).performClick();
        AudioManager audio = app().getSystemService(AudioManager.class);
        assertTrue(waitFor(() -> JNI.audioSend == 1 && audio.getMode() == AudioManager.MODE_IN_COMMUNICATION));
        // The audio mode value 2 is what earpiece talking leaves in JNI.audioMode.
        assertEquals(2, JNI.audioMode);
        assertEquals(0, JNI.audioMute);
        // Speakerphone off confirms the sound goes to the earpiece.
        assertTrue(!audio.isSpeakerphoneOn());

        // Video off: frames stop and the picture is covered; on again: they move on.
        View hear = play.findViewById(R.id.play_hear_linearlayout);
        hear.performClick();
        assertTrue(waitFor(() -> play.findViewById(R.id.surface_bg).getVisibility() == View.VISIBLE));
        short[] still = frame(play);
        // Over 600 ms with video off, the buffer must not change at all, so no frame reached the
        // renderer.
        Thread.sleep(600);
        waitFor(() -> true);
        assertArrayEquals(still, frame(play));
        hear.performClick();
        assertTrue(waitFor(() -> play.findViewById(R.id.surface_bg).getVisibility() == View.GONE));
        assertTrue(waitFor(() -> {
            try {
                return !java.util.Arrays.equals(still, frame(play));
            } catch (Exception e) {
                return false;
            }
        }));
    }

    @Test
    public void busyAndOfflineDoorbellsAreReported() throws Exception {
        // A second doorbell is launched as well; the offline part of this test watches it.
        Bell.launched(Bell.ID, "MLWADP1000000002");
        // Another phone is watching: the TMS says so (0xA9).
        int other = JNI.P2Pconnect(Bell.DID, 7);
        assertEquals("1", JNI.cmdFromP2P(other, 3, 0x61, "1", 1));
        WoanPlayActivity play = Bell.watch(Bell.ID, Bell.DID);
        assertTrue(waitFor(() -> hint().equals(play.getString(R.string.somebody_watch))));
        // After 1.5 s the busy hint gives way, the screen finishes and Home is started.
        Bell.after(1500);
        assertTrue(play.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(play).getNextStartedActivity().getComponent().getClassName());

        // The TMS has not heard of it yet: the doorbell itself answers busy (0x61 "0").
        StandIns.tms.devs.get(Bell.ID).put("answer", "0");
        // The earlier dialog may still be the latest, so it is remembered; the wait then accepts
        // only a new dialog.
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        WoanPlayActivity second = Bell.watch(Bell.ID, Bell.DID);
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != first
                && hint().equals(second.getString(R.string.somebody_watch))));

        // An offline doorbell, watched in the foreground: the monitor's offline dialog leads back Home.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app(), WoanPlayActivity.class);
        // The ActivityManager shadow reports WoanPlayActivity as the top task, which is the
        // foreground case this part covers.
        shadowOf(app().getSystemService(ActivityManager.class)).setTasks(List.of(top));
        WoanPlayActivity offline = Bell.watch("MLWADP1000000002", "VSTB-100002-BXMNT");
        // The wait looks for a dialog with the login_txv_sure button, which the hint dialogs seen
        // earlier in this test do not have.
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.login_txv_sure) != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(Harness.texts(dialog.getWindow().getDecorView()).contains(offline.getString(R.string.check_device_offline)));
        dialog.findViewById(R.id.login_txv_sure).performClick();
        waitFor(() -> true);
        assertTrue(offline.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(offline).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void lostLinkShowsOfflineAndExits() throws Exception {
        Bell.launched();
        WoanPlayActivity play = Bell.watching();
        // The doorbell's side of the link is cut while video plays.
        bell().drop();
        assertTrue(waitFor(() -> hint().equals(play.getString(R.string.check_device_offline))));
        Bell.after(1500);
        assertTrue(play.isFinishing());
        // Leaving after a lost link kills the app's own process, which the process shadow records.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    private static String hint() {
        // An empty string stands for no dialog or no hintText view, so the equals checks in
        // waitFor keep polling instead of throwing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView text = dialog == null ? null : dialog.findViewById(R.id.hintText);
        return text == null ? "" : text.getText().toString();
    }
}
