/*
 * Moves bytes between the network and local files: download streams a GET response into a file,
 * copyFile copies one local file to another, and post and postWithValues send form fields and
 * files as one multipart POST. download and copyFile catch their own failures; download reports
 * them as false, while copyFile only prints them. postWithValues throws on transport errors and on
 * any status other than 200, and post turns that into a boolean after reading an optional result
 * code from a JSON reply.
 */
package com.android.obar.tool;

import com.android.obar.http.HttpConnectionFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 文件下载、复制与上传
 */
public class FileTool {

	/**
	 * Shared by the multipart entity and every text part, so field values and part headers are
	 * sent as UTF-8.
	 */
	private static final Charset UTF_8 = Charset.forName("UTF-8");

	/**
	 * 下载文件到 path + fileName
	 * 
	 * @return 是否下载成功
	 */
	public static boolean download(String url, String path, String fileName) {
		File file = new File(path, fileName);
		HttpURLConnection conn = null;
		InputStream is = null;
		OutputStream os = null;
		boolean ok = false;
		try {
			// Only a 200 response writes anything; any other status leaves ok false and os null,
			// so no file is created and none is deleted.
			conn = new HttpConnectionFactory().newGetHttpConnection(url);
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// The target directory is created only after the server has answered 200, so a
				// refused request leaves no empty folders behind.
				new File(path).mkdirs();
				is = conn.getInputStream();
				os = new FileOutputStream(file);
				byte[] buffer = new byte[4096];
				int len;
				while ((len = is.read(buffer)) != -1) {
					os.write(buffer, 0, len);
				}
				os.flush();
				// ok is set only after every byte was written and flushed; an exception in the
				// loop skips this line, and the finally block then deletes the partial file.
				ok = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
			} catch (IOException e) {
				// If a stream cannot be closed, the file may not be complete on disk, so the
				// download counts as failed and the file is removed below.
				ok = false;
			}
			if (conn != null) {
				conn.disconnect();
			}
			// 下载不完整的文件不保留
			if (!ok && os != null) {
				file.delete();
			}
		}
		return ok;
	}

	/**
	 * 复制文件
	 */
	public static void copyFile(String oldPath, String newPath) {
		InputStream is = null;
		OutputStream os = null;
		try {
			File newFile = new File(newPath);
			// getParentFile is null for a bare file name, which is then opened relative to the
			// working directory without creating any folder.
			if (newFile.getParentFile() != null) {
				newFile.getParentFile().mkdirs();
			}
			is = new FileInputStream(oldPath);
			os = new FileOutputStream(newFile);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) != -1) {
				os.write(buffer, 0, len);
			}
			os.flush();
		} catch (Exception e) {
			// Errors are printed and not rethrown.
			e.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * multipart/form-data 上传参数与文件
	 * 
	 * @return 服务器是否接受: HTTP 200, 返回有result时result为0
	 */
	public static boolean post(String url, Map<String, String> params,
			Map<String, File> files) {
		try {
			// Any transport error or non-200 status thrown here lands in the outer catch and
			// yields false.
			String body = postWithValues(url, params, files);
			try {
				JSONObject json = new JSONObject(body);
				// A reply with no result key, or one that is not JSON at all, counts as accepted.
				// With the key, only 0 succeeds, and a value that is not a number falls back to -1
				// and fails. Example: {"result":0} gives true, {"result":2} gives false, and plain
				// text ok gives true.
				if (json.has("result")) {
					return json.optInt("result", -1) == 0;
				}
			} catch (Exception e) {
				// 返回内容不是JSON
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * multipart/form-data 上传参数与文件
	 * 
	 * @return 服务器返回的内容
	 */
	public static String postWithValues(String url, Map<String, String> params,
			Map<String, File> files) throws IOException {
		// BROWSER_COMPATIBLE mode with a null boundary lets the library pick the boundary; the
		// UTF-8 charset governs the part headers, such as field names and file names.
		MultipartEntity entity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE, null, UTF_8);
		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				// A null value becomes an empty part rather than being dropped, so the server
				// still receives the key.
				entity.addPart(param.getKey(), new StringBody(
						param.getValue() == null ? "" : param.getValue(), UTF_8));
			}
		}
		if (files != null) {
			for (Map.Entry<String, File> file : files.entrySet()) {
				entity.addPart(file.getKey(), new FileBody(file.getValue()));
			}
		}
		HttpPost httpPost = new HttpPost(url);
		httpPost.setEntity(entity);
		HttpResponse response = new DefaultHttpClient().execute(httpPost);
		// The body is read before the status check, so a non-200 reply is fully read before the
		// exception is thrown.
		String body = EntityUtils.toString(response.getEntity(), "UTF-8");
		int status = response.getStatusLine().getStatusCode();
		if (status != 200) {
			throw new IOException("HTTP " + status + " " + url);
		}
		return body;
	}
}
