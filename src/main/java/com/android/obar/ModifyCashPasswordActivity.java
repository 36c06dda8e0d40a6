/*
 * Lets the user reset the withdrawal password from three text fields. On submit, the fields are
 * checked for emptiness and the two new entries must match. One executor task then checks the old
 * password with serverDao and, only if that passes, sends the new one through updateMaster. A
 * second task counts the submit button down at the same time. Toasts and button changes are posted
 * back to the UI thread through the Handler made in onCreate.
 */
package com.android.obar;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class ModifyCashPasswordActivity extends BaseActivity {
	private TextView title;
	private TextView oldpwd;
	private TextView newpwd;
	private TextView new2pwd;
	private Button forget;
	private Button submit;
	/**
	 * Created on the main thread, so Runnables the executor tasks post here run on the UI thread,
	 * where toasts and button text may be changed.
	 */
	private Handler handler;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		MainApplication.addActivity(this);
		setContentView(R.layout.activity_modify_cash_password);
		// Must exist before initView installs the submit listener, whose background tasks post
		// through it.
		handler = new Handler();
		initView();
	}
	private void initView(){
		findViewById(R.id.modify_cash_password_btn_return).setOnClickListener(
				new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(0, 0);
			}
		});
		title = (TextView) findViewById(R.id.modify_cash_password_title);
		title.setText("重置提现密码");
		oldpwd = (TextView) findViewById(R.id.modify_cash_password_old);
		newpwd = (TextView) findViewById(R.id.modify_cash_password_new);
		new2pwd = (TextView) findViewById(R.id.modify_cash_password_new2);
		forget = (Button) findViewById(R.id.modify_cash_password_forget);
		forget.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		submit = (Button) findViewById(R.id.modify_cash_password_submit);
		forget.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Starts the other password screen without finishing this one, so Back returns
				// here.
				Intent intent = new Intent(ModifyCashPasswordActivity.this,AccontModifyCashPasswordActivity.class);
				startActivity(intent);
			}
		});
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final String oldPassword = oldpwd.getText().toString().trim();
				final String newPassword = newpwd.getText().toString().trim();
				String repeatPassword = new2pwd.getText().toString().trim();
				// Because each value is trimmed first, a field holding only spaces counts as empty
				// and is rejected here.
				if (oldPassword == null || (oldPassword != null && oldPassword.length() == 0)||newPassword == null||(newPassword!=null && newPassword.length() == 0)||repeatPassword == null||(repeatPassword!=null && repeatPassword.length() == 0)) {
					toast("密码不能为空", Toast.LENGTH_SHORT);
				} else {
					// Only the two new entries are compared locally; the old password is checked
					// on the server in the task below.
					if(newPassword.equals(repeatPassword)){
						// updateMaster receives a one-entry map whose only key is "password".
						Map<String, String> password = new HashMap<String, String>();
						password.put("password", newPassword);
						final Map<String, String> values = password;
						executorService.execute(new Runnable() {
							@Override
							public void run() {
								// validationPassword is a blocking server call, which is why it
								// runs on the executor; on false a toast is posted and the task
								// returns before any update.
								if(!serverDao.validationPassword(oldPassword)){
									handler.post(new Runnable() {
										@Override
										public void run() {
											toast("旧提现密码输入不正确", Toast.LENGTH_SHORT);
										}
									});
									return;
								}
								// The success toast and finish happen only when updateMaster
								// returns true; on false nothing is shown.
								if (serverDao.updateMaster(values)) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											toast("密码修改成功", Toast.LENGTH_SHORT);
										}
									});
									finish();
								}
							}
						});
						
						// 提交后倒计时，期间按钮不能点击
						executorService.execute(new Runnable() {
							@Override
							public void run() {
								// Runs independently of the password task, whatever the server
								// answers. The label is captured before the countdown appends to
								// it, so a button reading "OK" shows "OK(5)" down to "OK(0)".
								final String submitName = (String) ((Button)v).getText();
								// Six steps (5 through 0), each followed by a one-second sleep,
								// keep the button unclickable for about six seconds.
								for (int i = 5; i >= 0; i--) {
									final int index = i;
									handler.post(new Runnable() {
										@Override
										public void run() {
											if (v instanceof Button) {
												(v).setClickable(false);
												Button but = (Button) v;
												but.setText(submitName+ "(" + index + ")");
											}
										}
									});
									try {
										Thread.sleep(1000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								(v).setClickable(true);
							}

						});
					} else {
						toast("两次密码输入不一致", Toast.LENGTH_SHORT);
					}
				}
			}
		});
		
	}
}
