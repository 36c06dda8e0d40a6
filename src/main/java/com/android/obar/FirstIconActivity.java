/*
 * Lets a newly registered user pick a profile picture from the gallery or the camera, rotate it,
 * and save it as a JPEG in the ouba/file folder on external storage. Picked images come back
 * through onActivityResult. showResizeImage decodes them at reduced size into the bitmap field and
 * shows them in iconView, and both rotate buttons replace that field. Submit moves saving to a
 * background thread, and the result reaches the main-thread handler. On success, the handler
 * returns the integer resultCode from the intent as the activity result and closes the screen.
 */
package com.android.obar;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.obar.cons.Constants;
import com.android.obar.tool.ImageTool;
import com.android.obar.util.MyLog;
import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 第一次注册时配置头像
 */
public class FirstIconActivity extends BaseActivity implements View.OnClickListener {
	private static final String IMAGE_FILE_NAME = "header.jpg";
	/**
	 * Request codes passed to startActivityForResult and switched on in onActivityResult.
	 */
	private static final int IMAGE_REQUEST_CODE = 0;
	private static final int CAMERA_REQUEST_CODE = 1;
	private static final int RESIZE_REQUEST_CODE = 2;
	/**
	 * Codes the handler switches on: the save runnable sends STATE_ERROR or STATE_SUCCESS, and
	 * submit sends ICON_NULL when no image is loaded.
	 */
	private static final int STATE_ERROR = 0;
	private static final int STATE_SUCCESS = 1;

	private static final int PHOTO_SUCCESS = 100;
	private static final int CAMERA_SUCCESS = 101;
	private static final int ICON_NULL = 102;

	/**
	 * Folder the saved icon goes to; saveFile creates it when it does not exist.
	 */
	private static final String ALBUM_PATH = Environment
			.getExternalStorageDirectory() + "/ouba/file/";
	private static final String TAG = "IconActivity";
	private static final String CAMERA_THEME_NAME = "heard_icon.png"; // 当设置系统摄像机拍摄的图片保存地址时

	private ImageButton mFinishBtn;
	private ImageButton mGoGallery;// 进入相册
	private ImageButton mGoRotate;// 旋转
	private ImageButton mGoCamear;// 相机
	private Button mClockwise; // 顺时针旋转90度
	private ImageButton mConmmitBtn;
	private ImageView iconView;
	/** 当前图片 */
	private Bitmap bitmap;
	private ProgressBar loadingBar;

	/**
	 * Kept as a string from the intent and parsed to an int only after a successful save; when the
	 * extra is absent the screen stays open after saving.
	 */
	private String resultCode;

	// 指定Uri路径
	private static Uri cameraFilePath;
	/**
	 * Every message first hides the progress bar, including ICON_NULL, which is sent without the
	 * bar having been shown.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			loadingBar.setVisibility(View.GONE);
			switch (msg.what) {
			case ICON_NULL:
				toast("请先选择一张照片作为头像！", Toast.LENGTH_SHORT);

				break;
			case STATE_ERROR:
				toast("对不起，保存失败", Toast.LENGTH_SHORT);
				break;
			case STATE_SUCCESS:
				if (resultCode != null) {
					FirstIconActivity.this.setResult(Integer
							.parseInt(resultCode));
					finish();
				}
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		MainApplication.addActivity(this);
		setContentView(R.layout.activity_icon);
		mFinishBtn = ((ImageButton) findViewById(R.id.icon_btn_return));
		mFinishBtn.setOnClickListener(this);
		iconView = ((ImageView) findViewById(R.id.icon_image));
		loadingBar = (ProgressBar) findViewById(R.id.icon_loading);
		mClockwise = ((Button) findViewById(R.id.clockwise));
		mClockwise.setOnClickListener(this);
		mGoGallery = ((ImageButton) findViewById(R.id.go_gallery));
		mGoGallery.setOnClickListener(this);
		mGoRotate = ((ImageButton) findViewById(R.id.sets_photos_btn_rotate));
		mGoRotate.setOnClickListener(this);
		mGoCamear = ((ImageButton) findViewById(R.id.go_camear));
		mGoCamear.setOnClickListener(this);

		mConmmitBtn = (ImageButton) findViewById(R.id.icon_btn_submit);
		mConmmitBtn.setOnClickListener(this);

		// 系统摄像机拍摄的照片的保存功能：隐式意图
		ContentValues values = new ContentValues(2);
		values.put(MediaStore.Images.Media.DISPLAY_NAME, CAMERA_THEME_NAME);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		cameraFilePath = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				values);
		// 系统摄像机拍摄的照片的保存功能：隐式意图
		cameraFilePath = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,values);
		resultCode = getIntent().getStringExtra("resultCode");

		// 初始化原有头像
		showResizeImage(Constants.CAHCE_FILE + "oubaIcon.jpg");
	}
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

	
	

	/**
	 * Recycling frees the bitmap's pixel memory, and clearing the field keeps later code from
	 * drawing a recycled bitmap.
	 */
	public void onDestroy() {
		// 释放当前的图片
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
		super.onDestroy();
	}

	// 处理相机或相册返回的结果
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are ignored.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case IMAGE_REQUEST_CODE:
				if (data != null) {
					// Gallery results are either a content URI, which is resolved to a file path
					// through the MediaStore DATA column, or a file URI whose path is used as is;
					// other schemes show nothing.
					Uri uri = data.getData();
					String uriString = uri.toString();
					// content URI 需查询出实际文件路径
					if (uriString.startsWith("content://")) {
						String[] projection = { MediaStore.Images.Media.DATA };
						// managedQuery ties the cursor to the activity's lifecycle, which is why
						// it is not closed here.
						Cursor cursor = managedQuery(uri, projection, null, null, null);
						int columnIndex = cursor.getColumnIndex(projection[0]);
						// 没有记录或没有路径列时不显示
						if (columnIndex >= 0 && cursor.moveToFirst()) {
							String path = cursor.getString(columnIndex);
							showResizeImage(path);
						}
					} else if (uriString.startsWith("file://")) {
						showResizeImage(uri.getPath());
					}
				}
				break;
			case CAMERA_REQUEST_CODE:
				// The camera wrote to the file from getImageUri, the same location goCamear passed
				// as EXTRA_OUTPUT, so the result intent's data is not read.
				if (isSdcardExisting()) {
					showResizeImage(getImageUri().getPath());
				} else {
					Toast.makeText(FirstIconActivity.this, "未找到存储卡，无法存储照片！", Toast.LENGTH_LONG).show();
				}
				break;
			}
		}
	}

	/**
	 * Decodes in two passes: the first, with inJustDecodeBounds, returns null and only fills in
	 * the dimensions, and the second decodes with a sample size based on the longer side. A null
	 * path leaves the current image alone. If the file cannot be decoded, the second pass yields
	 * null, which clears the bitmap field so that submit then reports ICON_NULL.
	 */
	private void showResizeImage(String path) {
		if (path != null) {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// inJustDecodeBounds为true只解析图片边沿
			opt.inJustDecodeBounds = true;
			bitmap = BitmapFactory.decodeFile(path, opt);
			if (bitmap == null) {
				// 原始图片宽度和高度
				int width = opt.outWidth;
				int height = opt.outHeight;
				// 比例
				float k = 1;
				// Integer division, so a 2400x1600 image gives k = 3 and a 1999-wide one gives k =
				// 2. Images up to 800 on the long side keep k = 1 and decode at full size.
				if (width >= height && width > 800) {
					k = width / 800;
				} else if (height > width && height > 800) {
					k = height / 800;
				}

				if (k - (int) k > 0.5) {
					k = k + 1;
				}

				// The decoder divides each side by the sample size, so k = 3 turns 2400x1600 into
				// roughly 800x533; the decoder may round the factor down to a power of two.
				opt.inSampleSize = (int) k;
				opt.inJustDecodeBounds = false;

				bitmap = BitmapFactory.decodeFile(path, opt);
				Drawable drawable = new BitmapDrawable(this.getResources(), bitmap);
				iconView.setImageDrawable(drawable);
			}
		}
	}

	/**
	 * 进入相册
	 */
	private void goGallery() {
		// Offers any app that can return an openable image; its result comes back under
		// IMAGE_REQUEST_CODE.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, IMAGE_REQUEST_CODE);
	}

	/**
	 * 启动系统相机
	 */
	private void goCamear() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); // action is capture
		// EXTRA_OUTPUT makes the camera write the full photo to the fixed header.jpg file instead
		// of returning a thumbnail, and onActivityResult reads that file back.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, getImageUri());
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
		startActivityForResult(intent, CAMERA_REQUEST_CODE);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.icon_btn_return:
			finish();
			break;
		case R.id.icon_btn_submit:
			// The executor task only starts a new Thread, so the save itself runs on that thread
			// rather than on the pool, keeping the UI thread free.
			if (bitmap != null) {
				loadingBar.setVisibility(View.VISIBLE);
				executorService.execute(new Runnable() {
					@Override
					public void run() {
						new Thread(saveFileRunnable).start();
					}
				});
			} else {
				// Nothing has been picked yet, so the handler shows a prompt instead of saving.
				handler.sendEmptyMessage(ICON_NULL);
			}
			break;
		case R.id.clockwise://顺时针旋转
			// Posted to the handler, so the rotation runs on the main thread after the click
			// returns; the null check covers the case where no image has been picked.
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (bitmap == null) {
						return;
					}
					bitmap = clockwiseRotation90(bitmap);
					iconView.setImageBitmap(bitmap);
					iconView.postInvalidate();
				}
			});

			break;
		case R.id.go_gallery:
			goGallery();
			break;
		case R.id.sets_photos_btn_rotate:
			goRotate();
			break;
		case R.id.go_camear:
			goCamear();
			break;
		}
	}

	/**
	 * Runs on its own thread. Any exception from saveFile, including a failed write, becomes
	 * STATE_ERROR, and success posts STATE_SUCCESS. The message strings are attached as obj, but
	 * the handler shows its own text.
	 */
	private Runnable saveFileRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				String filename = "oubaIcon.jpg";
				saveFile(bitmap, filename);
				String message = "图片保存成功！";
				handler.obtainMessage(STATE_SUCCESS, message).sendToTarget();
			} catch (Exception e) {
				String message = "图片保存失败！";
				handler.obtainMessage(STATE_ERROR, message).sendToTarget();
				e.printStackTrace();
			}
		}
	};

	/**
	 * Overwrites ALBUM_PATH plus filename with the bitmap as a JPEG at quality 100, and
	 * IOException from opening or writing propagates to the caller. If the folder cannot be
	 * created, opening the stream throws.
	 */
	public void saveFile(Bitmap bm, String filename) throws IOException {
		File dirFile = new File(ALBUM_PATH);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		File myCaptureFile = new File(ALBUM_PATH + filename);
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(
				myCaptureFile));
		bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
		bos.flush();
		bos.close();
	}

	/**
	 * 旋转
	 */
	private void goRotate() {
		try {
			if (bitmap != null) {
				// The field is replaced only if getZoomRotateBitmap returns; an exception is
				// logged and the current image stays in place.
				bitmap = ImageTool.getZoomRotateBitmap(bitmap, 90);
				iconView.setImageBitmap(bitmap);
			}
		} catch (Exception e) {
			MyLog.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * 检查设备是否存在SDCard的工具方法
	 */
	private boolean isSdcardExisting() {
		// Only MEDIA_MOUNTED counts, so storage mounted read-only returns false.
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}

		return false;
	}

	/**
	 * Asks a crop activity for a square 150x150 crop of the image, returned as data in the result
	 * intent under RESIZE_REQUEST_CODE.
	 */
	public void resizeImage(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 150);
		intent.putExtra("outputY", 150);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, RESIZE_REQUEST_CODE);
	}

	/**
	 * 获取系统相机存储照片地址
	 */
	private Uri getImageUri() {
		// Always the same file in the external storage root, so each camera capture overwrites the
		// last one.
		return Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
				IMAGE_FILE_NAME));
	}

	/**
	 * A 90-degree rotation swaps width and height, so 800x533 becomes 533x800, and the true filter
	 * flag smooths the resampled pixels. The source size is read from the bitmap field, which is
	 * the same object the only caller passes in.
	 */
	private Bitmap clockwiseRotation90(Bitmap bmp) {
		long start = System.currentTimeMillis();
		// 这个矩阵用于图片旋转
		Matrix matrix = new Matrix();
		matrix.reset();
		matrix.setRotate(90);
		Bitmap bmpRotate = Bitmap.createBitmap(bmp, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
		MyLog.d(TAG, "图片顺时针旋转90度成功！ time = " + (System.currentTimeMillis() - start));
		return bmpRotate;
	}
}
