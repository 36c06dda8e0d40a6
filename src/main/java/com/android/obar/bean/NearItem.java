/*
 * Holds one user card for the list screens. Several fields have two getter/setter pairs that share
 * one field (name/username, goldCoin/gold, guestLevel/level, hadPhotos/hadImages), so parsers that
 * use different names still fill the same value.
 */
package com.android.obar.bean;

/**
 * A user card in the nearby, recommend, hot, like and filter lists.
 */
public class NearItem {

	private String id;
	/**
	 * The nickname; the like and filter parsers set it as username.
	 */
	private String name;
	private String icon;
	private String sex;
	private String age;
	private String birthday;
	private String description;
	private String signature;
	private String distance;
	private String goldCoin;
	private String gpsLat;
	private String gpsLng;
	private String guestLevel;
	private String hadPhotos;
	private String mostLikePic;
	/**
	 * online, role, singlePay and totalLike are ints and start at 0 when the parser never sets
	 * them; FeedItem keeps online and role as strings.
	 */
	private int online;
	private int role;
	private int singlePay;
	private int totalLike;
	/**
	 * black starts as false until setBlack is called.
	 */
	private boolean black;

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

	public String getUsername() {
		return name;
	}

	/**
	 * setUsername writes the same field as setName; whichever runs last wins.
	 */
	public void setUsername(String name) {
		this.name = name;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getGoldCoin() {
		return goldCoin;
	}

	public void setGoldCoin(String goldCoin) {
		this.goldCoin = goldCoin;
	}

	public String getGold() {
		return goldCoin;
	}

	/**
	 * setGold and setGoldCoin share goldCoin, so a value set with one is read back by either
	 * getter.
	 */
	public void setGold(String goldCoin) {
		this.goldCoin = goldCoin;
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

	public String getGuestLevel() {
		return guestLevel;
	}

	public void setGuestLevel(String guestLevel) {
		this.guestLevel = guestLevel;
	}

	public String getLevel() {
		return guestLevel;
	}

	/**
	 * setLevel and setGuestLevel write the same field.
	 */
	public void setLevel(String guestLevel) {
		this.guestLevel = guestLevel;
	}

	public String getHadPhotos() {
		return hadPhotos;
	}

	public void setHadPhotos(String hadPhotos) {
		this.hadPhotos = hadPhotos;
	}

	public String getHadImages() {
		return hadPhotos;
	}

	/**
	 * setHadImages and setHadPhotos write the same field.
	 */
	public void setHadImages(String hadPhotos) {
		this.hadPhotos = hadPhotos;
	}

	public String getMostLikePic() {
		return mostLikePic;
	}

	public void setMostLikePic(String mostLikePic) {
		this.mostLikePic = mostLikePic;
	}

	public int getOnline() {
		return online;
	}

	public void setOnline(int online) {
		this.online = online;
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

	public int getTotalLike() {
		return totalLike;
	}

	public void setTotalLike(int totalLike) {
		this.totalLike = totalLike;
	}

	public boolean isBlack() {
		return black;
	}

	public void setBlack(boolean black) {
		this.black = black;
	}
}
