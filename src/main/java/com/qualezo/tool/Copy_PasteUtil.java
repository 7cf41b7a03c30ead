/*
 * Copies text to the system clipboard as a plain-text clip with no label, replacing what was
 * there.
 */
package com.qualezo.tool;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * 剪贴板
 */
public class Copy_PasteUtil {

	public static void setClipBoard(Context context, String text) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
	}
}
