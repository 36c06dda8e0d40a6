/*
 * Registers a new account by sending nine positional arguments as URL-encoded query parameters.
 * The order is name, email, password, sex, region, birthday, longitude, latitude and photo. The
 * integer reply is parsed with PUBLIC_INTEGER_TYPE. Passing fewer than nine strings throws
 * ArrayIndexOutOfBoundsException on the background thread.
 */
package com.android.obar.task;

import android.content.Context;
import android.net.Uri;

import com.android.obar.bean.DataResult;
import com.android.obar.http.parser.JSONParser;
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
		// Uri.encode stops spaces or & inside a value from splitting the query. For example, a
		// name of Li Na is sent as Li%20Na.
		sbUrl.append("name=" + Uri.encode(params[0]));
		sbUrl.append("&email=" + Uri.encode(params[1]));
		sbUrl.append("&password=" + Uri.encode(params[2]));
		sbUrl.append("&sex=" + Uri.encode(params[3]));
		sbUrl.append("&region=" + Uri.encode(params[4]));
		sbUrl.append("&birthday=" + Uri.encode(params[5]));
		sbUrl.append("&gpsLng=" + Uri.encode(params[6]));
		sbUrl.append("&gpsLat=" + Uri.encode(params[7]));
		sbUrl.append("&photo=" + Uri.encode(params[8]));
		// the query carries the password, so only the endpoint is logged
		MyLog.d(TAG, "RegisterTask url = " + sbUrl.substring(0, sbUrl.indexOf("?")));
		MyLog.d(TAG, "class name = " + mContext.getClass().getName());
		// The cast is unchecked. T must match what netInteger puts in the result, or a
		// ClassCastException appears where the caller reads the data.
		return (DataResult<T>) httpContentDelegate.netInteger(
				sbUrl.toString(), JSONParser.PUBLIC_INTEGER_TYPE, mContext);
	}

}
