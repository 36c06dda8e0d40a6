/*
 * Asks the server to mail the login password to a registered address. The submit handler trims the
 * address and rejects an empty or badly formed one with a toast and focus. Otherwise it opens the
 * loading dialog and calls ServerDao.forget on the base thread pool. The result returns as a
 * Handler message that closes the dialog. Success toasts and finishes; any other result toasts a
 * failure and leaves the form for another try.
 */
package com.android.obar;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.android.obar.util.HelpUtils;
import com.android.obar.util.Utils;
import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

/**
 * 忘记密码<br>
 * 输入注册邮箱，服务器将登录密码发送到该邮箱
 */
public class ForgetActivity extends BaseActivity {

	private static final int STATE_ERROR = 0;
	private static final int STATE_SUCCESS = 1;

	private EditText emailEt;

	/**
	 * Built on the UI thread, so messages from the pool thread are handled there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Utils.closeDialog();
			switch (msg.what) {
			case STATE_SUCCESS:
				toast("恭喜您，发送成功", Toast.LENGTH_SHORT);
				finish();
				break;
			case STATE_ERROR:
				toast("对不起，操作失败", Toast.LENGTH_SHORT);
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		MainApplication.addActivity(this);
		setContentView(R.layout.activity_forget);

		emailEt = (EditText) findViewById(R.id.forget_edit_email);

		ImageButton returnBtn = (ImageButton) findViewById(R.id.forget_btn_return);
		returnBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Button submitBtn = (Button) findViewById(R.id.forget_btn_submit);
		submitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String email = emailEt.getText().toString().trim();
				// Emptiness is checked before format so each case gets its own message.
				if (email.length() == 0) {
					toast("邮箱不能为空！", Toast.LENGTH_SHORT);
					emailEt.requestFocus();
				} else if (!HelpUtils.emailFormat(email)) {
					toast("邮箱格式不正确!", Toast.LENGTH_SHORT);
					emailEt.requestFocus();
				} else {
					// The dialog opens before the task starts and is closed by whichever message
					// comes back.
					Utils.showDialog(ForgetActivity.this);
					executorService.execute(new Runnable() {
						@Override
						public void run() {
							// forget answers 0 when the server took the request.
							if (serverDao.forget(email) == 0) {
								handler.sendEmptyMessage(STATE_SUCCESS);
							} else {
								handler.sendEmptyMessage(STATE_ERROR);
							}
						}
					});
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
