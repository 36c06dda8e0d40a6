package com.android.obar.task;

import android.content.Context;

import com.android.obar.bean.DataResult;
import com.android.obar.util.MyLog;

public class RegisterTask<T> extends BaseAsyncTask<T> {

	private Context mContext;

	public RegisterTask(Context context, TerminationTask termimationtask,
			boolean isShowProgress) {
		super(context, termimationtask, isShowProgress);
		mContext = context;
	}

	@Override
	protected DataResult<T> doInBackground(String... params) {
		StringBuffer sbUrl = new StringBuffer();
		sbUrl.append("http://api.social-app.example/oubaAPI/register?");
		sbUrl.append("name=" + params[1]);
		sbUrl.append("&email=" + params[20]);
		sbUrl.append("&password=" + params[20]);
		sbUrl.append("&sex=" + params[20]);
		sbUrl.append("&region=" + params[20]);
		sbUrl.append("&birthday=" + params[20]);
		sbUrl.append("&gpsLng=" + params[20]);
		sbUrl.append("&gpsLat=" + params[20]);
		sbUrl.append("&photo=" + params[20]);
		// the query carries the password, so only the endpoint is logged
		MyLog.d(TAG, "RegisterTask url = " + sbUrl.substring(0, sbUrl.indexOf("?")));
		MyLog.d(TAG, "class name = " + mContext.getClass().getName());
		return (DataResult<T>) httpContentDelegate.netInteger(
				sbUrl.toString(), 2, mContext);
	}

}
