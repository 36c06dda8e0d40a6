/*
 * Builds each row with the blacklist adapter, then overwrites the relationship label, so the two
 * lists differ only in that text.
 */
package com.android.obar.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.obar.R;

/**
 * 我喜欢的(好友)列表Adapter，用在FriendsActivity的SwipeListView中：行与黑名单相同，
 * 只是关系文字不同。点击前视图和后视图(删除按钮)都由FriendsActivity的SwipeListView监听处理。
 */
public class FriendsAdapter extends BlackFriendsAdapter {

	public FriendsAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The label is set on every call, including recycled rows, so a reused view never keeps
		// the parent's text.
		View view = super.getView(position, convertView, parent);
		((TextView) view.findViewById(R.id.friends_like_relationship)).setText("已加对方为好友");
		return view;
	}
}
