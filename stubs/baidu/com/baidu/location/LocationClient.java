// A stand-in for the device location service (Baidu location SDK), with only the members this app uses.
package com.baidu.location;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Delivers a fix to every registered listener on the main looper, each time start() or
 * requestLocation() (while started) is called. The position is taken from the system properties
 * qualezo.location.lat, qualezo.location.lon and qualezo.location.addr.
 */
public class LocationClient {
	public static final String PROP_LAT = "qualezo.location.lat";
	public static final String PROP_LON = "qualezo.location.lon";
	public static final String PROP_ADDR = "qualezo.location.addr";
	private static final double DEFAULT_LAT = 31.2304;
	private static final double DEFAULT_LON = 121.4737;
	private static final String DEFAULT_ADDR = "上海市黄浦区";

	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean started;

	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (listener != null && !listeners.contains(listener))
			listeners.add(listener);
	}

	/** Accepted; the fixes do not depend on it. */
	public void setLocOption(LocationClientOption option) {
	}

	/** Starts the client and delivers a fix, also on a client that is already started. */
	public void start() {
		started = true;
		deliver();
	}

	/** Stops the client; fixes not yet delivered are dropped. */
	public void stop() {
		started = false;
		handler.removeCallbacksAndMessages(null);
	}

	/** @return 0 when a fix is on its way, 1 when the client is not started */
	public int requestLocation() {
		if (!started)
			return 1;
		deliver();
		return 0;
	}

	private void deliver() {
		final BDLocation location = new BDLocation(
				number(System.getProperty(PROP_LAT), DEFAULT_LAT),
				number(System.getProperty(PROP_LON), DEFAULT_LON),
				System.getProperty(PROP_ADDR, DEFAULT_ADDR));
		handler.post(new Runnable() {
			public void run() {
				for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners))
					l.onReceiveLocation(location);
			}
		});
	}

	private static double number(String text, double fallback) {
		if (text == null)
			return fallback;
		try {
			return Double.parseDouble(text.trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}
}
