package com.android.obar;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.obar.cons.Constants;
import com.android.obar.tool.ImageTool;
import com.android.obar.util.MyLog;
import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

/**
 * 修改个人主页背景<br>
 * 从相册或相机取一张图片，缩小到480x800以内后上传为 bg_&lt;id&gt;.jpg
 */
public class BgActivity extends BaseActivity implements View.OnClickListener {

	private static final int STATE_ERROR = 0;
	private static final int STATE_SUCCESS = 1;
	private static final int PHOTO_NULL = 2;
	/* 相册、相机的请求码 */
	private static final int PHOTO_REQUEST_CODE = 100;
	private static final int CAMERA_REQUEST_CODE = 101;

	private static final String TAG = "BgActivity";

	private Bitmap bitmap;
	private ImageView bgView;
	private ProgressBar loadingBar;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			loadingBar.setVisibility(View.GONE);
			switch (msg.what) {
			case STATE_ERROR:
				toast("对不起，上传失败", Toast.LENGTH_SHORT);
				break;
			case STATE_SUCCESS:
				toast("背景上传成功！", Toast.LENGTH_SHORT);
				finish();
				break;
			case PHOTO_NULL:
				toast("请先选择一张照片作为背景！", Toast.LENGTH_SHORT);
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		MainApplication.addActivity(this);
		setContentView(R.layout.activity_bg);

		bgView = (ImageView) findViewById(R.id.bg_image);
		loadingBar = (ProgressBar) findViewById(R.id.bg_loading);
		findViewById(R.id.bg_btn_return).setOnClickListener(this);
		findViewById(R.id.bg_btn_gallery).setOnClickListener(this);
		findViewById(R.id.bg_btn_camera).setOnClickListener(this);
		findViewById(R.id.bg_btn_submit).setOnClickListener(this);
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
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bg_btn_return:
			finish();
			break;
		case R.id.bg_btn_gallery:
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(intent, PHOTO_REQUEST_CODE);
			break;
		case R.id.bg_btn_camera:
			Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			camera.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(Constants.CAHCE_PHOTO + "camera.jpg")));
			startActivityForResult(camera, CAMERA_REQUEST_CODE);
			break;
		case R.id.bg_btn_submit:
			if (bitmap != null) {
				loadingBar.setVisibility(View.VISIBLE);
				executorService.execute(new Runnable() {
					@Override
					public void run() {
						// The same name the profile page loads its background from.
						String photoName = "bg_" + sharedPrefs.getString("id", "") + ".jpg";
						if (serverDao.uploadBg(bitmap, photoName) == 0) {
							handler.sendEmptyMessage(STATE_SUCCESS);
						} else {
							handler.sendEmptyMessage(STATE_ERROR);
						}
					}
				});
			} else {
				handler.sendEmptyMessage(PHOTO_NULL);
			}
			break;
		}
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
				if (scaleHeight > 1) {
					bitmap = ImageTool.getScaleInBitmap(bitmap,
							(int) (bitmap.getWidth() / scaleHeight), 800);
				}
				float scaleWidth = bitmap.getWidth() / 480f;
				if (scaleWidth > 1) {
					bitmap = ImageTool.getScaleInBitmap(bitmap, 480,
							(int) (bitmap.getHeight() / scaleWidth));
				}
				bgView.setImageBitmap(bitmap);
			}
		} catch (Exception e) {
			MyLog.e(TAG, e.getMessage(), e);
		}
	}
}
