/*
 * A plain pair of network name and signal strength.
 */
package com.ralrilor.bean;

// 门铃扫描到的一个wifi
public class WifiItem {

	public String SSID;

	public int RSSI;
}
