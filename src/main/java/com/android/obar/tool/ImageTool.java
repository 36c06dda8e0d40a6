/*
 * Prepares bitmaps for the app: rotation, exact scaling, a blocky mosaic cover, and turning a
 * gallery pick or camera shot into a downscaled JPEG in Constants.CAHCE_FILE. getZoomBitmap calls
 * the private decode helper twice, first for the bounds only and then for the pixels, so a large
 * photo is never loaded at full size.
 */
package com.android.obar.tool;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.android.obar.cons.Constants;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 图片处理
 */
public class ImageTool {

	/**
	 * 拍照的请求码, 照片在 Constants.CAHCE_FILE + "camera.jpg"
	 */
	private static final int REQUEST_CAMERA = 101;
	/**
	 * 聊天图片的最大边长
	 */
	private static final int MAX_SIZE = 800;

	/**
	 * 旋转图片
	 */
	public static Bitmap getZoomRotateBitmap(Bitmap bitmap, int degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// Filtering is on to smooth the rotated pixels; the returned bitmap is sized to hold the
		// whole rotated image.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
	}

	/**
	 * 缩放到指定大小
	 */
	public static Bitmap getScaleInBitmap(Bitmap bitmap, int width, int height) {
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * 私密照片的遮盖图: 按level像素一块打上马赛克
	 */
	public static Bitmap getCoverBitmap(Bitmap bitmap, int level) {
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Shrinking by level and scaling back up without filtering makes each block of level
		// pixels one flat colour. Example: a 400x300 image with level 20 goes to 20x15 and back to
		// 400x300, giving 20-pixel squares. Math.max keeps at least one pixel when level is larger
		// than a side, and level must be positive, because 0 would divide by zero.
		Bitmap small = Bitmap.createScaledBitmap(bitmap,
				Math.max(1, width / level), Math.max(1, height / level), true);
		Bitmap cover = Bitmap.createScaledBitmap(small, width, height, false);
		// createScaledBitmap can return its input when the size already matches, so small is
		// recycled only when it is a separate bitmap from cover.
		if (small != cover) {
			small.recycle();
		}
		return cover;
	}

	/**
	 * 处理选图或拍照的结果: 缩小后存入 Constants.CAHCE_FILE
	 * 
	 * @return 文件名
	 */
	public static String getZoomBitmap(Activity activity, int requestCode,
			Intent data) throws IOException {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		decode(activity, requestCode, data, opts);
		int sample = 1;
		// The sample size doubles while one more halving would still leave a side at or above
		// MAX_SIZE. Example: for a 3264x2448 photo, 1632 is at least 800 so sample becomes 2, 816
		// is at least 800 so sample becomes 4, and 408 stops the loop, so the photo decodes at
		// 816x612.
		while (opts.outWidth / (sample * 2) >= MAX_SIZE
				|| opts.outHeight / (sample * 2) >= MAX_SIZE) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		// This second pass uses the computed sample size; for a gallery pick the Intent's stream
		// is opened again, because decode closes it after each pass.
		Bitmap bitmap = decode(activity, requestCode, data, opts);
		if (bitmap == null) {
			throw new IOException("no image");
		}
		String fileName = TimeTool.getOnlyKeyStr() + ".jpg";
		new File(Constants.CAHCE_FILE).mkdirs();
		BufferedOutputStream bos = new BufferedOutputStream(
				new FileOutputStream(Constants.CAHCE_FILE + fileName));
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
			bos.flush();
		} finally {
			bos.close();
			bitmap.recycle();
		}
		return fileName;
	}

	private static Bitmap decode(Activity activity, int requestCode,
			Intent data, BitmapFactory.Options opts) throws IOException {
		// Camera results are read from the fixed file the camera wrote to, so data is ignored for
		// this request code.
		if (requestCode == REQUEST_CAMERA) {
			return BitmapFactory.decodeFile(Constants.CAHCE_FILE + "camera.jpg",
					opts);
		}
		if (data == null || data.getData() == null) {
			throw new IOException("no image");
		}
		InputStream is = activity.getContentResolver().openInputStream(
				data.getData());
		try {
			return BitmapFactory.decodeStream(is, null, opts);
		} finally {
			is.close();
		}
	}
}
