/*
 * Base for background server requests that produce a DataResult. A subclass builds its request in
 * doInBackground, usually through httpContentDelegate. This class optionally shows a cancellable
 * progress dialog before the work. Afterwards it closes the dialog, decides whether the call
 * succeeded, and hands the outcome to the TerminationTask. sharedPrefs is opened in the
 * constructor so subclasses can read stored values such as the user id.
 */
package com.android.obar.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.android.obar.R;
import com.android.obar.bean.DataResult;
import com.android.obar.http.HttpServerAgent;
import com.android.obar.http.HttpServerAgentImpl;
import com.android.obar.util.MyLog;

import java.net.HttpURLConnection;

public class BaseAsyncTask<T> extends 
	                          AsyncTask<String, Void, DataResult<T>> {
	
	public static final String TAG = "BaseAsyncTask";
	/**
	 * The msgNo value that marks a successful server reply.
	 */
	private static final int SUCCESS_STATUS = 1;
	
	private Context mContext;
	private ProgressDialog mProgress;  
	protected SharedPreferences sharedPrefs;
    protected HttpServerAgent httpContentDelegate;
    private boolean showProgress = true;
    
    private TerminationTask mTerminationTask;
    
    public BaseAsyncTask(Context context, boolean showProgress) {
        this(context, null, showProgress);
    }
    
    public BaseAsyncTask(Context context, TerminationTask task, boolean showProgress) {
        this.mContext = context;
        this.mTerminationTask = task;
        this.showProgress = showProgress;
        
        sharedPrefs = context.getSharedPreferences("SHARE_PREFERENCES",
                Context.MODE_PRIVATE);
        httpContentDelegate = HttpServerAgentImpl.getInstance();
    }
    
	
	@Override
	protected void onPreExecute() {
	    if (showProgress) {
	    	mProgress = new ProgressDialog(mContext);
	    	mProgress.setMessage(mContext.getString(R.string.processing));
	        mProgress.setOnCancelListener(new DialogInterface.OnCancelListener(){

				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the dialog cancels the task with interruption. AsyncTask then
					// calls onCancelled instead of onPostExecute, so the TerminationTask is never
					// told.
					cancel(true);
				}
	        	
	        });
	        mProgress.show();
	    }
	  
	}
	
	@Override
	protected void onPostExecute(DataResult<T> result) {
		// A failure while closing the dialog is only logged, so the success check and the callback
		// below still run.
		try {
			if(mProgress != null) {
			    mProgress.cancel();
			}
		} catch (IllegalArgumentException e) {			
			MyLog.e(TAG, "Got Exception", e);
		}
		boolean success = false;
		// Success needs a non-null result with msgNo 1. Network status plays no part in this flag.
		if (result != null && SUCCESS_STATUS == result.getMsgNo()) {
			success = true;
		}
		// Toasts appear only when a callback is set, and always after it has run. A null result,
		// or one whose net status is not HTTP_OK, gives the network toast. An HTTP_OK reply that
		// failed shows the server's own message.
		if (mTerminationTask != null) {
			mTerminationTask.onTermination(success, result);	
			if (result == null || result.getNetStatus() != HttpURLConnection.HTTP_OK) {
		    	Toast.makeText(mContext, "网络不顺畅", Toast.LENGTH_SHORT).show();
			}else{
				if (!success) {
					// Skips a message that is the literal text null, so that word is never shown
					// as a toast.
					if (!"null".equals(result.getMessage())) {
						Toast.makeText(mContext, result.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	@Override
	protected DataResult<T> doInBackground(String... params) {
		// Subclasses override this. The base version returns null, which onPostExecute treats as a
		// failed call with a network toast.
		return null;
	}

}
