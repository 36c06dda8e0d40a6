// Stand-in for the Umeng analytics SDK: nothing is reported; the calls do nothing.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	/**
	 * Umeng's onError turns on reporting of the app's uncaught errors; here the body is empty and
	 * nothing is set up.
	 */
	public static void onError(Context context) {
	}

	public static void onPause(Context context) {
	}
}
