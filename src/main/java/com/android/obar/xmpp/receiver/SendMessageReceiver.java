/*
 * Queues each send-message broadcast on one background thread. A paid message with content is
 * first submitted to ServerDaoImpl.sendMessage, and a refusal marks it failed without sending.
 * send builds a JSON body that accepts either set of extra names and sends it as a chat packet
 * when the connection is authenticated. It stores success or failure and always ends with the
 * ordered confirm-message broadcast.
 */
package com.android.obar.xmpp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.android.obar.MainService;
import com.android.obar.bean.ChatItem;
import com.android.obar.dao.impl.ServerDaoImpl;
import com.android.obar.sqlite.ChatDao;
import com.android.obar.sqlite.ChatDaoImpl;
import com.android.obar.tool.EmojiTool;
import com.android.obar.util.MyLog;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 发送聊天消息(com.android.obar.sendMessage): 付费消息(singlePay > 0)先由服务器扣费, 再通过聊天连接发给对方, 更新消息状态,
 * 再发出 com.android.obar.confirmMessage.
 * 发送方用两种附加数据名: chat_id, to_id, time, mime_ype, from_id, file_size; 或 chatId, friendId, addTime,
 * senderId, fileSize, fileName, senderName, senderIcon (ChatAdapter2)
 */
public class SendMessageReceiver extends BroadcastReceiver {
	private static final String TAG = "SendMessageReceiver";
	private MainService mainService;
	/**
	 * One worker thread keeps network and database work off the receiver thread and sends messages
	 * in the order they arrived.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	public SendMessageReceiver(MainService mainService) {
		this.mainService = mainService;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// 按收到的顺序在一个线程里发送; 付费消息先由服务器扣费, 扣费被拒则标记失败, 不发送
		executor.execute(new Runnable() {
			@Override
			public void run() {
				SharedPreferences sharedPrefs = context.getSharedPreferences("SHARE_PREFERENCES", Context.MODE_PRIVATE);
				// Free messages and messages without content skip the server charge. Those without
				// content still reach send, which only broadcasts.
				if (intent.getIntExtra("singlePay", 0) <= 0 || intent.getStringExtra("content") == null
						|| new ServerDaoImpl(sharedPrefs).sendMessage(getExtra(intent, "to_id", "friendId", null), 0)) {
					send(context, intent);
				} else {
					new ChatDaoImpl(context).confirm(getExtra(intent, "chat_id", "chatId", null), ChatItem.STATE_FAILED);
					context.sendOrderedBroadcast(new Intent("com.android.obar.confirmMessage"), null);
				}
			}
		});
	}

	private void send(Context context, Intent intent) {
		SharedPreferences sharedPrefs = context.getSharedPreferences("SHARE_PREFERENCES", Context.MODE_PRIVATE);
		ChatDao chatDao = new ChatDaoImpl(context);
		String chatId = getExtra(intent, "chat_id", "chatId", null);
		final String toId = getExtra(intent, "to_id", "friendId", null);
		// If neither sender extra is present, the logged-in user id is used.
		String fromId = getExtra(intent, "from_id", "senderId", sharedPrefs.getString("id", ""));
		final int type = intent.getIntExtra("mime_ype", ChatItem.TYPE_MESSAGE);
		String content = intent.getStringExtra("content");
		String fileName = intent.getStringExtra("fileName");
		String senderName = intent.getStringExtra("senderName");
		String senderIcon = intent.getStringExtra("senderIcon");
		if (content == null) {
			// 没有内容不发送, 只刷新列表
			context.sendOrderedBroadcast(new Intent("com.android.obar.confirmMessage"), null);
			return;
		}
		// Only plain text is converted to the other emoji format. File and voice content is sent
		// unchanged.
		if (type == ChatItem.TYPE_MESSAGE && content != null) {
			content = EmojiTool.android2Ios(content);
		}
		try {
			JSONObject body = new JSONObject();
			body.put("id", chatId);
			body.put("fromId", fromId);
			body.put("toId", toId);
			body.put("type", type);
			body.put("content", content);
			body.put("fileName", fileName == null ? "" : fileName);
			// file_size wins over fileSize, and the default is 0.
			body.put("fileSize", intent.getIntExtra("file_size", intent.getIntExtra("fileSize", 0)));
			body.put("senderName", senderName == null ? sharedPrefs.getString("name", "") : senderName);
			// With no icon given, the sender id plus .jpg is used, so sender 42 gives 42.jpg.
			body.put("senderIcon", senderIcon == null ? fromId + ".jpg" : senderIcon);
			// If neither time extra is present, the value is null, and JSONObject.put with null
			// leaves the key out of the body.
			body.put("addTime", getExtra(intent, "time", "addTime", null));
			body.put("singlePay", intent.getIntExtra("singlePay", 0));

			XMPPConnection connection = mainService.getXmppManager().getConnection();
			// A message sent while not logged in is marked failed at once and is not retried here.
			if (connection.isAuthenticated()) {
				Message message = new Message(toId + "@chat.messaging.example", Message.Type.chat);
				// 消息Id用聊天Id, 服务器退回时ErrorPacketListener据此标记失败
				message.setPacketID(chatId);
				message.setBody(body.toString());
				connection.sendPacket(message);
				// Success is stored as soon as the packet is handed to the connection. A later
				// bounce is turned back into failure by ErrorPacketListener.
				chatDao.confirm(chatId, ChatItem.STATE_SUCCESS);
				// The push runs on its own thread so the single send thread can move on to the
				// next message.
				new Thread() {
					@Override
					public void run() {
						// 推送通知给对方
						mainService.sendNotification(EmojiTool.android2Ios("发送来了" + getKind(type)), toId);
					}
				}.start();
			} else {
				MyLog.d(TAG, "not authenticated, message " + chatId + " failed");
				chatDao.confirm(chatId, ChatItem.STATE_FAILED);
			}
		} catch (Exception e) {
			MyLog.e(TAG, e.getMessage(), e);
			chatDao.confirm(chatId, ChatItem.STATE_FAILED);
		}
		// Reached on success and on failure, so every send produces exactly one confirm broadcast.
		context.sendOrderedBroadcast(new Intent("com.android.obar.confirmMessage"), null);
	}

	/**
	 * Looks up the first name, then the alternative name, then falls back to the default.
	 */
	private String getExtra(Intent intent, String name, String otherName, String defaultValue) {
		String value = intent.getStringExtra(name);
		if (value == null) {
			value = intent.getStringExtra(otherName);
		}
		return value == null ? defaultValue : value;
	}

	/**
	 * Chooses the label used in the push text. Voice and image have their own labels, and every
	 * other type gets the general message label.
	 */
	private String getKind(int type) {
		switch (type) {
		case ChatItem.TYPE_RECORD:
			return "一条语音信息";
		case ChatItem.TYPE_IMAGE:
			return "一张照片";
		default:
			return "一条信息";
		}
	}
}
