// Stand-in for ShareSDK: the entry point that hands out the platforms (QQ, QZone, SinaWeibo, Wechat,
// WechatMoments). One instance per platform name, so its sign-in state is kept.
package cn.sharesdk.framework;

import android.content.Context;

import java.util.HashMap;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

public class ShareSDK {

	private static final HashMap<String, Platform> platforms = new HashMap<String, Platform>();

	static {
		Platform[] all = { new QQ(), new QZone(), new SinaWeibo(), new Wechat(), new WechatMoments() };
		for (Platform platform : all)
			platforms.put(platform.getName(), platform);
	}

	/** Nothing to set up: there is no server to register the app with. */
	public static void initSDK(Context context) {
	}

	/** The platform of that name, or null if there is none. */
	public static synchronized Platform getPlatform(String name) {
		return platforms.get(name);
	}

	public static Platform getPlatform(Context context, String name) {
		return getPlatform(name);
	}

	public static synchronized Platform[] getPlatformList(Context context) {
		return platforms.values().toArray(new Platform[platforms.size()]);
	}
}
