/*
 * Blurs a bitmap and sets it as a view's background: the image is shrunk by SCALE, blurred by
 * three rounds of horizontal then vertical box blurs on its pixel array, and wrapped in a
 * BitmapDrawable. Shrinking first makes the blur cheaper and lets the radius shrink with it.
 */
package com.android.obar.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

/**
 * 模糊背景
 */
public class FastBlur {

	/**
	 * 先缩小的倍数
	 */
	private static final int SCALE = 8;

	/**
	 * 把图片模糊后设为view的背景
	 * 
	 * @param radius
	 *            模糊半径(原图像素)
	 */
	@SuppressWarnings("deprecation")
	public static void blur(Context context, Bitmap bitmap, View view,
			float radius) {
		if (bitmap == null || view == null) {
			return;
		}
		Bitmap small = Bitmap.createScaledBitmap(bitmap,
				Math.max(1, bitmap.getWidth() / SCALE),
				Math.max(1, bitmap.getHeight() / SCALE), true);
		// createScaledBitmap may return the source itself when the size is unchanged; copying
		// keeps the recycle below from freeing the caller's bitmap.
		if (small == bitmap) {
			small = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		}
		// The radius in shrunk pixels, at least 1: 20 becomes 2.5, rounded to 3, a window of 7
		// pixels.
		int r = Math.max(1, Math.round(radius / SCALE));
		int w = small.getWidth();
		int h = small.getHeight();
		int[] pixels = new int[w * h];
		small.getPixels(pixels, 0, w, 0, 0, w, h);
		// 三次方框模糊接近高斯模糊
		for (int i = 0; i < 3; i++) {
			boxBlur(pixels, w, h, r, true);
			boxBlur(pixels, w, h, r, false);
		}
		Bitmap blurred = Bitmap.createBitmap(pixels, w, h,
				Bitmap.Config.ARGB_8888);
		small.recycle();
		view.setBackgroundDrawable(new BitmapDrawable(context.getResources(),
				blurred));
	}

	/**
	 * 一个方向的方框模糊
	 */
	private static void boxBlur(int[] pixels, int w, int h, int r,
			boolean horizontal) {
		int lines = horizontal ? h : w;
		int len = horizontal ? w : h;
		// Each line is copied first because results are written back into pixels while the window
		// still needs the unblurred values.
		int[] line = new int[len];
		for (int l = 0; l < lines; l++) {
			for (int i = 0; i < len; i++) {
				line[i] = pixels[horizontal ? l * w + i : i * w + l];
			}
			int a = 0, red = 0, g = 0, b = 0;
			// 窗口 [i - r, i + r], 越界取边上的像素
			for (int k = -r; k <= r; k++) {
				// Starting sums for the window around pixel 0, with positions before the start
				// reading pixel 0.
				int c = line[Math.min(len - 1, Math.max(0, k))];
				a += c >>> 24;
				red += (c >> 16) & 0xff;
				g += (c >> 8) & 0xff;
				b += c & 0xff;
			}
			int size = 2 * r + 1;
			for (int i = 0; i < len; i++) {
				pixels[horizontal ? l * w + i : i * w + l] = ((a / size) << 24)
						| ((red / size) << 16) | ((g / size) << 8) | (b / size);
				// Slide the window one step: drop the pixel leaving at i - r and add the one
				// entering at i + r + 1, both clamped to the line, so each pixel costs the same
				// work whatever r is.
				int out = line[Math.max(0, i - r)];
				int in = line[Math.min(len - 1, i + r + 1)];
				a += (in >>> 24) - (out >>> 24);
				red += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
				g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
				b += (in & 0xff) - (out & 0xff);
			}
		}
	}
}
