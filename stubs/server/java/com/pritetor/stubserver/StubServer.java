/*
 * Replacement for the app's unavailable server (http://203.0.113.10/gsapp/*.php), used by the tests and the start
 * command. A small HTTP server on 127.0.0.1 that answers the app's proxy-form requests to its endpoints, keeping
 * its state in memory, seeded from stubserver/seed.json. It also serves placeholder PNGs
 * (/img/*), a few audio bytes (/media/*) and the portal pages (/3g/*.html). Nothing here contacts the fixed address.
 */
package com.pritetor.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class StubServer {
	private static final int TOP_COMMENTS = 3;

	private final HttpServer server;
	private final Map<String, JsonObject> articles = new LinkedHashMap<String, JsonObject>();
	private final Map<String, String> contents = new HashMap<String, String>();
	private final Map<String, JsonObject> users = new LinkedHashMap<String, JsonObject>();
	private final Map<String, List<String>> favourites = new HashMap<String, List<String>>();
	private final List<JsonObject> columns, topics, merchants, comments, messages, records;
	private final JsonArray hotwords;
	private final JsonObject scores;
	private int nextCommentId = 1;
	private volatile boolean down;
	private final Map<String, String> answersOnce = new java.util.concurrent.ConcurrentHashMap<String, String>();

	/** Starts a server with fresh state from the seed and points the JVM's HTTP proxy settings at it. */
	public static StubServer start() {
		try {
			StubServer stubServer = new StubServer();
			stubServer.server.start();
			HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + stubServer.getPort() + "/")
					.openConnection(Proxy.NO_PROXY);
			int code = connection.getResponseCode();
			connection.getInputStream().close();
			if (code != 200) {
				stubServer.server.stop(0);
				throw new IllegalStateException("stub server answered " + code);
			}
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(stubServer.getPort()));
			return stubServer;
		} catch (IOException e) {
			throw new IllegalStateException("stub server did not start", e);
		}
	}

	public void stop() {
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/**
	 * While down, every connection is closed without an answer, as by a server that is gone. Tests use this rather
	 * than stop(): when the proxy cannot be reached at all, the JDK falls back to connecting to the fixed address
	 * directly.
	 */
	public void setDown(boolean down) {
		this.down = down;
	}

	/** The next request to the endpoint (such as "find") gets this body instead of its answer, as from a faulty server. */
	public void answerOnce(String name, String body) {
		answersOnce.put(name, body);
	}

	private StubServer() throws IOException {
		InputStream in = StubServer.class.getResourceAsStream("/stubserver/seed.json");
		JsonObject seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		in.close();
		for (JsonObject article : sortedNewestFirst(list(seed.getAsJsonArray("articles")), "createtime")) {
			articles.put(str(article, "id"), article);
			contents.put(str(article, "id"), article.remove("content").getAsString());
		}
		for (JsonObject user : list(seed.getAsJsonArray("users"))) {
			users.put(str(user, "username"), user);
		}
		for (Map.Entry<String, JsonElement> entry : seed.getAsJsonObject("favourites").entrySet()) {
			List<String> ids = new ArrayList<String>();
			for (JsonElement id : entry.getValue().getAsJsonArray()) {
				ids.add(id.getAsString());
			}
			favourites.put(entry.getKey(), ids);
		}
		columns = list(seed.getAsJsonArray("columns"));
		topics = sortedNewestFirst(list(seed.getAsJsonArray("topics")), "createtime");
		merchants = list(seed.getAsJsonArray("merchants"));
		comments = sortedNewestFirst(list(seed.getAsJsonArray("comments")), "remarktime");
		messages = sortedNewestFirst(list(seed.getAsJsonArray("messages")), "optime");
		records = sortedNewestFirst(list(seed.getAsJsonArray("records")), "createtime");
		hotwords = seed.getAsJsonArray("hotwords");
		scores = seed.getAsJsonObject("scores");
		for (JsonObject comment : comments) {
			nextCommentId = Math.max(nextCommentId, Integer.parseInt(str(comment, "id")) + 1);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
	}

	/**
	 * Proxy-form requests ("GET http://host/path?query") give an absolute request URI, plain ones a path only; getPath()
	 * is the path in both cases, so routing goes by path.
	 */
	private void handle(HttpExchange exchange) throws IOException {
		try {
			if (down) {
				return;
			}
			URI uri = exchange.getRequestURI();
			String path = uri.getPath();
			if (path.startsWith("/gsapp/") && path.endsWith(".php")) {
				String name = path.substring("/gsapp/".length(), path.length() - ".php".length());
				String once = answersOnce.remove(name);
				if (once != null) {
					send(exchange, 200, "application/json; charset=utf-8", once.getBytes(StandardCharsets.UTF_8));
					return;
				}
				JsonObject answer = answer(name, query(uri.getRawQuery()));
				send(exchange, answer == null ? 404 : 200, "application/json; charset=utf-8",
						(answer == null ? error("没有这个接口") : answer).toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/img/")) {
				send(exchange, 200, "image/png", png(path.substring("/img/".length())));
			} else if (path.startsWith("/media/")) {
				send(exchange, 200, "audio/mpeg", audio());
			} else if (path.startsWith("/3g/") && path.endsWith(".html")) {
				String page = "<html><head><meta charset=\"utf-8\"><title>" + path + "</title></head><body><h1>"
						+ exchange.getRequestHeaders().getFirst("Host") + path + "</h1><p>这是门户网站的页面。</p></body></html>";
				send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/")) {
				send(exchange, 200, "text/plain; charset=utf-8", "stub server".getBytes(StandardCharsets.UTF_8));
			} else {
				send(exchange, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	/** One endpoint's answer, or null for an unknown endpoint. */
	private JsonObject answer(String name, Map<String, String> q) {
		String username = q.get("username");
		JsonObject user = username == null ? null : users.get(username);
		JsonObject answer = new JsonObject();
		switch (name) {
		case "index_push":
			// The screen shows toplist as one banner row of its list, so sum counts that row too.
			answer.add("toplist", listed(banners()));
			return paged(answer, "articlelist", homeFeed(), q, banners().isEmpty() ? 0 : 1);
		case "get_articlelist": {
			String columnid = q.get("columnid");
			if ("3".equals(q.get("type"))) {
				List<JsonObject> list = new ArrayList<JsonObject>();
				JsonObject topic = find(topics, "id", columnid);
				if (topic != null) {
					for (JsonElement id : topic.getAsJsonArray("articles")) {
						list.add(articles.get(id.getAsString()));
					}
				}
				return paged(answer, "articlelist", sortedNewestFirst(list, "createtime"), q, 0);
			}
			if ("-1".equals(columnid)) {
				// The home feed's later pages, with the same sum as index_push.
				return paged(answer, "articlelist", homeFeed(), q, banners().isEmpty() ? 0 : 1);
			}
			return paged(answer, "articlelist", filter(articles.values(), "columnid", columnid), q, 0);
		}
		case "get_columnlist":
			return paged(answer, "columnlist", "3".equals(q.get("type")) ? topics : columns, q, 0);
		case "get_hotwords": {
			JsonArray list = new JsonArray();
			for (JsonElement word : hotwords) {
				JsonObject item = new JsonObject();
				item.add("keyword", word);
				list.add(item);
			}
			answer.add("hotwordslist", list);
			return answer;
		}
		case "find": {
			String search = q.containsKey("search") ? q.get("search") : "";
			List<JsonObject> list = new ArrayList<JsonObject>();
			for (JsonObject article : articles.values()) {
				boolean found = "2".equals(q.get("type")) ? str(article, "auther").contains(search)
						: (str(article, "title") + str(article, "description") + contents.get(str(article, "id"))).contains(search);
				if (search.length() > 0 && found) {
					list.add(article);
				}
			}
			return paged(answer, "articlelist", list, q, 0);
		}
		case "get_article": {
			JsonObject article = articles.get(q.get("articleid"));
			if (article == null) {
				return error("文章不存在");
			}
			JsonObject copy = shown(article);
			copy.addProperty("content", contents.get(str(article, "id")));
			return copy;
		}
		case "market_merchantlist": {
			// Weighted merchants come first; the screen shows them as one header pager row, so sum counts plain
			// merchants plus that row.
			List<JsonObject> weighted = new ArrayList<JsonObject>(), plain = new ArrayList<JsonObject>();
			for (JsonObject merchant : merchants) {
				if (str(merchant, "type").equals(q.get("type"))) {
					(str(merchant, "weight").equals("0") ? plain : weighted).add(merchant);
				}
			}
			weighted.sort(Comparator.comparing((JsonObject merchant) -> Integer.parseInt(str(merchant, "weight"))).reversed());
			List<JsonObject> list = new ArrayList<JsonObject>(weighted);
			list.addAll(plain);
			return paged(answer, "merchantlist", list, q, weighted.isEmpty() ? 0 : 1 - weighted.size());
		}
		case "get_remarklist": {
			// sum counts the article's comments; the most praised ones are listed once, in toplist.
			List<JsonObject> all = new ArrayList<JsonObject>(), top = new ArrayList<JsonObject>();
			for (JsonObject comment : comments) {
				if (str(comment, "articleid").equals(q.get("articleid"))) {
					all.add(comment);
					if (!str(comment, "praise").equals("0")) {
						top.add(comment);
					}
				}
			}
			top.sort(Comparator.comparing((JsonObject comment) -> Integer.parseInt(str(comment, "praise"))).reversed());
			top = top.subList(0, Math.min(TOP_COMMENTS, top.size()));
			List<JsonObject> rest = new ArrayList<JsonObject>(all);
			rest.removeAll(top);
			answer.add("toplist", listed(page(q) == 1 ? top : Collections.<JsonObject>emptyList()));
			return paged(answer, "remarklist", rest, q, top.size());
		}
		case "my_remarklist":
			return paged(answer, "remarklist", filter(comments, "username", username), q, 0);
		case "get_collection": {
			List<JsonObject> list = new ArrayList<JsonObject>();
			if (favourites.containsKey(username)) {
				for (String id : favourites.get(username)) {
					list.add(articles.get(id));
				}
			}
			return paged(answer, "articlelist", list, q, 0);
		}
		case "message_center":
			// MessageListAdapter shows optime as it comes, so the messages carry a display time
			List<JsonObject> shownMessages = new ArrayList<JsonObject>();
			for (JsonObject message : filter(messages, "username", username)) {
				JsonObject copy = message.deepCopy();
				copy.addProperty("optime", DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault())
						.format(Instant.ofEpochSecond(Long.parseLong(str(message, "optime")))));
				shownMessages.add(copy);
			}
			return paged(answer, "messagelist", shownMessages, q, 0);
		case "merchant_recordlist":
			return paged(answer, "recordlist", filter(records, "username", username), q, 0);
		case "get_userinfo":
			return user == null ? error("用户不存在") : shown(user);
		case "login":
			if (user == null || !str(user, "password").equals(q.get("password"))) {
				return error("用户名或密码错误");
			}
			answer = shown(user);
			answer.addProperty("status", 1);
			return answer;
		case "register": {
			if (username == null || username.length() == 0 || q.get("password") == null) {
				return error("用户名和密码不能为空");
			}
			if (user != null) {
				return error("该用户名已被注册");
			}
			user = new JsonObject();
			user.addProperty("username", username);
			user.addProperty("password", q.get("password"));
			user.addProperty("nickname", q.containsKey("nickname") ? q.get("nickname") : username);
			user.addProperty("mobile", q.containsKey("mobile") ? q.get("mobile") : "");
			user.addProperty("address", q.containsKey("address") ? q.get("address") : "");
			user.addProperty("score", "0");
			users.put(username, user);
			answer = shown(user);
			answer.addProperty("status", 1);
			return answer;
		}
		case "forget_password":
			if (user == null) {
				return error("该邮箱尚未注册");
			}
			answer.addProperty("status", 1);
			answer.addProperty("message", "重置密码的邮件已发送到" + username);
			return answer;
		case "add_remark": {
			JsonObject article = articles.get(q.get("articleid"));
			if (user == null || article == null) {
				return error(user == null ? "请先登录" : "文章不存在");
			}
			if (q.get("content") == null || q.get("content").trim().length() == 0) {
				return error("评论内容不能为空");
			}
			JsonObject comment = new JsonObject();
			comment.addProperty("id", String.valueOf(nextCommentId++));
			comment.addProperty("articleid", str(article, "id"));
			comment.addProperty("title", str(article, "title"));
			comment.addProperty("content", q.get("content"));
			comment.addProperty("praise", "0");
			comment.addProperty("nickname", str(user, "nickname"));
			comment.addProperty("username", username);
			comment.addProperty("remarktime", now());
			comments.add(0, comment);
			answer.addProperty("status", 1);
			return answer;
		}
		case "praise": {
			JsonObject praised = q.containsKey("remarkid") ? find(comments, "id", q.get("remarkid")) : articles.get(q.get("articleid"));
			if (praised == null) {
				return error(q.containsKey("remarkid") ? "评论不存在" : "文章不存在");
			}
			praised.addProperty("praise", String.valueOf(Integer.parseInt(str(praised, "praise")) + 1));
			answer.addProperty("status", 1);
			answer.addProperty("praise", str(praised, "praise"));
			return answer;
		}
		case "collection": {
			String id = q.get("articleid");
			if (user == null || !articles.containsKey(id)) {
				return error(user == null ? "请先登录" : "文章不存在");
			}
			if (!favourites.containsKey(username)) {
				favourites.put(username, new ArrayList<String>());
			}
			List<String> ids = favourites.get(username);
			ids.remove(id);
			if ("1".equals(q.get("action"))) {
				ids.add(0, id);
			}
			answer.addProperty("status", 1);
			return answer;
		}
		case "record_score": {
			String operation = q.get("operation");
			if (user == null || operation == null || !scores.has(operation)) {
				return error(user == null ? "用户不存在" : "未知操作");
			}
			int points = scores.get(operation).getAsInt();
			user.addProperty("score", String.valueOf(Integer.parseInt(str(user, "score")) + points));
			messages.add(0, message(username, "system", operation, points, "", ""));
			answer.addProperty("status", 1);
			answer.addProperty("score", str(user, "score"));
			return answer;
		}
		case "exchange": {
			JsonObject merchant = find(merchants, "id", q.get("merchantid"));
			if (user == null || merchant == null) {
				return error(user == null ? "请先登录" : "商品不存在");
			}
			int remain = Integer.parseInt(str(merchant, "remaincount"));
			int price = Integer.parseInt(str(merchant, "score"));
			int score = Integer.parseInt(str(user, "score"));
			if (remain <= 0) {
				return error("暂无库存");
			}
			if (score < price) {
				return error("您的积分不够");
			}
			merchant.addProperty("remaincount", String.valueOf(remain - 1));
			user.addProperty("score", String.valueOf(score - price));
			JsonObject record = new JsonObject();
			record.addProperty("username", username);
			record.addProperty("merchantid", str(merchant, "id"));
			record.addProperty("name", str(merchant, "name"));
			record.addProperty("score", String.valueOf(price));
			record.addProperty("imageurl", str(merchant, "imageurl"));
			record.addProperty("createtime", now());
			records.add(0, record);
			messages.add(0, message(username, "buy", str(merchant, "name"), price, "0", str(merchant, "id")));
			answer.addProperty("status", 1);
			answer.addProperty("score", str(user, "score"));
			answer.addProperty("remaincount", str(merchant, "remaincount"));
			return answer;
		}
		default:
			return null;
		}
	}

	/** The home feed's banner articles (those with thumb2), newest first. */
	private List<JsonObject> banners() {
		List<JsonObject> top = new ArrayList<JsonObject>();
		for (JsonObject article : articles.values()) {
			if (article.has("thumb2")) {
				top.add(article);
			}
		}
		return top;
	}

	/** The home feed: its articles and topics, newest first. */
	private List<JsonObject> homeFeed() {
		List<JsonObject> feed = new ArrayList<JsonObject>();
		for (JsonObject article : articles.values()) {
			if (article.has("home")) {
				feed.add(article);
			}
		}
		for (JsonObject topic : topics) {
			if (topic.has("home")) {
				feed.add(topic);
			}
		}
		return sortedNewestFirst(feed, "createtime");
	}

	/**
	 * Puts page num (1-based) of page_no items under key, and sum: the total plus extraRows (the screens count a header
	 * pager as one row of their list).
	 */
	private static JsonObject paged(JsonObject answer, String key, List<JsonObject> list, Map<String, String> q, int extraRows) {
		int size = toInt(q.get("page_no"), 15);
		if (size <= 0) {
			size = 15;
		}
		int from = Math.min(list.size(), (page(q) - 1) * size);
		answer.addProperty("sum", list.size() + extraRows);
		answer.add(key, listed(list.subList(from, Math.min(list.size(), from + size))));
		return answer;
	}

	private static int page(Map<String, String> q) {
		return Math.max(1, toInt(q.get("num"), 1));
	}

	private static JsonArray listed(List<JsonObject> list) {
		JsonArray array = new JsonArray();
		for (JsonObject item : list) {
			array.add(shown(item));
		}
		return array;
	}

	/** A copy without the server's own keys (feed and topic membership, column, password). */
	private static JsonObject shown(JsonObject item) {
		JsonObject copy = item.deepCopy();
		for (String key : new String[] { "home", "articles", "columnid", "password" }) {
			copy.remove(key);
		}
		return copy;
	}

	private static JsonObject message(String username, String type, String operation, int score, String status, String merchantid) {
		JsonObject message = new JsonObject();
		message.addProperty("username", username);
		message.addProperty("type", type);
		message.addProperty("operation", operation);
		message.addProperty("score", String.valueOf(score));
		message.addProperty("status", status);
		message.addProperty("merchantid", merchantid);
		message.addProperty("optime", now());
		return message;
	}

	private static JsonObject error(String description) {
		JsonObject answer = new JsonObject();
		answer.addProperty("status", 0);
		answer.addProperty("error_desc", description);
		return answer;
	}

	private static List<JsonObject> filter(Collection<JsonObject> list, String key, String value) {
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonObject item : list) {
			if (str(item, key).equals(value)) {
				found.add(item);
			}
		}
		return found;
	}

	private static JsonObject find(List<JsonObject> list, String key, String value) {
		List<JsonObject> found = filter(list, key, value);
		return found.isEmpty() ? null : found.get(0);
	}

	private static List<JsonObject> list(JsonArray array) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonElement element : array) {
			list.add(element.getAsJsonObject());
		}
		return list;
	}

	private static List<JsonObject> sortedNewestFirst(List<JsonObject> list, String timeKey) {
		List<JsonObject> sorted = new ArrayList<JsonObject>(list);
		sorted.sort(Comparator.comparing((JsonObject item) -> Long.parseLong(str(item, timeKey))).reversed());
		return sorted;
	}

	private static String str(JsonObject object, String key) {
		return object.has(key) ? object.get(key).getAsString() : "";
	}

	private static int toInt(String value, int fallback) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private static String now() {
		// Instant rather than System.currentTimeMillis(), which Robolectric may replace with its fake clock.
		return String.valueOf(Instant.now().getEpochSecond());
	}

	private static Map<String, String> query(String rawQuery) throws UnsupportedEncodingException {
		Map<String, String> q = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					q.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
				}
			}
		}
		return q;
	}

	private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** A solid-colour PNG whose colour comes from the name; banners are wide. */
	private static byte[] png(String name) throws IOException {
		int width = name.startsWith("banner") ? 480 : 160;
		int height = name.startsWith("banner") ? 240 : 120;
		int hash = name.hashCode();
		byte[] rgb = { (byte) (64 + (hash & 0x7f)), (byte) (64 + ((hash >> 8) & 0x7f)), (byte) (64 + ((hash >> 16) & 0x7f)) };
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		DeflaterOutputStream deflater = new DeflaterOutputStream(pixels);
		for (int y = 0; y < height; y++) {
			deflater.write(0);
			for (int x = 0; x < width; x++) {
				deflater.write(rgb);
			}
		}
		deflater.close();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(png);
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		new DataOutputStream(header).writeInt(width);
		new DataOutputStream(header).writeInt(height);
		header.write(new byte[] { 8, 2, 0, 0, 0 });
		chunk(out, "IHDR", header.toByteArray());
		chunk(out, "IDAT", pixels.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		out.writeInt(data.length);
		out.write(typeBytes);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}

	/** A few silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz). */
	private static byte[] audio() {
		byte[] bytes = new byte[417 * 20];
		for (int frame = 0; frame < 20; frame++) {
			bytes[frame * 417] = (byte) 0xFF;
			bytes[frame * 417 + 1] = (byte) 0xFB;
			bytes[frame * 417 + 2] = (byte) 0x90;
			bytes[frame * 417 + 3] = (byte) 0x64;
		}
		return bytes;
	}
}
