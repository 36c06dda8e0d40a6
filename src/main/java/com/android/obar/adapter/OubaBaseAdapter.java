package com.android.obar.adapter;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;
import android.widget.BaseAdapter;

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
	@SuppressWarnings("deprecation")
	public int[] showOnScreenSize() {
		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		return new int[] { display.getWidth(), display.getHeight() };
	}
}
