package com.android.obar;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;
import android.widget.ViewAnimator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host part (robolectric.properties names these): Android runs MainActivity's tabs as real
 * activities through TabHost and LocalActivityManager, where Robolectric's own shadows only
 * record the tabs. These shadows let the framework's real code run instead.
 */
public class HostShadows {

	/** The real TabHost: tabs launch their activities. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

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

	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivityGroup {
	}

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
			return false;
		}
	}
}
