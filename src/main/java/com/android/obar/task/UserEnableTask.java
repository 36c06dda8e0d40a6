/*
 * Provides only a constructor, so the progress dialog, the result handling and the base
 * doInBackground all come from BaseAsyncTask.
 */
package com.android.obar.task;

import android.content.Context;

public class UserEnableTask<T> extends BaseAsyncTask<T> {
	
	public UserEnableTask(Context context, TerminationTask termimationtask,
			boolean isShowProgress) {
		super(context, termimationtask, isShowProgress);
	}
}
