/*
 * Holds one photo's id, URL and like count, all as strings.
 */
package com.android.obar.bean;

public class Photo {

	private String Photo_Id;
	private String Photo_url;
	/**
	 * Stored as text, so callers parse it before doing any arithmetic.
	 */
	private String Photo_likenum;

	public String getPhoto_Id() {
		return Photo_Id;
	}

	public void setPhoto_Id(String photo_Id) {
		Photo_Id = photo_Id;
	}

	public String getPhoto_url() {
		return Photo_url;
	}

	public void setPhoto_url(String photo_url) {
		Photo_url = photo_url;
	}

	public String getPhoto_likenum() {
		return Photo_likenum;
	}

	public void setPhoto_likenum(String photo_likenum) {
		Photo_likenum = photo_likenum;
	}

	@Override
	public String toString() {
		// Delegates to Object, giving the class name and hash code, not the fields.
		return super.toString();
	}
}
