/*
 * Shows a one-button notice with a title and text, centred at 63/81 of the screen width, and keeps
 * one shared instance. newInstance must run first, because it sets the context that both the
 * constructor and createDialog read.
 */
package com.android.obar.view;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.android.obar.R;

/**
 * One-button notice dialog, using the same holder singleton as SharedDialog. The inflater and
 * mContext are replaced on each call.
 */
public class ToastDialog {
	private TextView titleView,textView;
	private Button btn;
	private LayoutInflater inflater;
	private static Context mContext;
	private CustomDialog2 dialog;
	private ToastDialog() {
		inflater = LayoutInflater.from(mContext);
	}

	private static class ToastDialogInstance {
        private static final ToastDialog singleton = new ToastDialog();
    }
 
    //对外提供公共的访问方法
    public static ToastDialog newInstance(Context context) {
    	// Set before the holder class is touched, since the first access runs the constructor,
    	// which reads mContext.
    	mContext = context;
    	ToastDialogInstance.singleton.inflater = LayoutInflater.from(context);
        return ToastDialogInstance.singleton;
    }


	
	/**
	 * 
	* @Title: createDialog
	* @Description: 创建弹出框
	* @param title		提示标题
	* @param text		提示内容
	 */
	public void createDialog(String title, String text) {
		try {
			// Null title or text falls back to fixed default strings, so the dialog always shows
			// something.
			title=title==null?"标题":title;
			text=text==null?"目前没有任何描述":text;
			View convertView = inflater.inflate(R.layout.dialog_toast, null);
			titleView = (TextView) convertView.findViewById(R.id.dialog_toast_title);
			textView = (TextView) convertView.findViewById(R.id.dialog_toast_text);
			btn = (Button) convertView.findViewById(R.id.dialog_toast_btn);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The button reads the field when it is tapped, so after a second createDialog
					// it closes the newest notice, not its own.
					if (dialog != null) {
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
					}
				}
			});
			CustomDialog2.Builder builder = new CustomDialog2.Builder(mContext);
			titleView.setText(title);
			textView.setText(text);
			builder.setContentView(convertView);
			dialog = builder.create();
			
			Window dialogWindow = dialog.getWindow();
			dialogWindow.setGravity(Gravity.CENTER);
			
			DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
			int screenWidth  = dm.widthPixels;
			int screenHeight = dm.heightPixels;
	        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			// Multiplying first keeps precision: a 1080-pixel-wide screen yields 840 pixels.
			lp.width = screenWidth * 63 / 81;
	        dialogWindow.setAttributes(lp); 
	        dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 
	* @Title: isShowing
	* @Description: 判断是否正在显示
	 */
	public boolean isShowing() {
		if (dialog != null) {
			return dialog.isShowing();
		}
		return false;
	}
	public void dismiss() {
		if (dialog != null)
			if (dialog.isShowing())
				dialog.dismiss();
	}
}
