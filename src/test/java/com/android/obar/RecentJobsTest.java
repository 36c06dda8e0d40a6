/*
 * Checks the recent-conversations tab, the visitors feed, and messages that arrive while the chat
 * service runs. Tests create accounts, start MainService through ChatJobsTest.connectChat, and act
 * as other users through ChatJobsTest.Peer objects that send JSON bodies built by body. receive
 * waits until ChatDaoImpl's unread total reaches the expected number, so messages are handled one
 * after another. Peers and the service are kept in fields so that stopChat can close them after
 * every test, whether it passed or failed.
 */
package com.android.obar;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.obar.ChatJobsTest.Peer;
import com.android.obar.dao.impl.ServerDaoImpl;
import com.android.obar.sqlite.ChatDaoImpl;
import com.android.obar.tool.MessageTools;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The recent tab and messages that come in over the chat server.
 */
public class RecentJobsTest extends ObarTestCase {

	/**
	 * Every Peer made by peer is added here, so that stopChat closes it.
	 */
	private final List<Peer> peers = new ArrayList<Peer>();
	/**
	 * Set only by tests that connect the chat service; otherwise it stays null and stopChat skips
	 * it.
	 */
	private ServiceController<MainService> service;

	@After
	public void stopChat() {
		for (Peer p : peers) p.close();
		// Destroying the service after the peers are closed ends the connection for the next test.
		if (service != null) service.destroy();
	}

	@Test
	public void recentListShowsConversationsWithUnreadCounts_badgeFollows() throws Exception {
		int me = user("Me", "1", "1");
		int anna = user("Anna", "0", "0");
		int bob = user("Bob", "0", "0");
		logIn(me);
		service = ChatJobsTest.connectChat(context);
		Peer a = peer(anna);
		// Two messages from one sender and one from another; the unread totals after each are 1, 2
		// and 3.
		receive(a, body(anna, me, "Anna", "hi"), 1);
		receive(a, body(anna, me, "Anna", "are you there?"), 2);
		receive(peer(bob), body(bob, me, "Bob", "hello"), 3);

		// not in a chat with them: the service's receiver puts each conversation in the status bar
		NotificationManager notes = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is filed under the sender's account id, and its title is the sender's
		// name.
		assertEquals("Anna", shadowOf(shadowOf(notes).getNotification(anna)).getContentTitle());

		MainActivity main = start(MainActivity.class, null);
		final TextView badge = (TextView) main.findViewById(R.id.main_menu_recent_num);
		// The badge shows the total unread count across conversations, 2 + 1 = 3.
		waitFor("badge 3", () -> "3".equals(badge.getText().toString()) && badge.getVisibility() == View.VISIBLE);
		main.findViewById(R.id.main_menu_recent).performClick();
		RecentActivity recent = (RecentActivity) main.getLocalActivityManager().getCurrentActivity();
		final ListView list = (ListView) recent.findViewById(R.id.recent_list);
		waitFor("two conversations", () -> list.getAdapter().getCount() == 2);
		// Each conversation is one row, with its last message and its own unread count.
		assertEquals("1", unread(list, "Bob", "hello"));
		assertEquals("2", unread(list, "Anna", "are you there?"));

		// one more comes in while the list is shown: list and badge follow
		peer(bob).send(me, body(bob, me, "Bob", "still there?"));
		// One more message raises the total to 4 and that row's count from 1 to 2.
		waitFor("badge 4", () -> "4".equals(badge.getText().toString()));
		waitFor("Bob's row", () -> "2".equals(unread(list, "Bob", "still there?")));
	}

	@Test
	public void visitorsFeedListsWhoCameToSee() throws Exception {
		int me = user("Me", "1", "1");
		int visitor = user("Visitor", "0", "0");
		logIn(visitor);
		// the visitor's app records the visit to my profile (MainIntenServices)
		new ServerDaoImpl(prefs).setBeHaver(String.valueOf(me), "1");
		// The test switches to the profile owner before opening the feed.
		logIn(me);
		RecentActivity recent = start(RecentActivity.class, recentTab());
		// Tapping this title shows the feed list and hides the conversation list.
		recent.findViewById(R.id.recent_title_tome).performClick();
		final ListView feed = (ListView) recent.findViewById(R.id.recent_feed_list);
		assertEquals(View.VISIBLE, feed.getVisibility());
		assertEquals(View.GONE, recent.findViewById(R.id.recent_list).getVisibility());
		waitFor("one visitor", () -> feed.getAdapter().getCount() == 1);
		// Lets the list lay out its rows before getChildAt is used.
		idle(100);
		View row = feed.getChildAt(0);
		assertEquals("Visitor", text(row, R.id.recent_feed_item_name));
		// The row shows one visit from the visitor.
		assertEquals("看过你 1次", text(row, R.id.recent_feed_item_content));
	}

	@Test
	public void recentRowOpensTheChatWithItsFee() throws Exception {
		int me = user("Guest", "0", "0");
		int host = user("Host", "1", "1");
		// The host's per-message fee is set to 20 on the server.
		server.setProfile(host, "singlePay", "20");
		logIn(me);
		// an earlier greeting, sent from the host's encounter card with the fee it shows (OuyuFragment)
		assertTrue(MessageTools.sendMessage(context, 0, String.valueOf(me), String.valueOf(host), "Host", "hi", 2, "20"));

		RecentActivity recent = start(RecentActivity.class, recentTab());
		final ListView list = (ListView) recent.findViewById(R.id.recent_list);
		waitFor("the conversation", () -> list.getAdapter().getCount() == 1);
		// An empty string means the row's unread count is hidden, since the conversation holds
		// only a message the user sent.
		assertEquals("", unread(list, "Host", "hi"));
		// A real down-and-up touch on the row, not performItemClick.
		tap(list, 0);
		Intent opened = shadowOf(recent).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(String.valueOf(host), opened.getStringExtra("friendId"));
		ChatActivity chat = start(ChatActivity.class, opened);
		assertEquals("Host", ((TextView) chat.findViewById(R.id.activitychat_top_title)).getText().toString());
		// The chat screen's note contains the fee of 20 that the recent row passed along.
		assertEquals("每条消息收取\t20\t金币,别问为什么,任性!",
				((TextView) chat.findViewById(R.id.chat_note)).getText().toString());
	}

	@Test
	public void hostWithoutAFeeIsWarnedOnce() throws Exception {
		int me = user("Host", "1", "1");
		int guest = user("Guest", "0", "0");
		logIn(me);
		ChatActivity chat = start(ChatActivity.class, chatWith(guest, "Guest"));
		// With a fee of "0" in the intent, the note shows 0.
		assertEquals("每条消息收取对方\t0\t金币.", ((TextView) chat.findViewById(R.id.chat_note)).getText().toString());
		// The first chat opened without a fee also shows a warning dialog.
		assertEquals("系统检测到您的每条消息消费为0，如果不是您亲自设置，请联系示例应用客户服务中心",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_toast_text)).getText().toString());
		chat.finish();
		int shown = ShadowDialog.getShownDialogs().size();
		start(ChatActivity.class, chatWith(guest, "Guest"));
		// Opening the same chat again shows no further dialog, so the warning appears once.
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void messageArrivesInTheOpenChat() throws Exception {
		int me = user("Me", "1", "1");
		int anna = user("Anna", "0", "0");
		logIn(me);
		service = ChatJobsTest.connectChat(context);
		ChatActivity chat = start(ChatActivity.class, chatWith(anna, "Anna"));
		final ListView list = (ListView) chat.findViewById(R.id.activitychat_list);
		peer(anna).send(me, body(anna, me, "Anna", "hello there"));
		// The list reaches two rows, and the incoming message is the second.
		waitFor("the message in the chat", () -> list.getAdapter().getCount() == 2);
		idle(100);
		// Lets the list lay out its rows before the second row is read.
		View row = list.getChildAt(1);
		assertTrue(row.findViewById(R.id.activitychat_friend_body) != null);
		assertEquals("hello there", ((TextView) ((ViewGroup) row.findViewById(R.id.activitychat_friend_body))
				.getChildAt(0)).getText().toString());
		// the open chat takes the message: it stays read and no notification goes up
		assertEquals(0, new ChatDaoImpl(context).unreadAll(prefs));
		NotificationManager notes = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(notes).size());
	}

	// ------------------------------------------------------------------ helpers

	/** The intent MainActivity gives its recent tab. */
	private Intent recentTab() {
		// The extra MainActivity puts on the recent tab's intent.
		return new Intent(context, RecentActivity.class).putExtra("isChat", true);
	}

	/** What a recent row hands the chat screen, for a partner without a fee. */
	private Intent chatWith(int friendId, String name) {
		// The fee extra is "0", which gives the no-fee note and warning.
		return new Intent(context, ChatActivity.class).putExtra("friendId", String.valueOf(friendId))
				.putExtra("friendIcon", friendId + ".jpg").putExtra("friendName", name)
				.putExtra("friendSex", "0").putExtra("singlePay", "0");
	}

	/** A user's tap on a list row (down and up on its middle). */
	private static void tap(ListView list, int position) throws Exception {
		// Lets the list lay out its rows before a row is located.
		idle(100);
		View row = list.getChildAt(position);
		float x = row.getLeft() + row.getWidth() / 2f;
		float y = row.getTop() + row.getHeight() / 2f;
		// Down at time 0 and up at 50 ms, well inside the long-press timeout, so the list treats
		// it as a tap.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
		idle(100);
	}

	/**
	 * The other user sends one message; waits until the app has stored it (unread count) and
	 * handled its broadcast, as one message after another.
	 */
	private void receive(Peer from, JSONObject body, final int unreadAfter) throws Exception {
		// The receiver is read from the body, so body's toId decides who gets the message.
		from.send(Integer.parseInt(body.getString("toId")), body);
		final ChatDaoImpl dao = new ChatDaoImpl(context);
		// The unread total is the sign that the message was stored; the caller passes the running
		// total.
		waitFor("message stored", () -> dao.unreadAll(prefs) == unreadAfter);
		// Lets the broadcasts for the stored message run before the next message or check.
		idle(100);
	}

	private Peer peer(int id) throws Exception {
		Peer p = new Peer(id);
		peers.add(p);
		return p;
	}

	/** A text message as the other user's client writes it. */
	static JSONObject body(int from, int to, String name, String text) throws Exception {
		JSONObject body = new JSONObject();
		// The sender id plus nanoTime makes every message id distinct.
		body.put("id", from + "-" + System.nanoTime());
		body.put("fromId", String.valueOf(from));
		body.put("toId", String.valueOf(to));
		// Type 0 is the kind these tests send as text.
		body.put("type", 0);
		body.put("content", text);
		body.put("senderName", name);
		body.put("addTime", "2024-05-01 10:00:00");
		return body;
	}

	/**
	 * The unread count shown on the row with this name and last message ("" when hidden; null
	 * when no row shows them).
	 */
	private static String unread(ListView list, String name, String content) throws Exception {
		// Lets the list lay out first, then scans only its laid-out rows. A row matches only when
		// both the name and the last message agree.
		idle(100);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (name.equals(text(row, R.id.recent_item_name)) && content.equals(text(row, R.id.recent_item_content))) {
				View count = row.findViewById(R.id.recent_item_unread);
				return count.getVisibility() == View.VISIBLE ? text(row, R.id.recent_item_unread) : "";
			}
		}
		return null;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
