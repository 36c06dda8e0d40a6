/*
 * Holds a short user profile: id, name, icon, sex, age, description, distance, level, and three
 * int flags (role, state, singlePay).
 */
package com.android.obar.bean;

/**
 * A user profile.
 */
public class UserItem {

	private String id;
	private String username;
	private String icon;
	private String sex;
	/**
	 * age, distance and level are strings; a caller must parse them before doing any arithmetic.
	 */
	private String age;
	private String description;
	private String distance;
	private String level;
	/**
	 * role, state and singlePay start at 0 when the source never sets them.
	 */
	private int role;
	private int state;
	private int singlePay;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Unlike FriendItem and NearItem, the name here is only reachable as username; there is no
	 * getName.
	 */
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public int getRole() {
		return role;
	}

	public void setRole(int role) {
		this.role = role;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getSinglePay() {
		return singlePay;
	}

	public void setSinglePay(int singlePay) {
		this.singlePay = singlePay;
	}
}
