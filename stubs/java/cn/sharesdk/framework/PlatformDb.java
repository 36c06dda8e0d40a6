// Stand-in for ShareSDK: the signed-in user of a platform. Empty until the platform is authorized.
package cn.sharesdk.framework;

public class PlatformDb {

	String userId;
	String userName;
	String userIcon;
	String userGender;

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserIcon() {
		return userIcon;
	}

	/** "MAN" or "WOMAN", as the callers compare it. */
	public String getUserGender() {
		return userGender;
	}
}
