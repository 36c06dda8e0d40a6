/*
 * Builds HttpURLConnection objects for GET and POST requests whose parameters travel only in the
 * URL query string. Both public openers go through newHttpConnection, which escapes the URL with
 * encodeUrl and sets the shared timeouts, no caching and the gzip Accept-Encoding header. GET then
 * connects, and POST sends an empty body, so the caller gets a connection whose response can be
 * read at once.
 */
package com.android.obar.http;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 创建GET/POST连接. 参数都在url的查询串中.
 */
public class HttpConnectionFactory {

	private static final int CONNECT_TIMEOUT = 10 * 1000;
	private static final int READ_TIMEOUT = 20 * 1000;

	/**
	 * 打开一个GET连接
	 */
	public HttpURLConnection newGetHttpConnection(String url) throws IOException {
		HttpURLConnection conn = newHttpConnection(url);
		conn.setRequestMethod("GET");
		conn.connect();
		return conn;
	}

	/**
	 * 打开一个POST连接
	 */
	public HttpURLConnection newPostHttpConnection(String url) throws IOException {
		HttpURLConnection conn = newHttpConnection(url);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		// A fixed length of zero lets the request go out without buffering a body, and closing the
		// stream right after completes the send.
		conn.setFixedLengthStreamingMode(0);
		// 没有请求体
		conn.getOutputStream().close();
		return conn;
	}

	private HttpURLConnection newHttpConnection(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(encodeUrl(url))
				.openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setUseCaches(false);
		conn.setRequestProperty("Accept-Encoding", "gzip");
		return conn;
	}

	/**
	 * 调用者把参数值原样拼进url(中文、空格), 这里把url中不能出现的字符按UTF-8编码, 已编码的%XX不动.
	 */
	public static String encodeUrl(String url) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < url.length(); i++) {
			char c = url.charAt(i);
			// Printable ASCII other than the listed characters is kept, '%' included, so existing
			// %XX escapes pass through unchanged; anything else becomes %XX per UTF-8 byte, e.g. a
			// space gives %20 and 中 gives %E4%B8%AD.
			if (c > ' ' && c < 127 && c != '"' && c != '<' && c != '>'
					&& c != '\\' && c != '^' && c != '`' && c != '{'
					&& c != '|' && c != '}') {
				sb.append(c);
			} else {
				int end = i + 1;
				// A high surrogate is taken with the next char so a supplementary character
				// becomes one four-byte UTF-8 sequence; i = end - 1 below then skips the consumed
				// char.
				if (Character.isHighSurrogate(c) && end < url.length()) {
					end++;
				}
				try {
					for (byte b : url.substring(i, end).getBytes("UTF-8")) {
						sb.append('%').append(
								String.format("%02X", b & 0xff));
					}
				} catch (UnsupportedEncodingException e) {
				}
				i = end - 1;
			}
		}
		return sb.toString();
	}
}
