/*
 * Sends a gift from the stored user to another user. The sender id comes from the preference key
 * "id". params[0], params[1] and params[2] become toId, payValue and giftId, all appended without
 * encoding. The reply is parsed with SEND_GIF_INTEGER_TYPE.
 */
package com.android.obar.task;

import android.content.Context;
import android.content.Intent;

import com.android.obar.bean.DataResult;
import com.android.obar.http.parser.JSONParser;

public class SendMessageOrGifTask<T> extends BaseAsyncTask<T> {

	private Context mContext;

	public SendMessageOrGifTask(Context context,
			TerminationTask termimationtask, boolean isShowProgress,
			Intent reIntent) {
		super(context, termimationtask, isShowProgress);
		mContext = context;
	}

	@Override
	protected DataResult<T> doInBackground(String... params) {
		StringBuffer sbUrl = new StringBuffer();
		sbUrl.append("http://api.social-app.example/oubaAPI/sendGift?");
		// If no id is stored, fromId is sent with an empty value.
		sbUrl.append("fromId=" + sharedPrefs.getString("id", ""));
		sbUrl.append("&toId=" + params[0]);
		sbUrl.append("&payValue=" + params[1]);
		sbUrl.append("&giftId=" + params[2]);
		return (DataResult<T>) httpContentDelegate.netInteger(sbUrl.toString(),
				JSONParser.SEND_GIF_INTEGER_TYPE,mContext);
	}

}
