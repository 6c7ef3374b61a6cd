/*
 * Measures and formats storage sizes: getDirSize sums file lengths recursively, and getFileSize
 * shows a byte count in units of 1024.
 */
package com.pritetor.app.common;

import java.io.File;
import java.text.DecimalFormat;

/**
 * 文件工具
 */
public class FileUtils {

	/**
	 * Total size in bytes of a file, or of everything under a folder. A missing file gives 0.
	 */
	public static long getDirSize(File dir) {
		if (dir == null || !dir.exists()) {
			return 0;
		}
		if (dir.isFile()) {
			return dir.length();
		}
		long size = 0;
		// listFiles gives null when the folder cannot be read, and such a folder counts as 0.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				size += getDirSize(file);
			}
		}
		return size;
	}

	/**
	 * e.g. 512 gives "512B", 1536 gives "1.50KB", 3145728 gives "3.00MB".
	 */
	public static String getFileSize(long size) {
		DecimalFormat df = new DecimalFormat("0.00");
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024 * 1024) {
			// Sizes of a gigabyte and more still show in MB; for example, 2147483648 gives
			// "2048.00MB".
			return df.format(size / 1024.0) + "KB";
		} else {
			return df.format(size / (1024.0 * 1024.0)) + "MB";
		}
	}
}
