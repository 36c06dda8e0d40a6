/*
 * Reacts to XMPP connection events. A conflict stream error goes to XmppManager.onError. Any other
 * error sends the plain net-broken broadcast. A successful reconnection sends an ordered
 * net-connected broadcast, and the remaining callbacks only log.
 */
package com.android.obar.xmpp.listener;

import android.content.Intent;

import com.android.obar.util.MyLog;
import com.android.obar.xmpp.XmppManager;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.StreamError;

/**
 * 连接监听器: 连接出错时通知断网, 由XmppManager的定时器重新连接; 帐号在别处登录(conflict)时交给XmppManager.onError()
 */
public class PersistentConnectionListener implements ConnectionListener {
	private static final String TAG = "PersistentConnectionListener";
	private XmppManager xmppManager;

	public PersistentConnectionListener(XmppManager xmppManager) {
		this.xmppManager = xmppManager;
	}

	@Override
	public void connectionClosed() {
		// 主动断开, disconnectServer()已发出netBreaked
		MyLog.d(TAG, "connectionClosed()...");
	}

	@Override
	public void connectionClosedOnError(Exception e) {
		MyLog.d(TAG, "connectionClosedOnError()...");
		MyLog.e(TAG, e.getMessage(), e);
		if (e instanceof XMPPException) {
			StreamError streamError = ((XMPPException) e).getStreamError();
			if (streamError != null && "conflict".equals(streamError.getCode())) {
				xmppManager.onError();
				return;
			}
		}
		// Only errors other than a conflict reach this line, and this broadcast is ordinary, not
		// ordered.
		xmppManager.getContext().sendBroadcast(new Intent("com.android.obar.netBreaked"));
	}

	@Override
	public void reconnectingIn(int seconds) {
		MyLog.d(TAG, "reconnectingIn(" + seconds + ")...");
	}

	@Override
	public void reconnectionSuccessful() {
		MyLog.d(TAG, "reconnectionSuccessful()...");
		xmppManager.getContext().sendOrderedBroadcast(new Intent("com.android.obar.netConnected"), null);
	}

	@Override
	public void reconnectionFailed(Exception e) {
		MyLog.d(TAG, "reconnectionFailed()...");
		MyLog.e(TAG, e.getMessage(), e);
	}
}
