/*
 * Lets the user pick a new profile picture from the gallery or camera, rotate it and upload it.
 * Gallery and camera results come back to onActivityResult, which turns them into a file path for
 * showResizeImage. That method decodes a downsampled copy into the shared bitmap field and shows
 * it. The rotate buttons replace bitmap with a rotated copy. Submit sends it from executorService
 * to serverDao, stores the file name under "iconUrl" on success and reports back through handler,
 * which hides the progress bar and shows a toast or finishes.
 */
package com.android.obar;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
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
import android.widget.TextView;
import android.widget.Toast;

import com.android.obar.tool.ImageTool;
import com.android.obar.util.MyLog;
import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

/**
 * 修改头像
 */

public class IconActivity extends BaseActivity implements View.OnClickListener {


	private ImageView iconView;
	private Button mClockwise;
	private ImageButton mFinishBtn;
	private ImageButton mGoGallery;
	private ImageButton mGoCamear;
	private ImageButton mConmmitBtn;
	private ImageButton mGoRotate;
	private ProgressBar loadingBar;
	private static final int PHOTO_SUCCESS = 100;
	private static final int CAMERA_SUCCESS = 101;
	private static final int ICON_NULL = 2;
	/**
	 * Every message hides the progress bar first; codes 0 and 1 come from the upload and 2 from a
	 * submit with no image, and success also closes the activity.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			loadingBar.setVisibility(View.GONE);
			switch (msg.what) {
			case STATE_ERROR:
				toast("对不起，上传失败", Toast.LENGTH_SHORT);
				break;
			case STATE_SUCCESS:
				toast("头像上传成功！", Toast.LENGTH_SHORT);
				finish();
				break;
			case ICON_NULL:
				toast("请先选择一张照片作为头像！", Toast.LENGTH_SHORT);
				break;
			}
		}
	};
	private Bitmap bitmap;
	/**
	 * Static, so it is shared by every instance of this activity.
	 */
	private static Uri cameraFilePath;
	private static final int STATE_ERROR = 0x0;
	private static final int STATE_SUCCESS = 0x01;

	private static final String TAG = "IconActivity";

	/* 用来标识请求照相功能的activity */
	private static final int CAMERA_REQUEST_CODE = 1;
	/* 用来标识请求gallery的activity */
	private static final int IMAGE_REQUEST_CODE = 0;
	/* 用来标识请求裁剪图片后的activity */
	private static final int RESIZE_REQUEST_CODE = 2;
	/**
	 * Name of the file under the external storage root that the camera writes to and the camera
	 * result is read from.
	 */
	private static final String IMAGE_FILE_NAME = "header.jpg";
	private static final String CAMERA_THEME_NAME = "heard_icon.png";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		MainApplication.addActivity(this);
		setContentView(R.layout.activity_icon);

		// 取消按钮
		mFinishBtn = (ImageButton) findViewById(R.id.icon_btn_return);
		mFinishBtn.setOnClickListener(this);

		TextView photoTitle = (TextView) findViewById(R.id.photo_title);

		photoTitle.setText(getIntent().getStringExtra("title"));

		iconView = (ImageView) findViewById(R.id.icon_image);
		loadingBar = (ProgressBar) findViewById(R.id.icon_loading);

		// 顺时针旋转90度图片
		mClockwise = (Button) findViewById(R.id.clockwise);
		mClockwise.setOnClickListener(this);

		// 从系统相册-获取图片
		mGoGallery = (ImageButton) findViewById(R.id.go_gallery);
		mGoGallery.setOnClickListener(this);

		// 旋转图片
		mGoRotate = (ImageButton) findViewById(R.id.sets_photos_btn_rotate);
		mGoRotate.setOnClickListener(this);

		// 拍摄图片
		mGoCamear = (ImageButton) findViewById(R.id.go_camear);
		mGoCamear.setOnClickListener(this);

		// 提交图片到服务器
		mConmmitBtn = (ImageButton) findViewById(R.id.icon_btn_submit);
		mConmmitBtn.setOnClickListener(this);

		// 获取调用相机拍照后存储到手机SD卡的URI对象
		ContentValues values = new ContentValues(2);
		values.put(MediaStore.Images.Media.DISPLAY_NAME, CAMERA_THEME_NAME);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		// 获取存储相机拍照结果的地址路径。  
		cameraFilePath = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				values);
		cameraFilePath = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				values);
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

	@Override
	public void onDestroy() {
		// Frees the current image's pixels before the activity goes away; bitmap is then nulled so
		// nothing uses the recycled object.
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only OK results for the gallery and camera request codes are acted on.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {

				case IMAGE_REQUEST_CODE:
					if (data != null) {

						Uri path = data.getData();
						String url = path.toString();
						// A content Uri is resolved to a file path through its DATA column, and a
						// file Uri already holds the path; any other scheme shows nothing.
						if (url.startsWith("content://")) {
							String[] proj = { MediaStore.Images.Media.DATA };
							Cursor actualimagecursor = managedQuery(path, proj, null, null, null);
							int actual_image_column_index = actualimagecursor.getColumnIndex(MediaStore.Images.Media.DATA);
							// Without a row or without the DATA column nothing is shown.
							if (actual_image_column_index >= 0 && actualimagecursor.moveToFirst()) {
								String imagePath = actualimagecursor.getString(actual_image_column_index);

								showResizeImage(imagePath);
							}
						} else if (url.startsWith("file://")) {
							showResizeImage(path.getPath());
						}
					}
					break;
				case CAMERA_REQUEST_CODE:
					if (isSdcardExisting()) {
						// The camera wrote to the fixed file from getImageUri, so that path is
						// decoded instead of anything in the returned intent.
						showResizeImage(getImageUri().getPath());
					} else {
						Toast.makeText(this, "未找到存储卡，无法存储照片！", Toast.LENGTH_LONG).show();
					}
					break;
			}
		}
	}

	/** 根据路径压缩图片，并进行展示 */
	private void showResizeImage(String path) {
		if (path != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass only reads the size: with inJustDecodeBounds set, decodeFile fills
			// outWidth and outHeight and returns null, which is why the scaling branch below runs.
			options.inJustDecodeBounds = true;
			bitmap = BitmapFactory.decodeFile(path, options);

			if (bitmap == null) {
				int widthMax = options.outWidth;
				int heightMax = options.outHeight;
				int max = 800;
				float s = 1;
				// The longer side is scaled toward 800. For 3264x2448, s is 4.08 and the sample
				// size is 4, giving 816x612. A square image is scaled by its width.
				if (widthMax >= heightMax && widthMax > max) {
					s = (float) widthMax / max;
				} else if (heightMax > widthMax && heightMax > max) {
					s = (float) heightMax / max;
				}
				// Rounds s: a fraction above one half adds 1 before the cast truncates, so
				// 1300/800 = 1.625 becomes 2. For images up to 800 pixels s stays 1 and the full
				// size is decoded.
				if (s - (int) s > 0.5f) {
					s += 1.0f;
				}
				options.inSampleSize = (int) s;
				options.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeFile(path, options);
				// bitmap is null here if the second decode fails, and submit then reports
				// ICON_NULL.
				iconView.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
			}
		}
	}

	/**
	 * 跳转到系统自带的应用程序相册，可以获取本机上面的所有图片
	 */
	private void goGallery() {
		// 由于想要使用BitmapFactory.decodeFile(path)方法完成对图片的读取，
		// 所以必须要获得Ancroid手机本地存储卡上图片存储的路径path
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, IMAGE_REQUEST_CODE);
	}

	private void goCamear() {
		// EXTRA_OUTPUT makes the camera save the full photo to the getImageUri file, which
		// onActivityResult later reads; quality 0 is the low setting.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// 指定调用相机拍照后照片的储存路径  
		intent.putExtra(MediaStore.EXTRA_OUTPUT, getImageUri());

		// 设置照片视频品质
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
				//头像资源提交服务器。
				if (bitmap != null) {
					// Progress shows while uploading, and handler hides it for either result.
					loadingBar.setVisibility(View.VISIBLE);
					executorService.execute(new Runnable() {
						@Override
						public void run() {
							Message msg = new Message();
							// The server file name is the stored user id plus ".jpg", and the same
							// name is saved as iconUrl.
							String url = sharedPrefs.getString("id", "") + ".jpg";
							int result = serverDao.uploadIcon(bitmap, url);
							// A result of 0 means success, and any other value is reported as
							// STATE_ERROR; commit writes the preference before the success message
							// is sent.
							if (result == 0) {
								SharedPreferences.Editor editor = sharedPrefs.edit();
								editor.putString("iconUrl", url);
								editor.commit();
								msg.what = STATE_SUCCESS;
							} else {
								msg.what = STATE_ERROR;
							}
							// Only the code in msg.what is sent; handler handles it on the thread
							// that created the activity.
							handler.sendEmptyMessage(msg.what);
						}
					});
				} else {
					handler.sendEmptyMessage(ICON_NULL);
				}
				break;
			// Rotation is posted to handler, so it runs after this click returns and does nothing
			// if no image is loaded.
			case R.id.clockwise:
				//顺时针旋转90度图像资源。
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
				//选择系统相册资源。
				goGallery();
				break;
			case R.id.sets_photos_btn_rotate:
				goRotate();
				break;
			case R.id.go_camear:
				//去拍摄照片。
				goCamear();
				break;
		}
	}

	private void goRotate() {
		try{
			if (bitmap != null) {
				// ImageTool returns a new bitmap turned by 90; if it throws, the error is logged
				// and the current image stays.
				bitmap = ImageTool.getZoomRotateBitmap(bitmap, 90);
				iconView.setImageBitmap(bitmap);
			}
		}catch(Exception e){
			MyLog.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * 判断sdcard是否被挂载
	 */
	private boolean isSdcardExisting() {
		final String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts, so a read-only card or no card returns false.
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
	}

	/**
	 * 调用系统的裁剪功能
	 *
	 * @param uri
	 */
	public void resizeImage(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// Asks the crop activity for a square 1:1 selection scaled to 150x150 and returned as data
		// in the result intent.
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 150);
		intent.putExtra("outputY", 150);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, RESIZE_REQUEST_CODE);
	}

	/**
	 * 拍照后照片的存储路径
	 */
	private Uri getImageUri() {
		// A fixed path, so each photo overwrites the previous header.jpg.
		return Uri.fromFile(new File(Environment.getExternalStorageDirectory(), IMAGE_FILE_NAME));
	}
	/**
	 * 图片按顺时针旋转
	 */
	private Bitmap clockwiseRotation90(Bitmap bmp) {
		long time = System.currentTimeMillis();
		Matrix matrix = new Matrix();
		matrix.reset();
		matrix.setRotate(90);
		// Rotating by 90 degrees swaps width and height, so 816x612 becomes 612x816; filtering
		// smooths the resampled pixels.
		bmp = Bitmap.createBitmap(bmp, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		// Logs how many milliseconds the rotation took.
		MyLog.d(TAG, "图片顺时针旋转90度成功！ time = " + (System.currentTimeMillis() - time));
		return bmp;
	}

}
