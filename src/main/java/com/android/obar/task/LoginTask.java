/*
 * Sends a login request with an email, a password and the app's version name. The integer reply is
 * parsed with LOGIN_INTEGER_TYPE, and BaseAsyncTask reports it to the TerminationTask.
 */
package com.android.obar.task;

import android.content.Context;
import android.net.Uri;

import com.android.obar.bean.DataResult;
import com.android.obar.http.parser.JSONParser;
import com.android.obar.util.HelpUtils;

public class LoginTask extends BaseAsyncTask<Integer> {
	
	/**
	 * Kept here because the Context field in BaseAsyncTask is private.
	 */
	private Context mContext;

	public LoginTask(Context context, TerminationTask termimationtask,
			boolean isShowProgress) {
		super(context, termimationtask, isShowProgress);
		mContext = context;
	}

	@Override
	protected DataResult<Integer> doInBackground(String... params) {
		StringBuffer sbUrl = new StringBuffer();
		sbUrl.append("http://api.social-app.example:80/oubaAPI/");
		// Email and password are URL-encoded so characters such as + or @ stay inside their own
		// parameter. For example, a+b@x is sent as a%2Bb%40x.
		sbUrl.append("login.action?email="+Uri.encode(params[0]));
		sbUrl.append("&password="+Uri.encode(params[1]));
		sbUrl.append("&version="+HelpUtils.getVersionName(mContext));
		return httpContentDelegate.netInteger(sbUrl.toString(), JSONParser.LOGIN_INTEGER_TYPE,mContext);
	}

}
