package com.android.obar;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 显示头像activity
 */
public class FullPhotoActivity extends BaseActivity {

	ImageView fullPhoto;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A log-only thread policy replaces the default, so disk and network use on the main
		// thread is logged instead of throwing.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.detectDiskReads().detectDiskWrites().detectNetwork()
				.penaltyLog().build();
		StrictMode.setThreadPolicy(policy);

		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, //全屏显示
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_full_photo);
		init();
	}

	private void init() {

		String nowPhoto = getIntent().getStringExtra("nowPhoto");
		final String url = "http://api.photohost.example/cache/icon/" + nowPhoto;

		fullPhoto = (ImageView) findViewById(R.id.full_photo);
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = getFullBitMap(url);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						fullPhoto.setImageBitmap(bitmap);
					}
				});
			}
		});
	}

	/**
	 * 通过url下载图片
	 * 
	 * @param url
	 * @return Bitmap
	 */
	public Bitmap getFullBitMap(String url) {
		// This blocks the calling thread (init's worker) until the download ends. It returns null
		// when the connection or decoding fails, leaving the ImageView empty. The toast shows only
		// when no IOException occurred.
		URL photoUrl = null;
		Bitmap bitmap = null;
		try {
			photoUrl = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) photoUrl
					.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
			toast("加载完成！", 1000);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

}
