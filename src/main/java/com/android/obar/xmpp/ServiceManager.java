/*
 * Starts and stops MainService through the Context given at construction. Each call logs first,
 * then sends an explicit intent for MainService.
 */
package com.android.obar.xmpp;

import android.content.Context;
import android.content.Intent;

import com.android.obar.MainService;
import com.android.obar.util.MyLog;

/**
 * 聊天服务的启动与停止
 */
public class ServiceManager {
	private static final String TAG = "ServiceManager";
	private Context context;

	public ServiceManager(Context context) {
		this.context = context;
	}

	/**
	 * 启动聊天服务
	 */
	public void startService() {
		MyLog.d(TAG, "startService()...");
		context.startService(new Intent(context, MainService.class));
	}

	/**
	 * 停止聊天服务
	 */
	public void stopService() {
		MyLog.d(TAG, "stopService()...");
		context.stopService(new Intent(context, MainService.class));
	}
}
