// A stand-in for the device location service (Baidu location SDK), with only the members this app uses.
package com.baidu.location;

public interface BDLocationListener {
	/** Called on the main thread with each fix. */
	void onReceiveLocation(BDLocation location);
}
