/*
 * Gives Robolectric tests a shared base for driving the app against a live backend. Before each
 * test it starts the backend once, resets a ChatActivity static field, points external storage at
 * one folder for the whole run, and loads the app context and preferences. The server, user
 * counter, storage folder and id-to-email map are static, so they last across tests. A test
 * creates users with user, signs in with logIn, starts activities, and then pumps the main looper
 * with waitFor or idle until the expected state or toast appears.
 */
package com.android.obar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.android.obar.dao.impl.ServerDaoImpl;
import com.android.obar.tool.Md5Tool;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import obar.server.BackendServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the backend replacement (started once, on port 80, the
 * port the app's URLs name) and the chat server that `bash app.sh test` starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ObarTestCase {
	protected static final String PASSWORD = "secret1";
	protected static BackendServer server;
	/**
	 * Goes up by one for each created user, so emails stay distinct within a run.
	 */
	private static int count;
	/**
	 * The device's external storage: one folder for the whole run, as on a device. Robolectric gives
	 * each test a new one, while the app keeps its storage paths in static fields (Constants,
	 * FirstIconActivity) set once per process.
	 */
	private static File sdcard;
	/**
	 * Maps server user ids to the emails user made for them, so logIn and emailOf only work for
	 * ids created through user.
	 */
	private static final Map<Integer, String> EMAILS = new HashMap<Integer, String>();

	protected Context context;
	protected SharedPreferences prefs;

	@Before
	public void setUpApp() throws Exception {
		// The server is started only on the first test and kept, so later tests reuse it and its
		// data.
		if (server == null) server = BackendServer.start(80);
		// a new app process: a send that the last test left unfinished is not pending any more
		ReflectionHelpers.setStaticField(ChatActivity.class, "STATE_SENDMESSAGE", 55);
		// The folder is wiped only on the first test, which clears files left by an earlier run
		// but keeps files written by earlier tests in this run.
		if (sdcard == null) {
			sdcard = new File("target/sdcard").getAbsoluteFile();
			deleteTree(sdcard);
			sdcard.mkdirs();
		}
		// Robolectric resets the environment for each test, so every test points it back at the
		// same folder.
		ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
		context = RuntimeEnvironment.getApplication();
		prefs = context.getSharedPreferences("SHARE_PREFERENCES", Context.MODE_PRIVATE);
	}

	/**
	 * Deletes depth first, because a directory must be empty before delete can remove it;
	 * listFiles gives null for a plain file, which ends the recursion.
	 */
	private static void deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null) for (File child : children) deleteTree(child);
		file.delete();
	}

	protected static String md5(String text) {
		return new Md5Tool().getMD5Str(text);
	}

	/** A new user on the server: sex "0" male / "1" female, role "0" guest / "1" host. */
	protected int user(String name, String sex, String role) {
		// For example "Ann" as the first user gives "ann1", then up to five digits of nanoTime,
		// then "@mail.example", which makes a clash with users left on the server by earlier runs
		// unlikely.
		String email = name.toLowerCase() + (++count) + System.nanoTime() % 100000 + "@mail.example";
		int id = server.createUser(email, md5(PASSWORD), name, sex, role);
		EMAILS.put(id, email);
		return id;
	}

	/** Logs in as the app does: ServerDaoImpl.login fills the preferences, then the password is kept. */
	protected void logIn(int id) throws Exception {
		String email = emailOf(id);
		// Any result other than 1 fails the test at once.
		if (new ServerDaoImpl(prefs).login(context, email, md5(PASSWORD)) != 1) fail("login of " + email);
		// Stores the hash, not the plain password.
		prefs.edit().putString("email", email).putString("password", md5(PASSWORD)).commit();
	}

	protected static String emailOf(int id) {
		return EMAILS.get(id);
	}

	protected <A extends Activity> A start(Class<A> type, Intent intent) {
		// A null intent becomes an explicit intent for the given class.
		if (intent == null) intent = new Intent(context, type);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Runs the main looper until the condition holds (the app works on threads and handlers). */
	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Each round runs the posted main-looper work first, then checks the condition, then
		// sleeps so app threads can move on; after 15 seconds the test fails.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (Boolean.TRUE.equals(condition.call())) return;
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	protected static void idle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		// Runs the looper at least once, even when millis is zero.
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
	}

	protected static void waitForToast(final String text) throws Exception {
		waitFor("toast " + text, new Callable<Boolean>() {
			public Boolean call() {
				// Only the latest toast is compared, so a matching toast that a later one replaced
				// is never seen.
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	protected static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** A gallery entry that no longer exists: the media provider answers it with no row. */
	protected static Uri goneGalleryEntry(Activity activity) {
		Uri gone = Uri.parse("content://media/external/images/media/404");
		// The cursor has the DATA column but no rows, so a query for this URI finds nothing.
		RoboCursor empty = new RoboCursor();
		empty.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
		shadowOf(activity.getContentResolver()).setCursor(gone, empty);
		return gone;
	}
}
