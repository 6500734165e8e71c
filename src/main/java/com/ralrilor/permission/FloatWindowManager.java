/*
 * A lazily made single instance that holds no state. On API 23 and later, when the app may not
 * draw over other apps, it opens the system settings page for this package; on older versions it
 * does nothing.
 */
package com.ralrilor.permission;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

// 悬浮窗权限：没有时打开系统设置页申请
public class FloatWindowManager {

	private static FloatWindowManager instance;

	public static synchronized FloatWindowManager getInstance() {
		if (instance == null) {
			instance = new FloatWindowManager();
		}
		return instance;
	}

	public void applyOrShowFloatWindow(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(activity)) {
			activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
					Uri.parse("package:" + activity.getPackageName())));
		}
	}
}
