/*
 * Detail-free VolleyError subtype; GSShowTipView maps it to a timeout message.
 */
package com.pritetor.app.volley;

@SuppressWarnings("serial")
public class TimeoutError extends VolleyError {
	public TimeoutError() {
		super();
	}
}
