/*
 * Sends one chat message to the server and records it locally. sendMessage rejects payloads that
 * are neither a File nor a String, then calls sendFiles. sendFiles builds a multipart POST whose
 * fields depend on mime_type and turns the JSON reply into either the msg object's text or an
 * empty string. On a non-empty reply, sendMessage pushes a notification through ServerDao and
 * stores a ChatItem through ChatDao. It then confirms that row and broadcasts confirmMessage. The
 * static noticeSubject is written by sendFiles and read by sendMessage straight after, inside the
 * class-level lock that sendMessage holds.
 */
package com.android.obar.tool;

import android.content.Context;
import android.content.Intent;

import com.android.obar.bean.ChatItem;
import com.android.obar.dao.ServerDao;
import com.android.obar.dao.impl.ServerDaoImpl;
import com.android.obar.sqlite.ChatDao;
import com.android.obar.sqlite.ChatDaoImpl;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * 发送聊天消息
 * 
 * */
public class MessageTools {

	private static String time = TimeTool.getCurrentShortTime();
	private static String chatId = TimeTool.getOnlyKeyStr();
	private static ExecutorService exector = Executors.newSingleThreadExecutor();
	/**
	 * Rebuilt from the caller's Context at the start of every sendMessage call.
	 */
	private static ChatDao mChatDao;
	/**
	 * Written in each mime_type branch of sendFiles and read by sendMessage for the push
	 * notification text. An unknown mime_type leaves the previous value in place.
	 */
	private static String noticeSubject = "一条信息";
	private static ServerDao serverdao;

	/*
	 * 发送文件
	 */
	private static String sendFiles(final Context mContext,
			final Object object, final String fileSize,
			final int mime_type, final String from_id, final String to_id) {

		MultipartEntity mEntity = new MultipartEntity();
		String mimeType = null;
		File file = null;
		String content = null;
		String recordLength = null;
		String fileExtension = null;
		String useJson = null;

		// An unknown mime_type matches no case, so mimeType, content and file stay null and only
		// the ids and enctype are posted.
		switch (mime_type) {

		case ChatItem.TYPE_MESSAGE:
			mimeType = "text/plain";
			noticeSubject = "一条信息";

			// Only plain text gets a content field, after conversion with EmojiTool.android2Ios. A
			// non-String object sends no content.
			if (object instanceof String) {
				content = EmojiTool.android2Ios((String) object);
			}
			break;

		case ChatItem.TYPE_IMAGE:
			mimeType = ChatItem.TYPE_IMAGE_STRING;
			noticeSubject = "一张照片";

			if (object != null) {

				if (object instanceof File) {
					file = (File) object;
					content = file.getPath();
					// Takes everything after the last dot, e.g. /sdcard/a.jpg gives jpg. With no
					// dot, lastIndexOf is -1, so the whole path is used.
					fileExtension = content.substring(
							content.lastIndexOf(".") + 1, content.length());
				}
				// The path was needed only for the extension. Clearing it keeps the path out of
				// the form, because the file itself travels as a file part.
				content = null;
			}
			break;

		case ChatItem.TYPE_RECORD:
			mimeType = ChatItem.TYPE_RECORD_STRING;
			noticeSubject = "一条语音信息";

			if (object != null) {
				if (object instanceof File) {
					file = (File) object;
					content = file.getPath();
					fileExtension = content.substring(
							content.lastIndexOf(".") + 1, content.length());
				}

			}

			// sendMessage passes file_size + "", so this is never null on that path. For example,
			// 65000 ms is formatted as 1'5''.
			if (fileSize != null) {
				recordLength = formatTimeMillis(Integer.parseInt(fileSize));
			} else {
				recordLength = "5";
			}

			content = null;
			break;

		}

		// Each field is added only when non-null. An UnsupportedEncodingException is printed and
		// stops adding the remaining text parts, but the request below is still sent.
		try {
			if (from_id != null) {
				mEntity.addPart("fromId", new StringBody(from_id));
				mEntity.addPart(new FormBodyPart("fromId", new StringBody(
						from_id, Charset.forName("UTF-8"))));
			}

			if (to_id != null) {
				mEntity.addPart("toId", new StringBody(to_id));
				mEntity.addPart(new FormBodyPart("toId", new StringBody(to_id,
						Charset.forName("UTF-8"))));
			}

			if (mimeType != null) {
				mEntity.addPart("mimeType", new StringBody(mimeType));
				// The media type is sent under both the mimeType and the mediaType field names.
				mEntity.addPart(new FormBodyPart("mediaType", new StringBody(
						mimeType, Charset.forName("UTF-8"))));
			}

			if (recordLength != null) {
				mEntity.addPart("recordLength", new StringBody(recordLength));
				mEntity.addPart(new FormBodyPart("recordLength", new StringBody(
						recordLength, Charset.forName("UTF-8"))));
			}

			if (fileExtension != null) {
				mEntity.addPart("fileExtension",
						new StringBody(fileExtension));
				mEntity.addPart(new FormBodyPart("fileExtension",
						new StringBody(fileExtension, Charset.forName("UTF-8"))));
			}

			if (content != null) {
				mEntity.addPart("content", new StringBody(content, Charset.forName("UTF-8")));
				mEntity.addPart(new FormBodyPart("content", new StringBody(
						content, Charset.forName("UTF-8"))));
			}

			if (useJson != null) {
				mEntity.addPart("useJson", new StringBody(useJson));
				mEntity.addPart(new FormBodyPart("useJson", new StringBody(
						useJson, Charset.forName("UTF-8"))));
			}

			// Only image and record sends carry a binary file part.
			if (file != null) {
				mEntity.addPart("file", new FileBody(file));
			}

		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		try {
			HttpPost httpPost = new HttpPost("http://api.messenger.example/messageAPI/chat");

			FormBodyPart type = new FormBodyPart("enctype", new StringBody(
					"multipart/form-data"));
			mEntity.addPart(type);
			httpPost.setEntity(mEntity);

			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(httpPost);
			int status_code = httpResponse.getStatusLine().getStatusCode();
			// A non-200 status, a non-JSON body or a missing result all fall through to the empty
			// return, which sendMessage treats as failure.
			if (status_code == 200) {
				InputStream instream = httpResponse.getEntity().getContent();
				byte data[] = new byte[1024];
				int len = 0;
				StringBuffer buffer = new StringBuffer();
				while ((len = instream.read(data)) != -1) {
					buffer.append(new String(data, 0, len));
				}
				JSONObject json = new JSONObject(buffer.toString());

				/***********************
				 * 
				 * 请注意此处返回包裹result 来判断是否成功,然后msg来分析不同的状态码.
				 * 
				 * ************************/

				if (!json.isNull("result")) {

					// 当result=1结果改变;
					if (json.getInt("result") == 1 && json.opt("msg") != null) {

						// With result 1, the server's msg is relayed in an ordered noGoin
						// broadcast tagged with the recipient id. The empty return then makes
						// sendMessage broadcast its own failure toast and return false.
						Intent intentGoin = new Intent();
						intentGoin.setAction("com.android.obar.noGoin");
						// msg 等于状态码
						intentGoin.putExtra("handlerToast", json.getString(
								"msg").toString());
						intentGoin.putExtra("com.android.obar.userId", to_id);
						mContext.sendOrderedBroadcast(intentGoin, null);
						return "";
					} else if (json.getInt("result") == 0
							&& json.opt("msg") != null) {
						// msg 等于数据
						return json.getJSONObject("msg").toString();
					}
				}
			}
		} catch (Exception e) {
			// Network, I/O and JSON errors are only printed, and the caller receives an empty
			// string.
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 发送聊天消息*
	 * */
	public static synchronized boolean sendMessage(final Context mContext,
			final int mime_type, final String from_id, final String to_id,
			final String friendName, final Object object, final int file_size,
			final String singlePay) {

		// The synchronized class lock serializes sends, so the static DAOs and noticeSubject are
		// not reassigned mid-send by another call.
		try {
			Intent it = new Intent();
			it.setAction("com.android.obar.HandlerToast");
			// serverdao reads the SHARE_PREFERENCES store from the given Context.
			mChatDao = new ChatDaoImpl(mContext);
			serverdao = new ServerDaoImpl(mContext.getSharedPreferences(
					"SHARE_PREFERENCES", Context.MODE_PRIVATE));
			String result = null;

			Map<String, String> resultParams = new HashMap<String, String>();

			// null and any other type fail instanceof. They are rejected with a toast broadcast
			// before any network call.
			if (object instanceof File || object instanceof String) {

				it.putExtra("handlerToast", "让消息飞会....");
				mContext.sendOrderedBroadcast(it, null);
				result = sendFiles(mContext, object,
						file_size + "", mime_type, from_id,
						to_id);

			} else {
				it.putExtra("handlerToast", "未辨别目标类型,发送失败");
				mContext.sendOrderedBroadcast(it, null);
				return false;
			}

			// A non-empty result means the server answered result 0 with a msg object. Only then
			// is a notification pushed, worded with the noticeSubject that sendFiles has just set.
			if (!result.equals("")) {

				// 推送通知
				serverdao.sendNotification(
						EmojiTool.android2Ios("发送来了" + noticeSubject), to_id);

			} else {

				it.putExtra("handlerToast", "发送失败");
				mContext.sendOrderedBroadcast(it, null);
				return false;
			}
			try {
				JSONObject json = new JSONObject(result);
				// Only the first key the JSON iterator yields is copied into resultParams.
				Iterator<String> iterator = json.keys();

				if (iterator.hasNext()) {
					String key = iterator.next();
					resultParams.put(key, json.getString(key));
				}

				String content = "";
				// The stored content prefers the reply's text, then url, else empty. For example,
				// a reply holding only url stores that URL.
				if (!json.isNull("text")) {
					content = json.getString("text");
				} else if (!json.isNull("url")) {
					content = json.getString("url");
				}

				String mSqliteTime = TimeTool.getCurrentShortTime();
				// A fresh key for this row. This local hides the static chatId of the same name.
				String chatId = TimeTool.getOnlyKeyStr();

				ChatItem mEntity = new ChatItem();
				mEntity.setId(chatId);
				mEntity.setAddTime(mSqliteTime);
				mEntity.setFromId(from_id);
				mEntity.setToId(to_id);
				mEntity.setmContent(content);
				mEntity.setmType(mime_type);
				mEntity.setmState(ChatItem.STATE_SENDING);
				mEntity.setSenderId(from_id);
				mEntity.setFile_size(file_size);
				mEntity.setFriendName(friendName);
				// singlePay must parse as an int. Otherwise the exception is caught below and the
				// method returns false, even though the server already accepted the message.
				mEntity.setSinglePay(Integer.parseInt(singlePay));

				// The row is inserted as sending and then immediately confirmed with state 3 and
				// the server content, because the server reply has already arrived.
				mChatDao.sending(mEntity);
				// 发送成功后设置为成功状态
				mChatDao.confirm(chatId, 3, content);

				// This broadcast carries no extras.
				it = new Intent("com.android.obar.confirmMessage");
				mContext.sendOrderedBroadcast(it, null);

				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Formats milliseconds as minutes ' seconds ''. Zero or negative gives 0''. Up to 1000 gives
	 * 1''. Larger values are truncated to whole seconds, e.g. 5999 gives 5'' and 65000 gives
	 * 1'5''. Exactly 60 s stays 60'', because the minute split needs more than 60 seconds.
	 */
	private static String formatTimeMillis(long TimeMillis) {
		String timeSecond = "0''";
		if (TimeMillis <= 0)
			return timeSecond;

		if (TimeMillis <= 1000) {
			timeSecond = "1''";
		} else {
			long seconds = TimeMillis / 1000;
			if (seconds > 60) {
				long minutes = seconds / 60;
				long remainder = seconds % 60;
				timeSecond = minutes + "'" + remainder + "''";
			} else {
				timeSecond = seconds + "''";
			}
		}

		return timeSecond;
	}
}
