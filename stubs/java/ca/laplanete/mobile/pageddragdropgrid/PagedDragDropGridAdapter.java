/*
 * Stand-in for the PagedDragDropGrid library's adapter interface (not available here): the methods
 * GSDragDropGridAdapter implements, through which PagedDragDropGrid reads the pages and cells and
 * reports the swaps the user makes by dragging.
 */
package ca.laplanete.mobile.pageddragdropgrid;

import android.view.View;

public interface PagedDragDropGridAdapter {

	/** The number of pages. */
	public int pageCount();

	/** The number of items on the given page. */
	public int itemCountInPage(int page);

	/** The view of one cell. */
	public View view(int page, int index);

	public int rowCount();

	/** How many cells a row holds. */
	public int columnCount();

	/** Writes the current arrangement to the log. */
	public void printLayout();

	/** Called when the user drops item itemIndexA onto item itemIndexB of the same page. */
	public void swapItems(int pageIndex, int itemIndexA, int itemIndexB);

	public void moveItemToPreviousPage(int pageIndex, int itemIndex);

	public void moveItemToNextPage(int pageIndex, int itemIndex);

	public void deleteItem(int pageIndex, int itemIndex);

	/** Where a drop zone for deleting would sit (GSDragDropGridAdapter answers 2, the bottom). */
	public int deleteDropZoneLocation();

	public boolean showRemoveDropZone();

	public int getPageWidth(int page);

	public Object getItemAt(int page, int item);

	public boolean disableZoomAnimationsOnChangePage();
}
