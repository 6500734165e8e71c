/*
 * Draws a slider whose block rests in the middle and can be dragged right to pick or left to
 * decline. A drag starts only when the down event lands on the resting block. On release the block
 * either reaches an end, fires the matching listener and returns to the middle, or the handler
 * walks it back to the middle. onDraw chooses the block's image and position from currentState,
 * decoding both bitmaps for each draw and recycling them afterwards. onMeasure supplies the sizes
 * the decoders scale to.
 */
package com.ralrilor.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.solmezo.ralrilor.R;

import java.io.IOException;
import java.io.InputStream;

// 自定义右拉接听滑动条
public class SlideToPickView extends View {

	private static final String TAG = "slideToPickView";

	private Bitmap sliderBackground = null;

	private Bitmap sliderBlock;

	/**
	 * Positions are measured along this width; once the view is measured it equals viewWidth, and
	 * before that it is the image's own width.
	 */
	private int blockBackgroundWidth; // 背景图的宽

	private int blockHeight; // 滑块的高

	private int blockWidth; // 滑块的宽

	private boolean isNoMove = false;// 是否禁止滑动 true:禁止滑动，false：可以滑动

	private OnUnLockListener onUnLockListener = null;

	private OnSlideToRightListener onSlideToRightListener = null;

	private OnSlideToLeftListener onSlideToLeftListener = null;

	// 松手后将滑块逐步移回中间
	Handler handler = new Handler() {

		// Each message 0 moves x a tenth of the background width toward the midpoint and posts
		// itself again after 4 ms. Once x is within that tenth, it sets STATE_FIRST so the block
		// is drawn exactly in the middle. Example: width 500 and release at 400 give 350, then
		// 300, and a distance of 50 then stops it.
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				if (x > blockBackgroundWidth / 2) {
					float count = x - blockBackgroundWidth / 2;
					if (count <= blockBackgroundWidth * 1.0f / 10) {
						handler.removeCallbacksAndMessages(null);
						currentState = STATE_FIRST;
						postInvalidate();
					} else {
						x = x - blockBackgroundWidth * 1.0f / 10;
						postInvalidate();
						handler.sendEmptyMessageDelayed(0, 4l);
					}

				} else if (x < blockBackgroundWidth / 2) {
					float count = blockBackgroundWidth / 2 - x;
					if (count <= blockBackgroundWidth * 1.0f / 10) {
						handler.removeCallbacksAndMessages(null);
						currentState = STATE_FIRST;
						postInvalidate();
					} else {
						x = x + blockBackgroundWidth * 1.0f / 10;
						postInvalidate();
						handler.sendEmptyMessageDelayed(0, 4l);
					}
				}
			}
		};
	};

	/**
	 * x is the block centre during a drag and during the return animation; y only feeds the hit
	 * test.
	 */
	private float x, y; // 点击、手指当前位置

	private int viewWidth, viewHeight;// view宽高

	/**
	 * Set by ACTION_DOWN only when the touch hits the block; moves drag the block only while it is
	 * true.
	 */
	private boolean downOnBlock;

	private int type = 0;

	public static final int STATE_FIRST = 1;

	public static final int STATE_PICK = 2;

	public static final int STATE_MOVING = 3;

	public static final int STATE_DECLINE = 4;

	/**
	 * Written by the touch handling, the handler and reset(); onDraw reads it to pick the block
	 * image and position.
	 */
	public int currentState = STATE_FIRST; // 默认刚开始的时候停留在初始状态

	public interface OnUnLockListener {
		public void setUnLocked(boolean unLocked);
	}

	public interface OnSlideToRightListener {
		/**
		 * 拖动滑块到达最右边时回调，参数为true表示成功拖动到最右边
		 */
		public void isSlideToRight(boolean isSlideToRight);
	}

	public interface OnSlideToLeftListener {
		/**
		 * 拖动滑块到达最左边时回调，参数为true表示成功拖动到最左边
		 */
		public void isSlideToLeft(boolean isSlideToLeft);
	}

	public void setType(int type) {
		this.type = type;
	}

	public SlideToPickView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlideToPickView(Context context) {
		this(context, null);
	}

	public SlideToPickView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setSliderBackground(R.drawable.slider_to_pick_bg);
		setSlideUnlockBlock(R.drawable.block_first_state);
		postInvalidate();
	}

	/**
	 * 释放图片资源
	 */
	public void release() {
		if (sliderBackground != null && !sliderBackground.isRecycled()) {
			sliderBackground.recycle();
			sliderBackground = null;
		}
		if (sliderBlock != null && !sliderBlock.isRecycled()) {
			sliderBlock.recycle();
			sliderBlock = null;
		}
	}

	public void drawImage(Canvas c, Bitmap bitmap, int x, int y, float width,
			int height) {
		Rect dstTransparent = new Rect();
		dstTransparent.left = x;
		dstTransparent.top = y;
		dstTransparent.right = (int) (x + width);
		dstTransparent.bottom = y + height;
		c.drawBitmap(bitmap, null, dstTransparent, null);
	}

	/**
	 * 设置拉杆的背景
	 * 
	 * @param sliderBackgroundResource
	 *            资源id
	 */
	public void setSliderBackground(int sliderBackgroundResource) {
		sliderBackground = compressPic(sliderBackgroundResource);
		if (sliderBackground != null && !sliderBackground.isRecycled()) {
			// Once measured, the background is stretched to the full view size.
			if (viewHeight != 0) {
				sliderBackground = changeBitmap(sliderBackground, viewWidth,
						viewHeight);
			}
			blockBackgroundWidth = sliderBackground.getWidth();
		}
	}

	/**
	 * 以RGB_565格式解码资源图片
	 * 
	 * @param rid
	 *            资源id
	 */
	public Bitmap compressPic(int rid) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// RGB_565 has no alpha and uses two bytes per pixel; decodeStream returns null on failure,
		// and a failed close is only printed.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		InputStream is = getResources().openRawResource(rid);
		Bitmap bm = BitmapFactory.decodeStream(is, null, opt);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bm;
	}

	/**
	 * 设置滑块
	 * 
	 * @param slideUnlockBlockResource
	 *            资源id
	 */
	public void setSlideUnlockBlock(int slideUnlockBlockResource) {
		sliderBlock = compressPic(slideUnlockBlockResource);
		if (sliderBlock != null && !sliderBlock.isRecycled()) {
			if (viewHeight != 0) {
				// Scaled to a viewHeight square so the block fills the view's height.
				sliderBlock = changeBitmap(sliderBlock, viewHeight, viewHeight);
			}
			// Width is read from the height, which matches only because the scaled block is
			// square; before measuring it is the image height.
			blockWidth = sliderBlock.getHeight();
			blockHeight = sliderBlock.getHeight();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		viewWidth = getMeasuredWidth();
		// Stored for scaling on the next decode; the measured size itself stays as super computed
		// it.
		viewHeight = getMeasuredHeight();
		if (sliderBackground != null) {
			setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
		}
	}

	public Bitmap changeBitmap(Bitmap bm, float width, float height) {
		Bitmap result = null;
		if (bm != null && !bm.isRecycled()) {
			int bmWidth = bm.getWidth();
			int bmHeight = bm.getHeight();
			// Each axis is scaled on its own, so a 100x50 image sized to 300x100 gets scales 3 and
			// 2; a null or recycled input returns null.
			float xScale = width / bmWidth;
			float yScale = height / bmHeight;
			Matrix mt = new Matrix();
			mt.postScale(xScale, yScale);
			result = Bitmap.createBitmap(bm, 0, 0, bmWidth, bmHeight, mt, true);
		}
		return result;
	}

	public void setNoMove(boolean isNoMove) {
		this.isNoMove = isNoMove;
	}

	@Override
	protected void onDraw(Canvas c) {
		super.onDraw(c);
		// release() at the end of every draw recycles both bitmaps, so each draw decodes and
		// scales them again before use. blockBackgroundWidth and blockWidth keep their last values
		// for the touch and animation code.
		setSliderBackground(R.drawable.slider_to_pick_bg);
		if (sliderBackground != null) {
			c.drawBitmap(sliderBackground, 0, 0, null);
		}
		switch (currentState) {
		case STATE_FIRST: // 画位于中间的滑块
			setSlideUnlockBlock(R.drawable.block_first_state);
			// The block's left edge sits half a block left of the background midpoint.
			c.drawBitmap(sliderBlock, blockBackgroundWidth / 2 - blockWidth / 2,
					0, null);
			break;
		case STATE_PICK: // 画位于最右边的滑块
			setSlideUnlockBlock(R.drawable.block_pick_state);
			c.drawBitmap(sliderBlock, blockBackgroundWidth - blockWidth, 0, null);
			// reset() sets STATE_FIRST and asks for another draw, so the block shows at the end
			// for one frame and then returns to the middle.
			reset();
			break;
		case STATE_MOVING: // 画跟随手指移动的滑块
			// isPick is taken before clamping, and clamping keeps the block inside the background,
			// e.g. background 500 and block 100 keep x within 50..450.
			boolean isPick = x > blockBackgroundWidth / 2;
			if (x < blockWidth / 2) {
				x = blockWidth / 2;
			} else if (x > blockBackgroundWidth - blockWidth / 2) {
				x = blockBackgroundWidth - blockWidth / 2;
			}
			if (isPick) {

				setSlideUnlockBlock(R.drawable.block_pick_state);
			} else {

				setSlideUnlockBlock(R.drawable.block_decline_state);
			}
			c.drawBitmap(sliderBlock, x - blockWidth / 2, 0, null);
			break;
		case STATE_DECLINE:
			setSlideUnlockBlock(R.drawable.block_pick_state);
			c.drawBitmap(sliderBlock, 0, 0, null);
			// Shown at the left edge for one frame, then reset as in STATE_PICK.
			reset();
			break;
		}
		release();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returns true for every event, even while moving is disabled, so the view keeps receiving
		// the rest of the gesture.
		if (!isNoMove) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Ignored while a drag or the return animation runs, since both keep STATE_MOVING.
				if (currentState != STATE_MOVING) {
					x = event.getX();
					y = event.getY();
					float x1, y1;
					x1 = blockBackgroundWidth / 2;
					y1 = blockHeight * 1.0f / 2;
					downOnBlock = isDownOnBlock(x1, x, y1, y);
					Log.i("url", "downOnBlock=" + downOnBlock);
					postInvalidate();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (downOnBlock) {
					x = event.getX();
					y = event.getY();
					currentState = STATE_MOVING;
					postInvalidate();
				}
				break;
			case MotionEvent.ACTION_UP:
				x = event.getX();
				// A release exactly at the midpoint counts as the left side.
				boolean isPick = x > blockBackgroundWidth / 2;
				if (isPick) {
					if (currentState == STATE_MOVING) {
						// Picks only within a quarter block of the right stop: background 500 and
						// block 100 give 375, so x=380 picks and x=370 slides back.
						if (x < blockBackgroundWidth - blockWidth - blockWidth
								/ 4) {
							handler.sendEmptyMessageDelayed(0, 10l);
						} else {
							currentState = STATE_PICK;
							if (onSlideToRightListener != null) {
								onSlideToRightListener.isSlideToRight(true);
							}
						}
						// Cleared so later moves do not drag until a new touch hits the block.
						downOnBlock = false;
						postInvalidate();
					}

				} else {
					if (currentState == STATE_MOVING) {
						// Releasing within one block width of the left edge counts as a left
						// slide.
						if (x > blockWidth) {
							handler.sendEmptyMessageDelayed(0, 10l);
						} else {
							currentState = STATE_DECLINE;
							if (onSlideToLeftListener != null) {
								onSlideToLeftListener.isSlideToLeft(true);
							}
						}
						downOnBlock = false;
						postInvalidate();
					}
				}

				break;
			default:
				break;
			}
		}
		return true;
	}

	public boolean isDownOnBlock(float centreX, float touchX, float centreY, float touchY) {
		double distance = Math.sqrt((Math.abs(centreX - touchX) * Math.abs(centreX - touchX) + Math
				.abs(centreY - touchY) * Math.abs(centreY - touchY)));
		// Compares the distance from the block centre with half the block width, using integer
		// division, so a 100 px block accepts touches up to 50 px away.
		if (distance <= blockWidth / 2) {
			return true;
		}
		return false;
	}

	public void setOnUnLockListener(OnUnLockListener onUnLockListener) {
		this.onUnLockListener = onUnLockListener;
	}

	public void setOnSlideToRightListener(
			OnSlideToRightListener onSlideToRightListener) {
		this.onSlideToRightListener = onSlideToRightListener;
	}

	public void setOnSlideToLeftListener(
			OnSlideToLeftListener onSlideToLeftListener) {
		this.onSlideToLeftListener = onSlideToLeftListener;
	}

	/**
	 * 复位
	 */
	public void reset() {
		currentState = STATE_FIRST;
		postInvalidate();
	}

	public boolean isOnBackground(int x, int y) {
		// onDraw releases the background after each draw; it is decoded again as onDraw does.
		setSliderBackground(R.drawable.slider_to_pick_bg);
		if (sliderBackground == null) {
			return false;
		}
		// Only upper bounds are checked, so the edges and negative coordinates count as inside.
		if (x <= sliderBackground.getWidth()
				&& y <= sliderBackground.getHeight()) {
			return true;
		}
		return false;
	}

}
