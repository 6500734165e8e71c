package com.ralrilor.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtil {

	/**
	 * 显示toast，ms毫秒后关闭
	 */
	public static void showMyToast(final Toast toast, int ms) {
		toast.show();
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				toast.cancel();
			}
		}, ms);
	}
}
