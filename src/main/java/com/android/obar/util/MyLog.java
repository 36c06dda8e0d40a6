/*
 * Logging facade with the same levels as android.util.Log: each call may first append a
 * timestamped line to a file on external storage, then forwards to Log when DEBUG is set. Two
 * AtomicBoolean flags gate the two outputs independently and can be read from any thread. The
 * synchronized writeFile overloads open, append and close the file on every call, so lines from
 * concurrent callers do not interleave. Exceptions are caught inside each method, so callers get 0
 * instead of an error.
 */
package com.android.obar.util;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class MyLog {

	private static final String tag = "Log";
	/**
	 * Public so other code can turn logcat output on or off at runtime; when false, every logging
	 * method returns 0 without calling Log.
	 */
	public static final AtomicBoolean DEBUG = new AtomicBoolean(true);
	/**
	 * Private and set nowhere in this class, so the file branch in each method runs only if this
	 * initial value is changed.
	 */
	private static final AtomicBoolean WRITE_FILE = new AtomicBoolean(false);// 写入本地文件
	/**
	 * %S upper-cases its argument: a timestamp is unchanged (digits only), but a null from
	 * getSystemTime prints as NULL, giving lines like "NULL[Net] connected".
	 */
	private static String FORMAT_STR = "%S[%s] %s\n";

	private MyLog() {

	}

	/**
	 * Order matters: the file copy is written before the logcat call, so it is kept even when
	 * DEBUG is off. Returns what Log.v returns, or 0 when DEBUG is off or an exception was caught.
	 */
	public static int v(String tag, String msg) {
		try {
			if (WRITE_FILE.get())
				writeFile(tag, msg);
			if (DEBUG.get()) {
				// The concatenation turns a null msg into the text "null" before it reaches Log.
				return Log.v(tag, "" + msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * The Throwable variants write the message line to the file and then the full stack trace.
	 */
	public static int v(String tag, String msg, Throwable tr) {
		try {
			if (WRITE_FILE.get())
				writeFile(tag, msg, tr);
			if (DEBUG.get()) {
				return Log.v(tag, "" + msg, tr);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	public static int d(String tag, String msg) {
		try {
			if (WRITE_FILE.get())
				writeFile(tag, msg);
			if (DEBUG.get()) {
				return Log.d(tag, "" + msg);
			}
		} catch (Exception e) {
		}
		return 0;
	}

	public static int d(String tag, String msg, Throwable tr) {
		try {
			if (WRITE_FILE.get())
				writeFile(tag, msg, tr);
			if (DEBUG.get()) {
				return Log.d(tag, "" + msg, tr);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	public static int i(String tag, String msg) {
		try {
			if (WRITE_FILE.get())
				writeFile(tag, msg);
			if (DEBUG.get()) {
				return Log.i(tag, "" + msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	public static int i(String tag, String msg, Throwable tr) {
		try {
			if (WRITE_FILE.get())
				writeFile(tag, msg, tr);
			if (DEBUG.get()) {
				return Log.i(tag, "" + msg, tr);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	public static int w(String tag, String msg) {
		try {
			if (WRITE_FILE.get())
				writeFile(tag, msg);
			if (DEBUG.get()) {
				return Log.w(tag, "" + msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	public static int w(String tag, String msg, Throwable tr) {
		try {
			if (WRITE_FILE.get())
				writeFile(tag, msg, tr);
			if (DEBUG.get()) {
				return Log.w(tag, "" + msg, tr);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	public static int e(String tag, String msg) {
		try {
			if (WRITE_FILE.get())
				writeFile(tag, msg);
			if (DEBUG.get()) {
				return Log.e(tag, "" + msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	public static int e(String tag, String msg, Throwable tr) {
		try {
			if (WRITE_FILE.get())
				writeFile(tag, msg, tr);
			if (DEBUG.get()) {
				return Log.e(tag, "" + msg, tr);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * priority goes straight to Log.println; the file copy leaves it out and uses the same line
	 * format as the other levels.
	 */
	public static int println(int priority, String tag, String msg) {
		try {
			if (WRITE_FILE.get())
				writeFile(tag, msg);
			if (DEBUG.get()) {
				return Log.println(priority, tag, "" + msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Static synchronized, so it locks on the class object; both overloads share that lock.
	 */
	private static synchronized void writeFile(String tag, String msg) {
		PrintStream mPrintStream = null;
		try {
			File f = new File("/sdcard/360appstore-log.txt");
			if (!f.exists()) {
				// The return value is ignored; opening the stream in append mode would also create
				// a missing file.
				f.createNewFile();
			}
			// Append mode keeps earlier lines; a new stream per call means nothing stays open
			// between log calls.
			mPrintStream = new PrintStream(new FileOutputStream(f, true));
			mPrintStream.printf(FORMAT_STR, getSystemTime(), tag, msg);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing in finally releases the file descriptor even when printf throws.
			if (mPrintStream != null)
				mPrintStream.close();
		}
	}

	private static synchronized void writeFile(String tag, String msg, Throwable tr) {
		PrintStream mPrintStream = null;
		try {
			File f = new File("/sdcard/360appstore-log.txt");
			if (!f.exists()) {
				f.createNewFile();
			}
			mPrintStream = new PrintStream(new FileOutputStream(f, true));
			mPrintStream.printf(FORMAT_STR, getSystemTime(), tag, msg);
			// A null tr throws here, after the message line is already written; the exception is
			// caught below.
			tr.printStackTrace(mPrintStream);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mPrintStream != null)
				mPrintStream.close();
		}
	}

	private static String getSystemTime() {
		String strDate = null;
		try {
			// A new formatter per call, because SimpleDateFormat is not thread-safe and this
			// method runs from any caller thread. Milliseconds follow a colon, e.g. 13:05:09:042.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
			Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
			strDate = formatter.format(curDate);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null when formatting failed.
		return strDate;
	}
}
