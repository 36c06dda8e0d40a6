/*
 * Full-screen pager over one member's album. On create it reads the title, userId, album type,
 * start index and Tag from the intent, sizes BitmapTools for the screen, and loads up to 100
 * photos on the pool. The LOADING message then installs the adapter, chooses the start page and
 * shows its like count. A like posts to ServerDao on the pool and, on success, raises the local
 * count so the label updates without a reload.
 */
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
import android.widget.Toast;

import com.android.obar.bean.Photo;
import com.android.obar.util.BitmapTools;
import com.android.obar.util.Utils;
import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 查看会员的照片<br>
 * 全屏逐张浏览会员的公开或私密相册，从 index 开始（index 为 -1 时从文件名为 Tag 的照片开始），可以给照片点赞
 */
public class MemberPhotosActivity extends BaseActivity {

	private static final int LOADING = 0;
	private static final int LIKE_SUCCESS = 1;
	private static final int FAILED = 2;

	private ViewPager pager;
	private TextView likeView;
	private BitmapTools tools;
	private List<Photo> photoList = new ArrayList<Photo>();
	private String userId;
	/**
	 * Album type passed on to getPhotos; it is 0 when the intent has none.
	 */
	private int type;
	/**
	 * First page to show; -1 asks for the photo whose URL equals tag.
	 */
	private int index;
	private String tag;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Utils.closeDialog();
			switch (msg.what) {
			case LOADING:
				pager.setAdapter(new PhotoPagerAdapter());
				// index -1 means the photo to show is named by Tag.
				if (index == -1) {
					index = 0;
					// If no URL matches, index stays 0. If several match, the loop keeps the last
					// one.
					for (int i = 0; i < photoList.size(); i++) {
						if (photoList.get(i).getPhoto_url().equals(tag)) {
							index = i;
						}
					}
				}
				// An index past the end, such as 4 for a 3-photo album, leaves the pager on its
				// first page.
				if (index < photoList.size()) {
					pager.setCurrentItem(index);
				}
				showLike();
				break;
			case LIKE_SUCCESS:
				toast("点赞成功", Toast.LENGTH_SHORT);
				showLike();
				break;
			case FAILED:
				toast("对不起，操作失败", Toast.LENGTH_SHORT);
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		MainApplication.addActivity(this);
		setContentView(R.layout.activity_member_photos);

		findViewById(R.id.member_photos_btn_return).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		((TextView) findViewById(R.id.member_photos_title)).setText(getIntent()
				.getStringExtra("title"));
		userId = getIntent().getStringExtra("userId");
		type = getIntent().getIntExtra("type", 0);
		index = getIntent().getIntExtra("index", 0);
		tag = getIntent().getStringExtra("Tag");

		tools = BitmapTools.getInstance(this);
		int[] size = showOnScreenSize();
		tools.countImageViewSize(size[0], size[1]);

		pager = (ViewPager) findViewById(R.id.member_photos_pager);
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showLike();
			}
		});

		likeView = (TextView) findViewById(R.id.member_photos_like);
		likeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no photos there is nothing to like, and getCurrentItem would not point into
				// the list.
				if (photoList.size() == 0) {
					return;
				}
				// The photo is captured before the task runs, so a swipe during the request still
				// updates the photo that was liked.
				final Photo photo = photoList.get(pager.getCurrentItem());
				executorService.execute(new Runnable() {
					@Override
					public void run() {
						if (serverDao.updateLikePhoto(sharedPrefs.getString("id", ""),
								photo.getPhoto_Id())) {
							// The count is stored as a string, so it is parsed, incremented and
							// written back; "7" becomes "8".
							photo.setPhoto_likenum(String.valueOf(Integer.parseInt(photo
									.getPhoto_likenum()) + 1));
							handler.sendEmptyMessage(LIKE_SUCCESS);
						} else {
							handler.sendEmptyMessage(FAILED);
						}
					}
				});
			}
		});

		Utils.showDialog(this);
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				// A null result becomes an empty list, so the adapter and showLike see zero photos
				// instead of null.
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

	/**
	 * 显示当前照片的赞数
	 */
	private void showLike() {
		if (photoList.size() > 0) {
			// Reads the current page, so it only gives the right count after the adapter is set;
			// it runs again on every page change.
			likeView.setText("赞 " + photoList.get(pager.getCurrentItem()).getPhoto_likenum());
		}
	}

	class PhotoPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return photoList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is its ImageView itself.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(MemberPhotosActivity.this);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// showBitmap may return a cached image at once; otherwise the callback sets the image
			// when loading ends. Both paths skip null.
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
			// The view must be added to the container before it is returned, as PagerAdapter
			// requires.
			container.addView(imageView);
			return imageView;
		}
	}
}
