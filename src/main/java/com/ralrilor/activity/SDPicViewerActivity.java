/*
 * Shows the bitmaps held in the static SDcardActivity.bitmaps list, one per pager page, with no
 * loading step. No current item is set, so it always opens at the first picture.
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

import com.ralrilor.application.MyApplication;

/**
 * Swipe viewer of the pictures SDcardActivity downloaded from the doorbell's card
 * (SDcardActivity.bitmaps).
 */
public class SDPicViewerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		ViewPager pager = new ViewPager(this);
		pager.setBackgroundColor(Color.BLACK);
		setContentView(pager);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				// The count is read from the shared list each time the pager asks, so changing
				// that list while this screen is open is not reported to the pager.
				return SDcardActivity.bitmaps.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView iv = new ImageView(SDPicViewerActivity.this);
				// The page shows the list's own Bitmap object, with no decoding here.
				iv.setImageBitmap(SDcardActivity.bitmaps.get(position));
				container.addView(iv);
				return iv;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
	}
}
