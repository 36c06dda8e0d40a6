/*
 * Shows a modal progress spinner with no text. Each show call builds a new Dialog and replaces the
 * field, so disMiss closes only the one from the most recent show.
 */
package com.android.obar.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.android.obar.R;

public class SendDialog {
	private Context mContext;
	private Dialog dialog;
	

	public SendDialog(Context mContext) {
		this.mContext = mContext;
	}
	@SuppressLint("NewApi")
	public void show() {
		// With a null context, show does nothing and disMiss then has nothing to close.
		if (mContext != null) {
		View convertView = LayoutInflater.from(mContext).inflate(R.layout.dialog_progress, null);
		dialog = new Dialog(mContext, R.style.Theme_dialog_Alert);
		ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		progressBar.setLayoutParams(layoutParams);
		progressBar.setBackground(null);
		dialog.setContentView(convertView);
		dialog.show();
		}
	}
	public void disMiss() {
		if (mContext != null) {
			if (dialog != null) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		}
	}
}
