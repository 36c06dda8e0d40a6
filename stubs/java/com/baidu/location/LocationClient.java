// Stand-in for the Baidu location SDK: a location device with no radio. After start() and on each
// requestLocation() it reports one position to the registered listeners on the main thread. The
// position is read from the system properties "obar.lat" and "obar.lng" (default: the app's default
// place, 39.90960456049752 / 116.3972282409668) and the address from "obar.addr".
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private static final String DEFAULT_LAT = "39.90960456049752";
	private static final String DEFAULT_LNG = "116.3972282409668";
	private static final String DEFAULT_ADDR = "北京市东城区";

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private volatile boolean started;

	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		synchronized (listeners) {
			if (!listeners.contains(listener))
				listeners.add(listener);
		}
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		if (started)
			return;
		started = true;
		report();
	}

	public void stop() {
		started = false;
		handler.removeCallbacksAndMessages(null);
	}

	public boolean isStarted() {
		return started;
	}

	/** Returns 0 when a report is on its way, 1 when the client is not started. */
	public int requestLocation() {
		if (!started)
			return 1;
		report();
		return 0;
	}

	/** There are no points of interest here; returns 0 when started, 1 otherwise. */
	public int requestPoi() {
		return started ? 0 : 1;
	}

	/**
	 * Each call posts a single report, and the option's scan span is ignored, whereas the Baidu
	 * SDK keeps reporting at that interval when it is 1000 ms or more.
	 */
	private void report() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!started)
					return;
				BDLocation location = current();
				List<BDLocationListener> copy;
				synchronized (listeners) {
					copy = new ArrayList<BDLocationListener>(listeners);
				}
				for (BDLocationListener listener : copy)
					listener.onReceiveLocation(location);
			}
		});
	}

	private BDLocation current() {
		double lat = Double.parseDouble(System.getProperty("obar.lat", DEFAULT_LAT));
		double lng = Double.parseDouble(System.getProperty("obar.lng", DEFAULT_LNG));
		String addr = null;
		if (option.isNeedAddress) {
			addr = System.getProperty("obar.addr", DEFAULT_ADDR);
		}
		return new BDLocation(lat, lng, addr);
	}
}
