package com.ralrilor.wifi;

import static com.ralrilor.Harness.follow;
import static com.ralrilor.Harness.waitFor;
import static com.ralrilor.wifi.Phone.net;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrilor.Harness;
import com.ralrilor.activity.APActivity;
import com.ralrilor.activity.APWifiActivity;
import com.ralrilor.standin.Doorbell;
import com.ralrilor.standin.StandIns;
import com.solmezo.ralrilor.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Map;

/** Access-point set-up by list: the phone's scan, a network chosen and its password sent to the doorbell. */
@RunWith(RobolectricTestRunner.class)
public class ApListTest {
    static final String ID = "MLWADP1000000003";

    @After
    public void stop() throws Exception {
        StandIns.stop();
    }

    @Test
    public void theChosenNetworkGoesToTheDoorbell() throws Exception {
        ApPairingTest.phone();
        // The scan has a weak 2.4 GHz network, HomeNet on both 2437 and 5180 MHz, and an unnamed
        // network.
        Phone.scan(net("Neighbour", -88, 2462), net("HomeNet", -45, 2437), net("HomeNet", -60, 5180), net("", -40, 2412));
        Activity ap = Robolectric.buildActivity(APActivity.class).setup().get();
        ListView list = ap.findViewById(R.id.ap_wifi_search_listview);
        assertTrue(waitFor(() -> list.getAdapter() != null));
        // HomeNet appears once, and the 5180 MHz copy and the empty name are absent. The order is
        // not by signal, since Neighbour at -88 comes before HomeNet at -45.
        assertEquals(Arrays.asList("Neighbour", "HomeNet"), Phone.names(list));
        assertEquals(View.INVISIBLE, Phone.row(list, 0).findViewById(R.id.wifi_select).getVisibility());
        // Only the HomeNet row, the network the phone is on, shows the select mark.
        assertEquals(View.VISIBLE, Phone.row(list, 1).findViewById(R.id.wifi_select).getVisibility());

        Phone.row(list, 1).performClick();
        Activity pwd = follow(ap);
        // The title is the choose text, a space, then the chosen SSID.
        assertEquals(pwd.getString(R.string.apwifipwd_choose) + " HomeNet", ((TextView) pwd.findViewById(R.id.apwifipwd_txv)).getText().toString());
        ((EditText) pwd.findViewById(R.id.apwifipwd_edt_pwd)).setText("homepass1");
        pwd.findViewById(R.id.apwifipwd_btn_sure).performClick();
        // waitFor's result is asserted, so a timeout fails the test instead of passing on.
        assertTrue(waitFor(pwd::isFinishing));
        assertEquals(pwd.getString(R.string.apwifipwd_setOK), ShadowToast.getTextOfLatestToast());
        Map<String, String> bell = Doorbell.get(ID).s;
        // The doorbell now holds the chosen network, its password, the stored server address and
        // an online flag of "1".
        assertEquals(Arrays.asList("HomeNet", "homepass1", "127.0.0.1", "1"), Arrays.asList(bell.get("ssid"), bell.get("pwd"), bell.get("tms"), bell.get("online")));
    }

    @Test
    public void noDoorbellAnsweringShowsTheFailure() throws Exception {
        ApPairingTest.phone();
        // With no doorbell set up, nothing answers the set-up request.
        Doorbell.setup = null;
        // A hand-made intent opens the password screen directly, with no list screen before it.
        Intent intent = new Intent(Harness.app(), APWifiActivity.class).putExtra("ssid", "HomeNet").putExtra("Session", -1)
                .putExtra("type", -1).putExtra("autoSet", false).putExtra("setType", 1);
        Activity pwd = Robolectric.buildActivity(APWifiActivity.class, intent).setup().get();
        pwd.findViewById(R.id.apwifipwd_btn_sure).performClick();
        assertTrue(waitFor(() -> pwd.getString(R.string.apwifipwd_setERR).equals(ShadowToast.getTextOfLatestToast())));
        // After the failure toast the screen is still open.
        assertFalse(pwd.isFinishing());
    }
}
