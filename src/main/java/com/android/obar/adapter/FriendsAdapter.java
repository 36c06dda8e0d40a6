package com.android.obar.adapter;

import android.content.Context;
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
 * 我喜欢的(好友)列表Adapter，用在FriendsActivity的SwipeListView中。
 * 点击前视图和后视图(删除按钮)都由FriendsActivity的SwipeListView监听处理。
 */
public class FriendsAdapter extends OubaBaseAdapter {
	private Context context;
	private List<FriendItem> items;
	private LayoutInflater layoutInflater;
	private ImageLoader mImageLoader;

	public FriendsAdapter(Context context) {
		super(context);
		this.context = context;
		items = new ArrayList<FriendItem>();
		layoutInflater = LayoutInflater.from(context);
		//设置异步加载图片
		BitmapWithDownLoadUtils utils = new BitmapWithDownLoadUtils();
		mImageLoader = utils.initImageLoader(context, Constants.CAHCE_ICON);
	}

	/**
	 * @param items 要设置的集合，条目被复制到adapter自己的集合中
	 */
	public void setItems(List<FriendItem> items) {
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
		return location;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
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
			// 滑动后露出的删除按钮，宽度为屏幕宽度的三分之一(与SwipeListView的offsetLeft对应)
			holder.btn = (ImageButton) convertView.findViewById(R.id.friends_like_del_info);
			convertView.setTag(holder);
			int scalex = context.getResources().getDisplayMetrics().widthPixels;
			int scaleY = (int) context.getResources().getDimension(R.dimen.image_more);
			RelativeLayout.LayoutParams parmas = new RelativeLayout.LayoutParams(
					scalex / 3, scaleY);
			holder.btn.setLayoutParams(parmas);
			holder.btn.setClickable(true);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final FriendItem item = items.get(position);
		//异步加载图片
		String url = "http://api.appserver.example/cache/icon/" + item.getId() + "_120.jpg";
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.head)
		.showImageForEmptyUri(R.drawable.head)
		.showImageOnFail(R.drawable.head)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		mImageLoader.displayImage(url, holder.icon, options);
		//给TextView赋值
		holder.name.setText(item.getUsername() + "\u0020");
		holder.sex.setText("0".equals(item.getSex()) ? "男" : "女");
		holder.state.setText("已加对方为好友");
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
