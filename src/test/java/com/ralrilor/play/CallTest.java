/*
 * Opens WoanPlayActivity as a ring, through Bell.call or a hand-built intent, then checks the
 * ringing sound, the vibration and the countdown. It also checks what answering, declining and
 * leaving the call do. Answered calls are read from the receive table of play.db, the server's
 * answer flag from StandIns.tms.devs, and audio state from JNI's static fields.
 */
package com.ralrilor.play;

import static com.ralrilor.Harness.app;
import static com.ralrilor.Harness.prefs;
import static com.ralrilor.Harness.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import com.ralrilor.activity.WoanPlayActivity;
import com.ralrilor.application.JNI;
import com.ralrilor.standin.Doorbell;
import com.ralrilor.standin.StandIns;
import com.solmezo.ralrilor.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** A ring opens the play screen: it rings, counts down, and is answered, declined or left unanswered. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    /**
     * Each ShadowMediaPlayer created after ring() installs its listener. JUnit makes a new
     * instance per test, so this list starts empty every time.
     */
    private final List<ShadowMediaPlayer> rings = new ArrayList<>();

    @After
    public void end() throws Exception {
        Bell.end();
    }

    private WoanPlayActivity ring(String time) {
        // The listener goes in before the screen starts, so a player created while the screen
        // opens is caught.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> rings.add(shadow));
        WoanPlayActivity play = Bell.call(time);
        assertTrue(waitFor(() -> play.findViewById(R.id.player_real_progressbar).getVisibility() == View.GONE));
        return play;
    }

    /**
     * Every time stored in the receive table. There is no ORDER BY, so tests check with contains
     * or isEmpty rather than by position.
     */
    private static List<String> answered() {
        List<String> times = new ArrayList<>();
        SQLiteDatabase db = app().openOrCreateDatabase("play.db", 0, null);
        Cursor c = db.rawQuery("SELECT time FROM receive", null);
        while (c.moveToNext()) times.add(c.getString(0));
        c.close();
        db.close();
        return times;
    }

    @Test
    public void answeringStartsTalkingAndRecordsTheTime() throws Exception {
        Bell.launched();
        // Same yyyyMMddHHmmss shape as the literals in the other tests, for example
        // 20240101120000.
        String time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        WoanPlayActivity play = ring(time);
        Vibrator vibrator = app().getSystemService(Vibrator.class);

        // Voice and vibration are on by default: the doorbell sound plays, the phone vibrates, 45 s count down.
        assertEquals(1, rings.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, rings.get(0).getState());
        assertTrue(shadowOf(vibrator).isVibrating());
        assertArrayEquals(new long[] {3000, 1000, 3000, 1000}, shadowOf(vibrator).getPattern());
        // One second off the 45 s count leaves 44, or 43 if a tick lands at the edge; the pattern
        // accepts both.
        Bell.after(1000);
        assertTrue(((TextView) play.findViewById(R.id.countDownText)).getText().toString().matches("00:4[34]"));

        // A drag to the right, from x 120 to 230, answers the call.
        Bell.drag(play.findViewById(R.id.slideToPickView), 120, 230);
        assertTrue(waitFor(() -> answered().contains(time)));
        assertTrue(waitFor(() -> "1".equals(StandIns.tms.devs.get(Bell.ID).get("answer"))));
        assertEquals(View.VISIBLE, play.findViewById(R.id.relativeLayout_play).getVisibility());
        assertTrue(JNI.audioOn);
        assertEquals(2, JNI.audioMode);
        assertEquals(0, JNI.audioSend);
        assertEquals(0, JNI.audioMute);
        // Answering releases the ring player and stops the vibration.
        assertEquals(ShadowMediaPlayer.State.END, rings.get(0).getState());
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void declinedOrUnansweredCallsHangUp() throws Exception {
        Bell.launched();
        NotificationManager notes = app().getSystemService(NotificationManager.class);
        // Silent settings: no sound, no vibration; sliding left hangs up without a missed-call notice
        // (the doorbell's firmware is up to date, so no update is offered first).
        Bell.bell().set("version", StandIns.tms.latest);
        // commit rather than apply, so both flags are written before the ring screen reads them.
        prefs().edit().putBoolean("voiceNotice", false).putBoolean("vibrateNotice", false).commit();
        WoanPlayActivity declined = ring("20240101120000");
        // No player was created at all, not just a silent one.
        assertTrue(rings.isEmpty());
        assertFalse(shadowOf(app().getSystemService(Vibrator.class)).isVibrating());
        // A drag to the left, from x 120 to 40, declines the call.
        Bell.drag(declined.findViewById(R.id.slideToPickView), 120, 40);
        assertTrue(waitFor(declined::isFinishing));
        assertFalse(JNI.audioOn);

        // Left ringing: when the countdown ends it hangs up and leaves a missed-call notification.
        prefs().edit().putBoolean("voiceNotice", true).putBoolean("vibrateNotice", true).commit();
        WoanPlayActivity missed = ring("20240101130000");
        // 45000 ms runs out the whole countdown in one step.
        Bell.after(45000);
        assertTrue(waitFor(missed::isFinishing));
        Notification note = shadowOf(notes).getAllNotifications().get(0);
        assertEquals(1, shadowOf(notes).getAllNotifications().size());
        assertEquals(missed.getString(R.string.dont_pick_content), note.extras.getString(Notification.EXTRA_TEXT));
        // Neither the declined call nor the missed one is recorded as answered.
        assertTrue(answered().isEmpty());
    }

    @Test
    public void aRingFromADoorbellNotInTheListIsAnswered() throws Exception {
        Bell.launched();
        // launched binds only Bell.ID, so this doorbell is not in the list. It is set online so
        // the screen can still reach it.
        Doorbell back = Doorbell.get("MLWADP1000000002");
        back.set("online", "1");
        // Unlike Bell.call, this intent has no isAppOnForeground extra and no
        // FLAG_ACTIVITY_NEW_TASK.
        WoanPlayActivity play = Bell.start(WoanPlayActivity.class, new Intent(app(), WoanPlayActivity.class)
                .putExtra("DEVID", back.s.get("id")).putExtra("did", back.s.get("did")).putExtra("DevType", "1")
                .putExtra("DEVNAME", "Back%20gate").putExtra("TIME", "20240101120000"));
        assertTrue(waitFor(() -> play.findViewById(R.id.player_real_progressbar).getVisibility() == View.GONE));
        Bell.drag(play.findViewById(R.id.slideToPickView), 120, 230);
        assertTrue(waitFor(() -> answered().contains("20240101120000")));
        assertEquals(View.VISIBLE, play.findViewById(R.id.relativeLayout_play).getVisibility());
    }
}
