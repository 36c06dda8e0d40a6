/*
 * Logs an uncaught throwable, writes its message to ouba.log under Constants.SDCARD_PATH, then
 * kills the current process.
 */
package com.android.obar.handler;

import com.android.obar.cons.Constants;
import com.android.obar.util.MyLog;

import java.io.FileOutputStream;
import java.io.OutputStream;

public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "UncaughtExceptionHandler";
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		MyLog.e(TAG, ex.getMessage(), ex);
		try {
			// Not opened in append mode, so each crash overwrites the file; a failed write is only
			// logged.
			OutputStream os = new FileOutputStream(Constants.SDCARD_PATH + "ouba.log");
			os.write(ex.getMessage().getBytes());
			os.flush();
			os.close();
		} catch (Exception wex) {
			MyLog.e(TAG, wex.getMessage(), wex);
		}
		// 结束当前进程
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
