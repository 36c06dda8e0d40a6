// Stand-in for ShareSDK: a sign-in and sharing platform with no network and no client app. Actions
// complete at once, on a worker thread, through the listener's onComplete. The signed-in user is
// read from the system properties "obar.share.userId" (default "<platform name in lower case>-user-1"),
// "obar.share.userName" (default "<platform name> user"), "obar.share.userIcon" (default "") and
// "obar.share.userGender" (default "MAN", the value its callers compare with).
package cn.sharesdk.framework;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Every action here ends in onComplete: this stub never calls onError or onCancel, whereas
 * ShareSDK reports failed or cancelled actions through them.
 */
public abstract class Platform {

	public static final int SHARE_WEBPAGE = 4;

	public static final int ACTION_AUTHORIZING = 1;
	public static final int ACTION_FOLLOWING_USER = 6;
	public static final int ACTION_USER_INFOR = 8;
	public static final int ACTION_SHARE = 9;

	public static class ShareParams {
		public String title;
		public String text;
		public String url;
		public int shareType;
		private String titleUrl;
		private String site;
		private String siteUrl;

		public void setTitle(String title) {
			this.title = title;
		}

		public void setText(String text) {
			this.text = text;
		}

		public void setTitleUrl(String titleUrl) {
			this.titleUrl = titleUrl;
		}

		public void setSite(String site) {
			this.site = site;
		}

		public void setSiteUrl(String siteUrl) {
			this.siteUrl = siteUrl;
		}

		public void setShareType(int shareType) {
			this.shareType = shareType;
		}

		HashMap<String, Object> toMap() {
			HashMap<String, Object> map = new HashMap<String, Object>();
			put(map, "title", title);
			put(map, "text", text);
			put(map, "url", url);
			put(map, "titleUrl", titleUrl);
			put(map, "site", site);
			put(map, "siteUrl", siteUrl);
			map.put("shareType", shareType);
			return map;
		}
	}

	private static final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "ShareSDK");
			thread.setDaemon(true);
			return thread;
		}
	});

	private final String name;
	private final PlatformDb db = new PlatformDb();
	private volatile PlatformActionListener listener;

	protected Platform(String name) {
		this.name = name;
	}

	String getName() {
		return name;
	}

	public PlatformDb getDb() {
		return db;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	/** Chooses between the client app and a web page for sign-in; there is neither here. */
	public void SSOSetting(boolean disable) {
	}

	public synchronized boolean isValid() {
		return db.userId != null;
	}

	public synchronized void removeAccount() {
		db.userId = null;
		db.userName = null;
		db.userIcon = null;
		db.userGender = null;
	}

	public void authorize() {
		complete(ACTION_AUTHORIZING, new Runnable() {
			@Override
			public void run() {
				signIn();
			}
		}, null);
	}

	/** Fetches the signed-in user's details (account null), signing in first if needed. */
	public void showUser(String account) {
		complete(ACTION_USER_INFOR, new Runnable() {
			@Override
			public void run() {
				signIn();
			}
		}, new Result() {
			@Override
			public HashMap<String, Object> get() {
				HashMap<String, Object> res = new HashMap<String, Object>();
				res.put("id", db.userId);
				res.put("nickname", db.userName);
				res.put("icon", db.userIcon);
				res.put("gender", db.userGender);
				return res;
			}
		});
	}

	public void followFriend(final String account) {
		complete(ACTION_FOLLOWING_USER, null, new Result() {
			@Override
			public HashMap<String, Object> get() {
				HashMap<String, Object> res = new HashMap<String, Object>();
				res.put("account", account);
				return res;
			}
		});
	}

	public void share(final ShareParams params) {
		complete(ACTION_SHARE, null, new Result() {
			@Override
			public HashMap<String, Object> get() {
				return params.toMap();
			}
		});
	}

	private interface Result {
		HashMap<String, Object> get();
	}

	private synchronized void signIn() {
		if (db.userId != null)
			return;
		db.userId = System.getProperty("obar.share.userId", name.toLowerCase() + "-user-1");
		db.userName = System.getProperty("obar.share.userName", name + " user");
		db.userIcon = System.getProperty("obar.share.userIcon", "");
		db.userGender = System.getProperty("obar.share.userGender", "MAN");
	}

	private void complete(final int action, final Runnable work, final Result result) {
		final PlatformActionListener l = listener;
		worker.execute(new Runnable() {
			@Override
			public void run() {
				if (work != null)
					work.run();
				HashMap<String, Object> res = null;
				if (result != null) {
					synchronized (Platform.this) {
						res = result.get();
					}
				}
				if (l != null)
					l.onComplete(Platform.this, action, res);
			}
		});
	}

	private static void put(HashMap<String, Object> map, String key, String value) {
		if (value != null)
			map.put(key, value);
	}
}
