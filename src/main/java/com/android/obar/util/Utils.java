/*
 * Keeps one app-wide loading dialog in a static field and checks network connectivity. showDialog
 * and closeDialog both move to the main thread through runOnMain and share dismiss, so at most one
 * dialog exists and it is only touched on the UI thread. init must be called before the
 * no-argument isConnect, which otherwise returns false.
 */
package com.android.obar.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.WindowManager;

/**
 * 全局的加载对话框与网络检查
 */
public class Utils {

	private static final String TAG = "Utils";

	/**
	 * Holds the dialog, and through it an Activity context, while it is shown; dismiss sets the
	 * field to null once the dialog is closed.
	 */
	private static ProgressDialog progressDialog;
	private static Context appContext;
	private static final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * 记下应用的Context, 供isConnect使用
	 */
	public static void init(Context context) {
		appContext = context.getApplicationContext();
	}

	/**
	 * 显示加载对话框
	 */
	public static void showDialog(final Context context) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				// Any dialog still open is closed first, so repeated calls replace the dialog
				// instead of stacking a new one on top.
				dismiss();
				progressDialog = new ProgressDialog(context);
				progressDialog.setMessage("正在加载...");
				progressDialog.setCanceledOnTouchOutside(false);
				try {
					progressDialog.show();
				} catch (Exception e) {
					// 界面已关闭
					MyLog.e(TAG, e.getMessage(), e);
					// show throws when the context's window is gone, so the field is reset instead
					// of holding a dialog that never appeared.
					progressDialog = null;
				}
			}
		});
	}

	/**
	 * 关闭加载对话框
	 */
	public static void closeDialog() {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				dismiss();
			}
		});
	}

	private static void dismiss() {
		if (progressDialog != null) {
			try {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				// 界面已关闭
				MyLog.e(TAG, e.getMessage(), e);
			}
			progressDialog = null;
		}
	}

	private static void runOnMain(Runnable runnable) {
		// On the main thread the work runs at once, so the dialog appears in the same pass; calls
		// from other threads are posted to the main looper.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			handler.post(runnable);
		}
	}

	/**
	 * 网络是否连接
	 */
	public static boolean isConnect() {
		return appContext != null && isConnect(appContext);
	}

	/**
	 * 网络是否连接
	 */
	public static boolean isConnect(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// With no active network, getActiveNetworkInfo returns null, which counts as not
		// connected.
		return info != null && info.isConnected();
	}

	/**
	 * 屏幕的宽和高(像素)
	 */
	@SuppressWarnings("deprecation")
	public static int[] screenSize(Context context) {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		return new int[] { display.getWidth(), display.getHeight() };
	}
}
