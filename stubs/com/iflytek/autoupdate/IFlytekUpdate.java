// Stand-in for iFlytek's auto-update client (not served): there is no update server here, so a
// check reports that no update is needed.
package com.iflytek.autoupdate;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class IFlytekUpdate {
    private static IFlytekUpdate instance;
    private final Map<String, String> parameters = new HashMap<>();

    public static synchronized IFlytekUpdate getInstance(Context context) {
        if (instance == null) instance = new IFlytekUpdate();
        return instance;
    }

    public void setDebugMode(boolean debug) {
    }

    public void setParameter(String key, String value) {
        parameters.put(key, value);
    }

    public void autoUpdate(Context context, IFlytekUpdateListener listener) {
        listener.onResult(0, new UpdateInfo(UpdateType.NoNeed));
    }

    public void showUpdateInfo(Context context, UpdateInfo info) {
    }
}
