/*
 * PicTriSlideFragment builds picture URLs from AWS_URL_HEAD and BUCKET_NAME, so they must be set
 * before cloud pages load.
 */
package com.ralrilor.util;

import com.amazonaws.regions.Regions;

// 云存储参数，由服务器下发后填入
public class Constants {

	public static String AWS_ID = "";

	public static String AWS_KEY = "";

	public static String BUCKET_NAME = "";

	// 存储桶的域名，图片地址为 https://AWS_URL_HEAD/BUCKET_NAME/key
	public static String AWS_URL_HEAD = "";

	public static Regions BUCKET_REGION = Regions.DEFAULT_REGION;
}
