package com.ralrilor.util;

import com.ralrilor.bean.VideoBucket;
import com.ralrilor.bean.VideoItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

// 读取本地录像：dir下每个日期文件夹为一组，新的在前
public class VideoHelper {

	private List<VideoBucket> bucketList = new ArrayList<VideoBucket>();

	public List<VideoBucket> getVideoBuckets(String dir) {
		bucketList.clear();
		for (File folder : ImageHelper.listByNameDesc(new File(dir))) {
			if (!folder.isDirectory()) {
				continue;
			}
			VideoBucket bucket = new VideoBucket();
			bucket.bucketName = folder.getName();
			for (File file : ImageHelper.listByNameDesc(folder)) {
				if (file.isFile()) {
					VideoItem item = new VideoItem();
					item.videoName = file.getName();
					item.videoPath = file.getAbsolutePath();
					bucket.videoList.add(item);
				}
			}
			bucketList.add(bucket);
		}
		return bucketList;
	}
}
