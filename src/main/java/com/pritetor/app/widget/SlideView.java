/*
 * Measures its single content child twice to learn the right holder's width. It lays the content
 * out from 0, so the extra width hangs past the right edge, and slides by scrolling itself between
 * 0 and that width. Touch handling keeps the down point, the starting scroll and the sliding state
 * across events, and reports start, open and close through OnSlideListener. reset, shrink and
 * close let callers close a row in code.
 */
package com.pritetor.app.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.pritetor.app.R;

/**
 * A list row whose content slides left to show the right holder (the view with id right_holder
 * inside the content). The content is laid out wider than the row by the holder's width, so the
 * holder starts just past the right edge and scrolling the row by that width shows it.
 * ListViewCompat hands the row its touches through onRequireTouchEvent.
 */
public class SlideView extends ViewGroup {

	public interface OnSlideListener {
		int SLIDE_STATUS_OFF = 0;
		int SLIDE_STATUS_START_SCROLL = 1;
		/** the row is open: the right holder shows */
		int SLIDE_STATUS_ON = 2;

		void onSlide(View view, int status);
	}

	private View mContentView;
	private OnSlideListener mOnSlideListener;
	/**
	 * Recomputed on every measure; 0 when there is no visible holder, and then the row cannot
	 * open.
	 */
	private int mHolderWidth = 0;
	private int mTouchSlop;
	private float mDownX, mDownY;
	private int mDownScrollX;
	private boolean mIsSliding = false;
	/** true when the last touch moved past the touch slop, so it was not a click */
	private boolean mIsMoveClick = false;

	public SlideView(Context context) {
		super(context);
		// Drag distance below which a touch still counts as a tap.
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setContentView(View view) {
		// Only one child is kept; setting new content replaces the old child.
		removeAllViews();
		mContentView = view;
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setOnSlideListener(OnSlideListener onSlideListener) {
		mOnSlideListener = onSlideListener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		if (mContentView == null) {
			setMeasuredDimension(width, 0);
			return;
		}
		// The height follows the content, wrapping within the parent's limit.
		int heightSpec = getChildMeasureSpec(heightMeasureSpec, 0, LayoutParams.WRAP_CONTENT);
		mContentView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
		View holder = mContentView.findViewById(R.id.right_holder);
		// Example: a 1080 px row with a 240 px holder is measured again at 1320 px, which gives a
		// scroll range of 0 to 240.
		mHolderWidth = (holder == null || holder.getVisibility() == GONE) ? 0 : holder.getMeasuredWidth();
		if (mHolderWidth > 0) {
			// measured again, wider by the holder, so the holder sits past the right edge
			mContentView.measure(MeasureSpec.makeMeasureSpec(width + mHolderWidth, MeasureSpec.EXACTLY), heightSpec);
		}
		setMeasuredDimension(width, mContentView.getMeasuredHeight());
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (mContentView != null) {
			// Placed at its full measured width, which is wider than this view, so the holder lies
			// beyond the right edge until it is scrolled in.
			mContentView.layout(0, 0, mContentView.getMeasuredWidth(), mContentView.getMeasuredHeight());
		}
	}

	/**
	 * Closes the row at once, without telling the listener. The adapters call it on every bind.
	 */
	public void reset() {
		// Also clears mIsSliding, so a half-finished drag cannot carry over into the next bind.
		mIsSliding = false;
		scrollTo(0, 0);
	}

	/**
	 * Closes the row, as when another row is opened.
	 */
	public void shrink() {
		// Unlike reset, this leaves mIsSliding alone; like reset, it does not notify the listener.
		if (getScrollX() != 0) {
			scrollTo(0, 0);
		}
	}

	/**
	 * Closes the row if it is open. Returns true when the row was already closed, so a tap on an
	 * open row only closes it.
	 */
	public boolean close() {
		if (getScrollX() != 0) {
			shrink();
			return false;
		}
		return true;
	}

	public boolean isMoveClick() {
		return mIsMoveClick;
	}

	/**
	 * Horizontal drags scroll the row between closed (0) and open (the holder's width). On release
	 * the row opens if it was dragged past half the holder's width, and closes otherwise.
	 */
	public void onRequireTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = x;
			mDownY = y;
			// The starting scroll is kept, so a drag on an open row continues from the holder's
			// width.
			mDownScrollX = getScrollX();
			mIsSliding = false;
			mIsMoveClick = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaX = x - mDownX;
			float deltaY = y - mDownY;
			// Movement in either direction past the slop marks the touch as a move, even if no
			// slide follows.
			if (Math.abs(deltaX) > mTouchSlop || Math.abs(deltaY) > mTouchSlop) {
				mIsMoveClick = true;
			}
			// Sliding starts once per gesture, and only when horizontal movement passes the slop
			// and outweighs vertical movement, so vertical drags stay with the list.
			if (!mIsSliding && Math.abs(deltaX) > mTouchSlop && Math.abs(deltaX) > Math.abs(deltaY)) {
				mIsSliding = true;
				if (mOnSlideListener != null) {
					mOnSlideListener.onSlide(this, OnSlideListener.SLIDE_STATUS_START_SCROLL);
				}
			}
			if (mIsSliding) {
				// Dragging left gives a negative deltaX and so a larger scroll. Example: with a
				// 240 px holder, starting at 0, moving the finger 100 px left gives 100; the clamp
				// stops the scroll at 0 and at 240.
				int scrollX = Math.max(0, Math.min(mHolderWidth, mDownScrollX - (int) deltaX));
				scrollTo(scrollX, 0);
			}
			break;
		case MotionEvent.ACTION_UP:
		// A cancel settles the row the same way as a release.
		case MotionEvent.ACTION_CANCEL:
			// A gesture that never slid leaves the scroll as it was and sends no callback.
			if (mIsSliding) {
				mIsSliding = false;
				// Example with a 240 px holder: released at 130 the row opens, and at 120 or less
				// it closes. A holder width of 0 never opens.
				boolean open = mHolderWidth > 0 && getScrollX() > mHolderWidth / 2;
				scrollTo(open ? mHolderWidth : 0, 0);
				if (mOnSlideListener != null) {
					mOnSlideListener.onSlide(this, open ? OnSlideListener.SLIDE_STATUS_ON
							: OnSlideListener.SLIDE_STATUS_OFF);
				}
			}
			break;
		}
	}
}
