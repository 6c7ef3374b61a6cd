/*
 * Text helpers that accept null: blank checks, lenient integer parsing, an email pattern, and
 * formatting of Unix-second stamps. The formatting uses the device's default time zone and locale.
 */
package com.pritetor.app.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * 字符串工具
 */
public class StringUtils {
	/**
	 * Needs a name, an @, and a domain with at least one dot-separated part after its first label,
	 * so a domain without a dot fails.
	 */
	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	/**
	 * null, "" and text of blanks only count as empty.
	 */
	public static boolean isEmpty(String input) {
		return input == null || input.trim().length() == 0;
	}

	/**
	 * null and anything that is not a whole number give 0.
	 */
	public static int toInt(String str) {
		if (str == null) {
			return 0;
		}
		try {
			// Trims first, so " 42 " gives 42. "4.5", "" and values beyond the int range throw
			// NumberFormatException and give 0.
			return Integer.parseInt(str.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static boolean isEmail(String email) {
		if (isEmpty(email)) {
			return false;
		}
		return EMAIL.matcher(email.trim()).matches();
	}

	/** Unix seconds to "yyyy-MM-dd HH:mm" */
	public static String stampToDateString(String stamp) {
		return format(stamp, "yyyy-MM-dd HH:mm");
	}

	/** Unix seconds to "MM-dd HH:mm" */
	public static String stampToMonthDayTimeString(String stamp) {
		return format(stamp, "MM-dd HH:mm");
	}

	/** Unix seconds to "yyyy-MM-dd" */
	public static String stampToYearMonthDayString(String stamp) {
		return format(stamp, "yyyy-MM-dd");
	}

	/**
	 * A missing or non-numeric stamp gives "".
	 */
	private static String format(String stamp, String pattern) {
		if (isEmpty(stamp)) {
			return "";
		}
		try {
			long seconds = Long.parseLong(stamp.trim());
			// Seconds are scaled to milliseconds, so "60" becomes 60000 ms. A new SimpleDateFormat
			// is made on each call because that class is not thread-safe.
			return new SimpleDateFormat(pattern).format(new Date(seconds * 1000L));
		} catch (NumberFormatException e) {
			return "";
		}
	}
}
