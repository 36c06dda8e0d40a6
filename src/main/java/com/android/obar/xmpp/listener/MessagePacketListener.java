/*
 * Stores incoming chat messages whose body is JSON. Each field is read from the body first and
 * falls back to the XMPP addresses or to defaults. The message is saved with the current user as
 * fromId and the friend as toId and sender, and then an ordered broadcast carrying friendId is
 * sent.
 */
package com.android.obar.xmpp.listener;

import android.content.Context;
import android.content.Intent;

import com.android.obar.bean.ChatItem;
import com.android.obar.sqlite.ChatDao;
import com.android.obar.sqlite.ChatDaoImpl;
import com.android.obar.tool.TimeTool;
import com.android.obar.util.MyLog;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONObject;

/**
 * 聊天消息监听器: 收到的消息存入数据库, 再发出有序广播 com.android.obar.receiveMessage (friendId)
 */
public class MessagePacketListener implements PacketListener {
	private static final String TAG = "MessagePacketListener";
	private Context context;
	private ChatDao chatDao;

	public MessagePacketListener(Context context) {
		this.context = context;
		this.chatDao = new ChatDaoImpl(context);
	}

	@Override
	public void processPacket(Packet packet) {
		Message message = (Message) packet;
		// 只处理聊天消息, 出错退回的消息由ErrorPacketListener处理
		if (message.getType() != Message.Type.chat || message.getBody() == null) {
			return;
		}
		try {
			// A body that is not JSON, or a database error, is logged, and the message is dropped
			// without a broadcast.
			JSONObject json = new JSONObject(message.getBody());
			// 发送人取自消息内容, 服务器转发的消息来自它自己的帐号
			String friendId = json.optString("fromId", StringUtils.parseName(message.getFrom()));
			String userId = json.optString("toId", StringUtils.parseName(message.getTo()));

			ChatItem item = new ChatItem();
			// Missing fields get defaults: a freshly generated key as ID, the current time, empty
			// content, the plain message type, and zero file size and pay.
			item.setId(json.optString("id", TimeTool.getOnlyKeyStr()));
			item.setAddTime(json.optString("addTime", TimeTool.getCurrentShortTime()));
			item.setmContent(json.optString("content", ""));
			item.setmType(json.optInt("type", ChatItem.TYPE_MESSAGE));
			// Incoming messages are always stored as succeeded.
			item.setmState(ChatItem.STATE_SUCCESS);
			// 会话按(自己, 好友)保存, 发送人是好友
			item.setFromId(userId);
			item.setToId(friendId);
			item.setSenderId(friendId);
			item.setFile_size(json.optInt("fileSize", 0));
			item.setFriendName(json.optString("senderName", ""));
			item.setSinglePay(json.optInt("singlePay", 0));
			chatDao.receive(item);

			Intent intent = new Intent("com.android.obar.receiveMessage");
			intent.putExtra("friendId", friendId);
			context.sendOrderedBroadcast(intent, null);
		} catch (Exception e) {
			MyLog.e(TAG, e.getMessage(), e);
		}
	}
}
