/*
 * Binds a list of GiftItem to grid cells. setItems copies the caller's list into the adapter's own
 * list and refreshes. getView inflates or reuses a cell, then fills in the gift picture, name and
 * price. Pictures come from the shared BitmapTools instance: a bitmap returned at once is shown
 * directly, otherwise a loading icon stays until the callback sets the picture.
 */
package com.android.obar.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.obar.R;
import com.android.obar.bean.GiftItem;
import com.android.obar.util.BitmapTools;

import java.util.ArrayList;
import java.util.List;

/**
 * 礼物选择框(GiftDialog)中礼物表格的Adapter，格子点击由GiftDialog处理
 */
public class GiftAdapter extends OubaBaseAdapter {
	/**
	 * Owned by the adapter and created in the constructor; setItems only clears and refills it, so
	 * it is never null.
	 */
	private List<GiftItem> items;
	private LayoutInflater layoutInflater;
	private BitmapTools tools;

	public GiftAdapter(Context context) {
		super(context);
		items = new ArrayList<GiftItem>();
		layoutInflater = LayoutInflater.from(context);
		tools = BitmapTools.getInstance(context);
	}

	/**
	 * @param items 礼物集合，条目被复制到adapter自己的集合中
	 */
	public void setItems(List<GiftItem> items) {
		// A null argument is replaced by an empty list, so the adapter simply ends up empty
		// instead of failing in addAll.
		if (items == null) {
			items = new ArrayList<GiftItem>();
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
			convertView = layoutInflater.inflate(R.layout.member_gift_item, null);
			holder.image = (ImageView) convertView
					.findViewById(R.id.member_gift_item_image);
			holder.name = (TextView) convertView
					.findViewById(R.id.member_gift_item_name);
			holder.pay = (TextView) convertView
					.findViewById(R.id.member_gift_item_count);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		GiftItem item = items.get(position);
		// 礼物图片从 uploads/props/ 下载，缓存在CAHCE_FILE中(聊天发送礼物时从这里读取)
		tools.countImageViewSize(holder.image);
		Bitmap bitmap = tools.showBitmap(item.getUrl(), holder.image,
				BitmapTools.GIFT, new BitmapTools.ImageCallBack() {
					@Override
					public void doback(ImageView imageView, Bitmap bitmap) {
						if (bitmap != null)
							imageView.setImageBitmap(bitmap);
					}
				});
		if (bitmap != null) {
			holder.image.setImageBitmap(bitmap);
		} else {
			// Setting the loading icon also replaces any picture left over from a reused cell.
			holder.image.setImageResource(R.drawable.icon_loading);
		}
		holder.name.setText(item.getName());
		// For example, a pay value of 20 shows as 20金币.
		holder.pay.setText(item.getPayValue() + "金币");
		return convertView;
	}

	private class ViewHolder {
		private ImageView image;
		private TextView name;
		private TextView pay;
	}
}
