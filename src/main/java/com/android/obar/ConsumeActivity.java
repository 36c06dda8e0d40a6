/*
 * Shows five account figures returned by serverDao.getAccount(). Each onResume and each tap on the
 * refresh button runs loading(), which opens a progress dialog and fetches on the shared
 * executorService. The worker copies the result into values and posts STATE_SUCCESS, or posts
 * STATE_ERROR when the result is null. The handler closes the dialog on the main thread and either
 * fills the five text views or shows a failure toast.
 */
package com.android.obar;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.obar.util.Utils;
import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class ConsumeActivity extends BaseActivity {

	/**
	 * Message codes the worker sends to handler; they only need to differ from each other.
	 */
	private static final int STATE_ERROR = 0; // 错误
	private static final int STATE_SUCCESS = 1; // 成功
	
	private TextView totalPayTextView,
	sendGiftValueTextView, 
	sendGiftNumberTextView,
	payValueTextView, 
	payNumberTextView;
	
	/**
	 * Written on the executor thread and read by setView on the main thread after the message
	 * arrives. A failed fetch leaves the previous values in place.
	 */
	private Map<String, String> values;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		MainApplication.addActivity(this);
		setContentView(R.layout.activity_consume);
		
		values = new HashMap<String, String>();
		
		ImageButton return_btn = (ImageButton) findViewById(R.id.consume_btn_return);
		return_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ConsumeActivity.this.finish();
			}
		});
		
		ImageButton refresh_account = (ImageButton) findViewById(R.id.refresh_account);
		refresh_account.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				loading();
			}
		});
		
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		// Loading happens here rather than in onCreate, so the figures are fetched on first
		// display and again each time the screen returns to the foreground.
		loading();
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	
	private void loading() {
		Utils.showDialog(this);
		executorService.execute(new Runnable() {
			
			@Override
			public void run() {
				Map<String, String> result = serverDao.getAccount();
				if(result != null) {
					// Clearing before putAll drops keys from an earlier response that the new one
					// lacks.
					values.clear();
					values.putAll(result);
					handler.sendEmptyMessage(STATE_SUCCESS);
				}else {
					handler.sendEmptyMessage(STATE_ERROR);
				}
			}
		});
	}
	
	private void initView() {
		totalPayTextView = (TextView) findViewById(R.id.consume_chat_sum_num);
		sendGiftValueTextView = (TextView) findViewById(R.id.consume_gift_gold_num);
		sendGiftNumberTextView = (TextView) findViewById(R.id.consume_gift_sum_num);
		payValueTextView = (TextView) findViewById(R.id.consume_mess_gold_num);
		payNumberTextView = (TextView) findViewById(R.id.consume_mess_sum_num);
	}
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			// Both outcomes close the dialog opened by loading(), so it is dismissed whatever the
			// fetch returned.
			Utils.closeDialog();
			switch (msg.what) {
			case STATE_ERROR:
				toast("对不起，更新失败", Toast.LENGTH_SHORT);
				break;
			case STATE_SUCCESS:
				setView();
				break;
			default:
				break;
			}
		};
	};
	
	private void setView() {
		// An empty response leaves the views unchanged, and any missing key is shown as an empty
		// string rather than null.
		if(values.size() == 0) {
			return;
		}
		String totalPay = values.containsKey("totalPay") ? values.get("totalPay") : "";
		String sendGiftValue = values.containsKey("sendGiftValue") ? values.get("sendGiftValue") : "";
		String sendGiftNumber = values.containsKey("sendGiftNumber") ? values.get("sendGiftNumber") : "";
		String payValue = values.containsKey("payValue") ? values.get("payValue") : "";
		String payNumber = values.containsKey("payNumber") ? values.get("payNumber") : "";
		totalPayTextView.setText(totalPay);
		sendGiftValueTextView.setText(sendGiftValue);
		sendGiftNumberTextView.setText(sendGiftNumber);
		payValueTextView.setText(payValue);
		payNumberTextView.setText(payNumber);
	}
}
