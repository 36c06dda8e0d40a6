/*
 * Backs a ListView of nearby members. setItems copies a NearItem list into the adapter's own list
 * and refreshes, and getView binds each row's avatar, name, age with a sex icon, distance,
 * constellation and signature. Rows are reused through a ViewHolder stored as the view's tag, so
 * the child views are looked up only when a new row is inflated. The avatar comes from the
 * BitmapTools singleton: a bitmap returned directly is set at once, and one delivered later is set
 * by the callback. Tapping a row starts MemberActivity2 with the member's fields as string extras.
 */
package com.android.obar.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.obar.MemberActivity2;
import com.android.obar.R;
import com.android.obar.bean.NearItem;
import com.android.obar.tool.ABSTools;
import com.android.obar.util.BitmapTools;
import com.android.obar.util.BitmapWithDownLoadUtils;
import com.android.obar.util.Util;
import com.android.obar.view.RoundImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class StyleAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Context mContext;
	private BitmapTools tools;
	private ImageLoader mImageLoader;
	private DisplayImageOptions options;
	private BitmapWithDownLoadUtils bitmapUtils;
	private ListView mListView;
	/**
	 * Counts getView calls for the log line only; it grows by one for every row bound.
	 */
	private int num = 0;
	private Handler mHandler;
	private List<NearItem> items;

	/**
	 * The ListView argument is not stored; rows use only the context, the inflater and the
	 * BitmapTools instance set up here.
	 */
	public StyleAdapter(Context context, ListView mlist) {
		bitmapUtils = new BitmapWithDownLoadUtils();
		mContext = context;
		mHandler = new Handler();
		items = new ArrayList<NearItem>();
		inflater = LayoutInflater.from(mContext);
		this.tools = BitmapTools.getInstance(mContext);

	}

	/**
	 * Copies the caller's list instead of keeping it, so later edits to that list show only after
	 * another setItems call; a null list leaves the adapter empty.
	 */
	public void setItems(List<NearItem> overList) {
		if (overList != null && items != null) {
			items.clear();
			items.addAll(overList);
		} else {
			items = new ArrayList<NearItem>();
		}
		// Makes the ListView call getCount again and rebind its visible rows from the new
		// contents.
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
		// The position is the id, so an id names a different member after the list is replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.i("styleAdapter", position + ";;;;" + (num++));
		ViewHolder holder = null;
		// New row: inflate the layout and find the six child views once, keeping them in a holder
		// on the view's tag.
		if (convertView == null && inflater != null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.fragment_style_item,
					null);
			holder.roundImageView = (RoundImageView) convertView
					.findViewById(R.id.fragment_style_icon);
			holder.name = (TextView) convertView
					.findViewById(R.id.fragment_style_name);
			holder.diatance = (TextView) convertView
					.findViewById(R.id.fragment_style_distance);
			holder.age = (TextView) convertView
					.findViewById(R.id.fragment_style_age);
			holder.sign = (TextView) convertView
					.findViewById(R.id.fragment_style_sign);
			holder.signation = (TextView) convertView
					.findViewById(R.id.fragment_style_signation);
			convertView.setTag(holder);
		} else {
			// A recycled row already carries the holder set when it was first inflated.
			holder = (ViewHolder) convertView.getTag();
		}
		final NearItem item = items.get(position);
		// Converts the image_medium dimension with Util.px2sp and passes it as both width and
		// height to BitmapTools before the image is requested.
		int size = Util.px2sp(mContext, mContext.getResources().getDimension(
				R.dimen.image_medium));
		tools.countImageViewSize(size, size);
		// The image key is the member id plus a suffix, for example id 42 gives "42_120.jpg".
		Bitmap bitmap = tools.showBitmap(item.getId() + "_120.jpg",
				holder.roundImageView, "ICON", new BitmapTools.ImageCallBack() {

					@Override
					public void doback(ImageView view, Bitmap bitmap) {
						// A null bitmap from the callback is ignored, leaving the view as it is.
						if (bitmap != null)
							view.setImageBitmap(bitmap);
					}

				});
		if (bitmap != null) {
			holder.roundImageView.setImageBitmap(bitmap);
		}
		holder.name.setText(item.getName());
		holder.age.setText(ABSTools.loadAge(item.getBirthday()));
		holder.age.setCompoundDrawables(loadSexDrawable(item), null, null, null);
		holder.diatance.setText(item.getDistance());
		holder.sign.setText(ABSTools.loadConstellation(item.getBirthday()));
		// String concatenation turns a null signature into the text "null".
		holder.signation.setText(item.getSignature() + "");
		// Set on every bind so the listener captures this row's item, replacing the listener a
		// recycled view had before.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent newIntent = new Intent();
				newIntent.setClass(mContext, MemberActivity2.class);
				newIntent
						.putExtra("id", item.getId() == null ? "" : item
								.getId());
				newIntent.putExtra("name", item.getName() == null ? "" : item
						.getName());
				newIntent.putExtra("sex", item.getSex() == null ? "" : item
						.getSex());
				// Role and single-pay values go out as their string forms.
				newIntent.putExtra("role",
						(item.getRole() + "") == null ? "" : (item.getRole() + ""));

				newIntent.putExtra("singlePay",
						(item.getSinglePay() + "").equals("") ? ""
								: (item.getSinglePay() + ""));
				mContext.startActivity(newIntent);
			}
		});
		return convertView;
	}

	/**
	 * Picks the sex icon: "0" gives the man icon, while "1", null or any other value gives the
	 * woman icon.
	 */
	private Drawable loadSexDrawable(NearItem item) {
		Drawable drawable = mContext.getResources().getDrawable(
				R.drawable.activity_index_image_woman);
		if ("0".equals(item.getSex())) {
			drawable = mContext.getResources().getDrawable(
					R.drawable.activity_index_image_man);
		} else if ("1".equals(item.getSex())) {
			drawable = mContext.getResources().getDrawable(
					R.drawable.activity_index_image_woman);
		}
		// setCompoundDrawables draws a drawable at its existing bounds, so they are set to its
		// minimum size here.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		return drawable;
	}

	/**
	 * Holds the six child views of one inflated row so getView doesn't search for them on every
	 * bind.
	 */
	private class ViewHolder {
		private RoundImageView roundImageView;
		private TextView name;
		private TextView diatance;
		private TextView age;
		private TextView sign;
		private TextView signation;
	}

}
