/*
 * Grid adapter for the emoji picker. The item count and each cell's text come straight from
 * EmojiTool's list, so position n always shows the emoji that EmojiTool returns for n. Cells are
 * text views recycled through a ViewHolder kept in the view tag.
 */
package com.android.obar.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.obar.R;
import com.android.obar.tool.EmojiTool;

/**
 * 表情选择框(FaceDialog)的适配器，数据是EmojiTool中的表情列表
 */
public class FaceAdapter extends OubaBaseAdapter {
	private LayoutInflater layoutInflater;

	public FaceAdapter(Context context) {
		super(context);
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return EmojiTool.EmojiList.size();
	}

	/**
	 * @return 表情字符，点击后直接追加到输入框
	 */
	@Override
	public String getItem(int position) {
		return EmojiTool.getValueFromPosition(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new cell is inflated only when no recycled view is offered; a recycled view already
		// carries its holder in its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			// Inflating with a null parent means the parent's layout parameters are not applied to
			// the item root.
			convertView = layoutInflater.inflate(R.layout.expression_item, null);
			holder.face = (TextView) convertView.findViewById(R.id.img_icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.face.setText(getItem(position));
		return convertView;
	}

	private class ViewHolder {
		private TextView face;
	}
}
