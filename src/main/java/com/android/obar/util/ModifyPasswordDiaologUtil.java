/*
 * Shows a bottom-anchored, semi-transparent dialog that offers to change the login password or the
 * cash password, each option dismissing the dialog and opening its activity from the given
 * context. The cash password option is hidden when the stored role is "0".
 */
package com.android.obar.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.android.obar.Accont_reset_password_Activity;
import com.android.obar.ModifyCashPasswordActivity;
import com.android.obar.R;
import com.android.obar.view.CustomDialog2;

public class ModifyPasswordDiaologUtil {
	private final Context mContext;
	/**
	 * Static so the click listeners, attached before the dialog exists, reach the one built later
	 * in ShowModiyPasswordDailog; each call replaces it.
	 */
	private static CustomDialog2 dialog;

	public ModifyPasswordDiaologUtil(Context mContext) {
		this.mContext = mContext;
	}

	public void ShowModiyPasswordDailog(dialogCallBack callback,final Context activity) {
		CustomDialog2.Builder builder = new CustomDialog2.Builder(mContext);
		View view = LayoutInflater.from(mContext).inflate(R.layout.alert_dialog_modify_password, null);
		builder.setContentView(view);
		
		view.findViewById(R.id.alert_modify_loginpwd).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent(activity,Accont_reset_password_Activity.class);
				activity.startActivity(intent);
			}
		});
		view.findViewById(R.id.alert_modify_cashpwd).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent(activity,ModifyCashPasswordActivity.class);
				activity.startActivity(intent);
			}
		});
		view.findViewById(R.id.alert_modify_cancle).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		SharedPreferences preferences = mContext.getSharedPreferences("SHARE_PREFERENCES", // 存储文件名
				Context.MODE_PRIVATE);
		// Role defaults to "1" when nothing is stored, which keeps the cash password option
		// visible.
		String role = preferences.getString("role", "1");
		if (role.equals("0")) {
			view.findViewById(R.id.alert_modify_cashpwd).setVisibility(View.GONE);
		}
		
		dialog = builder.create();
		Window dialogWindow = dialog.getWindow();
		// The window's current width is read first; the same attributes object is then narrowed to
		// 90% of it, made 80% opaque and given a bottom-entry animation.
		int width = dialogWindow.getAttributes().width;
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		lp.alpha = 0.8f;
		lp.width = (int) (width*0.9);
		dialogWindow.setWindowAnimations(R.style.DialogBottomEnter);		
		dialog.show();
	}

	public interface dialogCallBack {
		public void doback();
	}
}
