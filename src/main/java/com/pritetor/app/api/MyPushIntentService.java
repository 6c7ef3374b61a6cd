/*
 * Relays each pushed message: its "body" extra goes out unchanged as the "msg" extra of a
 * com.pritetor.app.msgnotification broadcast. Receivers parse the JSON themselves, and a missing
 * body sends null.
 */
package com.pritetor.app.api;

import android.content.Context;
import android.content.Intent;

import com.umeng.message.UmengBaseIntentService;

/**
 * 收到推送后把消息的JSON以"msg"广播出去，由PritetorActivity显示对话框或通知
 */
public class MyPushIntentService extends UmengBaseIntentService {
	
	@Override
	protected void onMessage(Context context, Intent intent) {
		String body = intent.getStringExtra("body");
		Intent msgIntent = new Intent("com.pritetor.app.msgnotification");
		msgIntent.putExtra("msg", body);
		context.sendBroadcast(msgIntent);
	}
}
