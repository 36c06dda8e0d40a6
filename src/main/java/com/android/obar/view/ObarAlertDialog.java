/*
 * Shows one reusable alert dialog with a title and either fixed text or an input box, plus
 * optional confirm and cancel buttons. newInstance stores the context and returns the shared
 * instance. createDialog inflates the layout, picks the visible views from its null arguments,
 * builds a CustomDialog2 at part of the screen width and shows it. The instance handles clicks on
 * both buttons: it closes the dialog and then calls the matching callback.
 */
package com.android.obar.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.obar.R;

/**
 * 带标题、文字或输入框的提示对话框
 */
public class ObarAlertDialog implements View.OnClickListener{
	
	/**
	 * Static because the singleton constructor reads it. Each call sets the context used by the
	 * inflater, the dialog and callbacks.
	 */
	private static Context mContext;
	private LayoutInflater inflater;
	private CustomDialog2 dialog;
	private TextView titleView,textView;
	private Button ensure,cancle;
	private EditText edit;
	/**
	 * The fixed text passed to createDialog; when it is null, the confirm click fills it from the
	 * input box.
	 */
	private String text;
	private doEnsuer doEnsuer;
	private doCancle doCancle;
	
	/**
	 * 新实例
	 * @param context 上下文
	 * @return 对话框实例
	 */
	public static ObarAlertDialog newInstance(Context context) {
		// The holder's instance is created on first access, after mContext is set here, so the
		// constructor inflates with this context.
		mContext = context;
		ToastDialogInstance.instance.inflater = LayoutInflater.from(context);
		return ToastDialogInstance.instance;
	}
	
	private static class ToastDialogInstance {
		private static final ObarAlertDialog instance = new ObarAlertDialog();
	}
	
	private ObarAlertDialog() {
		inflater = LayoutInflater.from(mContext);
	}
	
	@Override
	public void onClick(View v) {
		// Dismissal comes first, so the callback sees a closed dialog and can open a new one.
		dismiss();
		switch(v.getId()){
		case R.id.dialog_alert_ensure:
			// A null text means the input box was shown; its trimmed content is passed to doEnsuer
			// and stays in text until the next createDialog.
			if(text == null){
				text = edit.getText().toString().trim();
			}
			// Reached only when doEnsuer was non-null, since the button is hidden otherwise.
			doEnsuer.doback(mContext, text);
			break;
		case R.id.dialog_alert_cancle:
			doCancle.doback();
			break;
		}
	}
	
	/**
	 * 创建Dialog
	 * @param title 标题
	 * @param textContent 文字内容
	 * @param doEnsuer 点击确定按钮事件
	 * @param doCancle 点击取消按钮事件
	 */
	public void createDialog(String title,String textContent,doEnsuer doEnsuer, doCancle doCancle){
		// Any exception while building is printed, and the dialog is then not shown.
		try {
			if(title == null)
				title = "标题";
			this.text = textContent;
			this.doCancle = doCancle;
			this.doEnsuer = doEnsuer;
			View convertView = inflater.inflate(R.layout.dialog_alert, null);
			titleView = (TextView)convertView.findViewById(R.id.dialog_alert_title);
			textView = (TextView)convertView.findViewById(R.id.dialog_alert_text);
			ensure = (Button)convertView.findViewById(R.id.dialog_alert_ensure);
			cancle = (Button)convertView.findViewById(R.id.dialog_alert_cancle);
			edit = (EditText)convertView.findViewById(R.id.dialog_alert_edit);
			ensure.setOnClickListener(this);
			cancle.setOnClickListener(this);
			// Null content shows the input box in place of the text; a null callback hides its
			// button.
			if(textContent == null){
				textView.setVisibility(View.GONE);
				edit.setVisibility(View.VISIBLE);
			}else{
				textView.setVisibility(View.VISIBLE);
				edit.setVisibility(View.GONE);
			}
			if(doEnsuer == null){
				ensure.setVisibility(View.GONE);
			}else{
				ensure.setVisibility(View.VISIBLE);
			}
			if(doCancle == null){
				cancle.setVisibility(View.GONE);
			}else{
				cancle.setVisibility(View.VISIBLE);
			}
			
			CustomDialog2.Builder builder = new CustomDialog2.Builder(mContext);
			titleView.setText(title);
			textView.setText(textContent);
			builder.setContentView(convertView);
			dialog = builder.create();
			Window window = dialog.getWindow();
			window.setGravity(Gravity.CENTER);
			int scaleX = mContext.getResources().getDisplayMetrics().widthPixels;
			int scaleY = mContext.getResources().getDisplayMetrics().heightPixels;
			WindowManager.LayoutParams params = window.getAttributes();
			// The dialog is 63/81 of the screen width, e.g. 1080 * 63 / 81 = 840 px; the height is
			// left unchanged.
			params.width = scaleX * 63 / 81;
			window.setAttributes(params);
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public boolean isShowing(){
		return dialog != null ? dialog.isShowing() : false;
	}
	
	public void dismiss() {
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
	}
	
	public interface doEnsuer{
		public void doback(Context mContext,String text);
	};
	
	public interface doCancle{
		public void doback();
	};
	
}
