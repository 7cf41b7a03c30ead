/*
 * Builds storage paths under external storage and creates folders as needed.
 */
package com.qualezo.tool;

import java.io.File;

import android.content.Context;
import android.os.Environment;

/**
 * 手机存储路径
 */
public class FilePath {

	/** 外部存储根目录下的目录，不存在时创建 */
	public static String getFilePath(String dir) {
		File folder = new File(Environment.getExternalStorageDirectory(), dir);
		// The result of mkdirs is ignored, so an existing folder is fine.
		folder.mkdirs();
		return folder.getPath() + File.separator;
	}

	/** 设置的存储目录（未设置时为默认目录）下的路径，以分隔符结尾的创建为目录 */
	public static String getPath(Context context, String name) {
		String base = Utility.ReadPreference(context, "Path");
		// With no saved folder, paths go under MCRM at the external storage root.
		if (base.equals(""))
			base = getFilePath(File.separator + "MCRM" + File.separator);
		String path = base + name;
		// A name ending in the separator is created as a folder; any other name is returned
		// without touching the disk.
		if (name.endsWith(File.separator))
			new File(path).mkdirs();
		return path;
	}
}
