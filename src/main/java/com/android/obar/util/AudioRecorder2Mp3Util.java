/*
 * Runs one MediaRecorder through start, stop and release, writing AAC audio to mp3Path.
 * startRecording and stopRecordingAndConvertFile switch the isRecording flag, and close is their
 * shared cleanup: it stops a recording that is still running and releases the recorder, so every
 * exit path ends with recorder null. cleanFile deletes the raw and target files independently of
 * the recorder.
 */
package com.android.obar.util;

import android.app.Activity;
import android.media.MediaRecorder;

import java.io.File;

/**
 * 录制语音消息. 没有MP3编码器, 由MediaRecorder直接录成AAC(MPEG-4)写到目标文件,
 * MediaPlayer可以播放; 原始录音文件因此不再产生.
 */
public class AudioRecorder2Mp3Util {

	private static final String TAG = "AudioRecorder2Mp3Util";

	/**
	 * cleanFile的标志: 原始录音文件
	 */
	private static final int RAW = 1;
	/**
	 * cleanFile的标志: 目标文件
	 */
	private static final int MP3 = 2;

	private String rawPath;
	private String mp3Path;
	private MediaRecorder recorder;
	private boolean isRecording = false;

	/**
	 * activity is not kept; only the two paths are stored.
	 */
	public AudioRecorder2Mp3Util(Activity activity, String rawPath,
			String mp3Path) {
		this.rawPath = rawPath;
		this.mp3Path = mp3Path;
	}

	/**
	 * 开始录音
	 */
	public boolean startRecording() {
		// A second start while a recording runs does nothing and reports success.
		if (isRecording) {
			return true;
		}
		try {
			File parent = new File(mp3Path).getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			// Sampling at 16 kHz and encoding at 32 kbit/s keeps voice messages small.
			recorder.setAudioSamplingRate(16000);
			recorder.setAudioEncodingBitRate(32000);
			recorder.setOutputFile(mp3Path);
			recorder.prepare();
			recorder.start();
			isRecording = true;
		} catch (Exception e) {
			MyLog.e(TAG, e.getMessage(), e);
			// Any setup failure releases the half-configured recorder; isRecording is still false,
			// so the method returns false.
			close();
		}
		return isRecording;
	}

	/**
	 * 停止录音, 目标文件已可用
	 */
	public boolean stopRecordingAndConvertFile() {
		if (!isRecording) {
			return false;
		}
		// The flag is cleared before stop, so the close() calls below do not try to stop the
		// recorder a second time.
		isRecording = false;
		try {
			recorder.stop();
		} catch (Exception e) {
			// 录音太短时没有数据
			MyLog.e(TAG, e.getMessage(), e);
			close();
			return false;
		}
		close();
		// Success also requires the output file to exist on disk.
		return new File(mp3Path).exists();
	}

	/**
	 * 删除文件
	 * 
	 * @param cleanFlag
	 *            RAW, MP3, 或 RAW | MP3
	 */
	public boolean cleanFile(int cleanFlag) {
		boolean ok = true;
		if ((cleanFlag & RAW) != 0) {
			File raw = new File(rawPath);
			// A file that is already absent counts as cleaned, so ok turns false only when a
			// delete fails. Example: flag 3 (RAW | MP3) tries both files and returns true only if
			// neither delete fails.
			ok &= !raw.exists() || raw.delete();
		}
		if ((cleanFlag & MP3) != 0) {
			File mp3 = new File(mp3Path);
			ok &= !mp3.exists() || mp3.delete();
		}
		return ok;
	}

	/**
	 * 释放录音资源
	 */
	public boolean close() {
		if (recorder != null) {
			if (isRecording) {
				try {
					recorder.stop();
				} catch (Exception e) {
					MyLog.e(TAG, e.getMessage(), e);
				}
				isRecording = false;
			}
			recorder.release();
			recorder = null;
		}
		return true;
	}
}
