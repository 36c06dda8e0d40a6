/*
 * Exercises the chat screens end to end against the test backend and chat server that ObarTestCase
 * provides. Each test creates users, and usually opens a Peer: a Smack client logged in as the
 * chat partner, whose next() returns the JSON body of the next message that partner receives. The
 * screen under test is driven through clicks, touches, dialog buttons and results fed back to the
 * activity, and the outcome is checked in toasts, list rows, the local database and the server's
 * coin and message records. ChatActivity sends over HTTP, while ChatActivity_old sends through
 * MainService's XMPP connection, which connectChat must log in first. Peers and the service are
 * torn down after every test.
 */
package com.android.obar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.obar.bean.ChatItem;
import com.android.obar.bean.DataResult;
import com.android.obar.bean.FriendItem;
import com.android.obar.bean.GiftItem;
import com.android.obar.cons.Constants;
import com.android.obar.dao.impl.ServerDaoImpl;
import com.android.obar.http.HttpServerAgent;
import com.android.obar.http.HttpServerAgentImpl;
import com.android.obar.sqlite.ChatDaoImpl;
import com.android.obar.sqlite.FriendDaoImpl;
import com.android.obar.tool.EmojiTool;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Chat: the live chat screen (ChatActivity) sends over HTTP, the
 * backend hands each message to the chat server, and the other user reads it there with a plain
 * Smack client.
 */
public class ChatJobsTest extends ObarTestCase {

	/**
	 * Every Peer made by peer() is recorded here so closePeers disconnects it even when a test
	 * fails part way.
	 */
	private final List<Peer> peers = new ArrayList<Peer>();

	/**
	 * Set only by the tests that use the older screen; it stays null otherwise.
	 */
	private ServiceController<MainService> service;

	@After
	public void closePeers() {
		for (Peer p : peers) p.close();
		if (service != null) service.destroy();
	}

	@Test
	public void textAndEmojiReachTheOtherUser_emptyBoxIsRefused() throws Exception {
		int me = user("Guest", "0", "0");
		int host = user("Host", "1", "1");
		Peer other = peer(host);
		logIn(me);
		ChatActivity chat = openChat(host, "Host", "0");

		// With an empty editor, send is refused with a toast and no message goes out.
		click(chat, R.id.activitychat_buttom_send);
		assertEquals("输入不能为空!", ShadowToast.getTextOfLatestToast());

		type(chat, "你好");
		click(chat, R.id.activitychat_buttom_emoji);
		idle(100);
		GridView emoji = (GridView) chat.findViewById(R.id.emoji_grid);
		// The first emoji in the grid is picked; since type() left the cursor at the end, the
		// emoji lands after the text.
		String picked = (String) emoji.getAdapter().getItem(0);
		emoji.performItemClick(null, 0, 0);
		assertEquals("你好" + picked, editor(chat).getText().toString());
		click(chat, R.id.activitychat_buttom_send);

		JSONObject got = other.next();
		assertEquals(String.valueOf(me), got.getString("fromId"));
		// What the partner receives is the emoji converted by EmojiTool.android2Ios, not the form
		// shown in the editor.
		assertEquals("你好" + EmojiTool.android2Ios(picked), got.getString("content"));
		final ListView list = (ListView) chat.findViewById(R.id.activitychat_list);
		// The list reaches two rows once the sent message is shown locally.
		waitFor("own row", () -> list.getAdapter().getCount() == 2);
	}

	@Test
	public void holdToRecordSendsVoice_tapPlaysIt() throws Exception {
		int me = user("Guest", "0", "0");
		int host = user("Host", "1", "1");
		Peer other = peer(host);
		logIn(me);
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Every MediaPlayer the app creates is collected so the playback check can look for one in
		// the STARTED state.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		ChatActivity chat = openChat(host, "Host", "0");
		// This button switches the input bar to the hold-to-talk layout, which must then be
		// visible.
		click(chat, R.id.activitychat_buttom_shuru);
		assertEquals(View.VISIBLE, chat.findViewById(R.id.activitychat_buttom_layout_voice).getVisibility());
		Button hold = (Button) chat.findViewById(R.id.activitychat_button_startvoice);

		// Pressing starts recording: the label changes and the recording dialog is shown.
		touch(hold, MotionEvent.ACTION_DOWN, 0);
		assertEquals("放开发送", hold.getText().toString());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Holding for 1.2 s gives the recording enough length that the sent file is at least 1000
		// bytes.
		idle(1200);
		touch(hold, MotionEvent.ACTION_UP, 0);
		assertEquals("按下说话", hold.getText().toString());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		JSONObject got = other.next();
		assertEquals(1, got.getInt("type"));
		assertTrue(got.getInt("fileSize") >= 1000);
		File stored = new File(server.filesDir(), "file/" + got.getString("fileName"));
		// The file stored by the backend must equal HostShadows.Microphone.SOUND, so the recorded
		// bytes reach the server unchanged.
		assertArrayEquals(HostShadows.Microphone.SOUND, Files.readAllBytes(stored.toPath()));

		// dragged away (more than 100 px): nothing is sent
		touch(hold, MotionEvent.ACTION_DOWN, 0);
		// The finger moves from y 0 to 150, more than 100 px, so the release cancels; the server
		// still holds only the one earlier message.
		touch(hold, MotionEvent.ACTION_MOVE, 150);
		touch(hold, MotionEvent.ACTION_UP, 150);
		idle(500);
		assertEquals(1, server.chatBodies(host).size());

		// a tap on the voice row downloads and plays it
		final ListView list = (ListView) chat.findViewById(R.id.activitychat_list);
		waitFor("voice row", () -> list.getAdapter().getCount() == 2);
		// Registers a 1500 ms media entry for the cache path, so the shadow player accepts the
		// file that the app downloads there.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Constants.CAHCE_FILE + "temp.mp3"),
				new ShadowMediaPlayer.MediaInfo(1500, 0));
		// Position 1 is the voice message row.
		list.performItemClick(null, 1, 1);
		waitFor("playing", () -> {
			for (MediaPlayer p : players) {
				if (shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED) return true;
			}
			return false;
		});
		// The played file must hold the recorded sound, so it was downloaded from the backend
		// before playback began.
		assertArrayEquals(HostShadows.Microphone.SOUND, Files.readAllBytes(new File(Constants.CAHCE_FILE + "temp.mp3").toPath()));
	}

	@Test
	public void photoFromGalleryAndCameraIsSent_tapShowsItAndSaveCopiesIt() throws Exception {
		int me = user("Guest", "0", "0");
		int host = user("Host", "1", "1");
		Peer other = peer(host);
		logIn(me);
		ChatActivity chat = openChat(host, "Host", "0");

		click(chat, R.id.activitychat_buttom_others);
		click(chat, R.id.activitychat_other_photo);
		// The gallery pick is started for a result with ACTION_GET_CONTENT; the test answers it
		// with a file Uri to the JPEG it wrote.
		ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		File picture = new File(context.getCacheDir(), "beach.jpg");
		writeJpeg(picture, 300, 200);
		shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		assertEquals(2, other.next().getInt("type"));

		// Registers the provider under the MediaStore authority, so the camera flow gets a content
		// Uri from it.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		// what the camera app writes where the app asked
		writeJpeg(new File(Constants.CAHCE_FILE + "camera.jpg"), 200, 300);
		click(chat, R.id.activitychat_buttom_others);
		click(chat, R.id.activitychat_other_canmer);
		ShadowActivity.IntentForResult shot = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		// A null result intent, as a camera that wrote to the requested output returns.
		shadowOf(chat).receiveResult(shot.intent, Activity.RESULT_OK, null);
		JSONObject photo = other.next();
		assertEquals(2, photo.getInt("type"));

		// tapping an image opens it; save copies it to the card
		final ListView list = (ListView) chat.findViewById(R.id.activitychat_list);
		// rows() keeps only image messages with a sender; index 1 is the second photo, the camera
		// one, whose body was read into photo.
		waitFor("two photos", () -> rows(list, ChatItem.TYPE_IMAGE).size() == 2);
		// getView builds the row directly from the adapter, without depending on which children
		// the list has laid out.
		View row = list.getAdapter().getView(rows(list, ChatItem.TYPE_IMAGE).get(1), null, list);
		row.findViewById(R.id.activitychat_me_body).performClick();
		Intent open = shadowOf(chat).getNextStartedActivity();
		assertEquals(ChatImageActivity.class.getName(), open.getComponent().getClassName());
		// The image screen gets the message content, not the file name, in its file_name extra.
		assertEquals(photo.getString("content"), open.getStringExtra("file_name"));
		ChatImageActivity image = start(ChatImageActivity.class, open);
		final File cached = new File(Constants.CAHCE_FILE + photo.getString("fileName"));
		// The picture is cached under the message's fileName before save can copy it.
		waitFor("the picture", () -> cached.isFile());
		image.findViewById(R.id.imgchat_save).performClick();
		// After a successful save the toast names the copied path and the image screen finishes.
		waitForToast("文件保存成功,已保存到" + Constants.SDCARD_PATH + photo.getString("fileName") + "目录");
		assertTrue(new File(Constants.SDCARD_PATH + photo.getString("fileName")).isFile());
		assertTrue(image.isFinishing());

		// a picture that is not on the device
		ChatImageActivity missing = start(ChatImageActivity.class,
				new Intent(context, ChatImageActivity.class).putExtra("file_name", "http://api.media.example/cache/file/none.jpg"));
		missing.findViewById(R.id.imgchat_save).performClick();
		waitForToast("文件索引错误,稍后重试!");
	}

	@Test
	public void hostSendsLocationTextAndMap() throws Exception {
		int me = user("Host", "1", "1");
		int guest = user("Guest", "0", "0");
		// A host with a fee of 10: the chat note shows that fee.
		server.setProfile(me, "singlePay", "10");
		Peer other = peer(guest);
		logIn(me);
		// what the location client leaves for the app
		prefs.edit().putString("MyLocation", "北京市东城区").commit();
		ChatActivity chat = openChat(guest, "Guest", "0");
		assertEquals("每条消息收取对方\t10\t金币.", ((TextView) chat.findViewById(R.id.chat_note)).getText().toString());
		click(chat, R.id.activitychat_buttom_others);
		// A host's extras menu offers location but hides gift and pursue; a guest sees the
		// reverse, as checked at the gift test.
		assertEquals(View.VISIBLE, ((View) chat.findViewById(R.id.activitychat_other_weizhi).getParent()).getVisibility());
		assertEquals(View.GONE, ((View) chat.findViewById(R.id.activitychat_other_gift).getParent()).getVisibility());
		assertEquals(View.GONE, ((View) chat.findViewById(R.id.activitychat_other_zuiqiu).getParent()).getVisibility());
		click(chat, R.id.activitychat_other_weizhi);
		Dialog map = ShadowDialog.getLatestDialog();
		idle(800);
		map.findViewById(R.id.send_map).performClick();
		// The location button sends two messages: a type 0 text built from MyLocation and a type 2
		// map picture, in either order.
		List<JSONObject> got = Arrays.asList(other.next(), other.next());
		assertFalse(map.isShowing());
		assertTrue(has(got, 0, "告诉你我现在的位置吧！我的位置是：北京市东城区"));
		// has() with null content matches any body of type 2.
		assertTrue(has(got, 2, null));
	}

	@Test
	public void guestGivesGiftInChat() throws Exception {
		int me = user("Guest", "0", "0");
		int host = user("Host", "1", "1");
		// 100 coins so the first gift in the list is affordable.
		server.addCoins(me, 100);
		Peer other = peer(host);
		logIn(me);
		ChatActivity chat = openChat(host, "Host", "0");
		click(chat, R.id.activitychat_buttom_others);
		assertEquals(View.GONE, ((View) chat.findViewById(R.id.activitychat_other_weizhi).getParent()).getVisibility());
		click(chat, R.id.activitychat_other_gift);
		Dialog dialog = ShadowDialog.getLatestDialog();
		final GridView grid = (GridView) dialog.findViewById(R.id.gift_grid);
		waitFor("gifts", () -> grid.getChildCount() > 0);
		GiftItem rose = (GiftItem) grid.getAdapter().getItem(0);
		final File picture = new File(Constants.CAHCE_FILE + rose.getUrl());
		waitFor("gift picture", () -> picture.isFile());
		// The first tap only asks for confirmation in a toast and sends nothing; the second tap on
		// the same gift sends it.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		waitForToast(rose.getName() + " " + rose.getPayValue() + "金币，确认发送请再点击一次");
		assertEquals(0, server.chatBodies(host).size());
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		List<JSONObject> got = Arrays.asList(other.next(), other.next());
		assertTrue(has(got, 0, "我花了" + rose.getPayValue() + "金币给你送个" + rose.getName() + "，喜欢不？"));
		assertTrue(has(got, 2, null));
		// The price is deducted once; a gift priced "10" leaves 90.
		final int left = 100 - Integer.parseInt(rose.getPayValue());
		waitFor("gift paid", () -> server.getCoins(me) == left);
	}

	@Test
	public void pursueShowsTheServersAnswer() throws Exception {
		int me = user("Guest", "0", "0");
		int host = user("Host", "1", "1");
		Peer other = peer(host);
		logIn(me);
		ChatActivity chat = openChat(host, "Host", "0");
		click(chat, R.id.activitychat_buttom_others);
		click(chat, R.id.activitychat_other_zuiqiu);
		Dialog pursue = ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, pursue.findViewById(R.id.pursue_item_photo).getVisibility());
		pursue.findViewById(R.id.pursue_item_friend).performClick();
		// With no coins the pursue request is refused with a toast.
		waitForToast("金币不足，请充值");

		server.addCoins(me, 100);
		click(chat, R.id.activitychat_buttom_others);
		click(chat, R.id.activitychat_other_zuiqiu);
		pursue = ShadowDialog.getLatestDialog();
		pursue.findViewById(R.id.pursue_item_friend).performClick();
		waitForToast("发送追求成功");
		assertFalse(pursue.isShowing());
		JSONObject got = other.next();
		assertEquals(3, got.getInt("type"));
		assertEquals("Guest追求了你", got.getString("content"));
		// The whole 100 coins move from the guest to the host: 0 and 100.
		assertEquals(0, server.getCoins(me));
		assertEquals(100, server.getCoins(host));
	}

	@Test
	public void pursueThatFailsIsNotReportedSent() throws Exception {
		int me = user("Guest", "0", "0");
		int host = user("Host", "1", "1");
		server.addCoins(me, 100);
		logIn(me);
		ChatActivity chat = openChat(host, "Host", "0");
		// Both screens are opened while the backend is still running; then it is stopped so each
		// screen's pursue request fails.
		ChatActivity_old old = start(ChatActivity_old.class, oldChat(host, "Host", 0));
		// no network: the backend can't be reached (the next test starts a new one)
		server.stop();
		server = null;
		click(chat, R.id.activitychat_buttom_others);
		click(chat, R.id.activitychat_other_zuiqiu);
		ShadowDialog.getLatestDialog().findViewById(R.id.pursue_item_friend).performClick();
		waitForToast("发送追求失败");
		// Cleared so the second wait matches a toast from the older screen rather than the one
		// already shown.
		ShadowToast.reset();
		old.findViewById(R.id.chat_menu_pursue).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.pursue_item_friend).performClick();
		waitForToast("发送追求失败");
	}

	@Test
	public void openedWithoutFriendOrOwnData_closes() throws Exception {
		int host = user("Host", "1", "1");
		// not logged in: no own data in the preferences
		Intent intent = new Intent(context, ChatActivity.class).putExtra("friendId", String.valueOf(host))
				.putExtra("friendIcon", host + ".jpg").putExtra("friendName", "Host").putExtra("singlePay", "0");
		// create() alone is enough: the screen finishes during onCreate when own data is missing.
		assertTrue(Robolectric.buildActivity(ChatActivity.class, intent).create().get().isFinishing());
		assertEquals("数据出现异常,稍后重新进入...", ShadowToast.getTextOfLatestToast());
		logIn(user("Guest", "0", "0"));
		// Logged in now, but without friendId the screen still finishes.
		intent.removeExtra("friendId");
		assertTrue(Robolectric.buildActivity(ChatActivity.class, intent).create().get().isFinishing());
	}

	@Test
	public void clearHistory_complainBlacklistsThePartner() throws Exception {
		int me = user("Guest", "0", "0");
		int host = user("Host", "1", "1");
		logIn(me);
		ChatActivity chat = openChat(host, "Host", "0");
		type(chat, "hi");
		click(chat, R.id.activitychat_buttom_send);
		final ListView list = (ListView) chat.findViewById(R.id.activitychat_list);
		waitFor("own row", () -> list.getAdapter().getCount() == 2);

		// The top button opens the function menu with clear and complain entries.
		click(chat, R.id.activitychat_top_submit);
		ShadowDialog.getLatestDialog().findViewById(R.id.function_clearchat).performClick();
		waitFor("empty chat", () -> list.getAdapter().getCount() == 0);
		// Clearing removes the pair's rows and the entry in the recent list.
		ChatDaoImpl dao = new ChatDaoImpl(context);
		assertEquals(0, dao.count(String.valueOf(me), String.valueOf(host)));
		assertEquals(0, dao.recent(String.valueOf(me)).size());

		ServerDaoImpl api = new ServerDaoImpl(prefs);
		click(chat, R.id.activitychat_top_submit);
		ShadowDialog.getLatestDialog().findViewById(R.id.function_doback).performClick();
		Dialog complaint = ShadowDialog.getLatestDialog();
		// Ensure with an empty complaint is refused; after 300 ms the blacklist is still empty.
		complaint.findViewById(R.id.dialog_alert_ensure).performClick();
		waitForToast("请输入投诉内容");
		idle(300);
		assertEquals(0, api.getBlackList().size());

		click(chat, R.id.activitychat_top_submit);
		ShadowDialog.getLatestDialog().findViewById(R.id.function_doback).performClick();
		complaint = ShadowDialog.getLatestDialog();
		((EditText) complaint.findViewById(R.id.dialog_alert_edit)).setText("骚扰");
		complaint.findViewById(R.id.dialog_alert_ensure).performClick();
		waitForToast("投诉成功");
		List<FriendItem> black = api.getBlackList();
		assertEquals(1, black.size());
		assertEquals(String.valueOf(host), black.get(0).getId());
	}

	@Test
	public void refusedForWantOfCoins_offersRechargeAndShare() throws Exception {
		int me = user("Guest", "0", "0");
		int host = user("Host", "1", "1");
		server.setProfile(host, "singlePay", "10");
		Peer other = peer(host);
		logIn(me);
		// The fee of 10 is set on the server and passed as an extra; the first message is free and
		// reaches the partner.
		ChatActivity chat = openChat(host, "Host", "10");
		type(chat, "first one is free");
		click(chat, R.id.activitychat_buttom_send);
		other.next();
		idle(300);
		// The second message is refused for want of coins, and the refusal dialog offers recharge
		// and share.
		Dialog noGoin = refused(chat, "second");
		assertEquals("金币不足", ((TextView) noGoin.findViewById(R.id.dialog_nogoin_message)).getText().toString());
		assertEquals(View.VISIBLE, noGoin.findViewById(R.id.dialog_nogoin_share).getVisibility());
		assertEquals(1, server.chatBodies(host).size());
		noGoin.findViewById(R.id.dialog_nogoin_cancel).performClick();
		assertFalse(noGoin.isShowing());

		noGoin = refused(chat, "again");
		noGoin.findViewById(R.id.dialog_nogoin_share).performClick();
		assertFalse(noGoin.isShowing());
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.wechat) != null);

		noGoin = refused(chat, "and again");
		noGoin.findViewById(R.id.dialog_nogoin_submit).performClick();
		assertFalse(noGoin.isShowing());
		// Recharge sends nothing: the server still holds one message and the recharge web screen
		// is started.
		assertEquals(1, server.chatBodies(host).size());
		assertEquals(RechargeWebViewActivity.class.getName(), nextStarted(chat).getComponent().getClassName());
	}

	@Test
	public void oldChatSendsOverTheChatServer_firstFreeThenServerCharge() throws Exception {
		int me = user("Guest", "0", "0");
		int host = user("Host", "1", "1");
		server.setProfile(host, "singlePay", "5");
		// With 8 coins and a fee of 5: the first message is free (8 left), the second costs 5 (3
		// left, host gets 5), and the third is refused because 3 is less than 5.
		server.addCoins(me, 8);
		Peer other = peer(host);
		logIn(me);
		service = connectChat(context);
		ChatActivity_old chat = start(ChatActivity_old.class, oldChat(host, "Host", 5));
		assertEquals("发送每条消息5个金币，第一条免费！",
				((TextView) chat.findViewById(R.id.chat_layout_chat_warn_note)).getText().toString());
		oldSend(chat, "hello");
		JSONObject got = other.next();
		assertEquals(String.valueOf(me), got.getString("fromId"));
		assertEquals("hello", got.getString("content"));
		assertEquals("8", prefs.getString("goldCoin", ""));
		final ChatDaoImpl dao = new ChatDaoImpl(context);
		// The stored row's state turns to success once the send is confirmed.
		waitFor("confirmed", () -> dao.read(String.valueOf(me), String.valueOf(host), 0, 1).get(0).getmState() == ChatItem.STATE_SUCCESS);

		oldSend(chat, "again");
		assertEquals("again", other.next().getString("content"));
		assertEquals("3", prefs.getString("goldCoin", ""));
		assertEquals(3, server.getCoins(me));
		assertEquals(5, server.getCoins(host));
		oldSend(chat, "no more");
		waitForToast("金币不足，请到您的账户充值");
		// The refused third message is not stored, so the pair holds two rows.
		assertEquals(2, dao.count(String.valueOf(me), String.valueOf(host)));

		// a balance on the device that the server does not hold: the server refuses, nothing is sent
		prefs.edit().putString("goldCoin", "50").commit();
		// The device believes there are 50 coins but the server holds 3; read at offset 2 returns
		// this message's row, which must turn failed while both balances stay put.
		oldSend(chat, "unpaid");
		waitFor("failed", () -> dao.read(String.valueOf(me), String.valueOf(host), 2, 1).get(0).getmState() == ChatItem.STATE_FAILED);
		assertEquals(3, server.getCoins(me));
		assertEquals(5, server.getCoins(host));
		idle(300);
		// Nothing must have reached the partner's collector.
		assertNull(other.inbox.pollResult());
	}

	@Test
	public void oldChatMenus_copyForwardDeleteClearAndBlacklist() throws Exception {
		int me = user("Guest", "0", "0");
		int host = user("Host", "1", "1");
		int carol = user("Carol", "1", "1");
		Peer other = peer(host);
		Peer third = peer(carol);
		logIn(me);
		// the friends list that the friends tab keeps on the device (people I like)
		ServerDaoImpl dao = new ServerDaoImpl(prefs);
		// Makes the third user a liked friend, then saves the like list into the local friend
		// table that the forward dialog's spinner reads.
		dao.setFriend(String.valueOf(me), String.valueOf(carol), 1, 1);
		for (FriendItem f : dao.getLikeList()) new FriendDaoImpl(context).saveFriendInfo(f);
		service = connectChat(context);
		ChatActivity_old chat = start(ChatActivity_old.class, oldChat(host, "Host", 0));
		oldSend(chat, "copy me");
		other.next();
		final ListView list = (ListView) chat.findViewById(R.id.chat_list);
		// Two laid-out children: the sent message is at child 1.
		waitFor("own row", () -> list.getChildCount() == 2);

		list.getChildAt(1).findViewById(R.id.content).performLongClick();
		popup().findViewById(R.id.pop_menu_1).performClick();
		assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
		ClipboardManager clip = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("copy me", clip.getPrimaryClip().getItemAt(0).getText().toString());

		list.getChildAt(1).findViewById(R.id.content).performLongClick();
		popup().findViewById(R.id.pop_menu_2).performClick();
		AlertDialog forward = ShadowAlertDialog.getLatestAlertDialog();
		// Carol, the friend saved last (the table may hold rows from earlier tests)
		Spinner friendsSpinner = (Spinner) forward.findViewById(R.id.list_friend_spinner);
		// The last spinner entry is the friend saved last.
		friendsSpinner.setSelection(friendsSpinner.getCount() - 1);
		forward.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(100);
		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
		JSONObject forwarded = third.next();
		assertEquals("copy me", forwarded.getString("content"));
		assertEquals(String.valueOf(me), forwarded.getString("fromId"));

		final ChatDaoImpl chats = new ChatDaoImpl(context);
		// Counted before the delete so the check below can show the delete made no send broadcast.
		int sends = sendBroadcasts();
		list.getChildAt(1).findViewById(R.id.content).performLongClick();
		popup().findViewById(R.id.pop_menu_3).performClick();
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		waitFor("deleted", () -> list.getAdapter().getCount() == 0);
		assertEquals(0, chats.count(String.valueOf(me), String.valueOf(host)));
		// the delete asks for no message to be sent, with or without content
		assertEquals(sends, sendBroadcasts());

		// deleting sends nothing to the partner: the next message they get is the next one sent
		oldSend(chat, "one more");
		assertEquals("one more", other.next().optString("content"));
		chat.findViewById(R.id.chat_btn_menu).performClick();
		popup().findViewById(R.id.chat_btn_menu_clear).performClick();
		waitFor("cleared", () -> list.getAdapter().getCount() == 0);
		assertEquals(0, chats.count(String.valueOf(me), String.valueOf(host)));

		chat.findViewById(R.id.chat_btn_menu).performClick();
		popup().findViewById(R.id.chat_btn_menu_black).performClick();
		Dialog complaint = ShadowDialog.getLatestDialog();
		((EditText) complaint.findViewById(R.id.etContent)).setText("spam");
		complaint.findViewById(R.id.custom_dialog_positive).performClick();
		waitForToast("拉黑举报成功");
		assertTrue(chat.isFinishing());
		assertEquals(String.valueOf(host), dao.getBlackList().get(0).getId());
	}

	/** A gift list answered as success but without its list: the type buttons still load gifts. */
	@Test
	public void giftListAnsweredWithoutList() throws Exception {
		int me = user("Guest", "0", "0");
		int host = user("Host", "1", "1");
		logIn(me);
		ChatActivity chat = openChat(host, "Host", "0");
		click(chat, R.id.activitychat_buttom_others);
		// what the client reads from an answer whose msg is no list: success, no data, no net status
		final HttpServerAgent real = HttpServerAgentImpl.getInstance();
		// Replaces the agent singleton through its static field with a proxy that forwards every
		// call except netGetGiftList, which returns a result with msgNo 1 and no data.
		ReflectionHelpers.setStaticField(HttpServerAgentImpl.class, "instance", Proxy.newProxyInstance(
				HttpServerAgent.class.getClassLoader(), new Class<?>[] { HttpServerAgent.class },
				(proxy, method, args) -> {
					if (!"netGetGiftList".equals(method.getName())) return method.invoke(real, args);
					DataResult<List<GiftItem>> answer = new DataResult<List<GiftItem>>();
					answer.setMsgNo(1);
					return answer;
				}));
		try {
			click(chat, R.id.activitychat_other_gift);
		} finally {
			// Restored in finally so later clicks and tests use the real agent even if the click
			// throws.
			ReflectionHelpers.setStaticField(HttpServerAgentImpl.class, "instance", real);
		}
		// The dialog still opens after the network toast, and a type button fetches gifts through
		// the restored agent.
		waitForToast("网络不顺畅");
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.gift_type_btn1).performClick();
		final GridView grid = (GridView) dialog.findViewById(R.id.gift_grid);
		waitFor("gifts", () -> grid.getChildCount() > 0);
	}

	/** The notice, the menu and the complaint box of a chat screen opened after another one closed are that screen's. */
	@Test
	public void dialogsOfALaterChatScreen() throws Exception {
		int guest = user("Guest", "0", "0");
		// a host without a fee: the chat screen shows a notice, once for each host
		logIn(user("Host", "1", "1"));
		// A host without a fee sees the notice on opening; a second host is used below so the
		// notice is shown again.
		ChatActivity first = openChat(guest, "Guest", "0");
		click(first, R.id.activitychat_top_submit);
		ShadowDialog.getLatestDialog().findViewById(R.id.function_doback).performClick();
		// The complaint box is cancelled and the first screen finished before the second screen
		// opens.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_alert_cancle).performClick();
		first.finish();

		logIn(user("Hera", "1", "1"));
		ChatActivity second = openChat(guest, "Guest", "0");
		Dialog notice = ShadowDialog.getLatestDialog();
		assertEquals("重要提示", ((TextView) notice.findViewById(R.id.dialog_toast_title)).getText().toString());
		// Each assertSame checks that the dialog's views were built on the second screen, not the
		// finished first one.
		assertSame(second, notice.findViewById(R.id.dialog_toast_title).getContext());
		click(second, R.id.activitychat_top_submit);
		View complain = ShadowDialog.getLatestDialog().findViewById(R.id.function_doback);
		assertSame(second, complain.getContext());
		complain.performClick();
		assertSame(second, ShadowDialog.getLatestDialog().findViewById(R.id.dialog_alert_edit).getContext());
	}

	// ------------------------------------------------------------------ helpers

	private ChatActivity openChat(int friendId, String name, String singlePay) {
		// the extras a recent row (RecentActivity) hands to the chat screen
		Intent intent = new Intent(context, ChatActivity.class);
		// The same extras as the older screen's, except that singlePay is a String here and an int
		// there.
		intent.putExtra("friendId", String.valueOf(friendId));
		intent.putExtra("friendIcon", friendId + ".jpg");
		intent.putExtra("friendName", name);
		intent.putExtra("friendSex", "1");
		intent.putExtra("singlePay", singlePay);
		return start(ChatActivity.class, intent);
	}

	/** Sends a message that the server refuses for want of coins; returns the dialog shown. */
	private static Dialog refused(Activity chat, String text) throws Exception {
		// Remembered so the wait below ignores any dialog already shown and waits for a new
		// refusal dialog.
		final Dialog before = ShadowDialog.getLatestDialog();
		type(chat, text);
		click(chat, R.id.activitychat_buttom_send);
		// The new dialog must also contain the refusal message view, so an unrelated dialog does
		// not end the wait.
		waitFor("refusal", () -> ShadowDialog.getLatestDialog() != before
				&& ShadowDialog.getLatestDialog().findViewById(R.id.dialog_nogoin_message) != null);
		return ShadowDialog.getLatestDialog();
	}

	/** The extras the profile screen (MemberActivity2) gives the older chat screen. */
	private Intent oldChat(int friendId, String name, int singlePay) {
		Bundle extras = new Bundle();
		extras.putString("friendId", String.valueOf(friendId));
		extras.putString("friendIcon", friendId + ".jpg");
		extras.putString("friendName", name);
		extras.putString("friendSex", "1");
		// The older screen reads singlePay as an int.
		extras.putInt("singlePay", singlePay);
		return new Intent(context, ChatActivity_old.class).putExtras(extras);
	}

	private static void oldSend(Activity chat, String text) throws Exception {
		((EditText) chat.findViewById(R.id.chat_text_input)).setText(text);
		chat.findViewById(R.id.chat_btn_text_send).performClick();
		// A short idle lets the send's posted work run before the caller checks results.
		idle(100);
	}

	/** How many send-message broadcasts the app has made so far. */
	private static int sendBroadcasts() {
		int n = 0;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			// Only broadcasts with the send-message action are counted; other broadcasts are
			// ignored.
			if ("com.android.obar.sendMessage".equals(i.getAction())) n++;
		}
		return n;
	}

	private static View popup() {
		// The content view of the most recent popup window, which holds the menu entries.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** Starts the chat service and logs it in, as a login does (com.android.obar.loginServer). */
	static ServiceController<MainService> connectChat(Context context) throws Exception {
		// Only create() is called on the service; the login broadcast then makes it connect, and
		// the wait ends once its XMPP connection is authenticated.
		ServiceController<MainService> service = Robolectric.buildService(MainService.class).create();
		final MainService s = service.get();
		context.sendBroadcast(new Intent("com.android.obar.loginServer"));
		waitFor("chat login", () -> s.getXmppManager().getConnection().isAuthenticated());
		return service;
	}

	private static void touch(View v, int action, float y) {
		// A single event with down and event time 0, at x 10 and the given y, with no meta state.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
	}

	/** A picture as a phone's camera or gallery holds it. */
	private static void writeJpeg(File file, int width, int height) throws Exception {
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// A solid colour fill gives the JPEG a plain, valid picture.
		bitmap.eraseColor(Color.rgb(30, 120, 200));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	/** Positions of the messages of this type in a chat list (time rows have no sender). */
	private static List<Integer> rows(ListView list, int type) {
		List<Integer> found = new ArrayList<Integer>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			ChatItem item = (ChatItem) list.getAdapter().getItem(i);
			// Rows without a sender, such as time rows, are skipped, so the result holds list
			// positions of real messages only.
			if (item.getSenderId() != null && item.getmType() == type) found.add(i);
		}
		return found;
	}

	private static boolean has(List<JSONObject> bodies, int type, String content) throws Exception {
		for (JSONObject b : bodies) {
			// A null content matches any body of the type; otherwise the content must be equal.
			if (b.getInt("type") == type && (content == null || content.equals(b.getString("content")))) return true;
		}
		return false;
	}

	private static EditText editor(Activity a) {
		return (EditText) a.findViewById(R.id.activitychat_buttom_editor);
	}

	/** Typing leaves the cursor at the end of the text. */
	private static void type(Activity a, String text) {
		editor(a).setText(text);
		// Leaves the cursor after the text so an emoji picked next is appended.
		editor(a).setSelection(text.length());
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private Peer peer(int id) throws Exception {
		// The Peer connects and logs in during construction; registering it ensures it is closed
		// after the test.
		Peer p = new Peer(id);
		peers.add(p);
		return p;
	}

	/** Host part: the phone's media provider, which registers a file that a camera is to write. */
	public static class MediaStoreProvider extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The other user's chat client: Smack 3 with the app's own settings (no TLS, no SASL). */
	static class Peer {
		final XMPPConnection conn;
		final PacketCollector inbox;

		Peer(int id) throws Exception {
			// Connects to the local chat server on port 5222, using the service name that message
			// addresses end with.
			ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222,
					"chat.messaging.example");
			// TLS and SASL are off as in the app's own settings, and reconnection is off so a
			// closed peer stays closed.
			config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
			config.setSASLAuthenticationEnabled(false);
			config.setReconnectionAllowed(false);
			conn = new XMPPConnection(config);
			conn.connect();
			// The collector is created before login so no message sent right after login is
			// missed.
			inbox = conn.createPacketCollector(new PacketTypeFilter(Message.class));
			// The user logs in with the MD5 of the shared PASSWORD.
			conn.login(String.valueOf(id), md5(PASSWORD));
		}

		/** The body of the next chat message that reaches this user. */
		JSONObject next() throws Exception {
			// A one-element array lets the lambda hand the message out; messages without a body
			// are skipped, and the wait ends at the first one that has a body.
			final Message[] got = new Message[1];
			waitFor("a chat message for the other user", () -> {
				Message m = (Message) inbox.pollResult();
				if (m != null && m.getBody() != null) got[0] = m;
				return got[0] != null;
			});
			return new JSONObject(got[0].getBody());
		}

		void send(int toId, JSONObject body) {
			// Addresses the message to the user's id at the chat service, with the JSON text as
			// body.
			Message m = new Message(toId + "@chat.messaging.example", Message.Type.chat);
			m.setBody(body.toString());
			conn.sendPacket(m);
		}

		void close() {
			// Disconnects only a live connection, so calling close on a peer whose connection has
			// already dropped does nothing.
			if (conn.isConnected()) conn.disconnect();
		}
	}
}
