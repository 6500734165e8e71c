package com.ralrilor.zxing;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.ralrilor.activity.MipCaptureActivity;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

/**
 * 扫码流程：相机预览帧在解码线程里用zxing解码，成功交给MipCaptureActivity.handleDecode，
 * 失败就再要下一帧。
 */
public class CaptureActivityHandler extends Handler {

	private static final int DECODE = 1;

	private static final int DECODE_SUCCEEDED = 2;

	private static final int DECODE_FAILED = 3;

	private final MipCaptureActivity activity;

	private final MultiFormatReader reader = new MultiFormatReader();

	private final HandlerThread decodeThread;

	private final Handler decodeHandler;

	private boolean running = true;

	public CaptureActivityHandler(MipCaptureActivity activity, Vector<BarcodeFormat> decodeFormats,
			String characterSet) {
		super(Looper.getMainLooper());
		this.activity = activity;
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		if (decodeFormats != null && !decodeFormats.isEmpty()) {
			hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		}
		if (characterSet != null) {
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
		reader.setHints(hints);
		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == DECODE) {
					decodeFrame((byte[]) msg.obj, msg.arg1, msg.arg2);
				}
			}
		};
		CameraManager.get().startPreview();
		requestNextFrame();
		activity.drawViewfinder();
	}

	/**
	 * 解码一帧预览画面（YUV420SP，亮度在前 width*height 字节），结果发回主线程
	 */
	public void decodeFrame(byte[] data, int width, int height) {
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0,
				width, height, false);
		Result result = null;
		try {
			result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			// 这一帧没有码
		} finally {
			reader.reset();
		}
		if (result != null) {
			int[] pixels = source.renderThumbnail();
			int w = source.getThumbnailWidth();
			int h = source.getThumbnailHeight();
			Bitmap bitmap = Bitmap.createBitmap(pixels, 0, w, w, h, Bitmap.Config.ARGB_8888);
			obtainMessage(DECODE_SUCCEEDED, new Object[] { result, bitmap }).sendToTarget();
		} else {
			obtainMessage(DECODE_FAILED).sendToTarget();
		}
	}

	@Override
	public void handleMessage(Message msg) {
		if (!running) {
			return;
		}
		switch (msg.what) {
		case DECODE_SUCCEEDED:
			running = false;
			Object[] objs = (Object[]) msg.obj;
			activity.handleDecode((Result) objs[0], (Bitmap) objs[1]);
			break;
		case DECODE_FAILED:
			requestNextFrame();
			break;
		}
	}

	private void requestNextFrame() {
		CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
	}

	public void quitSynchronously() {
		running = false;
		CameraManager.get().stopPreview();
		decodeThread.quit();
		try {
			decodeThread.join(500);
		} catch (InterruptedException e) {
		}
		removeMessages(DECODE_SUCCEEDED);
		removeMessages(DECODE_FAILED);
	}
}
