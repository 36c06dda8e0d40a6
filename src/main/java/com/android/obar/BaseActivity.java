/*
 * Base class for the app's screens. On create, each instance opens the shared preferences file,
 * builds a ServerDao over it, starts its own cached thread pool and takes the single location
 * client from MainApplication. While a screen is in the foreground it listens for three app
 * broadcasts: a toast text, a not-enough-coins notice and a chat server error. The coins notice
 * runs a server query on the pool and hands the result back to the UI thread. The server error
 * sends an ordered logout broadcast and returns to MainActivity.
 */
package com.android.obar;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.widget.Toast;

import com.android.obar.dao.ServerDao;
import com.android.obar.dao.impl.ServerDaoImpl;
import com.android.obar.util.Utils;
import com.android.obar.view.ChatNoGoinDialog;
import com.android.obar.view.ToastDialog;
import com.baidu.location.LocationClient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 所有界面的基类: 配置、数据接口、后台线程、提示
 */
public class BaseActivity extends Activity {

	/**
	 * 配置文件 SHARE_PREFERENCES, MainApplication启动时也会设置
	 */
	public static SharedPreferences sharedPrefs;

	protected ServerDao serverDao;
	protected ExecutorService executorService;
	protected ToastDialog dialog;
	/**
	 * 百度定位
	 */
	protected LocationClient client;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reassigns the static copy on every create; every screen opens the same file, which
		// MainApplication also sets at start.
		sharedPrefs = getSharedPreferences("SHARE_PREFERENCES", MODE_PRIVATE);
		serverDao = new ServerDaoImpl(sharedPrefs);
		executorService = Executors.newCachedThreadPool();
		dialog = ToastDialog.newInstance(this);
		client = MainApplication.locClient;
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.android.obar.HandlerToast");
		filter.addAction("com.android.obar.noGoin");
		filter.addAction("com.android.obar.ServerError");
		// Registered in onResume and unregistered in onPause, so only the foreground screen
		// reacts. The pair must stay matched, because unregistering a receiver that was never
		// registered throws.
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(receiver);
	}

	/**
	 * 界面显示时处理发送消息的提示、金币不足和聊天服务器错误
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.android.obar.HandlerToast".equals(action)) {
				// Both the toast action and the no-coins action read their text from the
				// handlerToast extra.
				toast(intent.getStringExtra("handlerToast"), Toast.LENGTH_SHORT);
			} else if ("com.android.obar.noGoin".equals(action)) {
				showNoGoin(intent.getStringExtra("handlerToast"));
			} else if ("com.android.obar.ServerError".equals(action)) {
				// 聊天服务器出错时已退出登录, 回到未登录的主界面
				toast("聊天服务器出错,请重新登录", Toast.LENGTH_LONG);
				sendOrderedBroadcast(new Intent("com.android.obar.logout"), null);
				// getParent is non-null only for a screen hosted inside another activity. Only a
				// top-level screen starts MainActivity; CLEAR_TOP with SINGLE_TOP reuses an
				// existing MainActivity and closes the screens above it.
				if (getParent() == null) {
					Intent main = new Intent(BaseActivity.this, MainActivity.class);
					main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(main);
				}
			}
		}
	};

	/**
	 * 金币不足不能发送: 提示充值, 还能领分享奖励时也提示分享
	 */
	private void showNoGoin(final String msg) {
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				// The server query runs off the UI thread. The dialog is then shown on the UI
				// thread, and is skipped if the screen is already finishing, so no dialog is
				// attached to a closing window.
				final boolean isShared = serverDao.isGetShareReward(sharedPrefs
						.getString("id", ""));
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!isFinishing()) {
							ChatNoGoinDialog.getInstance(BaseActivity.this)
									.showDialog(msg, isShared);
						}
					}
				});
			}
		});
	}

	/**
	 * 显示Toast, 可在任何线程调用
	 */
	public void toast(final String text, final int duration) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(BaseActivity.this, text, duration).show();
			}
		});
	}

	/**
	 * 网络是否连接
	 */
	public boolean isNetWorkConnect(Context context) {
		return Utils.isConnect(context);
	}

	/**
	 * 是否已登录: 存有密码
	 */
	public boolean isAuthenticated() {
		// Logged in is judged only by a stored password longer than zero characters; a missing key
		// counts as logged out.
		return sharedPrefs.getString("password", "").length() > 0;
	}

	/**
	 * 屏幕的宽和高(像素)
	 */
	public int[] showOnScreenSize() {
		return Utils.screenSize(this);
	}

	/**
	 * 缩放并裁剪成指定大小的图片
	 */
	public Bitmap getThumbnails(Bitmap bitmap, int width, int height) {
		// Null bitmaps and non-positive sizes return the input unchanged. Otherwise
		// extractThumbnail scales the image to cover the target and crops the centre. For example,
		// 400x300 into 100x100 scales to 133x100 and keeps the middle 100 columns.
		if (bitmap == null || width <= 0 || height <= 0) {
			return bitmap;
		}
		return ThumbnailUtils.extractThumbnail(bitmap, width, height);
	}

	/**
	 * 关闭加载对话框
	 */
	public void closeDialog() {
		Utils.closeDialog();
	}
}
