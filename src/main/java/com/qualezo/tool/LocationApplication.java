/*
 * Creates one Baidu location client for the app and routes each fix to whichever of four public
 * fields a screen has set. Longitude,latitude goes into the coordinate views and the address
 * string into the description views. The client is not started here.
 */
package com.qualezo.tool;

import android.app.Application;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;

/**
 * 应用程序：持有定位客户端，把定位结果（经度,纬度 和地址）填入当前界面交给它的输入框
 */
public class LocationApplication extends Application {

	public LocationClient mLocationClient;
	/**
	 * Screens assign these views before starting mLocationClient; any left null are skipped.
	 */
	public EditText et_location, et_location_discribe;
	public TextView tv_location, tv_location_discribe;

	@Override
	public void onCreate() {
		super.onCreate();
		mLocationClient = new LocationClient(this);
		mLocationClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				// A null fix changes nothing.
				if (location == null)
					return;
				String cord = location.getLongitude() + "," + location.getLatitude();
				String addr = location.getAddrStr();
				if (et_location != null)
					et_location.setText(cord);
				if (tv_location != null)
					tv_location.setText(cord);
				if (et_location_discribe != null)
					et_location_discribe.setText(addr);
				if (tv_location_discribe != null)
					tv_location_discribe.setText(addr);
			}
		});
	}
}
