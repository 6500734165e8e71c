/*
 * Keeps the process-wide instance and the screens that register through addActivity, and sets up
 * the shared image loader at start. exit finishes each registered screen that is still open, then
 * kills the process.
 */
package com.ralrilor.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.LinkedList;
import java.util.List;

// 应用入口：保存打开的界面，提供全局Context
public class MyApplication extends Application {

	/**
	 * Set in onCreate; getAppContext called before that throws NullPointerException.
	 */
	private static MyApplication instance;

	private List<Activity> activityList = new LinkedList<Activity>();

	public static MyApplication getInstance() {
		return instance;
	}

	public static Context getAppContext() {
		return instance.getApplicationContext();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// CloudActivity and DetailImageActivity load pictures through the shared loader.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	/**
	 * 关闭所有界面并结束进程
	 */
	public void exit() {
		for (Activity activity : activityList) {
			// Null entries and screens already finishing are skipped, so finish is not asked
			// twice.
			if (activity != null && !activity.isFinishing()) {
				activity.finish();
			}
		}
		activityList.clear();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * 状态栏高度（像素）
	 */
	public int getStatusBarHeight() {
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		// Returns 0 when the platform has no such dimension.
		return resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : 0;
	}
}
