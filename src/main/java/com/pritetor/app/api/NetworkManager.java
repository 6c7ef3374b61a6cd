/*
 * Owns the single RequestQueue that every network call shares and reports what kind of connection
 * is active. getInstance ties the manager to AppManager.getContext(), so it needs
 * AppManager.onCreate to have set the instance. Callers add requests with a tag, and
 * cancelPendingRequests drops every pending request added under that tag. getNetworkType asks
 * ConnectivityManager on each call and caches nothing, so it always reflects the current
 * connection.
 */
package com.pritetor.app.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.pritetor.app.AppManager;
import com.pritetor.app.common.StringUtils;
import com.pritetor.app.volley.Request;
import com.pritetor.app.volley.RequestQueue;
import com.pritetor.app.volley.toolbox.BasicNetwork;
import com.pritetor.app.volley.toolbox.HurlStack;

/**
 * The app's one request queue. Requests run on background threads and their answers are delivered
 * on the main looper; requests are cancelled by the tag they were added with.
 */
public class NetworkManager {
	public static final String TAG = "NetworkManager";

	/** 网络类型 */
	private static final int NETWORK_NONE = 0;
	private static final int NETWORK_WIFI = 1;
	/**
	 * Package-private, unlike the other constants, so classes in this package can compare
	 * getNetworkType results with 2G and 3G.
	 */
	static final int NETWORK_2G = 2;
	static final int NETWORK_3G = 3;
	private static final int NETWORK_OTHER = 4;

	private static NetworkManager mInstance;

	private final AppManager mContext;
	private final RequestQueue mRequestQueue;

	private NetworkManager(AppManager context) {
		mContext = context;
		mRequestQueue = new RequestQueue(new BasicNetwork(new HurlStack()));
		// start launches the queue's dispatching; requests added to the queue run only after it.
		mRequestQueue.start();
	}

	/**
	 * The queue belongs to the application object: a new one (as each Robolectric test makes) gets
	 * a new queue, and the old queue's pending requests are dropped.
	 */
	public static synchronized NetworkManager getInstance() {
		AppManager context = AppManager.getContext();
		// The reference check catches a new application object even when the old manager still
		// exists.
		if (mInstance == null || mInstance.mContext != context) {
			if (mInstance != null) {
				mInstance.mRequestQueue.stop();
			}
			mInstance = new NetworkManager(context);
		}
		return mInstance;
	}

	/** Queues the request under the tag (TAG when empty); cancelPendingRequests(tag) cancels it. */
	public <T> void addToRequestQueue(Request<T> req, String tag) {
		// isEmpty treats a blank tag like null, so both "" and " " fall under TAG.
		req.setTag(StringUtils.isEmpty(tag) ? TAG : tag);
		mRequestQueue.add(req);
	}

	/**
	 * As addToRequestQueue(req, tag), marking whether the answer may be cached. The queue keeps no
	 * response cache, so every request reaches the server either way.
	 */
	public <T> void addToRequestQueue(Request<T> req, String tag, boolean shouldCache) {
		req.setShouldCache(shouldCache);
		addToRequestQueue(req, tag);
	}

	/** Cancels the pending requests added with this tag; their listeners are not called. */
	public void cancelPendingRequests(Object tag) {
		mRequestQueue.cancelAll(tag);
	}

	/**
	 * @return 0 no network, 1 wifi, 2 2G, 3 3G, 4 any other connection (4G and others)
	 */
	public int getNetworkType() {
		ConnectivityManager connectivityManager =
				(ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		// A network that exists but is still connecting counts as none.
		if (info == null || !info.isConnected()) {
			return NETWORK_NONE;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return NETWORK_WIFI;
		}
		// Any non-mobile type other than wifi, such as ethernet, is reported as 4.
		if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return NETWORK_OTHER;
		}
		// Example: an HSPA connection gives 3, while an LTE connection matches no case, falls to
		// default and gives 4.
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return NETWORK_2G;
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			return NETWORK_3G;
		default:
			return NETWORK_OTHER;
		}
	}
}
