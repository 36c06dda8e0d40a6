/*
 * Receives the end of a BaseAsyncTask. onTermination is called once on the main thread from
 * onPostExecute, with the success flag and the raw DataResult, which can be null.
 */
package com.android.obar.task;

import com.android.obar.bean.DataResult;

public interface TerminationTask {

    /**
     * Notify the UI (on the main thread) that this task has ended, this method
     * will be called from the UI thread
     */
    public void onTermination(boolean result, DataResult dataResult);
    
    public void onTermination1(boolean result);

}
