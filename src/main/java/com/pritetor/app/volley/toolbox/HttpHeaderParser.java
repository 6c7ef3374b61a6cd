/*
 * Static helpers that a request's parser calls after the network step. parseCharset picks the
 * decoding charset. The two cache methods build a Cache.Entry from the body, ETag, headers and
 * Date, and differ only in how they set the freshness times. parseDateAsEpoch feeds both of them.
 */
package com.pritetor.app.volley.toolbox;

import com.pritetor.app.volley.Cache;
import com.pritetor.app.volley.NetworkResponse;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/** Reads charset and cache metadata from response headers. */
public class HttpHeaderParser {
	/** Charset of a text body whose Content-Type names none (HTTP/1.1). */
	private static final String DEFAULT_CONTENT_CHARSET = "ISO-8859-1";

	/** parseIgnoreCacheHeaders: the entry may be served as is for 3 minutes, and kept for 24 hours. */
	private static final long IGNORE_CACHE_SOFT_TTL = 3 * 60 * 1000;
	/**
	 * 86400000 ms, which still fits in an int before widening to long.
	 */
	private static final long IGNORE_CACHE_TTL = 24 * 60 * 60 * 1000;

	/** The charset parameter of the Content-Type header, or ISO-8859-1 when there is none. */
	public static String parseCharset(Map<String, String> headers) {
		// Exact key lookup; BasicNetwork builds the header map case-insensitively, so any casing
		// of the name matches there.
		String contentType = headers.get("Content-Type");
		if (contentType != null) {
			// Parameters follow the media type, hence the loop starts at index 1. Example:
			// application/json; charset="UTF-8" splits into the type and charset="UTF-8", which
			// gives UTF-8 once the quotes are removed.
			String[] params = contentType.split(";");
			for (int i = 1; i < params.length; i++) {
				String[] pair = params[i].trim().split("=", 2);
				if (pair.length == 2 && pair[0].trim().equalsIgnoreCase("charset")) {
					return pair[1].trim().replace("\"", "");
				}
			}
		}
		return DEFAULT_CONTENT_CHARSET;
	}

	/**
	 * A cache entry following the server's headers: Cache-Control max-age wins over Expires - Date;
	 * no-cache or no-store gives null; without either header the entry is already stale.
	 */
	public static Cache.Entry parseCacheHeaders(NetworkResponse response) {
		long now = System.currentTimeMillis();
		Map<String, String> headers = response.headers;
		long serverDate = parseDateAsEpoch(headers.get("Date"));
		long serverExpires = parseDateAsEpoch(headers.get("Expires"));
		String cacheControl = headers.get("Cache-Control");
		long expires = 0;
		if (cacheControl != null) {
			// Tokens are compared exactly after trimming, and the first no-cache or no-store
			// returns at once.
			for (String token : cacheControl.split(",")) {
				token = token.trim();
				if (token.equals("no-cache") || token.equals("no-store")) {
					return null;
				} else if (token.startsWith("max-age=")) {
					try {
						// Example: max-age=60 gives now plus 60000 ms.
						expires = now + Long.parseLong(token.substring(8)) * 1000;
					} catch (NumberFormatException e) {
						// An unreadable max-age leaves the entry already stale.
						expires = 0;
					}
				}
			}
		} else if (serverDate > 0 && serverExpires >= serverDate) {
			expires = now + (serverExpires - serverDate);
		}
		Cache.Entry entry = newEntry(response, serverDate);
		// Both times are equal, so the entry stops being fresh at the same moment it expires.
		entry.softTtl = expires;
		entry.ttl = expires;
		return entry;
	}

	/**
	 * A cache entry that disregards the server's cache headers: fresh for 3 minutes and kept for 24
	 * hours from now.
	 */
	public static Cache.Entry parseIgnoreCacheHeaders(NetworkResponse response) {
		long now = System.currentTimeMillis();
		Cache.Entry entry = newEntry(response, parseDateAsEpoch(response.headers.get("Date")));
		entry.softTtl = now + IGNORE_CACHE_SOFT_TTL;
		entry.ttl = now + IGNORE_CACHE_TTL;
		return entry;
	}

	/** An RFC 1123 date as epoch milliseconds, or 0 when absent or unreadable. */
	public static long parseDateAsEpoch(String dateStr) {
		if (dateStr == null) {
			return 0;
		}
		// A new formatter on every call, because SimpleDateFormat is not thread-safe and parsers
		// run on several dispatcher threads. Locale.US lets English day and month names parse on
		// any device.
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			return format.parse(dateStr).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	private static Cache.Entry newEntry(NetworkResponse response, long serverDate) {
		Cache.Entry entry = new Cache.Entry();
		entry.data = response.data;
		// Null when the response has no ETag header.
		entry.etag = response.headers.get("ETag");
		entry.serverDate = serverDate;
		entry.responseHeaders = response.headers;
		return entry;
	}
}
