/*
 * Covers the settings screens reached from the account tab, and the app's background parts: the
 * XMPP chat connection run by MainService, network and login broadcasts, the IntentService that
 * posts feedback, push notices and the crash handler. accountTab logs in and builds MainActivity
 * for the settings tests. The chat service comes from startChat or chatOnline, and its controller
 * is destroyed after each test. Messages are injected through the test server's HTTP sendTextMsg
 * endpoint, and network loss is simulated by swapping the active network info in both the test
 * context and the service. Clicking, typing and dialog helpers come from AccountMoneyJobsTest.
 */
package com.android.obar;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Process;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.android.obar.bean.RecentItem;
import com.android.obar.cons.Constants;
import com.android.obar.sqlite.ChatDaoImpl;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import static com.android.obar.AccountMoneyJobsTest.click;
import static com.android.obar.AccountMoneyJobsTest.startedFrom;
import static com.android.obar.AccountMoneyJobsTest.text;
import static com.android.obar.AccountMoneyJobsTest.type;
import static com.android.obar.AccountMoneyJobsTest.waitForDialogWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings and the background parts: the chat connection, the
 * background service, push notices and the crash logger.
 */
public class SettingsBackgroundJobsTest extends ObarTestCase {

	/**
	 * Set by accountTab; the login-elsewhere test reads the main screen from it.
	 */
	private ActivityController<MainActivity> mainController;
	/**
	 * Set by startChat, and destroyed by stopChat when it is not null.
	 */
	private ServiceController<MainService> chatService;

	@After
	public void stopChat() {
		if (chatService != null) chatService.destroy();
	}

	// ------------------------------------------------------------------ password chooser

	@Test
	public void passwordChooserOffersLoginResetAndForHostsCashChange() throws Exception {
		int guest = user("Una", "1", "0");
		AccountActivity account = accountTab(guest);
		click(account, R.id.account_btn_reset_password);
		Dialog chooser = waitForDialogWith(R.id.alert_modify_loginpwd);
		// For the first account the cash-password row is hidden.
		assertEquals(View.GONE, chooser.findViewById(R.id.alert_modify_cashpwd).getVisibility());
		chooser.findViewById(R.id.alert_modify_loginpwd).performClick();
		// Choosing a row closes the chooser before the next screen starts.
		assertFalse(chooser.isShowing());
		startedFrom(account, Accont_reset_password_Activity.class);

		// The same account tab, now logged in as another account, shows the cash row, so the
		// chooser decides this on every click.
		logIn(user("Vera", "1", "1"));
		click(account, R.id.account_btn_reset_password);
		chooser = waitForDialogWith(R.id.alert_modify_cashpwd);
		assertEquals(View.VISIBLE, chooser.findViewById(R.id.alert_modify_cashpwd).getVisibility());
		chooser.findViewById(R.id.alert_modify_cashpwd).performClick();
		startedFrom(account, ModifyCashPasswordActivity.class);
	}

	// ------------------------------------------------------------------ notification settings

	@Test
	public void notificationSwitchesDecideNoticeRingAndVibration() throws Exception {
		final List<DataSource> rings = Collections.synchronizedList(new ArrayList<DataSource>());
		// Records every data source a MediaPlayer is given and reports a 300 ms clip with no
		// preparation delay, so the rings list shows each ring the app tried to play.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				rings.add(source);
				return new ShadowMediaPlayer.MediaInfo(300, 0);
			}
		});
		final int peer = user("Pam", "1", "1");
		final int id = user("Ned", "0", "0");
		AccountActivity account = accountTab(id);
		click(account, R.id.account_btn_message_notification);
		AlertActivity alert = start(AlertActivity.class, startedFrom(account, AlertActivity.class));
		ListView list = alert.getListView();
		// Four switches. Clicking each row once turns notices, voice and vibration off and night
		// mute on, as the reads below show against their opposite defaults.
		assertEquals(4, list.getAdapter().getCount());
		for (int i = 0; i < 4; i++) {
			clickRow(list, i);
		}
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		assertFalse(settings.getBoolean("SETTINGS_MESSAGE_NOTICE_ENABLED", true));
		assertFalse(settings.getBoolean("SETTINGS_VOICE_NOTICE_ENABLED", true));
		assertTrue(settings.getBoolean("SETTINGS_NIGHT_MUTE_ENABLED", false));
		assertFalse(settings.getBoolean("SETTINGS_VIBRATE_NOTICE_ENABLED", true));
		click(alert, R.id.alert_btn_return);
		assertTrue(alert.isFinishing());

		// a message arrives over the chat connection with notices, voice and vibration off: none
		MainService chat = chatOnline();
		final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		sendTextMsg(peer, id, "在吗");
		// Waits for the message to be stored first; only then can the absence of a ring, a
		// vibration or a notice mean anything.
		waitFor("first message stored", conversationHas(id, peer));
		// Gives any ring, vibration or notice time to happen before the checks.
		idle(300);
		assertTrue(rings.isEmpty());
		assertEquals(0, shadowOf(vibrator).getMilliseconds());
		NotificationManager notifications = (NotificationManager) context.getSystemService(
				Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(notifications).size());

		// notices, voice and vibration back on, night mute still on: no ring at night, one by day
		alert = start(AlertActivity.class, null);
		// Rows 0, 1 and 3 are flipped back on; row 2, night mute, stays on.
		clickRow(alert.getListView(), 0);
		clickRow(alert.getListView(), 1);
		clickRow(alert.getListView(), 3);
		assertTrue(settings.getBoolean("SETTINGS_VOICE_NOTICE_ENABLED", false));
		TimeZone zone = TimeZone.getDefault();
		// The default time zone is changed below and restored in finally, so later tests see the
		// real zone.
		try {
			// At 23:00 night mute holds back the ring, but the vibration and the notice still
			// come.
			TimeZone.setDefault(zoneAt(23));
			sendTextMsg(peer, id, "晚安");
			waitFor("vibration", () -> shadowOf(vibrator).getMilliseconds() > 0);
			assertTrue(rings.isEmpty());
			assertEquals(1, shadowOf(notifications).size());

			// At noon the same settings let the ring play.
			TimeZone.setDefault(zoneAt(12));
			sendTextMsg(peer, id, "你好");
			waitFor("ring", new Callable<Boolean>() {
				public Boolean call() {
					return rings.size() == 1;
				}
			});
		} finally {
			TimeZone.setDefault(zone);
		}
		// The ring played is the app's raw msg resource.
		assertEquals(DataSource.toDataSource(context,
				Uri.parse("android.resource://com.android.obar/" + R.raw.msg)), rings.get(0));
		// The connection stays authenticated through all three messages.
		assertTrue(chat.getXmppManager().getConnection().isAuthenticated());
	}

	/** A time zone in which it is now the given hour. */
	private static TimeZone zoneAt(int hour) {
		int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// Offset = ((hour − utcHour + 36) mod 24 − 12) hours, always from −12 to +11. The +36
		// keeps the left side positive. Example: hour 23 and UTC hour 5 give (54 mod 24) − 12 =
		// −6, and 5 − 6 = −1 wraps to 23.
		return new SimpleTimeZone(((hour - utcHour + 36) % 24 - 12) * 3600000, "at" + hour);
	}

	// ------------------------------------------------------------------ version check

	@Test
	public void manualVersionCheckShowsNewVersionOrUpToDate() throws Exception {
		try {
			AccountActivity account = accountTab(user("Wen", "0", "0"));
			click(account, R.id.account_btn_check_version);
			VersionActivity version = start(VersionActivity.class, startedFrom(account, VersionActivity.class));
			// The screen shows the installed version before any check.
			assertEquals("当前版本:1.0", text(version, R.id.version_content));
			click(version, R.id.version_btn_check);
			waitForToast("版本最新，无需更新！");

			// A newer client, version 2, with release notes. The last argument is 0 here and 1
			// below, and it decides whether declining closes the screen.
			server.setClientVersion(2, "http://m.service.example/obar-2.apk", "修复聊天问题；提升速度；", 0);
			click(version, R.id.version_btn_check);
			Dialog update = waitForDialogWith(R.id.dialog_tv_update);
			// The notes are split at the full-width semicolons: the first one stays and is
			// followed by a line break, and the trailing one is dropped.
			assertEquals("修复聊天问题；\n提升速度", text(update, R.id.dialog_tv_update));
			// declining an optional update keeps the app open; declining a forced one closes it
			update.findViewById(R.id.dialog_btn_unUpdate).performClick();
			assertFalse(update.isShowing());
			assertFalse(version.isFinishing());

			server.setClientVersion(2, "http://m.service.example/obar-2.apk", "修复聊天问题；提升速度；", 1);
			click(version, R.id.version_btn_check);
			update = waitForDialogWith(R.id.dialog_tv_update);
			update.findViewById(R.id.dialog_btn_unUpdate).performClick();
			assertTrue(version.isFinishing());
		} finally {
			// Puts the server back to version 0, so later tests find the app up to date.
			server.setClientVersion(0, "", "", 0);
		}
	}

	// ------------------------------------------------------------------ about, feedback, web page

	@Test
	public void aboutShowsNameAndVersion() throws Exception {
		AccountActivity account = accountTab(user("Xia", "1", "0"));
		click(account, R.id.account_btn_about);
		AboutActivity about = start(AboutActivity.class, startedFrom(account, AboutActivity.class));
		assertEquals(context.getString(R.string.app_name), text(about, R.id.about_name));
		assertEquals("当前版本:1.0", text(about, R.id.about_version));
	}

	@Test
	public void feedbackReachesServerThroughBackgroundService() throws Exception {
		int id = user("Yan", "1", "0");
		logIn(id);
		AboutActivity about = start(AboutActivity.class, null);
		click(about, R.id.about_btn_suggest);
		SuggestActivity suggest = start(SuggestActivity.class, startedFrom(about, SuggestActivity.class));
		// Spaces only: refused with a toast and no service started, so nothing is run.
		type(suggest, R.id.suggest_edit_msg, "   ");
		click(suggest, R.id.suggest_btn_submit);
		waitForToast("亲，什么都没有写哦！");
		assertFalse(suggest.isFinishing());
		assertEquals(0, runStartedServices());

		type(suggest, R.id.suggest_edit_msg, "希望增加夜间模式");
		click(suggest, R.id.suggest_btn_submit);
		waitForToast("感谢您的支持！祝您生活愉快！");
		assertTrue(suggest.isFinishing());
		// The valid feedback starts exactly one service, which runs here and posts it.
		assertEquals(1, runStartedServices());
		// The server records feedback as the account id, a colon, and the text.
		assertTrue(server.feedbacks().contains(id + ": 希望增加夜间模式"));
	}

	@Test
	public void webPageLoadsWithLoadingDialog() throws Exception {
		logIn(user("Zoe", "1", "0"));
		AboutActivity about = start(AboutActivity.class, null);
		click(about, R.id.about_btn_web);
		WebAlertActivity page = start(WebAlertActivity.class, startedFrom(about, WebAlertActivity.class));
		WebView web = (WebView) page.findViewById(R.id.web_view);
		// Loads a fixed page with JavaScript on.
		assertEquals("http://www.webportal.example", shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
		// A loading dialog is showing while the page loads.
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		assertEquals("系统加载中...", String.valueOf(shadowOf((android.app.AlertDialog) loading).getMessage()));
	}

	// ------------------------------------------------------------------ chat connection, login, network

	@Test
	public void chatConnectionComesUpAndTimerReconnectsAfterClose() throws Exception {
		logIn(user("Ian", "0", "0"));
		final MainService chat = startChat();
		// nothing but the service's own timer (first run after 5 s) logs in here
		waitFor("online", online(chat));
		// Coming online also sends the netConnected broadcast.
		assertTrue(broadcastSent("com.android.obar.netConnected"));

		chat.getXmppManager().getConnection().disconnect();
		// Right after disconnect the connection reports offline; the service's timer then brings
		// it back.
		assertFalse(online(chat).call());
		waitFor("online again", online(chat));
	}

	@Test
	public void accountLoginBringsChatOnline() throws Exception {
		int id = user("Lia", "1", "0");
		LoginActivity login = start(LoginActivity.class, null);
		type(login, R.id.login_edit_email, emailOf(id));
		type(login, R.id.login_edit_password, PASSWORD);
		// the chat service runs from the app's start, with nobody logged in
		long created = System.currentTimeMillis();
		MainService chat = startChat();
		click(login, R.id.login_btn_submit);
		waitFor("online", online(chat));
		// before the timer's first run (5 s after the start): the loginServer broadcast did it
		assertTrue(System.currentTimeMillis() - created < 5000);
		assertTrue(broadcastSent("com.android.obar.loginServer"));
		// The password preference holds the MD5 of what was typed.
		assertEquals(md5(PASSWORD), prefs.getString("password", ""));
		// the main screen asks for the chat service too, by its action
		startedFrom(login, MainActivity.class);
		// A one-element array lets the anonymous Callable hand the found intent out.
		final Intent[] service = new Intent[1];
		waitFor("service start", new Callable<Boolean>() {
			public Boolean call() {
				service[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
				return service[0] != null;
			}
		});
		// Resolving through the package manager shows that the action maps to MainService.
		assertEquals(MainService.class.getName(),
				context.getPackageManager().resolveService(service[0], 0).serviceInfo.name);
	}

	@Test
	public void networkLossDisconnectsAndItsReturnReconnects() throws Exception {
		logIn(user("Nia", "0", "0"));
		final MainService chat = chatOnline();

		setNetwork(false);
		// The connectivity broadcast makes the app read the changed network info.
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor("offline", new Callable<Boolean>() {
			public Boolean call() {
				return !chat.getXmppManager().getConnection().isConnected();
			}
		});
		// Losing the network also sends the netBreaked broadcast.
		assertTrue(broadcastSent("com.android.obar.netBreaked"));

		setNetwork(true);
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor("online again", online(chat));
	}

	// ------------------------------------------------------------------ conflict

	@Test
	public void loginElsewhereStopsChatAndLogsOut() throws Exception {
		int id = user("Cora", "1", "0");
		AccountActivity account = accountTab(id);
		chatOnline();
		// the same account and resource logs in elsewhere: the server ends this session
		XMPPConnection other = new XMPPConnection(chatConfig());
		try {
			other.connect();
			other.login(String.valueOf(id), md5(PASSWORD), "Smack");
			waitFor("logged out", new Callable<Boolean>() {
				// An empty password preference is how the app looks logged out.
				public Boolean call() {
					return prefs.getString("password", "").length() == 0;
				}
			});
			// The chat service is stopped as part of the logout.
			Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
			assertNotNull(stopped);
			assertEquals(MainService.class.getName(), stopped.getComponent().getClassName());
			waitForToast("聊天服务器出错,请重新登录");
			final MainActivity main = mainController.get();
			// The main screen swaps the tab group for the login bar.
			waitFor("login bar", new Callable<Boolean>() {
				public Boolean call() {
					return main.findViewById(R.id.main_tab_foruser).getVisibility() == View.VISIBLE;
				}
			});
			assertEquals(View.GONE, main.findViewById(R.id.main_tab_group).getVisibility());
			// The other session stays logged in.
			assertTrue(other.isAuthenticated());
		} finally {
			// Closed even when a check fails, so it cannot affect later tests.
			other.disconnect();
		}
	}

	// ------------------------------------------------------------------ background service, push

	@Test
	public void sentMessagePushNoticeReachesServer() throws Exception {
		final int host = user("Kim", "1", "1");
		final int guest = user("Leo", "0", "0");
		logIn(guest);
		// A chat with no fee, opened with the extras a recent row would give.
		ChatActivity chat = start(ChatActivity.class, new Intent(context, ChatActivity.class)
				.putExtra("friendId", String.valueOf(host)).putExtra("friendName", "Kim")
				.putExtra("friendIcon", host + ".jpg").putExtra("friendSex", "1").putExtra("singlePay", "0"));
		type(chat, R.id.activitychat_buttom_editor, "晚上好");
		click(chat, R.id.activitychat_buttom_send);
		waitFor("push notice", new Callable<Boolean>() {
			public Boolean call() {
				// The server records each push notice as sender->receiver: text.
				return server.notifications().contains(guest + "->" + host + ": Leo发送来了一条信息");
			}
		});
	}

	// ------------------------------------------------------------------ crash logger

	@Test
	public void crashLoggerIsInstalledAndWritesItsLog() throws Exception {
		// The handler is already the app's own before this test does anything.
		assertTrue(Thread.getDefaultUncaughtExceptionHandler()
				instanceof com.android.obar.handler.UncaughtExceptionHandler);
		File log = new File(Constants.SDCARD_PATH + "ouba.log");
		log.getParentFile().mkdirs();
		// The old log is deleted first, so its presence afterwards proves a fresh write.
		log.delete();
		// An uncaught exception on a new thread reaches the default handler.
		Thread crash = new Thread(new Runnable() {
			public void run() {
				throw new IllegalStateException("崩溃测试");
			}
		});
		crash.start();
		crash.join();
		assertTrue(log.isFile());
		FileInputStream in = new FileInputStream(log);
		byte[] data = new byte[(int) log.length()];
		in.read(data);
		in.close();
		// The log holds the exception message and nothing else.
		assertEquals("崩溃测试", new String(data));
		// The handler also kills the app's own process.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	// ------------------------------------------------------------------ helpers

	private AccountActivity accountTab(int id) throws Exception {
		logIn(id);
		mainController = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = mainController.get();
		main.findViewById(R.id.main_menu_account).performClick();
		idle(100);
		// The account tab is fetched by its local id "account" after the click has switched to it.
		return (AccountActivity) main.getLocalActivityManager().getActivity("account");
	}

	private MainService startChat() {
		// Only create() runs; the service's timer and receivers come from that alone.
		chatService = Robolectric.buildService(MainService.class).create();
		return chatService.get();
	}

	/** The chat service, logged in as after an account login (loginServer broadcast). */
	private MainService chatOnline() throws Exception {
		MainService chat = startChat();
		// Sends the same broadcast an account login sends, then waits until the connection is
		// online.
		context.sendOrderedBroadcast(new Intent("com.android.obar.loginServer"), null);
		waitFor("online", online(chat));
		return chat;
	}

	private static Callable<Boolean> online(final MainService chat) {
		return new Callable<Boolean>() {
			public Boolean call() {
				XMPPConnection connection = chat.getXmppManager().getConnection();
				// Online needs both a live connection and a completed login.
				return connection.isConnected() && connection.isAuthenticated();
			}
		};
	}

	private static ConnectionConfiguration chatConfig() {
		ConnectionConfiguration config = new ConnectionConfiguration("chat.messaging.example", 5222);
		// Plain connection, no SASL, and no automatic reconnection, so after disconnect in finally
		// the second session stays gone.
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		config.setSASLAuthenticationEnabled(false);
		config.setReconnectionAllowed(false);
		return config;
	}

	private boolean broadcastSent(String action) {
		// Looks through every broadcast the application has sent so far, not only the latest.
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) return true;
		}
		return false;
	}

	private void setNetwork(boolean up) {
		NetworkInfo info = up
				? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
						true, NetworkInfo.State.CONNECTED)
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED);
		// Both the test context and the service get the same info. chatService must already be
		// started, or this fails on null.
		for (Context c : new Context[] { context, chatService.get() }) {
			shadowOf((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE))
					.setActiveNetworkInfo(info);
		}
	}

	/** A peer's text message, posted as its app does; the server relays it over chat. */
	private void sendTextMsg(int fromId, int toId, String text) throws Exception {
		Uri.Builder form = new Uri.Builder().appendQueryParameter("fromId", "" + fromId)
				.appendQueryParameter("toId", "" + toId).appendQueryParameter("msg", text);
		HttpURLConnection conn = (HttpURLConnection) new URL(
				"http://api.service.example:80/api/sendTextMsg").openConnection();
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// The form is encoded as UTF-8, so the Chinese text arrives intact.
		conn.getOutputStream().write(form.build().getEncodedQuery().getBytes("UTF-8"));
		conn.getOutputStream().close();
		// Anything but 200 fails the test at once.
		assertEquals(200, conn.getResponseCode());
		conn.getInputStream().close();
	}

	private Callable<Boolean> conversationHas(final int me, final int friend) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// True once the receiver's recent list has a conversation with the sender.
				for (RecentItem item : new ChatDaoImpl(context).recent(String.valueOf(me))) {
					if (item.getUserId().equals(String.valueOf(friend))) return true;
				}
				return false;
			}
		};
	}

	private static void clickRow(ListView list, int position) {
		// A fresh row view from the adapter, since the list may not have laid out its children.
		list.performItemClick(list.getAdapter().getView(position, null, list), position,
				list.getAdapter().getItemId(position));
	}

	/**
	 * Runs the services started so far as Android would: each intent resolved through the
	 * manifest, the app's IntentService handling it. Returns how many it ran.
	 */
	private int runStartedServices() {
		int ran = 0;
		Intent intent;
		// Drains the queue of started services; each intent is taken once.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			ResolveInfo info = context.getPackageManager().resolveService(intent, 0);
			// Every started intent has to resolve to a service in the manifest.
			assertNotNull("no service for " + intent, info);
			if (MainIntenServices.class.getName().equals(info.serviceInfo.name)) {
				ServiceController<MainIntenServices> service = Robolectric.buildService(MainIntenServices.class,
						intent).create();
				// The service handles the intent on this thread and is destroyed before the next
				// one; only MainIntenServices intents are run and counted.
				service.get().onHandleIntent(intent);
				service.destroy();
				ran++;
			}
		}
		return ran;
	}
}
