package com.ralrilor.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;

import com.ralrilor.Harness;
import com.ralrilor.standin.StandIns;
import com.solmezo.ralrilor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The README's start: the host's part. Starts the stand-ins, launches the manifest's launcher
 * activity, runs the main looper, follows the activities the app starts and prints what each
 * shows. Settings: start.region (the list position the user taps on the region screen),
 * start.token and start.doorbells (a phone token and the stand-in doorbells it has added),
 * start.offline=true (no network).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private Activity next;

    @Test
    public void start() throws Exception {
        Harness.standIns();
        String token = System.getProperty("start.token");
        if (token != null) {
            Harness.prefs().edit().putString("TMS_IP", "127.0.0.1").putString("szImei", token).commit();
            Map<String, String> added = new LinkedHashMap<>();
            for (String id : System.getProperty("start.doorbells", "").split(",")) {
                if (!id.isEmpty()) added.put(id, StandIns.tms.devs.get(id).get("name"));
            }
            StandIns.tms.binds.put(token, added);
        }
        if (Boolean.getBoolean("start.offline")) {
            shadowOf((ConnectivityManager) Harness.app().getSystemService(Context.CONNECTIVITY_SERVICE))
                    .setActiveNetworkInfo(null);
        }
        Intent launch = Harness.app().getPackageManager().getLaunchIntentForPackage(Harness.app().getPackageName());
        ActivityInfo info = Harness.app().getPackageManager().getActivityInfo(launch.getComponent(), PackageManager.GET_META_DATA);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.name);
        Activity screen = Robolectric.buildActivity(type, launch).setup().get();
        for (int i = 0; screen != null && i < 6; i++) {
            Activity shown = screen;
            ListView regions = shown.findViewById(R.id.sel_country_list);
            if (regions == null) Harness.waitFor(() -> (next = Harness.follow(shown)) != null, 4000);
            System.out.println("== " + shown.getClass().getSimpleName() + ": " + Harness.texts(shown.getWindow().getDecorView()));
            if (regions != null) {
                shadowOf(regions).performItemClick(Integer.getInteger("start.region", 0));
                next = Harness.follow(shown);
            }
            screen = next;
            next = null;
        }
        StandIns.stop();
    }
}
