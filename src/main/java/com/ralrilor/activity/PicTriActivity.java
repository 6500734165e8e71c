/*
 * Pages through a list of keys passed in the "urls" extra, starting at the "position" extra, which
 * defaults to 0. PictureSlidePagerAdapter builds one PicTriSlideFragment per key, and a text
 * indicator shows the page number out of the total. If no list is passed, no adapter is set and
 * the pager stays empty.
 */
package com.ralrilor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrilor.application.MyApplication;
import com.ralrilor.widget.HackyViewPager;
import com.solmezo.ralrilor.R;

import java.util.ArrayList;

public class PicTriActivity extends FragmentActivity {

	private HackyViewPager viewPager;
	private TextView tv_indicator;

	private ArrayList<String> keys=null;
	private int position;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_picture);

		MyApplication.getInstance().addActivity(this);

		Intent intent = getIntent();
		// The extra must hold an ArrayList of strings. It is null when absent, which the check
		// below handles.
		keys = (ArrayList<String>) intent.getSerializableExtra("urls");
		position = intent.getIntExtra("position", 0);

		viewPager = (HackyViewPager) findViewById(R.id.viewpager);
		tv_indicator = (TextView) findViewById(R.id.tv_indicator);
		
		LinearLayout ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		if (keys != null){
			viewPager.setAdapter(new PictureSlidePagerAdapter(getSupportFragmentManager()));
			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

				@Override
				public void onPageScrolled(int position, float positionOffset,
						int positionOffsetPixels) {
					// Shows the 1-based page number out of the list size, so index 2 of 5 reads
					// 3/5. It updates as scrolling happens.
					tv_indicator.setText(String.valueOf(position+1)+"/"+keys.size());
				}

				@Override
				public void onPageSelected(int position) {
				}

				@Override
				public void onPageScrollStateChanged(int state) {
				}

			});

			// Set after the adapter so the starting page exists; ViewPager clamps an index past
			// the end to the last page.
			viewPager.setCurrentItem(position);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	/**
	 * Creates one fragment per key. FragmentPagerAdapter keeps created fragments in the fragment
	 * manager.
	 */
	private class PictureSlidePagerAdapter extends FragmentPagerAdapter {

		public PictureSlidePagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public Fragment getItem(int i) {
			// Page i is built from keys.get(i), and getCount matches the list size, so i stays in
			// range.
			return PicTriSlideFragment.newInstance(keys.get(i));
		}

		@Override
		public int getCount() {
			return keys.size();
		}
	}

}
