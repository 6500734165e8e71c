package com.ralrilor.activity;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.ralrilor.application.JNI;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the latest video frame. writeSample converts the YUV420 frame to RGB565 with the native
 * library, as the snapshot does; the GL thread uploads it as a texture on a full-screen quad.
 * Only the GL thread touches GL, so writeSample works without a GL context.
 */
public class MyRender implements GLSurfaceView.Renderer {

	private static final String VERTEX = "attribute vec2 aPos;attribute vec2 aTex;varying vec2 vTex;"
			+ "void main(){gl_Position=vec4(aPos,0.0,1.0);vTex=aTex;}";
	private static final String FRAGMENT = "precision mediump float;varying vec2 vTex;uniform sampler2D uTex;"
			+ "void main(){gl_FragColor=texture2D(uTex,vTex);}";

	/** x, y, u, v per corner, drawn as a triangle strip. */
	private final FloatBuffer quad;
	/** The latest frame in RGB565, two bytes a pixel, low byte first. */
	private byte[] pixels;
	private int width, height;
	private boolean newFrame = false;
	private int program, texture, aPos, aTex;

	public MyRender(GLSurfaceView view) {
		view.setEGLContextClientVersion(2);
		float[] v = {-1, -1, 0, 1, 1, -1, 1, 1, -1, 1, 0, 0, 1, 1, 1, 0};
		quad = ByteBuffer.allocateDirect(v.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		quad.put(v).position(0);
	}

	public synchronized void writeSample(byte[] yuv420, int w, int h) {
		if (pixels == null || w * h * 2 != pixels.length)
			pixels = new byte[w * h * 2];
		width = w;
		height = h;
		JNI.YUV4202RGB565(yuv420, pixels, w, h);
		newFrame = true;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX));
		GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT));
		GLES20.glLinkProgram(program);
		aPos = GLES20.glGetAttribLocation(program, "aPos");
		aTex = GLES20.glGetAttribLocation(program, "aTex");
		int[] t = new int[1];
		GLES20.glGenTextures(1, t, 0);
		texture = t[0];
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 2);
		GLES20.glClearColor(0f, 0f, 0f, 1f);
		// A new context has an empty texture, so the last frame is uploaded again.
		newFrame = pixels != null;
	}

	private static int shader(int type, String source) {
		int s = GLES20.glCreateShader(type);
		GLES20.glShaderSource(s, source);
		GLES20.glCompileShader(s);
		return s;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h) {
		GLES20.glViewport(0, 0, w, h);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		synchronized (this) {
			if (pixels == null)
				return;
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
			if (newFrame) {
				GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, width, height, 0,
						GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, ByteBuffer.wrap(pixels));
				newFrame = false;
			}
		}
		GLES20.glUseProgram(program);
		quad.position(0);
		GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 16, quad);
		GLES20.glEnableVertexAttribArray(aPos);
		quad.position(2);
		GLES20.glVertexAttribPointer(aTex, 2, GLES20.GL_FLOAT, false, 16, quad);
		GLES20.glEnableVertexAttribArray(aTex);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}
}
