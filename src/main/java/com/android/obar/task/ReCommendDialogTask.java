/*
 * Same request as NearTask: params[0] is a full URL handed to netFindFriendList, and the NearItem
 * list is reported through BaseAsyncTask.
 */
package com.android.obar.task;

import android.content.Context;

import com.android.obar.bean.DataResult;
import com.android.obar.bean.NearItem;

import java.util.List;

public class ReCommendDialogTask extends BaseAsyncTask<List<NearItem>>{
	
	public ReCommendDialogTask(Context context, TerminationTask termimationtask,
			boolean isShowProgress) {
		super(context, termimationtask, isShowProgress);
	}
	
	@Override
	protected DataResult<List<NearItem>> doInBackground(String... params) {
		return httpContentDelegate.netFindFriendList(params[0]);
	}
}
