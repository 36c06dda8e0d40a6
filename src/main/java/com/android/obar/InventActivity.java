/*
 * Application screen that shows either the status of an earlier application, taken from shared
 * preferences, or the list of conditions for applying. A tap on submit runs a task on the
 * inherited executor, which reports back through the handler. The handler runs on the main thread,
 * so it can open InventPaymentActivity and close this screen.
 */
package com.android.obar;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

/**
 * 入住申请
 */
public class InventActivity extends BaseActivity {

	/** 申请装填标识：错误 */
	private static final int STATE_ERROR = 0;
	/** 申请装填标识：成功 */
	private static final int STATE_SUCCESS = 1;

	/**
	 * Filled in by initView, which also sets the submit button's label to suit the current state.
	 */
	private TextView titleView;
	private TextView contentView;
	private Button submitBtn;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		MainApplication.addActivity(this);
		setContentView(R.layout.activity_invent);

		ImageButton back = (ImageButton) findViewById(R.id.invent_btn_return);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		titleView = (TextView) findViewById(R.id.invent_alert);
		contentView = (TextView) findViewById(R.id.invent_content);

		submitBtn = (Button) findViewById(R.id.invent_btn_submit);
		submitBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The work runs off the UI thread, and its outcome is posted to the handler so
				// that screen changes happen on the main thread.
				executorService.execute(new Runnable() {
					public void run() {
						
						handler.sendEmptyMessage(STATE_SUCCESS);
					}
				});
			}
		});

		initView();
	}

	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	private void initView() {
		// A non-empty "masterState" means an application already exists, so its id, time, state
		// and reason are built as HTML divs and rendered through Html.fromHtml.
		if (sharedPrefs.getString("masterState", "").length() > 0) {
			titleView.setText("您已经提交申请：");

			StringBuffer content = new StringBuffer();
			content.append("<div>偶吧吧号：" + sharedPrefs.getString("id", "")
					+ "</div>");
			content.append("<div>申请时间：" + sharedPrefs.getString("masterAddTime", "")
					+ "</div>");
			content.append("<div>申请状态：" + sharedPrefs.getString("masterState", "")
					+ " " + sharedPrefs.getString("masterReason", "") + "</div>");
			contentView.setText(Html.fromHtml(content.toString()));

			submitBtn.setText("再次申请");
		} else {
			titleView.setText("申请条件和流程：");

			StringBuffer content = new StringBuffer();
			content.append("<div>1、必须年满18周岁，形象气质佳；</div>");
			content.append("<div>2、完善个人资料和上传真实照片；</div>");
			content.append("<div>3、要用本手机拍摄一张照片；</div>");
			content.append("<div>4、需要填写支付宝账号。</div>");
			contentView.setText(Html.fromHtml(content.toString()));

			submitBtn.setText("开始申请");
		}
	}

	/**
	 * Created on the main thread, so handleMessage runs there too.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case STATE_SUCCESS:

				Intent intent = new Intent(InventActivity.this,
						InventPaymentActivity.class);
				startActivity(intent);

				// Finishing here means that going back from the payment screen does not return to
				// this form.
				finish();

				break;
			case STATE_ERROR:

				toast("对不起，提交失败", Toast.LENGTH_SHORT);

				break;
			}
		}
	};

}
