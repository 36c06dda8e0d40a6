/*
 * Lists records that each show a time, a review state, a gold-coin amount and a cash value.
 * setItems copies the given records into a list the adapter owns and triggers a redraw. getView
 * recycles rows through a ViewHolder and turns the state code into a label and text colour.
 */
package com.android.obar.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.obar.R;
import com.android.obar.bean.ChangeListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 金币兑换记录的adapter
 */
public class ChangeListAdapter extends OubaBaseAdapter {
	protected static final String TAG = "ChangeListAdapter";
	private Context context;
	private List<ChangeListItem> items;
	private LayoutInflater layoutInflater;

	public ChangeListAdapter(Context context) {
		super(context);
		this.context = context;
		items = new ArrayList<ChangeListItem>();
		layoutInflater = LayoutInflater.from(context);
	}

	/**
	 * @param items 要设置的集合
	 */
	public void setItems(List<ChangeListItem> items) {
		// The argument must be non-null, since addAll on null throws a NullPointerException.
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
		// The id is the position, not anything taken from the record.
		return location;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.activity_change_list,
					null);
			holder.date = (TextView) convertView.findViewById(R.id.change_date);
			holder.state = (TextView) convertView
					.findViewById(R.id.change_state);
			holder.goldCoin = (TextView) convertView
					.findViewById(R.id.change_gold);
			holder.cashValue = (TextView) convertView
					.findViewById(R.id.change_rmb);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ChangeListItem item = items.get(position);
		holder.date.setText(item.getAddTime());
		String stateCode = item.getState();
		// "0", "1" and "2" map to under review, approved and rejected, drawn in yellow, green and
		// red; a null state throws because equals is called on it.
		if (stateCode.equals("0")) {
			holder.state.setText("正在审核");
			holder.state.setTextColor(Color.parseColor("#FFF000"));
		} else if (stateCode.equals("1")) {
			holder.state.setText("审核成功");
			holder.state.setTextColor(Color.parseColor("#7cd12e"));
		} else if (stateCode.equals("2")) {
			holder.state.setText("审核失败");
			holder.state.setTextColor(Color.parseColor("#FF0000"));
		}
		// e.g. goldCoin 100 and cashValue 10 display as "100金币" and "10元".
		holder.goldCoin.setText(item.getGoldCoin() + "金币");
		holder.cashValue.setText(item.getCashValue() + "元");
		return convertView;
	}

	/**
	 * 每个Item上的控件
	 */
	private class ViewHolder {
		public TextView date;
		public TextView state;
		public TextView goldCoin;
		public TextView cashValue;
	}
}
