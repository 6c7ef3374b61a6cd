/*
 * Holds the app-wide state and requests, reachable through getContext once onCreate has run: the
 * screen width, the next notification id, the image setting, the shared MusicPlayer, the logged-in
 * user and the column list. onCreate reads settings, sets up the image loader, fills the columns
 * from the database and then asks the server for them, and restores the stored login, whose answer
 * may later replace or clear user. Every request goes through NetworkManager under REQUEST_TAG.
 * Each one mirrors its effect in an ORMLite table (User, Column, Praise, Fav, Record), either
 * before sending or when the answer arrives.
 */
package com.pritetor.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.ImageView;

import com.pritetor.app.api.GSImageLoader;
import com.pritetor.app.api.GSJsonObjectRequest;
import com.pritetor.app.api.NetworkManager;
import com.pritetor.app.bean.Column;
import com.pritetor.app.bean.FavMedia;
import com.pritetor.app.bean.Praise;
import com.pritetor.app.bean.RecordData;
import com.pritetor.app.bean.User;
import com.pritetor.app.common.Logger;
import com.pritetor.app.common.MusicPlayer;
import com.pritetor.app.common.StringUtils;
import com.pritetor.app.common.ToastUtils;
import com.pritetor.app.database.SQLiteHelperOrm;
import com.pritetor.app.volley.Response;
import com.pritetor.app.volley.VolleyError;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用全局对象：登录用户、栏目、设置，以及点赞、收藏、离线、积分等公共请求
 */
public class AppManager extends Application {
	/**
	 * Tag of the app-wide requests below. Screens cancel their own requests by url on leaving
	 * (TopicListFragment cancels get_columnlist.php, NewsDetailActivity get_article.php), so these
	 * carry another tag and are never cancelled.
	 */
	private static final String REQUEST_TAG = "AppManager";
	/**
	 * Set at the start of onCreate, so getContext returns null until then.
	 */
	private static AppManager instance;
	/** Listeners of the requests whose answer nothing waits for: a failure is only logged. */
	private static final Response.Listener<JSONObject> ignoreAnswer = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
		}
	};
	private static final Response.ErrorListener logError = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			Logger.i("request failed: " + error);
		}
	};
	/**
	 * One static flag, not a count of screens: the last call to activityResumed or activityPaused
	 * decides its value.
	 */
	private static boolean activityVisible;

	/** 屏幕宽度 */
	public int widthPixels;
	/** 启动后要打开的页面，null 表示没有 */
	public String gotoWelcomeLink;
	/** 下一条通知的 id，比 pritetor_setting_msg_id 里存的大一 */
	public int msg_id;
	/** 2G/3G 下不下载图片 */
	public boolean loadImageOnlyInWifi;
	public MusicPlayer musicPlayer;

	/** 当前登录用户，未登录为 null */
	public User user;

	/** 栏目设置，show_column_order 存显示的栏目 "cid-cid-" */
	public SharedPreferences columnSharedPreferences;
	/** 显示的栏目 cid，按顺序 */
	public ArrayList<String> showColumnOrderList = new ArrayList<String>();
	/** 所有栏目 */
	public Map<String, Column> columnMap = new LinkedHashMap<String, Column>();

	/**
	 * Returns the object that onCreate stored, or null before onCreate has run.
	 */
	public static AppManager getContext() {
		return instance;
	}

	public static boolean isActivityVisible() {
		return activityVisible;
	}

	public static void activityResumed() {
		activityVisible = true;
	}

	public static void activityPaused() {
		activityVisible = false;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first because NetworkManager.getInstance reads getContext(). Code reached later in
		// onCreate (requestColumnList, login) therefore finds this object rather than null.
		instance = this;
		widthPixels = getResources().getDisplayMetrics().widthPixels;

		SharedPreferences setSharedPreferences = getSharedPreferences("pritetor_setting", Context.MODE_PRIVATE);
		// With nothing stored, the default 0 makes the first id 1.
		msg_id = setSharedPreferences.getInt("pritetor_setting_msg_id", 0) + 1;
		// "1" means images also load on 2G/3G
		loadImageOnlyInWifi = !"1".equals(setSharedPreferences.getString("pritetor_setting_3g_image", "0"));
		musicPlayer = new MusicPlayer();

		// ImageLoader is a process-wide singleton, so init must run here before any displayImage
		// call uses it.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.imageDownloader(new GSImageLoader(this)).build();
		ImageLoader.getInstance().init(config);

		columnSharedPreferences = getSharedPreferences("pritetor_column", Context.MODE_PRIVATE);
		// Screens get the stored columns at once. The request then updates columnMap and sends
		// columnloadend when the server answers.
		loadLocalColumns();
		requestColumnList();

		// restoreLogin reads the User row before it sends its request. If a login is stored and
		// its row exists, isLogin is already true when onCreate returns.
		restoreLogin();
	}

	/**
	 * Never returns null: if the own package is not found, a new PackageInfo comes back with
	 * default fields (versionName null, versionCode 0).
	 */
	public PackageInfo getPackageInfo() {
		PackageInfo info = null;
		try {
			info = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (info == null) {
			info = new PackageInfo();
		}
		return info;
	}

	/**
	 * A random id made on first use and kept in pritetor_setting/pritetor_setting_app_id.
	 */
	public String getAppId() {
		SharedPreferences setSharedPreferences = getSharedPreferences("pritetor_setting", Context.MODE_PRIVATE);
		String appId = setSharedPreferences.getString("pritetor_setting_app_id", null);
		// isEmpty also treats a blank stored id as missing and replaces it. commit writes
		// synchronously, so the new id is on disk before it is returned.
		if (StringUtils.isEmpty(appId)) {
			appId = UUID.randomUUID().toString();
			setSharedPreferences.edit().putString("pritetor_setting_app_id", appId).commit();
		}
		return appId;
	}

	/**
	 * Each call asks OpenHelperManager for the helper, which hands out one shared instance.
	 */
	private SQLiteHelperOrm getHelper() {
		return OpenHelperManager.getHelper(this, SQLiteHelperOrm.class);
	}

	/* ---------------- 栏目 ---------------- */

	/**
	 * Fills columnMap from the Column table (table order) and showColumnOrderList from
	 * show_column_order. With no saved order every column shows.
	 */
	private void loadLocalColumns() {
		// A new map replaces the field, so a reference taken earlier keeps the old contents. On a
		// SQLException the map stays empty or partly filled, and the show list built from it is
		// cut to match.
		columnMap = new LinkedHashMap<String, Column>();
		try {
			List<Column> columns = getHelper().getColumnDao().queryForAll();
			for (Column column : columns) {
				columnMap.put(column.cid, column);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Must run after columnMap is filled, because the saved order is filtered against its
		// keys.
		updateShowColumnOrder();
	}

	/**
	 * Parses "cid-cid-", keeping only cids that are in columnMap, and sets each column's isShow
	 * from the result.
	 */
	private void updateShowColumnOrder() {
		String order = columnSharedPreferences.getString("show_column_order", null);
		ArrayList<String> orderList = new ArrayList<String>();
		// Only a missing key means that every column shows. A saved empty string splits to a
		// single empty piece, which is dropped, so no column shows.
		if (order == null) {
			orderList.addAll(columnMap.keySet());
		} else {
			// Example: saved "3-1-9-1-" with columns 1, 2 and 3 gives [3, 1]. The trailing empty
			// piece, the unknown 9 and the second 1 are dropped, and column 2 gets isShow false.
			for (String cid : order.split("-")) {
				if (cid.length() > 0 && columnMap.containsKey(cid) && !orderList.contains(cid)) {
					orderList.add(cid);
				}
			}
		}
		for (Column column : columnMap.values()) {
			column.isShow = orderList.contains(column.cid);
		}
		// The list is replaced rather than changed in place, so a reference taken earlier still
		// holds the previous order.
		showColumnOrderList = orderList;
	}

	/**
	 * Asks the server for the columns, saves the new ones (an existing row keeps its isShow) and
	 * then sends "com.pritetor.app.columnloadend". Nothing is sent when the request fails.
	 */
	private void requestColumnList() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("type", "1");
		map.put("num", "1");
		map.put("page_no", "100");
		GSJsonObjectRequest request = GSJsonObjectRequest.request("http://203.0.113.10/gsapp/get_columnlist.php", map,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// Returning here also skips updateShowColumnOrder and the broadcast, so an
						// answer without columnlist sends no columnloadend.
						if (!response.has("columnlist")) {
							return;
						}
						try {
							JSONArray columnlist = response.getJSONArray("columnlist");
							// a new column shows only while no order was saved
							boolean noOrder = columnSharedPreferences.getString("show_column_order", null) == null;
							Dao<Column, String> dao = getHelper().getColumnDao();
							for (int i = 0; i < columnlist.length(); i++) {
								Column column = new Column(columnlist.getJSONObject(i));
								// An entry without a cid cannot be keyed in columnMap or in the
								// table, so it is skipped.
								if (column.cid == null) {
									continue;
								}
								Column old = columnMap.get(column.cid);
								// For a known column only cname is copied onto the existing
								// object, which keeps isShow and its other fields. That same
								// object is written to the table and stays in columnMap.
								if (old != null) {
									old.cname = column.cname;
									dao.update(old);
								} else {
									column.isShow = noOrder;
									dao.create(column);
									columnMap.put(column.cid, column);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (SQLException e) {
							e.printStackTrace();
						}
						// Runs even after a JSON or database error stopped the loop part-way;
						// columns handled before the error are kept. It recomputes isShow in
						// memory for every column from the saved order, so with no saved order
						// every column shows, new ones included.
						updateShowColumnOrder();
						sendBroadcast(new Intent("com.pritetor.app.columnloadend"));
					}
				}, logError);
		NetworkManager.getInstance().addToRequestQueue(request, REQUEST_TAG);
	}

	/* ---------------- 用户 ---------------- */

	public boolean isLogin() {
		return user != null;
	}

	public String getUserName() {
		return user == null ? null : user.username;
	}

	/**
	 * The stored login (pritetor/pritetor_user, pritetor_password, as RegisterActivity writes
	 * it): the User row is taken at once, then the server is asked again. Its answer refreshes
	 * the user; a refusal logs out.
	 */
	private void restoreLogin() {
		// Both the name and the password must be non-blank, otherwise nothing happens and user
		// stays null.
		SharedPreferences sharedPreferences = getSharedPreferences("pritetor", Context.MODE_PRIVATE);
		final String name = sharedPreferences.getString("pritetor_user", null);
		String pwd = sharedPreferences.getString("pritetor_password", null);
		if (StringUtils.isEmpty(name) || StringUtils.isEmpty(pwd)) {
			return;
		}
		try {
			// queryForId gives null when no row exists for the name. In that case user stays null
			// until the server answers.
			user = getHelper().getUserDao().queryForId(name);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("username", name);
		map.put("password", pwd);
		// On a network failure only logError runs, so a user read from the table stays logged in
		// without confirmation from the server.
		login(map, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// Someone logged out or in meanwhile: that login stands.
				if (!name.equals(getSharedPreferences("pritetor", Context.MODE_PRIVATE).getString("pritetor_user", null))) {
					return;
				}
				if (response.has("error_desc")) {
					// status 0: the server refuses the stored password
					if (response.optInt("status", -1) == 0) {
						logout();
					}
					return;
				}
				// Updating the object already in user keeps it the same instance, so code holding
				// a reference sees the new fields. A new User is built only when no row was
				// stored.
				User loginUser = user;
				if (loginUser == null) {
					loginUser = new User(response);
				} else {
					loginUser.updateUser(response);
				}
				try {
					// loginWithUser sets user and writes the row, so the next start finds the
					// refreshed fields in the table.
					loginWithUser(loginUser);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}, logError);
	}

	/**
	 * login.php with username and password. The answer goes to listener as it is: the user's
	 * fields, or error_desc.
	 */
	public void login(HashMap<String, String> map, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		GSJsonObjectRequest request = GSJsonObjectRequest.request("http://203.0.113.10/gsapp/login.php", map, listener, errorListener);
		NetworkManager.getInstance().addToRequestQueue(request, REQUEST_TAG);
	}

	/**
	 * register.php. A refusal (error_desc) is toasted and listener gets null.
	 */
	public void register(HashMap<String, String> map, final Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		GSJsonObjectRequest request = GSJsonObjectRequest.request("http://203.0.113.10/gsapp/register.php", map,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// A refusal reaches listener as null, which lets the caller tell it from
						// success; that listener must accept null.
						if (response.has("error_desc")) {
							ToastUtils.show(AppManager.this, response.optString("error_desc"));
							listener.onResponse(null);
						} else {
							listener.onResponse(response);
						}
					}
				}, errorListener);
		NetworkManager.getInstance().addToRequestQueue(request, REQUEST_TAG);
	}

	/**
	 * Makes user the logged-in user and stores it in the User table.
	 */
	public void loginWithUser(User user) throws SQLException {
		// The assignment comes before the write, so if createOrUpdate throws, the user is logged
		// in for this run but not stored.
		this.user = user;
		getHelper().getUserDao().createOrUpdate(user);
	}

	/**
	 * Forgets the user and the stored login.
	 */
	public void logout() {
		// Only the in-memory user and the stored credentials are cleared; the User row stays in
		// the table. restoreLogin's listener compares against pritetor_user, so a logout during
		// its request makes that answer be ignored.
		user = null;
		SharedPreferences sharedPreferences = getSharedPreferences("pritetor", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.remove("pritetor_user");
		editor.remove("pritetor_password");
		editor.commit();
	}

	/**
	 * forget_password.php; toasts the server's message or its error_desc.
	 */
	public void forgetPassword(HashMap<String, String> map) {
		GSJsonObjectRequest request = GSJsonObjectRequest.request("http://203.0.113.10/gsapp/forget_password.php", map,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						if (response.has("error_desc")) {
							ToastUtils.show(AppManager.this, response.optString("error_desc"));
						} else {
							// An answer without message still counts as success, and the fixed
							// text is shown.
							ToastUtils.show(AppManager.this, response.optString("message", "新密码已发送到您的邮箱"));
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtils.showVolleyError(AppManager.this, error);
					}
				});
		NetworkManager.getInstance().addToRequestQueue(request, REQUEST_TAG);
	}

	/**
	 * record_score.php for the logged-in user; the answer's score becomes user.score.
	 */
	public void recordPritetorScore(String operation) {
		if (!isLogin()) {
			return;
		}
		// The name is taken now. An answer that arrives after a logout, or after a login by
		// someone else, therefore leaves that other user's score alone.
		final String username = getUserName();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("username", username);
		map.put("operation", operation);
		GSJsonObjectRequest request = GSJsonObjectRequest.request("http://203.0.113.10/gsapp/record_score.php", map,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// A refusal, or an answer without score, leaves the local score unchanged.
						if (response.has("error_desc") || !response.has("score")) {
							return;
						}
						if (user != null && username.equals(user.username)) {
							user.score = response.optString("score");
							saveUser();
						}
					}
				}, logError);
		NetworkManager.getInstance().addToRequestQueue(request, REQUEST_TAG);
	}

	/**
	 * Writes the current user so that the next start's restoreLogin reads the changed score from
	 * the table.
	 */
	private void saveUser() {
		try {
			getHelper().getUserDao().createOrUpdate(user);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/* ---------------- 点赞 收藏 离线 兑换 ---------------- */

	/**
	 * praise.php with {articleid, username, type}; the article is marked praised at once
	 * (Praise row, saveType 0).
	 */
	public void praiseArticle(HashMap<String, String> map) {
		// The local mark is written before sending, and sendPraise only logs failures, so the mark
		// stays even when praise.php fails.
		savePraise(map.get("articleid"), 0);
		sendPraise(map);
	}

	/**
	 * praise.php with {remarkid, type, username}; the comment is marked praised at once
	 * (Praise row, saveType 1).
	 */
	public void praiseComment(HashMap<String, String> map) {
		// Same flow as praiseArticle, with the comment's remarkid as the key.
		savePraise(map.get("remarkid"), 1);
		sendPraise(map);
	}

	private void savePraise(String id, int saveType) {
		try {
			getHelper().getPraiseDao().createOrUpdate(new Praise(id, saveType));
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private void sendPraise(HashMap<String, String> map) {
		GSJsonObjectRequest request = GSJsonObjectRequest.request("http://203.0.113.10/gsapp/praise.php", map,
				ignoreAnswer, logError);
		NetworkManager.getInstance().addToRequestQueue(request, REQUEST_TAG);
	}

	/**
	 * collection.php with {username, articleid, type, action}. The local Fav table follows at
	 * once: action 1 adds the row, 0 removes it.
	 */
	public void favMedia(String id, int type, int action) {
		try {
			Dao<FavMedia, String> dao = getHelper().getFavDao();
			// Any action other than 1 deletes the row, so 0 and every other value remove it. The
			// row is deleted by the article id alone.
			if (action == 1) {
				dao.createOrUpdate(new FavMedia(id, type, getUserName(), new Date()));
			} else {
				dao.deleteById(id);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("username", getUserName());
		map.put("articleid", id);
		map.put("type", String.valueOf(type));
		map.put("action", String.valueOf(action));
		GSJsonObjectRequest request = GSJsonObjectRequest.request("http://203.0.113.10/gsapp/collection.php", map,
				ignoreAnswer, logError);
		NetworkManager.getInstance().addToRequestQueue(request, REQUEST_TAG);
	}

	/**
	 * get_article.php, then the article is stored as a RecordData with saveType 1 and "离线成功"
	 * is toasted.
	 */
	public void offlineMedia(String articleid) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("articleid", articleid);
		GSJsonObjectRequest request = GSJsonObjectRequest.request("http://203.0.113.10/gsapp/get_article.php", map,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						if (response.has("error_desc")) {
							ToastUtils.show(AppManager.this, response.optString("error_desc"));
							return;
						}
						// Storing and the success toast share one try, so a database error shows
						// "离线失败" instead of "离线成功".
						try {
							getHelper().getRecordDao().createOrUpdate(new RecordData(response, new Date(), 1));
							ToastUtils.show(AppManager.this, "离线成功");
						} catch (SQLException e) {
							e.printStackTrace();
							ToastUtils.show(AppManager.this, "离线失败");
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtils.showVolleyError(AppManager.this, error);
					}
				});
		NetworkManager.getInstance().addToRequestQueue(request, REQUEST_TAG);
	}

	/**
	 * exchange.php with {username, merchantid, score, realname, address, phone}, and email when
	 * given. On success user.score becomes the answer's score (or drops by exchangeScore) and listener gets the answer; a
	 * refusal (error_desc) is toasted and listener is not called.
	 */
	public void exchangeMerchant(final String exchangeScore, String merchantId, String realName, String address,
			String phone, String email, final Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		// Checked again when the answer arrives, so the score of a user who logged in meanwhile is
		// not changed.
		final String username = getUserName();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("username", username);
		map.put("merchantid", merchantId);
		map.put("score", exchangeScore);
		map.put("realname", realName);
		map.put("address", address);
		map.put("phone", phone);
		// A blank email is left out of the request rather than sent empty.
		if (!StringUtils.isEmpty(email)) {
			map.put("email", email);
		}
		GSJsonObjectRequest request = GSJsonObjectRequest.request("http://203.0.113.10/gsapp/exchange.php", map,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						if (response.has("error_desc")) {
							ToastUtils.show(AppManager.this, response.optString("error_desc"));
							return;
						}
						if (user != null && user.username.equals(username)) {
							if (response.has("score")) {
								user.score = response.optString("score");
							} else {
								// Example: user.score "120" and exchangeScore "30" give "90".
								// toInt turns a non-numeric value into 0, so "abc" minus "30"
								// gives "-30".
								user.score = String.valueOf(StringUtils.toInt(user.score) - StringUtils.toInt(exchangeScore));
							}
							saveUser();
						}
						// Called after any answer without error_desc, even when the local user was
						// not updated.
						listener.onResponse(response);
					}
				}, errorListener);
		NetworkManager.getInstance().addToRequestQueue(request, REQUEST_TAG);
	}

	/* ---------------- 图片 ---------------- */

	/**
	 * Loads url into view through Universal Image Loader (GSImageLoader is its downloader, so the
	 * 2G/3G setting applies). cache: keep it in memory and on disk.
	 */
	public void displayImage(String url, ImageView view, boolean cache) {
		// One flag drives both caches. With false, every display fetches the image through the
		// downloader again.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(cache).cacheOnDisk(cache).build();
		ImageLoader.getInstance().displayImage(url, view, options);
	}
}
