/*
 * Fetches the client version record from the server and shows an update prompt for it.
 * versionAlert turns the HTML description into plain text with one line per "；"-separated item,
 * then wires two buttons: update opens the download URL, and decline closes the prompt. When the
 * version's type is not 0, either button also ends the app, through killProcess or
 * clearAllActivity.
 */
package com.android.obar.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.obar.MainApplication;
import com.android.obar.R;
import com.android.obar.bean.ClientVersion;
import com.android.obar.bean.DataResult;
import com.android.obar.dao.ServerDao;
import com.android.obar.util.HelpUtils;

/**
 * 自动检测是否有更新
 */
public class UpdataApp {
	private static String savePath;
	private Context context;
	private static CustomDialog2 dialog;
	/**
	 * Only passes the call through; what is returned depends entirely on ServerDao.
	 */
	public static DataResult<ClientVersion> checkUpdataApp(ServerDao serverDao,Context context) {
		return serverDao.getClientVersion(context);
	}

	public static void versionAlert(final ClientVersion version, final Activity context) {
		int flag = version.getType();// 0:弹出更新对话框，无须强制用户更新app 1:弹出更新对话框，强制用户更新app
		boolean isNeedUpdata = false;
		if (flag != 0) {
			isNeedUpdata = true;
		}
		CustomDialog2.Builder builder = new CustomDialog2.Builder(context);
		View view = LayoutInflater.from(context).inflate(R.layout.alert_dialog_showupdate, null);
		builder.setContentView(view);
		
		String info = Html.fromHtml(version.getUpdateDescription()).toString();
		
		Log.i("替换前", info.toString());
		
		// Only the last "；" is cut off along with anything after it, and each one left is followed
		// by a line break; "A；B；" becomes "A；" and "B" on two lines.
		int index = info.lastIndexOf("；");
		
		String info2 = index >= 0 ? (String) info.subSequence(0, index) : info;
		
		info2 = info2.replace("；", "；\n");
		
		Log.i("替换后", info2.toString());
		
		((TextView) view.findViewById(R.id.dialog_tv_update)).setText(info2);

		final boolean isNeedUpdata2 = isNeedUpdata;
		((Button) view.findViewById(R.id.dialog_btn_update)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reads the static field at click time, which holds the dialog assigned further
				// down, before show.
				dialog.dismiss();
				Uri uri = Uri.parse(version.getUpdateUrl());
				HelpUtils.hasIntentToActivities(context, Intent.ACTION_VIEW, uri);
				
				// A forced update ends the process after the download URL is handed off, so the
				// user cannot go back to the old version.
				if (isNeedUpdata2) {
					// 杀掉进程，结束程序
					android.os.Process.killProcess(android.os.Process.myPid());
					System.exit(0);
				}

			}
		});

		((Button) view.findViewById(R.id.dialog_btn_unUpdate)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Declining dismisses the dialog; a forced update also closes the app.
				dialog.dismiss();
				if (isNeedUpdata2) {
					MainApplication.clearAllActivity();
				}
			}
		});
		// Stored statically, so a later versionAlert replaces it and the older prompt's buttons
		// then dismiss the newer one.
		dialog = builder.create();
		dialog.show();
	}
}
