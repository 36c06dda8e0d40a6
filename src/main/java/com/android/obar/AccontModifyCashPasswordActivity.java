/*
 * Screen that asks for an email address and submits it to the findPayPassword endpoint to reset
 * the withdrawal password. The submit click checks the field, builds the request URL and runs a
 * ResetPasswordTask. That task's TerminationTask callback reports the result with a toast and
 * closes the screen only on success. The back button closes the screen with no transition
 * animation.
 */
package com.android.obar;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.obar.bean.DataResult;
import com.android.obar.task.ResetPasswordTask;
import com.android.obar.task.TerminationTask;
import com.umeng.analytics.MobclickAgent;

public class AccontModifyCashPasswordActivity extends BaseActivity {
	/**
	 * Same view as password_Email, kept as a field so the submit handler can move focus back to it
	 * when the input is empty.
	 */
	private EditText emailEt;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		MainApplication.addActivity(AccontModifyCashPasswordActivity.this);
		setContentView(R.layout.activity_account_reset_password);
		TextView title = (TextView) findViewById(R.id.password_content_title);
		title.setText("重置提现密码");

		final EditText password_Email = ((EditText) findViewById(R.id.password_content_edit));
		emailEt = password_Email;
		ImageButton return_btn = (ImageButton) findViewById(R.id.password_content_btn_return);
		return_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(0, 0);
			}
		});
		
		Button resetBtn = (Button) findViewById(R.id.password_content_btn_submit);
		resetBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The text is trimmed, so input made only of spaces counts as empty and stops here
				// without sending a request.
				String EmailMessage = password_Email.getText().toString().trim();
				if (EmailMessage == null || (EmailMessage != null && EmailMessage.length() == 0)) {
					toast("邮箱不能为空！", Toast.LENGTH_SHORT);
					emailEt.requestFocus();
					return;
				}
				// Uri.encode escapes characters such as @ and + so the address reaches the server
				// as a single query parameter value.
				String	URL = "http://api.obar.example/oubaAPI/findPayPassword?email="+Uri.encode(EmailMessage);
				ResetPasswordTask<String> rp = new ResetPasswordTask<String>(AccontModifyCashPasswordActivity.this, new TerminationTask() {
					@Override
					public void onTermination1(boolean post_state) {
					}

					@Override
					public void onTermination(boolean post_state, DataResult dataResult) {

						if (post_state) {
							toast("恭喜您，发送成功", Toast.LENGTH_SHORT);
							finish();
						} else {
							toast("对不起，操作失败", Toast.LENGTH_SHORT);
						}
					}
				}, false);
				rp.execute(URL);
			}
		});
	}




}
