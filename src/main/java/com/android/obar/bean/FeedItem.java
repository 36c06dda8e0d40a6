/*
 * Holds one entry of the feed about the current user: the visitor's profile fields, plus the time,
 * text and count of the visit.
 */
package com.android.obar.bean;

/**
 * A "to me" feed entry: a visit or a like. All values are strings.
 */
public class FeedItem {

	private String userId;
	private String birthday;
	/**
	 * goldCoin, totallike, distance and visitNum hold numbers as text, so a caller must parse them
	 * and handle null when the server left them out.
	 */
	private String goldCoin;
	private String totallike;
	private String iconUrl;
	private String bgUrl;
	private String sex;
	private String name;
	private String hadPhotos;
	/**
	 * online and role are strings here, while NearItem keeps online and role as ints, so copying
	 * between the two beans needs a conversion.
	 */
	private String online;
	private String role;
	private String guestLevel;
	/**
	 * singlePay is also a string here, unlike the int singlePay in FriendItem, NearItem and
	 * UserItem.
	 */
	private String singlePay;
	private String distance;
	/**
	 * visitTime is stored unparsed; any formatting or sorting by time must parse it first.
	 */
	private String visitTime;
	private String visitContent;
	/**
	 * visitNum is text like the other counts; its default is null, not zero.
	 */
	private String visitNum;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getGoldCoin() {
		return goldCoin;
	}

	public void setGoldCoin(String goldCoin) {
		this.goldCoin = goldCoin;
	}

	public String getTotallike() {
		return totallike;
	}

	public void setTotallike(String totallike) {
		this.totallike = totallike;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getBgUrl() {
		return bgUrl;
	}

	public void setBgUrl(String bgUrl) {
		this.bgUrl = bgUrl;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHadPhotos() {
		return hadPhotos;
	}

	public void setHadPhotos(String hadPhotos) {
		this.hadPhotos = hadPhotos;
	}

	public String getOnline() {
		return online;
	}

	public void setOnline(String online) {
		this.online = online;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public String getGuestLevel() {
		return guestLevel;
	}

	public void setGuestLevel(String guestLevel) {
		this.guestLevel = guestLevel;
	}

	public String getSinglePay() {
		return singlePay;
	}

	public void setSinglePay(String singlePay) {
		this.singlePay = singlePay;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getVisitTime() {
		return visitTime;
	}

	public void setVisitTime(String visitTime) {
		this.visitTime = visitTime;
	}

	public String getVisitContent() {
		return visitContent;
	}

	public void setVisitContent(String visitContent) {
		this.visitContent = visitContent;
	}

	public String getVisitNum() {
		return visitNum;
	}

	public void setVisitNum(String visitNum) {
		this.visitNum = visitNum;
	}
}
