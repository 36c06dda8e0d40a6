/*
 * Runs once per process before any screen. It installs the default crash handler, sets the
 * preferences shared by all screens, initialises Utils and creates the single location client that
 * every BaseActivity takes. Location fixes are saved to preferences and rebroadcast under the
 * action "gps". Screens add themselves to a weak set so clearAllActivity can finish them all.
 */
package com.android.obar;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import com.android.obar.handler.UncaughtExceptionHandler;
import com.android.obar.util.Utils;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * 应用: 记录打开的界面, 定位
 */
public class MainApplication extends Application {

	/**
	 * 打开过的界面, 退出时全部关闭
	 */
	public static Set<Activity> activitySet = Collections
			.newSetFromMap(new WeakHashMap<Activity, Boolean>());

	/**
	 * 百度定位
	 */
	public static LocationClient locClient;

	@Override
	public void onCreate() {
		super.onCreate();
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
		// Set here so the location listener can write before any screen has been created.
		BaseActivity.sharedPrefs = getSharedPreferences("SHARE_PREFERENCES",
				MODE_PRIVATE);
		Utils.init(this);
		locClient = new LocationClient(getApplicationContext());
		// Only the listener is registered here; the client is not started in this code.
		locClient.registerLocationListener(new LocationListener());
	}

	/**
	 * 定位结果: 存下坐标和位置, 并发出"gps"广播
	 */
	private class LocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null) {
				return;
			}
			double lat = location.getLatitude();
			double lng = location.getLongitude();
			SharedPreferences.Editor editor = BaseActivity.sharedPrefs.edit();
			// Coordinates are stored as floats and lose some precision, while the broadcast
			// carries the full double values as strings.
			editor.putFloat("Lat", (float) lat);
			editor.putFloat("Long", (float) lng);
			// A fix without an address keeps the previously stored MyLocation.
			if (location.getAddrStr() != null) {
				editor.putString("MyLocation", location.getAddrStr());
			}
			editor.commit();
			Intent intent = new Intent("gps");
			intent.putExtra("gpsLat", String.valueOf(lat));
			intent.putExtra("gpsLng", String.valueOf(lng));
			sendBroadcast(intent);
		}
	}

	/**
	 * 记录界面
	 */
	public static void addActivity(Activity activity) {
		activitySet.add(activity);
	}

	/**
	 * 退出应用: 关闭所有界面
	 */
	public static void clearAllActivity() {
		// Iterates over a copy because finishing screens could change the set while it is walked.
		// The weak keys let destroyed screens drop out without an explicit remove.
		for (Activity activity : new ArrayList<Activity>(activitySet)) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		activitySet.clear();
	}
}
