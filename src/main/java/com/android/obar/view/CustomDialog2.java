/*
 * Wraps a caller's own view in the app's dialog frame. The Builder keeps an optional title and
 * content view, and create() inflates dialog_custom2, shows only the parts that were set and makes
 * the layout the dialog's content. There are no buttons, so closing the dialog is up to the
 * caller.
 */
package com.android.obar.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.obar.R;

/**
 * The app's frame for dialogs that bring their own view: an optional title over the given
 * content view. Callers size and place the window themselves after create().
 */
public class CustomDialog2 extends Dialog {

	private CustomDialog2(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private Context context;
		private String title;
		private View contentView;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setContentView(View v) {
			this.contentView = v;
			return this;
		}

		public CustomDialog2 create() {
			CustomDialog2 dialog = new CustomDialog2(context, R.style.Theme_dialog_Alert);
			View layout = LayoutInflater.from(context).inflate(R.layout.dialog_custom2, null);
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
			}
			dialog.setContentView(layout);
			return dialog;
		}
	}
}
