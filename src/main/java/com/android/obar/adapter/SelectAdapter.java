/*
 * Binds SelectItem names to grid cells. setItems copies the caller's list into the adapter's own
 * list, and getView inflates or reuses a cell and sets its name.
 */
package com.android.obar.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.obar.R;
import com.android.obar.bean.SelectItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 地区/职业选择表格的Adapter，每格显示名称，点击由调用者处理
 */
public class SelectAdapter extends OubaBaseAdapter {
	private List<SelectItem> items;
	private LayoutInflater inflater;

	public SelectAdapter(Context context) {
		super(context);
		items = new ArrayList<SelectItem>();
		inflater = LayoutInflater.from(context);
	}

	/**
	 * @param items 地区或职业集合，条目被复制到adapter自己的集合中；null视为空
	 */
	public void setItems(List<SelectItem> items) {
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
		TextView name;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.select_item, null);
			name = (TextView) convertView.findViewById(R.id.select_item_name);
			// With only one view per cell, the TextView itself is stored as the tag instead of a
			// holder object, and is read back with a cast on reuse.
			convertView.setTag(name);
		} else {
			name = (TextView) convertView.getTag();
		}
		// The name is the only SelectItem field shown, and it is rewritten on every bind.
		name.setText(items.get(position).getName());
		return convertView;
	}
}
