/*
 * Shows a fixed notice with one button, telling the user that the payment account or withdrawal
 * password is not set yet. createDialog inflates the layout, fills the title and body texts, sizes
 * the window and shows it. Pressing the button dismisses the dialog and then runs the caller's
 * callBack.
 */
package com.android.obar.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.android.obar.R;

public class InventPayment_dialog {
	private TextView title;
	private TextView body;
	private TextView button;
	private Context mContext;
	private CustomDialog2 dialog;
	public InventPayment_dialog( Context context) {
		this.mContext=context;
	}

	public void createDialog(final callBack callBack) {
				View convertView = LayoutInflater.from(mContext).inflate(R.layout.activity_inventpayment_dialog,
						null);
				CustomDialog2.Builder builder = new CustomDialog2.Builder(mContext);
				builder.setContentView(convertView);
				title = (TextView)convertView.findViewById(R.id.invent_payment_titile);
				body= (TextView)convertView.findViewById(R.id.invent_payment_body);
				button= (Button)convertView.findViewById(R.id.invent_payment_submit);	
				title.setText("注意事项");
				body.setText("您的支付宝账户或提现密码尚未设置,为了您的安全,请尽快设置!");
				// The listener reads the dialog field at click time; the field is assigned below
				// before show, so the check passes once the dialog is visible, and doback runs
				// only after dismiss.
				button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (dialog != null) 
						{
							dialog.dismiss();
							callBack.doback();
						}
						
					}
				});
				dialog = builder.create();
				Window window = dialog.getWindow();

				window.setGravity(Gravity.CENTER);
				window.setBackgroundDrawableResource(R.drawable.dialog_commend_bg);
				WindowManager.LayoutParams contentViewParams = window.getAttributes();
				int width = mContext.getResources().getDisplayMetrics().widthPixels;
				int hight = mContext.getResources().getDisplayMetrics().heightPixels;
				// Four fifths of the screen width, so 1080 px gives 864 px; the window height is
				// left unchanged.
				contentViewParams.width = width * 4 / 5;
				window.setAttributes(contentViewParams);
				dialog.show();
	}
    public interface callBack
    {
    	void doback();
    }
}
