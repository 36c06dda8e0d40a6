/*
 * Holds the size limits FinalBitmap.decode scales images to fit. FinalBitmap sets both from the
 * screen's pixel size when it is created.
 */
package com.android.obar.cache.bitmap.core;

/**
 * How FinalBitmap shows a bitmap: the largest size it is decoded to.
 */
public class BitmapDisplayConfig {
	private int bitmapWidth;
	private int bitmapHeight;

	public int getBitmapWidth() {
		return bitmapWidth;
	}

	public void setBitmapWidth(int bitmapWidth) {
		this.bitmapWidth = bitmapWidth;
	}

	public int getBitmapHeight() {
		return bitmapHeight;
	}

	public void setBitmapHeight(int bitmapHeight) {
		this.bitmapHeight = bitmapHeight;
	}
}
