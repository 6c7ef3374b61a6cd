/*
 * Lets ViewPager pages be built the way list rows are. destroyItem parks each removed page, and
 * instantiateItem passes the most recently parked one to getView. A subclass must therefore fully
 * rebind any convertView it gets.
 */
package com.pritetor.app.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * A PagerAdapter whose pages come from getView, as in a list adapter. A page removed from the
 * pager is kept and handed back to getView as convertView for the next page that is shown.
 */
public abstract class RecyclingPagerAdapter extends PagerAdapter {

	private ArrayList<View> recycledViews = new ArrayList<View>();

	public abstract View getView(int position, View convertView, ViewGroup container);

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Takes from the end, so the page destroyed last is reused first; convertView is null when
		// none is parked.
		View convertView = recycledViews.isEmpty() ? null : recycledViews.remove(recycledViews.size() - 1);
		View view = getView(position, convertView, container);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View view = (View) object;
		container.removeView(view);
		recycledViews.add(view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the view itself as the page key, so an identity check is enough.
		return view == object;
	}
}
