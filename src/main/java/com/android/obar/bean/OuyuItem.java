/*
 * Holds one card of the encounter deck: identity, icon, sex, like count, pay flag, position, last
 * login and region.
 */
package com.android.obar.bean;

/**
 * A card in the encounter deck. All values are kept as the server sends them, as strings.
 */
public class OuyuItem {

	private String id;
	private String name;
	private String iconUrl;
	private String sex;
	/**
	 * totallike and singlePay are strings here, while NearItem keeps totalLike and singlePay as
	 * ints, so moving values between the two needs parsing.
	 */
	private String totallike;
	private String singlePay;
	/**
	 * gpsLat and gpsLng are kept as text, so a distance calculation must parse them first and
	 * handle null.
	 */
	private String gpsLat;
	private String gpsLng;
	/**
	 * loginTime is kept exactly as received and is never parsed here.
	 */
	private String loginTime;
	private String region;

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

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getTotallike() {
		return totallike;
	}

	public void setTotallike(String totallike) {
		this.totallike = totallike;
	}

	public String getSinglePay() {
		return singlePay;
	}

	public void setSinglePay(String singlePay) {
		this.singlePay = singlePay;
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

	public String getLoginTime() {
		return loginTime;
	}

	public void setLoginTime(String loginTime) {
		this.loginTime = loginTime;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}
}
