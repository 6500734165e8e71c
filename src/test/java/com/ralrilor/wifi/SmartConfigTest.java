package com.ralrilor.wifi;

import static com.ralrilor.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrilor.Harness;
import com.ralrilor.activity.HomeActivity;
import com.ralrilor.activity.WifiConfigActivity;
import com.ralrilor.db.DeviceListDatabaseHelper;
import com.ralrilor.db.DeviceListDatabaseManager;
import com.ralrilor.standin.Doorbell;
import com.ralrilor.standin.StandIns;
import com.solmezo.ralrilor.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Smart config: the phone multicasts the home network; the doorbell in set-up answers on UDP 6830. */
@RunWith(RobolectricTestRunner.class)
public class SmartConfigTest {
    /**
     * Doorbell.ident() sends the id followed by the doorbell's check setting, so the key dialog
     * shows ID with the check appended.
     */
    static final String ID = "MLWADP1000000003";
    ActivityController<WifiConfigActivity> screen;

    @After
    public void stop() throws Exception {
        // The busy-port test destroys the screen itself, so it is destroyed here only when still
        // alive.
        if (!screen.get().isDestroyed()) screen.destroy();
        StandIns.stop();
    }

    /** The screen on the phone at home, with the password typed and Start tapped. */
    WifiConfigActivity start() {
        screen = Robolectric.buildActivity(WifiConfigActivity.class).setup();
        WifiConfigActivity wc = screen.get();
        // The SSID field is filled from the phone's current connection, so this fails unless the
        // phone was put on HomeNet first.
        assertEquals("HomeNet", ((EditText) wc.findViewById(R.id.ssid_edit)).getText().toString());
        ((EditText) wc.findViewById(R.id.pwd_edit)).setText("homepass1");
        wc.findViewById(R.id.confg_btn).performClick();
        return wc;
    }

    @Test
    public void theDoorbellAnswersAndTheKeyAddsIt() throws Exception {
        ApPairingTest.phone();
        WifiConfigActivity wc = start();
        // The doorbell's answer comes in on UDP listener threads, so the dialog is polled for
        // rather than expected at once.
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals(wc.getString(R.string.apwifipwd_xml_success), ShadowToast.getTextOfLatestToast());
        AlertDialog key = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(wc.getString(R.string.dev_id) + ID + "R5T8W", ((TextView) key.findViewById(R.id.devIdText)).getText().toString());
        Map<String, String> bell = Doorbell.get(ID).s;
        assertEquals(Arrays.asList("HomeNet", "homepass1", "127.0.0.1", "1"), Arrays.asList(bell.get("ssid"), bell.get("pwd"), bell.get("tms"), bell.get("online")));
        // The time zone goes to the TMS as an hour offset in a double, e.g. UTC+8 gives 28800000 /
        // 3600000.0 = "8.0" and UTC-5:30 gives "-5.5".
        assertEquals(String.valueOf(java.util.TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000.0), StandIns.tms.devs.get(ID).get("utc"));

        StandIns.tms.devs.get(ID).put("key", "88888888888888"); // 14 characters: the other screens take up to 16
        ((EditText) key.findViewById(R.id.input_device_pwd)).setText("88888888888888");
        key.findViewById(R.id.login_txv_sure).performClick();
        // The screen finishes only once the key is accepted and the doorbell is bound to this
        // phone's token.
        assertTrue(waitFor(wc::isFinishing));
        assertEquals(wc.getString(R.string.device_add), ShadowToast.getTextOfLatestToast());
        assertEquals(HomeActivity.class.getName(), shadowOf(wc).getNextStartedActivity().getComponent().getClassName());
        assertTrue(StandIns.tms.binds.get(Harness.TOKEN).containsKey(ID));
        DeviceListDatabaseManager db = new DeviceListDatabaseManager(
                new DeviceListDatabaseHelper(wc, "Device.db", null, 1).getReadableDatabase());
        // The typed key is kept in the local Device.db, read back here under the doorbell's id.
        assertEquals("88888888888888", db.queryLocal(ID, "localKey"));
    }

    @Test
    public void noAnswerWithinTheLimitShowsTheTimeout() throws Exception {
        ApPairingTest.phone();
        // With no doorbell in set-up, the config listener returns without replying, so only the
        // screen's own time limit ends the wait.
        Doorbell.setup = null;
        WifiConfigActivity wc = start();
        // Up to eight default waits give the screen's time limit room to run out before the check.
        for (int i = 0; i < 8 && !wc.isFinishing(); i++) waitFor(wc::isFinishing);
        assertTrue(wc.isFinishing());
        assertEquals(wc.getString(R.string.apwifipwd_xml_timeout), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNameTheSystemHidesIsNotPutInTheField() throws Exception {
        Phone.home("HomeNet");
        shadowOf(Phone.wifi()).setConnectionInfo(ShadowWifiInfo.newInstance()); // before location is granted
        screen = Robolectric.buildActivity(WifiConfigActivity.class).setup();
        // The condition is never true, so this simply lets 1.5 s pass.
        waitFor(() -> false, 1500); // the screen's first update of the Wi-Fi state
        assertEquals("", ((EditText) screen.get().findViewById(R.id.ssid_edit)).getText().toString());
    }

    @Test
    public void aBusyReplyPortLetsTheUserBackOutWithoutACrash() throws Exception {
        ApPairingTest.phone();
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler host = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions from the screen's background threads are collected here instead of ending the
        // test run.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e)); // on a phone, any uncaught exception ends the app
        // Holding the reply port makes the screen's own socket on 6830 fail to bind.
        try (DatagramSocket busy = new DatagramSocket(6830)) {
            WifiConfigActivity wc = start();
            waitFor(() -> false, 500); // the send and receive threads start
            // Back on the progress dialog cancels the set-up and finishes the screen.
            ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertTrue(wc.isFinishing());
            screen.destroy();
            // Gives any failing background thread up to 3 s to report after the screen is gone,
            // returning early if one does.
            waitFor(() -> !crashes.isEmpty(), 3000);
        } finally {
            // The host's handler is restored before asserting, so a failure here leaves later
            // tests unaffected.
            Thread.setDefaultUncaughtExceptionHandler(host);
        }
        // Comparing with an empty list makes a failure print the crashes.
        assertEquals(Collections.emptyList(), crashes);
    }
}
