/*
 * Holds one banner for the near screen: a title, an image URL and two user ids.
 */
package com.android.obar.dao;

/**
 * A banner of the near screen.
 */
public class WebServiceItem {

	private String mTitle;
	private String mPictureUrl;
	private String userId;
	private String masterId;

	/**
	 * The accessors keep the m prefix (getmTitle, getmPictureUrl), while userId and masterId use
	 * plain names.
	 */
	public String getmTitle() {
		return mTitle;
	}

	public void setmTitle(String mTitle) {
		this.mTitle = mTitle;
	}

	public String getmPictureUrl() {
		return mPictureUrl;
	}

	public void setmPictureUrl(String mPictureUrl) {
		this.mPictureUrl = mPictureUrl;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getMasterId() {
		return masterId;
	}

	public void setMasterId(String masterId) {
		this.masterId = masterId;
	}
}
