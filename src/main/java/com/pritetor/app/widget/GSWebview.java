/*
 * WebView subclass with only the Context constructor, adding no behaviour.
 */
package com.pritetor.app.widget;

import android.content.Context;
import android.webkit.WebView;

public class GSWebview extends WebView{
	public GSWebview(Context context) {
		super(context);
	}
}
