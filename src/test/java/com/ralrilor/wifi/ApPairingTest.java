package com.ralrilor.wifi;

import static com.ralrilor.Harness.follow;
import static com.ralrilor.Harness.prefs;
import static com.ralrilor.Harness.texts;
import static com.ralrilor.Harness.waitFor;
import static com.ralrilor.wifi.Phone.net;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrilor.Harness;
import com.ralrilor.activity.AddDeviceBySearchActivity;
import com.ralrilor.activity.ManagerWiFiConfigActivity;
import com.ralrilor.activity.ManagerWifiInputActivity;
import com.ralrilor.application.Config;
import com.ralrilor.application.WoanDevice;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/** Access-point pairing: the phone joins the doorbell's open network and hands it the home network. */
@RunWith(RobolectricTestRunner.class)
public class ApPairingTest {
    static final String ID = "MLWADP1000000003";

    @After
    public void stop() throws Exception {
        StandIns.stop();
    }

    /** A phone that has been through Home, on its home network (id 0). */
    static void phone() throws Exception {
        // Cleared because one test here adds a known doorbell to this static list, and phone() is
        // also used by ApListTest.
        Config.woanDeviceList.clear();
        Harness.signedIn();
        prefs().edit().putBoolean("FIRST_INSTALL", false).commit();
        Phone.home("HomeNet");
    }

    /** What the host does while the set-up screen runs: join the doorbell's network, then return home. */
    static Activity pair(Activity config) {
        // Called by hand. The wait that follows expects the network switch to start once the
        // window gains focus.
        config.onWindowFocusChanged(true);
        // The last enabled network is a pair whose first value is the network id the app asked
        // for.
        assertTrue(waitFor(() -> shadowOf(Phone.wifi()).getLastEnabledNetwork() != null));
        Phone.join("Visitdoor-AP", shadowOf(Phone.wifi()).getLastEnabledNetwork().first);
        // Network 0 is the home network added in phone(), so this waits for the app to switch
        // back.
        assertTrue(waitFor(() -> shadowOf(Phone.wifi()).getLastEnabledNetwork().first == 0));
        Phone.join("HomeNet", 0);
        return config;
    }

    @Test
    public void pairsThroughTheAccessPointAndListsTheDoorbellOnHome() throws Exception {
        phone();
        // The scan includes the doorbell's own access point, a 5 GHz network and a weak one.
        Phone.scan(net("HomeNet", -45, 2437), net("Visitdoor-AP", -30, 2412), net("Office5", -50, 5180), net("Neighbour", -88, 2462));
        Activity search = Robolectric.buildActivity(AddDeviceBySearchActivity.class).setup().get();
        search.findViewById(R.id.ll_ap_match).performClick();
        Activity notice = follow(search);
        notice.findViewById(R.id.wifi_notice_next).performClick();
        Activity input = follow(notice);

        EditText name = input.findViewById(R.id.ssid_edit);
        // The input screen starts filled with the name of the network the phone is on.
        assertEquals("HomeNet", name.getText().toString());
        name.setText("");
        input.findViewById(R.id.confg_btn).performClick();
        // An empty name is refused with a toast, and the screen stays open.
        assertEquals(input.getString(R.string.apwifipwd_input2), ShadowToast.getTextOfLatestToast());
        assertFalse(input.isFinishing());

        ArrayList<View> list = new ArrayList<>();
        // Finds the view whose text contains "List", which opens the network list below the input.
        input.getWindow().getDecorView().findViewsWithText(list, "List", View.FIND_VIEWS_WITH_TEXT);
        list.get(0).performClick();
        // new int[3] is three zeros, which is PERMISSION_GRANTED. So the screen receives every
        // permission it last asked for as granted, under request code 123.
        input.onRequestPermissionsResult(123, shadowOf(input).getLastRequestedPermission().requestedPermissions, new int[3]);
        ListView drop = input.findViewById(R.id.ap_wifi_search_listview);
        assertTrue(waitFor(() -> drop.getAdapter() != null));
        // The doorbell's access point and the 5180 MHz Office5 are left out of the list.
        assertEquals(Arrays.asList("HomeNet", "Neighbour"), Phone.names(drop));
        Phone.row(drop, 0).performClick();
        // Picking a row writes its name into the SSID field.
        assertEquals("HomeNet", name.getText().toString());
        ((EditText) input.findViewById(R.id.pwd_edit)).setText("homepass1");
        input.findViewById(R.id.confg_btn).performClick();

        Activity config = pair(follow(input));
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog key = ShadowAlertDialog.getLatestAlertDialog();
        // The key dialog shows the dev_id text followed by the doorbell id and "R5T8W".
        assertEquals(config.getString(R.string.dev_id) + ID + "R5T8W", ((TextView) key.findViewById(R.id.devIdText)).getText().toString());
        ((EditText) key.findViewById(R.id.input_device_pwd)).setText("888888");
        key.findViewById(R.id.login_txv_sure).performClick();
        TextView note = config.findViewById(R.id.connect_note);
        // The note only changes after the doorbell and server exchanges finish, so it is polled.
        assertTrue(waitFor(() -> note.getText().toString().equals(config.getString(R.string.apwifipwd_setOK2))));

        Map<String, String> bell = Doorbell.get(ID).s;
        assertEquals(Arrays.asList("HomeNet", "homepass1", "127.0.0.1", "1"), Arrays.asList(bell.get("ssid"), bell.get("pwd"), bell.get("tms"), bell.get("online")));
        Map<String, String> tms = StandIns.tms.devs.get(ID);
        assertTrue(StandIns.tms.binds.get(Harness.TOKEN).containsKey(ID));
        assertEquals("127.0.0.1", tms.get("pushIP"));
        // utc arrives later than pushIP, so it is waited for instead of read at once.
        assertTrue(waitFor(() -> tms.get("utc") != null));
        DeviceListDatabaseManager db = new DeviceListDatabaseManager(
                new DeviceListDatabaseHelper(config, "Device.db", null, 1).getReadableDatabase());
        // The password typed in the dialog is stored locally as the doorbell's key.
        assertEquals("888888", db.queryLocal(ID, "localKey"));

        config.findViewById(R.id.connect_success).performClick();
        Activity home = follow(config);
        // Home lists the new doorbell as "Vistasmart\t1" once it has loaded.
        assertTrue(waitFor(() -> texts(home.getWindow().getDecorView()).contains("Vistasmart\t1")));
    }

    @Test
    public void aDoorbellAlreadyAddedShowsThatItExists() throws Exception {
        phone();
        WoanDevice known = new WoanDevice();
        known.setID(ID);
        // The doorbell is put in the shared static list before set-up, as though already added.
        Config.woanDeviceList.add(known);
        Activity config = pair(config(""));
        TextView note = config.findViewById(R.id.connect_note);
        assertTrue(waitFor(() -> note.getText().toString().equals(config.getString(R.string.device_exist))));
        // With an empty password passed in, the doorbell records "0". The server still gets the
        // push address.
        assertEquals("0", Doorbell.get(ID).s.get("pwd"));
        assertEquals("127.0.0.1", StandIns.tms.devs.get(ID).get("pushIP"));
    }

    /** The set-up screen as the input screen starts it. */
    static Activity config(String pwd) {
        // These are the SSID and PWD extras the set-up screen is started with.
        Intent intent = new Intent(Harness.app(), ManagerWiFiConfigActivity.class).putExtra("SSID", "HomeNet").putExtra("PWD", pwd);
        return Robolectric.buildActivity(ManagerWiFiConfigActivity.class, intent).setup().get();
    }

    @Test
    public void wifiOffAtTheStartIsTurnedOnToPairAndOffAgainToAdd() throws Exception {
        phone();
        // Wi-Fi starts off. The test expects it turned on for pairing and off again by the time
        // the key dialog shows.
        Phone.wifi().setWifiEnabled(false);
        Activity config = config("homepass1");
        config.onWindowFocusChanged(true);
        assertTrue(waitFor(() -> shadowOf(Phone.wifi()).getLastEnabledNetwork() != null));
        Phone.join("Visitdoor-AP", shadowOf(Phone.wifi()).getLastEnabledNetwork().first);
        // Waits up to 30 seconds, because this path only joins the doorbell's network and takes
        // longer to reach the dialog.
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30000));
        assertFalse(Phone.wifi().isWifiEnabled());
        assertEquals("homepass1", Doorbell.get(ID).s.get("pwd"));
    }

    @Test
    public void noServerAddressStoredShowsTheStartError() throws Exception {
        phone();
        // Without a stored server address the set-up ends with the start error and the failed
        // hint.
        prefs().edit().remove("TMS_IP").commit();
        Activity config = pair(config(""));
        assertEquals(config.getString(R.string.init_err), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, config.findViewById(R.id.tv_failed_hint).getVisibility());
    }

    @Test
    public void theInputScreenTakesNoHiddenNameAndNoDismissedPermissionRequest() throws Exception {
        Phone.home("HomeNet");
        WifiInfo hidden = ShadowWifiInfo.newInstance(); // the name the system gives before location is granted
        // 2437 MHz is 2.4 GHz, so only the missing name separates this from the networks
        // Phone.join reports.
        shadowOf(hidden).setFrequency(2437);
        shadowOf(Phone.wifi()).setConnectionInfo(hidden);
        Activity input = Robolectric.buildActivity(ManagerWifiInputActivity.class).setup().get();
        assertEquals("", ((EditText) input.findViewById(R.id.ssid_edit)).getText().toString());
        // An empty result, as when the request is dismissed, leaves the network list hidden.
        input.onRequestPermissionsResult(123, new String[0], new int[0]);
        assertEquals(View.GONE, input.findViewById(R.id.dropdown_wifilist).getVisibility());
    }
}
