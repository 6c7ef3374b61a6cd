/*
 * Exercises the article detail screen against a stub server: loading and retrying, praise, offline
 * copies, the picture browser, and the actions that need a login. Results are checked both on
 * screen and in the ORM tables the app writes, read through db(). Loads finish off the main
 * thread, so each check waits on a polled condition. The static helpers here (startHome, row, tap,
 * openDetail, text, find) are also used by other tests. The record ids checked start with the same
 * number as their saveType, as in 0-101 with saveType 0.
 */
package com.pritetor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.pritetor.app.bean.RecordData;
import com.pritetor.app.bean.User;
import com.pritetor.app.database.SQLiteHelperOrm;
import com.pritetor.app.ui.FavActivity;
import com.pritetor.app.ui.LoginActivity;
import com.pritetor.app.ui.NewsDetailActivity;
import com.pritetor.app.ui.OfflineActivity;
import com.pritetor.app.ui.PritetorActivity;
import com.pritetor.app.ui.RecordActivity;
import com.pritetor.app.ui.SImageBrowserActivity;
import com.pritetor.app.volley.Response;
import com.pritetor.app.volley.VolleyError;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Reading an article, its praise, offline copy and favourite, its pictures, and the detail screen's login-only actions.
 * A tall screen, so that the home list lays out several rows.
 */
@Config(qualifiers = "h1000dp")
public class ReadArticleTest extends AppTestCase {

	static SQLiteHelperOrm db() {
		// Returns the same ORM helper class the app uses, so the tests read the tables the app
		// writes.
		return OpenHelperManager.getHelper(AppManager.getContext(), SQLiteHelperOrm.class);
	}

	static PritetorActivity startHome() {
		final PritetorActivity home = Robolectric.buildActivity(PritetorActivity.class).setup().get();
		// setup returns before the feed is loaded; waiting for a known feed text means rows exist
		// when home is returned.
		waitFor("home feed", new Callable<Boolean>() {
			public Boolean call() {
				return texts(home.getWindow().getDecorView()).contains("本报讯：股市开年表现平稳");
			}
		});
		return home;
	}

	/** The home list's row whose texts contain the given text. */
	static View row(ListView list, String text) {
		// Only laid-out children are searched, so the row must be on screen; the tall-screen
		// qualifier keeps several rows laid out.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row with " + text + " in " + texts(list));
	}

	static ListView homeList(Activity home) {
		// R.id.listview holds a wrapper view, and the actual ListView is its inner android list.
		return (ListView) home.findViewById(R.id.listview).findViewById(android.R.id.list);
	}

	static Intent tap(Activity activity, ListView list, View row) {
		// The position comes from the row view itself; the detail is not launched, and the started
		// Intent is returned for the caller to open.
		list.performItemClick(row, list.getPositionForView(row), 0);
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Starts the detail screen with the given intent and waits until it shows a title. */
	static NewsDetailActivity openDetail(Intent intent) {
		final NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class, intent).setup().get();
		waitFor("article title", new Callable<Boolean>() {
			public Boolean call() {
				// A non-empty title shows that the article's answer has arrived and been bound.
				return text(detail, R.id.news_title).length() > 0;
			}
		});
		return detail;
	}

	static NewsDetailActivity openDetail(String articleid) {
		return openDetail(new Intent(AppManager.getContext(), NewsDetailActivity.class).putExtra("articleid", articleid));
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String webData(Activity activity) {
		// The article body is loaded as HTML data with a base URL, and the data of the last such
		// load is returned.
		return shadowOf(find(activity.getWindow().getDecorView(), WebView.class)).getLastLoadDataWithBaseURL().data;
	}

	static <T> T find(View view, Class<T> type) {
		// Depth-first: the view itself, then each child in order; the first match wins, and null
		// means no match anywhere below.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Registers a fresh user through AppManager (so that shared seed users stay unchanged) and logs it in. */
	static User newUser() throws Exception {
		// Carries the answer from the response callback to the polling wait below.
		final AtomicReference<JSONObject> answer = new AtomicReference<JSONObject>();
		HashMap<String, String> map = new HashMap<String, String>();
		// nanoTime makes the username differ from call to call, so repeated registrations use
		// fresh accounts.
		map.put("username", "b" + System.nanoTime() + "@example.com");
		map.put("password", "123456");
		map.put("nickname", "读者B");
		AppManager.getContext().register(map, new Response.Listener<JSONObject>() {
			public void onResponse(JSONObject response) {
				answer.set(response);
			}
		}, new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				// A failed registration fails the test from inside the error callback.
				throw new AssertionError(error);
			}
		});
		waitFor("register", new Callable<Boolean>() {
			public Boolean call() {
				return answer.get() != null;
			}
		});
		// The user is built from the registration answer and logged in directly, without the login
		// screen.
		User user = new User(answer.get());
		AppManager.getContext().loginWithUser(user);
		return user;
	}

	/** The stub server's answer to a GET (through the JVM proxy setting, as the app's requests go). */
	static String ask(String path) throws Exception {
		// The @ in usernames is percent-encoded as %40 before the URL is built.
		InputStream in = new URL("http://203.0.113.10/gsapp/" + path.replace("@", "%40")).openStream();
		// With the start-of-input delimiter, next() returns the whole stream as a single token.
		String answer = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		return answer;
	}

	@Test
	public void tappedHomeRowShowsArticleAndStoresReadingRecord() throws Exception {
		PritetorActivity home = startHome();
		ListView list = homeList(home);
		Intent intent = tap(home, list, row(list, "本报讯：全国铁路迎来春运客流高峰"));
		assertEquals("101", intent.getStringExtra("articleid"));
		NewsDetailActivity detail = openDetail(intent);
		assertEquals("全国铁路迎来春运客流高峰", text(detail, R.id.news_title));
		// The time must be in a day-and-minute pattern; the message is the actual text, shown if
		// the match fails.
		assertTrue(text(detail, R.id.news_time), text(detail, R.id.news_time).matches("2025-01-0\\d \\d\\d:\\d\\d"));
		assertEquals("来源：本站", text(detail, R.id.news_source));
		assertTrue(webData(detail).contains("<img src=\"http://203.0.113.10/img/a101.png\"/>"));
		// The tip view stays hidden when the load succeeds.
		assertEquals(View.GONE, detail.findViewById(R.id.tipView).getVisibility());
		// Opening the article stores a reading record with saveType 0 under id 0-101.
		RecordData record = db().getRecordDao().queryForId("0-101");
		assertEquals(0, record.saveType);
		assertEquals("全国铁路迎来春运客流高峰", record.title);
	}

	@Test
	public void failedLoadShowsTipAndRetries() throws Exception {
		// Article 999 makes the server answer with an error, which the tip view shows with a retry
		// hint.
		final NewsDetailActivity missing = Robolectric.buildActivity(NewsDetailActivity.class,
				new Intent().putExtra("articleid", "999")).setup().get();
		waitFor("server's error", new Callable<Boolean>() {
			public Boolean call() {
				return texts(missing.findViewById(R.id.tipView)).contains("文章不存在 | 点击重试");
			}
		});
		// Makes the stub server fail requests, so the next load ends in the network error text.
		server.setDown(true);
		final NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class,
				new Intent().putExtra("articleid", "103")).setup().get();
		waitFor("network error", new Callable<Boolean>() {
			public Boolean call() {
				return texts(detail.findViewById(R.id.tipView)).contains("网络连接失败，请检查网络是否连接");
			}
		});
		// Neither failed load stored a reading record.
		assertEquals(0, db().getRecordDao().countOf());
		server.setDown(false);
		// The retry button reloads the same article now that the server answers again.
		detail.findViewById(R.id.loadEndBt).performClick();
		waitFor("article after retry", new Callable<Boolean>() {
			public Boolean call() {
				return text(detail, R.id.news_title).equals("城市公园扩建工程全面完工");
			}
		});
		assertEquals(1, db().getRecordDao().countOf());
	}

	@Test
	public void rowPraiseCountsOnceAndOfflineCopyReadsWithoutNetwork() throws Exception {
		final PritetorActivity home = startHome();
		final ListView list = homeList(home);
		Button praise = (Button) row(list, "本报讯：股市开年表现平稳").findViewById(R.id.praise_bt);
		// Count shown before the first praise; the row is fetched again after each idle because
		// the list may rebind its views.
		int count = Integer.parseInt(praise.getText().toString());
		praise.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		praise = (Button) row(list, "本报讯：股市开年表现平稳").findViewById(R.id.praise_bt);
		assertEquals(String.valueOf(count + 1), praise.getText().toString());
		assertTrue(praise.isSelected());
		// A second click on a selected praise leaves the count at count + 1.
		praise.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(String.valueOf(count + 1),
				((Button) row(list, "本报讯：股市开年表现平稳").findViewById(R.id.praise_bt)).getText().toString());
		// A single praise row in the database confirms that the second click stored nothing.
		assertEquals(1, db().getPraiseDao().countOf());

		row(list, "本报讯：股市开年表现平稳").findViewById(R.id.offline_bt).performClick();
		waitFor("offline copy", new Callable<Boolean>() {
			public Boolean call() {
				return "离线成功".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertTrue(row(list, "本报讯：股市开年表现平稳").findViewById(R.id.offline_bt).isSelected());
		// The offline copy is stored as record 1-301 with saveType 1.
		assertEquals(1, db().getRecordDao().queryForId("1-301").saveType);

		// With the server down, the detail can only show the article from the stored offline copy.
		server.setDown(true);
		NewsDetailActivity detail = openDetail(tap(home, list, row(list, "本报讯：股市开年表现平稳")));
		assertEquals("股市开年表现平稳", text(detail, R.id.news_title));
		assertTrue(webData(detail).contains("img/a301.png"));
		assertEquals(View.GONE, detail.findViewById(R.id.tipView).getVisibility());
		// reading the offline copy keeps it
		assertEquals(1, db().getRecordDao().queryForId("1-301").saveType);
		// the praise is remembered for the detail screen too
		shadowOf(detail).clickMenuItem(R.id.menu_praise);
		assertEquals("您已经赞过了", ShadowToast.getTextOfLatestToast());
		// and for the list when it loads again
		server.setDown(false);
		// A fresh home screen with the server back: the praise must show as selected, and clicking
		// it must not change the shown count.
		ListView again = homeList(startHome());
		praise = (Button) row(again, "本报讯：股市开年表现平稳").findViewById(R.id.praise_bt);
		String shown = praise.getText().toString();
		assertTrue(praise.isSelected());
		praise.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(shown, ((Button) row(again, "本报讯：股市开年表现平稳").findViewById(R.id.praise_bt)).getText().toString());
	}

	@Test
	public void detailPraisesOnceOfflinesAndShowsPictures() throws Exception {
		useWifi();
		NewsDetailActivity detail = openDetail("116");
		shadowOf(detail).clickMenuItem(R.id.menu_praise);
		assertEquals("已赞", ShadowToast.getTextOfLatestToast());
		// Praise from the detail screen is stored under 0-116 with saveType 0.
		assertEquals(0, db().getPraiseDao().queryForId("0-116").saveType);
		shadowOf(detail).clickMenuItem(R.id.menu_praise);
		assertEquals("您已经赞过了", ShadowToast.getTextOfLatestToast());

		shadowOf(detail).clickMenuItem(R.id.menu_pictures);
		Intent intent = shadowOf(detail).getNextStartedActivity();
		assertEquals(SImageBrowserActivity.class.getName(), intent.getComponent().getClassName());
		// Toast count before browsing, used below to check that loading the pictures showed no
		// toast.
		int toasts = ShadowToast.shownToastCount();
		final SImageBrowserActivity browser = Robolectric.buildActivity(SImageBrowserActivity.class, intent).setup().get();
		final ViewPager pager = (ViewPager) browser.findViewById(R.id.pager);
		assertEquals(2, pager.getAdapter().getCount());
		// Moves to the second page so the pager creates views for both pictures.
		pager.setCurrentItem(1);
		waitFor("both pictures loaded", new Callable<Boolean>() {
			public Boolean call() {
				boolean loaded = pager.getChildCount() == 2;
				for (int i = 0; i < pager.getChildCount(); i++) {
					// the served pictures are 4:3, the placeholder is square
					Drawable shown = ((ImageView) pager.getChildAt(i).findViewById(R.id.imageView)).getDrawable();
					// 4:3 means width * 3 equals height * 4: 400 by 300 gives 1200 and 1200, while
					// a square 100 by 100 gives 300 and 400 and is still treated as the
					// placeholder.
					loaded &= shown != null && shown.getIntrinsicWidth() * 3 == shown.getIntrinsicHeight() * 4;
				}
				return loaded;
			}
		});
		assertEquals(1, pager.getCurrentItem());
		assertEquals(toasts, ShadowToast.shownToastCount());
		// The imglist extra must name both pictures of article 116.
		String imglist = intent.getSerializableExtra("imglist").toString();
		assertTrue(imglist, imglist.contains("img/a116.png") && imglist.contains("img/b116.png"));

		shadowOf(detail).clickMenuItem(R.id.menu_offline);
		waitFor("offline copy", new Callable<Boolean>() {
			public Boolean call() {
				return "离线成功".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// the offline copy leaves the reading record in place
		for (Class<? extends Activity> type : java.util.List.of(RecordActivity.class, OfflineActivity.class)) {
			View list = Robolectric.buildActivity(type).setup().get().findViewById(R.id.listView);
			assertTrue(type.getSimpleName(), texts(list).contains("医疗服务新规方便群众就医"));
		}

		// Article 601 has no pictures, so the pictures menu shows a toast and starts no screen.
		NewsDetailActivity music = openDetail("601");
		shadowOf(music).clickMenuItem(R.id.menu_pictures);
		assertEquals("没有图片", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(music).getNextStartedActivity());
	}

	@Test
	public void favouriteAndCommentNeedLoginAndFavouriteShowsInMyFavourites() throws Exception {
		NewsDetailActivity detail = openDetail("205");
		// Without a login, comment and favourite only start LoginActivity: no comment dialog
		// appears and no favourite row is stored.
		shadowOf(detail).clickMenuItem(R.id.menu_write_comment);
		assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		shadowOf(detail).clickMenuItem(R.id.menu_fav);
		assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, db().getFavDao().countOf());

		final User user = newUser();
		// Once logged in, the favourite is stored locally under the article id, then sent to the
		// server, which the poll below checks through ask.
		shadowOf(detail).clickMenuItem(R.id.menu_fav);
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		assertNotNull(db().getFavDao().queryForId("205"));
		waitFor("collection.php sent", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return ask("get_collection.php?username=" + user.username).contains("\"205\"");
			}
		});
		// FavActivity loads the favourites list asynchronously, so the article title is polled
		// until it appears.
		final FavActivity fav = Robolectric.buildActivity(FavActivity.class).setup().get();
		waitFor("favourite listed", new Callable<Boolean>() {
			public Boolean call() {
				return texts(fav.findViewById(R.id.listView)).contains("量子计算研究迈出关键一步");
			}
		});
	}
}
