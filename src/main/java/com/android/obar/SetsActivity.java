/*
 * Shows the signed-in user's own profile page and sends each field to an editor screen. onCreate
 * picks a layout by the stored "sex" value, wires click listeners and starts a background fetch of
 * sent or received gifts. onResume calls initView, which refills the avatar, background and text
 * fields from sharedPrefs and, when online, reloads photos. Worker threads fill openPhotos,
 * secretPhotos and giftList, then post a message code to handler, which builds the views on the
 * main thread. Each list must be written before its message is sent, because handler reads it with
 * no locking.
 */
package com.android.obar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.obar.bean.GiftItem;
import com.android.obar.bean.Photo;
import com.android.obar.cache.FinalBitmap;
import com.android.obar.cons.Constants;
import com.android.obar.task.IconAsyncBitmapLoader;
import com.android.obar.util.BitmapLoader;
import com.android.obar.util.MyLog;
import com.android.obar.util.Utils;
import com.android.obar.view.RoundImageView;
import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * sharedPrefs, serverDao and executorService are not declared here, so they come from
 * MainTabBaseActivity; every field read below relies on them.
 */
public class SetsActivity extends MainTabBaseActivity {
	private static final String TAG = "SetsActivity";
	/**
	 * Loads the gift images with a callback and the background bitmap synchronously.
	 */
	private BitmapLoader bitmapLoader;
	private RoundImageView icon;
	/**
	 * Loads only the round avatar; it may return a bitmap at once or deliver one later through its
	 * callback.
	 */
	private IconAsyncBitmapLoader asyncBitmapLoader;
	/**
	 * Read once in onCreate with a default of "0"; used for the photo fetches, the background file
	 * name and the userId extra.
	 */
	private String id;
	/**
	 * Photo names filled on a worker thread in loadingPhotos and read by handler after the LOADING
	 * message.
	 */
	private List<String> openPhotos;
	private List<String> secretPhotos;
	private ImageView secretBtn;// 密照
	private LinearLayout openLayout;
	private LinearLayout secretLayout;
	private View user_bg;
	/**
	 * Message codes for handler: LOADING means the photo lists are ready, SHOWING opens a cached
	 * photo, and STATE_SHOWING_GIFT means giftList is ready.
	 */
	private final static int LOADING = 0;
	private final static int SHOWING = 1;
	private final static int STATE_SHOWING_GIFT = 2;
	private LinearLayout photoLayout;
	/**
	 * Shows the open and secret photo thumbnails in handler.
	 */
	private FinalBitmap mFinalBitmap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		MainApplication.addActivity(this);
		mFinalBitmap = FinalBitmap.create(this);
		// "0" selects the male layout; any other value, including a missing key read as "",
		// selects the female layout.
		if (sharedPrefs.getString("sex", "").equals("0")) {
			setContentView(R.layout.activity_sets_male);
		} else {
			setContentView(R.layout.activity_sets_female);
		}

		asyncBitmapLoader = new IconAsyncBitmapLoader();
		bitmapLoader = new BitmapLoader();
		openPhotos = new ArrayList<String>();
		secretPhotos = new ArrayList<String>();
		id = sharedPrefs.getString("id", "0");

		// Add Listeners
		findViewById(R.id.sets_name).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(SetsActivity.this,
								SetsContentActivity.class);
						intent.putExtra("title", "设置昵称");
						intent.putExtra("key", "name");
						// Each editor screen gets a title, the key it edits and the current value,
						// so the field opens prefilled.
						intent.putExtra("value",
								sharedPrefs.getString("name", ""));
						startActivity(intent);
					}
				});

		photoLayout = (LinearLayout) findViewById(R.id.sets_photo_layout);

		openLayout = (LinearLayout) findViewById(R.id.sets_open_photo_layout);
		openLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(SetsActivity.this,
						SetsPhotosActivity.class);
				intent.putExtra("title", "我的公开照片");
				intent.putExtra("type", 0);
				intent.putExtra("userId", id);
				startActivity(intent);
			}
		});

		secretLayout = (LinearLayout) findViewById(R.id.sets_secret_photo_layout);
		secretLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(SetsActivity.this,
						SetsPhotosActivity.class);
				intent.putExtra("title", "我的私密照片");
				intent.putExtra("type", 1);
				intent.putExtra("userId", id);
				startActivity(intent);
			}
		});

		// 用户背景
		user_bg = findViewById(R.id.user_bg);
		user_bg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(SetsActivity.this, BgActivity.class);
				startActivity(intent);
			}
		});

		// 头像
		icon = (RoundImageView) findViewById(R.id.sets_icon);
		icon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SetsActivity.this,
						IconActivity.class);
				startActivity(intent);
			}
		});

		// 个性签名
		TextView signatureView = (TextView) findViewById(R.id.sets_signature);
		signatureView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SetsActivity.this,
						SetsContentActivity.class);
				intent.putExtra("title", "设置个性签名");
				intent.putExtra("key", "signature");
				// The placeholder text "未设置" is stripped so the editor opens empty instead of
				// showing it; the cleaned value is also kept in the field.
				signature = signature.replace("未设置", "");
				intent.putExtra("value", signature);
				startActivity(intent);
			}
		});


		// 生日
		LinearLayout birthdayView = (LinearLayout) findViewById(R.id.sets_birthday_layout);
		birthdayView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SetsActivity.this,
						SetsDateActivity.class);
				intent.putExtra("title", "设置生日");
				intent.putExtra("key", "birthday");
				intent.putExtra("value", birthday);
				startActivity(intent);
			}
		});

		// 地区
		LinearLayout regionView = (LinearLayout) findViewById(R.id.sets_region_layout);
		regionView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SetsActivity.this,
						SetsSelectActivity.class);
				intent.putExtra("title", "设置地区");
				intent.putExtra("key", "region");
				region = region.replace("未设置", "");
				intent.putExtra("value", region);
				startActivity(intent);
			}
		});


		// 学校
		LinearLayout collegeView = (LinearLayout) findViewById(R.id.sets_college_layout);
		collegeView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SetsActivity.this,
						SetsContentActivity.class);
				intent.putExtra("title", "设置学校");
				intent.putExtra("key", "college");
				college = college.replace("未设置", "");
				intent.putExtra("value", college);
				startActivity(intent);
			}
		});

		// 公司
		LinearLayout companyView = (LinearLayout) findViewById(R.id.sets_company_layout);
		companyView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SetsActivity.this,
						SetsContentActivity.class);
				intent.putExtra("title", "设置公司");
				intent.putExtra("key", "company");
				company = company.replace("未设置", "");
				intent.putExtra("value", company);
				startActivity(intent);
			}
		});

		// 职业
		LinearLayout professionView = (LinearLayout) findViewById(R.id.sets_profession_layout);
		professionView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SetsActivity.this,
						SetsContentActivity.class);
				intent.putExtra("title", "设置职业");
				intent.putExtra("key", "profession");
				profession = profession.replace("未设置", "");
				intent.putExtra("value", profession);
				startActivity(intent);
			}
		});

		// 爱好
		LinearLayout hobbyView = (LinearLayout) findViewById(R.id.sets_hobby_layout);
		hobbyView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SetsActivity.this,
						SetsContentActivity.class);
				intent.putExtra("title", "设置爱好");
				intent.putExtra("key", "hobby");
				hobby = hobby.replace("未设置", "");
				intent.putExtra("value", hobby);
				startActivity(intent);
			}
		});

		// 个人介绍
		TextView introductionView = (TextView) findViewById(R.id.sets_introduction);
		introductionView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SetsActivity.this,
						SetsContentActivity.class);
				intent.putExtra("title", "设置个人介绍");
				intent.putExtra("key", "introduction");
				introduction = introduction.replace("未设置", "");
				intent.putExtra("value", introduction);
				startActivity(intent);
			}
		});
		findViewById(R.id.sets_photo_layout).setOnClickListener(new View.OnClickListener() {

			@SuppressLint("ResourceAsColor")
			@Override
			public void onClick(View v) 
			{
				// Uses the open row's visibility as the state for both rows, so the open and
				// secret rows always show or hide together.
				if(openLayout.isShown())
				{
					openLayout.setVisibility(View.GONE);
					secretLayout.setVisibility(View.GONE);
				}
				else
				{
					openLayout.setVisibility(View.VISIBLE);
					secretLayout.setVisibility(View.VISIBLE);
				}
				
			}
		});
		// End Listeners
		TextView gift_view = (TextView) findViewById(R.id.set_gift_title);
		// Role "0" lists the gifts this user sent; any other role lists the gifts received. Each
		// branch fetches off the main thread and then posts STATE_SHOWING_GIFT.
		if (sharedPrefs.getString("role", "0").equals("0")) {
			gift_view.setText("送出的礼物");
			executorService.execute(new Runnable() {

				@Override
				public void run() {
					// giftList is replaced before the message is posted, so handler sees the new
					// list.
					giftList = serverDao.getSendGiftList(id);
					handler.sendEmptyMessage(STATE_SHOWING_GIFT);
				}
			});

		} else {
			gift_view.setText("收到的礼物");
			executorService.execute(new Runnable() {

				@Override
				public void run() {
					giftList = serverDao.getReceiveGiftList(id);
					handler.sendEmptyMessage(STATE_SHOWING_GIFT);
				}
			});
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		// Runs on every resume, so values saved in the editor screens appear when the user returns
		// here.
		initView();
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 初始化页面
	 */
	public void initView() {
		// A non-null result is shown at once; otherwise the default head image is set below until
		// the callback supplies a bitmap.
		Bitmap bitmap = asyncBitmapLoader.loadBitmap(icon, "http://api.app-server.example/cache/"
				+ "icon/" + sharedPrefs.getString("id", "") + ".jpg",
				new IconAsyncBitmapLoader.ImageCallBack() {

					@Override
					public void imageLoad(ImageView imageView, Bitmap bitmap) {
						imageView.setImageBitmap(bitmap);
					}
				});
		if (bitmap == null) {
			icon.setImageResource(R.drawable.head);
		} else {
			icon.setImageBitmap(bitmap);
		}
		
		/***background***/
		try {
			// The background is fetched in LoadBackGround; the empty-string argument is not read
			// by doInBackground.
			new LoadBackGround(this).execute(new String[] { "" });
		} catch (Exception e) {
			e.printStackTrace();
		}

		((TextView) findViewById(R.id.sets_name)).setText(sharedPrefs
				.getString("name", ""));

		if (sharedPrefs.getString("role", "0").equals("0")) {
			sharedPrefs.getString("guestLevel", "");
		} else {
			sharedPrefs.getString("masterLevel", "");
		}

		TextView levelView = (TextView) findViewById(R.id.sets_level);
		// For a chatDays value of "3" the label reads "[已聊3天]"; if the key is missing it reads
		// "[已聊0天]".
		levelView.setText("[已聊" + sharedPrefs.getString("chatDays", "0")
				+ "天]");

		((TextView) findViewById(R.id.sets_id)).setText(sharedPrefs.getString(
				"id", ""));

		// Each value is also stored in a field so the click listeners can pass it to the editor;
		// "Loading...." appears only when getString returns null, not when it returns "".
		signature = sharedPrefs.getString("signature", "");
		((TextView) findViewById(R.id.sets_signature))
				.setText(signature == null ? "Loading...." : signature);

		birthday = sharedPrefs.getString("birthday", "");
		((TextView) findViewById(R.id.sets_birthday))
				.setText(birthday == null ? "Loading...." : birthday);

		college = sharedPrefs.getString("college", "");
		((TextView) findViewById(R.id.sets_college))
				.setText(college == null ? "Loading...." : college);

		company = sharedPrefs.getString("company", "");
		((TextView) findViewById(R.id.sets_company))
				.setText(company == null ? "Loading...." : company);

		hobby = sharedPrefs.getString("hobby", "");
		((TextView) findViewById(R.id.sets_hobby))
				.setText(hobby == null ? "Loading...." : hobby);

		introduction = sharedPrefs.getString("introduction", "");
		((TextView) findViewById(R.id.sets_introduction))
				.setText(introduction == null ? "Loading...." : introduction);

		profession = sharedPrefs.getString("profession", "");
		((TextView) findViewById(R.id.sets_profession))
				.setText(profession == null ? "Loading...." : profession);

		region = sharedPrefs.getString("region", "");
		((TextView) findViewById(R.id.sets_region))
				.setText(region == null ? "Loading...." : region);

		// 加载网络数据
		if (isNetWorkConnect(this)) {
			findViewById(R.id.sets_with_network).setVisibility(View.VISIBLE);
			findViewById(R.id.sets_without_network).setVisibility(View.GONE);
			loadingPhotos();
		} else {
			findViewById(R.id.sets_with_network).setVisibility(View.GONE);
			findViewById(R.id.sets_without_network).setVisibility(
					View.VISIBLE);
		}
	}

	private void loadingPhotos() {
		executorService.execute(new Runnable() {

			@Override
			public void run() {
				// The lists are cleared on the worker thread before refilling, so photos from an
				// earlier resume are not duplicated.
				openPhotos.clear();
				secretPhotos.clear();
				List<Photo> photoList = new ArrayList<Photo>();
				List<Photo> secretPhotoList = new ArrayList<Photo>();
				// Both fetches share one try block: if the open-photo fetch throws, the secret
				// fetch is skipped and both lists stay empty.
				try {
					photoList.addAll(serverDao.getPhotos(id, 0, 4));
					secretPhotoList.addAll(serverDao.getPhotos(id, 1, 4));
				} catch (Exception e) {
					e.printStackTrace();
				}
				for (int i = 0; i < photoList.size(); i++) {
					openPhotos.add(photoList.get(i).getPhoto_url());
				}
				try {
					for (int i = 0; i < secretPhotoList.size(); i++) {
						secretPhotos.add(secretPhotoList.get(i).getPhoto_url());
					}
				} catch (IndexOutOfBoundsException e) {
					e.printStackTrace();
				}
				// Posted even when the fetches failed; handler then finds empty lists and binds no
				// thumbnails.
				handler.sendEmptyMessage(LOADING);
			}
		});

	}

	public void doClick(View v) {
		Intent intent = new Intent(SetsActivity.this, SetsPhotosActivity.class);
		intent.putExtra("title", "我的公开照片");
		intent.putExtra("type", 0);
		intent.putExtra("userId", id);
		startActivity(intent);
	}

	/****************************** Handler *********************************/
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs for every message code, so any loading dialog closes whichever result arrives
			// first.
			Utils.closeDialog();
			Bitmap bitmap;
			switch (msg.what) {
			case STATE_SHOWING_GIFT: {
				// 显示礼物
				Map<String, GiftItem> giftsById = new HashMap<String, GiftItem>();
				for (GiftItem item : giftList) {
					String giftId = item.getGiftId();
					GiftItem igift = giftsById.get(giftId);
					if (igift == null) {
						igift = item;
						item.setCount(1);
					} else {
						igift.setCount(igift.getCount() + 1);
					}
					giftsById.put(giftId, igift);
				}
				LinearLayout giftLayout = (LinearLayout) findViewById(R.id.set_gift);
				LayoutInflater layoutInflater = LayoutInflater
						.from(SetsActivity.this);

				// HashMap key order is unspecified, so rows do not follow the server's order. Rows
				// are appended to set_gift and the gift message is posted only from onCreate.
				for (String giftId : giftsById.keySet()) {
					GiftItem igift = giftsById.get(giftId);

					View view = layoutInflater.inflate(
							R.layout.member_gift_item, null);
					ImageView giftImage = (ImageView) view
							.findViewById(R.id.member_gift_item_image);
					TextView giftName = (TextView) view
							.findViewById(R.id.member_gift_item_name);
					TextView giftCount = (TextView) view
							.findViewById(R.id.member_gift_item_count);
					// A bitmap returned at once is set below; otherwise the callback sets it
					// later. If no bitmap arrives, the slot keeps no image.
					bitmap = bitmapLoader.loadBitmap(giftImage, "http://api.app-server.example/uploads/"
							+ "props/" + igift.getUrl(),
							new BitmapLoader.ImageCallBack() {
								@Override
								public void imageLoad(ImageView imageView,
										Bitmap bitmap, String tag) {
									imageView.setBackgroundDrawable(new BitmapDrawable(
											getResources(), bitmap));
									if (bitmap == null) {
										// 没有做默认图片处理
									} else {
										imageView
												.setBackgroundDrawable(new BitmapDrawable(
														bitmap));
									}
								}
							}, Constants.CAHCE_FILE, false);
					if (bitmap == null) {
						// 没有做默认图片处理
					} else {
						giftImage.setBackgroundDrawable(new BitmapDrawable(
								bitmap));
					}
					
					try {
						giftName.setText(igift.getName());
						// Shows the unit price and the merged count, such as "10金币*2" for a gift
						// priced 10 and received twice.
						giftCount.setText(igift.getPayValue()+"金币*"+igift.getCount());
						giftLayout.addView(view);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				try 
				{
					// The gift title and list become visible only when at least one gift was
					// merged; with an empty list they keep their layout visibility.
					if (giftsById.size() > 0) {
						findViewById(R.id.set_gift_title)
								.setVisibility(View.VISIBLE);
						giftLayout.setVisibility(View.VISIBLE);
					}
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
				
			}
				break;
			case LOADING:
				try {
					// The layout has exactly three open-photo slots, so only positions 0 to 2 are
					// filled.
					for (int i = 0; i < openPhotos.size(); i++) {
						final int index = i;
						ImageView photo = null;
						switch (index) {
						case 0:
							photo = (ImageView) findViewById(R.id.sets_photo_open_1);
							break;
						case 1:
							photo = (ImageView) findViewById(R.id.sets_photo_open_2);
							break;

						case 2:
							photo = (ImageView) findViewById(R.id.sets_photo_open_3);
							break;

						default:
							break;
						}
						// 只有三个公开照片位置
						if (photo == null) {
							break;
						}

						final String photoName = openPhotos.get(i);
						
						// The name from the server is appended to the photo cache path to form the
						// request.
						mFinalBitmap.display(photo, "http://api.app-server.example/cache/" + "photo/" + photoName);

						photo.setClickable(true);
						photo.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(SetsActivity.this,
										SetsPhotosActivity.class);
								intent.putExtra("title", "我的公开照片");
								intent.putExtra("type", 0);
								intent.putExtra("userId", id);
								// index is copied into a final local so each thumbnail opens the
								// viewer at its own position.
								intent.putExtra("index", index);
								startActivity(intent);
							}
						});
					}

					// Only the first secret photo is shown, in the single secret slot, and it
					// opens the secret viewer at index 0.
					if (secretPhotos.size() > 0) {
						ImageView photo = (ImageView) findViewById(R.id.sets_photo_secret_4);
						
						mFinalBitmap.display(photo, "http://api.app-server.example/cache/" + "photo/" + secretPhotos.get(0));

						photo.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								Intent intent = new Intent(SetsActivity.this,
										SetsPhotosActivity.class);
								intent.putExtra("title", "我的私密照片");
								intent.putExtra("type", 1);
								intent.putExtra("userId", id);
								intent.putExtra("index", 0);
								startActivity(intent);

							}
						});

					}
				} catch (Exception e) {
					MyLog.e(TAG, e.getMessage(), e);
				}
				break;

			case SHOWING: {
				// msg.obj must be a file name relative to the photo cache directory; if the file
				// does not exist, nothing happens.
				final File file = new File(Constants.CAHCE_PHOTO
						+ (String) msg.obj);
				if (file.exists()) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					Uri uri = Uri.fromFile(file);
					intent.setDataAndType(uri, "image/*");
					startActivity(intent);
				}
				break;
			}

			default:
				break;
			}

		}

	};

	private void changeBackGround(Bitmap bitmap) {
		// A missing or failed download falls back to a random bundled asset; if that also fails,
		// bitmap stays null.
		if (bitmap == null) {
			bitmap = loadAssets();
		}
		ImageView src = (ImageView) findViewById(R.id.user_bg);
		src.setImageDrawable(new BitmapDrawable(bitmap));
	}

	public Bitmap loadAssets() {
		Bitmap bm = null;
		InputStream is = null;
		int[] ints = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
		Random random = new Random();
		// nextInt(9) returns 0 to 8, so the chosen asset is one of "1.jpg" to "9.jpg"; ints[9] is
		// never picked.
		int index = random.nextInt(9);
		String pic = String.valueOf(ints[index]) + ".jpg";
		// 通过InputStream加载图片
		AssetManager am = getResources().getAssets();
		if (am != null) {
			// Returns null if the asset cannot be opened or decoded; the finally block closes the
			// stream in every case.
			try {
				is = am.open(pic);
				// 解析图片
				bm = BitmapFactory.decodeStream(is);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// 返回Bitmap对象
		return bm;
	}

	class LoadBackGround extends AsyncTask<String, Void, Bitmap> {
		private Context context;

		public LoadBackGround(Context context) {
			this.context = context;
		}

		@Override
		protected Bitmap doInBackground(String... arg0) {
			// Runs off the main thread, so the blocking load of this user's "bg_" image is allowed
			// here.
			return bitmapLoader.synLoadBitmap("http://api.app-server.example/cache/"
					+ "icon/bg_" + id + ".jpg",
					Constants.CAHCE_ICON, true);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// Runs on the main thread, so it can change the background view; a null result goes to
			// the asset fallback.
			changeBackGround(result);
		}

	}

	/****************************
	 * Attributes
	 *****************************/
	private String signature;
	private String birthday;
	private String college;
	private String company;
	private String profession;
	private String introduction;
	private String region;
	private String hobby;
	/**
	 * Starts as an empty list so the gift loop in handler never sees null; the fetch threads in
	 * onCreate replace it.
	 */
	private List<GiftItem> giftList = new ArrayList<GiftItem>();
}
