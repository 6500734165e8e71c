package com.ralrilor.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralrilor.activity.PlayAlphaActivity;

/**
 * Registered by pushService for screen off, screen on and user present. When the screen goes off
 * it puts the one-pixel PlayAlphaActivity in front, in a task of its own, so the app keeps
 * foreground priority; that screen closes itself when the screen comes back.
 */
public class OnePixelReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            Intent in = new Intent(context, PlayAlphaActivity.class);
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivity(in);
        }
    }
}
