package com.ralrilor.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.ralrilor.util.Constants;

import java.io.File;

/**
 * One page of PicTriActivity: the cloud picture with the given S3 key, read from its local copy
 * at PATH_APP/<key> when there is one, otherwise from the bucket.
 */
public class PicTriSlideFragment extends Fragment {

	public static PicTriSlideFragment newInstance(String key) {
		PicTriSlideFragment fragment = new PicTriSlideFragment();
		Bundle args = new Bundle();
		args.putString("key", key);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ImageView iv = new ImageView(getActivity());
		String key = getArguments().getString("key");
		File file = new File(HomeActivity.PATH_APP + "/" + key);
		if (file.exists()) {
			Glide.with(this).load(file).into(iv);
		} else {
			Glide.with(this).load("https://" + Constants.AWS_URL_HEAD + "/" + Constants.BUCKET_NAME + "/" + key).into(iv);
		}
		return iv;
	}
}
