/*
 * Draws a draggable knob bitmap over the layout's slider icon and turns horizontal drags into
 * hang-up or answer signals. A touch must start inside the icon's hit rectangle; the icon is then
 * hidden and the knob is drawn at the finger's x position. Each move classifies x as the reject
 * zone on the left, the answer zone on the right, or neither, and tells the listener whether the
 * finger is in the answer zone. Entering the answer zone can post MSG_WELCOME_PICKED, and
 * releasing in the reject zone posts MSG_WELCOME_HUNGUP, both to the handler given to
 * setMainHandler. The layout must contain children with ids slider_icon, wait_reject and
 * wait_answer.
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
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solmezo.ralrilor.R;

public class WaitSliderRelativeLayout extends RelativeLayout {
	private static String TAG = "url";
	/** 控制图片回弹的速度 **/
	private static int BACK_DURATION = 20;
	private static float VE_HORIZONTAL = 0.7f;
	private ImageView tv_slider_icon = null;
	private ImageView wait_reject = null;
	private ImageView wait_answer = null;
	private Bitmap dragBitmap = null;
	private Context mContext = null;
	/*主线程用以发送消息*/
	private Handler mainHandler = null;
	/** 向右滑动的标识 (true,向右滑动), (false,左滑)**/
	private boolean isRight = false;
	/**向右滑动时标识是否发出消息**/
	private boolean isSend = false;
	/**是否已连接到p2p服务**/
	private boolean isConnectP2P = false;

	/** 滑块当前的X坐标 **/
	private int mLastMoveX = 10000;

	/**
	 * Receives true while the finger is in the answer zone; it receives false outside that zone
	 * and on release or cancel.
	 */
	public interface OnRightSlideChangeListener {
		/** 监听右滑状态的改变 **/
		void OnRightSlideChange(boolean isRight);

	}

	private OnRightSlideChangeListener listener;

	public void setOnRightSlideChangeListener(OnRightSlideChangeListener listener) {
		this.listener = listener;
	}

	public WaitSliderRelativeLayout(Context context) {
		super(context);
		mContext = context;
		initDragBitmap();
	}

	public WaitSliderRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		mContext = context;
		initDragBitmap();
	}

	public WaitSliderRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initDragBitmap();
	}

	public void setConnectedP2P(boolean isConnect) {
		this.isConnectP2P = isConnect;
	}

	/**
	 * 初始化滑位图
	 */
	private void initDragBitmap() {
		// Decodes the knob image once; later constructor calls keep the existing bitmap.
		if (null == dragBitmap)
			dragBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.slide_circle_red);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Drawing and touch handling dereference this view without a null check, so the inflated
		// layout must provide it.
		tv_slider_icon = (ImageView) findViewById(R.id.slider_icon);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false on ACTION_DOWN, when the touch misses the icon, tells Android not to
		// deliver the rest of the gesture to this view.
		boolean isFlag = true;// 记录是否消化掉点击事件
		int x = (int) event.getX();
		int y = (int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			mLastMoveX = (int) event.getX();

			isFlag = handleActionDownEvent(event);
			break;
		}

		case MotionEvent.ACTION_MOVE: {
			mLastMoveX = x;
			invalidate();
			handleActionMoveEvent(event);
			break;
		}
		case MotionEvent.ACTION_UP:
			handleActionUpEvent(event);
			if (listener != null)
				listener.OnRightSlideChange(false);
			break;
		case MotionEvent.ACTION_CANCEL:
			resetViewState();
			if (listener != null)
				listener.OnRightSlideChange(false);
			break;
		default:

			isFlag = super.onTouchEvent(event);
			break;
		}
		return isFlag;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		invalidateDragImg(canvas);
	}

	private void invalidateDragImg(Canvas canvas) {
		// Rescales the knob on every draw to a square whose side is the icon height minus twice
		// its bottom padding, e.g. 60 − 2·5 = 50 px.
		dragBitmap = resizeBitmap(tv_slider_icon.getHeight() - (tv_slider_icon.getPaddingBottom() * 2), tv_slider_icon.getHeight()
				- (tv_slider_icon.getPaddingBottom() * 2), dragBitmap);

		// Centres the knob on the finger, e.g. x 200 with a 50 px knob draws from 175.
		int drawXCor = mLastMoveX - dragBitmap.getWidth() / 2;
		int drawYCor = tv_slider_icon.getTop() + tv_slider_icon.getPaddingTop();
		wait_answer = (ImageView) findViewById(R.id.wait_answer);

		int wait_answerX = wait_answer.getLeft();

		// Past the answer image's left edge the knob is pinned at that edge, unless resetViewState
		// parked it off-screen at 10000; left of 10 it is held at 10.
		if (drawXCor > wait_answerX && mLastMoveX != 10000) {
			canvas.drawBitmap(dragBitmap, wait_answerX, drawYCor, null);
		} else {
			int drawXCorTemp = drawXCor;
			if (drawXCor < 10)
				drawXCorTemp = 10;
			canvas.drawBitmap(dragBitmap, drawXCorTemp, drawYCor, null);
		}

	}

	private boolean handleActionDownEvent(MotionEvent event) {
		boolean isFlag = true;
		Rect rect = new Rect();
		tv_slider_icon.getHitRect(rect);
		// Only a press inside the icon's bounds starts a drag; the icon is hidden so that only the
		// drawn knob shows.
		isFlag = rect.contains((int) event.getX(), (int) (event.getY()));
		if (isFlag) {
			tv_slider_icon.setVisibility(INVISIBLE);
		}
		return isFlag;

	}

	private void handleActionUpEvent(MotionEvent event) {
		wait_reject = (ImageView) findViewById(R.id.wait_reject);
		wait_answer = (ImageView) findViewById(R.id.wait_answer);
		int wait_rejectX = wait_reject.getLeft();
		int wait_answerX = wait_answer.getRight();
		int eve_pos = (int) event.getX();

		boolean leftFlag = false;
		boolean rightFlag = false;
		// The reject zone ends 15 px past the reject image's width, e.g. a width of 80 gives x ≤
		// 95.
		if (eve_pos <= (wait_reject.getWidth() + 15))
			leftFlag = true;
		else
			leftFlag = false;

		// The answer zone starts 15 px left of the answer image's left edge, e.g. right 700 and
		// width 80 give x ≥ 605.
		if (eve_pos >= (wait_answerX - 15 - wait_answer.getWidth()))
			rightFlag = true;
		else
			rightFlag = false;

		
		 //分“挂断”、“接听”及松手后返回初始的三种状态
		if (leftFlag) {
			// Every release resets the knob, but only a release in the reject zone vibrates and
			// posts the hang-up message, and only when a main handler is set.
			resetViewState();
			if (mainHandler!=null) {
				vibrate();
				mainHandler.obtainMessage(MSG_WELCOME_HUNGUP).sendToTarget();
			}

		} else if (rightFlag) {
			resetViewState();

		} else {
			resetViewState();
		}
	}

	public final static int MSG_WELCOME_HUNGUP = 25;
	public final static int MSG_WELCOME_PICKED = 26;

	private void handleActionMoveEvent(MotionEvent event) {
		wait_reject = (ImageView) findViewById(R.id.wait_reject);
		wait_answer = (ImageView) findViewById(R.id.wait_answer);
		int wait_rejectX = wait_reject.getLeft();
		int wait_answerX = wait_answer.getRight();
		int eve_pos = (int) event.getX();

		boolean leftFlag = false;
		boolean rightFlag = false;
		if (eve_pos <= (wait_reject.getWidth() + 15))
			leftFlag = true;
		else
			leftFlag = false;

		if (eve_pos >= (wait_answerX - 15 - wait_answer.getWidth()))
			rightFlag = true;
		else
			rightFlag = false;

		if (leftFlag) {
			isRight = false;
		} else if (rightFlag) {
			isRight = true;
			
			// isSend is only ever set to true, so MSG_WELCOME_PICKED goes out at most once per
			// instance, and only after setConnectedP2P(true).
			if(isConnectP2P&&!isSend&null!=mainHandler){
				vibrate();
				mainHandler.obtainMessage(MSG_WELCOME_PICKED).sendToTarget();
				isSend=true;
			}
			
		} else {
			isRight = false;
		}
		if (listener != null)
			listener.OnRightSlideChange(isRight);
		
	}

	public void resetViewState() {
		// Moving x to 10000 makes the draw branch place the knob off-screen, while the restored
		// icon takes its place.
		mLastMoveX = 10000;
		tv_slider_icon.setVisibility(VISIBLE);
		invalidate();
	}

	private void vibrate() {
		Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrates for 200 ms.
		vibrator.vibrate(200);
	}

	private Runnable BackDragImgTask = new Runnable() {
		@Override
		public void run() {

			// Steps the knob left by 20 × 0.7 = 14 px per run, reposting every 20 ms until it is
			// within 8 px of the icon's right edge.
			mLastMoveX -= BACK_DURATION * VE_HORIZONTAL;
			invalidate();
			boolean isStop = Math.abs(mLastMoveX - tv_slider_icon.getRight()) <= 8;

			if (isStop) {

				resetViewState();// 复位
			} else
				mHandler.postDelayed(BackDragImgTask, BACK_DURATION);
		}
	};

	/**
	 * It handles no messages; it is only used to post BackDragImgTask with a delay.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {

		}

	};

	public void setMainHandler(Handler mHandler) {
		this.mainHandler=mHandler;
	}
	public Bitmap resizeBitmap(float newWidth, float newHeight, Bitmap bitmap) {
		Matrix matrix = new Matrix();
		// The scale factors are the target size over the current size, e.g. 100 px to 50 px gives
		// 0.5; filtering is on.
		matrix.postScale(newWidth / bitmap.getWidth(), newHeight / bitmap.getHeight());
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
