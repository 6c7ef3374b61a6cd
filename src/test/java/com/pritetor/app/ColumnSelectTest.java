/*
 * Drives the column grid of the launcher activity. The test opens the grid from the tab bar, hides
 * a column by tapping it, and swaps two columns with a long-press drag. After each save it checks
 * that the stored order string, the column table's isShow flags and the tab bar all agree. The
 * helpers imported from NewsFeedTest start the app and read the tabs. openGrid, drag and
 * savedOrder wrap the grid's gestures and the stored order.
 */
package com.pritetor.app;

import static com.pritetor.app.NewsFeedTest.content;
import static com.pritetor.app.NewsFeedTest.feed;
import static com.pritetor.app.NewsFeedTest.startApp;
import static com.pritetor.app.NewsFeedTest.tabs;
import static com.pritetor.app.NewsFeedTest.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.pritetor.app.database.SQLiteHelperOrm;
import com.pritetor.app.ui.PritetorActivity;

import org.junit.Test;

/** The column grid opened from the tab bar's column button (AppRulesTest: a start restores the saved order). */
public class ColumnSelectTest extends AppTestCase {

	/**
	 * Clicks the column button inside the content fragment's view, lets the UI settle, then looks
	 * the grid up on the activity. The lookup gives null once the grid has been closed, which the
	 * test relies on after done.
	 */
	private static ViewGroup openGrid(PritetorActivity activity) {
		content(activity).findViewById(R.id.column_select_bt).performClick();
		settle();
		return (ViewGroup) activity.findViewById(R.id.column_gridview0);
	}

	/**
	 * The long click puts the grid into drag mode before any move arrives. The move and the up
	 * both land on the centre of the target, computed from its left, top and size in the grid's
	 * coordinates. The up is stamped 10 ms after the move so the two events keep their order.
	 */
	private static void drag(ViewGroup grid, View from, View to) {
		from.performLongClick();
		settle();
		long t = SystemClock.uptimeMillis();
		float x = to.getLeft() + to.getWidth() / 2f, y = to.getTop() + to.getHeight() / 2f;
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
		settle();
	}

	/**
	 * Reads the order string that saving the grid writes to the column preferences. It gives null
	 * when nothing has been saved yet.
	 */
	private static String savedOrder() {
		return AppManager.getContext().columnSharedPreferences.getString("show_column_order", null);
	}

	@Test
	public void gridTogglesSwapsAndSaves() throws Exception {
		PritetorActivity activity = startApp();
		assertEquals("首页 | 要闻 | 科技 | 财经 | 体育 | ", tabs(activity));
		ViewGroup grid = openGrid(activity);
		assertEquals("要闻 | 科技 | 财经 | 体育 | ", texts(grid));
		grid.getChildAt(1).performClick();
		activity.findViewById(R.id.set_column_done).performClick();
		settle();
		assertNull(activity.findViewById(R.id.column_gridview0));
		// The order holds only the shown column ids, each followed by '-'. Hiding the column with
		// id 2 leaves 1, 3 and 4, so the string is 1-3-4-.
		assertEquals("1-3-4-", savedOrder());
		assertFalse(OpenHelperManager.getHelper(activity, SQLiteHelperOrm.class).getColumnDao().queryForId("2").isShow);
		assertTrue(OpenHelperManager.getHelper(activity, SQLiteHelperOrm.class).getColumnDao().queryForId("3").isShow);
		assertEquals("首页 | 要闻 | 财经 | 体育 | ", tabs(activity));

		// shown columns first, then the hidden one; 要闻 dragged onto 体育 swaps the two
		grid = openGrid(activity);
		assertEquals("要闻 | 财经 | 体育 | 科技 | ", texts(grid));
		// Dragging position 0 onto position 2 swaps only those two cells. 财经 in between and the
		// hidden 科技 at the end stay where they were.
		drag(grid, grid.getChildAt(0), grid.getChildAt(2));
		assertEquals("体育 | 财经 | 要闻 | 科技 | ", texts(grid));
		activity.findViewById(R.id.column_bt).performClick(); // the header's button saves as done does
		settle();
		assertEquals("4-3-1-", savedOrder());
		assertEquals("首页 | 体育 | 财经 | 要闻 | ", tabs(activity));
		// Column 4 now comes first, and its page must still load its own articles, starting with
		// the expected title.
		assertTrue(waitForRows(feed(activity, "4").getRefreshableView(), 3).startsWith("国家足球队公布新一期集训名单|"));
	}
}
