/*
 * Binds NearItem entries to rows showing an avatar, nickname, age with a sex icon, constellation,
 * description and either distance or gold, and opens the member's page when a row is tapped.
 * setItems and clear replace the contents of the adapter's own list and refresh. getView reuses
 * rows through a ViewHolder stored in the view's tag. The fields are protected because
 * NearGridAdapter extends this class: it reuses the list, inflater, image tools and data methods
 * and only replaces getView.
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
import com.android.obar.NearActivity;
import com.android.obar.R;
import com.android.obar.bean.NearItem;
import com.android.obar.tool.ABSTools;
import com.android.obar.util.BitmapTools;
import com.android.obar.view.RoundImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * NearActivity列表模式的Adapter。NearActivity不给列表设置item点击事件，
 * 所以点击行在这里处理：打开MemberActivity2。
 */
public class NearAdapter extends OubaBaseAdapter {
	protected Context mContext;
	protected LayoutInflater inflater;
	protected BitmapTools tools;
	/**
	 * Always the adapter's own list, because callers' lists are copied into it; clearing the
	 * caller's list afterwards leaves the rows intact.
	 */
	protected List<NearItem> items;

	public NearAdapter(Context context) {
		super(context);
		mContext = context;
		items = new ArrayList<NearItem>();
		inflater = LayoutInflater.from(context);
		tools = BitmapTools.getInstance(context);
	}

	/**
	 * 清空列表
	 */
	public void clear() {
		items.clear();
		notifyDataSetChanged();
	}

	/**
	 * @param list 要显示的集合，条目被复制到adapter自己的集合中(NearActivity随后会clear)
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
			convertView = inflater.inflate(R.layout.fragment_style_item, null);
			holder.icon = (RoundImageView) convertView
					.findViewById(R.id.fragment_style_icon);
			holder.name = (TextView) convertView
					.findViewById(R.id.fragment_style_name);
			holder.distance = (TextView) convertView
					.findViewById(R.id.fragment_style_distance);
			holder.age = (TextView) convertView
					.findViewById(R.id.fragment_style_age);
			holder.sign = (TextView) convertView
					.findViewById(R.id.fragment_style_sign);
			holder.signation = (TextView) convertView
					.findViewById(R.id.fragment_style_signation);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final NearItem item = items.get(position);

		// The avatar is loaded at the image_medium dimension truncated to whole pixels. That size
		// is set on the shared tools instance just before loading, because the same instance
		// serves every adapter.
		int size = (int) mContext.getResources().getDimension(R.dimen.image_medium);
		tools.countImageViewSize(size, size);
		// Avatars are requested by member id plus the _120.jpg suffix. With no immediate bitmap,
		// the head icon is shown until the callback delivers one.
		Bitmap bitmap = tools.showBitmap(item.getId() + "_120.jpg", holder.icon,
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
			holder.icon.setImageResource(R.drawable.head);
		}

		// NearTask的数据(JSONParser)给出昵称、年龄、签名(description)、距离和金币
		holder.name.setText(item.getName());
		holder.age.setText(item.getAge() + "岁");
		holder.age.setCompoundDrawables(ABSTools.loadSexDrawable(mContext, item), null, null, null);
		// The constellation text is derived from the birthday by ABSTools.loadConstellation.
		holder.sign.setText(ABSTools.loadConstellation(item.getBirthday()));
		holder.signation.setText(item.getDescription());
		// 人气列表显示获得的金币，其它列表显示距离
		if (NearActivity.currentType == NearActivity.TYPE_HOT) {
			// currentType is a static field read at bind time, so a row keeps its gold or distance
			// text until it is bound again after the type changes.
			holder.distance.setText("(已获得金币:" + item.getGold() + ")");
		} else {
			holder.distance.setText(item.getDistance());
		}

		// A new listener is set on every bind, so a reused row always opens the member it
		// currently shows. id, name and sex fall back to an empty string when null; role and
		// singlePay are turned into strings by concatenation.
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

	private class ViewHolder {
		private RoundImageView icon;
		private TextView name;
		private TextView distance;
		private TextView age;
		private TextView sign;
		private TextView signation;
	}
}
