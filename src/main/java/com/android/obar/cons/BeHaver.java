/*
 * Turns a change-type tag into a numeric code and sends it, with the tag and a target name, to a
 * service started for the action com.android.obar.IntentServices within the app's own package. The
 * tags and codes pair up inside sendHaving; the codes start at 1 to 7 but are public, non-final
 * statics. Each setX method writes 1 into its code, so after it runs that tag is sent as 1, and
 * the code sent for a tag depends on which setters have already run in the process. The private
 * getters only read these codes.
 */
package com.android.obar.cons;

import android.content.Context;
import android.content.Intent;

/**
 * 
 *          消息传递通道
 * 
 */
public class BeHaver {
	/**
	 * 用户基本信息资料改变
	 */
	public static final String BE_HAVER_MEMBER_TAG = "BE_HAVER_MEMBER";

	/**
	 * 用户照片开放/隐藏设置改变
	 */
	public static final String BE_HAVER_MEMBER_OPENPHOTO_TAG = "BE_HAVER_MEMBER_OPENPHOTO";

	/**
	 * 用户照片设置可被收藏/不收藏标记
	 */
	public static final String BE_HAVER_MEMBER_SCRPHOTO_TAG = "BE_HAVER_MEMBER_SCRPHOTO";

	/**
	 * 好友增加通知
	 */
	public static final String BE_HAVER_MEMBER_FRIEND_TAG = "BE_HAVER_MEMBER_FRIEND";

	/**
	 * 收到礼物
	 */
	public static final String BE_HAVER_MEMBER_GIFT_TAG = "BE_HAVER_MEMBER_GIFT";

	/**
	 * 故事头象收藏状态
	 */
	public static final String BE_HAVER_DOWNLOADPHOTO_TAG = "BE_HAVER_DOWNLOADPHOTO";

	/**
	 * 故事分享成功通知
	 */
	public static final String BE_HAVER_SHAREPHOTO_TAG = "BE_HAVER_SHAREPHOTO";

	public static int BE_HAVER_MEMBER = 0x1;
	public static int BE_HAVER_MEMBER_OPENPHOTO = 0x2;
	public static int BE_HAVER_MEMBER_SCRPHOTO = 0x3;
	public static int BE_HAVER_MEMBER_FRIEND = 0x4;
	public static int BE_HAVER_MEMBER_GIFT = 0x5;
	public static int BE_HAVER_DOWNLOADPHOTO = 0x6;
	public static int BE_HAVER_SHAREPHOTO = 0x7;

	/**
	 * A per-object field, so the constructor always points it at the object being built.
	 */
	public BeHaver Instance;

	private BeHaver() {
		if (Instance == null) {
			Instance = this;
		}
	}

	// 静态简单工厂，返回BeHaver对象
	public static BeHaver getInstance() {
		// Builds a new object on every call; nothing is kept between calls.
		return new BeHaver();
	}
	
	//用户基本信息资料改变
	private static int getBE_HAVEER_MEMBER(){
		return BeHaver.BE_HAVER_MEMBER;
	}
	public static void setBE_HAVEER_MEMBER(){
		// Writes 1 into the member-info code, so sendHaving sends "1" for that tag from now on.
		BE_HAVER_MEMBER = 1;
		if(BE_HAVER_MEMBER<0){
			BE_HAVER_MEMBER = 0;
		}
	}
	
	//用户照片开放/隐藏设置改变
	private static int getBE_HAVER_MEMBER_OPENPHOTO(){
		return BeHaver.BE_HAVER_MEMBER_OPENPHOTO;
	}
	public static void setBE_HAVER_MEMBER_OPENPHOTO(){
		// Like the member setter: the photo open/hide code becomes 1.
		BE_HAVER_MEMBER_OPENPHOTO = 1;
		if(BE_HAVER_MEMBER_OPENPHOTO<0){
			BE_HAVER_MEMBER_OPENPHOTO = 0;
		}
	}
	
	//用户照片设置可被收藏/不收藏标记
	private static int getBE_HAVER_MEMBER_SCRPHOTO(){
		return BeHaver.BE_HAVER_MEMBER_SCRPHOTO;
	}
	public static void setBE_HAVER_MEMBER_SCRPHOTO(){
		// The photo-collect code becomes 1.
		BE_HAVER_MEMBER_SCRPHOTO = 1;
		if(BE_HAVER_MEMBER_SCRPHOTO<0){
			BE_HAVER_MEMBER_SCRPHOTO = 0;
		}
	}
	
	//好友增加通知
	private static int getBE_HAVER_MEMBER_FRIEND(){
		return BeHaver.BE_HAVER_MEMBER_FRIEND;
	}
	public static void setBE_HAVER_MEMBER_FRIEND(){
		// The friend-added code becomes 1.
		BE_HAVER_MEMBER_FRIEND = 1;
		if(BE_HAVER_MEMBER_FRIEND<0){
			BE_HAVER_MEMBER_FRIEND = 0;
		}
	}
	
	//收到礼物
	private static int getBE_HAVER_MEMBER_GIFT(){
		return BeHaver.BE_HAVER_MEMBER_GIFT;
	}
	public static void setBE_HAVER_MEMBER_GIFT(){
		// The gift code becomes 1, so a later gift notice sends "1" instead of "5".
		BE_HAVER_MEMBER_GIFT = 1;
		if(BE_HAVER_MEMBER_GIFT<0){
			BE_HAVER_MEMBER_GIFT = 0;
		}
	}
	
	//故事头象收藏状态
	private static int getBE_HAVER_DOWNLOADPHOTO(){
		return BeHaver.BE_HAVER_DOWNLOADPHOTO;
	}
	public static void setBE_HAVER_DOWNLOADPHOTO(){
		// The story-avatar collect code becomes 1.
		BE_HAVER_DOWNLOADPHOTO = 1;
		if(BE_HAVER_DOWNLOADPHOTO<0){
			BE_HAVER_DOWNLOADPHOTO = 0;
		}
	}
	
	//故事分享成功通知
	private static int getBE_HAVER_SHAREPHOTO(){
		return BeHaver.BE_HAVER_SHAREPHOTO;
	}
	public static void setBE_HAVER_SHAREPHOTO(){
		// The share-success code becomes 1.
		BE_HAVER_SHAREPHOTO = 1;
		if(BE_HAVER_SHAREPHOTO<0){
			BE_HAVER_SHAREPHOTO = 0;
		}
	}
	

	
	/**
	 * @param target
	 * IntentServcie所要通知的Activity
	 * @param havingInfo
	 * 对用户信息进行说明
	 * @param context
	 */
	public synchronized static void sendHaving(String target,
			String havingInfo, Context context) {
		// 0 marks a tag that matched nothing.
		int params = 0;
		// Matching ignores case, so "be_haver_member_gift" selects the gift code, 5 unless its
		// setter has run.
		if (havingInfo.equalsIgnoreCase(BE_HAVER_MEMBER_TAG)) {
			params = BE_HAVER_MEMBER;
		} else if (havingInfo
				.equalsIgnoreCase(BE_HAVER_MEMBER_OPENPHOTO_TAG)) {
			params = BE_HAVER_MEMBER_OPENPHOTO;
		} else if (havingInfo
				.equalsIgnoreCase(BE_HAVER_MEMBER_SCRPHOTO_TAG)) {
			params = BE_HAVER_MEMBER_SCRPHOTO;
		} else if (havingInfo.equalsIgnoreCase(BE_HAVER_MEMBER_FRIEND_TAG)) {
			params = BE_HAVER_MEMBER_FRIEND;
		} else if (havingInfo.equalsIgnoreCase(BE_HAVER_MEMBER_GIFT_TAG)) {
			params = BE_HAVER_MEMBER_GIFT;
		} else if (havingInfo.equalsIgnoreCase(BE_HAVER_DOWNLOADPHOTO_TAG)) {
			params = BE_HAVER_DOWNLOADPHOTO;
		} else if (havingInfo.equalsIgnoreCase(BE_HAVER_SHAREPHOTO_TAG)) {
			params = BE_HAVER_SHAREPHOTO;
		}
		Intent intent = new Intent("com.android.obar.IntentServices");
		// An unmatched tag leaves params at 0, so no service is started.
		if (havingInfo != null && params != 0) {
			intent.putExtra("havingInfo", havingInfo);
			// The code is sent as text, for example "5", not as an int extra.
			intent.putExtra("params", ""+params);
			intent.putExtra("target", target);
			// Limits the intent to components in the calling app's own package.
			intent.setPackage(context.getPackageName());
			context.startService(intent);
		}
	}
}
