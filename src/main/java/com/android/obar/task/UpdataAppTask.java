/*
 * Checks for a newer app version off the main thread through UpdataApp.checkUpdataApp. On a
 * successful reply it passes the returned ClientVersion to UpdataApp.versionAlert. It does not
 * extend BaseAsyncTask, so it manages its own progress dialog and builds its own ServerDaoImpl
 * from the SHARE_PREFERENCES file. The isShowProgress flag also controls failure feedback: a toast
 * appears only when the dialog was shown, so a check run without a dialog shows nothing when no
 * update is offered.
 */
package com.android.obar.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.android.obar.bean.ClientVersion;
import com.android.obar.bean.DataResult;
import com.android.obar.dao.ServerDao;
import com.android.obar.dao.impl.ServerDaoImpl;
import com.android.obar.view.UpdataApp;

public class UpdataAppTask extends AsyncTask<Void, Void, DataResult<ClientVersion>>{
	
	//进度
	private ProgressDialog mProgressDialog;	
	//Context
	private Activity mContext;
	
	private SharedPreferences sharedPrefs;
	//接口
	private ServerDao  serverDao;
	
	/**
	 * 是否显示进度框
	 */
	private boolean isShowProgress = false;
	
	public UpdataAppTask(Activity context, boolean isShowProgress) {
		mContext = context;
		sharedPrefs = mContext.getSharedPreferences("SHARE_PREFERENCES",
                Activity.MODE_PRIVATE);
		serverDao = new ServerDaoImpl(sharedPrefs);
		this.isShowProgress = isShowProgress;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (isShowProgress) {
			// Creates the dialog at most once per task and does not show it twice.
			if(mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(mContext);
				mProgressDialog.setMessage("正在检查最新版本……");
			}
			if(!mProgressDialog.isShowing())
				mProgressDialog.show();
		}
		
	}

	@Override
	protected DataResult<ClientVersion> doInBackground(Void... params) {
		return UpdataApp.checkUpdataApp(serverDao, mContext);
	}

	@Override
	protected void onPostExecute(DataResult<ClientVersion> result) {
		super.onPostExecute(result);
		if (isShowProgress) {
			if(mProgressDialog != null)
				mProgressDialog.dismiss();
		}
		// Success needs a non-null result whose msgNo equals ServerDaoImpl.SUCCESS_STATUS. Every
		// other outcome, including a null result from a network failure, goes to the else branch.
		if(result != null && result.getMsgNo()==ServerDaoImpl.SUCCESS_STATUS) {
			ClientVersion clientVersion = result.getDataResult();
			UpdataApp.versionAlert(clientVersion, mContext);																				
		}else{
			if (isShowProgress) {
				Toast.makeText(mContext, "版本最新，无需更新！", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	

}
