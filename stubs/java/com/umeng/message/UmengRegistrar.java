/*
 * Stand-in for Umeng's push registrar (an outside push service, not available here): this device is
 * never registered with the service, so its registration id is empty.
 */
package com.umeng.message;

import android.content.Context;

public class UmengRegistrar {

	public static String getRegistrationId(Context context) {
		return "";
	}
}
