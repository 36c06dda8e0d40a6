/*
 * Shows the payment page and the reward page inside an embedded WebView, with JavaScript and zoom
 * enabled. The prize and recharge buttons switch between the pages: each one loads its page, hides
 * itself and shows the other. The WebViewClient shows the progress bar when a page starts and
 * hides it when it finishes. In between, the WebChromeClient moves the bar. The return button
 * calls onBackPressed rather than going back in the WebView's own history.
 */
package com.android.obar;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

/**
 * 充值webview类
 */
public class RechargeWebViewActivity extends BaseActivity {

	private WebView mRechargeWebView = null;
	private String id;
	private String url = null;
	private Button prizeBtn;
	private Button rechargeBtn;
	private ProgressBar mWebViewLoadingProgressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		MainApplication.addActivity(this);
		setContentView(R.layout.activity_recharge_webview);
		prizeBtn = (Button) findViewById(R.id.Prize_btn);
		rechargeBtn = (Button) findViewById(R.id.recharge_btn);
		mWebViewLoadingProgressBar = (ProgressBar) findViewById(R.id.pbWebViewLoading);
		mRechargeWebView = (WebView) findViewById(R.id.wvRecharge);
		// Wide viewport together with overview mode scales a page laid out for a desktop width
		// down to fit the screen.
		mRechargeWebView.getSettings().setUseWideViewPort(true);
		mRechargeWebView.getSettings().setLoadWithOverviewMode(true);
		mRechargeWebView.getSettings().setJavaScriptEnabled(true);
		mRechargeWebView.getSettings().setSupportZoom(true);
		mRechargeWebView.getSettings().setBuiltInZoomControls(true);

		// These callbacks fire for every navigation, including links followed inside the page, not
		// only for the loadUrl calls below.
		mRechargeWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String pageUrl,
					Bitmap favicon) {
				super.onPageStarted(view, pageUrl, favicon);
				mWebViewLoadingProgressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String pageUrl) {
				super.onPageFinished(view, pageUrl);
				mWebViewLoadingProgressBar.setVisibility(View.GONE);
			}
		});
		// progress runs from 0 to 100 while a page loads and is passed to the bar unchanged.
		mRechargeWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view,
					int progress) {
				mWebViewLoadingProgressBar.setProgress(progress);
			}
		});
		// id must be read before the first loadUrl; with no saved id it is empty, so the URL ends
		// with "userid=".
		id = sharedPrefs.getString("id", "");
		url = "http://m.service.example/payment.php?userid="+id;
		mRechargeWebView.loadUrl(url);
		
		findViewById(R.id.recharge_btn_return).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		//奖励按钮
		prizeBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				rechargeBtn.setVisibility(View.VISIBLE);
				prizeBtn.setVisibility(View.GONE);
				// Overwrites url, so the field always holds the page requested most recently by
				// this activity.
				url = "http://api.service.example/appAPI/reward?device=android&userId="+id;
				mRechargeWebView.loadUrl(url);
			}
		});
		rechargeBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				rechargeBtn.setVisibility(View.GONE);
				prizeBtn.setVisibility(View.VISIBLE);
				url = "http://m.service.example/payment.php?userid="+id;
				mRechargeWebView.loadUrl(url);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 调用百度移动统计SDK
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 调用百度移动统计SDK
		StatService.onPause(this);
	}
}
