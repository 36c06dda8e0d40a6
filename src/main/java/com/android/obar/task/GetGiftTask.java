/*
 * Requests the gift list for one type and returns the parsed GiftItems in a DataResult.
 * BaseAsyncTask then reports that result to the TerminationTask.
 */
package com.android.obar.task;

import android.content.Context;

import com.android.obar.bean.DataResult;
import com.android.obar.bean.GiftItem;
import com.android.obar.util.MyLog;

import java.util.List;

public class GetGiftTask extends BaseAsyncTask<List<GiftItem>> {

	public GetGiftTask(Context context, TerminationTask termimationtask,
			boolean isShowProgress) {
		super(context, termimationtask, isShowProgress);
	}
	
	@Override
	protected DataResult<List<GiftItem>> doInBackground(String... params) {
		StringBuffer sbUrl = new StringBuffer();
		sbUrl.append("http://api.social-app.example/oubaAPI/getGiftList?");
		// params[0] is appended without encoding. An argument of 2, for example, produces the
		// query type=2.
		sbUrl.append("type="+params[0]);
		MyLog.d(TAG, "url = " + sbUrl.toString());
		return httpContentDelegate.netGetGiftList(sbUrl.toString());
	}

}
