/*
 * Plays raw audio resources through one shared MediaPlayer held by a lazily created singleton.
 */
package com.android.obar.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

public class MediaVoice {

	private static MediaVoice voice;
	private MediaPlayer mediaPlayer = new MediaPlayer();
	private static final String TAG = "MediaVoice";

	public static MediaVoice getInstance() {
		synchronized (MediaVoice.class) {
			if (voice == null) {
				voice = new MediaVoice();
			}
			return voice;
		}
	}

	/**
	 * 
	 * @Purpose: 播放本地 Raw文件下的 音频文件
	 * @Method neme:playRing
	 * @Parameters
	 * @param context
	 * @param resId
	 *            void
	 */
	public void playRing(Context context, int resId) {
		// Locking serializes plays; reset clears the previous clip so the player accepts a new
		// source, and prepare loads it synchronously before start. Failures are only logged.
		synchronized (this) {
			try {
				mediaPlayer.reset();
				mediaPlayer.setDataSource(context, Uri.parse("android.resource://"+ context.getPackageName() + "/" + resId));
				mediaPlayer.prepare();
				mediaPlayer.start();
			} catch (Exception e) {
				MyLog.e(TAG, e.getMessage(), e);
			}

		}
	}

}
