/*
 * Shows the installed version name and lets the user start an update check through UpdataAppTask.
 * onResume and onPause report to StatService in matching pairs.
 */
package com.android.obar;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.obar.task.UpdataAppTask;
import com.android.obar.util.HelpUtils;
import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

/**
 * 版本显示更新Activity<br>
 * 显示当前版本信息并进行新版本的加载更新
 * 
 */
public class VersionActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		//app错误统计
		MobclickAgent.onError(this);
		
		MainApplication.addActivity(this);
		setContentView(R.layout.activity_version);
		
		ImageButton title_return = (ImageButton)findViewById(R.id.version_btn_return);
		title_return.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// 检查更新
		Button check_Version = (Button)findViewById(R.id.version_btn_check);
		check_Version.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new UpdataAppTask(VersionActivity.this, true).execute();
			}
		});

		StringBuffer content = new StringBuffer();
		// HelpUtils.getVersionName supplies the text, so the buffer holds one line, "当前版本:"
		// followed by that name.
		content.append("当前版本:" + HelpUtils.getVersionName(this));

		TextView contentView = (TextView)findViewById(R.id.version_content);
		contentView.setText(content);

	}
    
    @Override
	protected void onResume() {
		super.onResume();
    	// Paired with the StatService.onPause call in onPause, so each visible period of this
    	// screen is reported as a start and an end.
    	StatService.onResume(this);
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	StatService.onPause(this);
    }


}
