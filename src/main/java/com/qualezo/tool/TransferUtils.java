/*
 * Formats a byte count with B, KB, MB or GB.
 */
package com.qualezo.tool;

import java.text.DecimalFormat;

/**
 * 文件传输
 */
public class TransferUtils {

	/** 字节数加单位，如 3KB、1.5MB */
	public static String getAppropriateByteWithSuffix(long bytes) {
		String[] units = { "B", "KB", "MB", "GB" };
		double size = bytes;
		int i = 0;
		// 1536 gives "1.5KB" and 3072 gives "3KB"; GB is the largest unit.
		while (size >= 1024 && i < units.length - 1) {
			size /= 1024;
			i++;
		}
		return new DecimalFormat("#.#").format(size) + units[i];
	}
}
