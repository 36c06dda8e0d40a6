/*
 * Holds one chat message: its id, sender, receiver and sender ids, content, type, state, send
 * time, file size, friend name and single-pay value, with plain getters and setters. The STATE_*
 * and TYPE_* int codes sit beside mState and mType, and the setters accept any int without
 * checking it against them. The two string constants are MIME types for audio and image content,
 * and FILE_NAME is a fixed key string.
 */
package com.android.obar.bean;

public class ChatItem {

	private String id;
	private String fromId;
	private String toId;
	private int mType;

	public String getToId() {
		return toId;
	}

	public void setToId(String toId) {
		this.toId = toId;
	}

	public String getFromId() {
		return fromId;
	}

	public void setFromId(String fromId) {
		this.fromId = fromId;
	}

	private String addTime;
	/**
	 * A fixed key string, unrelated to the file_size field.
	 */
	public static final String FILE_NAME = "file_name";
	/**
	 * MIME type strings for recorded audio and for images.
	 */
	public static final String TYPE_RECORD_STRING = "audio/mp3";
	public static final String TYPE_IMAGE_STRING = "image/jpeg";

	/**
	 * 消息状态
	 */
	public static final int STATE_READED = 0; // 已读取
	public static final int STATE_FAILED = 1; // 发送失败
	public static final int STATE_SENDING = 2; // 正在发送
	public static final int STATE_SUCCESS = 3;// 发送成功
	public static final int STATE_TEMP = 4;// 临时状态
	public static final int STATE_ERROR = 5;// 错误
	/**
	 * Codes for the message kind, compared against mType.
	 */
	public static final int TYPE_MESSAGE = 0;
	public static final int TYPE_RECORD = 1;
	public static final int TYPE_IMAGE = 2;
	public static final int TYPE_PURSUE = 3;
	/**
	 * Holds a message state; nothing here limits it to the STATE_* values.
	 */
	private int mState;
	/**
	 * 发送人
	 */
	private String senderId;
	private int singlePay;

	/**
	 * Stored as an int, so sizes above Integer.MAX_VALUE cannot be held.
	 */
	private int file_size;
	private String friendName;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getmType() {
		return mType;
	}

	public void setmType(int mType) {
		this.mType = mType;
	}

	public String getmContent() {
		return mContent;
	}

	public void setmContent(String mContent) {
		this.mContent = mContent;
	}

	public String getAddTime() {
		return addTime;
	}

	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}

	public int getmState() {
		return mState;
	}

	public void setmState(int mState) {
		this.mState = mState;
	}

	/**
	 * Message body; declared here but used by getmContent and setmContent above.
	 */
	private String mContent;

	public String getSenderId() {
		return senderId;
	}

	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}

	public int getFile_size() {
		return file_size;
	}

	public void setFile_size(int file_size) {
		this.file_size = file_size;
	}

	public String getFriendName() {
		return friendName;
	}

	public void setFriendName(String friendName) {
		this.friendName = friendName;
	}

	public int getSinglePay() {
		return singlePay;
	}

	public void setSinglePay(int singlePay) {
		this.singlePay = singlePay;
	}

}
