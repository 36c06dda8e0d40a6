/*
 * Holds one exchange record as plain strings, written and read through setters and getters with no
 * parsing or checking.
 */
package com.android.obar.bean;

/**
 * A gold-coin exchange record; state is "0" pending, "1" approved, "2" rejected.
 */
public class ChangeListItem {

	private String goldCoin;
	private String cashValue;
	/**
	 * Kept as a string code, as the class comment describes; nothing here checks it, so any other
	 * value passes through unchanged.
	 */
	private String state;
	private String addTime;
	private String reason;

	public String getGoldCoin() {
		return goldCoin;
	}

	public void setGoldCoin(String goldCoin) {
		this.goldCoin = goldCoin;
	}

	public String getCashValue() {
		return cashValue;
	}

	public void setCashValue(String cashValue) {
		this.cashValue = cashValue;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getAddTime() {
		return addTime;
	}

	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}
}
