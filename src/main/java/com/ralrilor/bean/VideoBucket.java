/*
 * One folder's recordings as a list of VideoItem, with a selection flag.
 */
package com.ralrilor.bean;

import java.util.ArrayList;

// 一天的录像（一个日期文件夹）
public class VideoBucket {

	public String bucketName; // 文件夹名 yyyyMMdd

	public ArrayList<VideoItem> videoList = new ArrayList<VideoItem>();

	private boolean isSelected = false;

	public boolean getIsSelected() {
		return isSelected;
	}

	public void setIsSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
}
