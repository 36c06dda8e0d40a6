/*
 * Holds one user in the friend-style lists. Besides its own getters, it offers read-only aliases
 * (getUsername, getIcon, getDescription) that return the same fields under the names other beans
 * use.
 */
package com.android.obar.bean;

/**
 * A friend, liker, black-list or search-result user, from the server lists and the
 * FRIEND/BEFRIEND/BLEAK tables.
 */
public class FriendItem {

	private String id;
	private String name;
	private String iconUrl;
	private String sex;
	/**
	 * age and birthday are stored separately; neither is worked out from the other, so both must
	 * be set.
	 */
	private String age;
	private String birthday;
	private String level;
	private String introduction;
	private String totallike;
	private String bgUrl;
	private String gpsLat;
	private String gpsLng;
	private String distance;
	/**
	 * role and singlePay are ints here, while FeedItem and OuyuItem keep singlePay as a string.
	 */
	private int role;
	private int singlePay;
	/**
	 * 1 once the user has been liked back (FriendActivity), else 0.
	 */
	private int state;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * getUsername is an alias of getName with no matching setter, so only setName changes it.
	 */
	public String getUsername() {
		return name;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	/**
	 * getIcon returns iconUrl; setIconUrl is the only way to set it.
	 */
	public String getIcon() {
		return iconUrl;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getAge() {
		return age;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getIntroduction() {
		return introduction;
	}

	public void setIntroduction(String introduction) {
		this.introduction = introduction;
	}

	/**
	 * getDescription returns introduction; setIntroduction sets both.
	 */
	public String getDescription() {
		return introduction;
	}

	public String getTotallike() {
		return totallike;
	}

	public void setTotallike(String totallike) {
		this.totallike = totallike;
	}

	public String getBgUrl() {
		return bgUrl;
	}

	public void setBgUrl(String bgUrl) {
		this.bgUrl = bgUrl;
	}

	public String getGpsLat() {
		return gpsLat;
	}

	public void setGpsLat(String gpsLat) {
		this.gpsLat = gpsLat;
	}

	public String getGpsLng() {
		return gpsLng;
	}

	public void setGpsLng(String gpsLng) {
		this.gpsLng = gpsLng;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public int getRole() {
		return role;
	}

	public void setRole(int role) {
		this.role = role;
	}

	public int getSinglePay() {
		return singlePay;
	}

	public void setSinglePay(int singlePay) {
		this.singlePay = singlePay;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
}
