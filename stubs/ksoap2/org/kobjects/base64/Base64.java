// A small working replacement of ksoap2's org.kobjects.base64 for this app, written from its callers
// (tool/xWcf.java, tool/FileUtil.java): only the members the app calls, on java.util.Base64.
package org.kobjects.base64;

public class Base64 {
	/** Standard base64 on one line, with padding. */
	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/** Standard base64; line breaks and other characters outside the alphabet are skipped. */
	public static byte[] decode(String s) {
		return java.util.Base64.getMimeDecoder().decode(s);
	}
}
