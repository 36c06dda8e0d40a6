/*
 * Hashes a string's UTF-8 bytes with MD5 and returns 32 lowercase hex digits; b & 0xff turns
 * negative bytes into 0 to 255, so each byte prints as exactly two digits.
 */
package com.android.obar.tool;

import java.security.MessageDigest;

/**
 * MD5加密
 */
public class Md5Tool {

	/**
	 * 字符串(UTF-8)的MD5, 32位小写十六进制
	 */
	public String getMD5Str(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
