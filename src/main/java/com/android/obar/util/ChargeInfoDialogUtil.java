/*
 * Shows a centered dialog built from the charge-info layout; pressing its submit button dismisses
 * the dialog and then notifies the caller through dialogCallBack.
 */
package com.android.obar.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.android.obar.R;
import com.android.obar.view.CustomDialog2;

public class ChargeInfoDialogUtil {
	private final Context mContext;

	public ChargeInfoDialogUtil(Context mContext) {
		this.mContext = mContext;
	}

	public void ShowChargeInfoDailog(final dialogCallBack callback) {
		CustomDialog2.Builder builder = new CustomDialog2.Builder(mContext);
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.activity_chargeinfo_dialog, null);
		builder.setContentView(view);
		Button submitButton=(Button)view.findViewById(R.id.charge_info_submit);
		// each dialog's button dismisses that dialog
		final CustomDialog2 dialog = builder.create();
		// The listener captures the dialog created just above, so the dialog has to be built
		// before the listener is attached.
		submitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				callback.doback();
			}
		});
		
		
		// Gravity and background are set on the dialog's window before show so the dialog appears
		// with them from the start.
		Window dialogWindow = dialog.getWindow();
		dialogWindow.setGravity(Gravity.CENTER);
		dialogWindow.setBackgroundDrawableResource(R.drawable.dialog_commend_bg);
		dialog.show();

	}

	public interface dialogCallBack {
		public void doback();
	}
}
