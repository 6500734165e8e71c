/*
 * Tests changing the doorbell's Wi-Fi from its settings. WifiListActivity is opened from
 * BellSettingActivity, and each row of the doorbell's scan is checked for name, signal icon and
 * tick. Choosing the current network only shows a toast. Choosing another opens a password screen,
 * and confirming it sends both values to the doorbell, after which the app ends its own process.
 */
package com.ralrilor.play;

import static com.ralrilor.Harness.app;
import static com.ralrilor.Harness.waitFor;
import static com.ralrilor.play.Bell.bell;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Process;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrilor.activity.BellSettingActivity;
import com.ralrilor.activity.WifiListActivity;
import com.solmezo.ralrilor.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** The doorbell's Wi-Fi, from its settings: its scan listed, a network chosen and its password sent. */
@RunWith(RobolectricTestRunner.class)
public class WifiTest {

    @After
    public void end() throws Exception {
        // Runs after each test, pass or fail, so everything started through Bell ends before the
        // next test.
        Bell.end();
    }

    @Test
    public void doorbellJoinsTheChosenNetwork() throws Exception {
        Bell.launched();
        BellSettingActivity set = BellSettingTest.settings();
        set.findViewById(R.id.ll_wifi).performClick();
        WifiListActivity list = Bell.next(set);
        ListView networks = list.findViewById(R.id.ap_wifi_search_listview);
        // The adapter is set only once the doorbell's scan has come back, so the test waits for it
        // before laying out rows.
        assertTrue(waitFor(() -> networks.getAdapter() != null));
        shadowOf(networks).populateItems();

        // name, signal icon, ticked: the current network first as the doorbell scanned it, "&" kept.
        Object[][] rows = {{"HomeNet", R.drawable.png_wifi4, View.VISIBLE}, {"Office & Lab", R.drawable.png_wifi3, View.INVISIBLE},
                {"Guest", R.drawable.png_wifi1, View.INVISIBLE}};
        assertEquals(rows.length, networks.getChildCount());
        for (int i = 0; i < rows.length; i++) {
            View row = networks.getChildAt(i);
            assertEquals(rows[i][0], ((TextView) row.findViewById(R.id.txt_wifi_name)).getText().toString());
            assertEquals(rows[i][1], shadowOf(((ImageView) row.findViewById(R.id.txt_wifi_qiangdu)).getDrawable()).getCreatedFromResId());
            assertEquals(rows[i][2], row.findViewById(R.id.wifi_select).getVisibility());
        }
        // Tapping the network already in use opens no password screen; it only shows the
        // wifi_selected toast.
        networks.getChildAt(0).performClick();
        assertEquals(app().getString(R.string.wifi_selected), ShadowToast.getTextOfLatestToast());

        networks.getChildAt(1).performClick();
        Activity password = Bell.next(list);
        // The password screen's label ends with a space and the chosen network's name.
        assertTrue(((TextView) password.findViewById(R.id.apwifipwd_txv)).getText().toString().endsWith(" Office & Lab"));
        ((EditText) password.findViewById(R.id.apwifipwd_edt_pwd)).setText("lab-2024");
        password.findViewById(R.id.apwifipwd_btn_sure).performClick();
        assertTrue(waitFor(() -> app().getString(R.string.securitysetting_setOK).equals(ShadowToast.getTextOfLatestToast())));
        // The doorbell's values under "ssid" and "pwd" now hold exactly what was chosen and typed.
        assertEquals("Office & Lab", bell().s.get("ssid"));
        assertEquals("lab-2024", bell().s.get("pwd"));
        // About 1.5 s after success the app kills its own process, as the process shadow records.
        Bell.after(1500);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
