/*
 * Static helpers for URL strings: getHostUrl cuts the host out of a scheme-prefixed URL, getHostIp
 * resolves that host, and urlEncode escapes only characters that take more than one byte.
 */
package com.android.obar.http;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;

public class HttpHelper {

	public static String getHostUrl(String s) {
		int firstIndex = s.indexOf('/');
		int hostEndIndex = s.indexOf('/', firstIndex + 2);
		int portIndex = s.indexOf(':', firstIndex + 2);
		if (portIndex != -1 && (hostEndIndex == -1 || portIndex < hostEndIndex)) {
			hostEndIndex = portIndex;
		}
		if (hostEndIndex == -1) {
			return s.substring(firstIndex + 2);
		} else {
			return s.substring(firstIndex + 2, hostEndIndex);
		}
	}

	/**
	 * Blocks on a DNS lookup and returns "" when the host cannot be resolved.
	 */
	public static String getHostIp(String s) {
		String hostAddress = "";
		try {
			InetAddress address = InetAddress.getByName(getHostUrl(s));
			hostAddress = address.getHostAddress();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return hostAddress;
	}

	/**
	 * Spaces become %20 first; then each code point whose default-charset encoding is one byte,
	 * such as ASCII, is copied as is, and any other is percent-encoded as UTF-8.
	 */
	public static String urlEncode(String s) throws UnsupportedEncodingException {
		// SPACE特殊处理
		s = s.replaceAll(" ", "%20");
		StringBuffer b = new StringBuffer();
		for (int i=0; i < s.length(); i = s.offsetByCodePoints(i, 1)) {
			String ch = s.substring(i, s.offsetByCodePoints(i, 1));
			byte[] bs = ch.getBytes();
			if (bs == null || bs.length <= 0) {
				throw new UnsupportedEncodingException();
			} else if (bs.length == 1) {
				b.append(ch);
			} else {
				String newStr = new String(bs);
				String encodeStr = URLEncoder.encode(newStr, "UTF-8");
				b.append(encodeStr);
			}
		}
		return b.toString();
	}
}
