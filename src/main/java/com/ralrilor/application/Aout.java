/*
 * Holds one streaming AudioTrack for 8 kHz mono 16-bit PCM on the music stream. play and pause
 * switch it, and release stops and frees it. After release both calls do nothing.
 */
package com.ralrilor.application;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

// 音频输出：8kHz单声道16位PCM
public class Aout {

	private static final int SAMPLE_RATE = 8000;

	private AudioTrack audioTrack;

	public Aout() {
		// The buffer is the smallest size the platform accepts for this format.
		int size = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, size,
				AudioTrack.MODE_STREAM);
	}

	/**
	 * true: 播放声音; false: 暂停
	 */
	public void setPlaySound(boolean play) {
		// The track is null only after release.
		if (audioTrack == null) {
			return;
		}
		if (play) {
			audioTrack.play();
		} else {
			audioTrack.pause();
		}
	}

	public void release() {
		if (audioTrack != null) {
			audioTrack.stop();
			audioTrack.release();
			audioTrack = null;
		}
	}
}
