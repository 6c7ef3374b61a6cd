/*
 * Covers the launcher's left menu and the topic and search screens it opens. openMenuEntry taps a
 * menu row, checks the header title and waits for the content's list or grid. waitForItems polls
 * until an adapter with items exists. startResults builds the search results screen from a
 * captured intent. Server answers are swapped per request with answerOnce to produce short or
 * faulty pages. The footer cases go through the shared tapFooterAndFailLoadMore helper.
 */
package com.pritetor.app;

import static com.pritetor.app.NewsFeedTest.content;
import static com.pritetor.app.NewsFeedTest.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.pritetor.app.bean.GMedia;
import com.pritetor.app.ui.PritetorActivity;
import com.pritetor.app.ui.SearchResultListActivity;
import com.pritetor.app.ui.TopicNewsListActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Topics and search, from the left menu of the launcher activity, and that menu itself. */
public class MenuScreensTest extends AppTestCase {

	/** Opens the left menu, taps its entry and returns the list or grid of the screen shown. */
	private static AbsListView openMenuEntry(PritetorActivity activity, int position, String title) {
		// The menu icon lives in the action bar's custom view, not in the activity layout.
		activity.getSupportActionBar().getCustomView().findViewById(R.id.menu_icon).performClick();
		settle();
		ListView menu = (ListView) activity.findViewById(android.R.id.list);
		// The position serves as both list position and row id.
		menu.performItemClick(menu.getChildAt(position), position, position);
		settle();
		assertEquals(title, activity.menu_title_text.getText().toString());
		// Entry 3, search, shows its hot words in a grid; every other entry shows a list. That is
		// why the view id depends on the position.
		return waitForItems(content(activity).findViewById(position == 3 ? R.id.gridview : R.id.listview));
	}

	/** Waits until the list or grid has items, and lays it out. */
	private static AbsListView waitForItems(final View view) {
		waitFor("items", new Callable<Boolean>() {
			public Boolean call() {
				// The adapter is still null while the screen's first load runs, so it is checked
				// before its count.
				return ((AbsListView) view).getAdapter() != null && ((AbsListView) view).getAdapter().getCount() > 0;
			}
		});
		settle();
		return (AbsListView) view;
	}

	/** Starts the search result screen the intent names and waits for its list. */
	private static SearchResultListActivity startResults(Intent intent) {
		// Checks that the intent targets the results screen, then builds that screen from the same
		// intent so its search extras arrive.
		assertEquals(SearchResultListActivity.class.getName(), intent.getComponent().getClassName());
		SearchResultListActivity results = Robolectric.buildActivity(SearchResultListActivity.class, intent).setup().get();
		waitForItems(results.findViewById(R.id.listview));
		return results;
	}

	@Test
	@Config(qualifiers = "h240dp") // the left menu is longer than the screen
	public void scrolledLeftMenuShowsEachEntry() {
		// On a 240dp screen the menu does not fit. Five scrolls of 100 px bring its bottom rows
		// into the laid-out children that texts reads.
		PritetorActivity activity = Robolectric.buildActivity(PritetorActivity.class).setup().get();
		activity.getSupportActionBar().getCustomView().findViewById(R.id.menu_icon).performClick();
		settle();
		ListView menu = (ListView) activity.findViewById(android.R.id.list);
		for (int i = 0; i < 5; i++) {
			menu.scrollListBy(100);
		}
		assertTrue(texts(menu), texts(menu).endsWith("搜索 | 积分商城 | "));
	}

	@Test
	public void topicListOpensTopicWithBannerDescriptionAndArticles() {
		useWifi();
		PritetorActivity activity = startApp();
		AbsListView topics = openMenuEntry(activity, 1, "专题");
		// Each topic shows its title and then its description. The joined texts therefore start
		// with the first title, its description, and then the second title.
		assertEquals(2, topics.getAdapter().getCount());
		assertTrue(texts(topics), texts(topics).startsWith("春运专题 | 记录春运路上的故事与服务。 | 科技前沿 | "));
		topics.performItemClick(topics.getChildAt(0), 0, 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("91", intent.getStringExtra("topicid"));
		TopicNewsListActivity topic = Robolectric.buildActivity(TopicNewsListActivity.class, intent).setup().get();
		final View window = topic.getWindow().getDecorView();
		// Lookups go through the decor view because the list and its banner header both sit in the
		// topic screen's window.
		final ListView list = (ListView) waitForItems(window.findViewById(R.id.listview));
		waitFor("the topic's banner", new Callable<Boolean>() {
			public Boolean call() {
				return ((ImageView) window.findViewById(R.id.topic_title)).getDrawable() != null;
			}
		});
		// the header, then the topic's 4 articles and no footer
		assertEquals(5, list.getAdapter().getCount());
		String texts = texts(list);
		assertTrue(texts, texts.startsWith("导读：记录春运路上的故事与服务。 | 春运首日客流统计出炉 | "));
		// Position 4 is the last of the four articles, since position 0 is the header.
		assertEquals("春运期间出行安全提示", ((GMedia) list.getItemAtPosition(4)).title);
		list.performItemClick(list.getChildAt(1), 1, 1);
		// Position 1 is the first article after the header; its id travels as articleid.
		assertEquals("501", shadowOf(topic).getNextStartedActivity().getStringExtra("articleid"));
	}

	@Test
	public void topicPageWithoutTopicsOffersFooterRetry() {
		PritetorActivity activity = startApp();
		// The first page claims a sum of 40 but holds one topic, so the list keeps its load-more
		// footer.
		server.answerOnce("get_columnlist", "{\"sum\":40,\"columnlist\":[{\"id\":\"91\",\"title\":\"春运专题\"}]}");
		ListView topics = (ListView) openMenuEntry(activity, 1, "专题");
		// a page without the topic array, tapped beside the loading button: the footer offers its retry
		server.answerOnce("get_columnlist", "{\"sum\":40}");
		// The footer click sends the faulty request. The tap beside the button that follows must
		// not stop the footer from reaching its retry state.
		NewsFeedTest.loadMore(topics).performClick();
		tapBeside(topics, NewsFeedTest.loadMore(topics));
		NewsFeedTest.waitForRetry(NewsFeedTest.loadMore(topics));
	}

	@Test
	public void searchByTypedWordHotWordAndAuthor() {
		PritetorActivity activity = startApp();
		AbsListView hotWords = openMenuEntry(activity, 3, "搜索");
		assertEquals("高铁 | 人工智能 | 足球 | 新能源 | 春运 | 芯片 | ", texts(hotWords));
		EditText searchbar = (EditText) content(activity).findViewById(R.id.et_search);
		// With the bar empty, the search action only shows a toast and starts nothing.
		searchbar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		searchbar.setText("高铁");
		searchbar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Typed words and hot words both give searchType 1; after the author button is pressed, a
		// search gives 2.
		assertEquals("1", intent.getStringExtra("searchType"));
		SearchResultListActivity results = startResults(intent);
		ListView list = (ListView) results.findViewById(R.id.listview);
		assertTrue(texts(list), texts(list).startsWith("新一批高铁线路年内开通 | "));
		assertEquals(1, list.getCount());
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals("102", shadowOf(results).getNextStartedActivity().getStringExtra("articleid"));

		// A hot-word tap starts the search with that word as searchText, without touching the
		// search bar.
		hotWords.performItemClick(hotWords.getChildAt(2), 2, 2);
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("足球", intent.getStringExtra("searchText"));
		assertEquals("1", intent.getStringExtra("searchType"));

		content(activity).findViewById(R.id.search_by_author).performClick();
		searchbar.setText("王芳");
		searchbar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("2", intent.getStringExtra("searchType"));
		list = (ListView) startResults(intent).findViewById(R.id.listview);
		// 王芳's 10 articles, none of another author's
		assertEquals(10, list.getCount());
		for (int i = 0; i < 10; i++) {
			// Every one of the rows must carry the searched author in its auther field.
			assertEquals("王芳", ((GMedia) list.getItemAtPosition(i)).auther);
		}

		// no result: the tip says so
		intent.putExtra("searchText", "没有这个词");
		// The author intent is reused with a word that matches nothing. A fresh results screen
		// then shows the tip instead of rows.
		View window = Robolectric.buildActivity(SearchResultListActivity.class, intent).setup().get().getWindow().getDecorView();
		final View tip = window.findViewById(R.id.tipView);
		waitFor("no data", new Callable<Boolean>() {
			public Boolean call() {
				return texts(tip).equals("暂无数据 | ");
			}
		});
	}

	@Test
	public void topicAndSearchFootersTakeATapBesideTheirButtonAndAFaultyPage() {
		// The answer claims 99 articles but holds one, so the topic screen and the search screen
		// both keep a footer for the helper to tap.
		String answer = "{\"sum\":99,\"articlelist\":[{\"id\":\"102\",\"title\":\"新一批高铁线路年内开通\"}]}";
		Intent topic = new Intent().putExtra("topicid", "91");
		tapFooterAndFailLoadMore(TopicNewsListActivity.class, topic, R.id.listview, "get_articlelist", answer);
		Intent search = new Intent().putExtra("searchText", "高铁").putExtra("searchType", "1");
		tapFooterAndFailLoadMore(SearchResultListActivity.class, search, R.id.listview, "find", answer);
	}
}
