/*
 * Shared picking step for screens that need one picture. Subclasses set photoView and call
 * pickFromGallery or takePhoto. onActivityResult then decodes the chosen image, fits it inside
 * 480x800 and keeps it in bitmap for the subclass to save or upload. The camera writes to a fixed
 * file under Constants.CAHCE_PHOTO, which is read back once it returns. A cancelled pick leaves
 * the previous bitmap, and an exception is only logged.
 */
package com.android.obar;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.android.obar.cons.Constants;
import com.android.obar.tool.ImageTool;
import com.android.obar.util.MyLog;
import com.baidu.mobstat.StatService;

import java.io.File;

/**
 * 从相册或相机取一张图片，缩小到480x800以内后显示在 photoView 上(BgActivity、PaymentPhotoActivity)
 */
public abstract class PhotoPickActivity extends BaseActivity {

	/* 相册、相机的请求码 */
	private static final int PHOTO_REQUEST_CODE = 100;
	private static final int CAMERA_REQUEST_CODE = 101;

	private static final String TAG = "PhotoPickActivity";

	/**
	 * Last picked and scaled image, read by subclasses on submit; it is null until a pick decodes.
	 */
	protected Bitmap bitmap;
	/**
	 * Must be set by the subclass in onCreate, before any pick returns.
	 */
	protected ImageView photoView;

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	protected void pickFromGallery() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, PHOTO_REQUEST_CODE);
	}

	protected void takePhoto() {
		Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// EXTRA_OUTPUT makes the camera write the full picture to this file, so on return the file
		// is decoded rather than the result intent.
		camera.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(Constants.CAHCE_PHOTO + "camera.jpg")));
		startActivityForResult(camera, CAMERA_REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) {
			return;
		}
		try {
			if (requestCode == PHOTO_REQUEST_CODE) {
				bitmap = BitmapFactory.decodeStream(getContentResolver()
						.openInputStream(data.getData()));
			} else if (requestCode == CAMERA_REQUEST_CODE) {
				bitmap = BitmapFactory.decodeFile(Constants.CAHCE_PHOTO + "camera.jpg");
			}
			if (bitmap != null) {
				// Fits the picture in 480x800, keeping its aspect ratio.
				float scaleHeight = bitmap.getHeight() / 800f;
				// Height is handled first, then width. For example, 1200x1600 is scaled by 2 to
				// 600x800, then by 1.25 to 480x640. A picture already inside both limits is left
				// as is.
				if (scaleHeight > 1) {
					bitmap = ImageTool.getScaleInBitmap(bitmap,
							(int) (bitmap.getWidth() / scaleHeight), 800);
				}
				float scaleWidth = bitmap.getWidth() / 480f;
				if (scaleWidth > 1) {
					// The integer cast truncates, so the computed side can come out one pixel
					// short.
					bitmap = ImageTool.getScaleInBitmap(bitmap, 480,
							(int) (bitmap.getHeight() / scaleWidth));
				}
				photoView.setImageBitmap(bitmap);
			}
		} catch (Exception e) {
			MyLog.e(TAG, e.getMessage(), e);
		}
	}
}
