/*
 * Loads one level of a profession or region hierarchy. The constructor flag chooses which list to
 * request, and params[0] is the parent id. Both replies are parsed by the same netProfessionList
 * call into SelectItems.
 */
package com.android.obar.task;

import android.content.Context;

import com.android.obar.bean.DataResult;
import com.android.obar.bean.SelectItem;
import com.android.obar.util.MyLog;

import java.util.List;

public class ProfessionOrRegionListTask extends BaseAsyncTask<List<SelectItem>>{
	
	/**
	 * True requests the profession list and false the region list. The constructor sets it, and
	 * nothing changes it afterwards.
	 */
	private boolean isProfesion=true;
	
	private Context mContext;
	
	public ProfessionOrRegionListTask(Context context,
			TerminationTask termimationtask, boolean isShowProgress,boolean isProfesion) {
		super(context, termimationtask, isShowProgress);
		mContext = context;
		this.isProfesion = isProfesion;
	}
	
	@Override
	protected DataResult<List<SelectItem>> doInBackground(String... params) {
		StringBuffer sbUrl = new StringBuffer();
		if (isProfesion) {
			sbUrl.append("http://api.social-app.example/oubaAPI/getProfessionList?");
		}else {
			sbUrl.append("http://api.social-app.example/oubaAPI/getRegionList?");

		}
		// The parent id is appended without encoding. A parent id of 3, for example, gives the
		// query parentId=3.
		sbUrl.append("parentId="+params[0]);
		MyLog.d(TAG, "url = " + sbUrl.toString());
		return httpContentDelegate.netProfessionList(sbUrl.toString());
	}
}
