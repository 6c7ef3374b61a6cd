/*
 * Stand-in for Trinea's AutoScrollViewPager (not available here): the code only uses it as a plain
 * ViewPager from a layout and never starts the automatic scrolling, so it adds nothing to ViewPager.
 */
package cn.trinea.android.view.autoscrollviewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class AutoScrollViewPager extends ViewPager {

	public AutoScrollViewPager(Context context) {
		super(context);
	}

	public AutoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
