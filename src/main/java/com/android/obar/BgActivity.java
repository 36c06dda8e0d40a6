/*
 * Lets the user choose a new profile background through the picking and scaling inherited from
 * PhotoPickActivity, then uploads it on the base thread pool. The upload result comes back to the
 * UI thread as a Handler message. Success finishes the screen; failure, or no picture chosen, only
 * shows a toast. The progress bar shows while the upload runs, and every message hides it.
 */
package com.android.obar;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

/**
 * 修改个人主页背景<br>
 * 从相册或相机取一张图片，缩小到480x800以内后上传为 bg_&lt;id&gt;.jpg
 */
public class BgActivity extends PhotoPickActivity implements View.OnClickListener {

	private static final int STATE_ERROR = 0;
	private static final int STATE_SUCCESS = 1;
	private static final int PHOTO_NULL = 2;

	private ProgressBar loadingBar;

	/**
	 * Created on the UI thread, so handleMessage runs there even though the upload posts from a
	 * pool thread.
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

		// photoView must be set before a pick returns, because PhotoPickActivity draws the scaled
		// picture into it.
		photoView = (ImageView) findViewById(R.id.bg_image);
		loadingBar = (ProgressBar) findViewById(R.id.bg_loading);
		findViewById(R.id.bg_btn_return).setOnClickListener(this);
		findViewById(R.id.bg_btn_gallery).setOnClickListener(this);
		findViewById(R.id.bg_btn_camera).setOnClickListener(this);
		findViewById(R.id.bg_btn_submit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bg_btn_return:
			finish();
			break;
		case R.id.bg_btn_gallery:
			pickFromGallery();
			break;
		case R.id.bg_btn_camera:
			takePhoto();
			break;
		case R.id.bg_btn_submit:
			// bitmap holds the last picked and scaled picture and stays null until a pick decodes
			// successfully.
			if (bitmap != null) {
				loadingBar.setVisibility(View.VISIBLE);
				executorService.execute(new Runnable() {
					@Override
					public void run() {
						// The same name the profile page loads its background from.
						String photoName = "bg_" + sharedPrefs.getString("id", "") + ".jpg";
						// A return value of 0 from uploadBg counts as success; any other value
						// shows the failure toast and keeps the screen open.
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
}
