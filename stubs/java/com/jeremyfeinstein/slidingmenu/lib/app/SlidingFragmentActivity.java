/*
 * Stand-in for the SlidingMenu library's activity (not available here), on ActionBarSherlock's
 * SherlockFragmentActivity: the window's content view is a SlidingMenu, setContentView(int) fills its
 * content pane and setBehindContentView(int) its left menu pane, so the ids of both layouts can be
 * found with findViewById as soon as they are set. Written from the calls PritetorActivity makes.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends SherlockFragmentActivity {

	private SlidingMenu mSlidingMenu;
	private boolean mSlidingMenuAttached = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlidingMenu = new SlidingMenu(this);
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		// Unlike the SlidingMenu library, nothing is attached or checked here: the menu joins the
		// window on the first setContentView or setBehindContentView, and a missing behind view
		// raises no error.
		super.onPostCreate(savedInstanceState);
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	/** Puts the layout into the content pane of the sliding menu. */
	@Override
	public void setContentView(int layoutResID) {
		inflateInto(mSlidingMenu.getContent(), layoutResID);
	}

	/** Puts the layout into the menu pane behind the content. */
	public void setBehindContentView(int layoutResID) {
		inflateInto(mSlidingMenu.getMenu(), layoutResID);
	}

	public void showMenu() {
		mSlidingMenu.showMenu();
	}

	public void showSecondaryMenu() {
		mSlidingMenu.showSecondaryMenu();
	}

	public void showContent() {
		mSlidingMenu.showContent();
	}

	private void inflateInto(ViewGroup pane, int layoutResID) {
		pane.removeAllViews();
		getLayoutInflater().inflate(layoutResID, pane, true);
		if (!mSlidingMenuAttached) {
			mSlidingMenuAttached = true;
			super.setContentView(mSlidingMenu, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}
}
