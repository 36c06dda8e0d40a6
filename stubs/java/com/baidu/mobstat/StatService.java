// Stand-in for the Baidu mobile statistics SDK: page statistics are not collected; the calls do nothing.
package com.baidu.mobstat;

import android.content.Context;

public class StatService {

	/**
	 * Baidu's SDK starts timing the page visit for its statistics on this call; here the body is
	 * empty.
	 */
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
