/*
 * Builds a URL by joining url and params, sends a GET request and parses the UTF-8 body as JSON.
 * Every public method goes through getBody, which uses one shared HttpConnectionFactory.
 * getChatContent and getSingleContent only delegate to getContent, and getArrayContent accepts
 * either a bare array or an object that carries the array under msg.
 */
package com.android.obar.tool;

import com.android.obar.http.HttpConnectionFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 请求接口并把返回内容解析成JSON. 地址为 url + params.
 */
public class JsonTool {

	private static final HttpConnectionFactory factory = new HttpConnectionFactory();

	/**
	 * 返回内容为JSON对象
	 */
	public static JSONObject getContent(String url, String params)
			throws IOException, JSONException {
		// params is appended exactly as given, so it must already carry its leading ? or & and any
		// URL encoding.
		return new JSONObject(getBody(url + params));
	}

	/**
	 * 聊天相关接口, 返回内容为JSON对象
	 */
	public static JSONObject getChatContent(String url, String params)
			throws IOException, JSONException {
		return getContent(url, params);
	}

	/**
	 * 返回内容为只含结果的JSON对象
	 */
	public static JSONObject getSingleContent(String url, String params)
			throws IOException, JSONException {
		return getContent(url, params);
	}

	/**
	 * 返回内容为JSON数组, 或者msg为数组的JSON对象
	 */
	public static JSONArray getArrayContent(String url, String params)
			throws IOException, JSONException {
		// nextValue picks the type from the first token, so one call handles both reply shapes; an
		// object without msg throws from getJSONArray.
		Object value = new JSONTokener(getBody(url + params)).nextValue();
		if (value instanceof JSONObject) {
			return ((JSONObject) value).getJSONArray("msg");
		}
		if (value instanceof JSONArray) {
			return (JSONArray) value;
		}
		throw new JSONException("not a json array: " + value);
	}

	/**
	 * GET请求, 返回内容(UTF-8)
	 */
	public static String getBody(String url) throws IOException {
		HttpURLConnection conn = factory.newGetHttpConnection(url);
		InputStream is = null;
		try {
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + status + " " + url);
			}
			is = conn.getInputStream();
			// The body is decompressed only when the server labels it gzip; any other encoding is
			// read as raw bytes.
			if ("gzip".equals(conn.getHeaderField("content-encoding"))) {
				is = new GZIPInputStream(is);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			// The bytes are decoded once the whole body is in the buffer, so a multi-byte
			// character split across two 4 KB reads is decoded correctly.
			return out.toString("UTF-8");
		} finally {
			if (is != null) {
				is.close();
			}
			// This runs after is.close, and also when the status check throws, so the connection
			// is released on every path.
			conn.disconnect();
		}
	}
}
