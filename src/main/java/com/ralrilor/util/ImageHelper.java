/*
 * Turns each subfolder of dir into an ImageBucket and each plain file inside it into an ImageItem,
 * both in descending name order. The returned list is this helper's own field, cleared and
 * refilled on every call, so an earlier result changes when the method runs again.
 */
package com.ralrilor.util;

import com.ralrilor.bean.ImageBucket;
import com.ralrilor.bean.ImageItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

// 读取本地图片：dir下每个日期文件夹为一组，新的在前
public class ImageHelper {

	private List<ImageBucket> bucketList = new ArrayList<ImageBucket>();

	public List<ImageBucket> getImageBuckets(String dir) {
		bucketList.clear();
		for (File folder : listByNameDesc(new File(dir))) {
			// Top-level files are skipped; an empty folder still gives an empty bucket.
			if (!folder.isDirectory()) {
				continue;
			}
			ImageBucket bucket = new ImageBucket();
			bucket.bucketName = folder.getName();
			for (File file : listByNameDesc(folder)) {
				if (file.isFile()) {
					ImageItem item = new ImageItem();
					item.imageId = file.getName();
					item.imagePath = file.getAbsolutePath();
					bucket.imageList.add(item);
				}
			}
			bucketList.add(bucket);
		}
		return bucketList;
	}

	static List<File> listByNameDesc(File dir) {
		File[] files = dir.listFiles();
		// listFiles returns null when dir is not a readable directory; that case gives an empty
		// list.
		if (files == null) {
			return new ArrayList<File>();
		}
		List<File> list = Arrays.asList(files);
		// File compares by path name, so reversing the order puts the highest yyyyMMdd name, the
		// latest day, first.
		Collections.sort(list, Collections.reverseOrder());
		return list;
	}
}
