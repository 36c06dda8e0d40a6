/*
 * Checks the payment password the user types against the server and reports the outcome to the
 * recharge flow. A tap on submit runs the check on the shared executor. On success the stored
 * "applipayPassword" preference is cleared, and back on the main thread the screen closes and
 * sends an ordered broadcast flagged "validation" true within this package. On failure the remind
 * button shows an error, and a Timer restores the hint 1.5 seconds later. Every UI change from the
 * worker goes through the handler created on the main thread.
 */
package com.android.obar;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 验证支付密码Activity<br>
 * 用户在进行支付操作时,输入支付密码,校验其支付操作
 */
public class ValidationCodeActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * 主线程操作UI使用
	 */
    private Handler handler = new Handler();
    /**
     * 密码界面
     */
	private EditText passwordTv;
	/**
	 * 消息提示界面
	 */
	private Button remind;
	/**
	 * 提交事件主按钮
	 */
	private Button submit;
	private String edit;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		//app错误统计
		MobclickAgent.onError(this);

		MainApplication.addActivity(this);
		setContentView(R.layout.activity_validation_code);
		
		initView();

	}

	/**
	 * 取得界面控件
	 */
	private void initView() {

		ImageButton returnBtn = (ImageButton) findViewById(R.id.validation_code_return);
		returnBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		passwordTv = (EditText) findViewById(R.id.validation_code_password);
		passwordTv.setSelection(passwordTv.length());

		remind = (Button) findViewById(R.id.validation_code_remind);
		remind.setText("您输入的密码如果有误可以重新输入,验证成功将自动返回");
		remind.getBackground().setAlpha(100);
		remind.setOnClickListener(this);

		submit = (Button) findViewById(R.id.validation_code_submit);
		submit.setOnClickListener(this);

	}

	public void onClick(View v) {

		final int id = v.getId();

		switch (id) {

		case R.id.validation_code_submit:
			// The server round trip must not run on the main thread, so it goes to the executor
			// and every view update is posted back through the handler.
			executorService.execute(new Runnable() {

				@Override
				public void run() {
					if (validationPassword()) {

						SharedPreferences.Editor editor = sharedPrefs.edit();
						editor.putString("applipayPassword", "");
						editor.commit();

						handler.post(new Runnable() {

							@Override
							public void run() {
								
								finish();
								
								// 发送广播,通知充值页面完成支付操作
								Intent intent = new Intent("com.android.obar.ChargeInfoActivity");
								intent.setPackage(getPackageName());
								intent.putExtra("validation", true);
								sendOrderedBroadcast(intent, null);

							}
						});
					} else {

						// Both updates are queued now, but the Timer's post fires only after 1500
						// ms, so the error text shows first and the hint returns later; each
						// failed attempt creates a new Timer.
						Timer timer = new Timer();
						timer.schedule(new TimerTask() {

							@Override
							public void run() {
								handler.post(new Runnable() {

									@SuppressWarnings("deprecation")
									@Override
									public void run() {
										remind.setText("您输入的密码如果有误可以重新输入,验证成功将自动返回");
										remind.getBackground().setAlpha(100);
										remind.setGravity(Gravity.TOP | Gravity.LEFT);

									}
								});
							}
						}, 1500);

						handler.post(new Runnable() {

							@SuppressWarnings("deprecation")
							@Override
							public void run() {

								remind.setText("支付密码验证失败");
								// Full alpha (255) makes the error stand out against the hint's
								// dimmer 100 of 255.
								remind.getBackground().setAlpha(255);
								remind.setGravity(Gravity.CENTER);
							}
						});

					}
				}

			});

			break;

		default:
			break;

		}

	}


	/**
	 * 通过server校验用户输入的支付密码
	 */
	private boolean validationPassword() {
		
		boolean password = true;
		final String pass = passwordTv.getText().toString().trim();

		// Empty input never reaches the server: a toast is posted and false is returned, which
		// also triggers the failure display in onClick.
		if (pass.isEmpty()) {
			password = false;
			handler.post(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(ValidationCodeActivity.this, "输入密码为空!",
							Toast.LENGTH_SHORT).show();;
				}
			});

		} else {
			password = serverDao.validationPassword(pass);
		}

		return password;

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
