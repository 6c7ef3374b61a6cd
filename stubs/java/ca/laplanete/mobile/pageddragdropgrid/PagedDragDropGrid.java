/*
 * Stand-in for the PagedDragDropGrid library's grid (not available here): lays out the adapter's
 * cells, page after page, adapter.columnCount() to a row. Taps go to the cells themselves. After
 * onLongClick(cell) the cell follows the finger; released over another cell of the same page it is
 * swapped with it through adapter.swapItems and the grid is rebuilt from the adapter.
 * Written from the calls ColumnSelectFragment and GSDragDropGridAdapter make.
 */
package ca.laplanete.mobile.pageddragdropgrid;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.List;

/**
 * This stub stacks pages downward as rows of one view, unlike the library's grid, which is a
 * HorizontalScrollView that places pages side by side and pages between them. Dragging here only
 * swaps cells within one page. rowCount, getPageWidth, the page-move methods and deleteItem of the
 * adapter are never called.
 */
public class PagedDragDropGrid extends ViewGroup {

	/** Space, in dp, between two rows. */
	private static final int ROW_GAP_DP = 8;

	private PagedDragDropGridAdapter adapter;
	private final List<View> cells = new ArrayList<View>();
	private final List<Integer> cellPages = new ArrayList<Integer>();
	private final List<Integer> cellIndexes = new ArrayList<Integer>();
	private final List<Integer> cellRows = new ArrayList<Integer>();
	private final List<Integer> cellColumns = new ArrayList<Integer>();
	private final List<Rect> slots = new ArrayList<Rect>();
	private int rows;
	private final int rowGap;

	private float lastX;
	private float lastY;
	private View dragged;
	private int draggedCell = -1;
	private float dragOffsetX;
	private float dragOffsetY;
	private int dragLeft;
	private int dragTop;

	public PagedDragDropGrid(Context context) {
		this(context, null);
	}

	public PagedDragDropGrid(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PagedDragDropGrid(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		rowGap = (int) (ROW_GAP_DP * context.getResources().getDisplayMetrics().density);
	}

	public void setAdapter(PagedDragDropGridAdapter adapter) {
		this.adapter = adapter;
		notifyDataSetChanged();
	}

	/** Rebuilds every cell from the adapter. */
	public void notifyDataSetChanged() {
		endDrag();
		removeAllViews();
		cells.clear();
		cellPages.clear();
		cellIndexes.clear();
		cellRows.clear();
		cellColumns.clear();
		slots.clear();
		rows = 0;
		if (adapter != null) {
			int columns = columnCount();
			for (int page = 0; page < adapter.pageCount(); page++) {
				int count = adapter.itemCountInPage(page);
				for (int i = 0; i < count; i++) {
					View cell = adapter.view(page, i);
					cells.add(cell);
					cellPages.add(page);
					cellIndexes.add(i);
					cellRows.add(rows + i / columns);
					cellColumns.add(i % columns);
					slots.add(new Rect());
					addView(cell);
				}
				// Each page starts on a new row.
				rows += (count + columns - 1) / columns;
			}
		}
		requestLayout();
		invalidate();
	}

	private int columnCount() {
		return Math.max(1, adapter.columnCount());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int cellWidth = 0;
		int cellHeight = 0;
		for (View cell : cells) {
			measureChild(cell, widthMeasureSpec, heightMeasureSpec);
			cellWidth = Math.max(cellWidth, cell.getMeasuredWidth());
			cellHeight = Math.max(cellHeight, cell.getMeasuredHeight());
		}
		int columns = adapter == null ? 1 : columnCount();
		int wantedWidth = getPaddingLeft() + getPaddingRight() + columns * cellWidth;
		int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? wantedWidth
				: MeasureSpec.getSize(widthMeasureSpec);
		int wantedHeight = getPaddingTop() + getPaddingBottom() + rows * (cellHeight + rowGap);
		setMeasuredDimension(width, resolveSize(wantedHeight, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (adapter == null) {
			return;
		}
		int columns = columnCount();
		int innerWidth = r - l - getPaddingLeft() - getPaddingRight();
		int slotWidth = innerWidth / columns;
		int rowHeight = 0;
		for (View cell : cells) {
			rowHeight = Math.max(rowHeight, cell.getMeasuredHeight() + rowGap);
		}
		for (int k = 0; k < cells.size(); k++) {
			View cell = cells.get(k);
			int slotLeft = getPaddingLeft() + cellColumns.get(k) * slotWidth;
			int slotTop = getPaddingTop() + cellRows.get(k) * rowHeight;
			slots.get(k).set(slotLeft, slotTop, slotLeft + slotWidth, slotTop + rowHeight);
			int width = cell.getMeasuredWidth();
			int height = cell.getMeasuredHeight();
			int left = slotLeft + (slotWidth - width) / 2;
			int top = slotTop + rowGap / 2;
			if (cell == dragged) {
				left = dragLeft;
				top = dragTop;
			}
			cell.layout(left, top, left + width, top + height);
		}
	}

	/**
	 * Starts dragging the given cell: the following moves of the finger move it, and releasing it over
	 * another cell swaps the two.
	 */
	public boolean onLongClick(View v) {
		int k = cells.indexOf(v);
		if (k < 0) {
			return false;
		}
		dragged = v;
		draggedCell = k;
		if (lastX >= v.getLeft() && lastX < v.getRight() && lastY >= v.getTop() && lastY < v.getBottom()) {
			dragOffsetX = lastX - v.getLeft();
			dragOffsetY = lastY - v.getTop();
		} else {
			dragOffsetX = v.getWidth() / 2f;
			dragOffsetY = v.getHeight() / 2f;
		}
		dragLeft = v.getLeft();
		dragTop = v.getTop();
		// Drawn above the other cells while it moves.
		v.bringToFront();
		ViewParent parent = getParent();
		if (parent != null) {
			parent.requestDisallowInterceptTouchEvent(true);
		}
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return onTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		lastX = ev.getX();
		lastY = ev.getY();
		if (dragged != null) {
			drag(ev);
			return true;
		}
		return false;
	}

	private void drag(MotionEvent ev) {
		float x = ev.getX();
		float y = ev.getY();
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			dragLeft = (int) (x - dragOffsetX);
			dragTop = (int) (y - dragOffsetY);
			dragged.offsetLeftAndRight(dragLeft - dragged.getLeft());
			dragged.offsetTopAndBottom(dragTop - dragged.getTop());
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			int from = draggedCell;
			int target = cellAt(x, y);
			endDrag();
			if (target >= 0 && target != from && cellPages.get(target).equals(cellPages.get(from))) {
				adapter.swapItems(cellPages.get(from), cellIndexes.get(from), cellIndexes.get(target));
				notifyDataSetChanged();
			} else {
				requestLayout();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			endDrag();
			requestLayout();
			break;
		default:
			break;
		}
	}

	/** The cell whose place contains the point, the dragged one excepted, or -1. */
	private int cellAt(float x, float y) {
		for (int k = 0; k < slots.size(); k++) {
			if (k != draggedCell && slots.get(k).contains((int) x, (int) y)) {
				return k;
			}
		}
		return -1;
	}

	private void endDrag() {
		dragged = null;
		draggedCell = -1;
	}
}
