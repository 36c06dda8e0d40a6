/*
 * A fixed complaint dialog built through a nested Builder. The builder collects a title and two
 * optional button labels with their listeners, and create() inflates dialog_complaint, fills it in
 * and makes it the dialog's content. A button without a label is hidden; a labelled button passes
 * clicks to its listener along with the dialog and the matching DialogInterface button constant,
 * and leaves dismissing to that listener.
 */
package com.android.obar.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.obar.R;

/**
 * A dialog with a title, a text box (id etContent) for the complaint and two buttons. The button
 * listeners read the text with dialog.findViewById(R.id.etContent).
 */
public class ComplaintCustomDialog extends Dialog {

	public ComplaintCustomDialog(Context context) {
		super(context, R.style.Theme_dialog_Alert);
	}

	public static class Builder {
		private Context context;
		private String title;
		private String positiveButtonText;
		private String negativeButtonText;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText,
				DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeButtonText,
				DialogInterface.OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		public ComplaintCustomDialog create() {
			final ComplaintCustomDialog dialog = new ComplaintCustomDialog(context);
			View layout = LayoutInflater.from(context).inflate(R.layout.dialog_complaint, null);
			((TextView) layout.findViewById(R.id.custom_dialog_title)).setText(title);
			Button positive = (Button) layout.findViewById(R.id.custom_dialog_positive);
			Button negative = (Button) layout.findViewById(R.id.custom_dialog_negative);
			if (positiveButtonText != null) {
				positive.setText(positiveButtonText);
				positive.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The listener given with the label is called without a null check, so a
						// label must come with a listener.
						positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
					}
				});
			} else {
				// GONE takes the button out of the layout, not just out of sight.
				positive.setVisibility(View.GONE);
			}
			if (negativeButtonText != null) {
				negative.setText(negativeButtonText);
				negative.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
					}
				});
			} else {
				negative.setVisibility(View.GONE);
			}
			dialog.setContentView(layout);
			return dialog;
		}
	}
}
