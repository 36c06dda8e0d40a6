/*
 * Gives fragments the same services that the base activity gives screens, all set up in onAttach:
 * the host activity, the shared preferences file, a ServerDao over it, a cached thread pool, a
 * toast dialog, the screen size and the top bar height. Everything is rebuilt on each attach
 * except the pool.
 */
package com.android.obar;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;

import com.android.obar.dao.ServerDao;
import com.android.obar.dao.impl.ServerDaoImpl;
import com.android.obar.util.Utils;
import com.android.obar.view.ToastDialog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 附近页面各Fragment的基类
 */
public class BaseFragment extends Fragment {

	/**
	 * 所在的界面
	 */
	protected Activity mContext;
	protected SharedPreferences sharedPrefs;
	protected ServerDao serverDao;
	protected ExecutorService executorService;
	protected ToastDialog dialog;
	/**
	 * 屏幕的宽和高(像素)
	 */
	protected int[] mScreenSize;
	/**
	 * 顶部菜单栏的高度(像素)
	 */
	protected int top_menu;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
		sharedPrefs = activity.getSharedPreferences("SHARE_PREFERENCES",
				Context.MODE_PRIVATE);
		serverDao = new ServerDaoImpl(sharedPrefs);
		// The null check keeps one pool when the same fragment instance is detached and attached
		// again.
		if (executorService == null) {
			executorService = Executors.newCachedThreadPool();
		}
		dialog = ToastDialog.newInstance(activity);
		mScreenSize = Utils.screenSize(activity);
		// getDimension returns pixels for the device density; the cast truncates, so 48.75 becomes
		// 48.
		top_menu = (int) activity.getResources().getDimension(
				R.dimen.PreferenceItemHeight);
	}

	/**
	 * 网络是否连接
	 */
	public boolean isNetWorkConnect(Context context) {
		return Utils.isConnect(context);
	}
}
