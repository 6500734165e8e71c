/*
 * Draws a slide-to-open switch: a background bitmap scaled to twice the view height by the height
 * and centred horizontally, with a square thumb bitmap on top. The bitmaps come from styled
 * attributes at construction or from the setters. onDraw rescales both on every pass and records
 * the measured width that onTouchEvent later uses for hit testing. An accepted press swaps in the
 * pressed thumb image and lets it follow the finger. Release swaps back to the normal image,
 * returns the thumb to the start, and calls the listener if the finger ended in the right third of
 * the view.
 */
package com.ralrilor.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.solmezo.ralrilor.R;

import java.io.IOException;
import java.io.InputStream;

public class ToggleButton extends View {
	/**
	 * True between an accepted ACTION_DOWN and the next ACTION_UP; while true, onDraw places the
	 * thumb from currentX instead of at the left edge.
	 */
	private boolean isSliding = false;
	private Bitmap bitmapSwitch;
	private Bitmap bitmapSlide;
	/**
	 * Set on every ACTION_DOWN; false when the press falls outside the hit span, so the following
	 * ACTION_UP neither resets the thumb nor notifies the listener.
	 */
	public boolean isHit = true;
	/**
	 * Measured width captured in onDraw, used by onTouchEvent for the hit span and the open
	 * threshold; it stays 0 until the first draw.
	 */
	private int thisX;
	private Rect src;
	private Rect dst;
	private float currentX;
	public ToggleButton(Context context) {
		this(context, null);
	}
	public ToggleButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public ToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray  typedArray = context.obtainStyledAttributes(attrs, R.styleable.ToggleButton, defStyle, 0);
		int n = typedArray.getIndexCount();
		for (int i = 0; i < n; i++) {
			int attr = typedArray.getIndex(i);
			switch (attr) {
			// slide bitmap attribute
			case R.styleable.ToggleButton_slideBackground:
				InputStream ins = getResources().openRawResource(typedArray.getResourceId(attr, 0));
				BitmapFactory.Options bitmapFactoryOptionsSlide = new BitmapFactory.Options(); 
				bitmapFactoryOptionsSlide.inJustDecodeBounds = false;
				bitmapFactoryOptionsSlide.inSampleSize = 1;
				bitmapSlide = BitmapFactory.decodeStream(ins, null,bitmapFactoryOptionsSlide);
				try { ins.close(); } catch (IOException e) { }
				Log.e("bitmapSlide", bitmapSlide.toString());
				break;
			// switch background bitmap attribute
			case R.styleable.ToggleButton_switchBackground:
				InputStream ins2 = getResources().openRawResource(typedArray.getResourceId(attr, 0));
	            BitmapFactory.Options bitmapFactoryOptionsSwitch = new BitmapFactory.Options();
	            bitmapFactoryOptionsSwitch.inJustDecodeBounds = false;
	            bitmapFactoryOptionsSwitch.inSampleSize = 1;
	            bitmapSwitch = BitmapFactory.decodeStream(ins2, null,bitmapFactoryOptionsSwitch);
	            try { ins2.close(); } catch (IOException e) { }
	            Log.e("bitmapSwitch", bitmapSwitch.toString());
				break;
			default:
				break;
			}
		}
		typedArray.recycle();
	}
	
	//the border is default bigGate
	private int currentToggleButtonType;
	public void setSwitchBackgroundResource(int resid){
		bitmapSwitch = BitmapFactory.decodeResource(getResources(), resid);
	}
	public void setSlideBackgroundResource(int resid){
		bitmapSlide = BitmapFactory.decodeResource(getResources(), resid);
	}
	public void setToggleButtonType(int type){
		currentToggleButtonType = type;
	}
	
	private OnToggleButtonClickToOpenListener listener;
	public void setOnToggleButtonClickToOpenListener(OnToggleButtonClickToOpenListener listener) {
		this.listener = listener;
	}
	public interface OnToggleButtonClickToOpenListener {
		public void OnToggleButtonClickToOpen();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
		Log.i("url", "onMeasure this.getMeasuredWidth()=" + getMeasuredWidth());
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Log.i("url", "onDraw()=" + getMeasuredWidth());
		// Background height equals the view height and its width is twice that, so a view 60 tall
		// gives 120x60 and a 60x60 thumb; rescaling on each draw also sizes thumbs that
		// changeSlideBackground decoded at full size.
		bitmapSwitch = resizeBitmap(getMeasuredHeight()*2, getMeasuredHeight(), bitmapSwitch);
		bitmapSlide = resizeBitmap(bitmapSwitch.getHeight(), bitmapSwitch.getHeight(), bitmapSlide);
		
		thisX = getMeasuredWidth();
		Log.i("url", "bitmapSwitch=" + bitmapSwitch.getWidth());
		Log.i("url", "bitmapSlide=" + bitmapSlide.getWidth());
		float left = 0;
		// Centres the background, so a view 200 wide with a 120 background gives x=40.
		int x = (this.getWidth() - bitmapSwitch.getWidth()) / 2;
		// draw background bitmap
		canvas.drawBitmap(bitmapSwitch, x, 0, null);
		if (this.isSliding) {
			// in sliding state, keep the slide within the switch bounds and draw it at the touch position
			left = currentX - x - bitmapSlide.getWidth();
			if (left < 0) {
				left = 0;
			}
			if (left > bitmapSwitch.getWidth() - bitmapSlide.getWidth()) {
				left = bitmapSwitch.getWidth() - bitmapSlide.getWidth();
			}
			canvas.drawBitmap(bitmapSlide, x + left, 0, null);
		} else {
			// not in sliding state, draw the slide at the start
				canvas.drawBitmap(bitmapSlide, x, 0, null);
		}
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		currentX = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Accepted span runs from the background's left edge to half a thumb past the centre;
			// with 200, 120 and 60 that is 40 to 130. Presses outside it return early without
			// invalidate.
			if ((currentX > thisX / 2 + bitmapSlide.getWidth() / 2)
					|| (currentX) < (thisX / 2 - bitmapSwitch.getWidth() / 2)) {
				isHit = false;
				return true;
			}
			isHit = true;
			this.isSliding = true;
			// Swaps in the pressed thumb image; the next onDraw scales it to size.
			changeSlideBackground(0);
			break;
		case MotionEvent.ACTION_UP:
			if (isHit) {
				this.isSliding = false;
				changeSlideBackground(1);
				// Integer threshold, so a width of 200 gives 133; releasing at or beyond it opens.
				if (currentX >= thisX*2/3) {
					if (listener != null) {
						listener.OnToggleButtonClickToOpen();
					}
				}
			}
			break;
		}
		invalidate();
		return true;
	}
	/**
	 * num 0 picks the pressed image and any other value the normal image, with the image family
	 * chosen by currentToggleButtonType.
	 */
	public void changeSlideBackground(int num){
		if(currentToggleButtonType == 0)
		{
			switch (num) {
			case 0:
				bitmapSlide = BitmapFactory.decodeResource(getResources(), R.drawable.talking_biggate_press);
				break;
			default:
				bitmapSlide = BitmapFactory.decodeResource(getResources(), R.drawable.talking_biggate_normal);
				break;
			}
		}else 
		{
			switch (num) {
			case 0:
				bitmapSlide = BitmapFactory.decodeResource(getResources(), R.drawable.talking_lock_press);
				break;
			default:
				bitmapSlide = BitmapFactory.decodeResource(getResources(), R.drawable.talking_lock_normal);
				break;
			}
		}
	}
	/**
	 * Scales by the ratio of target to source size, so the result is about newWidth by newHeight;
	 * filtering is on to smooth the scaled pixels.
	 */
	public Bitmap resizeBitmap(float newWidth, float newHeight, Bitmap bitmapOrg) {

		int width = bitmapOrg.getWidth();
		int height = bitmapOrg.getHeight();
		float scaleWidth = newWidth / width;
		float scaleHeight = newHeight / height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		return Bitmap.createBitmap(bitmapOrg, 0, 0, width, height, matrix, true);

	}
}
