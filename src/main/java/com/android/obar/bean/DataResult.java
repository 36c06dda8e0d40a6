/*
 * Wraps the outcome of a service request: a network status, a request number, a message and a
 * typed payload.
 */
package com.android.obar.bean;

/**
 * Service请求数据结果封装
 */
public class DataResult<T> {

	/**
	 * Has a getter and setter but is left out of toString.
	 */
	private int mNetStatus;

	public int getNetStatus() {
		return mNetStatus;
	}

	public void setNetStatus(int mNetStatus) {
		this.mNetStatus = mNetStatus;
	}

	/**
	 * 服务请求代号
	 */
	private int msgNo;
	private String message;
	/**
	 * 请求成功返回的数据
	 */
	private T dataResult;

	public int getMsgNo() {
		return msgNo;
	}

	public void setMsgNo(int msgNo) {
		this.msgNo = msgNo;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public T getDataResult() {
		return dataResult;
	}

	public void setDataResult(T dataResult) {
		this.dataResult = dataResult;
	}

	@Override
	public String toString() {
		// Shows msgNo, message and the payload's own toString, but not the network status.
		return "DataResult [msgNo=" + msgNo + ", message=" + message
				+ ", dataResult=" + dataResult + "]";
	}

}
