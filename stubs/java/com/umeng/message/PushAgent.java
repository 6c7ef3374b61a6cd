/*
 * Stand-in for Umeng's push agent (an outside push service, not available here). It keeps the
 * service class the app registers with setPushIntentServiceClass; a push arrives through
 * deliver(body), which starts that service with the push's JSON in the String extra "body",
 * as UmengBaseIntentService expects. While push is not enabled, deliver drops the push.
 */
package com.umeng.message;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PushAgent {

	private static final String TAG = "PushAgent";

	private static PushAgent instance;

	private final Context context;
	private boolean enabled = false;
	private Class<? extends UmengBaseIntentService> pushIntentServiceClass;

	private PushAgent(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized PushAgent getInstance(Context context) {
		if (instance == null) {
			instance = new PushAgent(context);
		}
		return instance;
	}

	public void onAppStart() {
		Log.d(TAG, "onAppStart");
	}

	public void enable() {
		// This only sets the flag that deliver checks, whereas Umeng's agent starts registering
		// the device with its push service here.
		enabled = true;
	}

	public void setPushIntentServiceClass(Class<? extends UmengBaseIntentService> clazz) {
		pushIntentServiceClass = clazz;
	}

	/** Hands a push, given as its JSON text, to the registered service. */
	public void deliver(String body) {
		if (!enabled || pushIntentServiceClass == null) {
			Log.d(TAG, "push dropped, no service enabled: " + body);
			return;
		}
		Intent intent = new Intent(context, pushIntentServiceClass);
		intent.putExtra("body", body);
		context.startService(intent);
	}
}
