/*
 * Robolectric tests that drive the app's start and account screens end to end against the backend
 * in `server`, playing the system's part between screens. A test starts an activity and clicks
 * views, then `follow` takes the intent that screen started, checks its target and starts that
 * activity with it, so extras and results travel as they would on a device. `hostStartedService`
 * does the same for `MainService` and records each controller in `services`, which `stopServices`
 * destroys after every test. `openEditor` and `handBack` share `editorRequest`, so each editor
 * must be opened and handed back before the next one.
 */
package com.android.obar;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.obar.cons.Constants;
import com.android.obar.tool.TimeTool;
import com.android.obar.xmpp.listener.MessagePacketListener;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start and account: the splash, login, sign-up, the avatar and the tabs. */
public class StartAccountJobsTest extends ObarTestCase {

	/**
	 * Every `MainService` created through `hostStartedService` is kept here so `stopServices` can
	 * destroy it; a test that destroys one itself removes it first so it is not destroyed twice.
	 */
	private final List<ServiceController<MainService>> services = new ArrayList<ServiceController<MainService>>();

	/**
	 * Runs after every test, pass or fail, so services, system properties and the published client
	 * version do not carry into the next test.
	 */
	@After
	public void stopServices() {
		for (ServiceController<MainService> c : services) c.destroy();
		// Clears the device position and third-party account properties that some tests set;
		// clearing a key that was never set does nothing.
		for (String key : new String[] { "obar.lat", "obar.lng", "obar.share.userId", "obar.share.userName",
				"obar.share.userIcon" }) System.clearProperty(key);
		// Resets the published client version, so the first half of `updateCheckAtStart` and every
		// other start of `MainActivity` sees no update dialog.
		server.setClientVersion(0, "", "", 0);
	}

	// ---------------------------------------------------------------- jobs

	@Test
	public void firstStartShowsGuideThenMain() throws Exception {
		// No `isFristLogin` flag has been written here, so the splash takes the first-run path.
		OubaActivity ouba = start(OubaActivity.class, null);
		// The splash asks for the chat service as it starts; once created and started, the service
		// must already hold its XMPP manager.
		assertNotNull(hostStartedService().get().getXmppManager());
		final ViewPager pager = (ViewPager) ouba.findViewById(R.id.acitivity_ouba_lead_viewpager);
		// The guide is filled asynchronously, so the wait is for its adapter to exist and hold all
		// four pages.
		waitFor("guide pages", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 4);
		// While the guide shows, the start panel stays hidden. The first-run flag is already
		// written, so a second start would skip the guide; `notFirstRun` writes the same flag.
		assertEquals(View.GONE, ouba.findViewById(R.id.activity_ouba_start).getVisibility());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isFristLogin", false));
		// Index 3 is the last of the four pages; the idle lets the pager lay that page out so
		// `findStart` can reach its button.
		pager.setCurrentItem(3);
		idle(100);
		Button startBtn = findStart(pager);
		assertNotNull("START on the last page", startBtn);
		startBtn.performClick();
		// The click must start `MainActivity`, and the splash must finish itself rather than stay
		// on the back stack.
		follow(ouba, MainActivity.class);
		assertTrue(ouba.isFinishing());
		// After the start, the `history` preference holds the current date as formatted by
		// `TimeTool`.
		assertEquals(TimeTool.getCurrentDate(), prefs.getString("history", ""));
	}

	@Test
	public void startUploadsDevicePosition() throws Exception {
		int id = user("Lin", "0", "0");
		logIn(id);
		// These are the coordinates that the asserts below expect in preferences and on the
		// server, so the start path takes its position from them.
		System.setProperty("obar.lat", "31.2304");
		System.setProperty("obar.lng", "121.4737");
		notFirstRun();
		OubaActivity ouba = start(OubaActivity.class, null);
		// The upload runs asynchronously, so the test waits on the string preference first. `Lat`
		// is stored as a float, which is why it is compared within 1e-4.
		waitFor("gps preferences", () -> prefs.getString("gpsLat", "").startsWith("31.23"));
		assertEquals(31.2304f, prefs.getFloat("Lat", 0), 1e-4);
		assertEquals(121.4737, Double.parseDouble(prefs.getString("gpsLng", "0")), 1e-4);
		// The server keeps latitude at index 0 and longitude at index 1 of the position it stored
		// for this account.
		waitFor("position on the server", () -> Math.abs(server.getPosition(id)[0] - 31.2304) < 1e-4);
		assertEquals(121.4737, server.getPosition(id)[1], 1e-4);
		// Sending the position must not stop the splash from going on to the tabs.
		follow(ouba, MainActivity.class);
	}

	@Test
	public void emailLoginGoesToTabsAndChat() throws Exception {
		int id = user("Ann", "1", "0");
		notFirstRun();
		OubaActivity ouba = start(OubaActivity.class, null);
		// The service is taken before `follow`, because the splash requested it and the login
		// later reaches this same running service.
		MainService chat = hostStartedService().get();
		MainActivity main = follow(ouba, MainActivity.class);
		// Logged out, the bar with the login and register buttons is shown.
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_tab_foruser).getVisibility());
		main.findViewById(R.id.main_tab_login).performClick();
		LoginActivity login = follow(main, LoginActivity.class);
		((EditText) login.findViewById(R.id.login_edit_email)).setText(emailOf(id));
		((EditText) login.findViewById(R.id.login_edit_password)).setText(PASSWORD);
		login.findViewById(R.id.login_btn_submit).performClick();
		main = follow(login, MainActivity.class);
		// A successful login stores id, name and email as given, and only the md5 of the password,
		// never the plain text.
		assertEquals(String.valueOf(id), prefs.getString("id", ""));
		assertEquals("Ann", prefs.getString("name", ""));
		assertEquals(md5(PASSWORD), prefs.getString("password", ""));
		assertEquals(emailOf(id), prefs.getString("email", ""));
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_tab_group).getVisibility());
		// The login reuses the chat service the splash started, and that service's account must
		// become authenticated.
		waitFor("chat account online", () -> online(chat));
	}

	@Test
	public void emailWithPlusLogsIn() throws Exception {
		// `nanoTime` makes the address unique on every run so `createUser` never collides with an
		// earlier account; the plus sign must survive the login request intact.
		String email = "ann+obar" + System.nanoTime() + "@mail.example";
		int id = server.createUser(email, md5(PASSWORD), "Ann", "1", "0");
		LoginActivity login = start(LoginActivity.class, null);
		((EditText) login.findViewById(R.id.login_edit_email)).setText(email);
		((EditText) login.findViewById(R.id.login_edit_password)).setText(PASSWORD);
		login.findViewById(R.id.login_btn_submit).performClick();
		follow(login, MainActivity.class);
		assertEquals(String.valueOf(id), prefs.getString("id", ""));
	}

	@Test
	public void qqFirstLoginRegistersThenKnownKeyLogsStraightIn() throws Exception {
		// A fresh third-party id per run, so the first click always meets an unknown key and goes
		// to the sign-up form.
		String qqId = "qq" + System.nanoTime();
		System.setProperty("obar.share.userId", qqId);
		System.setProperty("obar.share.userName", "Qiu" + System.nanoTime() % 100000);
		System.setProperty("obar.share.userIcon", "http://api.service.example/uploads/props/rose.png");
		LoginActivity login = start(LoginActivity.class, null);
		login.findViewById(R.id.login_btn_login_QQ).performClick();
		Login_other_submit_Activity form = follow(login, Login_other_submit_Activity.class);
		// The form's password extra is "qq" followed by the third-party id; for example, id "qq7"
		// gives "qqqq7". Its md5 is what ends up in preferences.
		assertEquals("qq" + qqId, form.getIntent().getStringExtra("password"));
		waitForToast("资料获取成功");
		String email = "qiu" + System.nanoTime() + "@mail.example";
		fillForm(form, email);
		// Choosing girl is what makes `sex` read "1" after sign-up.
		form.findViewById(R.id.activity_login_submit_sex_girl).performClick();
		form.findViewById(R.id.activity_login_submit_btn).performClick();
		// The region text is read before `follow`, while the form is still open, so it can be
		// compared with what the server stored.
		String region = ((TextView) form.findViewById(R.id.activity_login_submit_region)).getText().toString();
		follow(form, MainActivity.class);
		String id = prefs.getString("id", "");
		assertEquals(email, prefs.getString("email", ""));
		assertEquals("1", prefs.getString("sex", ""));
		assertEquals(md5("qq" + qqId), prefs.getString("password", ""));
		assertEquals(region, server.field(Integer.parseInt(id), "region"));
		chatGoesOnline();

		// the same QQ account again, after logging out: known key, straight to the tabs and chat
		prefs.edit().clear().commit();
		login = start(LoginActivity.class, null);
		login.findViewById(R.id.login_btn_login_QQ).performClick();
		follow(login, MainActivity.class);
		assertEquals(id, prefs.getString("id", ""));
		assertEquals(md5("qq" + qqId), prefs.getString("password", ""));
		chatGoesOnline();
	}

	@Test
	public void registerWithAvatarLogsIn() throws Exception {
		MainActivity main = start(MainActivity.class, null);
		main.findViewById(R.id.main_tab_regist).performClick();
		RegistActivity regist = follow(main, RegistActivity.class);
		// `pickAvatar` goes through `FirstIconActivity` and hands its result back, so the register
		// form has an avatar before submit.
		pickAvatar(regist);
		String name = "Reg" + System.nanoTime() % 100000;
		String email = name.toLowerCase() + "@mail.example";
		fillRegist(regist, name, PASSWORD, PASSWORD, email);
		regist.findViewById(R.id.regist_radio_sex_female).performClick();
		regist.findViewById(R.id.regist_btn_submit).performClick();
		follow(regist, MainActivity.class);
		assertEquals(name, prefs.getString("name", ""));
		assertEquals(email, prefs.getString("email", ""));
		assertEquals("1", prefs.getString("sex", ""));
		assertEquals(md5(PASSWORD), prefs.getString("password", ""));
		// A non-empty `iconUrl` shows that the avatar upload returned an address that was stored.
		assertTrue(prefs.getString("iconUrl", "").length() > 0);
		chatGoesOnline();
	}

	@Test
	public void avatarScreenRotatesOnlyAPictureAndScalesLargeSquareOnes() throws Exception {
		// Deleting the cached icon makes the screen start with no picture, so the rotate click
		// below must do nothing and must not fail.
		new File(Constants.CAHCE_FILE + "oubaIcon.jpg").delete();
		FirstIconActivity icon = start(FirstIconActivity.class, null);
		// no picture yet: turning it does nothing
		icon.findViewById(R.id.clockwise).performClick();
		idle(100);

		File square = new File(Environment.getExternalStorageDirectory(), "DCIM/square.jpg");
		square.getParentFile().mkdirs();
		// A 1600×1600 picture is expected to appear in the preview at 800 wide, half its size.
		Bitmap big = Bitmap.createBitmap(1600, 1600, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(square)) {
			big.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		icon.findViewById(R.id.go_gallery).performClick();
		// The gallery request is answered as if the gallery returned the file's Uri for the
		// picture just written.
		Intent gallery = nextStarted(icon);
		shadowOf(icon).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(square)));
		ImageView preview = (ImageView) icon.findViewById(R.id.icon_image);
		assertEquals(800, preview.getDrawable().getIntrinsicWidth());

		// a gallery entry that no longer exists: the picture stays
		Uri gone = goneGalleryEntry(icon);
		icon.findViewById(R.id.go_gallery).performClick();
		shadowOf(icon).receiveResult(nextStarted(icon), Activity.RESULT_OK, new Intent().setData(gone));
		assertEquals(800, preview.getDrawable().getIntrinsicWidth());
	}

	@Test
	public void forgotPasswordSendsForKnownEmail() throws Exception {
		int id = user("Fay", "1", "0");
		LoginActivity login = start(LoginActivity.class, null);
		login.findViewById(R.id.login_btn_forget).performClick();
		ForgetActivity forget = follow(login, ForgetActivity.class);
		((EditText) forget.findViewById(R.id.forget_edit_email)).setText(emailOf(id));
		forget.findViewById(R.id.forget_btn_submit).performClick();
		waitForToast("恭喜您，发送成功");
		// On success the screen closes itself, and the server records a reset mail of kind
		// `findPassword` for that address.
		assertTrue(forget.isFinishing());
		assertTrue(server.resetMailSent("findPassword", emailOf(id)));
	}

	@Test
	public void logoutStopsChatAndShowsLoginBar() throws Exception {
		int id = user("Lou", "0", "0");
		logIn(id);
		notFirstRun();
		OubaActivity ouba = start(OubaActivity.class, null);
		ServiceController<MainService> chat = hostStartedService();
		MainActivity main = follow(ouba, MainActivity.class);
		waitFor("chat account online", () -> online(chat.get()));
		main.findViewById(R.id.main_menu_account).performClick();
		idle(100);
		// `MainActivity` hosts each tab as a child activity through its `LocalActivityManager`;
		// the account tab is the current child after the click.
		Activity account = main.getLocalActivityManager().getCurrentActivity();
		assertTrue(account instanceof AccountActivity);
		account.findViewById(R.id.account_btn_logout).performClick();
		idle(200);
		// Logout must stop `MainService`; the shadow application hands back the intent used to
		// stop it.
		Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
		assertEquals(MainService.class.getName(), stopped.getComponent().getClassName());
		// The test destroys the service itself, as the system would after the stop, and drops it
		// from `services` so `stopServices` does not destroy it again.
		chat.destroy();
		services.remove(chat);
		assertFalse(chat.get().getXmppManager().getConnection().isConnected());
		// After logout the connection is closed, every preference is gone, and the tabs fall back
		// to the logged-out bar on the `near` tab.
		assertTrue(prefs.getAll().isEmpty());
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_tab_foruser).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.main_tab_group).getVisibility());
		assertEquals("near", main.getTabHost().getCurrentTabTag());
	}

	@Test
	public void updateCheckAtStart() throws Exception {
		start(MainActivity.class, null);
		// The 1.5 s idle gives the version check time to finish; with the version reset by
		// `stopServices`, no dialog may appear.
		idle(1500);
		assertNull("no update dialog", updateDialog());

		// Publishes a newer client version, so the next start of `MainActivity` finds an update to
		// offer.
		server.setClientVersion(2, "http://api.service.example/obar.apk", "修复问题；提升速度；", 0);
		MainActivity main = start(MainActivity.class, null);
		waitFor("update dialog", () -> updateDialog() != null);
		TextView text = (TextView) updateDialog().findViewById(R.id.dialog_tv_update);
		// The notes are split at each "；": a newline follows every kept separator and the trailing
		// one is dropped, so two items give two lines.
		assertEquals("修复问题；\n提升速度", text.getText().toString());
		// an optional update: 以后再说 keeps the tabs open
		updateDialog().findViewById(R.id.dialog_btn_unUpdate).performClick();
		assertNull(updateDialog());
		// Declining the update closes the dialog and leaves the current tab running.
		assertFalse(main.getLocalActivityManager().getCurrentActivity().isFinishing());
	}

	@Test
	public void tabsSwitchBadgeCountsUnreadAndBackTwiceLeaves() throws Exception {
		int id = user("Tia", "1", "0");
		int friend = user("Fred", "0", "1");
		logIn(id);
		// The message arrives before the tabs start, so the badge must read the stored unread
		// count and show 1.
		receiveChat(id, friend, "hello");
		MainActivity main = start(MainActivity.class, null);
		TextView badge = (TextView) main.findViewById(R.id.main_menu_recent_num);
		waitFor("badge 1", () -> badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString()));

		// The three arrays line up by index: the button clicked, the tab tag expected and the
		// child screen class. The order ends on `near`, so the loop leaves the tabs where they
		// began.
		int[] buttons = { R.id.main_menu_recent, R.id.main_menu_friend, R.id.main_menu_sets, R.id.main_menu_account,
				R.id.main_menu_near };
		String[] tags = { "recent", "friend", "sets", "account", "near" };
		Class<?>[] screens = { RecentActivity.class, FriendsActivity.class, SetsActivity.class, AccountActivity.class,
				MeetingActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			idle(50);
			assertEquals(tags[i], main.getTabHost().getCurrentTabTag());
			assertEquals(screens[i], main.getLocalActivityManager().getCurrentActivity().getClass());
			assertTrue(main.findViewById(buttons[i]).isSelected());
		}

		receiveChat(id, friend, "again");
		// A message that arrives while the tabs run must raise the badge to 2.
		waitFor("badge 2", () -> "2".equals(badge.getText().toString()));

		// The first back only warns with a toast and keeps the tabs open.
		pressBack(main);
		assertEquals("再按一次将退出【" + context.getString(R.string.app_name) + "】", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		// The current child is captured before the second back, because that back finishes it.
		Activity tab = main.getLocalActivityManager().getCurrentActivity();
		pressBack(main);
		// every screen is closed (Android then also closes MainActivity through finishFromChild,
		// which Robolectric's Activity.finish leaves out)
		assertTrue(tab.isFinishing());
		// After the second back, no activity is left in `MainApplication.activitySet`.
		assertTrue(MainApplication.activitySet.isEmpty());
	}

	// ---------------------------------------------------------------- checks and failures

	@Test
	public void loginAndForgetChecks() throws Exception {
		int id = user("Wes", "0", "0");
		LoginActivity login = start(LoginActivity.class, null);
		// With an empty form, the submit starts nothing and shows no toast, not even an error.
		login.findViewById(R.id.login_btn_submit).performClick();
		idle(300);
		assertNull("empty form: nothing happens", nextStarted(login));
		assertNull(ShadowToast.getTextOfLatestToast());
		((EditText) login.findViewById(R.id.login_edit_email)).setText(emailOf(id));
		((EditText) login.findViewById(R.id.login_edit_password)).setText("wrong-password");
		login.findViewById(R.id.login_btn_submit).performClick();
		waitForToast("对不起，登录失败，请查看邮箱及密码是否正确");
		// A failed login leaves no password in preferences and opens no screen.
		assertEquals("", prefs.getString("password", ""));
		assertNull(nextStarted(login));

		// The forget screen checks in order: empty, then a missing @, then an address the server
		// does not know. Only the last reaches the server, and the screen stays open on failure.
		ForgetActivity forget = start(ForgetActivity.class, null);
		forget.findViewById(R.id.forget_btn_submit).performClick();
		assertEquals("邮箱不能为空！", ShadowToast.getTextOfLatestToast());
		((EditText) forget.findViewById(R.id.forget_edit_email)).setText("no-at-sign");
		forget.findViewById(R.id.forget_btn_submit).performClick();
		assertEquals("邮箱格式不正确!", ShadowToast.getTextOfLatestToast());
		((EditText) forget.findViewById(R.id.forget_edit_email)).setText("nobody@mail.example");
		forget.findViewById(R.id.forget_btn_submit).performClick();
		waitForToast("对不起，操作失败");
		assertFalse(forget.isFinishing());
	}

	@Test
	public void registerChecks() throws Exception {
		String takenName = "Taken" + System.nanoTime() % 100000;
		user(takenName, "0", "0");
		RegistActivity regist = start(RegistActivity.class, null);
		EditText name = (EditText) regist.findViewById(R.id.regist_edit_name);
		name.setText("Ab");
		// With the cursor at the end, inserting "#" acts like typing it. The name filter rejects
		// the character with a toast and leaves the text at "Ab".
		name.setSelection(2);
		name.getText().insert(2, "#");
		assertEquals("仅支持字母、数字和汉字(简/繁)", ShadowToast.getTextOfLatestToast());
		assertEquals("Ab", name.getText().toString());

		// Each row holds name, password, repeat, email and the toast expected. Each row breaks one
		// rule while the fields before it pass, so the toast names the first failing check; for
		// example, "12345" is five characters, under the minimum of six.
		String[][] cases = {
				{ "", PASSWORD, PASSWORD, "a@mail.example", "用户名不能为空!" },
				{ "Ab", "", "", "a@mail.example", "密码不能为空!" },
				{ "Ab", "12345", "12345", "a@mail.example", "密码不小于6-16位!" },
				{ "Ab", PASSWORD, PASSWORD + "x", "a@mail.example", "两次密码输入不一致，请重新输入！" },
				{ "Ab", PASSWORD, PASSWORD, "", "邮箱不能为空!" },
				{ "Ab", PASSWORD, PASSWORD, "a.mail.example", "邮箱格式不正确!" } };
		for (String[] c : cases) {
			fillRegist(regist, c[0], c[1], c[2], c[3]);
			regist.findViewById(R.id.regist_btn_submit).performClick();
			assertEquals(c[4], ShadowToast.getTextOfLatestToast());
		}
		// Every field is valid now, so the submit goes on and is stopped only by the missing
		// avatar.
		fillRegist(regist, "Ab", PASSWORD, PASSWORD, "ab" + System.nanoTime() + "@mail.example");
		regist.findViewById(R.id.regist_btn_submit).performClick();
		waitForToast("上传头像不能为空");

		// the avatar screen will not save without a picture
		regist.findViewById(R.id.my_photo_image).performClick();
		FirstIconActivity icon = follow(regist, FirstIconActivity.class);
		// Saving on the avatar screen with no picture shows a toast and keeps the screen open.
		icon.findViewById(R.id.icon_btn_submit).performClick();
		waitForToast("请先选择一张照片作为头像！");
		assertFalse(icon.isFinishing());

		// the server refuses a nickname in use
		writeJpeg(new File(Constants.CAHCE_FILE + "oubaIcon.jpg"));
		shadowOf(regist).receiveResult(new Intent(regist, FirstIconActivity.class), 1001, null);
		fillRegist(regist, takenName, PASSWORD, PASSWORD, "ab" + System.nanoTime() + "@mail.example");
		regist.findViewById(R.id.regist_btn_submit).performClick();
		// The server's refusal of the taken nickname is shown, and no screen opens.
		waitForToast("该昵称已被使用");
		assertNull(nextStarted(regist));
	}

	@Test
	public void thirdPartyFormChecks() throws Exception {
		int taken = user("Wei", "0", "0");
		System.setProperty("obar.share.userId", "wb" + System.nanoTime());
		System.setProperty("obar.share.userName", "Wb" + System.nanoTime() % 100000);
		System.setProperty("obar.share.userIcon", "http://api.service.example/uploads/props/ring.png");
		LoginActivity login = start(LoginActivity.class, null);
		login.findViewById(R.id.login_btn_login_weibo).performClick();
		Login_other_submit_Activity form = follow(login, Login_other_submit_Activity.class);
		// For a weibo account, the password extra begins with "weibo" rather than "qq".
		assertTrue(form.getIntent().getStringExtra("password").startsWith("weibo"));
		waitForToast("资料获取成功");
		form.findViewById(R.id.activity_login_submit_btn).performClick();
		// Submitting the form before its fields are filled is refused locally with a toast.
		assertEquals("首次登陆，资料不完整，请完善个人资料", ShadowToast.getTextOfLatestToast());

		form.findViewById(R.id.activity_login_submit_email_layout).performClick();
		// The email row's request is started directly, so the editor's own checks can be tested
		// apart from the form.
		Intent request = nextStarted(form);
		Activity editor = start(Login_other_content_info_Activity.class, request);
		editor.findViewById(R.id.sets_content_btn_submit).performClick();
		assertEquals("资料不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) editor.findViewById(R.id.sets_content_edit)).setText("bad-address");
		editor.findViewById(R.id.sets_content_btn_submit).performClick();
		waitForToast("您输入的邮箱格式不正确!");
		// A malformed address is refused, and the editor stays open.
		assertFalse(editor.isFinishing());

		// an address already registered: the server's message is shown
		fillForm(form, emailOf(taken));
		form.findViewById(R.id.activity_login_submit_btn).performClick();
		waitForToast("该邮箱已被注册");
		assertNull(nextStarted(form));
	}

	@Test
	public void backOnSplashOpensNothing() throws Exception {
		notFirstRun();
		OubaActivity ouba = start(OubaActivity.class, null);
		pressBack(ouba);
		assertTrue(ouba.isFinishing());
		// The idle covers the splash's delay; because back finished the splash first, the delayed
		// start of the main screen must not happen.
		idle(5000);
		assertNull("the user left: no main screen after the delay", nextStarted(ouba));
	}

	@Test
	public void onlyBackIsTakenByTabsLoginAndRegister() throws Exception {
		KeyEvent volume = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
		Activity tab = start(MainActivity.class, null).getLocalActivityManager().getCurrentActivity();
		// `dispatchKeyEvent` returns false when the key is not consumed, so volume keys still
		// reach the system.
		assertFalse("volume is left to the system", tab.dispatchKeyEvent(volume));
		for (Class<? extends Activity> type : new Class[] { LoginActivity.class, RegistActivity.class }) {
			Activity screen = start(type, null);
			assertFalse(screen.dispatchKeyEvent(volume));
			pressBack(screen);
			// On login and register screens, back starts `MainActivity` and finishes the screen.
			assertEquals(MainActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
			assertTrue("back leaves " + type.getSimpleName(), screen.isFinishing());
		}
	}

	@Test
	public void thirdPartySignUpWithoutIconRegisters() throws Exception {
		// Deleting the cached icon means no avatar file exists for this sign-up.
		new File(Constants.CAHCE_ICON + "oubaIcon.jpg").delete();
		System.setProperty("obar.share.userId", "qq" + System.nanoTime());
		System.setProperty("obar.share.userName", "Noi" + System.nanoTime() % 100000);
		System.setProperty("obar.share.userIcon", "http://api.service.example/uploads/props/none.png");
		LoginActivity login = start(LoginActivity.class, null);
		login.findViewById(R.id.login_btn_login_QQ).performClick();
		Login_other_submit_Activity form = follow(login, Login_other_submit_Activity.class);
		// The profile fetch reports incomplete data, yet the form can still be filled and the
		// sign-up succeeds without an icon.
		waitForToast("资料获取不完整");
		String email = "noi" + System.nanoTime() + "@mail.example";
		fillForm(form, email);
		form.findViewById(R.id.activity_login_submit_btn).performClick();
		follow(form, MainActivity.class);
		assertEquals(email, prefs.getString("email", ""));
	}

	@Test
	public void serverDownClosesProgressAndTellsTheUser() throws Exception {
		System.setProperty("obar.share.userId", "qq" + System.nanoTime());
		LoginActivity login = start(LoginActivity.class, null);
		RegistActivity regist = start(RegistActivity.class, null);
		// The avatar request is answered with a cached icon, so the register submit passes its
		// local checks and reaches the stopped server.
		regist.findViewById(R.id.my_photo_image).performClick();
		writeJpeg(new File(Constants.CAHCE_FILE + "oubaIcon.jpg"));
		shadowOf(regist).receiveResult(nextStarted(regist), 1001, null);
		fillRegist(regist, "Down" + System.nanoTime() % 100000, PASSWORD, PASSWORD, "down" + System.nanoTime() + "@mail.example");
		server.stop();
		try {
			login.findViewById(R.id.login_btn_login_QQ).performClick();
			// The QQ login shows a progress dialog, which must close again when the request fails.
			waitFor("progress shown", () -> ShadowDialog.getLatestDialog() != null);
			Dialog progress = ShadowDialog.getLatestDialog();
			waitFor("progress closed", () -> !progress.isShowing());
			regist.findViewById(R.id.regist_btn_submit).performClick();
			waitForToast("上传超时!");
		} finally {
			// The server is restarted in `finally`, so later tests and `stopServices` find it
			// running even when an assertion above fails.
			server = obar.server.BackendServer.start(80);
		}
		// Neither failed request may open another screen.
		assertNull(nextStarted(login));
		assertNull(nextStarted(regist));
	}

	// ---------------------------------------------------------------- helpers

	/** The way Android goes on: the activity that `from` started is the one expected, and runs. */
	private <A extends Activity> A follow(final Activity from, Class<A> type) throws Exception {
		// The lambda cannot assign a local variable, so it writes into a one-element array. The
		// intent that ended the wait is then the same one that is checked and started.
		final Intent[] next = new Intent[1];
		waitFor(type.getSimpleName() + " started", () -> (next[0] = nextStarted(from)) != null);
		assertEquals(type.getName(), next[0].getComponent().getClassName());
		// The expected screen is started with the captured intent, so its extras reach the new
		// activity as on a device.
		return start(type, next[0]);
	}

	/** Plays Android's part for the chat service the app asked for: creates and starts it. */
	private ServiceController<MainService> hostStartedService() {
		// Each call takes the oldest started-service intent and removes it; null means the app
		// started no service.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertNotNull("a service was started", intent);
		// by its class or by the action that the manifest gives it
		assertEquals(MainService.class.getName(), context.getPackageManager().resolveService(intent, 0).serviceInfo.name);
		// `create` and then `startCommand` with flags 0 and start id 1 run `onCreate` and
		// `onStartCommand` in the order the system uses.
		ServiceController<MainService> c = Robolectric.buildService(MainService.class, intent).create()
				.startCommand(0, 1);
		services.add(c);
		return c;
	}

	/** Plays Android's part for the chat service that a login asked for; its account comes online. */
	private void chatGoesOnline() throws Exception {
		// `peekNextStartedService` waits without taking the intent, leaving it for
		// `hostStartedService` to consume.
		waitFor("chat service started", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		MainService chat = hostStartedService().get();
		waitFor("chat account online", () -> online(chat));
	}

	/** The update dialog (UpdataApp.versionAlert), if one is showing. */
	private static Dialog updateDialog() {
		// Dismissed dialogs stay in the shown list, so only showing ones count; the update dialog
		// is known by its text view.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d.findViewById(R.id.dialog_tv_update) != null) return d;
		return null;
	}

	private static boolean online(MainService chat) {
		// Online means the connection has authenticated, not only connected.
		return chat.getXmppManager().getConnection().isAuthenticated();
	}

	private void notFirstRun() {
		// Writes the flag the splash sets on its first run, so the next start skips the guide.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isFristLogin", true).commit();
	}

	/**
	 * Searches depth first through the view tree and returns the first button labelled START, or
	 * null if there is none.
	 */
	private static Button findStart(View view) {
		if (view instanceof Button && "START".contentEquals(((Button) view).getText())) return (Button) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button b = findStart(((ViewGroup) view).getChildAt(i));
				if (b != null) return b;
			}
		}
		return null;
	}

	/** A chat from `from` to `to` arriving as the chat server delivers it. */
	private void receiveChat(int to, int from, String text) throws Exception {
		// The message is addressed to the `to` account and its JSON body names both ids. It is
		// passed straight to `processPacket`, as the listener would receive it from the
		// connection.
		Message m = new Message(to + "@chat.messaging.example", Message.Type.chat);
		m.setFrom("server@chat.messaging.example");
		// A fresh `id` on every call keeps two messages from looking like the same one.
		JSONObject body = new JSONObject().put("id", "c" + System.nanoTime()).put("fromId", String.valueOf(from))
				.put("toId", String.valueOf(to)).put("type", 0).put("content", text).put("senderName", "Fred")
				.put("addTime", TimeTool.getCurrentShortTime());
		m.setBody(body.toString());
		new MessagePacketListener(context).processPacket(m);
	}

	private void pressBack(Activity main) {
		// Down and up are both sent, then the main looper is drained, so posted work such as the
		// toast or `finish` has run before the caller asserts.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/**
	 * `setText` replaces each field's content, so repeated calls in `registerChecks` carry nothing
	 * over from earlier rows.
	 */
	private static void fillRegist(Activity regist, String name, String password, String again, String email) {
		((EditText) regist.findViewById(R.id.regist_edit_name)).setText(name);
		((EditText) regist.findViewById(R.id.regist_edit_password)).setText(password);
		((EditText) regist.findViewById(R.id.regist_edit_password_again)).setText(again);
		((EditText) regist.findViewById(R.id.regist_edit_email)).setText(email);
	}

	/** Avatar through FirstIconActivity: a gallery pick, then save. */
	private void pickAvatar(RegistActivity regist) throws Exception {
		regist.findViewById(R.id.my_photo_image).performClick();
		Intent iconRequest = nextStarted(regist);
		FirstIconActivity icon = start(FirstIconActivity.class, iconRequest);
		icon.findViewById(R.id.go_gallery).performClick();
		Intent gallery = nextStarted(icon);
		// The avatar screen must ask the gallery with `ACTION_GET_CONTENT`.
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/me.jpg");
		writeJpeg(picture);
		shadowOf(icon).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		icon.findViewById(R.id.icon_btn_submit).performClick();
		// Saving is asynchronous; once the avatar screen finishes, its result code and intent go
		// back to the register screen under the original request.
		waitFor("avatar saved", () -> icon.isFinishing());
		shadowOf(regist).receiveResult(iconRequest, shadowOf(icon).getResultCode(), shadowOf(icon).getResultIntent());
	}

	private static void writeJpeg(File file) throws Exception {
		file.getParentFile().mkdirs();
		// A 120×120 bitmap filled with one colour, saved as JPEG at quality 90.
		Bitmap bitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(200, 80, 40));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/** Fills email, birthday and region through their editor screens, as a user does. */
	private void fillForm(Login_other_submit_Activity form, String email) throws Exception {
		// Each field follows the same steps: click its row, open the editor it starts, submit,
		// then hand the editor's result back to the form.
		form.findViewById(R.id.activity_login_submit_email_layout).performClick();
		Activity editor = openEditor(form, Login_other_content_info_Activity.class);
		((EditText) editor.findViewById(R.id.sets_content_edit)).setText(email);
		editor.findViewById(R.id.sets_content_btn_submit).performClick();
		handBack(form, editor);

		form.findViewById(R.id.activity_login_submit_birthday_layout).performClick();
		editor = openEditor(form, Login_other_data_info_Activity.class);
		// The birthday editor is submitted with its default date.
		editor.findViewById(R.id.sets_date_btn_submit).performClick();
		handBack(form, editor);

		form.findViewById(R.id.activity_login_submit_region_layout).performClick();
		editor = openEditor(form, Login_other_region_info_Activity.class);
		final GridView grid = (GridView) editor.findViewById(R.id.sets_select_grid);
		// Regions load asynchronously. The grid first lists provinces; clicking the first reloads
		// it with districts, and the reference check on item 0 tells the new list from the old.
		waitFor("regions", () -> grid.getAdapter().getCount() > 0);
		final Object province = grid.getAdapter().getItem(0);
		grid.performItemClick(null, 0, 0);
		waitFor("districts", () -> grid.getAdapter().getCount() > 0 && grid.getAdapter().getItem(0) != province);
		grid.performItemClick(null, 0, 0);
		editor.findViewById(R.id.sets_select_btn_submit).performClick();
		handBack(form, editor);
		assertEquals(email, ((TextView) form.findViewById(R.id.activity_login_submit_email)).getText().toString());
		// The region text joins the two picks with a comma.
		assertTrue(((TextView) form.findViewById(R.id.activity_login_submit_region)).getText().toString().contains(","));
	}

	/**
	 * Set by `openEditor` and read by `handBack`, so the result is delivered under the request
	 * that opened that editor; the two calls must alternate.
	 */
	private Intent editorRequest;

	private <A extends Activity> A openEditor(Activity form, Class<A> type) {
		editorRequest = nextStarted(form);
		assertEquals(type.getName(), editorRequest.getComponent().getClassName());
		return start(type, editorRequest);
	}

	private void handBack(Activity form, Activity editor) {
		// The editor must have finished itself after its submit before its result is handed back.
		assertTrue(editor.isFinishing());
		shadowOf(form).receiveResult(editorRequest, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
	}
}
