/*
 * Small string helpers: a hyphen-free random UUID and UTF-8 URL encoding.
 */
package com.android.obar.tool;

import com.android.obar.util.MyLog;

import java.net.URLEncoder;
import java.util.UUID;

/**
 * 字符串类型转换
 * 
 */
public class StringTool {

	private static final String TAG = "StringTool";

	/**
	 * 生成随机的UUID
	 */
	public static String newRandomUUID() {
		// Gives 32 hex characters.
		return UUID.randomUUID().toString().replaceAll("-", "");
	}

	/**
	 * 返回一个utf-8编码的字符串
	 */
	public static String utf8String(String str) {
		String result = null;
		try {
			// Form encoding turns spaces into +. On error, the exception is logged and null is
			// returned.
			result = URLEncoder.encode(str, "utf-8");
		} catch (Exception e) {
			MyLog.e(TAG, e.getMessage());
		}
		return result;
	}
}
