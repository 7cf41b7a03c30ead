/*
 * Reads one fixed-size block from a file at a given byte offset.
 */
package com.qualezo.tool;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 按块读取文件
 */
public class FileAccessI {

	private final int bufferSize;

	public FileAccessI(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	/** 从start处读取一块 */
	public Detail getContent(String fileAndPath, long start) {
		Detail d = new Detail();
		d.bytes = new byte[bufferSize];
		// The file is reopened for each block and closed by try-with-resources.
		try (RandomAccessFile file = new RandomAccessFile(fileAndPath, "r")) {
			file.seek(start);
			file.readFully(d.bytes);
		} catch (IOException e) {
			LogUtil.e("FileAccessI", e.toString());
		}
		return d;
	}

	public static class Detail {
		public byte[] bytes;
	}
}
