/*
 * Holds one gift: its ids, name, image file name, price and type, plus how many of it a user has
 * received.
 */
package com.android.obar.bean;

/**
 * A gift (prop). url is the file name under the props folder.
 */
public class GiftItem {

	/**
	 * id and giftId are two separate fields; neither is copied into the other.
	 */
	private String id;
	private String giftId;
	private String name;
	private String url;
	/**
	 * Price in gold coins, as digits.
	 */
	private String payValue;
	private int type;
	/**
	 * How many of this gift a user has received.
	 */
	private int count;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getGiftId() {
		return giftId;
	}

	public void setGiftId(String giftId) {
		this.giftId = giftId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPayValue() {
		return payValue;
	}

	public void setPayValue(String payValue) {
		// The price is kept as text, so it must be parsed before it is passed as an int, for
		// example to ServerDao.sendGift.
		this.payValue = payValue;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
