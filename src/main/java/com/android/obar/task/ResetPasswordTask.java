/*
 * Sends a password-reset request to a complete URL given as params[0] and returns the server's
 * reply. A null URL is never sent: an error toast is posted to the main thread and null is
 * returned. BaseAsyncTask then reports that null as a failure.
 */
package com.android.obar.task;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.android.obar.bean.DataResult;

public class ResetPasswordTask<T> extends BaseAsyncTask<T>{
	private Context mContext;
	
	public ResetPasswordTask(Context context, TerminationTask termimationtask,
			boolean isShowProgress) {
		super(context, termimationtask, isShowProgress);
		mContext = context;
	}
	
	@Override
	protected DataResult<T> doInBackground(String... params) {
		String url = params[0];
		DataResult<T> result = null;
		if (url == null) {
			// toasts must be shown from the main thread
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(mContext, "发生未知错误", Toast.LENGTH_SHORT).show();
				}
			});
		}else {
			// The cast is unchecked, so T must match the type that netResetPassword puts in the
			// result.
			result = (DataResult<T>) httpContentDelegate.netResetPassword(url);
		}
		return result;
	}
	
}
