package com.android.obar;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.obar.bean.Photo;
import com.android.obar.util.BitmapTools;
import com.android.obar.util.Utils;
import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 查看我的照片<br>
 * 全屏逐张浏览自己的公开或私密相册，从 index 开始
 */
public class IndexPhotosActivity extends BaseActivity {

	private static final int LOADING = 0;

	private ViewPager pager;
	private BitmapTools tools;
	private List<Photo> photoList = new ArrayList<Photo>();
	private String userId;
	private int type;
	private int index;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Utils.closeDialog();
			switch (msg.what) {
			case LOADING:
				pager.setAdapter(new PhotoPagerAdapter());
				if (index < photoList.size()) {
					pager.setCurrentItem(index);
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
		setContentView(R.layout.activity_index_photos);

		findViewById(R.id.index_photos_btn_return).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		((TextView) findViewById(R.id.index_photos_title)).setText(getIntent()
				.getStringExtra("title"));
		userId = getIntent().getStringExtra("userId");
		type = getIntent().getIntExtra("type", 0);
		index = getIntent().getIntExtra("index", 0);

		tools = BitmapTools.getInstance(this);
		int[] size = showOnScreenSize();
		tools.countImageViewSize(size[0], size[1]);

		pager = (ViewPager) findViewById(R.id.index_photos_pager);

		Utils.showDialog(this);
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				List<Photo> photos = serverDao.getPhotos(userId, type, 100);
				photoList = photos == null ? new ArrayList<Photo>() : photos;
				handler.sendEmptyMessage(LOADING);
			}
		});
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

	class PhotoPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return photoList.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(IndexPhotosActivity.this);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			Bitmap bitmap = tools.showBitmap(photoList.get(position).getPhoto_url(),
					imageView, BitmapTools.PHOTO, new BitmapTools.ImageCallBack() {
						@Override
						public void doback(ImageView imageview, Bitmap bitmap) {
							if (bitmap != null) {
								imageview.setImageBitmap(bitmap);
							}
						}
					});
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			}
			container.addView(imageView);
			return imageView;
		}
	}
}
