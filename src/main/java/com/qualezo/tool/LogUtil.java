/*
 * Wraps Android logging so debug and info lines appear only in debug builds, while errors are
 * always logged.
 */
package com.qualezo.tool;

import android.util.Log;

import com.qualezo.BuildConfig;

/**
 * 日志工具，调试版本才输出
 */
public class LogUtil {

	public static void d(String tag, String msg) {
		if (BuildConfig.DEBUG)
			Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		if (BuildConfig.DEBUG)
			Log.i(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
