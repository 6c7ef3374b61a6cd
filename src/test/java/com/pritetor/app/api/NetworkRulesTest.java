/*
 * Exercises the request layer below the screens in three ways. fold() parses raw bodies through
 * GSJsonObjectRequest.parseNetworkResponse with no queue, and the header test feeds hand-built
 * header maps to HttpHeaderParser. The remaining tests go through NetworkManager's shared queue
 * against the test case's server or a local HttpServer. errorOf sends one request and polls until
 * either listener has filled its AtomicReference, and wording shows that error both as a toast and
 * in a GSShowTipView and requires the two texts to match. server.setDown is shared state, so it is
 * turned back off before later requests.
 */
package com.pritetor.app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.pritetor.app.AppManager;
import com.pritetor.app.AppTestCase;
import com.pritetor.app.R;
import com.pritetor.app.common.ToastUtils;
import com.pritetor.app.volley.AuthFailureError;
import com.pritetor.app.volley.Cache;
import com.pritetor.app.volley.NetworkResponse;
import com.pritetor.app.volley.NoConnectionError;
import com.pritetor.app.volley.ParseError;
import com.pritetor.app.volley.Response;
import com.pritetor.app.volley.ServerError;
import com.pritetor.app.volley.VolleyError;
import com.pritetor.app.volley.toolbox.HttpHeaderParser;
import com.pritetor.app.widget.GSShowTipView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The request rules every screen rests on: GSJsonObjectRequest's status folding and query string, the header
 * parser, the error mapping of the real queue with its wording, and cancelling by tag.
 */
public class NetworkRulesTest extends AppTestCase {
	/**
	 * The address lies in a range reserved for documentation, so any answers the queue tests get
	 * for it come from the test setup's server, not from a real host.
	 */
	private static final String SERVER = "http://203.0.113.10/gsapp/";

	/**
	 * Wraps the body as a 200 response with a UTF-8 JSON content type and insists on success.
	 * Every case below, even a body that is not JSON, must therefore come back as a successful
	 * result carrying the folded JSON.
	 */
	private static JSONObject fold(String body) {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json; charset=utf-8");
		Response<JSONObject> response = new GSJsonObjectRequest(SERVER + "x.php", null, null)
				.parseNetworkResponse(new NetworkResponse(200, body.getBytes(StandardCharsets.UTF_8), headers, false));
		assertTrue(response.isSuccess());
		return response.result;
	}

	@Test
	public void foldsStatusAndBuildsQueryString() throws Exception {
		// A status of 1 passes through unchanged, and a body with no status key is also left as it
		// is.
		assertEquals("{\"status\":1,\"nickname\":\"演示用户\"}", fold("{\"status\":1,\"nickname\":\"演示用户\"}").toString());
		assertEquals("{\"sum\":3}", fold("{\"sum\":3}").toString());
		// For status 0 only status and error_desc survive; the extra score key is dropped, hence a
		// length of 2.
		JSONObject refused = fold("{\"status\":0,\"error_desc\":\"用户名或密码错误\",\"score\":\"5\"}");
		assertEquals("用户名或密码错误", refused.getString("error_desc"));
		assertEquals(0, refused.getInt("status"));
		assertEquals(2, refused.length());
		// A failing status with no error_desc gets the default text and keeps its own status
		// value.
		JSONObject bare = fold("{\"status\":2}");
		assertEquals("请求失败", bare.getString("error_desc"));
		assertEquals(2, bare.getInt("status"));
		// A body that is not JSON still parses as a success, folded to status -1 with the default
		// text.
		JSONObject garbage = fold("<html>502 Bad Gateway</html>");
		assertEquals("请求失败", garbage.getString("error_desc"));
		assertEquals(-1, garbage.getInt("status"));

		HashMap<String, String> params = new HashMap<String, String>();
		// Encoded as UTF-8 percent escapes with the space turned into '+', as form encoding does.
		params.put("keyword", "人工 智能");
		assertEquals(SERVER + "find.php?keyword=%E4%BA%BA%E5%B7%A5+%E6%99%BA%E8%83%BD",
				GSJsonObjectRequest.request(SERVER + "find.php", params, null, null).getUrl());
		// A null value gives an empty value. HashMap order is not fixed, so both parameter orders
		// are accepted.
		params.put("keyword", null);
		params.put("type", "2");
		String url = GSJsonObjectRequest.request(SERVER + "find.php", params, null, null).getUrl();
		assertTrue(url, url.equals(SERVER + "find.php?keyword=&type=2") || url.equals(SERVER + "find.php?type=2&keyword="));
		// Null and empty parameter maps both leave the URL without a '?'.
		assertEquals(SERVER + "find.php", GSJsonObjectRequest.request(SERVER + "find.php", null, null, null).getUrl());
		assertEquals(SERVER + "find.php",
				GSJsonObjectRequest.request(SERVER + "find.php", new HashMap<String, String>(), null, null).getUrl());
	}

	@Test
	public void parsesCharsetAndCacheHeaders() {
		Map<String, String> headers = new HashMap<String, String>();
		// With no Content-Type, the HTTP default charset is returned; the next case shows that a
		// quoted charset value is unquoted.
		assertEquals("ISO-8859-1", HttpHeaderParser.parseCharset(headers));
		headers.put("Content-Type", "text/html; charset=\"GBK\"");
		assertEquals("GBK", HttpHeaderParser.parseCharset(headers));

		// now is read before any parsing, so the lower bounds below hold; the upper bounds leave
		// about ten seconds for a slow run.
		long now = System.currentTimeMillis();
		// max-age=60 puts ttl at about now + 60000 ms, and the assertion accepts 59000 to 70000.
		headers.put("Cache-Control", "public, max-age=60");
		headers.put("ETag", "v1");
		Cache.Entry entry = HttpHeaderParser.parseCacheHeaders(new NetworkResponse(200, new byte[1], headers, false));
		assertEquals("v1", entry.etag);
		assertTrue(entry.ttl >= now + 59000 && entry.ttl <= now + 70000 && !entry.isExpired());
		// no-cache makes the parser return null, so such a response gets no cache entry at all.
		headers.put("Cache-Control", "no-cache");
		assertNull(HttpHeaderParser.parseCacheHeaders(new NetworkResponse(200, new byte[1], headers, false)));
		// Without Cache-Control, freshness comes from Expires minus Date, one hour here, so
		// softTtl is about now + 3600000 ms.
		headers.remove("Cache-Control");
		headers.put("Date", "Sun, 02 Mar 2014 08:00:00 GMT");
		headers.put("Expires", "Sun, 02 Mar 2014 09:00:00 GMT");
		entry = HttpHeaderParser.parseCacheHeaders(new NetworkResponse(200, new byte[1], headers, false));
		assertTrue(entry.softTtl >= now + 3590000 && entry.softTtl <= now + 3700000);

		// parseIgnoreCacheHeaders is expected to disregard even no-store. Its softTtl lands about
		// three minutes ahead, so refreshNeeded() is false. Its ttl lands about a day ahead, with
		// 86400000 ms inside the asserted window.
		headers.put("Cache-Control", "no-store");
		entry = HttpHeaderParser.parseIgnoreCacheHeaders(new NetworkResponse(200, new byte[1], headers, false));
		assertTrue(entry.softTtl >= now + 170000 && entry.softTtl <= now + 200000 && !entry.refreshNeeded());
		assertTrue(entry.ttl >= now + 86000000 && entry.ttl <= now + 87000000);
	}

	/** Sends the app's request through the app's queue and waits for what its error listener gets. */
	private static VolleyError errorOf(String url) {
		// A single slot serves both listeners: whichever answer arrives first ends the wait. A
		// JSON answer instead of an error fails with its text as the message.
		final AtomicReference<Object> answer = new AtomicReference<Object>();
		NetworkManager.getInstance().addToRequestQueue(GSJsonObjectRequest.request(url, null,
				new Response.Listener<JSONObject>() {
					public void onResponse(JSONObject response) {
						answer.set(response);
					}
				}, new Response.ErrorListener() {
					public void onErrorResponse(VolleyError error) {
						answer.set(error);
					}
				}), "NetworkRulesTest");
		waitFor(url, new Callable<Boolean>() {
			public Boolean call() {
				return answer.get() != null;
			}
		});
		assertTrue(String.valueOf(answer.get()), answer.get() instanceof VolleyError);
		return (VolleyError) answer.get();
	}

	/** The toast and the tip view's text for an error; both must say the same. */
	private static String wording(VolleyError error) {
		// The toast is raised first, so getTextOfLatestToast below reads this error's toast.
		ToastUtils.showVolleyError(AppManager.getContext(), error);
		GSShowTipView tipView = new GSShowTipView(AppManager.getContext(), GSShowTipView.SHOW_LOADING);
		tipView.updateShowTip(error);
		assertEquals("点击重试", ((TextView) tipView.findViewById(R.id.loadEndBt)).getText().toString());
		String shown = ((TextView) tipView.findViewById(R.id.loadEndDes)).getText().toString();
		assertEquals(shown, ShadowToast.getTextOfLatestToast());
		return shown;
	}

	@Test
	public void mapsFailuresToErrorsAndWords() throws Exception {
		// With the server down, the queue yields NoConnectionError.
		server.setDown(true);
		VolleyError down = errorOf(SERVER + "get_hotwords.php");
		assertTrue(String.valueOf(down), down instanceof NoConnectionError);
		assertEquals("网络连接失败，请检查网络是否连接", wording(down));
		server.setDown(false);

		// An unknown path gets a 404, which the queue turns into a ServerError that keeps the
		// network response.
		VolleyError missing = errorOf(SERVER + "no_such_api.php");
		assertTrue(String.valueOf(missing), missing instanceof ServerError);
		assertEquals(404, missing.networkResponse.statusCode);
		assertEquals("网络请求失败", wording(missing));

		// A second server on a free loopback port (port 0) gives answers the main server does not:
		// a 401 for /auth, and a 200 with a charset that does not exist for every other path.
		HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		other.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				boolean auth = exchange.getRequestURI().getPath().equals("/auth");
				byte[] body = "{\"status\":1}".getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/json; charset=x-no-such-charset");
				exchange.sendResponseHeaders(auth ? 401 : 200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		other.start();
		try {
			String base = "http://127.0.0.1:" + other.getAddress().getPort();
			// A 401 maps to AuthFailureError, yet it shows the same wording as the 404.
			VolleyError refused = errorOf(base + "/auth");
			assertTrue(String.valueOf(refused), refused instanceof AuthFailureError);
			assertEquals("网络请求失败", wording(refused));
			// Unlike the non-JSON body that fold() turns into status -1, an unknown charset makes
			// the parse itself fail, and it reaches the error listener as a ParseError.
			VolleyError unreadable = errorOf(base + "/data");
			assertTrue(String.valueOf(unreadable), unreadable instanceof ParseError);
			assertEquals("解析数据失败", wording(unreadable));
		} finally {
			// The stop call is in finally, so a failed assertion still frees the port.
			other.stop(0);
		}
	}

	@Test
	public void cancelledTagIsNeverDelivered() throws Exception {
		// One request is tagged with its own URL and later cancelled; the other is tagged "kept"
		// and must still be delivered.
		final AtomicReference<Object> cancelled = new AtomicReference<Object>();
		final AtomicReference<Object> kept = new AtomicReference<Object>();
		String tag = SERVER + "get_hotwords.php";
		for (final AtomicReference<Object> slot : new AtomicReference[] { cancelled, kept }) {
			NetworkManager.getInstance().addToRequestQueue(GSJsonObjectRequest.request(
					slot == kept ? SERVER + "get_columnlist.php" : tag, null, new Response.Listener<JSONObject>() {
						public void onResponse(JSONObject response) {
							slot.set(response);
						}
					}, new Response.ErrorListener() {
						public void onErrorResponse(VolleyError error) {
							slot.set(error);
						}
					}), slot == kept ? "kept" : tag);
		}
		// both answers are most likely posted to the main looper by now, and the cancelled one must still be dropped
		Thread.sleep(1500);
		// The tag is passed as a new String with the same characters, so cancelling must match
		// tags by equals, not by identity.
		NetworkManager.getInstance().cancelPendingRequests(new String(tag));
		waitFor("the other tag's answer", new Callable<Boolean>() {
			public Boolean call() {
				return kept.get() != null;
			}
		});
		// After the kept answer arrives, a further pause and settle give a late delivery of the
		// cancelled request time to show up before asserting that it never did.
		Thread.sleep(500);
		settle();
		assertTrue(String.valueOf(kept.get()), kept.get() instanceof JSONObject);
		assertNull(cancelled.get());
		// The kept answer must be a real reply, not a folded failure carrying error_desc.
		assertFalse(((JSONObject) kept.get()).has("error_desc"));
	}

	@Test
	public void wifiOnlySettingLoadsNoUncachedImageOnSlowNetworks() throws Exception {
		// Robolectric's network is 2G, and by default images load only on wifi.
		assertEquals(NetworkManager.NETWORK_2G, NetworkManager.getInstance().getNetworkType());
		// For an uncached image, getStream returns null while the network is 2G and
		// loadImageOnlyInWifi is set, as it is by default.
		GSImageLoader loader = new GSImageLoader(AppManager.getContext());
		assertNull(loader.getStream("http://203.0.113.10/img/a101.png", null));
		// With the flag off, the same URL loads; read() >= 0 shows that the stream holds at least
		// one byte.
		AppManager.getContext().loadImageOnlyInWifi = false;
		java.io.InputStream stream = loader.getStream("http://203.0.113.10/img/a101.png", null);
		assertTrue(stream.read() >= 0);
		stream.close();
	}
}
