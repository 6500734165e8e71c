/*
 * Drives HomeActivity under Robolectric with the Flow helpers, then checks what Home shows and
 * what it leaves on the server (StandIns.tms) and in the local Device.db. Each test builds its own
 * signed-in state and adds doorbells through the manual add screen. Home does its work off the
 * test's thread, so results are polled with waitFor rather than read at once. StandIns.stop runs
 * after every test.
 */
package com.ralrilor.home;

import static com.ralrilor.Harness.app;
import static com.ralrilor.Harness.prefs;
import static com.ralrilor.Harness.waitFor;
import static com.ralrilor.home.Flow.db;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrilor.Harness;
import com.ralrilor.activity.CloudActivity;
import com.ralrilor.activity.WoanPlayActivity;
import com.ralrilor.standin.StandIns;
import com.solmezo.ralrilor.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.LinkedHashMap;
import java.util.Map;

/** Home's pager of doorbells, and what Home does on the first start after install. */
@RunWith(RobolectricTestRunner.class)
public class HomeDevicesTest {
    /**
     * The one doorbell most tests add. The first-start test writes the same value out literally in
     * its bind map.
     */
    private static final String ID = "MLWADP1000000001";

    /**
     * Runs after each test, failed ones included, so StandIns.stop is called even when an
     * assertion throws partway through.
     */
    @After
    public void stop() throws Exception {
        StandIns.stop();
    }

    /**
     * The watch button's background colour on one pager page. The cast holds only while that
     * background is a ColorDrawable; any other drawable fails the test with a ClassCastException.
     */
    private static int tint(Activity home, int page) {
        return ((ColorDrawable) Flow.page(home, page).findViewById(R.id.watch).getBackground()).getColor();
    }

    @Test
    public void homeShowsAPagePerDoorbellWithDotsAndOnlineTint() throws Exception {
        // With no doorbells, the empty view shows, the pager is hidden and the title falls back to
        // the app name.
        Activity home = Flow.home().get();
        TextView name = home.findViewById(R.id.device_name);
        assertEquals(View.VISIBLE, home.findViewById(R.id.fragment_device_null).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.viewPager).getVisibility());
        assertEquals(home.getString(R.string.app_name), name.getText().toString());

        // Each add returns a newly opened Home, so home is reassigned here and its views must be
        // looked up again from the new activity.
        home = Flow.add(home, ID, "123456", "Front door").get();
        home = Flow.add(home, "MLWADP1000000002", "654321", "Back gate").get();
        // A final copy of home for the waitFor lambda, which cannot capture a variable that is
        // reassigned.
        Activity shown = home;
        name = home.findViewById(R.id.device_name);
        ViewPager pager = home.findViewById(R.id.viewPager);
        assertEquals(View.GONE, home.findViewById(R.id.fragment_device_null).getVisibility());
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Front door", name.getText().toString());
        // ll_container holds one child per doorbell, the pager's dots: two adds give two.
        assertEquals(2, ((ViewGroup) home.findViewById(R.id.ll_container)).getChildCount());
        // The first page's light blue tint rgb(156, 219, 249) and its red point arrive only after
        // Home hears back, hence the wait. The second page keeps the grey rgb(167, 168, 172) and
        // is read once, without waiting.
        assertTrue(waitFor(() -> tint(shown, 0) == Color.rgb(156, 219, 249)
                && shown.findViewById(R.id.iv_red_point).getVisibility() == View.VISIBLE));
        assertEquals(Color.rgb(167, 168, 172), tint(home, 1));

        // Turning the pager renames the title at once, with no wait needed.
        pager.setCurrentItem(1);
        assertEquals("Back gate", name.getText().toString());
    }

    @Test
    public void firstStartDeletesThisPhonesDoorbellsOnTheServerOnce() throws Exception {
        // Calls Harness.signedIn directly instead of Flow.home, because home() opens Home itself
        // and would use up the first start before the binds are seeded.
        Harness.signedIn();
        Map<String, String> mine = new LinkedHashMap<>();
        mine.put("MLWADP1000000001", "Front door");
        StandIns.tms.binds.put(Harness.TOKEN, mine);
        Flow.open(null);
        // The whole TOKEN entry, not just one doorbell, must be gone from the server's binds.
        assertTrue(waitFor(() -> !StandIns.tms.binds.containsKey(Harness.TOKEN)));
        // Reads with a default of true, so false proves that Home wrote the flag.
        assertFalse(prefs().getBoolean("FIRST_INSTALL", true));

        // Same binds again; this time Home must leave them alone.
        StandIns.tms.binds.put(Harness.TOKEN, mine);
        Flow.open(null);
        // An absence cannot be polled for, so a fixed half second gives any deletion time to
        // happen before checking that none did.
        Thread.sleep(500);
        assertTrue(StandIns.tms.binds.containsKey(Harness.TOKEN));
    }

    /**
     * The resource id the ImageView's drawable was created from, read through Robolectric's
     * shadow.
     */
    private static int image(Activity home, int id) {
        return shadowOf(((ImageView) Flow.page(home, 0).findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void pushAndCloudSwitchesFlipOnTheServerInTheDbAndOnThePage() throws Exception {
        Activity home = Flow.add(Flow.home().get(), ID, "123456", "Front door").get();
        // The Device.db row is written asynchronously after the add, so the test waits for cloud
        // to read "1" before checking the switches.
        assertTrue(waitFor(() -> "1".equals(db(ID, "cloud"))));
        assertEquals(R.drawable.switch_on, image(home, R.id.img_push_switch));

        // Push off must reach all three places: the db row, the server's device map and the icon.
        // The cloud icon stays on.
        Flow.page(home, 0).findViewById(R.id.img_push_switch).performClick();
        assertTrue(waitFor(() -> "0".equals(db(ID, "push"))));
        assertEquals("0", StandIns.tms.devs.get(ID).get("push"));
        assertEquals(R.drawable.switch_off, image(home, R.id.img_push_switch));
        assertEquals(R.drawable.switch_on, image(home, R.id.img_cloud_switch));

        Flow.page(home, 0).findViewById(R.id.img_cloud_switch).performClick();
        assertTrue(waitFor(() -> "0".equals(db(ID, "cloud"))));
        assertEquals("0", StandIns.tms.devs.get(ID).get("cloud"));
        assertEquals(R.drawable.switch_off, image(home, R.id.img_cloud_switch));
    }

    /**
     * True only when the latest alert dialog exists, is showing, and its hintText reads key_err. A
     * missing dialog or hint view gives false, so waitFor keeps polling.
     */
    private static boolean keyError() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView hint = dialog == null ? null : dialog.getWindow().findViewById(R.id.hintText);
        return hint != null && dialog.isShowing() && hint.getText().toString().equals(app().getString(R.string.key_err));
    }

    @Test
    public void watchAndCloudButtonsGoOnOnlyWithTheServersKey() throws Exception {
        Activity home = Flow.add(Flow.home().get(), ID, "123456", "Front door").get();
        // With the key the doorbell was added with, watch opens WoanPlayActivity in monitor mode
        // for this ID.
        Flow.page(home, 0).findViewById(R.id.watch).performClick();
        Intent[] started = {null};
        assertTrue(waitFor(() -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null));
        assertEquals(WoanPlayActivity.class.getName(), started[0].getComponent().getClassName());
        assertTrue(started[0].getBooleanExtra("isMonitor", false));
        assertEquals(ID, started[0].getStringExtra("DEVID"));
        Flow.page(home, 0).findViewById(R.id.cloud_storage).performClick();
        assertTrue(waitFor(() -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null));
        assertEquals(CloudActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals(ID, started[0].getStringExtra("id"));

        // The server's key no longer matches the 123456 given at add.
        StandIns.tms.devs.get(ID).put("key", "999999");
        Flow.page(home, 0).findViewById(R.id.watch).performClick();
        assertTrue(waitFor(HomeDevicesTest::keyError));
        // Dismisses the first error dialog so that the next keyError check has to find the one
        // raised by the cloud button.
        ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.login_txv_sure).performClick();
        Flow.page(home, 0).findViewById(R.id.cloud_storage).performClick();
        assertTrue(waitFor(HomeDevicesTest::keyError));
        // Neither tap queued a screen once the key check failed.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void cloudButtonAsksTheServerForTheKeyOffTheScreensThread() throws Exception {
        Activity home = Flow.add(Flow.home().get(), ID, "123456", "Front door").get();
        long took;
        // Holding the StandIns.tms monitor stalls its replies, so if the click waited on the key
        // request it would not return until the lock is released. The click returning in under
        // 1000 ms shows the request runs elsewhere, and CloudActivity still opens once the lock is
        // let go.
        synchronized (StandIns.tms) { // a slow server: it answers only once this is let go
            long start = System.currentTimeMillis();
            Flow.page(home, 0).findViewById(R.id.cloud_storage).performClick();
            took = System.currentTimeMillis() - start;
        }
        assertTrue(took < 1000);
        Intent[] started = {null};
        assertTrue(waitFor(() -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null));
        assertEquals(CloudActivity.class.getName(), started[0].getComponent().getClassName());
    }
}
