// Stand-in for the Baidu location SDK: one position report (bd09ll latitude/longitude and address).
package com.baidu.location;

public class BDLocation {

	private final double latitude;
	private final double longitude;
	private final String addrStr;

	BDLocation(double latitude, double longitude, String addrStr) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.addrStr = addrStr;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/** The address, or null when the option did not ask for one. */
	public String getAddrStr() {
		return addrStr;
	}
}
