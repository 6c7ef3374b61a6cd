/*
 * Replacement for ViewPagerIndicator's CirclePageIndicator (the code sets a public mCount that the
 * published class lacks, so it cannot be used as it is): draws mCount dots in a row, the one of the current page
 * (position % mCount, so a looping pager with a huge page count works) filled. It listens to the
 * ViewPager given to setViewPager and passes the pager's events on to the listener set with
 * setOnPageChangeListener. Written from the calls NewsListAdapter makes.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

	/** The number of dots drawn. */
	public int mCount;

	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	private int mCurrentPage;
	private final float mRadius;
	private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintPage = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CirclePageIndicator(Context context) {
		this(context, null);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRadius = 3 * context.getResources().getDisplayMetrics().density;
		mPaintFill.setStyle(Paint.Style.FILL);
		mPaintFill.setColor(0xFFFFFFFF);
		mPaintPage.setStyle(Paint.Style.FILL);
		mPaintPage.setColor(0x66FFFFFF);
	}

	/**
	 * Unlike ViewPagerIndicator's class, which throws when the pager has no adapter, this accepts
	 * any pager and never reads its adapter, so the number of dots comes only from mCount.
	 */
	public void setViewPager(ViewPager view) {
		mViewPager = view;
		mViewPager.setOnPageChangeListener(this);
		mCurrentPage = mViewPager.getCurrentItem();
		requestLayout();
		invalidate();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		mCurrentPage = position;
		invalidate();
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = Math.max(0, mCount);
		int wantedWidth = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * mRadius
				+ Math.max(0, count - 1) * mRadius * 2 + 1);
		int wantedHeight = (int) (getPaddingTop() + getPaddingBottom() + 2 * mRadius + 1);
		setMeasuredDimension(resolveSize(wantedWidth, widthMeasureSpec), resolveSize(wantedHeight, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mCount <= 0) {
			return;
		}
		int current = mCurrentPage % mCount;
		float gap = mRadius * 4;
		float rowWidth = (mCount - 1) * gap + 2 * mRadius;
		float innerWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		float innerHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		float x = getPaddingLeft() + (innerWidth - rowWidth) / 2 + mRadius;
		float y = getPaddingTop() + innerHeight / 2;
		for (int i = 0; i < mCount; i++) {
			canvas.drawCircle(x + i * gap, y, mRadius, i == current ? mPaintFill : mPaintPage);
		}
	}
}
