/*
 * Callback that shows a bitmap on a view, with separate success and failure paths; only success
 * gets the display config.
 */
package com.android.obar.cache.bitmap.display;

import android.graphics.Bitmap;
import android.view.View;

import com.android.obar.cache.bitmap.core.BitmapDisplayConfig;

public interface Displayer {
	void loadCompletedisplay(View imageView, Bitmap bitmap, BitmapDisplayConfig config);

	void loadFailDisplay(View imageView, Bitmap bitmap);
}
