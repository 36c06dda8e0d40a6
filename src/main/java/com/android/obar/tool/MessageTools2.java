/*
 * Sends text together with an image and stores both as separate local chat rows. If the image is a
 * File, sendFiles uploads it as image/jpg and returns the server's media_url, and the local file
 * is deleted afterwards. If the image is a String, it is used as the image content as is. Each row
 * is inserted as sending through ChatDao and announced with an ordered sendMessage broadcast, text
 * first and image second.
 */
package com.android.obar.tool;

import android.content.Context;
import android.content.Intent;

import com.android.obar.bean.ChatItem;
import com.android.obar.sqlite.ChatDao;
import com.android.obar.sqlite.ChatDaoImpl;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;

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
 * 发送消息并保存到本地数据库
 * */
public class MessageTools2 {

	private static String time = TimeTool.getCurrentShortTime();
	private static String chatId = TimeTool.getOnlyKeyStr();
	/**
	 * Rebuilt from the caller's Context on every sendContentWithImage call.
	 */
	private static ChatDao mChatDao;

	/*
	 * 发送文件
	 */
	public static String sendFiles(final File file, final String fromId,
			final String toId, final String mediaType, final String fileExtension) { 

		// The file part comes first, then the ids, media type and extension as UTF-8 text parts.
		// An exception while building the text parts is printed, and the request is still sent.
		MultipartEntity mEntity = new MultipartEntity();
		mEntity.addPart("file", new FileBody(file));
		
		try {
			mEntity.addPart(new FormBodyPart("toId", new StringBody(toId,
					Charset.forName("UTF-8"))));
			mEntity.addPart(new FormBodyPart("fromId", new StringBody(fromId,
					Charset.forName("UTF-8"))));
			mEntity.addPart(new FormBodyPart("mediaType", new StringBody(
					mediaType, Charset.forName("UTF-8"))));
			mEntity.addPart(new FormBodyPart("fileExtension", new StringBody(
					fileExtension, Charset.forName("UTF-8"))));
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			HttpPost httpPost = new HttpPost("http://api.messenger.example/messageAPI/sendMediaMsg");

			FormBodyPart type = new FormBodyPart("enctype", new StringBody(
					"multipart/form-data"));
			mEntity.addPart(type);
			httpPost.setEntity(mEntity);

			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(httpPost);
			int status_code = httpResponse.getStatusLine().getStatusCode();
			// Only a 200 reply is parsed. Anything else returns an empty string.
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
			     *   请注意此处返回包裹result 来判断是否成功,然后msg来分析不同的状态码.
			     * 
			     * ************************/
				
				String media_url = "";
				
				// Returns media_url from msg only when result is present and not 1 and msg exists.
				// Result 1, a missing result, or a msg without media_url (whose getString throws
				// and is caught) all give an empty string.
				if (!json.isNull("result")) {

					//当result=1结果改变;
					if (json.getInt("result") == 1) {
						return "";
					}else	if (json.opt("msg") != null) {
						
						// msg 等于数据
						JSONObject obj = json.getJSONObject("msg");
						media_url = obj.getString("media_url");
						return media_url ;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 发送文字和图片*
	 * */
	public static synchronized boolean sendContentWithImage(final Context mContext,
			final String fromId,final String toId, final String friendName, final String content,
			final Object object,final String singlePay) {

		try {

			mChatDao = new ChatDaoImpl(mContext);
			String result = null;

			// Any File is uploaded as image/jpg regardless of its real extension. It is then
			// deleted whether or not the upload succeeded, so callers cannot reuse it.
			if (object instanceof File) {// 图片先发送出去
				File file = (File) object;
				result = sendFiles(file, fromId, toId, "image", "jpg");
				
				//发送完后删除
				file.delete();
				
				// An empty result means the upload failed. A failure toast is broadcast and no
				// rows are stored.
				if (result.equals("")) {
					Intent it = new Intent();
					it.setAction("com.android.obar.HandlerToast");
					it.putExtra("handlerToast", "发送失败");
					mContext.sendOrderedBroadcast(it, null);
					return false;
				}

			} else if (object instanceof String) {
				// A String skips the upload and becomes the image row's content directly.
				result = (String) object;
			} else {
				Intent it = new Intent();
				it.setAction("com.android.obar.HandlerToast");
				it.putExtra("handlerToast", "未辨别目标类型,发送失败");
				mContext.sendOrderedBroadcast(it, null);
				return false;
			}

			// 文字的信息
			String mSqliteTime = TimeTool.getCurrentShortTime();
			// The text row gets its own key and time and is stored and broadcast before the image
			// row.
			String chatId = TimeTool.getOnlyKeyStr();
			ChatItem mEntity = new ChatItem();
			mEntity.setId(chatId);
			mEntity.setAddTime(mSqliteTime);
			mEntity.setFromId(fromId);
			mEntity.setToId(toId);
			mEntity.setmContent(content);
			mEntity.setmType(ChatItem.TYPE_MESSAGE);
			mEntity.setmState(ChatItem.STATE_SENDING);
			mEntity.setSenderId(fromId);
			// File_size holds the text length in chars. A null content throws here, before
			// anything is stored, and the method returns false.
			mEntity.setFile_size(content.length());
			mEntity.setFriendName(friendName);
			mEntity.setSinglePay(0);

			mChatDao.sending(mEntity);

			Intent intent = new Intent("com.android.obar.sendMessage");
			intent.putExtra("chat_id", chatId);
			intent.putExtra("to_id", toId);
			intent.putExtra("time", mSqliteTime);
			// Receivers must read the extra under the exact key mime_ype.
			intent.putExtra("mime_ype", ChatItem.TYPE_MESSAGE);
			intent.putExtra("from_id", fromId);
			intent.putExtra("content", content);
			// The broadcast carries singlePay -1, while the stored row has 0.
			intent.putExtra("singlePay", -1);
			mContext.sendOrderedBroadcast(intent, null);

			// 发送的图片信息
			String mSqliteTime2 = TimeTool.getCurrentShortTime();
			String chatId2 = TimeTool.getOnlyKeyStr();
			//是图片的类型.
			ChatItem mEntity2 = new ChatItem();
			mEntity2.setId(chatId2);
			mEntity2.setAddTime(mSqliteTime2);
			mEntity2.setFromId(fromId);
			mEntity2.setToId(toId);
			mEntity2.setmContent(result);
			mEntity2.setmType(ChatItem.TYPE_IMAGE);
			mEntity2.setmState(ChatItem.STATE_SENDING);
			mEntity2.setSenderId(fromId);
			mEntity2.setFile_size(0);
			mEntity2.setFriendName(friendName);
			mEntity2.setSinglePay(0);

			// If this second insert throws, the text row already stored and broadcast remains, and
			// the method returns false.
			mChatDao.sending(mEntity2);

			Intent intent2 = new Intent("com.android.obar.sendMessage");
			intent2.putExtra("chat_id", chatId2);
			intent2.putExtra("to_id", toId);
			intent2.putExtra("time", mSqliteTime2);
			intent2.putExtra("mime_ype", ChatItem.TYPE_IMAGE);
			intent2.putExtra("from_id", fromId);
			intent2.putExtra("content", result);
			intent2.putExtra("singlePay", -1);
			mContext.sendOrderedBroadcast(intent2, null);

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

}
