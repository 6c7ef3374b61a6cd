/*
 * Activity that takes all behaviour from the Umeng WeChat callback activity.
 */
package com.pritetor.app.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
    
}
