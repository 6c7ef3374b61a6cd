/*
 * Abstract base class whose parseJsonObject hook does nothing unless a subclass overrides it.
 */
package com.pritetor.app.bean;

import org.json.JSONObject;

public abstract class Base {

	public void parseJsonObject(JSONObject jsonObject) {
	}
	
}
