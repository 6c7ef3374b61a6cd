/*
 * Checks AppManager's start and local rules under Robolectric with the stub server. Two
 * application subclasses write the previous run's preferences and a stale cached user before
 * AppManager's own onCreate. This lets the tests see what a start restores and how the server
 * refreshes or refuses the stored login; the default application stands for a first start. The
 * other tests call AppManager's praise, favourite and offline methods and read the rows back
 * through the beans' flags. They also check StringUtils' parsing and date formatting.
 */
package com.pritetor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.pritetor.app.bean.Comment;
import com.pritetor.app.bean.FavMedia;
import com.pritetor.app.bean.GMedia;
import com.pritetor.app.bean.User;
import com.pritetor.app.common.StringUtils;
import com.pritetor.app.database.SQLiteHelperOrm;

import java.util.Arrays;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules AppManager and StringUtils give the screens: what a start restores from the previous run (login, column
 * order, settings), the local praise, favourite and offline rows the lists read back, and the string helpers.
 */
public class AppRulesTest extends AppTestCase {

	/** The app as started after a run that saved a login, a column order and settings (the stored user is stale). */
	public static class PreviousRunApp extends AppManager {
		/**
		 * The stored password, a hook ChangedPasswordApp overrides to make the server refuse the
		 * stored login.
		 */
		protected String storedPassword() {
			return DEMO_PASSWORD;
		}

		@Override
		public void onCreate() {
			// Everything is written before super.onCreate, because AppManager reads the login, the
			// column order and the settings while it starts.
			getSharedPreferences("pritetor", Context.MODE_PRIVATE).edit().putString("pritetor_user", DEMO_USER)
					.putString("pritetor_password", storedPassword()).commit();
			// Column ids are joined by '-'. 99 is not among the four columns in the server's list,
			// so the test expects it dropped and the order to come back as 3 then 1.
			getSharedPreferences("pritetor_column", Context.MODE_PRIVATE).edit()
					.putString("show_column_order", "3-99-1-").commit();
			// The test expects this stored 7 to be read back as 8, and the 3G image value "1" to
			// turn loadImageOnlyInWifi off.
			getSharedPreferences("pritetor_setting", Context.MODE_PRIVATE).edit().putInt("pritetor_setting_msg_id", 7)
					.putString("pritetor_setting_3g_image", "1").commit();
			try {
				// A cached row with an older nickname, so the test can tell the cached user from
				// the one the server's answer brings.
				OpenHelperManager.getHelper(this, SQLiteHelperOrm.class).getUserDao()
						.createOrUpdate(user(DEMO_USER, "旧昵称"));
			} catch (Exception e) {
				// onCreate cannot throw checked exceptions, so a failed write fails the test as an
				// AssertionError.
				throw new AssertionError(e);
			}
			super.onCreate();
		}
	}

	/** As PreviousRunApp, but the server no longer accepts the stored password. */
	public static class ChangedPasswordApp extends PreviousRunApp {
		@Override
		protected String storedPassword() {
			return "old-password";
		}
	}

	private static SQLiteHelperOrm db() {
		return OpenHelperManager.getHelper(AppManager.getContext(), SQLiteHelperOrm.class);
	}

	private static User user(String username, String nickname) throws Exception {
		return new User(new JSONObject().put("username", username).put("mobile", "").put("address", "")
				.put("nickname", nickname).put("score", "1"));
	}

	private static void waitForColumns() {
		waitFor("the column list", new Callable<Boolean>() {
			public Boolean call() {
				// Four entries means the server's column answer has been applied.
				return AppManager.getContext().columnMap.size() == 4;
			}
		});
	}

	@Test
	@Config(application = PreviousRunApp.class)
	public void startRestoresThePreviousRun() throws Exception {
		final AppManager app = AppManager.getContext();
		assertEquals(8, app.msg_id);
		assertFalse(app.loadImageOnlyInWifi);
		// Right after start the user comes from the local row; the server's login answer then
		// replaces both the user and the row.
		assertEquals("旧昵称", app.user.nickname);
		waitFor("the stored login refreshed by the server", new Callable<Boolean>() {
			public Boolean call() {
				return app.user != null && "演示用户".equals(app.user.nickname);
			}
		});
		assertEquals("演示用户", db().getUserDao().queryForId(DEMO_USER).nickname);
		waitForColumns();
		// Only listed columns are in the order list; column 2, left out of the stored order, stays
		// in the map but is not shown.
		assertEquals(Arrays.asList("3", "1"), app.showColumnOrderList);
		assertTrue(app.columnMap.get("3").isShow);
		assertFalse(app.columnMap.get("2").isShow);
	}

	@Test
	@Config(application = ChangedPasswordApp.class)
	public void startWithARefusedLoginLogsOut() {
		final AppManager app = AppManager.getContext();
		// The stored login counts as logged in until the server refuses it; the app then logs out
		// and clears the stored user name.
		assertTrue(app.isLogin());
		waitFor("the refused login", new Callable<Boolean>() {
			public Boolean call() {
				return !app.isLogin();
			}
		});
		assertNull(app.getSharedPreferences("pritetor", Context.MODE_PRIVATE).getString("pritetor_user", null));
	}

	@Test
	public void firstStartShowsEveryColumn() {
		AppManager app = AppManager.getContext();
		// Without stored settings the message id starts at 1 and images load only on wifi; with no
		// stored order every column is shown in the server's order.
		assertEquals(1, app.msg_id);
		assertTrue(app.loadImageOnlyInWifi);
		assertFalse(app.isLogin());
		waitForColumns();
		assertEquals(Arrays.asList("1", "2", "3", "4"), app.showColumnOrderList);
		assertTrue(app.columnMap.get("4").isShow);
	}

	@Test
	public void praiseFavouriteAndOfflineRowsAreReadBack() throws Exception {
		AppManager app = AppManager.getContext();
		server.setDown(true); // the rows are written at call time, whatever the server answers
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("articleid", "103");
		map.put("type", "1");
		// Article 103 and comment 6 are praised. The flags show article and comment praises are
		// kept apart, so an id praised in one kind reads as not praised in the other.
		app.praiseArticle(map);
		map.clear();
		map.put("remarkid", "6");
		app.praiseComment(map);
		assertTrue(new GMedia(new JSONObject("{\"id\":\"103\",\"praise\":\"3\"}")).hasPraised);
		assertFalse(new GMedia(new JSONObject("{\"id\":\"104\",\"praise\":\"3\"}")).hasPraised);
		assertFalse(new GMedia(new JSONObject("{\"id\":\"6\",\"praise\":\"3\"}")).hasPraised);
		assertTrue(new Comment(new JSONObject("{\"id\":\"6\",\"praise\":\"8\"}")).hasPraised);
		assertFalse(new Comment(new JSONObject("{\"id\":\"103\",\"praise\":\"8\"}")).hasPraised);
		map.put("remarkid", "103"); // a comment with the praised article's id
		// Praising comment 103 marks the comment and leaves the article praise of the same id in
		// place.
		app.praiseComment(map);
		assertTrue(new Comment(new JSONObject("{\"id\":\"103\",\"praise\":\"8\"}")).hasPraised);
		assertTrue(new GMedia(new JSONObject("{\"id\":\"103\",\"praise\":\"3\"}")).hasPraised);

		User reader = user("rules-reader@example.com", "读者");
		app.loginWithUser(reader);
		// Favourites belong to the logged-in user: another user, or no user, does not see article
		// 205, and a last argument of 0 removes it for its owner.
		app.favMedia("205", 1, 1);
		assertTrue(FavMedia.checkFav("205"));
		app.loginWithUser(user("rules-other@example.com", "别人"));
		assertFalse(FavMedia.checkFav("205"));
		app.logout();
		assertFalse(FavMedia.checkFav("205"));
		app.loginWithUser(reader);
		app.favMedia("205", 1, 0);
		assertFalse(FavMedia.checkFav("205"));
		app.logout();

		server.setDown(false);
		// Offlining needs the server's article. 102 is saved as a record keyed "1-102" with
		// saveType 1, while 999, which the server lacks, gets its error toast and no offlined
		// flag.
		app.offlineMedia("102");
		waitFor("离线成功", new Callable<Boolean>() {
			public Boolean call() {
				return "离线成功".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertTrue(new GMedia(new JSONObject("{\"id\":\"102\"}")).hasOfflined);
		assertEquals(1, db().getRecordDao().queryForId("1-102").saveType);
		app.offlineMedia("999");
		waitFor("文章不存在", new Callable<Boolean>() {
			public Boolean call() {
				return "文章不存在".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertFalse(new GMedia(new JSONObject("{\"id\":\"999\"}")).hasOfflined);
	}

	@Test
	public void stringRules() {
		assertTrue(StringUtils.isEmpty(null) && StringUtils.isEmpty("") && StringUtils.isEmpty(" \t"));
		assertFalse(StringUtils.isEmpty("a"));
		// toInt gives 0 for null, for text and for a decimal, so the three add up to 0.
		assertEquals(0, StringUtils.toInt(null) + StringUtils.toInt("abc") + StringUtils.toInt("1.5"));
		assertEquals(-120, StringUtils.toInt("-120"));
		assertTrue(StringUtils.isEmail("demo@example.com") && StringUtils.isEmail("a.b+c@mail.example.cn"));
		assertFalse(StringUtils.isEmail("demo@example") || StringUtils.isEmail("demo.example.com")
				|| StringUtils.isEmail("de mo@example.com") || StringUtils.isEmail(null));
		TimeZone zone = TimeZone.getDefault();
		// The zone is pinned so the formatted times are fixed: 1393747200 seconds is 08:00 UTC on
		// 2014-03-02, shown as 16:00 in Shanghai; the finally restores the zone for later tests.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		try {
			assertEquals("2014-03-02 16:00", StringUtils.stampToDateString("1393747200"));
			assertEquals("03-02 16:00", StringUtils.stampToMonthDayTimeString("1393747200"));
			assertEquals("2014-03-02", StringUtils.stampToYearMonthDayString("1393747200"));
			// Null, empty and non-numeric stamps each give an empty string, so the joined result
			// is empty.
			assertEquals("", StringUtils.stampToDateString(null) + StringUtils.stampToMonthDayTimeString("")
					+ StringUtils.stampToYearMonthDayString("2014-03-02"));
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
