/*
 * Shows the local pictures whose absolute paths arrive in the "Photos" extra, one per page of a
 * ViewPager built in code. Each page is an ImageView made when the pager asks for it and filled by
 * Glide from the file; the pager removes it again when it drops that page.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.ralrilor.application.MyApplication;

import java.io.File;
import java.util.ArrayList;

/**
 * Swipe viewer of local pictures: "Photos" holds their absolute paths, "Position" the one shown
 * first.
 */
public class PicViewerActivity extends Activity {

	private ArrayList<String> photos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		photos = getIntent().getStringArrayListExtra("Photos");
		ViewPager pager = new ViewPager(this);
		pager.setBackgroundColor(Color.BLACK);
		setContentView(pager);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return photos.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the ImageView itself as the page key, so a page matches
				// only its own view.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView iv = new ImageView(PicViewerActivity.this);
				Glide.with(PicViewerActivity.this).load(new File(photos.get(position))).into(iv);
				container.addView(iv);
				return iv;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		// This runs after setAdapter so the pager already knows how many pages there are; when the
		// extra is absent it opens at the first picture.
		pager.setCurrentItem(getIntent().getIntExtra("Position", 0));
	}
}
