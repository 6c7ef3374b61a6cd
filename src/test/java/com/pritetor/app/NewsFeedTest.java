/*
 * Tests the home feed (column -1) and a column feed in the launcher activity. It covers the banner
 * row, paging up to the reported sum, pull-to-refresh, the error tip and the footer's retry. Its
 * static helpers are shared with other test classes. startApp waits for the tab bar; content and
 * feed find the content fragment and a column's page. waitForRows and rows read items through the
 * list's header wrapper, loadMore finds the footer button, waitForRetry waits for its failure
 * text, and pull fakes a finger pull. Tests swap single answers with answerOnce or take the server
 * down to drive the failure paths.
 */
package com.pritetor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pritetor.app.bean.GMedia;
import com.pritetor.app.fragment.NewsListFragment;
import com.pritetor.app.ui.PritetorActivity;
import com.pritetor.app.ui.TopicNewsListActivity;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The home feed and a column feed, from the launcher activity. */
public class NewsFeedTest extends AppTestCase {

	/** Starts the launcher activity and waits for the column tabs. */
	static PritetorActivity startApp() {
		// The column tabs load asynchronously, so the wait lasts until 体育 appears in them.
		final PritetorActivity activity = Robolectric.buildActivity(PritetorActivity.class).setup().get();
		waitFor("column tabs", new Callable<Boolean>() {
			public Boolean call() {
				return tabs(activity).contains("体育");
			}
		});
		return activity;
	}

	/** The view of the fragment shown in the content frame. */
	static View content(PritetorActivity activity) {
		// The content frame holds one fragment; its view is the root for the tabs, the pager and
		// the column button.
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
	}

	static String tabs(PritetorActivity activity) {
		return texts(content(activity).findViewById(R.id.tabs));
	}

	/** The list of the NewsFragment page of the column. */
	static PullToRefreshListView feed(PritetorActivity activity, String cid) {
		Fragment news = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// Each column page is a child fragment of the content fragment and carries its column id
		// in the cid argument. Only pages the pager has already made are found.
		for (Fragment page : news.getChildFragmentManager().getFragments()) {
			if (page instanceof NewsListFragment && cid.equals(page.getArguments().getString("cid"))) {
				return (PullToRefreshListView) page.getView().findViewById(R.id.listview);
			}
		}
		// Throws instead of returning null, so a missing page fails with its column id.
		throw new AssertionError("no page for column " + cid);
	}

	/** Waits until the list holds the given number of rows, then returns the titles of the articles. */
	static String waitForRows(final ListView list, final int rows) {
		waitFor(rows + " rows", new Callable<Boolean>() {
			public Boolean call() {
				// Counts the wrapped adapter, so the pull header and the footer are never counted
				// as rows.
				return list.getAdapter() != null && rows(list).getCount() == rows;
			}
		});
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < rows; i++) {
			Object item = rows(list).getItem(i);
			// Items that are not a GMedia, such as the banner row, are written as [banner]. Every
			// title is followed by '|', so two articles give 甲|乙|.
			titles.append(item instanceof GMedia ? ((GMedia) item).title : "[banner]").append("|");
		}
		return titles.toString();
	}

	static android.widget.ListAdapter rows(ListView list) {
		// The cast holds only once the list has header or footer views, because only then does
		// ListView wrap its adapter in a HeaderViewListAdapter.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/** The footer's load more button, or null when the list has no footer. */
	static TextView loadMore(ListView list) {
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
		TextView button = null;
		// Searches only the footer positions, the last getFootersCount entries, and stops at the
		// first footer holding load_more_bt. For footer positions, HeaderViewListAdapter returns
		// the footer view itself, so the button found is the live one.
		for (int i = adapter.getCount() - adapter.getFootersCount(); i < adapter.getCount() && button == null; i++) {
			button = (TextView) adapter.getView(i, null, list).findViewById(R.id.load_more_bt);
		}
		return button;
	}

	/** Waits until the footer's button offers its retry. */
	static void waitForRetry(final TextView more) {
		waitFor("the footer's retry", new Callable<Boolean>() {
			public Boolean call() {
				// The button must also be enabled, so a click on it is accepted.
				return more.getText().toString().equals("加载失败，点击重试") && more.isEnabled();
			}
		});
	}

	/** Pulls down from the top of the list and releases. */
	static void pull(PullToRefreshListView refreshView) {
		long t = SystemClock.uptimeMillis();
		// Down at y 10, moves to 60, 70 and 900, then up at 900, all at x 100 and 20 ms apart.
		// This is one long downward drag from the top that the test expects to start a refresh.
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
				MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }, ys = { 10, 60, 70, 900, 900 };
		for (int i = 0; i < 5; i++) {
			refreshView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, actions[i], 100, ys[i], 0));
		}
	}

	@Test
	public void homeFeedShowsBannerPagesToSumAndRefreshes() {
		PritetorActivity activity = startApp();
		PullToRefreshListView refreshView = feed(activity, "-1");
		ListView list = refreshView.getRefreshableView();
		// page 1: the banner row and 15 articles of sum 22
		String titles = waitForRows(list, 16);
		// The first row is the banner, followed by 15 articles.
		assertTrue(titles, titles.startsWith("[banner]|全国铁路迎来春运客流高峰|"));
		// the topic row opens the topic
		int topicRow = Arrays.asList(titles.split("\\|")).indexOf("春运专题") + list.getHeaderViewsCount();
		// No view is passed; the click is handled by position alone.
		list.performItemClick(null, topicRow, topicRow);
		Intent topic = shadowOf(activity).getNextStartedActivity();
		assertEquals(TopicNewsListActivity.class.getName(), topic.getComponent().getClassName());
		assertEquals("91", topic.getStringExtra("topicid"));
		assertEquals("记录春运路上的故事与服务。", topic.getStringExtra("topicdes"));
		TextView bannerTitle = (TextView) list.findViewById(R.id.image_title);
		assertEquals("全国铁路迎来春运客流高峰", bannerTitle.getText().toString());
		CirclePageIndicator dots = (CirclePageIndicator) list.findViewById(R.id.indicator);
		assertEquals(View.VISIBLE, dots.getVisibility());
		// The indicator shows three dots, one per banner page.
		assertEquals(3, dots.mCount);
		ViewPager banner = (ViewPager) list.findViewById(R.id.view_pager);
		// Moving the banner one page changes the title shown under it.
		banner.setCurrentItem(banner.getCurrentItem() + 1, false);
		assertEquals("人工智能助力医学影像诊断", bannerTitle.getText().toString());

		TextView more = loadMore(list);
		assertEquals("加载更多", more.getText().toString());
		more.performClick();
		// Page 2 fills the list to 22 rows. With the sum reached, the footer is removed.
		titles = waitForRows(list, 22);
		assertTrue(titles, titles.endsWith("|港口货物吞吐量创历史新高|"));
		assertEquals(null, loadMore(list));

		// A refresh goes back to the first page: 16 rows and a footer again.
		pull(refreshView);
		assertTrue(refreshView.isRefreshing());
		waitForRows(list, 16);
		assertEquals("加载更多", loadMore(list).getText().toString());
		assertFalse(refreshView.isRefreshing());
	}

	@Test
	public void homeFeedErrorShowsTipAndRetryLoads() {
		// The server is down before the activity starts, so the very first load fails and shows
		// the tip.
		server.setDown(true);
		PritetorActivity activity = Robolectric.buildActivity(PritetorActivity.class).setup().get();
		// The tip view is a sibling of the pull list inside the list's parent.
		final View tip = ((View) feed(activity, "-1").getParent()).findViewById(R.id.showTipView);
		waitFor("the tip's retry", new Callable<Boolean>() {
			public Boolean call() {
				return texts(tip).contains("点击重试");
			}
		});
		assertEquals("网络连接失败，请检查网络是否连接 | 点击重试 | ", texts(tip));
		server.setDown(false);
		tip.findViewById(R.id.loadEndBt).performClick();
		ListView list = feed(activity, "-1").getRefreshableView();
		waitForRows(list, 16);
		assertEquals(View.GONE, tip.getVisibility());

		// a failed "load more" keeps the rows and offers the footer's retry
		server.setDown(true);
		final TextView more = loadMore(list);
		more.performClick();
		waitFor("the footer's retry", new Callable<Boolean>() {
			public Boolean call() {
				return more.getText().toString().equals("加载失败，点击重试");
			}
		});
		// A failed load-more leaves the 16 rows already shown.
		assertEquals(16, rows(list).getCount());
		server.setDown(false);
		more.performClick();
		waitForRows(list, 22);
	}

	@Test
	public void homeFeedEndsRefreshOnBadOrLateAnswers() {
		// The test clicks load-more and then pulls at once. The refresh is dropped, the rows still
		// reach 22, and the spinner stops.
		final PullToRefreshListView refreshView = feed(startApp(), "-1");
		ListView list = refreshView.getRefreshableView();
		waitForRows(list, 16);
		// a refresh while "load more" is pending is dropped, and its spinner stops
		loadMore(list).performClick();
		pull(refreshView);
		waitForRows(list, 22);
		assertFalse(refreshView.isRefreshing());
		// a refresh without the banners shows its articles as rows
		server.answerOnce("index_push", "{\"sum\":2,\"articlelist\":[{\"id\":\"101\",\"title\":\"甲\"},{\"id\":\"102\",\"title\":\"乙\"}]}");
		pull(refreshView);
		assertEquals("甲|乙|", waitForRows(list, 2));
		// a refresh whose answer lacks the article array stops the spinner
		server.answerOnce("index_push", "{\"sum\":22}");
		pull(refreshView);
		waitFor("the refresh's end", new Callable<Boolean>() {
			public Boolean call() {
				return !refreshView.isRefreshing();
			}
		});
	}

	@Test
	public void columnTabLoadsItsArticlesAndPages() {
		PritetorActivity activity = startApp();
		// The tab bar's first child holds the tab views. Child 1 is the first column after 首页, and
		// selecting it moves the pager to page 1.
		View tab = ((ViewGroup) ((ViewGroup) content(activity).findViewById(R.id.tabs)).getChildAt(0)).getChildAt(1);
		tab.performClick();
		assertTrue(tab.isSelected());
		assertEquals(1, ((ViewPager) content(activity).findViewById(R.id.pager)).getCurrentItem());
		ListView list = feed(activity, "1").getRefreshableView();
		String titles = waitForRows(list, 15);
		assertTrue(titles, titles.startsWith("全国铁路迎来春运客流高峰|新一批高铁线路年内开通|"));
		// A column feed has no banner row, and the other column's article must not leak into it.
		assertFalse(titles, titles.contains("[banner]") || titles.contains("人工智能"));
		// the next tab's page loads too: its answer must come before the faulty one is set
		waitForRows(feed(activity, "2").getRefreshableView(), 5);
		// scrolling to the end loads the next page; an answer without the article array leaves the footer's retry
		server.answerOnce("get_articlelist", "{\"sum\":20}");
		// Scrolls half a list height at a time, at most 30 times, until the last position, the
		// footer, is visible. Reaching the end triggers the next page.
		for (int i = 0; i < 30 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
			list.scrollListBy(list.getHeight() / 2);
		}
		TextView more = loadMore(list);
		waitForRetry(more);
		more.performClick();
		// The retry fetches the real page: 20 rows, and since the sum is reached the footer is
		// gone.
		titles = waitForRows(list, 20);
		assertTrue(titles, titles.endsWith("|公共自行车系统全面升级|"));
		assertEquals(null, loadMore(list));
	}
}
