/*
 * Opens each person-center screen from its grid cell, or from the message button, in a freshly
 * built launcher activity. It checks listing, order, swipe-delete, opening an article, the empty
 * and error tips, and the footer retry. Local reading and offline records are created through the
 * record DAO, while favourites, comments, points and messages come from the test server after
 * login. The helpers share one touch path. row finds a laid-out row by its text, tap sends a down
 * and an up so the list's delayed click runs, and swipeDelete drags a row left, hits its delete
 * holder and confirms the dialog. The favourites test puts the server's favourites back in a
 * finally block so later tests see the same data.
 */
package com.pritetor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pritetor.app.bean.ExchangeRecord;
import com.pritetor.app.bean.RecordData;
import com.pritetor.app.bean.User;
import com.pritetor.app.database.SQLiteHelperOrm;
import com.pritetor.app.ui.FavActivity;
import com.pritetor.app.ui.GSWebViewActivity;
import com.pritetor.app.ui.LoginActivity;
import com.pritetor.app.ui.MessageCenterActivity;
import com.pritetor.app.ui.MyCommentActivity;
import com.pritetor.app.ui.MySorceActivity;
import com.pritetor.app.ui.NewsDetailActivity;
import com.pritetor.app.ui.OfflineActivity;
import com.pritetor.app.ui.PritetorActivity;
import com.pritetor.app.ui.RecordActivity;
import com.pritetor.app.ui.SettingActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The screens of the person center (PritetorActivity's right menu), each opened from its grid cell or the
 * message button, and the login that the login-only entries ask for.
 */
public class PersonCenterTest extends AppTestCase {
	/**
	 * Article titles by id, used to find rows and to check their order in the lists.
	 */
	static final String T101 = "全国铁路迎来春运客流高峰", T102 = "新一批高铁线路年内开通", T103 = "城市公园扩建工程全面完工",
			T201 = "人工智能助力医学影像诊断";

	/** Opens the person center and taps grid cell 0-5, or the message button for -1; returns the started intent. */
	static Intent openFromPersonCenter(int cell) {
		// Builds a new launcher on every call, so each entry starts from a closed menu.
		PritetorActivity main = Robolectric.buildActivity(PritetorActivity.class).setup().get();
		main.getSupportActionBar().getCustomView().findViewById(R.id.user_icon).performClick();
		settle();
		// the fragment's own view lies over the menu shell inflated from the same layout
		View center = main.getSupportFragmentManager().findFragmentById(R.id.person_center).getView();
		// A negative cell means the message button instead of a grid cell.
		if (cell < 0) {
			center.findViewById(R.id.messageBt).performClick();
		} else {
			GridView grid = (GridView) center.findViewById(R.id.gridview);
			grid.performItemClick(grid.getChildAt(cell), cell, cell);
		}
		// getNextStartedActivity gives null when nothing started, and callers then fail on
		// getComponent.
		return shadowOf(main).getNextStartedActivity();
	}

	static <T extends Activity> T open(Class<T> type, int cell) {
		// Asserts the target class first, then builds that activity from the very same intent so
		// its extras arrive.
		Intent intent = openFromPersonCenter(cell);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static Intent nextStarted(Activity activity, Class<?> type) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * Records are looked up below by ids such as 0-101 and 1-101, that is the save type and the
	 * article id joined by '-'.
	 */
	static Dao<RecordData, String> records() throws Exception {
		return OpenHelperManager.getHelper(AppManager.getContext(), SQLiteHelperOrm.class).getRecordDao();
	}

	static void waitForText(final View view, final String text) {
		waitFor(text, () -> texts(view).contains(text));
	}

	static void touch(ListView list, int action, int x, int y) {
		long t = SystemClock.uptimeMillis();
		// Down and up events share one timestamp. Each event is recycled once the list has handled
		// it.
		MotionEvent event = MotionEvent.obtain(t, t, action, x, y, 0);
		list.dispatchTouchEvent(event);
		event.recycle();
	}

	static View row(ListView list, String title) {
		// Searches only laid-out children, so the row must be on screen.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(title)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + title + " in " + texts(list));
	}

	/** Taps a row as a finger does: the click runs from a delayed task. */
	static void tap(ListView list, String title) {
		// Aims at the vertical middle of the row, with x fixed at 100.
		int y = row(list, title).getTop() + row(list, title).getHeight() / 2;
		touch(list, MotionEvent.ACTION_DOWN, 100, y);
		touch(list, MotionEvent.ACTION_UP, 100, y);
		// The list's click runs from a delayed task, so settle is needed before the started intent
		// can be read.
		settle();
	}

	/** Swipes a row left, taps its delete holder and confirms the dialog. */
	static void swipeDelete(ListView list, String title) {
		View row = row(list, title);
		int y = row.getTop() + row.getHeight() / 2;
		// Down at x 300 and moves to 250 and 150 make a 150 px leftward drag that opens the row's
		// right holder.
		touch(list, MotionEvent.ACTION_DOWN, 300, y);
		touch(list, MotionEvent.ACTION_MOVE, 250, y);
		touch(list, MotionEvent.ACTION_MOVE, 150, y);
		touch(list, MotionEvent.ACTION_UP, 150, y);
		settle();
		// Once the row is open, its delete holder sits at the list's right edge, so the tap goes
		// to the middle of that holder's width.
		int x = list.getWidth() - row.findViewById(R.id.right_holder).getWidth() / 2;
		touch(list, MotionEvent.ACTION_DOWN, x, y);
		touch(list, MotionEvent.ACTION_UP, x, y);
		settle();
		assertEquals("确定删此记录吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	@Test
	public void loginOnlyEntriesOpenLoginWhenLoggedOut() {
		// Cells 1, 3, 4 and the message button need a user. With nobody logged in, each starts
		// LoginActivity instead.
		for (int cell : new int[] { 1, 3, 4, -1 }) {
			assertEquals("cell " + cell, LoginActivity.class.getName(),
					openFromPersonCenter(cell).getComponent().getClassName());
		}
	}

	@Test
	public void readingRecordsNewestFirstSwipeDeleteAndOpen() throws Exception {
		long now = System.currentTimeMillis();
		// Each row holds the id, title, save type and offset in ms from now. 102 is now, 103 one
		// hour back, 101 two hours back, and 201 one second ahead but with save type 1.
		String[][] rows = { { "101", T101, "0", "-7200000" }, { "102", T102, "0", "0" }, { "103", T103, "0", "-3600000" },
				{ "201", T201, "1", "1000" } };
		for (String[] r : rows) {
			JSONObject json = new JSONObject().put("id", r[0]).put("title", r[1]).put("description", "d" + r[0]);
			// Each record gets its id, title and description from the JSON, its date from now plus
			// the offset, and its save type.
			records().create(new RecordData(json, new Date(now + Long.parseLong(r[3])), Integer.parseInt(r[2])));
		}
		RecordActivity activity = open(RecordActivity.class, 0);
		ListView list = (ListView) activity.findViewById(R.id.listView);
		String shown = texts(list);
		// Newest first: 102, then 103 one hour older, then 101 two hours older.
		assertTrue(shown, shown.indexOf(T102) >= 0 && shown.indexOf(T102) < shown.indexOf(T103)
				&& shown.indexOf(T103) < shown.indexOf(T101));
		assertFalse("offline copies are no reading records", shown.contains(T201));

		// the last row: its open slide view is not bound again, yet must not block taps on the others
		swipeDelete(list, T101);
		// 101 was a reading record, so its id is 0-101.
		assertNull(records().queryForId("0-101"));
		assertFalse(texts(list).contains(T101));
		// Two rows remain, because 201 was never listed here.
		assertEquals(2, list.getAdapter().getCount());

		tap(list, T103);
		assertEquals("103", nextStarted(activity, NewsDetailActivity.class).getStringExtra("articleid"));
	}

	/** The logged-in user's favourites as a new FavActivity lists them. */
	static String favourites() {
		// A fresh FavActivity on each call, so the list shows the server's favourites at that
		// moment.
		ListView list = (ListView) Robolectric.buildActivity(FavActivity.class).setup().get().findViewById(R.id.listView);
		waitFor("favourites", () -> list.getAdapter() != null);
		return texts(list);
	}

	@Test
	public void favouritesListedSwipeDeletedAndOpened() throws Exception {
		login(DEMO_USER, DEMO_PASSWORD);
		FavActivity activity = open(FavActivity.class, 1);
		ListView list = (ListView) activity.findViewById(R.id.listView);
		waitForText(list, T201);
		String shown = texts(list);
		// Both favourites are listed, with 103 before 201.
		assertTrue(shown, shown.indexOf(T103) >= 0 && shown.indexOf(T103) < shown.indexOf(T201));
		try {
			swipeDelete(list, T201);
			assertFalse(texts(list).contains(T201));
			waitFor("server drops the favourite", () -> !favourites().contains(T201));

			tap(list, T103);
			Intent intent = nextStarted(activity, NewsDetailActivity.class);
			assertEquals("103", intent.getStringExtra("articleid"));
		} finally {
			// the seeded order back: 103 before 201
			AppManager.getContext().favMedia("201", 1, 1);
			waitFor("201 back", () -> favourites().contains(T201));
			AppManager.getContext().favMedia("103", 1, 1);
			waitFor("103 first", () -> favourites().matches(".*" + T103 + ".*" + T201 + ".*"));
		}
	}

	@Test
	public void offlineArticlesSwipeDeleteAndReadWithoutNetwork() throws Exception {
		// The offline copies are saved in turn, each awaited, so 102 is the newer one. The waits
		// count the records with saveType 1.
		AppManager.getContext().offlineMedia("101");
		waitFor("offline copy", () -> records().queryForEq("saveType", 1).size() == 1);
		AppManager.getContext().offlineMedia("102");
		waitFor("two offline copies", () -> records().queryForEq("saveType", 1).size() == 2);
		JSONObject json = new JSONObject().put("id", "103").put("title", T103);
		// Save type 0 makes this a reading record, which the offline list must leave out.
		records().create(new RecordData(json, new Date(), 0));

		OfflineActivity activity = open(OfflineActivity.class, 2);
		ListView list = (ListView) activity.findViewById(R.id.listView);
		// The newer offline copy, 102, is listed before 101.
		assertTrue(texts(list), texts(list).indexOf(T102) >= 0 && texts(list).indexOf(T102) < texts(list).indexOf(T101));
		assertFalse("reading records are no offline copies", texts(list).contains(T103));

		swipeDelete(list, T101);
		assertNull(records().queryForId("1-101"));
		assertFalse(texts(list).contains(T101));

		tap(list, T102);
		Intent intent = nextStarted(activity, NewsDetailActivity.class);
		// The server is taken down before the detail opens, so the title shown must come from the
		// stored offline copy.
		server.setDown(true);
		NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class, intent).setup().get();
		settle();
		assertEquals(T102, ((TextView) detail.findViewById(R.id.news_title)).getText().toString());
		// Reading an offline copy does not remove it; only 101 was deleted.
		assertEquals("the offline copy is kept", 1, records().queryForEq("saveType", 1).size());
	}

	@Test
	@Config(qualifiers = "h2000dp") // all of page 1 on screen, whatever other tests added
	public void myCommentsListedAndOpenTheirArticle() throws Exception {
		login(DEMO_USER, DEMO_PASSWORD);
		MyCommentActivity activity = open(MyCommentActivity.class, 3);
		ListView list = (ListView) activity.findViewById(R.id.listView);
		// A row's texts join the comment and its article title with ' | ', so one string matches
		// both in the same row.
		waitForText(list, "学习了 | " + T102);
		tap(list, "学习了 | " + T102);
		assertEquals("102", nextStarted(activity, NewsDetailActivity.class).getStringExtra("articleid"));
	}

	@Test
	@Config(qualifiers = "h2000dp") // all of page 1 on screen, whatever other tests added
	public void myPointsRefreshedWithRecordsAndPointsPage() throws Exception {
		// The local score is set to 0, so the wait below proves the screen fetched the score from
		// the server.
		User user = login(RICH_USER, RICH_PASSWORD);
		String serverScore = user.score;
		user.score = "0";
		AppManager.getContext().loginWithUser(user);
		MySorceActivity activity = open(MySorceActivity.class, 4);
		final TextView score = (TextView) activity.findViewById(R.id.score);
		waitFor("score", () -> serverScore.equals(score.getText().toString()));
		ListView list = (ListView) activity.findViewById(R.id.listView);
		String shown = texts(list);
		assertTrue(shown, shown.contains("订单列表") && shown.contains("帆布袋") && shown.contains("-50积分"));
		// Page 1 shows one group header and 15 exchange records.
		assertEquals("one header and the first page", "1 15", headersAndRecords(list));

		list.findViewById(R.id.load_more_bt).performClick();
		// The sum is read from the server's own answer, so the test follows whatever that user's
		// record count is.
		int sum = AccountTest.serverAnswer("merchant_recordlist.php", RICH_USER).getInt("sum");
		waitFor("all records", () -> ("1 " + sum).equals(headersAndRecords(list)));

		shadowOf(activity).clickMenuItem(R.id.my_score_menu);
		assertEquals("http://www.portal.example/3g/jifen.html",
				nextStarted(activity, GSWebViewActivity.class).getStringExtra("url"));
	}

	/** The group headers and record rows in the points list, as "headers records". */
	static String headersAndRecords(ListView list) {
		// Counts over the whole adapter: the group header strings on one side and ExchangeRecord
		// rows on the other. For example, "1 15" means one header and 15 records.
		int headers = 0, records = 0;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			headers += "订单列表".equals(item) ? 1 : 0;
			records += item instanceof ExchangeRecord ? 1 : 0;
		}
		return headers + " " + records;
	}

	@Test
	public void settingsClearCacheImageSwitchAndPages() throws Exception {
		// Saves 2048 zero bytes under an image url so the disk cache holds one file for the clear
		// to remove.
		ImageLoader.getInstance().getDiskCache().save("http://203.0.113.10/img/a101.png",
				new ByteArrayInputStream(new byte[2048]), null);
		File cached = ImageLoader.getInstance().getDiskCache().get("http://203.0.113.10/img/a101.png");
		assertTrue(cached.exists());
		SettingActivity activity = open(SettingActivity.class, 5);
		ListView list = (ListView) activity.findViewById(R.id.listView);
		// The first row shows the cache size in parentheses. After the clear, that size is gone
		// from its text.
		assertTrue(texts(list), texts(list).matches("清除缓存\\([0-9.]+[KM]?B\\) \\| 查看更新 .*"));
		list.performItemClick(list.getChildAt(0), 0, 0);
		settle();
		assertTrue(texts(list), texts(list).startsWith("清除缓存 | "));
		assertFalse(cached.exists());

		// By default images load only on wifi, so the switch starts unchecked.
		assertTrue(AppManager.getContext().loadImageOnlyInWifi);
		Switch imageSwitch = (Switch) list.getChildAt(2).findViewById(R.id.gswitch);
		assertFalse(imageSwitch.isChecked());
		imageSwitch.performClick();
		// Turning the switch on stores "1" and clears loadImageOnlyInWifi; turning it off stores
		// "0" and sets the flag again.
		assertEquals("1", activity.getSharedPreferences("pritetor_setting", Context.MODE_PRIVATE).getString("pritetor_setting_3g_image", null));
		assertFalse(AppManager.getContext().loadImageOnlyInWifi);
		// A fresh SettingActivity reads the stored choice, so its switch starts checked.
		SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
		ListView againList = (ListView) again.findViewById(R.id.listView);
		imageSwitch = (Switch) againList.getChildAt(2).findViewById(R.id.gswitch);
		assertTrue("the switch shows the stored choice", imageSwitch.isChecked());
		imageSwitch.performClick();
		assertEquals("0", activity.getSharedPreferences("pritetor_setting", Context.MODE_PRIVATE).getString("pritetor_setting_3g_image", null));
		assertTrue(AppManager.getContext().loadImageOnlyInWifi);

		// Indexed by row; index 0 is unused. A null entry means tapping that row starts nothing,
		// and a name means it opens that page in the web view.
		String[] pages = { null, "update", null, "about", "feedback" };
		for (int i = 1; i < 5; i++) {
			list.performItemClick(list.getChildAt(i), i, i);
			settle();
			Intent intent = shadowOf(activity).getNextStartedActivity();
			if (pages[i] == null) {
				assertNull("row " + i, intent);
			} else {
				assertEquals("http://www.portal.example/3g/" + pages[i] + ".html", intent.getStringExtra("url"));
				assertEquals(GSWebViewActivity.class.getName(), intent.getComponent().getClassName());
			}
		}
	}

	@Test
	@Config(qualifiers = "h2000dp") // all of page 1 on screen, whatever other tests added
	public void messageCenterListsPointsMessages() throws Exception {
		login(DEMO_USER, DEMO_PASSWORD);
		MessageCenterActivity activity = open(MessageCenterActivity.class, -1);
		View list = activity.findViewById(R.id.listView);
		waitForText(list, "帆布袋");
		String shown = texts(list);
		// the seeded purchase and a points award (newest first: other tests' messages may come before them)
		assertTrue(shown, shown.contains("帆布袋 | 已收货 | ") && shown.contains("-50") && shown.contains("登录") && shown.contains("+5"));
	}

	@Test
	@Config(qualifiers = "h2000dp") // page 1 and the footer on screen
	public void footersTakeATapBesideTheirButtonAndAFaultyPage() throws Exception {
		login(DEMO_USER, DEMO_PASSWORD);
		String[] pages = { "my_remarklist", "message_center", "merchant_recordlist" };
		java.util.List<Class<? extends Activity>> types = java.util.List.of(MyCommentActivity.class,
				MessageCenterActivity.class, MySorceActivity.class);
		for (int i = 0; i < 3; i++) {
			// The real first page for each screen, with sum forced to 99 so a footer stays for the
			// helper to tap.
			String answer = AccountTest.serverAnswer(pages[i] + ".php", DEMO_USER).put("sum", 99).toString();
			tapFooterAndFailLoadMore(types.get(i), null, R.id.listView, pages[i], answer);
		}
		// a first page that cannot be read is told, not shown as an empty success
		server.answerOnce("merchant_recordlist", "{\"sum\":1}");
		// The faulty first page must end in a parse-failure toast rather than an empty list.
		Robolectric.buildActivity(MySorceActivity.class).setup();
		AccountTest.waitForToast("解析数据失败");
	}

	@Test
	public void listsShowTheirTipWhenEmptyOrServerDownAndRetry() throws Exception {
		// These two screens read only local records. With none stored here, they show the no-data
		// tip right away, without a wait.
		for (Class<? extends Activity> type : java.util.List.of(RecordActivity.class, OfflineActivity.class)) {
			View tip = Robolectric.buildActivity(type).setup().get().findViewById(R.id.tipView);
			assertEquals(type.getSimpleName(), "暂无数据 | ", texts(tip));
		}
		login(DEMO_USER, DEMO_PASSWORD);
		for (Class<? extends Activity> type : java.util.List.of(FavActivity.class, MyCommentActivity.class,
				MySorceActivity.class, MessageCenterActivity.class)) {
			// For each server-backed list, the first load is made to fail, then the server comes
			// back and the tip's retry is pressed.
			server.setDown(true);
			Activity activity = Robolectric.buildActivity(type).setup().get();
			View tip = activity.findViewById(R.id.tipView);
			waitFor(type.getSimpleName() + " fails", () -> texts(tip).contains("网络连接失败，请检查网络是否连接 | 点击重试"));
			server.setDown(false);
			tip.findViewById(R.id.loadEndBt).performClick();
			ListView list = (ListView) activity.findViewById(R.id.listView);
			// The tip gone and an adapter set together mean the retry's load finished.
			waitFor(type.getSimpleName() + " retried", () -> tip.getVisibility() == View.GONE && list.getAdapter() != null);
			assertTrue(type.getSimpleName(), list.getCount() > 0);
		}
		// a retry that finds no data says so, not the earlier failure
		server.setDown(true);
		View tip = Robolectric.buildActivity(MessageCenterActivity.class).setup().get().findViewById(R.id.tipView);
		waitFor("failure", () -> texts(tip).contains("点击重试"));
		server.setDown(false);
		// The retry gets an empty message list.
		server.answerOnce("message_center", "{\"sum\":0,\"messagelist\":[]}");
		tip.findViewById(R.id.loadEndBt).performClick();
		// A hidden retry button means the tip switched from the failure text to the no-data text.
		waitFor("no data", () -> tip.findViewById(R.id.loadEndBt).getVisibility() == View.GONE);
		assertEquals("暂无数据 | ", texts(tip));
	}
}
