package com.android.obar.xmpp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.obar.MainService;
import com.android.obar.util.MyLog;

/**
 * 网络变化: 有网时登录聊天服务器, 断网时断开连接
 */
public class ConnectivityReceiver extends BroadcastReceiver {
	private static final String TAG = "ConnectivityReceiver";
	private MainService mainService;

	public ConnectivityReceiver(MainService mainService) {
		this.mainService = mainService;
	}

	/**
	 * Logs in to the chat server when the active network is connected and disconnects otherwise.
	 * It reaches XmppManager through the MainService passed to the constructor.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// Having no active network at all counts as disconnected.
		if (networkInfo != null && networkInfo.isConnected()) {
			MyLog.d(TAG, "network connected");
			mainService.getXmppManager().login();
		} else {
			MyLog.d(TAG, "network unavailable");
			mainService.getXmppManager().disconnectServer();
		}
	}
}
