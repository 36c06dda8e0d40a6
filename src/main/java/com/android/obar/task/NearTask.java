/*
 * Fetches a list of nearby people. params[0] is a complete URL built by the caller and passed
 * unchanged to netFindFriendList. The resulting NearItem list goes to the TerminationTask.
 */
package com.android.obar.task;

import android.content.Context;

import com.android.obar.bean.DataResult;
import com.android.obar.bean.NearItem;

import java.util.List;

public class NearTask extends BaseAsyncTask<List<NearItem>> {

	public NearTask(Context context, TerminationTask termimationtask,
			boolean isShowProgress) {
		super(context, termimationtask, isShowProgress);
	}
	
	@Override
	protected DataResult<List<NearItem>> doInBackground(String... params) {
		String url = params[0];
		return httpContentDelegate.netFindFriendList(url);
	}

}
