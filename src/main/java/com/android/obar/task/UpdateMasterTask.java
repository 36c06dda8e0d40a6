/*
 * Changes one key/value setting for the stored user. The user id comes from the preference key
 * "id", and params[0] and params[1] are the URL-encoded key and value. The reply is parsed by
 * netInteger with PUBLIC_INTEGER_TYPE and reported through BaseAsyncTask.
 */
package com.android.obar.task;

import android.content.Context;
import android.net.Uri;

import com.android.obar.bean.DataResult;
import com.android.obar.http.parser.JSONParser;

public class UpdateMasterTask<T> extends BaseAsyncTask<T>{
	
	private Context mContext;

	public UpdateMasterTask(Context context,
			TerminationTask termimationtask, boolean isShowProgress) {
		super(context, termimationtask, isShowProgress);
		mContext = context;
	}
	
	@Override
	protected DataResult<T> doInBackground(String... params) {
		StringBuffer sbUrl = new StringBuffer();
		sbUrl.append("http://api.social-app.example/oubaAPI/updateMaster?");
		sbUrl.append("userId="+sharedPrefs.getString("id", ""));
		sbUrl.append("&key="+Uri.encode(params[0]));
		sbUrl.append("&value="+Uri.encode(params[1]));
		// The cast is unchecked, so T must match the type that netInteger puts in the result.
		return (DataResult<T>) httpContentDelegate.netInteger(sbUrl.toString(), JSONParser.PUBLIC_INTEGER_TYPE, mContext);
	}
	
	
	

}
