/*
 * Shows short toasts, either of the given text or of a fixed message chosen by the kind of
 * VolleyError. Subclasses are tested before their parents. Any other error, including null, gets
 * the generic load-failure text.
 */
package com.pritetor.app.common;

import android.content.Context;
import android.widget.Toast;

import com.pritetor.app.volley.AuthFailureError;
import com.pritetor.app.volley.NetworkError;
import com.pritetor.app.volley.NoConnectionError;
import com.pritetor.app.volley.ParseError;
import com.pritetor.app.volley.ServerError;
import com.pritetor.app.volley.TimeoutError;
import com.pritetor.app.volley.VolleyError;

/**
 * 提示工具
 */
public class ToastUtils {

	public static void show(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Same wording as GSShowTipView.updateShowTip(VolleyError). NoConnectionError is a
	 * NetworkError, so it is checked first.
	 */
	public static void showVolleyError(Context context, VolleyError error) {
		String text = "加载数据失败";
		if (error instanceof NoConnectionError) {
			text = "网络连接失败，请检查网络是否连接";
		} else if (error instanceof TimeoutError) {
			text = "网络请求超时";
		} else if (error instanceof ServerError) {
			// Server and authentication failures share the same request-failure wording as a plain
			// NetworkError.
			text = "网络请求失败";
		} else if (error instanceof AuthFailureError) {
			text = "网络请求失败";
		} else if (error instanceof ParseError) {
			text = "解析数据失败";
		} else if (error instanceof NetworkError) {
			text = "网络请求失败";
		}
		show(context, text);
	}
}
