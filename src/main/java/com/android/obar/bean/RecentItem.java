/*
 * Holds one row of the recent-conversations list: the other user's id, name and icon, the last
 * message and its time and type, and the unread count.
 */
package com.android.obar.bean;

/**
 * A row of the recent-conversations list.
 */
public class RecentItem {

	private String userId;
	private String mContent;
	private String addTime;
	/**
	 * The message type of the last message (ChatItem TYPE_*).
	 */
	private int mini_type;
	/**
	 * unreadCount starts at 0 until it is set.
	 */
	private int unreadCount;
	private String friendName;
	private int singlePay;
	private String userIcon;
	/**
	 * The recent table keeps no sex, so nothing sets it.
	 */
	private String sex;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * The accessors keep the field's m prefix (getmContent, setmContent), so bean tools that rely
	 * on naming see a property called mContent.
	 */
	public String getmContent() {
		return mContent;
	}

	public void setmContent(String mContent) {
		this.mContent = mContent;
	}

	public String getAddTime() {
		return addTime;
	}

	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}

	public int getMini_type() {
		return mini_type;
	}

	public void setMini_type(int mini_type) {
		this.mini_type = mini_type;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}

	public String getFriendName() {
		return friendName;
	}

	public void setFriendName(String friendName) {
		this.friendName = friendName;
	}

	public int getSinglePay() {
		return singlePay;
	}

	public void setSinglePay(int singlePay) {
		this.singlePay = singlePay;
	}

	public String getUserIcon() {
		return userIcon;
	}

	public void setUserIcon(String userIcon) {
		this.userIcon = userIcon;
	}

	/**
	 * With no setter and no other writer, this returns null.
	 */
	public String getSex() {
		return sex;
	}
}
