package com.ralrilor.util;

import android.content.Context;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;

// S3客户端，参数取自Constants
public class Util {

	public static AmazonS3Client getS3Client(Context context) {
		ClientConfiguration configuration = new ClientConfiguration();
		configuration.setProtocol(Protocol.HTTPS);
		AmazonS3Client s3 = new AmazonS3Client(
				new BasicAWSCredentials(Constants.AWS_ID, Constants.AWS_KEY), configuration);
		s3.setRegion(Region.getRegion(Constants.BUCKET_REGION));
		s3.setEndpoint(Constants.AWS_URL_HEAD);
		// Keys are addressed as AWS_URL_HEAD/BUCKET_NAME/key, the same form the pictures load from.
		s3.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
		return s3;
	}

	public static TransferUtility getTransferUtility(Context context) {
		return TransferUtility.builder().s3Client(getS3Client(context))
				.context(context.getApplicationContext()).build();
	}
}
