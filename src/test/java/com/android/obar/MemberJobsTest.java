/*
 * Drives another member's profile screen end to end under Robolectric. Each test registers members
 * on the test server and arranges their profile fields, photos, gifts, coins and relations through
 * the server or through a ServerDao client acting as that member. It then logs in as the viewer,
 * opens the profile with the extras a list would pass, and checks what the screen shows, starts or
 * sends. Chat tests start the app's MainService and log a second XMPP connection in as the member,
 * whose collected chat messages are parsed as JSON. Dialogs are always reached through
 * ShadowDialog.getLatestDialog, so each helper acts on whatever the last click opened. The chat
 * service and the member's connection live in fields, so stopChat can close them after every test.
 */
package com.android.obar;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.obar.bean.FeedItem;
import com.android.obar.bean.FriendItem;
import com.android.obar.dao.ServerDao;
import com.android.obar.dao.impl.ServerDaoImpl;
import com.android.obar.sqlite.ChatDaoImpl;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Another member's profile (MemberActivity2). */
public class MemberJobsTest extends ObarTestCase {

	/**
	 * Set only by startChat; stays null in tests without chat.
	 */
	private ServiceController<MainService> chatService;
	/**
	 * Set only by chatOf, for the member's side of the chat.
	 */
	private XMPPConnection memberChat;

	@After
	public void stopChat() {
		// Both are null-checked because only the chat tests create them; leaving either open would
		// carry a live connection into later tests.
		if (chatService != null) chatService.destroy();
		if (memberChat != null) memberChat.disconnect();
	}

	// ------------------------------------------------------------------ jobs

	@Test
	public void profileShowsMember() throws Exception {
		int her = user("Lily", "1", "1");
		// Fields set straight on the server; a field never set, like college, shows as 秘密.
		server.setProfile(her, "hobby", "游泳");
		server.setProfile(her, "region", "北京");
		ServerDao lily = as(her);
		// As these tests use it, the last argument 0 uploads a public photo and 1 a secret one.
		lily.uploadPhoto(picture(), "1.jpg", 0);
		lily.uploadPhoto(picture(), "2.jpg", 1);
		lily.uploadBg(Bitmap.createBitmap(48, 36, Bitmap.Config.ARGB_8888), "bg.jpg");
		int me = user("Tom", "0", "0");
		logIn(me);

		final MemberActivity2 profile = openProfile(her, "Lily", "1", "1");
		assertEquals("Lily", text(profile, R.id.member_name));
		assertEquals(her + "", text(profile, R.id.member_id));
		assertEquals("女", text(profile, R.id.member_sex));
		assertEquals("吧主资料", text(profile, R.id.member_title));
		assertEquals("游泳", text(profile, R.id.member_hobby));
		assertEquals("北京", text(profile, R.id.member_region));
		assertEquals("秘密", text(profile, R.id.member_college));
		// The level text for a pair who have never chatted.
		assertEquals("[已聊0天]", text(profile, R.id.member_level));
		assertNotNull(((TextView) profile.findViewById(R.id.member_level)).getCompoundDrawables()[0]);
		// Photos and background load asynchronously, so they are polled.
		waitFor("photos and background", () -> hasBitmap(profile, R.id.member_photo_open_1)
				&& hasBitmap(profile, R.id.member_btn_photo_secret) && hasBitmap(profile, R.id.friend_bg));
		// A width of 48 shows the background is the uploaded 48x36 bitmap and not some other
		// image.
		assertEquals(48, ((BitmapDrawable) ((ImageView) profile.findViewById(R.id.friend_bg)).getDrawable())
				.getBitmap().getWidth());
		// Only one public photo exists, so the second public slot stays without a bitmap.
		assertFalse(hasBitmap(profile, R.id.member_photo_open_2));
	}

	@Test
	public void openingRecordsFootprint() throws Exception {
		int her = user("Lily", "1", "1");
		int me = user("Tom", "0", "0");
		logIn(me);
		openProfile(her, "Lily", "1", "1");
		// The footprint is sent by a service the profile starts, which Robolectric does not run by
		// itself.
		runStartedServices();
		final ServerDao lily = as(her);
		// getFeed returns null until the member has any feed entry.
		waitFor("footprint", () -> lily.getFeed(her + "") != null);
		FeedItem feed = lily.getFeed(her + "").get(0);
		assertEquals(me + "", feed.getUserId());
		// The entry names the viewer and carries the text 看过你.
		assertEquals("看过你", feed.getVisitContent());
	}

	@Test
	public void likeAndUnlike() throws Exception {
		final int her = user("Lily", "1", "1");
		final int me = user("Tom", "0", "0");
		logIn(me);
		MemberActivity2 profile = openProfile(her, "Lily", "1", "1");

		// The same button toggles the relation: the first confirmed click adds the like, the
		// second removes it.
		profile.findViewById(R.id.member_menu_add_friend).performClick();
		confirm("确认要更改你们的关系吗？");
		waitForToast("添加好友成功");
		// Adding the like changes both sides on the server: the member's likes-me list and the
		// viewer's like list.
		assertEquals(Collections.singletonList(me + ""), ids(as(her).getBeLikeList()));
		assertEquals(Collections.singletonList(her + ""), ids(as(me).getLikeList()));

		profile.findViewById(R.id.member_menu_add_friend).performClick();
		confirm("确认要更改你们的关系吗？");
		waitForToast("删除好友成功");
		assertTrue(as(her).getBeLikeList().isEmpty());
		assertTrue(as(me).getLikeList().isEmpty());
	}

	@Test
	public void giftReachesMember() throws Exception {
		int her = user("Lily", "1", "1");
		// her fee per message: neither gift message pays it, the gift's price is all
		server.setProfile(her, "singlePay", "10");
		int me = user("Tom", "0", "0");
		// 30 coins before the gift; the gift costs 10, so 20 should remain.
		server.addCoins(me, 30);
		// a gift she already has from someone else
		int fan = user("Fan", "0", "0");
		server.addCoins(fan, 20);
		// sendGift(to, price, gift id): one gift priced 20 already given, so the member starts
		// with 20 coins.
		as(fan).sendGift(her + "", 20, "3");
		logIn(me);
		// The viewer's chat must be logged in first, because the gift is also sent as chat
		// messages.
		startChat();
		// The member's collector must exist before the gift is sent, since a Smack collector only
		// sees packets arriving after it is created.
		PacketCollector inbox = chatOf(her);
		MemberActivity2 profile = openProfile(profileIntent(her, "Lily", "1", "1").putExtra("singlePay", "10"));

		// This button opens the gift dialog on this screen.
		profile.findViewById(R.id.member_menu_add_black).performClick();
		GridView grid = giftGrid();
		// The first click on the first gift only asks for confirmation by toast; the second click
		// sends it.
		grid.performItemClick(null, 0, 0);
		waitForToast("玫瑰 10金币，确认发送请再点击一次");
		grid.performItemClick(null, 0, 0);

		// Two messages: the gift text, then the gift image as a second message.
		List<JSONObject> got = receive(inbox, 2);
		assertEquals("我花了10金币给你送个玫瑰，喜欢不？", got.get(0).getString("content"));
		assertEquals("http://media.club-app.example/uploads/props/rose.png", got.get(1).getString("content"));
		// The member had 20 from the earlier gift plus 10 now, so 30; the viewer's 30 minus 10
		// leaves 20.
		waitFor("charge", () -> server.getCoins(her) == 30);
		assertEquals(20, server.getCoins(me));
		// the new gift joins the ones she had, in the strip and in the gift list
		final LinearLayout strip = (LinearLayout) profile.findViewById(R.id.member_gift);
		waitFor("gift strip", () -> strip.getChildCount() == 2);
		// The strip groups gifts by price: one at 10 from the viewer and one at 20 from the other
		// fan, sorted by giftCounts.
		assertEquals("[10金币*1, 20金币*1]", giftCounts(strip));
		strip.performClick();
		MemberGiftListActivity gifts = start(MemberGiftListActivity.class, nextStarted(profile));
		// The gift list shows the two gifts the member now holds.
		assertEquals(2, ((GridView) gifts.findViewById(R.id.member_list_gift_grid)).getAdapter().getCount());
	}

	@Test
	public void hostSharesLocation() throws Exception {
		// Here the logged-in user is the one with role "1", and the profile shown has role "0".
		int him = user("Tom", "0", "0");
		int me = user("Lily", "1", "1");
		logIn(me);
		// The location text the app sends is read from the MyLocation preference.
		prefs.edit().putString("MyLocation", "北京市东城区").commit();
		startChat();
		PacketCollector inbox = chatOf(him);
		MemberActivity2 profile = openProfile(him, "Tom", "0", "0");
		// The gift button is hidden for this pairing.
		assertEquals(View.GONE, profile.findViewById(R.id.member_menu_add_black).getVisibility());

		profile.findViewById(R.id.member_menu_location).performClick();
		TextView send = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.send_map);
		idle(2100);
		send.performClick();
		// The first tap only arms the button and changes its text; the second tap sends.
		assertEquals("再次单击，发送位置", send.getText().toString());
		idle(700);
		send.performClick();

		List<JSONObject> got = receive(inbox, 2);
		assertEquals("告诉你我现在的位置吧！我的位置是：北京市东城区", got.get(0).getString("content"));
		// The second message has type 2 and carries a link to the uploaded map file.
		assertEquals(2, got.get(1).getInt("type"));
		String url = got.get(1).getString("content");
		// The file must exist on the server under file/, named after the link's last path segment.
		assertTrue(url, new java.io.File(server.filesDir(), "file/" + url.substring(url.lastIndexOf('/') + 1)).isFile());
	}

	@Test
	public void chatFromProfile() throws Exception {
		int her = user("Lily", "1", "1");
		int me = user("Tom", "0", "0");
		logIn(me);
		startChat();
		PacketCollector inbox = chatOf(her);
		MemberActivity2 profile = openProfile(her, "Lily", "1", "1");

		profile.findViewById(R.id.member_menu_start_chatting).performClick();
		Intent intent = nextStarted(profile);
		// The chat button opens ChatActivity_old.
		assertEquals(ChatActivity_old.class.getName(), intent.getComponent().getClassName());
		ChatActivity_old chat = start(ChatActivity_old.class, intent);
		assertEquals("Lily", text(chat, R.id.chat_title));
		((EditText) chat.findViewById(R.id.chat_text_input)).setText("你好");
		chat.findViewById(R.id.chat_btn_text_send).performClick();

		JSONObject got = receive(inbox, 1).get(0);
		assertEquals("你好", got.getString("content"));
		// fromId is the viewer's id, so the member sees who wrote.
		assertEquals(me + "", got.getString("fromId"));
	}

	@Test
	public void avatarFullScreen() throws Exception {
		int her = user("Lily", "1", "1");
		// Uploaded under the same id + ".jpg" name that profileIntent puts in the icon extra.
		as(her).uploadIcon(picture(), her + ".jpg");
		logIn(user("Tom", "0", "0"));
		MemberActivity2 profile = openProfile(her, "Lily", "1", "1");

		profile.findViewById(R.id.member_icon).performClick();
		Intent intent = nextStarted(profile);
		assertEquals(FullPhotoActivity.class.getName(), intent.getComponent().getClassName());
		FullPhotoActivity full = start(FullPhotoActivity.class, intent);
		// The full-screen activity reports by toast when the picture has loaded.
		waitForToast("加载完成！");
		assertNotNull(((ImageView) full.findViewById(R.id.full_photo)).getDrawable());
	}

	@Test
	public void photoListsAndSecretGate() throws Exception {
		int her = user("Lily", "1", "1");
		ServerDao lily = as(her);
		lily.uploadPhoto(picture(), "1.jpg", 0);
		lily.uploadPhoto(picture(), "2.jpg", 1);
		int me = user("Tom", "0", "0");
		logIn(me);
		// Built through a controller so the test can pause and resume the profile later.
		org.robolectric.android.controller.ActivityController<MemberActivity2> screen = Robolectric
				.buildActivity(MemberActivity2.class, profileIntent(her, "Lily", "1", "1")).setup();
		final MemberActivity2 profile = screen.get();
		waitFor("photos", () -> hasBitmap(profile, R.id.member_photo_open_1)
				&& hasBitmap(profile, R.id.member_btn_photo_secret));

		profile.findViewById(R.id.member_photo_open_1).performClick();
		Intent intent = nextStarted(profile);
		assertEquals(MemberListPhotosActivity.class.getName(), intent.getComponent().getClassName());
		final MemberListPhotosActivity list = start(MemberListPhotosActivity.class, intent);
		final GridView grid = (GridView) list.findViewById(R.id.member_list_photos_grid);
		waitFor("public photo list", () -> grid.getAdapter().getCount() == 1);
		grid.performItemClick(null, 0, 0);
		Intent viewer = nextStarted(list);
		assertEquals(MemberPhotosActivity.class.getName(), viewer.getComponent().getClassName());
		// The public list opens the viewer with type 0.
		assertEquals(0, viewer.getIntExtra("type", -1));

		// she has not liked me: the secret photos stay shut
		idle(500);
		// Tapping the secret photo while the member has not liked the viewer must start nothing.
		profile.findViewById(R.id.member_btn_photo_secret).performClick();
		waitForToast("对方加您为好友才能查看私密照片！");
		// nextStarted returns null when no activity was started.
		assertNull(nextStarted(profile));

		// once she likes me, the next resume opens them
		lily.setFriend(her + "", me + "", 1, 1);
		// Resuming makes the profile read the relation again.
		screen.pause().resume();
		// The relation is reloaded asynchronously after resume, so each poll taps again and checks
		// whether the secret viewer (type 1) opened.
		waitFor("secret list opens", () -> {
			profile.findViewById(R.id.member_btn_photo_secret).performClick();
			Intent next = nextStarted(profile);
			return next != null && next.getIntExtra("type", -1) == 1;
		});
	}

	@Test
	public void hostsReceivedGifts() throws Exception {
		int her = user("Lily", "1", "1");
		int fan = user("Fan", "0", "0");
		server.addCoins(fan, 100);
		ServerDao fanDao = as(fan);
		// Two gifts priced 10 and one priced 20, so the member holds three gifts at two prices.
		fanDao.sendGift(her + "", 10, "1");
		fanDao.sendGift(her + "", 10, "1");
		fanDao.sendGift(her + "", 20, "3");
		logIn(user("Tom", "0", "0"));
		final MemberActivity2 profile = openProfile(her, "Lily", "1", "1");

		final LinearLayout strip = (LinearLayout) profile.findViewById(R.id.member_gift);
		waitFor("gift strip", () -> strip.getChildCount() == 2);
		assertEquals(View.VISIBLE, profile.findViewById(R.id.member_gift_title).getVisibility());
		// Grouped by price: two at 10, one at 20.
		assertEquals("[10金币*2, 20金币*1]", giftCounts(strip));
		// liking her reloads the profile: the strip is filled afresh, not again
		profile.findViewById(R.id.member_menu_add_friend).performClick();
		confirm("确认要更改你们的关系吗？");
		waitForToast("添加好友成功");
		// Gives the reload time to finish before the strip is counted again.
		idle(1500);
		assertEquals(2, strip.getChildCount());

		strip.performClick();
		Intent intent = nextStarted(profile);
		assertEquals(MemberGiftListActivity.class.getName(), intent.getComponent().getClassName());
		MemberGiftListActivity gifts = start(MemberGiftListActivity.class, intent);
		// The gift list shows every gift on its own, three entries, unlike the grouped strip.
		assertEquals(3, ((GridView) gifts.findViewById(R.id.member_list_gift_grid)).getAdapter().getCount());
	}

	// ------------------------------------------------------------------ rules and error paths

	@Test
	public void incompleteExtrasReopenWithProfile() throws Exception {
		int her = user("Lily", "1", "1");
		logIn(user("Tom", "0", "0"));
		// Creates the chat store, as MainActivity would before any profile opens.
		new ChatDaoImpl(context);
		// ChatActivity_old's member button passes the id alone
		Intent intent = new Intent(context, MemberActivity2.class).putExtra("id", her + "");
		final MemberActivity2 loading = start(MemberActivity2.class, intent);
		// The name shows a loading note while the screen fetches the missing fields.
		assertEquals("加载中...", text(loading, R.id.member_name));
		// With only the id, the screen fetches the profile, finishes, and starts itself again with
		// the full extras.
		waitFor("reopen", () -> loading.isFinishing());
		Intent reopen = nextStarted(loading);
		assertEquals(her + "", reopen.getStringExtra("id"));
		assertEquals("Lily", reopen.getStringExtra("name"));
		assertEquals("1", reopen.getStringExtra("sex"));
		assertEquals(her + ".jpg", reopen.getStringExtra("icon"));
		// The fetched extras match what profileIntent would put, singlePay "0" included.
		assertEquals("0", reopen.getStringExtra("singlePay"));

		// an id the server does not know
		start(MemberActivity2.class, new Intent(context, MemberActivity2.class).putExtra("id", "999999"));
		waitForToast("获取用户信息失败！");
	}

	@Test
	public void withoutNetworkShowsNote() throws Exception {
		int her = user("Lily", "1", "1");
		logIn(user("Tom", "0", "0"));
		// The network goes away before the screen starts, so its first load already sees no
		// connection.
		networkOff();
		final MemberActivity2 profile = start(MemberActivity2.class, profileIntent(her, "Lily", "1", "1"));
		waitFor("no-network note", () -> profile.findViewById(R.id.Mer_without_network).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, profile.findViewById(R.id.Mer_with_network).getVisibility());
		// Fields passed in the extras still show without the network.
		assertEquals("女", text(profile, R.id.member_sex));
	}

	@Test
	public void chatBeforeProfileArrives() throws Exception {
		int her = user("Lily", "1", "1");
		logIn(user("Tom", "0", "0"));
		MemberActivity2 profile;
		// the server holds every answer: the profile is still on its way when chat is tapped
		synchronized (server) {
			// Holding the server's lock keeps the profile's request from being answered until this
			// block ends, so the chat tap comes before the profile has loaded.
			profile = start(MemberActivity2.class, profileIntent(her, "Lily", "1", "1"));
			profile.findViewById(R.id.member_menu_start_chatting).performClick();
		}
		waitForToast("网络繁忙，请稍后再试....");
		// The chat screen is not started while the profile is missing.
		assertNull(nextStarted(profile));
	}

	@Test
	public void loggedOutOrOfflineOrRefused() throws Exception {
		int her = user("Lily", "1", "1");
		logIn(user("Tom", "0", "0"));
		MemberActivity2 profile = openProfile(her, "Lily", "1", "1");

		// the like list of a user the server does not know: it refuses
		MemberActivity2 ghost = start(MemberActivity2.class, profileIntent(999999, "Ghost", "0", "0"));
		// Lets the screen settle before the button is tapped.
		idle(300);
		ghost.findViewById(R.id.member_menu_add_friend).performClick();
		confirm("确认要更改你们的关系吗？");
		waitForToast("对不起，操作失败");

		// Kept to show that the offline click below opens no new dialog.
		Dialog asked = ShadowDialog.getLatestDialog();
		networkOff();
		profile.findViewById(R.id.member_menu_add_friend).performClick();
		waitForToast("没有连接到网络");
		// The same dialog is still the latest one, so the network check comes before any
		// confirmation.
		assertSame(asked, ShadowDialog.getLatestDialog());

		// With the stored password cleared, the next click goes to LoginActivity even though the
		// network is still off, so the login check comes before the network check.
		prefs.edit().putString("password", "").commit();
		profile.findViewById(R.id.member_menu_add_friend).performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted(profile).getComponent().getClassName());
	}

	@Test
	public void tooFewCoinsOrSystemMember() throws Exception {
		int her = user("Lily", "1", "1");
		int me = user("Tom", "0", "0");
		// 5 coins, less than the 10 the first gift costs.
		server.addCoins(me, 5);
		logIn(me);
		MemberActivity2 profile = openProfile(her, "Lily", "1", "1");
		profile.findViewById(R.id.member_menu_add_black).performClick();
		GridView grid = giftGrid();
		grid.performItemClick(null, 0, 0);
		// A confirming click, then the sending click, which is refused.
		grid.performItemClick(null, 0, 0);
		waitForToast("金币不足，请到您的账户充值");
		idle(500);
		// Neither balance moves after the refusal.
		assertEquals(5, server.getCoins(me));
		assertEquals(0, server.getCoins(her));

		// the system account (id "0") takes no gifts
		MemberActivity2 system = start(MemberActivity2.class, profileIntent(0, "系统", "0", "0"));
		system.findViewById(R.id.member_menu_add_black).performClick();
		grid = giftGrid();
		grid.performItemClick(null, 0, 0);
		// For the system account the first click on a gift is refused at once, with no confirming
		// toast.
		waitForToast("管理员不支持此操作");
	}

	@Test
	public void menuComplainsAndBlacklists() throws Exception {
		int her = user("Lily", "1", "1");
		int mia = user("Mia", "1", "1");
		int me = user("Tom", "0", "0");
		logIn(me);
		MemberActivity2 profile = openProfile(her, "Lily", "1", "1");
		profile.findViewById(R.id.member_btn_menu).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.memberdialog_complaint).performClick();
		Dialog complaint = ShadowDialog.getLatestDialog();
		// Confirming with an empty text is refused by toast.
		complaint.findViewById(R.id.dialog_alert_ensure).performClick();
		waitForToast("请输入投诉内容");
		// The menu is opened again to get a fresh complaint dialog.
		profile.findViewById(R.id.member_btn_menu).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.memberdialog_complaint).performClick();
		complaint = ShadowDialog.getLatestDialog();
		((EditText) complaint.findViewById(R.id.dialog_alert_edit)).setText("骚扰 & 辱骂");
		complaint.findViewById(R.id.dialog_alert_ensure).performClick();
		waitForToast("投诉成功");
		// The server records each complaint as "from->to: text"; startsWith leaves room for
		// whatever follows.
		assertTrue(server.complaints().get(0).startsWith(me + "->" + her + ": 骚扰 & 辱骂"));

		profile = openProfile(mia, "Mia", "1", "1");
		profile.findViewById(R.id.member_btn_menu).performClick();
		// Blacklisting from the menu needs no confirmation.
		ShadowDialog.getLatestDialog().findViewById(R.id.memberdialog_black).performClick();
		waitForToast("拉黑成功");
		// Checks the viewer's server blacklist for the second member.
		List<String> black = new ArrayList<String>();
		for (FriendItem item : as(me).getBlackList()) black.add(item.getId());
		assertTrue(black.contains(mia + ""));
	}

	// ------------------------------------------------------------------ helpers

	/** The extras every list that opens a profile puts (FriendsActivity, the near lists). */
	private Intent profileIntent(int id, String name, String sex, String role) {
		// MainActivity opens the chat store at every start, before any profile can be reached
		new ChatDaoImpl(context);
		// Android lists the task with the profile on top; the profile reads it on resume
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		// Puts MemberActivity2 on top of the reported task list.
		task.topActivity = new ComponentName(context, MemberActivity2.class);
		shadowOf((ActivityManager) context.getSystemService(android.content.Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
		// The extras a list passes; singlePay "0" and an icon named id + ".jpg" match what the
		// screen fetches when they are missing.
		return new Intent(context, MemberActivity2.class).putExtra("id", id + "").putExtra("name", name)
				.putExtra("sex", sex).putExtra("role", role).putExtra("singlePay", "0")
				.putExtra("icon", id + ".jpg");
	}

	private MemberActivity2 openProfile(int id, String name, String sex, String role) throws Exception {
		return openProfile(profileIntent(id, name, sex, role));
	}

	private MemberActivity2 openProfile(Intent intent) throws Exception {
		final MemberActivity2 profile = start(MemberActivity2.class, intent);
		// The title starts as 资料 and changes once the profile has loaded, so this waits for the
		// load.
		waitFor("profile", () -> !"资料".equals(text(profile, R.id.member_title)));
		return profile;
	}

	/** A client for another user: the app's own ServerDaoImpl with that user's id. */
	private ServerDao as(int id) {
		// A SharedPreferences file of the member's own, so this client never changes the logged-in
		// user's preferences.
		SharedPreferences p = context.getSharedPreferences("user_" + id, 0);
		// Committed before the client is built, so the id is already stored when ServerDaoImpl
		// reads it.
		p.edit().putString("id", id + "").commit();
		return new ServerDaoImpl(p);
	}

	private static Bitmap picture() {
		// A blank 64x64 bitmap, enough for an upload.
		return Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
	}

	/** The gift strip's counts, sorted (the strip's order is not stable). */
	private static String giftCounts(LinearLayout strip) {
		List<String> counts = new ArrayList<String>();
		// Reads each strip child's count label.
		for (int i = 0; i < strip.getChildCount(); i++) counts.add(text(strip.getChildAt(i), R.id.member_gift_item_count));
		Collections.sort(counts);
		return counts.toString();
	}

	private void confirm(String message) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Checks the latest dialog's message before pressing its positive button, so a wrong
		// dialog fails here.
		assertEquals(message, text(dialog.findViewById(R.id.custom_dialog_message)));
		dialog.findViewById(R.id.custom_dialog_positive).performClick();
	}

	private GridView giftGrid() throws Exception {
		final GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gift_grid);
		// The gift list loads asynchronously into the dialog's grid.
		waitFor("gift list", () -> grid.getAdapter().getCount() > 0);
		return grid;
	}

	private void networkOff() {
		// With no active network the app sees itself offline.
		shadowOf((android.net.ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
	}

	/** Android runs the services the app starts; here the footprint service (MainIntenServices). */
	private void runStartedServices() {
		Intent intent;
		// Drains every started service; only the footprint service is run, and all others are
		// dropped.
		while ((intent = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			ResolveInfo info = context.getPackageManager().resolveService(intent, 0);
			if (info != null && MainIntenServices.class.getName().equals(info.serviceInfo.name)) {
				// Each footprint intent runs through a freshly built MainIntenServices.
				Robolectric.buildIntentService(MainIntenServices.class, intent).create().startCommand(0, 1);
			}
		}
	}

	/** The app's chat service, logged in as the current user (LoginActivity starts it). */
	private void startChat() throws Exception {
		// Created without the LoginActivity path that would normally start it.
		chatService = Robolectric.buildService(MainService.class).create();
		final MainService service = chatService.get();
		service.getXmppManager().login();
		// The login finishes asynchronously, so authentication is polled.
		waitFor("chat login", () -> service.getXmppManager().getConnection().isAuthenticated());
	}

	/** The member's own chat client, to see what reaches the member. */
	private PacketCollector chatOf(int id) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("chat.messaging.example", 5222);
		// Plain connection and login with no TLS or SASL, since the member logs in directly.
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		config.setSASLAuthenticationEnabled(false);
		memberChat = new XMPPConnection(config);
		memberChat.connect();
		// The member logs in with the md5 of the shared test password.
		memberChat.login(id + "", md5(PASSWORD));
		// Collects chat-type messages only; packets of other types are ignored.
		return memberChat.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
	}

	/** Waits for n messages to reach the member. */
	private static List<JSONObject> receive(PacketCollector inbox, int n) throws Exception {
		List<JSONObject> got = new ArrayList<JSONObject>();
		// Gives up after 15 seconds, and the count assert below then fails.
		long end = System.currentTimeMillis() + 15000;
		while (got.size() < n && System.currentTimeMillis() < end) {
			// Runs the main looper so sends the app has posted go out.
			shadowOf(Looper.getMainLooper()).idle();
			Message m;
			while ((m = (Message) inbox.nextResult(20)) != null) got.add(new JSONObject(m.getBody()));
		}
		// Fails with a message naming the expected count if too few arrived.
		assertEquals(n + " chat messages", n, got.size());
		return got;
	}

	private static List<String> ids(List<FriendItem> items) {
		List<String> ids = new ArrayList<String>();
		// Keeps the server's order, and unlike the friends test it neither sorts nor accepts null.
		for (FriendItem item : items) ids.add(item.getId());
		return ids;
	}

	private static boolean hasBitmap(MemberActivity2 profile, int id) {
		ImageView view = (ImageView) profile.findViewById(id);
		// Only a BitmapDrawable counts as a loaded image here.
		return view.getDrawable() instanceof BitmapDrawable;
	}

	private static String text(android.app.Activity activity, int id) {
		return text(activity.findViewById(id));
	}

	/**
	 * Finds a view inside a row or dialog, not the whole activity.
	 */
	private static String text(View parent, int id) {
		return text(parent.findViewById(id));
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}
}
