/*
 * One picture file: name and absolute path plus a selection flag; Serializable, so it can go into
 * Intent extras.
 */
package com.ralrilor.bean;

import java.io.Serializable;

// 一张本地图片
public class ImageItem implements Serializable {

	public String imageId; // 文件名

	public String imagePath; // 绝对路径

	private boolean isSelected = false;

	public boolean getIsSelected() {
		return isSelected;
	}

	public void setIsSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
}
