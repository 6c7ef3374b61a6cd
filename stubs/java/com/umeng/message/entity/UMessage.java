/*
 * Stand-in for Umeng's push message (an outside push service, not available here): the fields the
 * app reads, taken from the push's JSON: "title" and "text" at the top level and the strings of the
 * "extra" object.
 */
package com.umeng.message.entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UMessage {

	public String title;
	public String text;
	public Map<String, String> extra = new HashMap<String, String>();

	public UMessage(JSONObject json) throws JSONException {
		title = json.optString("title", null);
		text = json.optString("text", null);
		JSONObject extraJson = json.optJSONObject("extra");
		if (extraJson != null) {
			Iterator<?> keys = extraJson.keys();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				extra.put(key, extraJson.getString(key));
			}
		}
	}
}
