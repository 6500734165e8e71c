/*
 * Opens BellSettingActivity from a watched play screen and checks two things: the fields it fills
 * from the doorbell's replies, and the changes it sends back. Those changes cover the switches,
 * the doors, a key change, a firmware update and Wi-Fi. Results are read from the doorbell's map
 * (bell().s), StandIns.tms.devs, shared preferences, Config.woanDeviceList and Device.db. Each
 * test begins with Bell.launched. Bell.end afterwards destroys the screens Bell opened, newest
 * first, and stops StandIns.
 */
package com.ralrilor.play;

import static com.ralrilor.Harness.app;
import static com.ralrilor.Harness.prefs;
import static com.ralrilor.Harness.waitFor;
import static com.ralrilor.play.Bell.bell;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Process;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrilor.activity.BellSettingActivity;
import com.ralrilor.activity.WifiListActivity;
import com.ralrilor.activity.WoanPlayActivity;
import com.ralrilor.application.Config;
import com.ralrilor.db.DeviceListDatabaseHelper;
import com.ralrilor.db.DeviceListDatabaseManager;
import com.ralrilor.standin.StandIns;
import com.solmezo.ralrilor.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** The doorbell's settings, opened from the play screen: shown from the doorbell's replies and changed on it. */
@RunWith(RobolectricTestRunner.class)
public class BellSettingTest {

    /**
     * Runs even when a test fails, so play screens left open by one test are destroyed before the
     * next.
     */
    @After
    public void end() throws Exception {
        Bell.end();
    }

    /** Watches the doorbell and opens its settings from the play screen's gear. */
    static BellSettingActivity settings() throws Exception {
        // Waits until video shows and the gear is clickable, because tapping the gear earlier
        // would not start the settings screen.
        WoanPlayActivity play = Bell.watching();
        play.findViewById(R.id.btn_setting).performClick();
        BellSettingActivity set = Bell.next(play);
        // The settings screen counts as loaded once the latest dialog is no longer showing. Only
        // after that are its fields checked.
        assertTrue(waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
        return set;
    }

    /**
     * The resource id the ImageView's drawable was created from, read through Robolectric's
     * shadow.
     */
    static int icon(Activity screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Matches only the most recent toast, so a later toast replaces the one a test is waiting for.
     */
    private static boolean toast(int id) {
        return app().getString(id).equals(ShadowToast.getTextOfLatestToast());
    }

    /**
     * What the settings screen must show for the doorbell's default state. Both firmware reply
     * formats have to produce the same values, so two tests share this.
     */
    private static void shows(BellSettingActivity set) {
        assertEquals(Bell.ID + "K7P2Q", text(set, R.id.device_did));
        assertEquals(R.drawable.switch_on, icon(set, R.id.img_pir_switch));
        assertEquals(R.drawable.switch_on, icon(set, R.id.img_card_switch));
        assertEquals(R.drawable.switch_on, icon(set, R.id.img_pir_push_switch));
        assertEquals(R.drawable.bigdoor_red, icon(set, R.id.big_door));
        assertEquals(R.drawable.smalldoor_red, icon(set, R.id.small_door));
        assertEquals(View.VISIBLE, set.findViewById(R.id.ll_wifi).getVisibility());
        assertEquals(View.VISIBLE, set.findViewById(R.id.ll_check_tf).getVisibility());
    }

    @Test
    public void settingsShowAndChangeOnTheDoorbell() throws Exception {
        Bell.launched();
        BellSettingActivity set = settings();
        shows(set);
        // The version shown is the firmware name's version part in parentheses.
        assertEquals("(v180801v1)", text(set, R.id.tv_play_setting_version));

        // Each switch waits for its icon to flip, since the change goes to the doorbell and the
        // icon follows its answer.
        set.findViewById(R.id.img_pir_switch).performClick();
        assertTrue(waitFor(() -> icon(set, R.id.img_pir_switch) == R.drawable.switch_off));
        set.findViewById(R.id.img_card_switch).performClick();
        assertTrue(waitFor(() -> icon(set, R.id.img_card_switch) == R.drawable.switch_off));
        set.findViewById(R.id.small_door).performClick();
        assertTrue(waitFor(() -> icon(set, R.id.small_door) == R.drawable.smalldoor_gray));
        // The PIR push switch is checked without waiting. Its result lands in shared preferences
        // as PIR_PUSH, not on the doorbell.
        set.findViewById(R.id.img_pir_push_switch).performClick();
        assertEquals(R.drawable.switch_off, icon(set, R.id.img_pir_push_switch));

        // Switching the small door to grey sets the doorbell's lock to "1".
        assertEquals("0", bell().s.get("pir"));
        assertEquals("0", bell().s.get("card"));
        assertEquals("1", bell().s.get("lock"));
        assertEquals(1, prefs().getInt("PIR_PUSH", 0));
    }

    @Test
    public void keyChangeAndFirmwareUpdate() throws Exception {
        Bell.launched();
        BellSettingActivity set = settings();
        // The wrong old key goes first, so the stored key is still 123456 when the right one is
        // tried. Swapped, the second attempt would be checked against 654321 and fail.
        for (String old : new String[] {"000000", "123456"}) {
            set.findViewById(R.id.ll_modify_pwd).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) dialog.findViewById(R.id.input_old_pwd)).setText(old);
            ((EditText) dialog.findViewById(R.id.input_new_pwd)).setText("654321");
            ((EditText) dialog.findViewById(R.id.input_new_pwd_again)).setText("654321");
            dialog.findViewById(R.id.btn_sure).performClick();
            assertTrue(waitFor(() -> toast(old.equals("123456") ? R.string.modify_pwd_ok : R.string.modify_passord_err)));
        }
        // A key change must reach all three copies: the server, entry 0 of the in-memory list (the
        // only doorbell launched binds), and the localKey column in Device.db.
        assertEquals("654321", StandIns.tms.devs.get(Bell.ID).get("key"));
        assertTrue(waitFor(() -> "654321".equals(Config.woanDeviceList.get(0).getLocalKey())));
        assertEquals("654321", localKey());

        set.findViewById(R.id.ll_check_app_update).performClick();
        // The update dialog is shown only after the latest version arrives, so the test polls
        // until its view exists.
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.current_firm_version) != null));
        AlertDialog firmware = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((TextView) firmware.findViewById(R.id.current_firm_version)).getText().toString().endsWith("ml_woans_v180801v1.bin"));
        assertTrue(((TextView) firmware.findViewById(R.id.lastest_firm_version)).getText().toString().endsWith(StandIns.tms.latest));
        assertEquals(set.getString(R.string.ipcupdate_xml_sure), ((TextView) firmware.findViewById(R.id.login_txv_sure)).getText().toString());
        firmware.findViewById(R.id.login_txv_sure).performClick();
        assertTrue(waitFor(() -> toast(R.string.update_success)));
        assertEquals(StandIns.tms.latest, bell().s.get("version"));
        // Once the update succeeds the app kills its own process; ShadowProcess records the kill
        // instead of ending the test run.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /**
     * Same database name and version 1 as the app's helper, so the test reads the app's own
     * Device.db.
     */
    private static String localKey() {
        SQLiteDatabase db = new DeviceListDatabaseHelper(app(), "Device.db", null, 1).getReadableDatabase();
        String key = new DeviceListDatabaseManager(db).queryLocal(Bell.ID, "localKey");
        db.close();
        return key;
    }

    @Test
    public void olderFirmwareRepliesInHashFormAndSetsWifiInTwoSteps() throws Exception {
        Bell.launched();
        // Before 170331: 0x35 and 0x50; before 170511: 0x63; both answered as "#"-separated text.
        bell().set("version", "ml_woans_v170301v1.bin");
        // The first pass at version 170301 only has to show the same fields. The play screen is
        // closed between passes so the second settings() starts from a new one.
        shows(settings());
        Bell.close();
        bell().set("version", "ml_woans_v170401v1.bin");
        BellSettingActivity set = settings();
        shows(set);
        assertEquals("(v170401v1)", text(set, R.id.tv_play_setting_version));

        set.findViewById(R.id.ll_wifi).performClick();
        WifiListActivity list = Bell.next(set);
        ListView networks = list.findViewById(R.id.ap_wifi_search_listview);
        // The list's adapter is set asynchronously. populateItems then lays out its rows so
        // getChildAt can return one.
        assertTrue(waitFor(() -> networks.getAdapter() != null));
        shadowOf(networks).populateItems();
        // The third row, which these tests expect to be the network named Guest.
        networks.getChildAt(2).performClick();
        Activity password = Bell.next(list);
        ((EditText) password.findViewById(R.id.apwifipwd_edt_pwd)).setText("guest pass");
        password.findViewById(R.id.apwifipwd_btn_sure).performClick();
        assertTrue(waitFor(() -> toast(R.string.securitysetting_setOK)));
        assertEquals("Guest", bell().s.get("ssid"));
        assertEquals("guest pass", bell().s.get("pwd"));
    }
}
