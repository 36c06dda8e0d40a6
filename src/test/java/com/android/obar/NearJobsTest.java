/*
 * Robolectric tests that drive the near tab, MeetingActivity and the older NearActivity, with
 * touch events, clicks and a broadcast, then check views, dialogs, started intents and data
 * recorded by the backend replacement. Every test first creates its users through user() or
 * host(), then logs in where needed, then starts the screen, because the screen reads the login as
 * it starts. The tests wait for background work in two ways: by polling the main looper with
 * frames() inside waitFor, and by watching the completed-task count of a fragment's
 * ThreadPoolExecutor. The hostsMade counter, raised only by host(), lets ensureHosts and the
 * like-list test top up hosts to a page threshold without making extra ones.
 */
package com.android.obar;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.obar.bean.Photo;
import com.android.obar.bean.RecentItem;
import com.android.obar.cons.Constants;
import com.android.obar.dao.impl.ServerDaoImpl;
import com.android.obar.sqlite.ChatDaoImpl;
import com.android.obar.util.Utils;
import com.android.obar.view.FilterDialog;
import com.android.obar.view.ReCommendDialog;
import com.android.obar.wheelView.TosGallery;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Near tab (MeetingActivity, its side menu and seven fragments): encounter cards, the lists,
 * the style filter, the search and the menu header, against the backend replacement.
 */
public class NearJobsTest extends ObarTestCase {

	/** Hosts made by this class: the lists page by 20, so at least 21 make a second page. */
	private int hostsMade;

	/** The other role's cards, the next page when two are left, and the restart at the end. */
	@Test
	public void encounterCardsPageAndStartAgain() throws Exception {
		// Two users get "0" as the third argument and 22 hosts get "1", so the cards fill one page
		// of 20 and leave 2 for a second page, which the swipes below must reach.
		int me = user("Gina", "1", "0");
		int guest = user("Gabi", "1", "0");
		List<Integer> hosts = new ArrayList<Integer>();
		for (int i = 0; i < 22; i++) {
			hosts.add(host("Card" + i, "1"));
		}
		logIn(me);
		final MeetingActivity near = start(MeetingActivity.class, null);
		final ViewGroup cards = (ViewGroup) near.findViewById(R.id.ouyu_body);
		// Exactly 20 children means the first page has arrived and the second has not been asked
		// for yet.
		waitFor("the first page of cards", new Callable<Boolean>() {
			public Boolean call() {
				return cards.getChildCount() == 20;
			}
		});
		// the top card's name is the header
		int top = Integer.parseInt((String) top(cards).getTag());
		// Each card's tag is the member id as a string, and indexOf maps it back to the loop index
		// in its name; for example, the id made at index 5 must read "Card5".
		assertEquals("Card" + hosts.indexOf(top), text(near, R.id.activity_meeting_username));

		// The set holds the string tags of every card that reached the top, so a card shown twice
		// counts once and only a missing host can fail the check below.
		Set<Object> seen = new HashSet<Object>();
		// 18 left swipes take 20 cards down to 2. The 18th swipe waits inside swipe() for either
		// the next page or the failure dialog, so the next assertion tells the two apart.
		for (int i = 0; i < 18; i++) {
			seen.add(top(cards).getTag());
			swipe(cards, -1);
		}
		assertTrue("the next page came below the last two cards", cards.getChildCount() > 2);
		// This loop stops with one card left and never records that card itself, so the line after
		// the loop adds it.
		while (cards.getChildCount() > 1) {
			seen.add(top(cards).getTag());
			swipe(cards, -1);
		}
		seen.add(top(cards).getTag());
		// The set holds strings, so each int id is turned into a string before the lookup.
		for (int id : hosts) {
			assertTrue("card of " + id, seen.contains(String.valueOf(id)));
		}
		assertFalse("no card of my own role", seen.contains(String.valueOf(guest)));

		// the last card can't be dragged: the app offers to start again from the first page
		swipe(cards, -1);
		// The restart question is the latest dialog because the failed drag on the last card is
		// the only thing that opens one here.
		Dialog restart = ShadowDialog.getLatestDialog();
		assertEquals("没有更多偶遇了,是否重看一遍", dialogText(restart, R.id.dialog_alert_text));
		restart.findViewById(R.id.dialog_alert_ensure).performClick();
		// 21 children means the undraggable last card is still there with a fresh first page of 20
		// added to it.
		waitFor("page 1 again", new Callable<Boolean>() {
			public Boolean call() {
				return cards.getChildCount() == 21;
			}
		});
	}

	/** A right swipe sends the greeting through the chat pipeline; it shows in the recent list. */
	@Test
	public void rightSwipeGreets() throws Exception {
		// The user id and host id are final because the polling callables below read them.
		final int me = user("Gabe", "0", "0");
		final int host = host("Hanna", "1");
		logIn(me);
		MeetingActivity near = start(MeetingActivity.class, null);
		// cardsUpTo swipes other cards away to the left, so only the host's card is on top when
		// the right swipe comes.
		final ViewGroup cards = cardsUpTo(near, host);
		swipe(cards, 1);
		// The delivery runs off the main thread, so this polls until exactly one chat body is
		// recorded for the host. A second body, for example from a repeated send, would also fail
		// the wait.
		waitFor("the greeting delivered", new Callable<Boolean>() {
			public Boolean call() {
				return server.chatBodies(host).size() == 1;
			}
		});
		// The body is JSON. The sender id is compared as a string, and message type 0 is checked
		// along with the fixed greeting text.
		JSONObject body = new JSONObject(server.chatBodies(host).get(0));
		assertEquals("Hi~我宣你，你造嘛~", body.getString("content"));
		assertEquals(String.valueOf(me), body.getString("fromId"));
		assertEquals(0, body.getInt("type"));
		final ChatDaoImpl chats = new ChatDaoImpl(context);
		// The recent list is read back through ChatDaoImpl on the test context. It must hold
		// exactly one row, keyed by the host's id, which shows that the greeting reached the local
		// chat store as well as the server.
		waitFor("the recent list row", new Callable<Boolean>() {
			public Boolean call() {
				List<RecentItem> recent = chats.recent(String.valueOf(me));
				return recent.size() == 1 && recent.get(0).getUserId().equals(String.valueOf(host));
			}
		});
		RecentItem row = chats.recent(String.valueOf(me)).get(0);
		assertEquals("Hanna", row.getFriendName());
		assertEquals("Hi~我宣你，你造嘛~", row.getmContent());
	}

	/** A tap on a card opens that member. */
	@Test
	public void tapCardOpensMember() throws Exception {
		int me = user("Hugo", "0", "1");
		int guest = user("Gwen", "1", "0");
		logIn(me);
		MeetingActivity near = start(MeetingActivity.class, null);
		ViewGroup cards = cardsUpTo(near, guest);
		// DOWN and UP at the same point 100 ms apart with no MOVE make a tap rather than a drag,
		// so the card stays and the member screen opens.
		long t = SystemClock.uptimeMillis();
		cards.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
		cards.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 200, 0));
		// The member's extras must carry her sex "1" and role "0", which are the second and third
		// arguments she was created with.
		assertMember(nextStarted(near), guest, "Gwen", "1", "0");
	}

	/** A short drag puts the card back; a tap at a fraction of a pixel opens the member; a tall photo is cut from its middle. */
	@Test
	public void encounterCardShortDragTapAndTallPhoto() throws Exception {
		int me = user("Hector", "0", "1");
		// a card below hers: the last card can't be dragged
		user("Gwyn", "1", "0");
		int guest = user("Greta", "1", "0");
		// a portrait photo, narrower than the screen: a red band on top, blue below it
		Bitmap tall = Bitmap.createBitmap(100, 300, Bitmap.Config.ARGB_8888);
		tall.eraseColor(Color.BLUE);
		Paint red = new Paint();
		red.setColor(Color.RED);
		new Canvas(tall).drawRect(0, 0, 100, 60, red);
		// The preferences file named after her id holds her id, so the ServerDaoImpl built on it
		// uploads the icon as her; 0 is the result the upload must return.
		SharedPreferences hers = context.getSharedPreferences("user_" + guest, 0);
		hers.edit().putString("id", String.valueOf(guest)).commit();
		assertEquals(0, new ServerDaoImpl(hers).uploadIcon(tall, guest + ".jpg"));
		logIn(me);
		MeetingActivity near = start(MeetingActivity.class, null);
		final ViewGroup cards = cardsUpTo(near, guest);
		final ImageView photo = (ImageView) ((ViewGroup) top(cards)).getChildAt(0);
		// screenSize is read as width at index 0 and height at index 1, matching how the values
		// are used below.
		final int[] screen = Utils.screenSize(near);
		// The wait lasts until the card holds a bitmap scaled to the full screen height, so the
		// pixel test below never reads the unscaled photo or a placeholder.
		waitFor("the photo", () -> photo.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) photo.getDrawable()).getBitmap().getHeight() == screen[1]);
		// The sample is taken at the horizontal centre, two pixels below the top edge. Blue above
		// 150 with red below 100 means the visible band came from the photo's middle, not from its
		// red top.
		int px = ((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(screen[0] / 2, 2);
		assertTrue("the top of the card is from the middle of the photo", Color.blue(px) > 150 && Color.red(px) < 100);

		long t = SystemClock.uptimeMillis();
		cards.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
		// A 30 px move to the right is the short drag. After frames(100) the card must follow the
		// finger exactly, so its left edge is 30.
		cards.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 130, 200, 0));
		frames(100);
		assertEquals(30, top(cards).getLeft());
		cards.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 130, 200, 0));
		// After the finger lifts, the card must return to the left edge at 0 and still be the same
		// member on top, which shows the short drag did not count as a swipe.
		frames(100);
		assertEquals(0, top(cards).getLeft());
		assertEquals(String.valueOf(guest), top(cards).getTag());

		t = SystemClock.uptimeMillis();
		// Fractional coordinates, half a pixel off, must still be read as a tap, not a move.
		cards.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100.5f, 200.5f, 0));
		cards.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100.5f, 200.5f, 0));
		assertMember(nextStarted(near), guest, "Greta", "1", "0");
	}

	/** The recommended list fills, pages on scroll and opens the member on tap. */
	@Test
	public void recommendedList() throws Exception {
		// ensureHosts makes sure at least 21 hosts exist, so pageTo can load a second page before
		// it looks for the row.
		int me = user("Gus", "0", "0");
		int host = host("Rosita", "1");
		ensureHosts();
		MeetingActivity near = nearAs(me, R.id.near_menu_recommend, "推荐");
		View row = pageTo(near, "Rosita");
		// A host with no likes must show a count of 0 in the sign field of her row.
		assertEquals("(已获得:0 个赞)", text(row, R.id.hots_user_sign));
		row.findViewById(R.id.hots_icon).performClick();
		// Hosts are opened with role "1", the third argument that host() passes to user().
		assertMember(nextStarted(near), host, "Rosita", "1", "1");
	}

	/** The popularity list (by income) fills, pages on scroll and opens the member on tap. */
	@Test
	public void popularityList() throws Exception {
		int me = user("Gil", "0", "0");
		int host = host("Pippa", "1");
		ensureHosts();
		MeetingActivity near = nearAs(me, R.id.near_menu_hot, "人气");
		View row = pageTo(near, "Pippa");
		assertEquals("(已获得金币:0)", text(row, R.id.hots_user_sign));
		row.findViewById(R.id.hots_icon).performClick();
		assertMember(nextStarted(near), host, "Pippa", "1", "1");
	}

	/** A drag again while the next page is on its way adds nothing: that page shows once. */
	@Test
	public void popularityDragAgainBeforeThePageShows() throws Exception {
		// Without ensureHosts there would be no second page, and the drag helper needs one to
		// check that it shows once.
		int me = user("Giles", "0", "0");
		ensureHosts();
		MeetingActivity near = nearAs(me, R.id.near_menu_hot, "人气");
		dragAgainBeforeThePageShows(near, HotsFragment.class);
	}


	/**
	 * The photogenic list shows a host's most liked photo with its like count; the photo opens the
	 * photo viewer and the icon opens the member.
	 */
	@Test
	public void photogenicRanking() throws Exception {
		int me = user("Gene", "0", "0");
		int host = host("Lola", "1");
		ensureHosts();
		// Lola puts up a photo and Gene likes it, as the photo screens do
		logIn(host);
		ServerDaoImpl dao = new ServerDaoImpl(prefs);
		assertEquals(1, dao.uploadPhoto(Bitmap.createBitmap(40, 30, Bitmap.Config.RGB_565), "7001.jpg", 0));
		Photo photo = dao.getPhotos(String.valueOf(host), 0, 10).get(0);
		// Logging in again switches the preferences to the liker before the like is sent. The like
		// call gets his own id and the photo id.
		logIn(me);
		assertTrue(new ServerDaoImpl(prefs).updateLikePhoto(String.valueOf(me), photo.getPhoto_Id()));
		// a second like of the same photo is refused
		assertFalse(new ServerDaoImpl(prefs).updateLikePhoto(String.valueOf(me), photo.getPhoto_Id()));

		MeetingActivity near = nearAs(me, R.id.near_menu_like, "上镜榜");
		View row = pageTo(near, "Lola");
		assertEquals("被  1 人赞过！", text(row, R.id.near_lockon_zan));
		row.findViewById(R.id.near_lockon_mostLikePic).performClick();
		// The viewer intent carries the owner id, the liked photo's URL under "Tag" and index -1.
		// The default of 0 passed to getIntExtra makes a missing extra fail this check.
		Intent viewer = nextStarted(near);
		assertEquals(MemberPhotosActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(String.valueOf(host), viewer.getStringExtra("userId"));
		assertEquals(photo.getPhoto_url(), viewer.getStringExtra("Tag"));
		assertEquals(-1, viewer.getIntExtra("index", 0));
		row.findViewById(R.id.near_lockon_icon).performClick();
		assertMember(nextStarted(near), host, "Lola", "1", "1");
	}

	/** Near me: the radar, then the list by distance from the stored positions. */
	@Test
	public void nearMe() throws Exception {
		int me = user("Gail", "1", "0");
		int close = host("Nico", "0");
		int town = host("Tom", "0");
		int far = host("Ferdi", "0");
		ensureHosts();
		// Positions are latitude and longitude. With the viewer at 31.2, 121.5, the close host is
		// 0.0072 degrees north, about 0.8 km, and the town host is 0.03 degrees north, about 3.3
		// km, which falls in the 5 km bracket. The far host is more than 1000 km away.
		server.setPosition(close, 31.2072, 121.5000);
		server.setPosition(town, 31.2300, 121.5000);
		server.setPosition(far, 43.8, 87.6);
		logIn(me);
		// The viewer's own position is stored as strings under gpsLat and gpsLng before the
		// activity starts, so its first distance list uses them.
		prefs.edit().putString("gpsLat", "31.2").putString("gpsLng", "121.5").commit();
		MeetingActivity near = start(MeetingActivity.class, null);
		idle(200);
		// the radar's rings turn without end: frames only as the clock goes on
		ShadowChoreographer.setPaused(true);
		try {
			near.findViewById(R.id.near_menu_location).performClick();
			// With the choreographer paused, frames(200) moves the clock forward so the radar
			// dialog and the list load can run.
			frames(200);
			assertEquals("ta就在你附近哦~", text(near, R.id.activity_meeting_title_other));
			Dialog radar = ShadowDialog.getLatestDialog();
			assertTrue(radar.isShowing());
			// The radar dialog's submit button stays GONE, and a full back key press, DOWN then
			// UP, must leave the dialog showing.
			assertEquals(View.GONE, radar.findViewById(R.id.near_animation_submit).getVisibility());
			radar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			radar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			assertTrue("back is swallowed", radar.isShowing());

			ViewGroup list = rows(near);
			// waitForRows(list, 2) waits for at least 4 children, because every row is followed by
			// a spacer, so the second row sits at child index 2.
			waitForRows(list, 2);
			assertEquals("Nico", text(list.getChildAt(0), R.id.hots_username));
			// 0.8 km: the fraction of a kilometre counts
			assertEquals("(距离:1公里以内)", text(list.getChildAt(0), R.id.hots_user_sign));
			assertEquals("Tom", text(list.getChildAt(2), R.id.hots_username));
			assertEquals("(距离:5公里以内)", text(list.getChildAt(2), R.id.hots_user_sign));
			// behind the hosts at the default position (Beijing, 1067 km)
			View row = pageTo(near, "Ferdi");
			assertEquals("(距离:1000公里以外)", text(row, R.id.hots_user_sign));
			// The first row is the closest host, so tapping its icon must open her member screen.
			list.getChildAt(0).findViewById(R.id.hots_icon).performClick();
			assertMember(nextStarted(near), close, "Nico", "0", "1");
		} finally {
			Dialog radar = ShadowDialog.getLatestDialog();
			if (radar != null) {
				radar.dismiss();
			}
			ShadowChoreographer.setPaused(false);
		}
	}

	/** Rows whose photos come after the page each show their own photo. */
	@Test
	public void photogenicRowsShowTheirOwnPhotos() throws Exception {
		int me = user("Gert", "0", "0");
		int wide = host("Wanda", "1");
		int tall = host("Tessa", "1");
		ensureHosts();
		List<Integer> likers = new ArrayList<Integer>();
		// Five likers each like both photos, so both hosts rank by likes ahead of the extra hosts
		// with none.
		for (int i = 0; i < 5; i++) likers.add(user("Fan" + i, "0", "0"));
		for (int h : new int[] { wide, tall }) {
			logIn(h);
			ServerDaoImpl dao = new ServerDaoImpl(prefs);
			// The first host's photo is 40 x 30 and the second's is 30 x 40, so each row's bitmap
			// shows by its size which photo it holds.
			String name = (h == wide ? "7002" : "7003") + ".jpg";
			assertEquals(1, dao.uploadPhoto(Bitmap.createBitmap(h == wide ? 40 : 30, h == wide ? 30 : 40, Bitmap.Config.RGB_565), name, 0));
			// put up from her own phone: this one keeps no copy
			new File(Constants.CAHCE_PHOTO + name).delete();
			String photo = dao.getPhotos(String.valueOf(h), 0, 10).get(0).getPhoto_Id();
			// the most liked come first
			for (int fan : likers) assertTrue(dao.updateLikePhoto(String.valueOf(fan), photo));
		}
		MeetingActivity near = nearAs(me, R.id.near_menu_like, "上镜榜");
		final ViewGroup list = rows(near);
		// Both hosts have likes and so rank near the top, and the search below scans only the
		// first page of 20 rows, stepping over spacers by twos.
		waitForRows(list, 20);
		for (final String name : new String[] { "Wanda", "Tessa" }) {
			View row = null;
			for (int i = 0; i < list.getChildCount(); i += 2) {
				if (name.equals(text(list.getChildAt(i), R.id.near_lockon_name))) row = list.getChildAt(i);
			}
			assertNotNull(name, row);
			final ImageView pic = (ImageView) row.findViewById(R.id.near_lockon_mostLikePic);
			final int width = "Wanda".equals(name) ? 40 : 30;
			// The height must be 70 minus the width: 40 gives 30 and 30 gives 40. This matches
			// each host's own upload, not the other one's.
			waitFor(name + "'s photo", () -> pic.getDrawable() instanceof BitmapDrawable
					&& ((BitmapDrawable) pic.getDrawable()).getBitmap().getWidth() == width
					&& ((BitmapDrawable) pic.getDrawable()).getBitmap().getHeight() == 70 - width);
		}
	}

	/** Near me, a drag again while the next page is on its way adds nothing: that page shows once. */
	@Test
	public void nearMeDragAgainBeforeThePageShows() throws Exception {
		// The distance list is opened through the radar, as in nearMe, and the drag check then
		// runs on DistanceFragment's executor.
		int me = user("Gaby", "1", "0");
		ensureHosts();
		logIn(me);
		MeetingActivity near = start(MeetingActivity.class, null);
		idle(200);
		// the radar's rings turn without end: frames only as the clock goes on
		ShadowChoreographer.setPaused(true);
		try {
			near.findViewById(R.id.near_menu_location).performClick();
			frames(200);
			dragAgainBeforeThePageShows(near, DistanceFragment.class);
		} finally {
			Dialog radar = ShadowDialog.getLatestDialog();
			if (radar != null) {
				radar.dismiss();
			}
			ShadowChoreographer.setPaused(false);
		}
	}


	/**
	 * The style filter's four wheels select sex, profession, age group and sign. Only the host
	 * whose birthday and profession match all of them is listed.
	 */
	@Test
	public void styleFilter() throws Exception {
		int me = user("Gary", "0", "0");
		int match = host("Stella", "1");
		int other = host("Sina", "1");
		// The two hosts differ only in birthday month and day: both are 22 and have the same
		// profession, so the sign wheel alone separates them.
		server.setProfile(match, "birthday", ageBirthday(22, 7, 28)); // 少女, 狮子座
		server.setProfile(match, "profession", "舞蹈,芭蕾");
		server.setProfile(other, "birthday", ageBirthday(22, 1, 5)); // 少女, 摩羯座
		server.setProfile(other, "profession", "舞蹈,芭蕾");
		MeetingActivity near = nearAs(me, R.id.near_menu_filter, "选择属于你的Style");
		// Each spin moves a wheel by that many items from its start, wrapping modulo the wheel's
		// size.
		spin(near, R.id.sex_value, 1); // 女
		spin(near, R.id.profression_value, 4); // 舞蹈
		spin(near, R.id.age_value, 2); // 少女
		spin(near, R.id.sign_value, 5); // 狮子座
		// The list fills off the main thread, so the test polls for the first child before it
		// counts anything.
		near.findViewById(R.id.style_submit).performClick();
		final ViewGroup list = (ViewGroup) near.findViewById(R.id.style_list);
		waitFor("the style list", new Callable<Boolean>() {
			public Boolean call() {
				return list.getChildCount() > 0;
			}
		});
		assertEquals(View.VISIBLE, near.findViewById(R.id.style_body).getVisibility());
		assertEquals(2, list.getChildCount()); // one row and its rule
		View row = list.getChildAt(0);
		assertEquals("Stella", text(row, R.id.fragment_style_name));
		assertEquals("狮子座", text(row, R.id.fragment_style_sign));
		row.performClick();
		// The listed row opens the matching host with her sex "1" and role "1".
		assertMember(nextStarted(near), match, "Stella", "1", "1");
	}

	/** A filter nobody matches says so, and the filter can be changed and sent again. */
	@Test
	public void styleFilterWithoutMatch() throws Exception {
		int me = user("Glen", "1", "1");
		MeetingActivity near = nearAs(me, R.id.near_menu_filter, "选择属于你的Style");
		spin(near, R.id.profression_value, 1); // 平面模特
		spin(near, R.id.age_value, 3); // 大叔
		spin(near, R.id.sign_value, 12); // 双鱼座
		near.findViewById(R.id.style_submit).performClick();
		// A filter with no match must show a toast and keep the result body GONE.
		waitForToast("没有更多数据!");
		assertEquals(View.GONE, near.findViewById(R.id.style_body).getVisibility());
		// The submit button must be clickable again after the empty answer, so the same filter can
		// be changed and sent a second time.
		assertTrue(near.findViewById(R.id.style_submit).isClickable());
	}

	/** A name or an ID finds the user, and the row opens the member. */
	@Test
	public void findByNameOrId() throws Exception {
		int me = user("Gwyn", "1", "0");
		int host = host("Felix", "0");
		MeetingActivity near = nearAs(me, R.id.near_menu_find, "查找");
		// search() clears the message view first, so each search waits for its own answer and
		// never for an earlier one.
		search(near, "Felix");
		final ViewGroup result = (ViewGroup) near.findViewById(R.id.found_result);
		assertEquals("搜索结果:", text(near, R.id.found_message));
		// Two children are one found row and the rule below it.
		assertEquals(2, result.getChildCount());
		assertEquals("Felix", text(result.getChildAt(0), R.id.fragment_found_name));
		assertEquals("摩羯座", text(result.getChildAt(0), R.id.fragment_found_sign));
		// The id is searched as its decimal string in the same text field as a name.
		search(near, String.valueOf(host));
		assertEquals("Felix", text(result.getChildAt(0), R.id.fragment_found_name));
		result.getChildAt(0).performClick();
		assertMember(nextStarted(near), host, "Felix", "0", "1");
	}

	/** An empty search asks for a text; a search without hit says so. */
	@Test
	public void findWithoutText() throws Exception {
		int me = user("Gert", "0", "0");
		// a guest is not found by another guest: the search looks in the other role
		user("Zoltan", "0", "0");
		host("Zelda", "1");
		MeetingActivity near = nearAs(me, R.id.near_menu_find, "查找");
		// The submit is clicked with the field still empty, which must open the hint dialog
		// instead of searching.
		near.findViewById(R.id.found_submit).performClick();
		Dialog hint = ShadowDialog.getLatestDialog();
		assertEquals("重要提示", dialogText(hint, R.id.dialog_toast_title));
		assertEquals(near.getString(R.string.found_edit_hint), dialogText(hint, R.id.dialog_toast_text));
		search(near, "Zelda");
		assertEquals(2, ((ViewGroup) near.findViewById(R.id.found_result)).getChildCount());
		// a miss clears the last results
		search(near, "Zoltan");
		assertEquals("没有找到任何有关于'Zoltan'的搜索结果!", text(near, R.id.found_message));
		assertEquals(0, ((ViewGroup) near.findViewById(R.id.found_result)).getChildCount());
	}

	/** The menu header opens the own-profile tab of the main screen. */
	@Test
	public void menuHeaderOpensOwnProfile() throws Exception {
		int me = user("Gordon", "0", "0");
		logIn(me);
		// MainActivity hosts the tabs as child activities. After idle(300), its
		// LocalActivityManager must report the near tab as the current one.
		MainActivity main = start(MainActivity.class, null);
		idle(300);
		Activity near = main.getLocalActivityManager().getCurrentActivity();
		assertTrue(near instanceof MeetingActivity);
		// The header reads the logged-in user's name and id as labelled strings.
		assertEquals("昵称：Gordon", text(near, R.id.near_menu_head_name));
		assertEquals("ID：" + me, text(near, R.id.near_menu_head_userId));
		near.findViewById(R.id.near_menu_head_icon).performClick();
		idle(300);
		// Tab index 3 is the tab whose current activity must be SetsActivity.
		assertEquals(3, main.getTabHost().getCurrentTab());
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof SetsActivity);
	}

	/** Logged out, the menu has no encounter item or header, and each item opens the login. */
	@Test
	public void loggedOutMenuOpensLogin() throws Exception {
		// No logIn is called here, so the screen starts logged out.
		MeetingActivity near = start(MeetingActivity.class, null);
		idle(200);
		assertEquals(View.GONE, near.findViewById(R.id.near_menu_ouyu).getVisibility());
		assertEquals(View.VISIBLE, near.findViewById(R.id.near_menu_none).getVisibility());
		// Any menu item, here recommend, starts LoginActivity instead of switching the body.
		near.findViewById(R.id.near_menu_recommend).performClick();
		Intent login = nextStarted(near);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// The other title stays GONE because no list was opened.
		assertEquals(View.GONE, near.findViewById(R.id.activity_meeting_title_other).getVisibility());
	}

	/** The side menu is attached once however often the tab resumes; after a rotation one fragment fills the body. */
	@Test
	public void menuOnceAndOneBodyAfterRotation() throws Exception {
		logIn(user("Gia", "0", "0"));
		// setup() runs create, start and resume, so the extra pause and resume that follow are a
		// second resume of the same tab.
		org.robolectric.android.controller.ActivityController<MeetingActivity> tab = org.robolectric.Robolectric
				.buildActivity(MeetingActivity.class).setup();
		tab.pause().resume();
		// menus() counts every SlidingMenu in the decor view tree, so a menu attached twice would
		// count 2.
		assertEquals(1, menus(tab.get().getWindow().getDecorView()));
		// recreate() rebuilds the activity as a rotation does. Fragments the system restores and
		// fragments the new activity adds would both sit in the body container, so only one may
		// have the body's id.
		tab.recreate();
		idle(200);
		assertEquals(1, menus(tab.get().getWindow().getDecorView()));
		int inBody = 0;
		for (Fragment fragment : tab.get().getFragmentManager().getFragments()) {
			if (fragment.getId() == R.id.activity_meeting_body) inBody++;
		}
		assertEquals(1, inBody);
	}

	/**
	 * The older near screen (NearActivity), logged out: a new position and a drag past the filter
	 * list's end show each user once.
	 */
	@Test
	public void olderNearListsShowEachUserOnce() throws Exception {
		// ensureHosts comes first so hosts exist too; the 21 guests with sex "1" give the
		// logged-out filter more than one page.
		ensureHosts();
		// logged out, the filter looks among guests
		for (int i = 0; i < 21; i++) {
			user("Nell" + i, "1", "0");
		}
		NearActivity near = start(NearActivity.class, null);
		final android.widget.ListView list = (android.widget.ListView) near.findViewById(R.id.near_list);
		waitFor("the first page", () -> list.getAdapter().getCount() == 20);
		// a position from the location service restarts the list at page 1
		near.sendBroadcast(new Intent("gps").putExtra("gpsLat", "39.9").putExtra("gpsLng", "116.4"));
		waitFor("page 1 again", () -> list.getAdapter().getCount() > 0);
		// idle(500) gives any second reply time to arrive; exactly 20 rows afterwards means page 1
		// was not appended to itself.
		idle(500);
		assertEquals(20, list.getAdapter().getCount());

		// the filter: women of any age, profession and sign, then a drag up past the end
		near.findViewById(R.id.near_menu_filter).performClick();
		Dialog filter = ShadowDialog.getLatestDialog();
		// One age, one profession and one sign choice are clicked in the dialog before submit.
		for (int choice : new int[] { R.id.near_filter_age_2, R.id.near_filter_profession_5, R.id.near_filter_star_1 }) {
			filter.findViewById(choice).performClick();
		}
		filter.findViewById(R.id.near_filter_submit).performClick();
		waitFor("the filter list", () -> list.getAdapter().getCount() > 0);
		frames(500);
		ScrollView scroll = (ScrollView) near.findViewById(R.id.near_scorll_view);
		// Scrolling to the child's full height puts the view at its end; ScrollView clamps the
		// value to its range.
		scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
		frames(500);
		long t = SystemClock.uptimeMillis();
		// The drag runs from y 1200 up to y 50 on the activity within 40 ms, pulling the filter
		// list past its end so it asks for the next page.
		near.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 1200, 0));
		near.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 50, 50, 0));
		near.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 50, 50, 0));
		idle(1500);
		Set<String> shown = new HashSet<String>();
		// HashSet.add returns false for an id already seen, so any row shown twice fails here and
		// the message names its id.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			String id = ((com.android.obar.bean.NearItem) list.getAdapter().getItem(i)).getId();
			assertTrue("shown once: " + id, shown.add(id));
		}
	}

	/**
	 * The older near screen's like list, logged out: a pull up shows the next three, the last group
	 * however short, then the next page's.
	 */
	@Test
	public void olderNearLikeListPagesByThrees() throws Exception {
		// The loop runs until 26 hosts are made, which gives a first page of 20 and a second page
		// of 6, enough for two groups of three.
		while (hostsMade < 26) {
			host("Like" + hostsMade, "1");
		}
		NearActivity near = start(NearActivity.class, null);
		final android.widget.ListView list = (android.widget.ListView) near.findViewById(R.id.near_list);
		waitFor("the first page", () -> list.getAdapter().getCount() == 20);
		near.findViewById(R.id.near_menu_like).performClick();
		final android.widget.ListView lockOn = (android.widget.ListView) near.findViewById(R.id.near_lockon_view);
		com.android.obar.view.PullToRefreshView pull = (com.android.obar.view.PullToRefreshView) near
				.findViewById(R.id.refresh_lockOnview);
		// The two pages are fetched directly, with second argument "1" and "2", so the expected
		// order is the server's order.
		final List<String> page1 = nearIds(new ServerDaoImpl(prefs).getNearListByLike("1", "1"));
		final List<String> page2 = nearIds(new ServerDaoImpl(prefs).getNearListByLike("1", "2"));
		// shownIds must equal a group exactly, so the list holds only the current three and never
		// accumulates them.
		waitFor("the first three", () -> shownIds(lockOn).equals(page1.subList(0, 3)));
		// each pull up past the end (the refresh view's footer refresh) shows the next three
		for (int group = 1; group <= 6; group++) {
			near.onFooterRefresh(pull);
			idle(100);
		}
		// the last group of the page has two
		assertEquals(page1.subList(18, 20), shownIds(lockOn));
		// The seventh refresh goes past page 1 and loads page 2, showing its first three. The
		// eighth shows rows 3 to 6, the last of the 6.
		near.onFooterRefresh(pull);
		waitFor("page 2", () -> shownIds(lockOn).equals(page2.subList(0, 3)));
		near.onFooterRefresh(pull);
		idle(500);
		assertEquals(page2.subList(3, 6), shownIds(lockOn));
	}

	/** The older near screen's filter: a sex tapped again is taken back, and no sex is sent. */
	@Test
	public void filterDialogSexTakenBack() throws Exception {
		NearActivity near = start(NearActivity.class, null);
		final List<String> sent = new ArrayList<String>();
		// The callback records only the sex argument of each submit. The dialog starts with "0"
		// for every choice.
		new FilterDialog(near).createDialog((sex, age, profession, birthday, dialog) -> sent.add(sex), "0", "0", "0", "0");
		Dialog filter = ShadowDialog.getLatestDialog();
		filter.findViewById(R.id.near_filter_sex_2).performClick(); // 女, chosen at the start
		filter.findViewById(R.id.near_filter_submit).performClick();
		// A sex tapped twice is chosen and then taken back, so this second submit also sends an
		// empty sex.
		filter.findViewById(R.id.near_filter_sex_1).performClick();
		filter.findViewById(R.id.near_filter_sex_1).performClick();
		filter.findViewById(R.id.near_filter_submit).performClick();
		assertEquals(java.util.Arrays.asList("", ""), sent);
	}

	/**
	 * The older near screen's recommendation popup: its user opens only once loaded, and a later
	 * near screen, after the first is gone, shows a popup of its own.
	 */
	@Test
	public void recommendPopup() throws Exception {
		host("Rhea", "1");
		// a new app process holds no popup yet
		ReflectionHelpers.setStaticField(ReCommendDialog.class, "dialog", null);
		ActivityController<NearActivity> first = Robolectric.buildActivity(NearActivity.class).setup();
		first.get().findViewById(R.id.near_menu_ouyu).performClick();
		Dialog popup = shownPopup();
		// The icon and chat taps come before the recommended user has loaded, so neither may start
		// an activity.
		popup.findViewById(R.id.recommend_item_icon).performClick();
		popup.findViewById(R.id.recommend_chat).performClick();
		assertEquals(null, nextStarted(first.get()));
		waitForRecommended(popup);
		// The first activity is fully destroyed before the second one opens the popup.
		first.pause().stop().destroy();

		NearActivity second = Robolectric.buildActivity(NearActivity.class).setup().get();
		second.findViewById(R.id.near_menu_ouyu).performClick();
		popup = shownPopup();
		assertTrue(popup.isShowing());
		// The popup's views must belong to the second activity, not to the destroyed first one.
		assertSame(second, popup.findViewById(R.id.recommend_item_icon).getContext());
		waitForRecommended(popup);
		popup.findViewById(R.id.recommend_item_icon).performClick();
		Intent member = nextStarted(second);
		assertNotNull(member);
		assertEquals(MemberActivity2.class.getName(), member.getComponent().getClassName());
	}

	// ------------------------------------------------------------------ helpers

	/** The popup shown last (its load shows a progress dialog over it). */
	private static Dialog shownPopup() {
		// getLatestDialog would return the progress dialog shown over the popup while it loads.
		// Scanning every shown dialog for the popup's icon view finds the popup itself, and the
		// last match wins.
		Dialog popup = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.findViewById(R.id.recommend_item_icon) != null) popup = d;
		}
		return popup;
	}

	/**
	 * The popup's message changes to this text only after the recommended user has loaded.
	 */
	private static void waitForRecommended(final Dialog popup) throws Exception {
		waitFor("the recommended user", new Callable<Boolean>() {
			public Boolean call() {
				return "开始偶遇的旅程吧！".equals(dialogText(popup, R.id.recommend_Message));
			}
		});
	}

	/**
	 * Raises hostsMade before creating the user, so the count covers every user made through
	 * host(), and passes "1" as the third argument.
	 */
	private int host(String name, String sex) {
		hostsMade++;
		return user(name, sex, "1");
	}

	/** Enough hosts for a second page. */
	private void ensureHosts() {
		// Tops up from the current count: after one host it makes 20 more, named Extra1 to
		// Extra20. At 21 or more it does nothing.
		while (hostsMade < 21) {
			host("Extra" + hostsMade, "1");
		}
	}

	/**
	 * The order matters: the login comes before start so the menu is the logged-in one, and
	 * idle(200) lets the tab settle before the menu click. The title check confirms that the item
	 * switched the body.
	 */
	private MeetingActivity nearAs(int me, int item, String title) throws Exception {
		logIn(me);
		MeetingActivity near = start(MeetingActivity.class, null);
		idle(200);
		menu(near, item);
		assertEquals(title, text(near, R.id.activity_meeting_title_other));
		return near;
	}

	private static void menu(Activity near, int item) throws InterruptedException {
		near.findViewById(item).performClick();
		idle(200);
	}

	/**
	 * The list's children alternate between a row and its spacer, which is why the helpers count 2
	 * children per row and step by 2.
	 */
	private static ViewGroup rows(Activity near) {
		return (ViewGroup) near.findViewById(R.id.hots_rootView);
	}

	/** Runs the main looper while the clock goes on (frames, delayed messages). */
	private static void frames(long millis) {
		// Unlike a plain idle, this moves the looper's clock, so frame callbacks and delayed
		// messages that are due within the given time run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The side menus attached under the view. */
	private static int menus(View view) {
		// Counts the view itself when it is a SlidingMenu, then adds the counts of its children
		// recursively.
		int n = view instanceof com.android.obar.slidingmenu.SlidingMenu ? 1 : 0;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) n += menus(((ViewGroup) view).getChildAt(i));
		}
		return n;
	}

	private static List<String> nearIds(List<com.android.obar.bean.NearItem> items) {
		List<String> ids = new ArrayList<String>();
		for (com.android.obar.bean.NearItem item : items) ids.add(item.getId());
		return ids;
	}

	private static List<String> shownIds(android.widget.ListView list) {
		List<String> ids = new ArrayList<String>();
		// Reads every item the adapter holds, not only the rows on screen, so the check covers the
		// whole current group.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			ids.add(((com.android.obar.bean.NearItem) list.getAdapter().getItem(i)).getId());
		}
		return ids;
	}

	private static void waitForRows(final ViewGroup list, final int n) throws Exception {
		waitFor(n + " rows", new Callable<Boolean>() {
			public Boolean call() {
				// Each poll first runs 500 ms of frames, because the rows arrive through
				// main-looper messages that a bare poll would not deliver.
				frames(500);
				// The test is at least and not equal, so a list that already went past n rows also
				// passes.
				return list.getChildCount() >= 2 * n;
			}
		});
	}

	/**
	 * Scrolls the list to its end, page after page (at least once), until a row shows the name;
	 * returns the row. Each page but the last is full (20 rows, each with a spacer).
	 */
	private View pageTo(Activity near, String name) throws Exception {
		final ViewGroup list = rows(near);
		// The ScrollView is the grandparent of the refresh view, so touches sent to it scroll the
		// whole list.
		ScrollView scroll = (ScrollView) near.findViewById(R.id.fragment_refresh).getParent().getParent();
		waitForRows(list, 20);
		for (int pages = 1; ; pages++) {
			final int before = list.getChildCount();
			// A page that is not full before the name shows fails here. For example, the second
			// time round the list must hold 80 children, which is 40 rows plus their spacers.
			assertEquals("full pages before the end", 40 * pages, before);
			// a drag up to the end of the list; the finger stays down while the next page comes
			int end = -list.getHeight();
			long t = SystemClock.uptimeMillis();
			scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 400, 0));
			// The first small move of 20 px starts the drag, and the two moves after it reach the
			// end. The finger is lifted only after the page arrives, as a user holding the pull
			// would do.
			scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 50, 380, 0));
			scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 50, end, 0));
			scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_MOVE, 50, end - 10, 0));
			waitFor("page " + (pages + 1), new Callable<Boolean>() {
				public Boolean call() {
					frames(500);
					return list.getChildCount() > before;
				}
			});
			scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 50, end - 10, 0));
			// Rows at even indexes are checked for either name view: hots lists use one id and the
			// photogenic list the other, and text() returns null for the one that is missing.
			for (int i = 0; i < list.getChildCount(); i += 2) {
				if (name.equals(text(list.getChildAt(i), R.id.hots_username))
						|| name.equals(text(list.getChildAt(i), R.id.near_lockon_name))) {
					return list.getChildAt(i);
				}
			}
		}
	}

	/**
	 * Drags to the end of the first page and on, as a user who keeps scrolling: again once the
	 * next page is fetched but not yet shown. Then each row of the two pages shows once.
	 */
	private static void dragAgainBeforeThePageShows(Activity near, Class<? extends BaseFragment> type) throws Exception {
		final ViewGroup list = rows(near);
		waitForRows(list, 20);
		assertEquals(40, list.getChildCount());
		BaseFragment fragment = null;
		for (Fragment f : near.getFragmentManager().getFragments()) {
			if (type.isInstance(f)) fragment = (BaseFragment) f;
		}
		// The fragment's executorService is cast to ThreadPoolExecutor so its active and completed
		// task counts can be read.
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) fragment.executorService;
		ScrollView scroll = (ScrollView) near.findViewById(R.id.fragment_refresh).getParent().getParent();
		int end = -list.getHeight();
		// One 15 s deadline is shared by all three busy waits, so a stuck executor ends the wait
		// instead of hanging the test.
		long until = System.currentTimeMillis() + 15000;
		while (tasks.getActiveCount() > 0 && System.currentTimeMillis() < until) Thread.sleep(20);
		// The completed count is read only after the executor is idle, so the first task that
		// finishes after the drag is the page fetch.
		long done = tasks.getCompletedTaskCount();
		long t = SystemClock.uptimeMillis();
		scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 400, 0));
		scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 50, 380, 0));
		scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 50, end, 0));
		scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_MOVE, 50, end - 10, 0));
		// the next page is fetched; the screen has not had it yet
		while (tasks.getCompletedTaskCount() == done && System.currentTimeMillis() < until) Thread.sleep(20);
		assertTrue("the next page fetched", tasks.getCompletedTaskCount() > done);
		// This second move arrives after the fetch has finished but before the main looper has
		// delivered its rows. The wait after it lets any fetch this move starts finish too, before
		// the finger is lifted.
		scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_MOVE, 50, end - 20, 0));
		Thread.sleep(300);
		while (tasks.getActiveCount() > 0 && System.currentTimeMillis() < until) Thread.sleep(20);
		scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, end - 20, 0));
		// 2500 ms of frames deliver every queued result. Each result arriving after the drag would
		// add its rows then.
		frames(2500);
		assertTrue("the next page shows", list.getChildCount() > 40);
		Set<String> ids = new HashSet<String>();
		// Each row's icon starts the member screen, and its "id" extra is collected; the number of
		// distinct ids must equal the number of rows.
		for (int i = 0; i < list.getChildCount(); i += 2) {
			list.getChildAt(i).findViewById(R.id.hots_icon).performClick();
			ids.add(nextStarted(near).getStringExtra("id"));
		}
		assertEquals(list.getChildCount() / 2, ids.size());
	}


	/**
	 * Waits for any card, then swipes left until the card tagged with the id is on top. Swipes
	 * stop only at that card.
	 */
	private ViewGroup cardsUpTo(Activity near, int id) throws Exception {
		final ViewGroup cards = (ViewGroup) near.findViewById(R.id.ouyu_body);
		waitFor("cards", new Callable<Boolean>() {
			public Boolean call() {
				return cards.getChildCount() > 0;
			}
		});
		while (!String.valueOf(id).equals(top(cards).getTag())) {
			swipe(cards, -1);
		}
		return cards;
	}

	/**
	 * The last child is drawn above the others, so it is the card the user sees and drags.
	 */
	private static View top(ViewGroup cards) {
		return cards.getChildAt(cards.getChildCount() - 1);
	}

	/**
	 * Finds the card fragment through the activity that owns the card container, and raises an
	 * AssertionError when there is none.
	 */
	private static OuyuFragment ouyu(ViewGroup cards) {
		for (Fragment fragment : ((Activity) cards.getContext()).getFragmentManager().getFragments()) {
			if (fragment instanceof OuyuFragment) return (OuyuFragment) fragment;
		}
		throw new AssertionError("no encounter cards");
	}

	/**
	 * Drags the top card half a screen to the right (1) or to the left (-1) and lets go; when
	 * that leaves two cards, waits for the next page or the app's failure dialog (no more).
	 */
	private static void swipe(final ViewGroup cards, int direction) throws Exception {
		// The drag runs from the middle of the screen to one edge, half a screen width. For
		// example, at width 480 it goes from x 240 to 480 for 1, or to 0 for -1.
		int width = cards.getResources().getDisplayMetrics().widthPixels;
		float x = width / 2f;
		float to = x + direction * width / 2f;
		// after taking a card the app counts the rest on its own thread; a user's next swipe comes after that
		final ThreadPoolExecutor tasks = (ThreadPoolExecutor) ouyu(cards).executorService;
		// The baseline is taken before the drag, so a count task finishing after the card goes
		// raises the completed count.
		final long done = tasks.getCompletedTaskCount();
		int before = cards.getChildCount();
		long t = SystemClock.uptimeMillis();
		cards.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 200, 0));
		cards.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, to, 210, 0));
		cards.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, 210, 0));
		// The wait runs only when a card was actually removed. A drag that leaves the stack
		// unchanged, such as on the last card, starts no count to wait for.
		if (cards.getChildCount() < before) waitFor("the count of cards", () -> tasks.getCompletedTaskCount() > done);
		// Two cards left is the point at which the next page is asked for, so this waits until
		// more than 2 children appear or the failure dialog with this text is showing.
		if (cards.getChildCount() == 2) {
			waitFor("the next page", new Callable<Boolean>() {
				public Boolean call() {
					Dialog d = ShadowDialog.getLatestDialog();
					return cards.getChildCount() > 2 || d != null && d.isShowing()
							&& "数据获取失败,请稍后重试....".equals(dialogText(d, R.id.dialog_toast_text));
				}
			});
		}
	}

	/** Drags a wheel by the given number of items and lets it come to rest there. */
	private static void spin(Activity near, int wheelId, int items) throws Exception {
		TosGallery wheel = (TosGallery) near.findViewById(wheelId);
		int before = wheel.getSelectedItemPosition();
		// The first child's height is taken as one item's height, so moving up by items times that
		// height drags exactly that many items.
		int size = wheel.getChildAt(0).getHeight();
		float x = wheel.getWidth() / 2f;
		float y = wheel.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_MOVE, x, y - items * size, 0));
		// The finger lifts 2000 ms after going down, a slow drag.
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, y - items * size, 0));
		// Up to 20 rounds of 100 ms of looper time plus computeScroll, until the selection moves
		// or 2 seconds pass.
		for (int i = 0; i < 20 && wheel.getSelectedItemPosition() == before; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			wheel.computeScroll();
		}
		// Selection wraps round the adapter. For example, with 12 items, a start at 11 and 2 items
		// gives (11 + 2) % 12 = 1.
		assertEquals((before + items) % wheel.getAdapter().getCount(), wheel.getSelectedItemPosition());
	}

	private void search(Activity near, String text) throws Exception {
		final TextView message = (TextView) near.findViewById(R.id.found_message);
		// Clears the message so the wait below finishes only on this search's own answer.
		message.setText("");
		((EditText) near.findViewById(R.id.found_edit)).setText(text);
		near.findViewById(R.id.found_submit).performClick();
		waitFor("search result", new Callable<Boolean>() {
			public Boolean call() {
				return message.getText().length() > 0;
			}
		});
	}

	/** A birthday that makes the given age today, in the given month and day. */
	private static String ageBirthday(int age, int month, int day) {
		java.util.Calendar now = java.util.Calendar.getInstance();
		// The year is the current year minus the age, and the result is zero-padded as
		// year-month-day; with age 22, month 7 and day 28 it is the year 22 back, then "-07-28".
		int year = now.get(java.util.Calendar.YEAR) - age;
		java.util.Calendar born = java.util.Calendar.getInstance();
		born.set(year, month - 1, day);
		if (born.after(now)) {
			year--;
		}
		return String.format("%04d-%02d-%02d", year, month, day);
	}

	private static void assertMember(Intent intent, int id, String name, String sex, String role) {
		// A null intent means nothing was started, which gives a clearer failure than the
		// exceptions the component checks below would raise.
		assertNotNull("an activity was started", intent);
		assertEquals(MemberActivity2.class.getName(), intent.getComponent().getClassName());
		assertEquals(String.valueOf(id), intent.getStringExtra("id"));
		assertEquals(name, intent.getStringExtra("name"));
		assertEquals(sex, intent.getStringExtra("sex"));
		assertEquals(role, intent.getStringExtra("role"));
	}

	private static String text(Activity activity, int id) {
		// Fails with an exception when the view is missing or is not a TextView, unlike the View
		// overload below.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(View view, int id) {
		View v = view.findViewById(id);
		// Returns null for a missing or non-text view, so callers can probe two possible ids on
		// the same row.
		return v instanceof TextView ? ((TextView) v).getText().toString() : null;
	}

	private static String dialogText(Dialog dialog, int id) {
		// Also returns null when the dialog lacks the view, so the polls comparing text with
		// equals just keep waiting on the wrong dialog.
		View v = dialog.findViewById(id);
		return v instanceof TextView ? ((TextView) v).getText().toString() : null;
	}
}
