/*
 * One recording file: name and absolute path plus a selection flag; Serializable, so it can go
 * into Intent extras.
 */
package com.ralrilor.bean;

import java.io.Serializable;

// 一段本地录像
public class VideoItem implements Serializable {

	public String videoName; // 文件名

	public String videoPath; // 绝对路径

	private boolean isSelected = false;

	public boolean getIsSelected() {
		return isSelected;
	}

	public void setIsSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
}
