/*
 * Shows one fixed web page in a WebView without a title bar, with a progress dialog covering the
 * load. The dialog opens right after loading starts and is dismissed by the client's
 * onPageFinished callback or by the back key.
 */
package com.android.obar;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebAlertActivity extends BaseActivity {

	private WebView web;

	ProgressDialog pd = null;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// requestWindowFeature must be called before setContentView to take effect.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.web_view);

		web = (WebView) findViewById(R.id.web_view);

		if (web != null) {

			web.setWebViewClient(new WebViewClient() {

				@Override
				public void onPageFinished(WebView view, String url) {

					pd.dismiss();
					super.onPageFinished(view, url);
				}

			});

			web.loadUrl("http://www.webportal.example");
			pd = ProgressDialog.show(this, null, "系统加载中...");

			web.reload();
			WebSettings webstting = web.getSettings();
			webstting.setJavaScriptEnabled(true);
			webstting.setSupportZoom(true);
			webstting.setBuiltInZoomControls(true);

		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Dismisses the loading dialog before the default back handling closes the activity.
			pd.dismiss();
		}

		return super.onKeyDown(keyCode, event);
	}

}
