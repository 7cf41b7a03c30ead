/*
 * Formats numbers and dates with the US locale, so digits stay ASCII.
 */
package com.qualezo.tool;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 数字和日期格式
 */
public class NumberHelper {

	/** 不足两位左补0 */
	public static String LeftPad_Tow_Zero(int number) {
		// 5 gives "05", 12 gives "12", and 123 stays "123".
		return String.format(Locale.US, "%02d", number);
	}

	public static String date2Str(Calendar calendar, String pattern) {
		// A new formatter per call means no SimpleDateFormat is shared between threads.
		return new SimpleDateFormat(pattern, Locale.US).format(calendar.getTime());
	}
}
