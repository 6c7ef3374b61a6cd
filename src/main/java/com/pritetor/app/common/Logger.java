/*
 * Writes info and debug lines under one tag only when BuildConfig.DEBUG is true. Release builds
 * drop them, but callers still build the message string.
 */
package com.pritetor.app.common;

import android.util.Log;

import com.pritetor.app.BuildConfig;

/**
 * 日志，只在调试版输出
 */
public class Logger {
	private static final String TAG = "pritetor";

	public static void i(String msg) {
		if (BuildConfig.DEBUG) {
			Log.i(TAG, msg);
		}
	}

	public static void d(String msg) {
		if (BuildConfig.DEBUG) {
			Log.d(TAG, msg);
		}
	}
}
