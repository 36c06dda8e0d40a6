/*
 * Ignores packets that carry no error and logs those that do. For a returned Message, it uses the
 * packet ID as the chat ID, marks that stored chat as failed, and sends the ordered
 * confirm-message broadcast.
 */
package com.android.obar.xmpp.listener;

import android.content.Context;
import android.content.Intent;

import com.android.obar.bean.ChatItem;
import com.android.obar.sqlite.ChatDao;
import com.android.obar.sqlite.ChatDaoImpl;
import com.android.obar.util.MyLog;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.XMPPError;

/**
 * 异常信息监听器: 记录服务器返回的错误; 被退回的聊天消息(消息Id即聊天Id)标记为发送失败
 */
public class ErrorPacketListener implements PacketListener {
	private static final String TAG = "ErrorPacketListener";
	private Context context;
	private ChatDao chatDao;

	public ErrorPacketListener(Context context) {
		this.context = context;
		this.chatDao = new ChatDaoImpl(context);
	}

	@Override
	public void processPacket(Packet packet) {
		XMPPError error = packet.getError();
		if (error == null) {
			return;
		}
		MyLog.d(TAG, "error packet: " + packet.toXML());
		if (packet instanceof Message) {
			// This works because the sending code sets each message's packet ID to its chat ID.
			chatDao.confirm(packet.getPacketID(), ChatItem.STATE_FAILED);
			context.sendOrderedBroadcast(new Intent("com.android.obar.confirmMessage"), null);
		}
	}
}
