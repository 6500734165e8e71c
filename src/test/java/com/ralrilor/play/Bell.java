package com.ralrilor.play;

import static com.ralrilor.Harness.app;
import static com.ralrilor.Harness.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.ralrilor.Harness;
import com.ralrilor.activity.WoanLauchActivity;
import com.ralrilor.activity.WoanPlayActivity;
import com.ralrilor.application.Config;
import com.ralrilor.standin.Doorbell;
import com.ralrilor.standin.StandIns;
import com.solmezo.ralrilor.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A phone on Wi-Fi that has added the doorbell and started the app once; the play screen as Home and a push open it. */
final class Bell {
    static final String ID = "MLWADP1000000001", DID = "VSTB-100001-KPQRS";
    private static final List<ActivityController<?>> open = new ArrayList<>();

    private Bell() {
    }

    static Doorbell bell() {
        return Doorbell.get(ID);
    }

    /** Signed in, the doorbells bound to this phone, the launcher run until it moves on to Home. */
    static void launched(String... ids) throws Exception {
        Harness.signedIn();
        Config.woanDeviceList.clear(); // as in a fresh process
        Map<String, String> mine = new LinkedHashMap<>();
        for (String id : ids.length == 0 ? new String[] {ID} : ids) mine.put(id, Doorbell.get(id).s.get("name"));
        StandIns.tms.binds.put(Harness.TOKEN, mine);
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Activity launcher = start(WoanLauchActivity.class, null);
        assertTrue(waitFor(() -> shadowOf(launcher).getNextStartedActivity() != null));
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        open.add(controller);
        return controller.setup().get();
    }

    /** Opens, as the host would, the screen the given one started. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return start((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    /** Home's watch button: the extras FragmentDevice puts (MSG_INTO_MONITOR). */
    static WoanPlayActivity watch(String id, String did) {
        return start(WoanPlayActivity.class, new Intent(app(), WoanPlayActivity.class).putExtra("position", 0)
                .putExtra("DEVID", id).putExtra("did", did).putExtra("time", "-1")
                .putExtra("DEVNAME", Doorbell.get(id).s.get("name")).putExtra("isMonitor", true));
    }

    /** Watches the doorbell until its video shows. */
    static WoanPlayActivity watching() {
        WoanPlayActivity play = watch(ID, DID);
        assertTrue(waitFor(() -> play.findViewById(R.id.player_real_progressbar).getVisibility() == View.GONE
                && play.findViewById(R.id.btn_setting).isClickable()));
        return play;
    }

    /** A ring as Function.createCall opens the play screen. */
    static WoanPlayActivity call(String time) {
        return start(WoanPlayActivity.class, new Intent(app(), WoanPlayActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("DEVID", ID).putExtra("did", DID).putExtra("DevType", "1").putExtra("DEVNAME", "Front%20door")
                .putExtra("TIME", time).putExtra("isAppOnForeground", false));
    }

    /** Lets the main looper's clock run on. */
    static void after(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A finger drag along a slider, at half its height. */
    static void drag(View view, float from, float to) {
        float y = view.getHeight() / 2f;
        for (float[] step : new float[][] {{MotionEvent.ACTION_DOWN, from}, {MotionEvent.ACTION_MOVE, to}, {MotionEvent.ACTION_UP, to}}) {
            MotionEvent event = MotionEvent.obtain(0, 0, (int) step[0], step[1], y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    static Object field(Object of, String name) throws ReflectiveOperationException {
        Field f = of.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(of);
    }

    /** Closes the screens the test opened, the newest first (the play screen hangs up on destroy). */
    static void close() {
        for (int i = open.size() - 1; i >= 0; i--) try {
            open.get(i).destroy();
        } catch (RuntimeException e) {
            // already destroyed
        }
        open.clear();
    }

    static void end() throws Exception {
        close();
        StandIns.stop();
    }
}
