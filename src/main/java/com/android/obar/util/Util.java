/*
 * Converts pixels to sp using the display's scaledDensity and rounds to the nearest whole number;
 * 42 px at a scale of 3 gives 14.
 */
package com.android.obar.util;

import android.content.Context;

public class Util {

	/**
	 * 像素转换成sp
	 */
	public static int px2sp(Context context, float pxValue) {
		float scale = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (pxValue / scale + 0.5f);
	}
}
