/*
 * Screen for resetting the login password by email. It reuses the layout of the
 * withdrawal-password screen but changes the title and posts to the findPassword endpoint. On
 * submit it checks the trimmed address and starts a ResetPasswordTask whose callback toasts the
 * result and, on success, closes the screen without animation. At the same time a background
 * runnable counts down on the submit button. Each label change is handed to mHandler so the view
 * is updated on the thread that created the handler.
 */
package com.android.obar;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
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

public class Accont_reset_password_Activity extends BaseActivity {
	private EditText emailEt;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		MainApplication.addActivity(Accont_reset_password_Activity.this);
		setContentView(R.layout.activity_account_reset_password);
		TextView title = (TextView) findViewById(R.id.password_content_title);
		title.setText("重置登陆密码");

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
			public void onClick(final View v) {

				String EmailMessage = password_Email.getText().toString().trim();
				if (EmailMessage == null || (EmailMessage != null && EmailMessage.length() == 0)) {
					toast("邮箱不能为空！", Toast.LENGTH_SHORT);
					emailEt.requestFocus();
					return;
				}
				String URL = "http://api.obar.example/oubaAPI/findPassword?email="
						+ Uri.encode(EmailMessage);
				ResetPasswordTask<String> rp = new ResetPasswordTask<String>(
						Accont_reset_password_Activity.this,
						new TerminationTask() {
							@Override
							public void onTermination1(boolean post_state) {
							}

							@Override
							public void onTermination(boolean post_state,
									DataResult dataResult) {

								if (post_state) {
									toast("恭喜您，发送成功", Toast.LENGTH_SHORT);
									finish();
									overridePendingTransition(0, 0);
								} else {
									toast("对不起，操作失败", Toast.LENGTH_SHORT);
								}
							}
						}, false);
				rp.execute(URL);
				
				// Count down on the button label, keeping it unclickable meanwhile
				executorService.execute(new Runnable() {
					@Override
					public void run() {
						// The label is read once before any change, so every step shows the base
						// text plus a counter rather than a growing suffix.
						final String submitName=(String) ((Button)v).getText();
						// Runs six steps, showing (5) down to (0), each followed by a one-second
						// sleep, so the button stays unclickable for about six seconds.
						for(int i=5;i>=0;i--){
							// A final copy of the loop counter is needed because the posted
							// runnable captures it.
							final int index=i;
							   mHandler.post(new Runnable() {
					                public void run() {
					            		if (v instanceof Button) {
					            			v.setClickable(false);
					            			Button but =(Button) v;
					            			but.setText(submitName+"("+index+")");
					            		}
					                }
					            });       
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						v.setClickable(true);
					}
				});
			}
		});
	}
	
	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run on the
	 * main looper.
	 */
	private Handler mHandler = new Handler();




}
