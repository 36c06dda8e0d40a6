/*
 * Logs in to the chat server through MainService's XmppManager whenever its broadcast arrives,
 * whatever the action.
 */
package com.android.obar.xmpp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.obar.MainService;
import com.android.obar.util.MyLog;

/**
 * 登录或注册成功后(com.android.obar.loginServer)登录聊天服务器
 */
public class LoginServerReceiver extends BroadcastReceiver {
	private static final String TAG = "LoginServerReceiver";
	private MainService mainService;

	public LoginServerReceiver(MainService mainService) {
		this.mainService = mainService;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		MyLog.d(TAG, "onReceive() " + intent.getAction());
		mainService.getXmppManager().login();
	}
}
