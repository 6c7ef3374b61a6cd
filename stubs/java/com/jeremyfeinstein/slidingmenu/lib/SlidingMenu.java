/*
 * Stand-in for the SlidingMenu library (not available here): a view holding three panes, the content,
 * the menu behind it on the left and a secondary menu on the right. Showing a menu moves the content
 * aside so the menu pane is uncovered, leaving the behind offset of the content visible at the edge;
 * a tap on that visible edge, or showContent(), brings the content back. With the touch mode
 * TOUCHMODE_MARGIN a sideways swipe that starts near an edge opens the menu of that side.
 * Written from the calls PritetorActivity and SlidingFragmentActivity make.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends ViewGroup {

	/** Only a swipe starting near the edge of the content opens a menu. */
	public static final int TOUCHMODE_MARGIN = 0;

	/** The menu is on the left. */
	public static final int LEFT = 0;
	/** The menu is on the right. */
	public static final int RIGHT = 1;
	/** The menu is on the left and the secondary menu on the right. */
	public static final int LEFT_RIGHT = 2;

	private static final int SHOWING_CONTENT = 0;
	private static final int SHOWING_MENU = 1;
	private static final int SHOWING_SECONDARY_MENU = 2;

	/** Width of the edge, in dp, where a swipe may start in TOUCHMODE_MARGIN. */
	private static final int MARGIN_DP = 48;

	private final FrameLayout mMenu;
	private final FrameLayout mSecondaryMenu;
	private final FrameLayout mContent;

	private int mShowing = SHOWING_CONTENT;
	private int mMode = LEFT;
	private int mTouchModeAbove = TOUCHMODE_MARGIN;
	private int mBehindOffset;
	private int mShadowWidth;
	private Drawable mShadowDrawable;
	private Drawable mSecondaryShadowDrawable;
	private float mFadeDegree;
	private final Paint mFadePaint = new Paint();

	private final int mTouchSlop;
	private final int mMarginWidth;
	private float mDownX;
	private float mDownY;
	private int mSwipeEdge = SHOWING_CONTENT;
	private boolean mTapToClose;

	public SlidingMenu(Context context) {
		super(context);
		mMenu = new FrameLayout(context);
		mSecondaryMenu = new FrameLayout(context);
		mContent = new FrameLayout(context);
		// The menus come first so the content is drawn over them and gets touches first.
		addView(mMenu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mSecondaryMenu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mMarginWidth = (int) (MARGIN_DP * context.getResources().getDisplayMetrics().density);
		mFadePaint.setColor(Color.BLACK);
		updatePanes();
	}

	/** The pane that holds the activity's content view. */
	public ViewGroup getContent() {
		return mContent;
	}

	/** The pane that holds the menu behind the content. */
	public ViewGroup getMenu() {
		return mMenu;
	}

	public void setTouchModeAbove(int touchMode) {
		mTouchModeAbove = touchMode;
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		mShadowDrawable = getResources().getDrawable(resId);
		invalidate();
	}

	public void setSecondaryShadowDrawable(int resId) {
		mSecondaryShadowDrawable = getResources().getDrawable(resId);
		invalidate();
	}

	/** How much of the content stays visible beside an open menu. */
	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getResources().getDimensionPixelSize(resId);
		requestLayout();
	}

	public void setMode(int mode) {
		mMode = mode;
		if (mShowing == SHOWING_SECONDARY_MENU && mode != LEFT_RIGHT) {
			mShowing = SHOWING_CONTENT;
		}
		updatePanes();
		requestLayout();
	}

	/** How much the visible part of the content is darkened while a menu is open, 0 to 1. */
	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
		invalidate();
	}

	/** Replaces the secondary (right) menu with the given layout. */
	public void setSecondaryMenu(int resId) {
		mSecondaryMenu.removeAllViews();
		LayoutInflater.from(getContext()).inflate(resId, mSecondaryMenu, true);
	}

	public void showMenu() {
		show(SHOWING_MENU);
	}

	public void showSecondaryMenu() {
		if (mMode == LEFT_RIGHT) {
			show(SHOWING_SECONDARY_MENU);
		}
	}

	public void showContent() {
		show(SHOWING_CONTENT);
	}

	public boolean isMenuShowing() {
		return mShowing != SHOWING_CONTENT;
	}

	public boolean isSecondaryMenuShowing() {
		return mShowing == SHOWING_SECONDARY_MENU;
	}

	/**
	 * The change is immediate in this stub, with no slide. The library animates the content aside
	 * when a menu is shown or hidden.
	 */
	private void show(int showing) {
		if (mShowing == showing) {
			return;
		}
		mShowing = showing;
		updatePanes();
		requestLayout();
		invalidate();
	}

	/** True when the pane shown by showMenu() lies at the left edge. */
	private boolean menuOnLeft() {
		return mMode != RIGHT;
	}

	/** Only the open menu is visible; a closed one stays laid out but hidden. */
	private void updatePanes() {
		mMenu.setVisibility(mShowing == SHOWING_MENU ? VISIBLE : INVISIBLE);
		mSecondaryMenu.setVisibility(mShowing == SHOWING_SECONDARY_MENU ? VISIBLE : INVISIBLE);
	}

	private int behindWidth(int width) {
		return Math.max(0, width - mBehindOffset);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);
		int contentWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int behindWidth = MeasureSpec.makeMeasureSpec(behindWidth(width), MeasureSpec.EXACTLY);
		int exactHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		mContent.measure(contentWidth, exactHeight);
		mMenu.measure(behindWidth, exactHeight);
		mSecondaryMenu.measure(behindWidth, exactHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		int behind = behindWidth(width);
		if (menuOnLeft()) {
			mMenu.layout(0, 0, behind, height);
		} else {
			mMenu.layout(width - behind, 0, width, height);
		}
		mSecondaryMenu.layout(width - behind, 0, width, height);
		int contentLeft = contentLeft(width);
		mContent.layout(contentLeft, 0, contentLeft + width, height);
	}

	private int contentLeft(int width) {
		int behind = behindWidth(width);
		if (mShowing == SHOWING_MENU) {
			return menuOnLeft() ? behind : -behind;
		}
		if (mShowing == SHOWING_SECONDARY_MENU) {
			return -behind;
		}
		return 0;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mShowing == SHOWING_CONTENT) {
			return;
		}
		int left = mContent.getLeft();
		int right = mContent.getRight();
		int height = getHeight();
		// Darken the part of the content that is still visible.
		if (mFadeDegree > 0) {
			mFadePaint.setAlpha((int) (Math.min(1f, mFadeDegree) * 255));
			canvas.drawRect(Math.max(0, left), 0, Math.min(getWidth(), right), height, mFadePaint);
		}
		// The shadow lies on the menu, along the edge of the content.
		boolean contentMovedRight = left > 0;
		Drawable shadow = mShowing == SHOWING_SECONDARY_MENU ? mSecondaryShadowDrawable : mShadowDrawable;
		if (shadow != null && mShadowWidth > 0) {
			if (contentMovedRight) {
				shadow.setBounds(left - mShadowWidth, 0, left, height);
			} else {
				shadow.setBounds(right, 0, right + mShadowWidth, height);
			}
			shadow.draw(canvas);
		}
	}

	private boolean isOverContent(float x) {
		return x >= mContent.getLeft() && x < mContent.getRight();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mSwipeEdge = SHOWING_CONTENT;
			mTapToClose = false;
			if (mShowing != SHOWING_CONTENT) {
				// A touch on the visible edge of the content closes the menu when it is lifted.
				mTapToClose = isOverContent(mDownX);
				return mTapToClose;
			}
			if (mTouchModeAbove == TOUCHMODE_MARGIN) {
				if (mDownX < mMarginWidth) {
					mSwipeEdge = menuOnLeft() ? SHOWING_MENU : SHOWING_CONTENT;
				} else if (mDownX > getWidth() - mMarginWidth) {
					if (mMode == LEFT_RIGHT) {
						mSwipeEdge = SHOWING_SECONDARY_MENU;
					} else if (mMode == RIGHT) {
						mSwipeEdge = SHOWING_MENU;
					}
				}
			}
			return false;
		case MotionEvent.ACTION_MOVE:
			if (mShowing != SHOWING_CONTENT || mSwipeEdge == SHOWING_CONTENT) {
				return false;
			}
			float dx = ev.getX() - mDownX;
			float dy = ev.getY() - mDownY;
			if (Math.abs(dx) <= mTouchSlop || Math.abs(dx) <= Math.abs(dy)) {
				return false;
			}
			// A swipe from the left edge must go right, one from the right edge must go left.
			boolean fromLeft = mDownX < mMarginWidth;
			// Here the menu opens outright once the swipe passes the slop. In the library the
			// content follows the finger and settles open or closed when it is released.
			if (fromLeft == dx > 0) {
				show(mSwipeEdge);
				mSwipeEdge = SHOWING_CONTENT;
				return true;
			}
			return false;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_UP && mTapToClose && isOverContent(ev.getX())) {
			showContent();
		}
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mTapToClose = false;
		}
		return true;
	}
}
