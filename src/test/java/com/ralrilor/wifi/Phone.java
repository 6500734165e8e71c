package com.ralrilor.wifi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrilor.Harness;
import com.solmezo.ralrilor.R;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The phone's Wi-Fi, the host's part: what a scan finds, and the network the phone is on. */
final class Phone {
    private Phone() {
    }

    static WifiManager wifi() {
        return (WifiManager) Harness.app().getSystemService(Context.WIFI_SERVICE);
    }

    static ScanResult net(String ssid, int dbm, int mhz) {
        return ShadowScanResult.newInstance(ssid, "02:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", dbm, mhz);
    }

    static void scan(ScanResult... found) {
        shadowOf(wifi()).setScanResults(Arrays.asList(found));
    }

    /** The phone's saved home network, which it is on. */
    static void home(String ssid) {
        WifiConfiguration c = new WifiConfiguration();
        c.SSID = "\"" + ssid + "\"";
        join(ssid, wifi().addNetwork(c));
    }

    /** The phone is now on ssid (2.4 GHz), and the system tells the apps so. */
    static void join(String ssid, int id) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setFrequency(2437);
        shadowOf(info).setNetworkId(id);
        shadowOf(wifi()).setConnectionInfo(info);
        NetworkInfo on = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = (ConnectivityManager) Harness.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, on);
        shadowOf(cm).setActiveNetworkInfo(on);
        Harness.app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, on));
    }

    /** The network names a list of item_wifi_list rows shows. */
    static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(((TextView) row(list, i).findViewById(R.id.txt_wifi_name)).getText().toString());
        return out;
    }

    /** The row of a list as laid out on screen. */
    static View row(ListView list, int i) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.getChildAt(i);
    }
}
