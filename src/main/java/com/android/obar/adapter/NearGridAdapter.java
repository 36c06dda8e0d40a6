/*
 * Shows the same NearItem data as NearAdapter in a three-column grid, inheriting its list,
 * setItems, clear and counts and only replacing getView. Each cell gets a square avatar sized from
 * the screen width, the nickname, and either gold or distance depending on
 * NearActivity.currentType. Tapping a cell opens MemberActivity2 with the same extras as the list
 * rows.
 */
package com.android.obar.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.obar.MemberActivity2;
import com.android.obar.NearActivity;
import com.android.obar.R;
import com.android.obar.bean.NearItem;
import com.android.obar.util.BitmapTools;

/**
 * NearActivity网格模式的Adapter：每格是一个正方形头像(屏幕宽度的三分之一)和昵称、距离。
 * 点击格子打开MemberActivity2。
 */
public class NearGridAdapter extends NearAdapter {

	public NearGridAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// 格子宽高为屏幕宽度的三分之一，例如1080px宽时为360px
		int size = showOnScreenSize()[0] / 3;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.near_grid_item, null);
			holder.icon = (ImageView) convertView.findViewById(R.id.near_grid_icon);
			holder.name = (TextView) convertView.findViewById(R.id.near_grid_name);
			holder.distance = (TextView) convertView.findViewById(R.id.near_grid_distance);
			// The square size is applied only when a cell is inflated; reused cells keep the size
			// they were created with.
			holder.icon.getLayoutParams().width = size;
			holder.icon.getLayoutParams().height = size;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final NearItem item = items.get(position);

		tools.countImageViewSize(size, size);
		// The grid requests id plus .jpg rather than the _120.jpg name the list uses, at the cell
		// size set just above.
		Bitmap bitmap = tools.showBitmap(item.getId() + ".jpg", holder.icon,
				BitmapTools.ICON, new BitmapTools.ImageCallBack() {
					@Override
					public void doback(ImageView view, Bitmap bitmap) {
						if (bitmap != null)
							view.setImageBitmap(bitmap);
					}
				});
		if (bitmap != null) {
			holder.icon.setImageBitmap(bitmap);
		} else {
			holder.icon.setImageResource(R.drawable.icon_loading);
		}

		holder.name.setText(item.getName());
		// 人气列表显示获得的金币，其它列表显示距离
		if (NearActivity.currentType == NearActivity.TYPE_HOT) {
			holder.distance.setText("金币:" + item.getGold());
		} else {
			holder.distance.setText(item.getDistance());
		}

		convertView.setOnClickListener(new View.OnClickListener() {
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
	 * This holder is separate from NearAdapter's private one; getView here only ever stores and
	 * reads this type in the tag.
	 */
	private class ViewHolder {
		private ImageView icon;
		private TextView name;
		private TextView distance;
	}
}
