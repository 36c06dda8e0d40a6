/*
 * Shows the app name and the installed version, and opens the feedback or web screen. The return
 * button only finishes this screen. Each create adds the screen to MainApplication's set so a
 * global exit can close it, and the resume and pause pair reports page visits to StatService.
 */
package com.android.obar;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.obar.util.HelpUtils;
import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

/**
 * 关于<br>
 * 显示应用名称和当前版本, 进入意见反馈和官方网站
 */
public class AboutActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		// Adds this screen to the weak set that MainApplication.clearAllActivity finishes on exit.
		MainApplication.addActivity(this);
		setContentView(R.layout.activity_about);

		ImageButton returnBtn = (ImageButton) findViewById(R.id.about_btn_return);
		returnBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		((TextView) findViewById(R.id.about_name)).setText(getString(R.string.app_name));
		((TextView) findViewById(R.id.about_version)).setText("当前版本:"
				+ HelpUtils.getVersionName(this));

		findViewById(R.id.about_btn_suggest).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(AboutActivity.this, SuggestActivity.class));
			}
		});
		findViewById(R.id.about_btn_web).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(AboutActivity.this, WebAlertActivity.class));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// StatService.onResume and onPause must come in pairs; both follow the superclass calls,
		// which also register and unregister the base broadcast receiver.
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
