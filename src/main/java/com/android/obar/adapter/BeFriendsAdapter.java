/*
 * Lists users who have added the current user as a friend, one row per FriendItem, and opens a
 * member page when a row is tapped. setItems copies the given entries into the adapter's own list
 * and triggers a redraw. getView recycles rows through a ViewHolder, requests each avatar
 * asynchronously from an id-based URL, fills the text fields and binds a click listener that
 * carries the item's fields as Intent extras.
 */
package com.android.obar.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.obar.MemberActivity2;
import com.android.obar.R;
import com.android.obar.bean.FriendItem;
import com.android.obar.cons.Constants;
import com.android.obar.util.BitmapWithDownLoadUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 被加为好友界面的ListView的适配器
 */
public class BeFriendsAdapter extends OubaBaseAdapter {
	private Context context;
	private List<FriendItem> items;
	private LayoutInflater layoutInflater;
	private ImageLoader mImageLoader;
	
	public BeFriendsAdapter(Context context) {
		super(context);
		this.context = context;
		// The list is created once and never replaced, so getItems returns the same live list that
		// setItems refills.
		items = new ArrayList<FriendItem>();
		layoutInflater = LayoutInflater.from(context);
		//初始化异步加载图片
		BitmapWithDownLoadUtils utils = new BitmapWithDownLoadUtils();
		// One loader, set up with the icon cache location, serves every row's avatar.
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
		// A null argument is treated as an empty list, so the call simply clears the rows.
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
		// The id is just the position, so it does not follow an item across setItems calls.
		return location;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// 先判断view是否空
		if (convertView == null) {
			holder = new ViewHolder();
			// Rows are inflated only when no recycled view is offered; the holder stored in the
			// tag saves repeating the findViewById lookups on reuse.
			convertView = layoutInflater.inflate(R.layout.friends_item, null);
			holder.icon = (ImageView) convertView
					.findViewById(R.id.friends_like_icon);
			holder.name = (TextView) convertView
					.findViewById(R.id.friends_like_name);
			holder.state = (TextView) convertView
					.findViewById(R.id.friends_like_relationship);
			holder.sex = (TextView) convertView
					.findViewById(R.id.friends_like_sex);
			holder.signature = (TextView) convertView
					.findViewById(R.id.friends_like_signature);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final FriendItem item = items.get(position);
		// The avatar URL comes from the id alone, e.g. id 42 gives .../cache/icon/42_120.jpg.
		String url = "http://api.appserver.example/cache/icon/"+item.getId()+"_120.jpg";
		//异步加载图片
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.head)
		.showImageForEmptyUri(R.drawable.head)
		.showImageOnFail(R.drawable.head)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		// The head drawable covers loading, an empty URI and failure; RGB_565 uses 2 bytes per
		// pixel instead of ARGB_8888's 4.
		mImageLoader.displayImage(url, holder.icon,options);
		//给TextView赋值,显示上文本 
		holder.name.setText(item.getUsername() + "\u0020");
		// Sex code "0" shows 男; any other value shows 女, and a null sex throws because equals is
		// called on it.
		holder.sex.setText(item.getSex().equals("0") ? "男" : "女");
		holder.state.setText("已被对方加为好友");
		holder.signature.setText(item.getIntroduction()); 
		 
		// 设置item点击
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, MemberActivity2.class);
				intent.putExtra("id", item.getId());
				intent.putExtra("icon", item.getIcon());
				// role and singlePay are turned into strings with + "" before being put in the
				// Intent.
				intent.putExtra("role", item.getRole() + "");
				intent.putExtra("name", item.getName());
				intent.putExtra("sex", item.getSex());
				intent.putExtra("singlePay", item.getSinglePay() + "");
				context.startActivity(intent);
			}
		});

		return convertView;
	}
	
	/**
	 * 这里面放的是item布局中的控件
	 */
	private class ViewHolder {
		private ImageView icon;
		private TextView name;
		private TextView sex;
		private TextView state;
		private TextView signature;
	}
}
