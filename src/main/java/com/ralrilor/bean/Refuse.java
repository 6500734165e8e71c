package com.ralrilor.bean;

// 已接听的来电时间 yyyyMMddHHmmss
public class Refuse {

	public String time;
}
