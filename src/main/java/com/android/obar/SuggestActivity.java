/*
 * Collects free-text feedback and hands it off to a service. The submit listener trims the field,
 * sends non-empty text in an intent to a service of this app, then closes the screen with a
 * thank-you toast; empty text keeps the screen open and refocuses the field.
 */
package com.android.obar;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

/**
 * 用户意见反馈Activity<br>
 * 供用户对app意见进行反馈
 * 
 */
public class SuggestActivity extends BaseActivity {
	/**
	 * 反馈信息框
	 */
	private EditText edit;
	/**
	 * 返回按钮
	 */
	private ImageButton back;
	/**
	 * 提交按钮
	 */
	private Button submit;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		//app错误统计
		MobclickAgent.onError(this);
		
		MainApplication.addActivity(this);
		setContentView(R.layout.activity_user_suggest);

		edit = (EditText) findViewById(R.id.suggest_edit_msg);
		submit = (Button) findViewById(R.id.suggest_btn_submit);
		back = (ImageButton) findViewById(R.id.suggest_btn_return);
		
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				//获取填写的信息
				String message = edit.getText().toString().trim();
				
				// Passes only when the trimmed text has at least one character, so input made only
				// of spaces trims to "" and takes the else branch.
				if (message != null && (message == null || message.length() != 0)) {
					
					//发送意见反馈的service
					
					Intent intent = new Intent();
					
					intent.setAction("com.android.obar.SuggestActivity");
					intent.putExtra("message", message);
					// Android 5 and later start services only by explicit intents
					intent.setPackage(getPackageName());
					
					// Whatever service of this app declares this action gets the trimmed text under
					// the "message" extra.
					startService(intent);
									
					// Closes the screen right after handing off the message; the sending happens
					// in the service, so no result is awaited here.
					finish();
					
					toast("感谢您的支持！祝您生活愉快！", Toast.LENGTH_LONG);
				} else {
					toast("亲，什么都没有写哦！", Toast.LENGTH_LONG);
					edit.requestFocus();
				}
			}
		});

	}

}
