/*
 * Holds Robolectric shadow classes. The empty @Implements classes declare no @Implementation
 * methods, so every call on TabHost, TabSpec, ViewAnimator, TabActivity and ActivityGroup runs the
 * framework's real code instead of Robolectric's stock shadow. RealTabActivity extends
 * RealActivityGroup, which extends ShadowActivity, following the framework's TabActivity,
 * ActivityGroup, Activity chain so activity shadow behaviour still applies. NoSdkSandbox,
 * OrderedBroadcasts and Microphone each replace a single behaviour.
 */
package com.android.obar;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.widget.TabHost;
import android.widget.ViewAnimator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Host part (robolectric.properties names these): Android runs MainActivity's tabs as real
 * activities through TabHost and LocalActivityManager, where Robolectric's own shadows only
 * record the tabs. These shadows let the framework's real code run instead. The others stand
 * in for parts of a device (ordered broadcast delivery, the microphone).
 */
public class HostShadows {

	/** The real TabHost: tabs launch their activities. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	/**
	 * Declared with no base class, so no stock TabSpec behaviour is kept.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/**
	 * Robolectric's ViewAnimator shadow keeps the shown child without Android's wrap-around
	 * (FriendsActivity adds its lists at index 0 while the first is shown).
	 */
	@Implements(ViewAnimator.class)
	public static class RealViewAnimator extends ShadowViewGroup {
	}

	/**
	 * Extends RealActivityGroup so a TabActivity gets the same shadow chain as its framework
	 * superclass.
	 */
	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivityGroup {
	}

	/**
	 * Extends ShadowActivity, so activity-level shadow state still works for tab hosts.
	 */
	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {
	}

	/**
	 * Robolectric's ActivityThread has no system context, so the SDK-sandbox check that it makes
	 * when LocalActivityManager launches a tab fails. No activity of this app runs in a sandbox.
	 */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSdkSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			// Always false, so every tab launch goes ahead without consulting a system context.
			return false;
		}
	}

	/**
	 * Android delivers ordered broadcasts one after another. Robolectric gives a receiver the
	 * result of each ordered broadcast when it is sent (on the sender's thread) and finishes the
	 * receiver's current result after each delivery, so a second broadcast to the same receiver,
	 * sent before or while the first is delivered (the app sends "让消息飞会...." and then the
	 * send's result to the same screen), has its result finished twice. Here the results wait in
	 * the order they were sent, and each delivery takes the next one.
	 */
	@Implements(BroadcastReceiver.class)
	public static class OrderedBroadcasts extends ShadowBroadcastReceiver {
		@RealObject
		BroadcastReceiver real;
		/**
		 * Pending results in the order they were sent. The lock is needed because setPendingResult
		 * runs on the sending thread while onReceive runs on delivery.
		 */
		private final LinkedList<BroadcastReceiver.PendingResult> sent = new LinkedList<BroadcastReceiver.PendingResult>();

		@Implementation
		protected void setPendingResult(BroadcastReceiver.PendingResult result) {
			// The sticky hint is read by reflection from the framework's PendingResult field.
			if (result == null || (Boolean) ReflectionHelpers.getField(result, "mInitialStickyHint")) {
				// a sticky intent is delivered at once, on this thread
				ReflectionHelpers.setField(real, "mPendingResult", result);
				return;
			}
			synchronized (sent) {
				// Queued rather than set on the receiver, so a second send cannot overwrite the
				// result of a delivery still pending.
				sent.add(result);
			}
		}

		@Override
		public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
			synchronized (sent) {
				// Each delivery takes the oldest queued result. An empty queue leaves
				// mPendingResult as it is, for example a sticky result set directly.
				if (!sent.isEmpty()) ReflectionHelpers.setField(real, "mPendingResult", sent.removeFirst());
			}
			// The stock shadow then delivers and finishes the result that was just installed.
			super.onReceive(context, intent, abort);
		}
	}

	/** The device's microphone: a recording leaves this sound in the recorder's output file. */
	@Implements(MediaRecorder.class)
	public static class Microphone extends ShadowMediaRecorder {
		/**
		 * The same bytes for every recording.
		 */
		static final byte[] SOUND = "recorded voice".getBytes();

		@Implementation
		@Override
		protected void stop() {
			super.stop();
			// A recorder with no output file writes nothing.
			if (getOutputPath() == null) return;
			try {
				Files.write(new File(getOutputPath()).toPath(), SOUND);
			} catch (Exception e) {
				// Any write failure becomes unchecked, so the test fails at the stop call.
				throw new RuntimeException(e);
			}
		}
	}
}
