/*
 * Drives the app's launch under Robolectric, with the main looper paused, and follows it from
 * screen to screen. It starts a backend on port 80, builds the launcher activity from the
 * package's launch intent, and then follows up to three further activity starts, building each one
 * from the intent its predecessor fired. Each activity it reaches is idled in both simulated and
 * real time, its class name is printed and its window is drawn into a PNG. When nothing starts, it
 * pages through a ViewPager if one is shown, snapshots each page and taps the button labelled
 * START. The walk ends at a TabActivity, after its current tab is snapshotted, or when no further
 * start arrives.
 */
package com.android.obar;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.view.ViewPager;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;

import obar.server.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, as Android would do it (not a test: `bash app.sh start` runs it alone).
 * It starts the launcher activity that the manifest declares, runs the main looper through the
 * splash, follows each activity that is started, prints its name and writes a PNG of each
 * screen under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppStart {

	@Test
	public void start() throws Exception {
		// The backend is started before any activity is built, so the launch chain never runs
		// without it.
		BackendServer.start(80);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// setup() takes the activity through create, start and resume, so its views exist before
		// reached() idles and draws it.
		Activity current = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		reached(current);
		// At most three more activities are followed after the launcher; the loop can also end
		// early on any of the breaks below.
		for (int step = 0; step < 3; step++) {
			// Waits up to 15 s of wall time; a null result means no activity with a component was
			// started in that time.
			Intent next = waitForStart(current, 15000);
			if (next == null) {
				// the guide pages of a first run: a user pages through them; the last one holds START
				ViewPager pager = find(current.getWindow().getDecorView(), ViewPager.class);
				// Without a pager with an adapter there is nothing to page through, so the walk
				// ends.
				if (pager == null || pager.getAdapter() == null) break;
				for (int page = 0; page < pager.getAdapter().getCount(); page++) {
					// Passing false switches pages without the scroll animation, so a 300 ms idle
					// is enough before each snapshot.
					pager.setCurrentItem(page, false);
					idle(300);
					snapshot(current, current.getClass().getSimpleName() + "_guide" + (page + 1));
				}
				Button start = findStart(current.getWindow().getDecorView());
				if (start == null) break;
				start.performClick();
				// A shorter 5 s wait is used here because the START click should start the next
				// activity directly.
				next = waitForStart(current, 5000);
				if (next == null) break;
			}
			current = Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			reached(current);
			// A TabActivity hosts its tabs as child activities, so the visible tab is reached from
			// the LocalActivityManager and snapshotted as well; the walk stops there either way.
			if (current instanceof TabActivity) {
				Activity tab = ((TabActivity) current).getLocalActivityManager().getCurrentActivity();
				if (tab != null) reached(tab);
				break;
			}
		}
	}

	private static void reached(Activity activity) throws Exception {
		// Three seconds of idling lets splash timers, posted work and layout finish before the
		// screen is drawn.
		idle(3000);
		System.out.println("reached: " + activity.getClass().getSimpleName());
		snapshot(activity, activity.getClass().getSimpleName());
	}

	/**
	 * Polls about every 100 ms until the deadline. getNextStartedActivity removes the intent it
	 * returns, and an intent without a component is dropped, so only explicit starts end the wait.
	 */
	private static Intent waitForStart(Activity activity, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			idle(100);
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null && next.getComponent() != null) return next;
		}
		return null;
	}

	/**
	 * Each round advances the paused main looper by 50 ms of simulated time and sleeps 50 ms of
	 * real time so background threads can post results. The do-while always runs at least one
	 * round, even for 0 ms; idle(300) runs about six rounds.
	 */
	private static void idle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
	}

	/**
	 * Depth-first, pre-order search that returns the first view of the type, or null when the tree
	 * holds none.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) return type.cast(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static Button findStart(View view) {
		// Matches only a Button whose text is exactly START, case included.
		if (view instanceof Button && "START".contentEquals(((Button) view).getText())) return (Button) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button b = findStart(((ViewGroup) view).getChildAt(i));
				if (b != null) return b;
			}
		}
		return null;
	}

	private static void snapshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView().getRootView();
		// A zero width or height means the window was never laid out; Bitmap.createBitmap rejects
		// zero sizes, so such a screen is skipped.
		if (root.getWidth() == 0 || root.getHeight() == 0) return;
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// Drawing produces real pixels only because the class runs in NATIVE graphics mode.
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		// The result of mkdirs is ignored; a directory that already exists is fine.
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  screen: target/screens/" + name + ".png");
	}
}
