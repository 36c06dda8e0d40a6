/*
 * Base for the adapters here; it keeps the context so subclasses can get the screen size in
 * pixels, with the width at index 0, from Utils.screenSize.
 */
package com.android.obar.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import com.android.obar.util.Utils;

/**
 * 列表adapter的基类
 */
public abstract class OubaBaseAdapter extends BaseAdapter {

	private Context context;

	public OubaBaseAdapter(Context context) {
		this.context = context;
	}

	/**
	 * 屏幕的宽和高(像素)
	 */
	public int[] showOnScreenSize() {
		return Utils.screenSize(context);
	}
}
