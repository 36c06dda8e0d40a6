/*
 * Binds FeedItem entries, meaning visits and likes, to rows with avatar, name, level icon, age
 * with sex icon, visit text, time and distance. Tapping a row opens the visitor's MemberActivity2
 * page. setItems copies into the adapter's own list. getView reuses rows through a ViewHolder tag
 * and rewrites every field on each bind, so nothing carries over from a reused row.
 */
package com.android.obar.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.obar.MemberActivity2;
import com.android.obar.R;
import com.android.obar.bean.FeedItem;
import com.android.obar.cons.Constants;
import com.android.obar.tool.ABSTools;
import com.android.obar.util.BitmapTools;

import java.util.ArrayList;
import java.util.List;

/**
 * "与我相关"列表(RecentActivity的list_feed)的Adapter：谁看过我、喜欢了我。
 * RecentActivity不给这个列表设置点击事件，点击行在这里处理：打开来访者的MemberActivity2。
 */
public class RecentFeedAdapter extends OubaBaseAdapter {
	private Context mContext;
	private LayoutInflater inflater;
	private BitmapTools tools;
	private List<FeedItem> items;

	public RecentFeedAdapter(Context context) {
		super(context);
		mContext = context;
		items = new ArrayList<FeedItem>();
		inflater = LayoutInflater.from(context);
		tools = BitmapTools.getInstance(context);
	}

	/**
	 * @param items 要显示的集合，条目被复制到adapter自己的集合中
	 */
	public void setItems(List<FeedItem> items) {
		this.items.clear();
		if (items != null) {
			this.items.addAll(items);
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
			convertView = inflater.inflate(R.layout.recent_feed_item, null);
			holder.icon = (ImageView) convertView.findViewById(R.id.recent_feed_item_icon);
			holder.name = (TextView) convertView.findViewById(R.id.recent_feed_item_name);
			holder.level = (ImageView) convertView.findViewById(R.id.recent_feed_item_level);
			holder.age = (TextView) convertView.findViewById(R.id.recent_feed_item_age);
			holder.content = (TextView) convertView.findViewById(R.id.recent_feed_item_content);
			holder.time = (TextView) convertView.findViewById(R.id.recent_feed_item_time);
			holder.distance = (TextView) convertView.findViewById(R.id.recent_feed_item_distance);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final FeedItem item = items.get(position);

		int size = (int) mContext.getResources().getDimension(R.dimen.image_medium);
		tools.countImageViewSize(size, size);
		// The avatar is requested by user id plus _120.jpg at the image_medium size, with the head
		// icon shown until the callback delivers it.
		Bitmap bitmap = tools.showBitmap(item.getUserId() + "_120.jpg", holder.icon,
				BitmapTools.ICON, new BitmapTools.ImageCallBack() {
					@Override
					public void doback(ImageView imageView, Bitmap bitmap) {
						if (bitmap != null)
							imageView.setImageBitmap(bitmap);
					}
				});
		if (bitmap != null) {
			holder.icon.setImageBitmap(bitmap);
		} else {
			holder.icon.setImageResource(R.drawable.head);
		}

		holder.name.setText(item.getName());
		// Constants.getLevelIcon maps the guest level to a drawable resource id.
		holder.level.setImageResource(Constants.getLevelIcon(item.getGuestLevel()));
		// Age is computed from the birthday by ABSTools.loadAge; an age of 25 shows as 25岁.
		holder.age.setText(ABSTools.loadAge(item.getBirthday()) + "岁");
		holder.age.setCompoundDrawables(loadSexDrawable(item.getSex()), null, null, null);
		// 例如 "看过你 3次"
		if (item.getVisitNum() != null) {
			holder.content.setText(item.getVisitContent() + " " + item.getVisitNum() + "次");
		} else {
			holder.content.setText(item.getVisitContent());
		}
		holder.time.setText(item.getVisitTime());
		// A null distance clears the text, so a reused row does not show the previous visitor's
		// distance. Otherwise a distance of 3.2 shows as 3.2km.
		if (item.getDistance() != null) {
			holder.distance.setText(item.getDistance() + "km");
		} else {
			holder.distance.setText("");
		}

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every extra except icon falls back to an empty string when null; icon is passed
				// exactly as returned.
				Intent intent = new Intent(mContext, MemberActivity2.class);
				intent.putExtra("id", item.getUserId() == null ? "" : item.getUserId());
				intent.putExtra("icon", item.getIconUrl());
				intent.putExtra("name", item.getName() == null ? "" : item.getName());
				intent.putExtra("sex", item.getSex() == null ? "" : item.getSex());
				intent.putExtra("role", item.getRole() == null ? "" : item.getRole());
				intent.putExtra("singlePay", item.getSinglePay() == null ? "" : item.getSinglePay());
				mContext.startActivity(intent);
			}
		});
		return convertView;
	}

	/**
	 * "0"为男性图标，其它为女性图标，设置了边界以便setCompoundDrawables
	 */
	private Drawable loadSexDrawable(String sex) {
		// A null sex, or any value other than "0", gives the woman icon, because "0".equals(sex)
		// is false for both.
		Drawable drawable = mContext.getResources().getDrawable(
				"0".equals(sex) ? R.drawable.activity_index_image_man
						: R.drawable.activity_index_image_woman);
		// setCompoundDrawables draws with the drawable's own bounds, so without this call the icon
		// would have zero size.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		return drawable;
	}

	private class ViewHolder {
		private ImageView icon;
		private TextView name;
		private ImageView level;
		private TextView age;
		private TextView content;
		private TextView time;
		private TextView distance;
	}
}
