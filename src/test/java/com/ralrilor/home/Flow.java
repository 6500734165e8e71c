package com.ralrilor.home;

import static com.ralrilor.Harness.app;
import static com.ralrilor.Harness.follow;
import static com.ralrilor.Harness.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrilor.Harness;
import com.ralrilor.activity.HomeActivity;
import com.ralrilor.application.Config;
import com.ralrilor.db.DeviceListDatabaseHelper;
import com.ralrilor.db.DeviceListDatabaseManager;
import com.solmezo.ralrilor.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The steps a new user takes from Home, shared by the Home tests. */
final class Flow {
    private Flow() {
    }

    /** A new user's first Home: stand-ins up, region and token set, no doorbells yet. */
    static ActivityController<HomeActivity> home() throws Exception {
        Config.woanDeviceList.clear();
        Harness.signedIn();
        return open(null);
    }

    static ActivityController<HomeActivity> open(Intent intent) {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        drain();
        return home;
    }

    /** Drops the system screens Home asks for (battery, overlay, settings). */
    static void drain() {
        while (shadowOf(app()).getNextStartedActivity() != null) ;
    }

    /** Home's + button, then the way to add chosen on the add menu. */
    static Activity addScreen(Activity home, int way) {
        home.findViewById(R.id.btn_add).performClick();
        Activity menu = follow(home);
        menu.findViewById(way).performClick();
        return follow(menu);
    }

    /** Fills in the manual add screen and taps Add. */
    static void type(Activity manual, String id, String key, String name) {
        ((TextView) manual.findViewById(R.id.edit_did)).setText(id);
        ((TextView) manual.findViewById(R.id.edit_pwd)).setText(key);
        ((TextView) manual.findViewById(R.id.edit_name)).setText(name);
        manual.findViewById(R.id.add_btn_sure).performClick();
    }

    /** Adds a doorbell by ID from Home and returns the Home the add screen goes back to. */
    static ActivityController<HomeActivity> add(Activity home, String id, String key, String name) {
        Activity manual = addScreen(home, R.id.ll_manually_add);
        type(manual, id, key, name);
        return back(manual);
    }

    /** Waits for an add screen to go back to Home, and opens that Home. */
    static ActivityController<HomeActivity> back(Activity from) {
        Intent[] next = {null};
        waitFor(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return open(next[0]);
    }

    /** The password dialog of the QR and LAN screens: types the key and taps OK. */
    static void key(String key) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialog.getWindow().findViewById(R.id.input_device_pwd)).setText(key);
        dialog.getWindow().findViewById(R.id.login_txv_sure).performClick();
    }

    static boolean toast(int text) {
        return app().getString(text).equals(ShadowToast.getTextOfLatestToast());
    }

    static boolean toastShown(int text) {
        return waitFor(() -> toast(text));
    }

    /** A column of a doorbell's row in Device.db, null when it has no row. */
    static String db(String id, String column) {
        SQLiteDatabase db = new DeviceListDatabaseHelper(app(), "Device.db", null, 1).getWritableDatabase();
        try {
            return new DeviceListDatabaseManager(db).queryLocal(id, column);
        } finally {
            db.close();
        }
    }

    /** A page of the Home pager (the pager adds them in page order when it starts on the first). */
    static View page(Activity home, int i) {
        return ((ViewGroup) home.findViewById(R.id.viewPager)).getChildAt(i);
    }
}
