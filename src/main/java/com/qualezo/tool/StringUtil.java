/*
 * Returns the part of a jid before @.
 */
package com.qualezo.tool;

/**
 * 字符串工具
 */
public class StringUtil {

	/** jid 中 @ 之前的用户名 */
	public static String getUserNameByJid(String jid) {
		int at = jid.indexOf('@');
		// "user1@server" gives "user1"; a string without @ comes back unchanged.
		return at < 0 ? jid : jid.substring(0, at);
	}
}
