// A stand-in for the device location service (Baidu location SDK), with only the members this app uses.
package com.baidu.location;

/** Request settings. The stand-in accepts them; its fixes come from the settings named in LocationClient. */
public class LocationClientOption {
	public enum LocationMode {
		Hight_Accuracy
	}

	public void setLocationMode(LocationMode mode) {
	}

	public void setCoorType(String coorType) {
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
	}

	public void setNeedDeviceDirect(boolean needDeviceDirect) {
	}

	/** Interval between fixes; the stand-in delivers one fix per start()/requestLocation() instead. */
	public void setScanSpan(int scanSpan) {
	}
}
