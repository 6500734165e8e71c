/*
 * A lazily made single instance behind a synchronized getter; it has no state and no other
 * members.
 */
package com.ralrilor.util;

// 网络管理（单例）
public class MyNetManager {

	private static MyNetManager instance;

	private MyNetManager() {
	}

	public static synchronized MyNetManager getInstance() {
		if (instance == null) {
			instance = new MyNetManager();
		}
		return instance;
	}
}
