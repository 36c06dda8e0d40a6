package com.android.obar;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.IBinder;

import com.android.obar.dao.ServerDao;
import com.android.obar.dao.impl.ServerDaoImpl;
import com.android.obar.util.MyLog;
import com.android.obar.xmpp.XmppManager;
import com.android.obar.xmpp.receiver.ConnectivityReceiver;
import com.android.obar.xmpp.receiver.LoginServerReceiver;
import com.android.obar.xmpp.receiver.ReceiveMessageReceiver;
import com.android.obar.xmpp.receiver.SendMessageReceiver;

public class MainService extends Service {

	public static final String SERVICE_NAME = "com.android.obar.MainService";

	private static final String TAG = "MainService";

	private XmppManager xmppManager;

	private BroadcastReceiver connectivityReceiver = new ConnectivityReceiver(
			this);

	private BroadcastReceiver sendMessageReceiver = new SendMessageReceiver(this);
	private BroadcastReceiver loginServerReceiver = new LoginServerReceiver(
			this);
	private BroadcastReceiver receiveMessageReceiver = new ReceiveMessageReceiver();
	public ServerDao serverdao;

	@Override
	public void onCreate() {
		super.onCreate();
		MyLog.d(TAG, "MainService.onCreate()...");
		xmppManager = new XmppManager(this);
		registerConnectivityReceiver();
		registerSendMessageReceiver();
		registerLoginServerReceiver();
		registerReceiveMessageReceiver();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		MyLog.d(TAG, "MainService.onStart()...");
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		MyLog.d(TAG, "MainService.onDestroy()...");
		xmppManager.onDestroy();
		unregisterConnectivityReceiver();
		unregisterSendMessageReceiver();
		unregisterLoginServerReceiver();
		unregisterReceiveMessageReceiver();
		super.onDestroy();
	}

	public int onStartCommend(Intent intent, int flag, int startId) {
		return START_REDELIVER_INTENT;
	}

	public class MainServiceBinder extends Binder {
		public MainService getService() {
			return MainService.this;
		}
	}

	private final IBinder binder = new MainServiceBinder();

	@Override
	public IBinder onBind(Intent intent) {
		MyLog.d(TAG, "MainService.onBind()...");
		return binder;
	}

	public static Intent getIntent() {
		return new Intent(MainService.SERVICE_NAME);
	}

	@Override
	public void onRebind(Intent intent) {
		MyLog.d(TAG, "MainService.onRebind()...");
		super.onRebind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		MyLog.d(TAG, "MainService.onUnbind()...");
		return true;
	}

	public XmppManager getXmppManager() {
		return xmppManager;
	}

	private void registerReceiveMessageReceiver() {
		MyLog.d(TAG, "registerReceiveMessageReceiver()...");
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.android.obar.receiveMessage");
		filter.setPriority(-1);
		this.registerReceiver(receiveMessageReceiver, filter);
	}

	private void unregisterReceiveMessageReceiver() {
		MyLog.d(TAG, "unregisterReceiveMessageReceiver()...");
		this.unregisterReceiver(receiveMessageReceiver);
	}

	private void registerConnectivityReceiver() {
		MyLog.d(TAG, "registerConnectivityReceiver()...");
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(connectivityReceiver, intentFilter);
	}

	private void unregisterConnectivityReceiver() {
		MyLog.d(TAG, "unregisterConnectivityReceiver()...");
		unregisterReceiver(connectivityReceiver);

	}

	/**
	 * 发送消息广播
	 */
	private void registerSendMessageReceiver() {
		MyLog.d(TAG, "registerSendMessageReceiver()...");
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.android.obar.sendMessage");
		filter.setPriority(900);
		registerReceiver(sendMessageReceiver, filter);
	}

	private void unregisterSendMessageReceiver() {
		MyLog.d(TAG, "unregisterSendMessageReceiver()...");
		unregisterReceiver(sendMessageReceiver);

	}

	/**
	 * 发送登入消息广播
	 */
	private void registerLoginServerReceiver() {
		MyLog.d(TAG, "registerLoginServerReceiver()...");
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.android.obar.loginServer");
		filter.setPriority(900);
		registerReceiver(loginServerReceiver, filter);
	}

	private void unregisterLoginServerReceiver() {
		MyLog.d(TAG, "unregisterLoginServerReceiver()...");
		unregisterReceiver(loginServerReceiver);
	}

	public void sendNotification(String body, String account) {
		serverdao = new ServerDaoImpl(this.getApplicationContext()
				.getSharedPreferences("SHARE_PREFERENCES", MODE_PRIVATE));
		serverdao.sendNotification(body, account);
	}
}
