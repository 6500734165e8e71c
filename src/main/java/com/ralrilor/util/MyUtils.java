/*
 * Static helpers with no shared state. The delete methods walk the folders under
 * HomeActivity.PATH_APP depth-first, children before parents. Two helpers use
 * MyApplication.getAppContext, so they work only after the application's onCreate has run.
 */
package com.ralrilor.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;

import com.google.firebase.FirebaseApp;
import com.ralrilor.activity.HomeActivity;
import com.ralrilor.application.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class MyUtils {

	/**
	 * 手机唯一标识：由ANDROID_ID与机型算出，32位十六进制
	 */
	public static String getUniqueID(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		String seed = androidId + Build.BRAND + Build.MODEL + Build.FINGERPRINT;
		// The same device and build always give the same ID; a system update changes FINGERPRINT
		// and so changes the ID. nameUUIDFromBytes makes an MD5-based UUID, and removing its four
		// dashes leaves 32 hex digits.
		return UUID.nameUUIDFromBytes(seed.getBytes()).toString().replace("-", "");
	}

	/**
	 * 是否安装了华为移动服务
	 */
	public static boolean isInstallHMS() {
		try {
			// Only whether the package exists matters; the returned info is discarded.
			MyApplication.getAppContext().getPackageManager().getPackageInfo("com.huawei.hwid", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean isNotificationEnabled(Context context) {
		return NotificationManagerCompat.from(context).areNotificationsEnabled();
	}

	/**
	 * 创建默认的FirebaseApp
	 */
	public static void initFcm() {
		FirebaseApp.initializeApp(MyApplication.getAppContext());
	}

	public static void saveBitmap(String dir, String name, Bitmap bitmap) throws IOException {
		File folder = new File(dir);
		if (!folder.exists()) {
			// If the folder cannot be made, opening the stream on the next line throws.
			folder.mkdirs();
		}
		FileOutputStream out = new FileOutputStream(new File(folder, name));
		try {
			// The format follows the name: names ending in ".png" are written as PNG, every other
			// name as JPEG at quality 100. The check is case-sensitive, so ".PNG" gives JPEG.
			bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG,
					100, out);
			out.flush();
		} finally {
			// The stream is closed even when compress throws; IOException goes to the caller.
			out.close();
		}
	}

	/**
	 * 删除文件或整个文件夹
	 */
	public static void deleteFile(File file) {
		// Children are deleted first because File.delete fails on a directory that is not empty.
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File f : files) {
					deleteFile(f);
				}
			}
		}
		file.delete();
	}

	/**
	 * 删除APP目录下的空文件夹
	 */
	public static void deleteEmptyFolder() {
		// Only subfolders are pruned; PATH_APP itself stays even when empty.
		File[] files = new File(HomeActivity.PATH_APP).listFiles();
		if (files != null) {
			for (File f : files) {
				deleteEmptyFolder(f);
			}
		}
	}

	private static void deleteEmptyFolder(File dir) {
		if (!dir.isDirectory()) {
			return;
		}
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				deleteEmptyFolder(f);
			}
		}
		// The folder is listed again because the recursion may have just emptied it, so nested
		// empty folders all go in one pass.
		files = dir.listFiles();
		if (files == null || files.length == 0) {
			dir.delete();
		}
	}

	/**
	 * 删除本地缓存的云端图片：PATH_APP/设备ID/yyyyMMdd 和 PATH_APP/设备ID/IRyyyyMMdd
	 */
	public static void deleteAllMessage() {
		File[] devices = new File(HomeActivity.PATH_APP).listFiles();
		if (devices == null) {
			return;
		}
		for (File device : devices) {
			File[] folders = device.listFiles();
			if (folders == null) {
				continue;
			}
			for (File folder : folders) {
				// The whole name must be eight digits, optionally after "IR". Other folders and
				// loose files stay, and only the second level under PATH_APP is searched.
				if (folder.isDirectory() && folder.getName().matches("(IR)?\\d{8}")) {
					deleteFile(folder);
				}
			}
		}
	}
}
