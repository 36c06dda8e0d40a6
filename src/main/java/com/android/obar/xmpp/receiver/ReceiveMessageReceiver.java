/*
 * Handles the ordered receive-message broadcast. Each alert is switched on or off by default
 * preferences, read independently. The notification text comes from the recent-conversation entry
 * for the sending friend. The ring is skipped in the night window when night mute is on, and the
 * vibration is fixed at 300 ms.
 */
package com.android.obar.xmpp.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.android.obar.ChatActivity;
import com.android.obar.R;
import com.android.obar.bean.ChatItem;
import com.android.obar.bean.RecentItem;
import com.android.obar.sqlite.ChatDaoImpl;
import com.android.obar.tool.EmojiTool;
import com.android.obar.util.MediaVoice;
import com.android.obar.util.MyLog;

import java.util.Calendar;
import java.util.List;

/**
 * 没有打开的聊天窗口接收的新消息(com.android.obar.receiveMessage): 通知栏提示, 按设置响铃(夜间免打扰时不响)和震动.
 * 通知Id为好友Id, 打开ChatActivity时取消
 */
public class ReceiveMessageReceiver extends BroadcastReceiver {
	private static final String TAG = "ReceiveMessageReceiver";
	/** 夜间免打扰的时段: 22点到次日8点 */
	private static final int NIGHT_START_HOUR = 22;
	private static final int NIGHT_END_HOUR = 8;
	private static final long VIBRATE_MILLIS = 300;

	@Override
	public void onReceive(Context context, Intent intent) {
		String friendId = intent.getStringExtra("friendId");
		MyLog.d(TAG, "receive message from " + friendId);
		// 提示设置(AlertActivity)保存在默认配置中
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// The default preferences hold the alert switches, while this named file holds the
		// logged-in user's id that is used to look up recent conversations.
		SharedPreferences sharedPrefs = context.getSharedPreferences("SHARE_PREFERENCES", Context.MODE_PRIVATE);
		try {
			if (settings.getBoolean("SETTINGS_MESSAGE_NOTICE_ENABLED", true)) {
				// The notification shows the latest stored message of that conversation. If the
				// friend has no recent entry, no notification appears, but the ring and vibration
				// still run.
				List<RecentItem> recentList = new ChatDaoImpl(context).recent(sharedPrefs.getString("id", ""));
				for (RecentItem item : recentList) {
					if (item.getUserId().equals(friendId)) {
						showNotification(context, item);
						break;
					}
				}
			}
			// The ring and vibration default to on, and night mute defaults to off.
			if (settings.getBoolean("SETTINGS_VOICE_NOTICE_ENABLED", true)
					&& !(settings.getBoolean("SETTINGS_NIGHT_MUTE_ENABLED", false) && isNight())) {
				MediaVoice.getInstance().playRing(context, R.raw.msg);
			}
			if (settings.getBoolean("SETTINGS_VIBRATE_NOTICE_ENABLED", true)) {
				((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VIBRATE_MILLIS);
			}
		} catch (Exception e) {
			MyLog.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * The window crosses midnight, so the two bounds are joined with OR. For example, hours 23 and
	 * 7 count as night, while 8 and 21 do not.
	 */
	private static boolean isNight() {
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		return hour >= NIGHT_START_HOUR || hour < NIGHT_END_HOUR;
	}

	/**
	 * 通知栏显示最近会话, 点击打开与该好友的聊天
	 */
	@SuppressWarnings("deprecation")
	private void showNotification(Context context, RecentItem item) {
		// The friend id must be numeric. It serves as both the notification id and the
		// PendingIntent request code, so each friend has one notification that FLAG_UPDATE_CURRENT
		// refreshes with new extras.
		int notificationId = Integer.parseInt(item.getUserId());
		Intent chatIntent = new Intent(context, ChatActivity.class);
		chatIntent.putExtra("friendId", item.getUserId());
		chatIntent.putExtra("friendIcon", item.getUserIcon());
		chatIntent.putExtra("friendName", item.getFriendName());
		chatIntent.putExtra("friendSex", item.getSex());
		// singlePay is passed as a String.
		chatIntent.putExtra("singlePay", item.getSinglePay() + "");
		chatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, chatIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		String content;
		// Voice and image messages are shown as fixed labels. Other messages show their content
		// after emoji conversion.
		switch (item.getMini_type()) {
		case ChatItem.TYPE_RECORD:
			content = "一条语音信息";
			break;
		case ChatItem.TYPE_IMAGE:
			content = "一张照片";
			break;
		default:
			content = item.getmContent() == null ? "" : EmojiTool.ios2Android(item.getmContent());
			break;
		}
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setTicker(item.getFriendName() + ": " + content)
				.setContentTitle(item.getFriendName())
				.setContentText(content)
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.getNotification();
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(notificationId, notification);
	}
}
