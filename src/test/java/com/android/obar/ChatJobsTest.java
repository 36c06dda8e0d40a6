package com.android.obar;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.obar.tool.EmojiTool;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Issue 15, chat jobs (E4 to E16): the live chat screen (ChatActivity) sends over HTTP, the
 * backend hands each message to the chat server, and the other user reads it there with a plain
 * Smack client.
 */
public class ChatJobsTest extends ObarTestCase {

	private final List<Peer> peers = new ArrayList<Peer>();

	@After
	public void closePeers() {
		for (Peer p : peers) p.close();
	}

	@Test
	public void textAndEmojiReachTheOtherUser_emptyBoxIsRefused() throws Exception {
		int me = user("Guest", "0", "0");
		int host = user("Host", "1", "1");
		Peer other = peer(host);
		logIn(me);
		ChatActivity chat = openChat(host, "Host", "0");

		click(chat, R.id.activitychat_buttom_send);
		assertEquals("输入不能为空!", ShadowToast.getTextOfLatestToast());

		type(chat, "你好");
		click(chat, R.id.activitychat_buttom_emoji);
		idle(100);
		GridView emoji = (GridView) chat.findViewById(R.id.emoji_grid);
		String picked = (String) emoji.getAdapter().getItem(0);
		emoji.performItemClick(null, 0, 0);
		assertEquals("你好" + picked, editor(chat).getText().toString());
		click(chat, R.id.activitychat_buttom_send);

		JSONObject got = other.next();
		assertEquals(String.valueOf(me), got.getString("fromId"));
		assertEquals("你好" + EmojiTool.android2Ios(picked), got.getString("content"));
		final ListView list = (ListView) chat.findViewById(R.id.activitychat_list);
		waitFor("own row", () -> list.getAdapter().getCount() == 2);
	}

	// ------------------------------------------------------------------ helpers

	private ChatActivity openChat(int friendId, String name, String singlePay) {
		// the extras a recent row (RecentActivity) hands to the chat screen
		Intent intent = new Intent(context, ChatActivity.class);
		intent.putExtra("friendId", String.valueOf(friendId));
		intent.putExtra("friendIcon", friendId + ".jpg");
		intent.putExtra("friendName", name);
		intent.putExtra("friendSex", "1");
		intent.putExtra("singlePay", singlePay);
		return start(ChatActivity.class, intent);
	}

	private static EditText editor(Activity a) {
		return (EditText) a.findViewById(R.id.activitychat_buttom_editor);
	}

	/** Typing leaves the cursor at the end of the text. */
	private static void type(Activity a, String text) {
		editor(a).setText(text);
		editor(a).setSelection(text.length());
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private Peer peer(int id) throws Exception {
		Peer p = new Peer(id);
		peers.add(p);
		return p;
	}

	/** The other user's chat client: Smack 3 with the app's own settings (no TLS, no SASL). */
	static class Peer {
		final XMPPConnection conn;
		final PacketCollector inbox;

		Peer(int id) throws Exception {
			ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222,
					"chat.messaging.example");
			config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
			config.setSASLAuthenticationEnabled(false);
			config.setReconnectionAllowed(false);
			conn = new XMPPConnection(config);
			conn.connect();
			inbox = conn.createPacketCollector(new PacketTypeFilter(Message.class));
			conn.login(String.valueOf(id), md5(PASSWORD));
		}

		/** The body of the next chat message that reaches this user. */
		JSONObject next() throws Exception {
			final Message[] got = new Message[1];
			waitFor("a chat message for the other user", () -> {
				Message m = (Message) inbox.pollResult();
				if (m != null && m.getBody() != null) got[0] = m;
				return got[0] != null;
			});
			return new JSONObject(got[0].getBody());
		}

		void send(int toId, JSONObject body) {
			Message m = new Message(toId + "@chat.messaging.example", Message.Type.chat);
			m.setBody(body.toString());
			conn.sendPacket(m);
		}

		void close() {
			if (conn.isConnected()) conn.disconnect();
		}
	}
}
