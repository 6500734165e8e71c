/*
 * One folder's pictures, as ImageHelper fills it in descending file-name order, with a selection
 * flag.
 */
package com.ralrilor.bean;

import java.util.ArrayList;
import java.util.List;

// 一天的图片（一个日期文件夹）
public class ImageBucket {

	public String bucketName; // 文件夹名 yyyyMMdd

	public List<ImageItem> imageList = new ArrayList<ImageItem>();

	private boolean isSelected = false;

	public boolean getIsSelected() {
		return isSelected;
	}

	public void setIsSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
}
