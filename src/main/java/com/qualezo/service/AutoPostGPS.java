/*
 * Handles an alarm broadcast by taking one location fix and inserting it as a RealTimeLocation row
 * for the current user. goAsync keeps the broadcast alive while the Baidu client locates and the
 * insert runs. The pending result is finished when the insert's handler gets its reply.
 */
package com.qualezo.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.qualezo.model.RealTimeLocation;
import com.qualezo.tool.Globle;
import com.qualezo.tool.Utility;

/**
 * 自动上传位置：立即定位界面设置的闹钟每次触发时定位一次，把当前位置上传到 a_realtimeLocation（与手动上传相同）
 */
public class AutoPostGPS extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Utility.checkLoadStatus(context);
		// Must be taken before onReceive returns; without it the broadcast is treated as done
		// before the fix arrives.
		final PendingResult result = goAsync();
		final LocationClient client = new LocationClient(context.getApplicationContext());
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		option.setCoorType("bd09ll");
		option.setIsNeedAddress(true);
		client.setLocOption(option);
		client.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				// Stopped on the first fix, so each alarm yields one upload.
				client.stop();
				RealTimeLocation rtl = new RealTimeLocation();
				rtl.User_ID = Globle.curUser.User_ID;
				// Longitude comes first: 116.4 and 39.9 give "116.4,39.9".
				rtl.Location = location.getLongitude() + "," + location.getLatitude();
				rtl.Description = Utility.ReplaceString(location.getAddrStr());
				// A MySQL DATE_FORMAT(NOW()) expression is sent instead of a time taken on the
				// phone.
				rtl.Time = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
				rtl.Corp_ID = Globle.curUser.Corp_ID;
				Utility.insertForData("a_realtimeLocation", Globle.gson.toJson(rtl),
						new Handler(Looper.getMainLooper(), new Handler.Callback() {
							@Override
							public boolean handleMessage(Message msg) {
								// Any reply finishes the broadcast, whether the insert succeeded
								// or failed.
								result.finish();
								return true;
							}
						}), 1);
			}
		});
		client.start();
	}
}
