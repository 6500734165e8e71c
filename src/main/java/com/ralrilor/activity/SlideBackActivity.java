package com.ralrilor.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Base screen that a swipe to the right, starting at the left edge, closes. It sets no content,
 * so subclasses may still call requestWindowFeature after super.onCreate.
 */
public class SlideBackActivity extends Activity {

	private GestureDetector gestureDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final float dp = getResources().getDisplayMetrics().density;
		gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (e1 == null || e1.getX() > 48 * dp)
					return false;
				float dx = e2.getX() - e1.getX();
				if (dx > 100 * dp && dx > 2 * Math.abs(e2.getY() - e1.getY())) {
					finish();
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The swipe's last event is turned into a cancel so no view below takes it as a click.
		if (gestureDetector.onTouchEvent(ev))
			ev.setAction(MotionEvent.ACTION_CANCEL);
		return super.dispatchTouchEvent(ev);
	}
}
