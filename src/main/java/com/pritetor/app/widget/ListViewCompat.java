/*
 * Tracks which row a gesture started on and forwards every event of that gesture to that row when
 * it is a SlideView. The forwarding happens before normal list dispatch, so the row can slide
 * while the list still handles clicks and scrolls.
 */
package com.pritetor.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView whose rows may be SlideViews. On each touch down it notes the row under the finger
 * (getPosition) and hands that touch to the row, if it is a SlideView, so the row can slide.
 */
public class ListViewCompat extends ListView {

	private SlideView mFocusedItemView;
	private int mPosition = INVALID_POSITION;

	public ListViewCompat(Context context) {
		super(context);
	}

	public ListViewCompat(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The list position of the row the last touch went down on.
	 */
	public int getPosition() {
		return mPosition;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Taken here rather than in onTouchEvent, so a touch that a child (the right holder) takes
		// still sets the position.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// Cleared on each down, so a gesture that starts off a SlideView sends nothing to the
			// previous row; mPosition keeps its old value when the touch lands outside every row.
			mFocusedItemView = null;
			int position = pointToPosition((int) event.getX(), (int) event.getY());
			if (position != INVALID_POSITION) {
				mPosition = position;
				// Children are indexed from the first visible row: list position 12 with first
				// visible position 10 is child 2.
				View child = getChildAt(position - getFirstVisiblePosition());
				if (child instanceof SlideView) {
					mFocusedItemView = (SlideView) child;
				}
			}
		}
		if (mFocusedItemView != null) {
			// The row gets every later event of the gesture too, in list coordinates; SlideView
			// uses only differences from the down point, so the offset does not matter.
			mFocusedItemView.onRequireTouchEvent(event);
		}
		return super.dispatchTouchEvent(event);
	}
}
