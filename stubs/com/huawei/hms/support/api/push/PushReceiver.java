// Stand-in for Huawei's PushReceiver (not served): hands a pass-through message or a token, sent
// as the push platform's broadcast, to the app's receiver.
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Passes RECEIVE broadcasts to onPushMsg and REGISTRATION broadcasts to onToken; unlike HMS, this
 * stub never calls onEvent or onPushState.
 */
public class PushReceiver extends BroadcastReceiver {
    public static final String ACTION_RECEIVE = "com.huawei.android.push.intent.RECEIVE";
    public static final String ACTION_TOKEN = "com.huawei.android.push.intent.REGISTRATION";

    public enum Event {
        NOTIFICATION_OPENED, NOTIFICATION_CLICK_BTN
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        if (ACTION_RECEIVE.equals(intent.getAction())) {
            onPushMsg(context, intent.getByteArrayExtra("msg_data"), extras);
        } else if (ACTION_TOKEN.equals(intent.getAction())) {
            onToken(context, intent.getStringExtra("device_token"), extras);
        }
    }

    public void onEvent(Context context, Event event, Bundle bundle) {
    }

    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        return false;
    }

    public void onPushState(Context context, boolean pushState) {
    }

    public void onToken(Context context, String token, Bundle bundle) {
    }
}
