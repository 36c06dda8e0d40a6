/*
 * Binds NearItem entries to large cards with an avatar, nickname, like count, location,
 * description and the member's most-liked photo. The avatar goes through Universal Image Loader
 * with options built once in the constructor. The photo goes through the shared BitmapTools
 * instance and is resized to the photo's own aspect ratio once it loads. Each bind first resets
 * the photo to a loading icon at a 9:8 placeholder height, then swaps in the picture either at
 * once or later through the handler. Tapping the avatar opens the member page; tapping the photo
 * opens the public album.
 */
package com.android.obar.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.obar.MemberActivity2;
import com.android.obar.MemberPhotosActivity;
import com.android.obar.R;
import com.android.obar.bean.NearItem;
import com.android.obar.cons.Constants;
import com.android.obar.util.BitmapTools;
import com.android.obar.util.BitmapWithDownLoadUtils;
import com.android.obar.view.RoundImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * NearActivity上镜列表(每次三项)的Adapter：头像、昵称、被赞次数、距离、签名和最受欢迎的照片。
 * 点击头像打开MemberActivity2，点击照片打开MemberPhotosActivity。
 */
public class NearLockOnAdapter extends OubaBaseAdapter {
	private Context mContext;
	private LayoutInflater inflater;
	private BitmapTools tools;
	private ImageLoader mImageLoader;
	private DisplayImageOptions options;
	/**
	 * Used to post the photo layout change from the load callback. When no handler is passed, the
	 * constructor falls back to a Handler bound to the constructing thread.
	 */
	private Handler mHandler;
	private List<NearItem> items;

	/**
	 * @param handler 用于在主线程中设置加载好的照片；为null时自己创建
	 */
	public NearLockOnAdapter(Context context, Handler handler) {
		super(context);
		mContext = context;
		mHandler = handler != null ? handler : new Handler();
		items = new ArrayList<NearItem>();
		inflater = LayoutInflater.from(context);
		tools = BitmapTools.getInstance(context);
		BitmapWithDownLoadUtils utils = new BitmapWithDownLoadUtils();
		mImageLoader = utils.initImageLoader(context, Constants.CAHCE_ICON);
		// The stub, empty-address and failure images are all the head icon. RGB_565 stores two
		// bytes per pixel instead of four, which halves avatar memory.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.head)
				.showImageForEmptyUri(R.drawable.head)
				.showImageOnFail(R.drawable.head)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}

	/**
	 * 清空列表
	 */
	public void clear() {
		items.clear();
		notifyDataSetChanged();
	}

	/**
	 * @param list 要显示的集合(NearActivity传入subList)，条目被复制到adapter自己的集合中
	 */
	public void setItems(List<NearItem> list) {
		items.clear();
		if (list != null) {
			items.addAll(list);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.activity_near_lockon, null);
			holder.icon = (RoundImageView) convertView.findViewById(R.id.near_lockon_icon);
			holder.name = (TextView) convertView.findViewById(R.id.near_lockon_name);
			holder.zan = (TextView) convertView.findViewById(R.id.near_lockon_zan);
			holder.distance = (TextView) convertView.findViewById(R.id.near_lockon_distance);
			holder.interduce = (TextView) convertView.findViewById(R.id.near_lockon_interduce);
			holder.mostLikePic = (ImageView) convertView.findViewById(R.id.near_lockon_mostLikePic);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final NearItem item = items.get(position);
		// Screen width in pixels, captured as final so the delayed callback sizes the photo with
		// the same value.
		final int width = showOnScreenSize()[0];

		mImageLoader.displayImage("http://api.example/cache/icon/" + item.getId() + "_120.jpg",
				holder.icon, options);

		holder.name.setText(item.getName());
		holder.zan.setText("被  " + item.getTotalLike() + " 人赞过！");
		holder.distance.setText("位置:  " + item.getDistance());
		holder.interduce.setText(item.getDescription());

		// 照片先按屏幕宽度、9:8的高度显示加载图，加载完成后按照片比例显示
		holder.mostLikePic.setLayoutParams(mostLikePicParams(width, width * 9 / 8));
		// CENTER keeps the loading icon at its own size inside the black placeholder;
		// showMostLikePic switches to FIT_XY once a real photo arrives.
		holder.mostLikePic.setScaleType(ImageView.ScaleType.CENTER);
		holder.mostLikePic.setBackgroundColor(mContext.getResources().getColor(R.color.Black));
		holder.mostLikePic.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_loading));
		// mostLikePic是可选字段，没有时只显示加载图
		if (item.getMostLikePic() != null) {
			// On a 1080 px screen the placeholder and the requested size are 1080 by 1215, since
			// 1080 * 9 / 8 = 1215 in integer math.
			tools.countImageViewSize(width, width * 9 / 8);
			Bitmap bitmap = tools.showBitmap(item.getMostLikePic(), holder.mostLikePic,
					BitmapTools.PHOTO, new BitmapTools.ImageCallBack() {
						@Override
						public void doback(final ImageView imageView, final Bitmap bitmap) {
							if (bitmap != null) {
								// Posting through mHandler moves the layout and image change onto
								// the handler's thread; the view and bitmap are captured as final
								// for the Runnable.
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										showMostLikePic(imageView, bitmap, width);
									}
								});
							}
						}
					});
			// A bitmap that is available at once is shown immediately, without waiting for the
			// callback.
			if (bitmap != null) {
				showMostLikePic(holder.mostLikePic, bitmap, width);
			}
		}

		// The album opens with type 0, index -1 and the photo's name as Tag, together with the
		// member's name, sex, role and singlePay.
		holder.mostLikePic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, MemberPhotosActivity.class);
				intent.putExtra("title", "公开相册");
				intent.putExtra("type", 0); //公开相册
				intent.putExtra("userId", item.getId());
				intent.putExtra("index", -1);
				intent.putExtra("Tag", item.getMostLikePic());
				intent.putExtra("name", item.getName());
				intent.putExtra("sex", item.getSex());
				intent.putExtra("role", item.getRole() + "");
				intent.putExtra("singlePay", item.getSinglePay() + "");
				mContext.startActivity(intent);
			}
		});

		holder.icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, MemberActivity2.class);
				intent.putExtra("id", item.getId() == null ? "" : item.getId());
				intent.putExtra("name", item.getName() == null ? "" : item.getName());
				intent.putExtra("sex", item.getSex() == null ? "" : item.getSex());
				intent.putExtra("role", item.getRole() + "");
				intent.putExtra("singlePay", item.getSinglePay() + "");
				mContext.startActivity(intent);
			}
		});
		return convertView;
	}

	/**
	 * 照片宽度为屏幕宽度，高度按照片比例，例如1080宽时800x600的照片高810
	 */
	private void showMostLikePic(ImageView imageView, Bitmap bitmap, int width) {
		// Multiplying before dividing keeps integer precision; dividing height by width first
		// would truncate to 0 for any photo wider than it is tall.
		imageView.setLayoutParams(mostLikePicParams(width,
				width * bitmap.getHeight() / bitmap.getWidth()));
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setImageBitmap(bitmap);
	}

	/**
	 * 照片位于签名(near_lockon_interduce)下方
	 */
	private RelativeLayout.LayoutParams mostLikePicParams(int width, int height) {
		RelativeLayout.LayoutParams pm = new RelativeLayout.LayoutParams(width, height);
		pm.addRule(RelativeLayout.BELOW, R.id.near_lockon_interduce);
		// Both margins come from dimension resources truncated to whole pixels. A new params
		// object is built for every call.
		pm.topMargin = (int) mContext.getResources().getDimension(R.dimen.margin_large);
		pm.bottomMargin = (int) mContext.getResources().getDimension(R.dimen.margin_small);
		return pm;
	}

	private class ViewHolder {
		private RoundImageView icon;
		private TextView name;
		private TextView zan;
		private TextView distance;
		private TextView interduce;
		private ImageView mostLikePic;
	}
}
