/*
 * Static helpers that check input and read package data: email format, the manifest channel,
 * version code and name, MD5 hashes, and starting an Intent only when some activity can handle it.
 * Failed package lookups are logged and replaced with defaults of "0" or "" instead of being
 * thrown.
 */
package com.android.obar.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.android.obar.tool.Md5Tool;

import java.util.regex.Pattern;

/**
 * 帮助类: 邮箱校验、版本、渠道、MD5、打开链接
 */
public class HelpUtils {

	private static final String TAG = "HelpUtils";

	private static final Pattern EMAIL = Pattern
			.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	/**
	 * 邮箱格式是否正确
	 */
	public static boolean emailFormat(String email) {
		return email != null && EMAIL.matcher(email.trim()).matches();
	}

	/**
	 * 渠道, 即manifest中的 UMENG_CHANNEL
	 */
	public static String getChannelInfo(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			// metaData is null when the manifest declares no meta-data entries at all.
			if (info.metaData != null) {
				Object channel = info.metaData.get("UMENG_CHANNEL");
				if (channel != null) {
					return channel.toString();
				}
			}
		} catch (Exception e) {
			MyLog.e(TAG, e.getMessage(), e);
		}
		return "";
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
		} catch (Exception e) {
			MyLog.e(TAG, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * 版本号
	 */
	public static String getVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? "0" : String.valueOf(info.versionCode);
	}

	/**
	 * 版本名
	 */
	public static String getVersionName(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null || info.versionName == null ? "" : info.versionName;
	}

	/**
	 * MD5, 32位小写十六进制
	 */
	public static String getMD5(String str) {
		return new Md5Tool().getMD5Str(str);
	}

	/**
	 * 找回密码的校验串: 邮箱的MD5
	 */
	public static String getMD5Auth(String email) {
		// Gives the same value as getMD5; the email is hashed exactly as given, with no trimming
		// and no change of case.
		return getMD5(email);
	}

	/**
	 * 有能处理的界面时打开
	 */
	public static void hasIntentToActivities(Context context, String action,
			Uri uri) {
		Intent intent = new Intent(action, uri);
		// startActivity would throw ActivityNotFoundException if nothing could handle the intent,
		// so in that case this method does nothing.
		if (!context.getPackageManager().queryIntentActivities(intent, 0)
				.isEmpty()) {
			context.startActivity(intent);
		}
	}
}
