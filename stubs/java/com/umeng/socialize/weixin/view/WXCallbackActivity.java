/*
 * Stand-in for Umeng socialize's WeChat callback activity (WeChat is an outside service, not
 * available here): no WeChat answer can arrive, so it opens and closes at once.
 */
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
