/*
 * Formats a millisecond time with a new SimpleDateFormat in the device's default time zone and
 * locale. Unlike the StringUtils stamp helpers, which take seconds, it expects milliseconds.
 */
package com.pritetor.app.common;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间工具
 */
public class TimeUtils {

	/**
	 * Milliseconds to "yyyy-MM-dd HH:mm:ss", e.g. for the "最后更新时间" label.
	 */
	public static String getTime(long timeInMillis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timeInMillis));
	}
}
