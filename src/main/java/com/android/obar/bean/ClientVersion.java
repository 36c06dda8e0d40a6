/*
 * Holds the update info the server returns for the app: the newest version code, where to fetch
 * it, a signature string, an update type and the text shown to the user.
 */
package com.android.obar.bean;

/**
 * App update info; type 1 is a forced update.
 */
public class ClientVersion {

	private int versionCode;
	/**
	 * updateUrl and signature are kept exactly as set; nothing in this class checks, parses or
	 * compares them.
	 */
	private String updateUrl;
	private String signature;
	private int type;
	private String updateDescription;

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getUpdateUrl() {
		return updateUrl;
	}

	public void setUpdateUrl(String updateUrl) {
		this.updateUrl = updateUrl;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getUpdateDescription() {
		return updateDescription;
	}

	public void setUpdateDescription(String updateDescription) {
		this.updateDescription = updateDescription;
	}
}
