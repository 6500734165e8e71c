package com.ralrilor.application;

import java.util.ArrayList;

// 全局配置
public class Config {

	// 当前账号下的门铃列表
	public static ArrayList<WoanDevice> woanDeviceList = new ArrayList<WoanDevice>();

	// 每个请求中的appType
	public static String apptype = "android";

	// 谷歌推送的token类型
	public static String PUSH_TYPE_FCM = "FCM";
}
