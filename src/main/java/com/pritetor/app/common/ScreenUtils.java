/*
 * Converts dp to pixels using the screen density; for example, 16 dp at density 2.0 gives 32 px.
 */
package com.pritetor.app.common;

import android.content.Context;

/**
 * 屏幕单位换算
 */
public class ScreenUtils {

	public static float dpToPx(Context context, float dp) {
		return dp * context.getResources().getDisplayMetrics().density;
	}
}
