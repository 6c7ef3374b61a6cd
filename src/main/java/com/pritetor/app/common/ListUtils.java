/*
 * Returns a list's size, treating null as an empty list of size 0.
 */
package com.pritetor.app.common;

import java.util.List;

/**
 * 列表工具
 */
public class ListUtils {

	public static int getSize(List<?> list) {
		return list == null ? 0 : list.size();
	}
}
