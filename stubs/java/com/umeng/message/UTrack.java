/*
 * Stand-in for Umeng's push click tracker (an outside push service, not available here): there is
 * no service to report to, so a click is only written to the debug log.
 */
package com.umeng.message;

import android.content.Context;
import android.util.Log;

import com.umeng.message.entity.UMessage;

public class UTrack {

	private static UTrack instance;

	private UTrack() {
	}

	public static synchronized UTrack getInstance(Context context) {
		if (instance == null) {
			instance = new UTrack();
		}
		return instance;
	}

	public void trackMsgClick(UMessage msg) {
		Log.d("UTrack", "message clicked: " + msg.title);
	}
}
