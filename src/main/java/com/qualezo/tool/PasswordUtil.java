/*
 * Hashes a password to lowercase hex MD5.
 */
package com.qualezo.tool;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 密码加密：32位小写MD5，空密码返回空串
 */
public class PasswordUtil {

	public static String toMD5(String password) throws NoSuchAlgorithmException {
		if (password == null || password.equals(""))
			return "";
		// The UTF-8 bytes are digested into 16 bytes.
		byte[] digest = MessageDigest.getInstance("MD5").digest(
				password.getBytes(StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder();
		for (byte b : digest)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}
}
