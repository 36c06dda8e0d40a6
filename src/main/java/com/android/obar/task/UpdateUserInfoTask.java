/*
 * Changes one profile field for the stored user, with the same key/value arguments as
 * UpdateMasterTask. Here the reply is handled by netUserInfo instead of netInteger. The result
 * reaches the TerminationTask through BaseAsyncTask.
 */
package com.android.obar.task;

import android.content.Context;
import android.net.Uri;

import com.android.obar.bean.DataResult;
import com.android.obar.http.parser.JSONParser;
import com.android.obar.util.MyLog;

public class UpdateUserInfoTask<T> extends BaseAsyncTask<T> {
	
	private Context mContext;
	
	public UpdateUserInfoTask(Context context, TerminationTask termimationtask,
			boolean isShowProgress) {
		super(context, termimationtask, isShowProgress);
		mContext = context;
	}
	
	@Override
	protected DataResult<T> doInBackground(String... params) {
		StringBuffer sbUrl = new StringBuffer();
		sbUrl.append("http://api.social-app.example/oubaAPI/updateUser");
		// The key and value are URL-encoded, but the stored user id is appended as it is. With no
		// stored id, userId is sent empty.
		sbUrl.append("?userId=").append(sharedPrefs.getString("id", ""))
		     .append("&key=").append(Uri.encode(params[0]))
		     .append("&value=").append(Uri.encode(params[1]));
		MyLog.d(TAG, "UpdateUserInfoTask url = " + sbUrl.toString());
		MyLog.d(TAG, "class name = " + mContext.getClass().getName());
		return (DataResult<T>) httpContentDelegate.netUserInfo(sbUrl.toString(), JSONParser.PUBLIC_INTEGER_TYPE, mContext);
	}

}
