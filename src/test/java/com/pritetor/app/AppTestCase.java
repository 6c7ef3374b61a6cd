/*
 * Base class of the Robolectric app tests. It keeps one stub server for the run, resets the static
 * state an application leaves behind after each test, and provides the helpers the tests build on.
 * waitFor and settle drive the main looper while the app's requests finish on other threads, and
 * texts flattens a view tree for text assertions. login, useWifi and the footer helpers set up
 * common states.
 */
package com.pritetor.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pritetor.app.api.NetworkManager;
import com.pritetor.app.bean.User;
import com.pritetor.app.volley.RequestQueue;
import com.pritetor.app.volley.Response;
import com.pritetor.app.volley.VolleyError;
import com.pritetor.stubserver.StubServer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Base of the app's tests: the stub server runs before the application is created (AppManager asks the server for
 * the columns in onCreate), and helpers wait for the app's background work while running the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	/** Seed users of the stub server. */
	public static final String DEMO_USER = "demo@example.com", DEMO_PASSWORD = "123456";
	public static final String RICH_USER = "rich@example.com", RICH_PASSWORD = "654321";

	/**
	 * One server for the whole run, never stopped: when the proxy cannot be reached, the JDK would connect to the
	 * code's fixed address directly. Tests that need a failing server use setDown.
	 */
	protected static StubServer server;

	@BeforeClass
	public static void startServer() {
		// A new server starts only when none exists or the proxy port property no longer names
		// this server's port, so later test classes reuse the running one.
		if (server == null || !String.valueOf(server.getPort()).equals(System.getProperty("http.proxyPort"))) {
			server = StubServer.start();
		}
	}

	@After
	public void releaseAppState() throws Exception {
		// Stop the ending application's queue: an answer arriving later would run during the next test's setup.
		Field queue = NetworkManager.class.getDeclaredField("mRequestQueue");
		queue.setAccessible(true);
		((RequestQueue) queue.get(NetworkManager.getInstance())).stop();
		// Each test starts with the server up, whatever the previous one set.
		server.setDown(false);
		// The image loader and the ORMLite helper are static singletons; clearing them makes the
		// next test's application create its own.
		ImageLoader.getInstance().destroy();
		OpenHelperManager.setHelper(null);
	}

	/** Runs the main looper until the condition holds, for at most 20 seconds. */
	public static void waitFor(String what, Callable<Boolean> condition) {
		try {
			// Polls every 20 ms, idling the main looper between checks so answers posted by
			// request threads are delivered. The assertTrue's AssertionError is not an Exception,
			// so it passes the catch unchanged.
			long end = System.currentTimeMillis() + 20000;
			while (!condition.call()) {
				assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			// One more idle runs whatever the satisfying step posted, such as a toast or a redraw.
			shadowOf(Looper.getMainLooper()).idle();
		} catch (Exception e) {
			// An exception thrown by the condition itself fails the test.
			throw new AssertionError(e);
		}
	}

	/** Idles the main looper for a while, for delayed work such as list item clicks. */
	public static void settle() {
		// idleFor advances the looper's clock by one second, running work posted with delays
		// within it.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
	}

	/** The texts of the visible TextViews under a view, joined with " | ". */
	public static String texts(View view) {
		StringBuilder builder = new StringBuilder();
		collectTexts(view, builder);
		return builder.toString();
	}

	private static void collectTexts(View view, StringBuilder builder) {
		// Hidden and gone views are skipped with all their children, so only what would be seen is
		// joined.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			// Each non-empty text is followed by the separator, so a non-empty result always ends
			// with " | "; buttons are TextViews and count too.
			if (text != null && text.length() > 0) {
				builder.append(text).append(" | ");
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), builder);
			}
		}
	}

	/**
	 * Starts a paged list screen whose page 1 is the given answer with more to load, loads more while the reply lacks
	 * the list and taps the loading footer beside its button: the footer must then offer a retry.
	 */
	public static void tapFooterAndFailLoadMore(Class<? extends Activity> type, Intent intent, int listId, String page,
			String answer) {
		// Page 1 gets the given answer; the second answer lacks the list, so the load-more request
		// fails.
		server.answerOnce(page, answer);
		ListView list = (ListView) Robolectric.buildActivity(type, intent).setup().get().findViewById(listId);
		waitFor(page + " footer", () -> list.findViewById(R.id.load_more_bt) != null);
		Button more = (Button) list.findViewById(R.id.load_more_bt);
		server.answerOnce(page, "{\"sum\":99}");
		more.performClick();
		// The tap lands while the button is still disabled by the pending load.
		tapBeside(list, more);
		NewsFeedTest.waitForRetry(more);
	}

	/** Taps the list's footer row beside its button, while that button is disabled by a pending load. */
	public static void tapBeside(ListView list, View more) {
		// In list coordinates, two pixels below the footer row's top and one from the list's left
		// edge, the touch hits the row rather than its button.
		int y = ((View) more.getParent()).getTop() + 2;
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			list.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, y, 0));
		}
		settle();
	}

	/** Makes the device's network wifi, so that images load (on 2G/3G the app loads them only from its cache). */
	public static void useWifi() {
		ConnectivityManager cm = (ConnectivityManager) AppManager.getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Logs in through AppManager as LoginActivity does, and returns the user. */
	public static User login(String username, String password) throws Exception {
		// The error listener stores an empty object so the wait also ends on failure; a User is
		// then built from whatever arrived.
		final AtomicReference<JSONObject> answer = new AtomicReference<JSONObject>();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("username", username);
		map.put("password", password);
		AppManager.getContext().login(map, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				answer.set(response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				answer.set(new JSONObject());
			}
		});
		waitFor("login", new Callable<Boolean>() {
			public Boolean call() {
				return answer.get() != null;
			}
		});
		User user = new User(answer.get());
		AppManager.getContext().loginWithUser(user);
		return user;
	}
}
