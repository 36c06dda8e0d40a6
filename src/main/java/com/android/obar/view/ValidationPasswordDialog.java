/*
 * Shows a one-button notice dialog warning that account information cannot be changed once edited.
 * createDialog inflates the layout, fills the title and body, wires the button to dismiss the
 * dialog, then builds the dialog, centres it, sets its background and sizes it to four fifths of
 * the screen width before showing it.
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

public class ValidationPasswordDialog {
    private Context mContext;
    private CustomDialog2 dialog;
    private TextView title;
    private TextView body;
    private TextView button;

    /**
     * constructor
     */
    public ValidationPasswordDialog(Context context) {
        this.mContext = context;        
    }
   
    public void createDialog() {
        View conView = LayoutInflater.from(mContext).inflate(R.layout.activity_inventpayment_dialog, null);

        CustomDialog2.Builder builder = new CustomDialog2.Builder(mContext);
        builder.setContentView(conView);

        title = (TextView) conView.findViewById(R.id.invent_payment_titile);
        body = (TextView) conView.findViewById(R.id.invent_payment_body);
        button = (Button) conView.findViewById(R.id.invent_payment_submit);

        title.setText("注意事项");
        body.setText("账户信息一旦编辑，将无法更改");

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog field is read when the click happens, after builder.create has
                // already filled it in.
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        dialog = builder.create();
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setBackgroundDrawableResource(R.drawable.dialog_commend_bg);
        
        /**
         * 设置window的属性
         */
        WindowManager.LayoutParams params = window.getAttributes();
        int width = mContext.getResources().getDisplayMetrics().widthPixels;
        int height = mContext.getResources().getDisplayMetrics().heightPixels;
        // Only the width is changed. On a 1080-pixel-wide screen, 1080 * 4 / 5 gives 864, and
        // integer division drops any fraction.
        params.width = width * 4 / 5;
        window.setAttributes(params);
        dialog.show();
    }
}
