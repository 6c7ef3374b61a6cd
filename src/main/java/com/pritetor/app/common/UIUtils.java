package com.pritetor.app.common;

import android.content.Context;

/**
 * 屏幕尺寸
 */
public class UIUtils {

	public static int getWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
}
