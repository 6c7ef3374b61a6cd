/*
 * Keeps a LinearLayout of TextView tabs inside a horizontal scroller in step with a ViewPager.
 * setViewPager wires page changes to selectTab and builds the tabs, and a tab click changes the
 * pager's page. selectTab recolours the tabs, scrolls the chosen one toward the centre and
 * invalidates, so onDraw moves the underline. setViewPager must be called before
 * notifyDataSetChanged, which reads the pager's adapter.
 */
package com.pritetor.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritetor.app.R;

/**
 * A scrollable row of tabs, one per page of the pager, titled with the adapter's getPageTitle.
 * Tapping a tab shows its page; the current tab is drawn in gsred with a line under it.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	private LinearLayout tabsContainer;
	private ViewPager pager;
	private int currentPosition = 0;
	private Paint indicatorPaint = new Paint();
	private int indicatorHeight;
	private int tabPadding;

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Fill viewport, so a few narrow tabs still stretch the container to the strip's width.
		setFillViewport(true);
		setHorizontalScrollBarEnabled(false);
		// A ViewGroup skips onDraw by default; without this call the underline is never drawn.
		setWillNotDraw(false);
		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// The 3 dp underline and 12 dp side padding are converted to pixels once.
		indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
		tabPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
		indicatorPaint.setColor(getResources().getColor(R.color.gsred));
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		// Replaces any page change listener set on the pager through this setter before.
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectTab(position);
			}
		});
		notifyDataSetChanged();
	}

	/**
	 * Rebuilds the tabs from the pager's adapter.
	 */
	public void notifyDataSetChanged() {
		// Old tabs are dropped, so calling this again after the adapter changes gives one tab per
		// page.
		tabsContainer.removeAllViews();
		int count = pager.getAdapter().getCount();
		for (int i = 0; i < count; i++) {
			// Captured as final, so each click listener opens its own page.
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(pager.getAdapter().getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine();
			tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			tab.setPadding(tabPadding, 0, tabPadding, 0);
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(position);
				}
			});
			tabsContainer.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		}
		// Clamps the pager's page into the new tab range; with no tabs the index is 0 and
		// selectTab finds no child.
		selectTab(Math.min(pager.getCurrentItem(), Math.max(count - 1, 0)));
	}

	private void selectTab(int position) {
		currentPosition = position;
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			TextView tab = (TextView) tabsContainer.getChildAt(i);
			// Both the selected state and the text colour follow the chosen index.
			tab.setSelected(i == position);
			tab.setTextColor(getResources().getColor(i == position ? R.color.gsred : R.color.media_title));
		}
		View tab = tabsContainer.getChildAt(position);
		if (tab != null) {
			// Centres the tab: a tab with left 400 and width 200 in a 600 px strip scrolls to 400
			// - 200 = 200.
			smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Drawn in scrolled content coordinates, so the underline moves with the tabs; it spans
		// the current tab's width along the bottom edge.
		View tab = tabsContainer.getChildAt(currentPosition);
		if (tab != null) {
			canvas.drawRect(tab.getLeft(), getHeight() - indicatorHeight, tab.getRight(), getHeight(), indicatorPaint);
		}
	}
}
