/*
 * Shows blocked users in the same friends_item row layout as the friend list, with the
 * relationship text fixed to the blacklist label. setItems copies entries into a list the adapter
 * owns and triggers a redraw. getView recycles rows through a ViewHolder and sizes the row's image
 * button once, when the row is first inflated. It then loads the avatar asynchronously from an
 * id-based URL and fills name, sex and introduction; getView binds no listeners.
 */
package com.android.obar.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.obar.R;
import com.android.obar.bean.FriendItem;
import com.android.obar.cons.Constants;
import com.android.obar.util.BitmapWithDownLoadUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 黑名单Adapter
 */
public class BlackFriendsAdapter extends OubaBaseAdapter {
	private Context context;
	private List<FriendItem> items;
	private LayoutInflater layoutInflater;
	private SharedPreferences sharedPrefs;
	private ImageLoader mImageLoader;
	
	public BlackFriendsAdapter(Context context) {
		super(context);
		this.context = context;
		// Created once and only refilled, so getItems always returns this same live list.
		items = new ArrayList<FriendItem>();
		layoutInflater = LayoutInflater.from(context);
		sharedPrefs = context.getSharedPreferences("SHARE_PREFERENCES",
		Context.MODE_PRIVATE);
		//设置异步加载图片
		BitmapWithDownLoadUtils utils = new BitmapWithDownLoadUtils();
		mImageLoader = utils.initImageLoader(context, Constants.CAHCE_ICON);
	}
	/**
	 * @return 集合
	 */
	public List<FriendItem> getItems() {
		return items;
	}

	/**
	 * @param items 要设置的集合
	 */
	public void setItems(List<FriendItem> items) {
		// A null argument counts as an empty list and just clears the rows.
		if (items == null) {
			items = new ArrayList<FriendItem>();
		}
		this.items.clear();
		this.items.addAll(items);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int location) {
		return items.get(location);
	}

	@Override
	public long getItemId(int location) {
		// Ids are positions, so they change whenever the list is replaced.
		return location;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// 先判断view是否空
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.friends_item, null);
			holder.icon = (ImageView) convertView
					.findViewById(R.id.friends_like_icon);
			holder.name = (TextView) convertView
					.findViewById(R.id.friends_like_name);
			holder.state = (TextView) convertView
					.findViewById(R.id.friends_like_relationship);
			holder.sex = (TextView) convertView.findViewById(R.id.friends_like_sex);
			holder.signature = (TextView) convertView.findViewById(R.id.friends_like_signature);
			holder.btn = (ImageButton) convertView.findViewById(R.id.friends_like_del_info);
			convertView.setTag(holder);
			// The button is one third of the screen width wide, e.g. 1080 px gives 360 px, and as
			// tall as the image_more dimension, cut to whole pixels by the int cast.
			int scalex = context.getResources().getDisplayMetrics().widthPixels;
			int scaleY = (int) context.getResources().getDimension(R.dimen.image_more);
			RelativeLayout.LayoutParams parmas = new RelativeLayout.LayoutParams(
					scalex / 3, scaleY);
			holder.btn.setLayoutParams(parmas);
			// Sizing happens only in the inflate branch; recycled rows keep the layout params they
			// already have.
			holder.btn.setClickable(true);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final FriendItem item = items.get(position);
		//异步加载图片
		String url = "http://api.appserver.example/cache/icon/"+item.getId()+"_120.jpg";
		// The head drawable stands in while loading, for an empty URI and on failure.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.head)
		.showImageForEmptyUri(R.drawable.head)
		.showImageOnFail(R.drawable.head)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		mImageLoader.displayImage(url, holder.icon,options);
		mImageLoader.clearMemoryCache();
		mImageLoader.clearDiscCache();
		//给TextView赋值,显示上文本 
		holder.name.setText(item.getUsername() + "\u0020");
		// "0" shows 男; every other value shows 女, and a null sex throws.
		holder.sex.setText(item.getSex().equals("0") ? "男" : "女");
		holder.state.setText("已加入黑名单");
		holder.signature.setText(item.getIntroduction());
		return convertView;
	}

	/**
	 * item布局中的控件
	 */
	private class ViewHolder {
		private ImageView icon;
		private TextView name;
		private TextView sex;
		private TextView state;
		private TextView signature;
		private ImageButton btn;
	}
}
