/*
 * Shows a dialog reporting a review status, then runs a callback when the user taps its button.
 * The layout is inflated, its title is chosen from the state code and its body set to the reason.
 * The dialog is held in a static field assigned after the click listener is set; the listener
 * reads that field at click time, so it dismisses whichever dialog any instance created last.
 */
package com.android.obar.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.android.obar.R;
import com.android.obar.view.CustomDialog2;

public class SaleInfoDialogUtil {

    private static CustomDialog2 dialog;
    private final Context mContext;
    private TextView title;
    private TextView text;

    public SaleInfoDialogUtil(Context mContext) {
        this.mContext = mContext;
    }

    public void ShowSaleInfoDialog(final dialogCallBack callback, String state, String reason) {
        CustomDialog2.Builder builder = new CustomDialog2.Builder(mContext);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View dialogview = inflater.inflate(R.layout.alert_dialog_sale_info, null);
        builder.setContentView(dialogview);
        title = (TextView) dialogview.findViewById(R.id.alert_sale_info_tv_title);
        text = (TextView) dialogview.findViewById(R.id.alert_sale_info_tv_text);
        // "0", "1" and "2" give the titles under review, review passed and review failed; any
        // other code leaves the layout's own texts and ignores reason. A null state throws from
        // equals.
        if (state.equals("0")) {
            title.setText("正在审核");
            text.setText(reason);
        } else if (state.equals("1")) {
            title.setText("审核成功");
            text.setText(reason);
        } else if (state.equals("2")) {
            title.setText("审核失败");
            text.setText(reason);
        }
        TextView btn = (TextView) dialogview.findViewById(R.id.alert_sale_info_btn);
        btn.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before the callback, so the callback runs with the dialog already
                // closing.
                dialog.dismiss();
                callback.doback();
            }
        });
        // Assigned before show, so the field is set by the time a click can reach the listener.
        dialog = builder.create();
        dialog.show();
    }

    public interface dialogCallBack {
        public void doback();
    }

}
