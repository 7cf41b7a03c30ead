/*
 * Reads the device's line-1 phone number and SIM subscriber ID through the TelephonyManager
 * obtained from a Context.
 */
package com.qualezo.tool;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * SIM卡信息工具类
 *
 */
public class SIMCardInfo{

	private TelephonyManager telephonyManager;

	public SIMCardInfo(Context context){
		this.telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

	}
	/**
	 * May return null when the number is unavailable.
	 */
	public String getNativePhoneNumber() {
		return telephonyManager.getLine1Number();
	}

	public String getIMSI() {

		//获取SIM卡的IMSI码
		return telephonyManager.getSubscriberId();
	}

}
