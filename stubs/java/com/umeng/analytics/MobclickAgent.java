/*
 * Stand-in for Umeng's analytics agent (an outside analytics service, not available here): it sends
 * nothing anywhere and only writes what it is told to the debug log.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

public class MobclickAgent {

	private static final String TAG = "MobclickAgent";

	public static void onResume(Context context) {
		Log.d(TAG, "onResume " + context.getClass().getName());
	}

	public static void onPause(Context context) {
		Log.d(TAG, "onPause " + context.getClass().getName());
	}

	public static void onEvent(Context context, String eventId, HashMap<String, String> map) {
		Log.d(TAG, "onEvent " + eventId + " " + map);
	}
}
