/*
 * Stand-in for Umeng's base push service (an outside push service, not available here): an
 * IntentService that hands every Intent it is started with, as PushAgent.deliver sends them with the
 * push's JSON in the String extra "body", to onMessage.
 */
package com.umeng.message;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class UmengBaseIntentService extends IntentService {

	public UmengBaseIntentService() {
		super("UmengBaseIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		onMessage(this, intent);
	}

	protected abstract void onMessage(Context context, Intent intent);
}
