/*
 * Polls the total received bytes every second through a Handler created on the service's main
 * thread. The first poll comes one second after onCreate, and each poll posts the next one, so
 * onDestroy must remove the pending post to end the chain.
 */
package com.ralrilor.component;

import android.app.Service;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.IBinder;

/**
 * While running, broadcasts "com.weilian.fmscms.speed" once a second with the String extra
 * "speed": the bytes received in that second, e.g. "125KB/s".
 */
public class Net_Service extends Service {

    private Handler handler = new Handler();
    private long lastRxBytes;

    private Runnable speedTask = new Runnable() {
        @Override
        public void run() {
            long rxBytes = TrafficStats.getTotalRxBytes();
            Intent intent = new Intent("com.weilian.fmscms.speed");
            // Setting the package limits delivery to this app's own receivers.
            intent.setPackage(getPackageName());
            // Integer division truncates: 130000 bytes gives 130000 / 1024 = 126 "KB/s". Each
            // figure assumes the post ran one second after the last, so a late run reports a
            // larger number.
            intent.putExtra("speed", (rxBytes - lastRxBytes) / 1024 + "KB/s");
            sendBroadcast(intent);
            // The reading is saved after sending, so the next tick measures only the bytes that
            // arrived since.
            lastRxBytes = rxBytes;
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The baseline is taken at start, so the first broadcast covers only the first second.
        lastRxBytes = TrafficStats.getTotalRxBytes();
        handler.postDelayed(speedTask, 1000);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(speedTask);
        super.onDestroy();
    }
}
