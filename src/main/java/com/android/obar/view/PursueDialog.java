/*
 * Builds and shows a titled choice dialog whose items call back with a fixed greeting text and the
 * dialog. Each createDialog call makes a new CustomDialog. The listeners read the dialog field
 * when clicked, so they receive the one created at the end of that same call.
 */
package com.android.obar.view;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.android.obar.R;

/**
 * 追求对话框
 */
public class PursueDialog {

	private CustomDialog dialog;
	private Context context;
	
	public PursueDialog(Context context) {
		this.context = context;
	}
	
	public void createDialog(final OnPursueItemClick itemClick){
		CustomDialog.Builder builder = new CustomDialog.Builder(context);
		View contentView = LayoutInflater.from(context).inflate(R.layout.pursue, null);
		LinearLayout friendItem = (LinearLayout) contentView.findViewById(R.id.pursue_item_friend);
		LinearLayout photoItem = (LinearLayout) contentView.findViewById(R.id.pursue_item_photo);
		friendItem.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				itemClick.onClick("交个朋友呗?", dialog);
			}
		});
		// The photo item is hidden, so only the friend item can be clicked, although both
		// listeners stay set.
		photoItem.setVisibility(View.GONE);
		photoItem.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				itemClick.onClick("看下私照呗?", dialog);
			}
		});
		builder.setTitle("请选择");
		builder.setContentView(contentView);
		dialog = builder.create();
		dialog.show();
	}
	
	public interface OnPursueItemClick{
		public void onClick(String text, DialogInterface dialog);
	}
	
	
	
}
