/*
 * Shows one shared modal with a message and up to three buttons: recharge opens
 * RechargeWebViewActivity, the optional share button opens SharedDialog, and cancel only closes
 * it. Callers get the single instance through getInstance, which stores their context in a static
 * field and rebuilds the inflater from it, and then call showDialog. Each button click dismisses
 * the current dialog before acting. showDialog inflates a fresh layout and builds a new Dialog on
 * every call, so show and disMiss act only on the latest one.
 */
package com.android.obar.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.obar.R;
import com.android.obar.RechargeWebViewActivity;

public class ChatNoGoinDialog implements View.OnClickListener {
	private Dialog dialog;
	private LayoutInflater inflater;
	private TextView message;
	private Button submit, cancel, share;
	/**
	 * Static so getInstance can set it before the holder first builds the instance; it is the
	 * context used for inflating, for building the Dialog and for starting activities.
	 */
	private static Context mContext;

	private ChatNoGoinDialog() {
		// Runs only once, when the holder class is first loaded inside getInstance; each later
		// getInstance gives the inflater its caller's context.
		inflater = LayoutInflater.from(mContext);
	}

	/**
	 * Holder whose static field is created on first access, so the instance is built lazily, and
	 * the JVM's class initialization makes that creation happen once.
	 */
	private static class ChatNoGoinDialogInstance {
		private static final ChatNoGoinDialog instance = new ChatNoGoinDialog();
	}

	/**
	 * 单例,避免多次new对象
	 */
	public static ChatNoGoinDialog getInstance(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("you must offer an context");
		}
		mContext = context;
		// Replacing the inflater on every call makes layouts inflate with the latest caller's
		// context rather than the one seen at first creation.
		ChatNoGoinDialogInstance.instance.inflater = LayoutInflater.from(context);
		return ChatNoGoinDialogInstance.instance;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.dialog_nogoin_submit:
			disMiss();
			Intent intent = new Intent(mContext, RechargeWebViewActivity.class);
			mContext.startActivity(intent);
			break;
		case R.id.dialog_nogoin_share:
			disMiss();
			SharedDialog.newInstance(mContext).createDialog();
			break;
		case R.id.dialog_nogoin_cancel:
			disMiss();
			break;
		default:
			break;
		}
	}

	/**
	 * 
	 * @param showMsg
	 *            显示的文字信息
	 * @param isShared
	 *            是否显示分享给好友
	 */
	public void showDialog(String showMsg, boolean isShared) {
		View convertView = inflater.inflate(R.layout.dialog_chatgoin, null);
		message = (TextView) convertView.findViewById(R.id.dialog_nogoin_message);
		submit = (Button) convertView.findViewById(R.id.dialog_nogoin_submit);
		share = (Button) convertView.findViewById(R.id.dialog_nogoin_share);
		cancel = (Button) convertView.findViewById(R.id.dialog_nogoin_cancel);
		message.setText(showMsg);
		// The share button and the dialog_nogoin_nots view are hidden or shown together; with
		// isShared false both become GONE and take no layout space.
		if (!isShared) {
			share.setVisibility(View.GONE);
			convertView.findViewById(R.id.dialog_nogoin_nots).setVisibility(View.GONE);
		} else {
			share.setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.dialog_nogoin_nots).setVisibility(View.VISIBLE);
		}
		submit.setOnClickListener(this);
		share.setOnClickListener(this);
		cancel.setOnClickListener(this);
		dialog = new Dialog(mContext, R.style.Theme_dialog_Alert);
		dialog.setContentView(convertView);
		dialog.show();
	}

	public void show() {
		// Does nothing before the first showDialog, because dialog is still null then.
		if (dialog != null) {
			dialog.show();
		}
	}

	public void disMiss() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

	}
}
