package com.android.obar;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.obar.bean.FriendItem;
import com.android.obar.dao.ServerDao;
import com.android.obar.dao.impl.ServerDaoImpl;
import com.android.obar.sqlite.BeFriendDaoImpl;
import com.android.obar.sqlite.BleakDaoImpl;
import com.android.obar.sqlite.FriendDaoImpl;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The friends tab (FriendsActivity). */
public class FriendsJobsTest extends ObarTestCase {

	// ------------------------------------------------------------------ jobs

	@Test
	public void iLikeList() throws Exception {
		// user() registers a member on the test server and returns its numeric id; the second
		// argument "1" later shows as 女 in the rows and "0" as 男.
		int me = user("Tom", "0", "0");
		int amy = user("Amy", "1", "1");
		int bea = user("Bea", "1", "0");
		// As used in these tests, setFriend(from, to, 1, 1) makes the first id like the second;
		// ids travel as strings, hence the + "".
		as(me).setFriend(me + "", amy + "", 1, 1);
		as(me).setFriend(me + "", bea + "", 1, 1);
		// Relations are set before logging in and opening the screen, so the first load already
		// sees them.
		logIn(me);

		// Reached through MainActivity's tab, unlike the tests that start FriendsActivity on its
		// own.
		FriendsActivity friends = friendsTab();
		ListView like = list(friends, 0);
		// Waits until the adapter holds two rows and both are laid out, because rows() reads
		// laid-out children only.
		waitForRows(like, 2);
		// rows() joins the name and sex texts with no separator, so the space before 女 comes from
		// the views' own text.
		assertEquals(Arrays.asList("Amy 女 已加对方为好友", "Bea 女 已加对方为好友"), rows(like));
	}

	@Test
	public void likesMeList() throws Exception {
		int me = user("Tom", "0", "0");
		int amy = user("Amy", "1", "1");
		as(amy).setFriend(amy + "", me + "", 1, 1);
		logIn(me);

		// Started on its own here; the tab host is not needed to show the second list.
		FriendsActivity friends = start(FriendsActivity.class, null);
		ListView belike = show(friends, 1);
		// Checks that tapping the title really flipped the ViewFlipper to the second child.
		assertEquals(1, flipper(friends).getDisplayedChild());
		waitForRows(belike, 1);
		assertEquals(Collections.singletonList("Amy 女 已被对方加为好友"), rows(belike));
	}

	@Test
	public void blacklist() throws Exception {
		int me = user("Tom", "0", "0");
		int bob = user("Bob", "0", "0");
		// A third argument of 0 with a fourth of 1 puts the other member on the blacklist, as the
		// expected row shows.
		as(me).setFriend(me + "", bob + "", 0, 1);
		logIn(me);

		FriendsActivity friends = start(FriendsActivity.class, null);
		ListView black = show(friends, 2);
		assertEquals(2, flipper(friends).getDisplayedChild());
		waitForRows(black, 1);
		assertEquals(Collections.singletonList("Bob 男 已加入黑名单"), rows(black));
	}

	@Test
	public void swipeUnlikes() throws Exception {
		int me = user("Tom", "0", "0");
		int amy = user("Amy", "1", "1");
		int bea = user("Bea", "1", "0");
		as(me).setFriend(me + "", amy + "", 1, 1);
		as(me).setFriend(me + "", bea + "", 1, 1);
		logIn(me);
		FriendsActivity friends = start(FriendsActivity.class, null);
		final ListView like = list(friends, 0);
		waitForRows(like, 2);
		// Waits for the local like table to hold both rows first, so the later check that it
		// shrinks to one cannot pass on a table that was never filled.
		waitFor("saved", () -> ids(new FriendDaoImpl(context).getFriendList()).size() == 2);

		// Swipes the first row (the first name in the list) open and taps its delete view.
		swipeAndTapBack(like, 0);
		waitFor("row gone", () -> like.getAdapter().getCount() == 1);
		assertEquals(Collections.singletonList("Bea 女 已加对方为好友"), rows(like));
		// Unliking changes both sides on the server: the like list keeps only the other member,
		// and the unliked member's likes-me list is empty.
		assertEquals(Collections.singletonList(bea + ""), ids(as(me).getLikeList()));
		assertTrue(as(amy).getBeLikeList().isEmpty());
		// The local table is written after the server call, so it is polled rather than read once.
		waitFor("table row gone", () -> ids(new FriendDaoImpl(context).getFriendList())
				.equals(Collections.singletonList(bea + "")));
	}

	@Test
	public void swipeUnblacks() throws Exception {
		int me = user("Tom", "0", "0");
		int bob = user("Bob", "0", "0");
		as(me).setFriend(me + "", bob + "", 0, 1);
		logIn(me);
		FriendsActivity friends = start(FriendsActivity.class, null);
		final ListView black = show(friends, 2);
		waitForRows(black, 1);

		swipeAndTapBack(black, 0);
		waitFor("row gone", () -> black.getAdapter().getCount() == 0);
		assertTrue(as(me).getBlackList().isEmpty());
		// Removing the row also empties the local blacklist table.
		assertTrue(new BleakDaoImpl(context).getBleakList().isEmpty());
	}

	@Test
	public void rowOpensProfile() throws Exception {
		int me = user("Tom", "0", "0");
		int amy = user("Amy", "1", "1");
		as(me).setFriend(me + "", amy + "", 1, 1);
		// The like is mutual, so the same member appears in both the I-like and the likes-me list.
		as(amy).setFriend(amy + "", me + "", 1, 1);
		logIn(me);
		FriendsActivity friends = friendsTab();
		ListView like = list(friends, 0);
		waitForRows(like, 1);

		// A raw down/up touch rather than performClick, so the list's own touch handling has to
		// classify it as a tap.
		tap(like, 0);
		Intent intent = nextStarted(friends);
		assertEquals(MemberActivity2.class.getName(), intent.getComponent().getClassName());
		assertEquals(amy + "", intent.getStringExtra("id"));
		assertEquals("Amy", intent.getStringExtra("name"));
		assertEquals("1", intent.getStringExtra("sex"));
		assertEquals("1", intent.getStringExtra("role"));
		// singlePay is "0" because the test never sets a fee, and the icon name is the id plus
		// ".jpg".
		assertEquals("0", intent.getStringExtra("singlePay"));
		assertEquals(amy + ".jpg", intent.getStringExtra("icon"));
		// Opening the profile from exactly these extras shows that they are enough for it to load;
		// 吧主资料 is the title shown for this member.
		final MemberActivity2 profile = start(MemberActivity2.class, intent);
		waitFor("profile", () -> "吧主资料".equals(text(profile.findViewById(R.id.member_title))));

		// the "likes me" rows open the profile the same way
		ListView belike = show(friends, 1);
		waitForRows(belike, 1);
		// The likes-me list is clicked through performClick on the row view, not through touch
		// events.
		belike.getChildAt(0).performClick();
		intent = nextStarted(friends);
		assertEquals(MemberActivity2.class.getName(), intent.getComponent().getClassName());
		assertEquals(amy + "", intent.getStringExtra("id"));
		assertEquals(amy + ".jpg", intent.getStringExtra("icon"));
	}

	@Test
	public void offlineListsFromTables() throws Exception {
		int me = user("Tom", "0", "0");
		int amy = user("Amy", "1", "1");
		int bea = user("Bea", "1", "0");
		int bob = user("Bob", "0", "0");
		ServerDao mine = as(me);
		mine.setFriend(me + "", amy + "", 1, 1);
		as(bea).setFriend(bea + "", me + "", 1, 1);
		mine.setFriend(me + "", bob + "", 0, 1);
		logIn(me);
		// Built through a controller so the test can pause and resume the same activity later.
		ActivityController<FriendsActivity> tab = Robolectric.buildActivity(FriendsActivity.class).setup();
		final FriendsActivity friends = tab.get();
		// Showing each list in turn loads and lays out all three, which also fills the three local
		// tables.
		waitForRows(show(friends, 0), 1);
		waitForRows(show(friends, 1), 1);
		waitForRows(show(friends, 2), 1);

		// the server changes, then the network goes: the lists stay as last shown
		mine.setFriend(me + "", amy + "", 1, 0);
		mine.setFriend(me + "", bea + "", 1, 1);
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current NetworkInfo is kept so the connection can be restored later.
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network the app sees itself offline, so the resume must load from the
		// local tables.
		shadowOf(cm).setActiveNetworkInfo(null);
		tab.pause().resume();
		// Gives any load a second to finish, so the unchanged rows below are not just a load that
		// has not run yet.
		idle(1000);
		assertEquals(Collections.singletonList("Amy 女 已加对方为好友"), rows(show(friends, 0)));
		assertEquals(Collections.singletonList("Bea 女 已被对方加为好友"), rows(show(friends, 1)));
		assertEquals(Collections.singletonList("Bob 男 已加入黑名单"), rows(show(friends, 2)));

		// back online, the server's lists show and the tables follow them
		shadowOf(cm).setActiveNetworkInfo(online);
		tab.pause().resume();
		final ListView like = show(friends, 0);
		// The reload from the server is asynchronous, so the new row is polled.
		waitFor("new like list", () -> rows(like).equals(Collections.singletonList("Bea 女 已加对方为好友")));
		waitFor("table follows", () -> ids(new FriendDaoImpl(context).getFriendList())
				.equals(Collections.singletonList(bea + "")));
		// The likes-me and blacklist tables still hold the same members, since only the like
		// relations changed.
		assertEquals(Collections.singletonList(bea + ""), ids(new BeFriendDaoImpl(context).getFriendList()));
		assertEquals(Collections.singletonList(bob + ""), ids(new BleakDaoImpl(context).getBleakList()));
	}

	@Test
	public void tablesKeepEachBackground() throws Exception {
		int me = user("Tom", "0", "0");
		int amy = user("Amy", "1", "1");
		int bea = user("Bea", "1", "0");
		int bob = user("Bob", "0", "0");
		as(me).setFriend(me + "", amy + "", 1, 1);
		as(bea).setFriend(bea + "", me + "", 1, 1);
		as(me).setFriend(me + "", bob + "", 0, 1);
		// Each member uploads a 48x36 background named bg.jpg; the asserts below show it stored
		// under the member's id.
		for (int id : new int[] { amy, bea, bob }) as(id).uploadBg(Bitmap.createBitmap(48, 36, Bitmap.Config.ARGB_8888), "bg.jpg");
		logIn(me);
		FriendsActivity friends = start(FriendsActivity.class, null);
		waitForRows(show(friends, 0), 1);
		waitForRows(show(friends, 1), 1);
		waitForRows(show(friends, 2), 1);
		// All three tables are written asynchronously, so they are polled together.
		waitFor("tables", () -> ids(new FriendDaoImpl(context).getFriendList()).equals(Collections.singletonList(amy + ""))
				&& ids(new BeFriendDaoImpl(context).getFriendList()).equals(Collections.singletonList(bea + ""))
				&& ids(new BleakDaoImpl(context).getBleakList()).equals(Collections.singletonList(bob + "")));

		// The stored background URL is "bg_" + id + ".jpg", one per member, in every table.
		assertEquals("bg_" + amy + ".jpg", new FriendDaoImpl(context).getFriendList().get(0).getBgUrl());
		assertEquals("bg_" + bea + ".jpg", new BeFriendDaoImpl(context).getFriendList().get(0).getBgUrl());
		assertEquals("bg_" + bob + ".jpg", new BleakDaoImpl(context).getBleakList().get(0).getBgUrl());
		// The like table also keeps the member's birthday as the server sent it.
		assertEquals("1990-01-01", new FriendDaoImpl(context).getFriendList().get(0).getBirthday());
	}

	@Test
	public void olderScreenKeepsServerBlacklist() throws Exception {
		int me = user("Tom", "0", "0");
		int bob = user("Bob", "0", "0");
		as(me).setFriend(me + "", bob + "", 0, 1);
		logIn(me);
		// the older friends screen (FriendActivity): its blacklist tab, online
		FriendActivity friends = start(FriendActivity.class, null);
		// Opening the blacklist tab while online makes the older screen write the server's
		// blacklist into the local table.
		friends.findViewById(R.id.friend_btn_bleak).performClick();
		waitFor("table follows the server", () -> ids(new BleakDaoImpl(context).getBleakList())
				.equals(Collections.singletonList(bob + "")));
	}

	/** The lists' flipper: a tap whose finger jitters still opens the row; a drag flips one list. */
	@Test
	public void flipperTapAndDrag() throws Exception {
		int me = user("Tom", "0", "0");
		int amy = user("Amy", "1", "1");
		as(me).setFriend(me + "", amy + "", 1, 1);
		logIn(me);
		FriendsActivity friends = start(FriendsActivity.class, null);
		ListView like = list(friends, 0);
		waitForRows(like, 1);
		ViewFlipper flipper = flipper(friends);
		// The row's vertical middle in the flipper's coordinates: list top, plus row top within
		// the list, plus half the row height.
		float y = like.getTop() + like.getChildAt(0).getTop() + like.getChildAt(0).getHeight() / 2f;

		// Down at x 20, move to 23, up at 23: a 3-pixel jitter that must still count as a tap and
		// open the profile.
		drag(flipper, y, 20, 23, 23);
		Intent intent = nextStarted(friends);
		assertEquals(MemberActivity2.class.getName(), intent.getComponent().getClassName());
		assertEquals(amy + "", intent.getStringExtra("id"));

		// a drag to the left shows the next list, a fast one as well: one list each
		float right = flipper.getWidth() - 20;
		// Moves of 20, 120 and 220 pixels to the left flip exactly one list, from 0 to 1.
		drag(flipper, y, right, right - 20, right - 120, right - 220);
		assertEquals(1, flipper.getDisplayedChild());
		// A fast drag, 150 pixels in the first move and the finger lifted where the last move
		// ended, still flips only one list, from 1 to 2.
		drag(flipper, y, right, right - 150, right - 200, right - 250, right - 250);
		assertEquals(2, flipper.getDisplayedChild());
	}

	// ------------------------------------------------------------------ helpers

	/** The friends tab as the user reaches it: the main screen, then its friends button. */
	private FriendsActivity friendsTab() throws Exception {
		// MainActivity hosts its tabs through LocalActivityManager; the tab's activity is looked
		// up under the id "friend" once the click has started it.
		MainActivity main = start(MainActivity.class, null);
		main.findViewById(R.id.main_menu_friend).performClick();
		// Lets the looper run the tab launch before the activity is looked up.
		idle(100);
		return (FriendsActivity) main.getLocalActivityManager().getActivity("friend");
	}

	/** A client for another user: the app's own ServerDaoImpl with that user's id. */
	private ServerDao as(int id) {
		// Each member gets its own SharedPreferences file, "user_" + id, so this client never
		// touches the logged-in user's preferences.
		SharedPreferences p = context.getSharedPreferences("user_" + id, 0);
		// Committed before the client is built, so the id is already stored when ServerDaoImpl
		// reads the preferences.
		p.edit().putString("id", id + "").commit();
		return new ServerDaoImpl(p);
	}

	private static ViewFlipper flipper(FriendsActivity friends) {
		return (ViewFlipper) friends.findViewById(R.id.friends_view);
	}

	/** Taps the title of list index and returns that list (shown, so laid out). */
	private static ListView show(FriendsActivity friends, int index) {
		// Indexed the same way as the flipper's children: like, likes me, blacklist.
		int[] titles = { R.id.friends_title_like, R.id.friends_title_belike, R.id.friends_title_black };
		friends.findViewById(titles[index]).performClick();
		return list(friends, index);
	}

	/** The lists in the flipper: 0 I like, 1 likes me, 2 blacklist. */
	private static ListView list(FriendsActivity friends, int index) {
		// The index must be 0 to 2; any other value makes getChildAt return null.
		return (ListView) flipper(friends).getChildAt(index);
	}

	private static void waitForRows(final ListView list, final int n) throws Exception {
		// Both counts must match: the adapter can be filled before the rows are laid out, and
		// rows() reads only laid-out children.
		waitFor(n + " rows", () -> list.getAdapter().getCount() == n && list.getChildCount() == n);
	}

	/** What each row shows: name, sex, relation. */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		// Only laid-out children are read; the short lists in these tests fit on screen.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			rows.add(text(row.findViewById(R.id.friends_like_name)) + text(row.findViewById(R.id.friends_like_sex))
					+ " " + text(row.findViewById(R.id.friends_like_relationship)));
		}
		return rows;
	}

	private static List<String> ids(List<FriendItem> items) {
		List<String> ids = new ArrayList<String>();
		// A null list counts as empty, and the ids are sorted so the order of the server or table
		// never matters.
		for (FriendItem item : items == null ? new ArrayList<FriendItem>() : items) ids.add(item.getId());
		Collections.sort(ids);
		return ids;
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/** A finger on the row's front view, lifted where it went down. */
	private static void tap(ListView list, int position) {
		// getChildAt counts from the first visible row, so the adapter position is shifted by
		// getFirstVisiblePosition.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		float y = row.getTop() + row.getHeight() / 2f;
		// x 20 is near the left edge, on the row's front view.
		touch(list, MotionEvent.ACTION_DOWN, 20, y);
		touch(list, MotionEvent.ACTION_UP, 20, y);
	}

	/** Swipes the row to the left, so its back view (delete) shows, then taps the back view. */
	private static void swipeAndTapBack(ListView list, int position) throws Exception {
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		float y = row.getTop() + row.getHeight() / 2f;
		// Starts 10 pixels inside the right edge. For a list 800 wide that is x 790.
		float right = list.getWidth() - 10;
		touch(list, MotionEvent.ACTION_DOWN, right, y);
		// Five moves of an eighth of the width each, 5/8 in all; at width 800 the finger goes 690,
		// 590, 490, 390, 290.
		for (int step = 1; step <= 5; step++) touch(list, MotionEvent.ACTION_MOVE, right - step * list.getWidth() / 8f, y);
		touch(list, MotionEvent.ACTION_UP, right - 5 * list.getWidth() / 8f, y);
		// Lets the row's open animation finish before tapping.
		idle(300);
		// A tap at the starting right-hand spot, which the back view now covers.
		touch(list, MotionEvent.ACTION_DOWN, right, y);
		touch(list, MotionEvent.ACTION_UP, right, y);
	}

	/** A finger down at the first x, moved through the others, lifted at the last. */
	private static void drag(View view, float y, float... xs) {
		for (int i = 0; i < xs.length; i++) {
			// The first x is ACTION_DOWN, the last ACTION_UP, and the rest ACTION_MOVE; with a
			// single x only a down is sent.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			long now = SystemClock.uptimeMillis();
			MotionEvent event = MotionEvent.obtain(now, now, action, xs[i], y, 0);
			view.dispatchTouchEvent(event);
			// Each event goes back to MotionEvent's pool once dispatched.
			event.recycle();
		}
	}

	/**
	 * A single event sent to the list, with its time taken fresh from uptimeMillis.
	 */
	private static void touch(ListView list, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		list.dispatchTouchEvent(event);
		event.recycle();
	}
}
