/*
 * Builds the app's alert dialog in one pass. The Builder only stores the title, the message or
 * content view, and the button labels with their listeners; create() inflates dialog_custom,
 * switches each section that was set to VISIBLE and wires the buttons. A click hands the listener
 * the dialog and the matching DialogInterface button constant.
 */
package com.android.obar.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.obar.R;

/**
 * The app's alert dialog: a title, a message or a content view, and up to two buttons. Built with
 * Builder; parts that are not set stay hidden.
 */
public class CustomDialog extends Dialog {

	/**
	 * The constructor is private, so dialogs can only come from Builder.create().
	 */
	private CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private View contentView;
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

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		/**
		 * The view shown under the title; it takes the place of the message.
		 */
		public Builder setContentView(View v) {
			this.contentView = v;
			return this;
		}

		/**
		 * The listener gets the dialog and DialogInterface.BUTTON_POSITIVE; it decides whether to
		 * dismiss.
		 */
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

		public CustomDialog create() {
			// The dialog is final so the click listeners below can pass it back to the caller.
			final CustomDialog dialog = new CustomDialog(context, R.style.Theme_dialog_Alert);
			View layout = LayoutInflater.from(context).inflate(R.layout.dialog_custom, null);
			if (title != null) {
				TextView titleView = (TextView) layout.findViewById(R.id.custom_dialog_title);
				titleView.setText(title);
				titleView.setVisibility(View.VISIBLE);
			}
			if (contentView != null) {
				FrameLayout content = (FrameLayout) layout.findViewById(R.id.custom_dialog_content);
				// The content view fills the width and keeps its own height; a view that already
				// has a parent makes addView throw.
				content.addView(contentView, new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				content.setVisibility(View.VISIBLE);
			} else if (message != null) {
				TextView messageView = (TextView) layout.findViewById(R.id.custom_dialog_message);
				messageView.setText(message);
				messageView.setVisibility(View.VISIBLE);
			}
			// The button row is shown when at least one label is set, so a dialog without buttons
			// has no empty bar.
			if (positiveButtonText != null || negativeButtonText != null) {
				layout.findViewById(R.id.custom_dialog_buttons).setVisibility(View.VISIBLE);
			}
			if (positiveButtonText != null) {
				Button positive = (Button) layout.findViewById(R.id.custom_dialog_positive);
				positive.setText(positiveButtonText);
				positive.setVisibility(View.VISIBLE);
				positive.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The listener is called without a null check, so a label must always be
						// set together with a listener.
						positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
					}
				});
			}
			if (negativeButtonText != null) {
				Button negative = (Button) layout.findViewById(R.id.custom_dialog_negative);
				negative.setText(negativeButtonText);
				negative.setVisibility(View.VISIBLE);
				negative.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
					}
				});
			}
			dialog.setContentView(layout);
			return dialog;
		}
	}
}
