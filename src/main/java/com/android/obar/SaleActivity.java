/*
 * Shows the user's gold coin balance, exchange progress and gift and message income, and refreshes
 * these figures from the server. onResume and the refresh button both call loading, which runs two
 * server calls on the shared executor. It copies the exchange figures into values and posts
 * STATE_ERROR or STATE_SUCCESS to handler. On the main thread, handler closes the progress dialog,
 * then either shows a toast or calls setView. setView fills the text views from values and from
 * income figures kept in sharedPrefs.
 */
package com.android.obar;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.obar.util.Utils;
import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * 出售金币获取人民币
 */

public class SaleActivity extends BaseActivity {

	/**
	 * Latest exchange figures. The worker in loading replaces them as a whole, and setView reads
	 * them only after a STATE_SUCCESS message arrives.
	 */
	private Map<String, String> values;
	private TextView saleGiftGoldTextView;
	private TextView saleGiftSumTextView;
	private TextView incomeValueTextView;
	private TextView incomeNumberTextView;
	private TextView goldCoinTextView;
	private TextView exchangingGoldCoinTextView;
	private TextView exchangedGoldCoinTextView;
	private TextView exchangeCashTextView;
	private TextView unchangeTextView;
	/**
	 * Codes loading posts to handler; only the what field carries the outcome, with no payload.
	 */
	private static final int STATE_ERROR = 0;
	private static final int STATE_SUCCESS = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		MainApplication.addActivity(this);
		setContentView(R.layout.activity_sale);
		// values must exist before onResume runs loading, because the worker calls clear on it.
		values = new HashMap<String, String>();
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 百度统计
		StatService.onResume(this);
		// Reloads on every resume, so returning from ChangeContentActivity or ChangeListActivity
		// shows current numbers.
		loading();
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	/**
	 * 获取信息
	 */
	private void loading() {

		// The server calls run off the main thread, and results reach the UI only through handler
		// messages.
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				// refreshes the gift and message income that setView reads from preferences
				serverDao.getMasterInfo(sharedPrefs.getString("id", ""), 1);
				Map<String, String> result = serverDao
						.getExchangeGoldCoinInfo(sharedPrefs.getString("id", ""));
				// On failure values keeps its previous contents, and the screen is not redrawn.
				if (result == null) {
					handler.sendEmptyMessage(STATE_ERROR);
				} else {
					// Clearing first drops keys the new response lacks, so setView shows its "0"
					// defaults for them instead of stale numbers.
					values.clear();
					values.putAll(result);
					handler.sendEmptyMessage(STATE_SUCCESS);
				}
			}
		});
	}

	/**
	 * 初始化
	 */
	private void initView() {
		ImageButton back = (ImageButton) findViewById(R.id.sale_btn_return);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		saleGiftGoldTextView = (TextView) findViewById(R.id.sale_gift_gold_num);
		saleGiftSumTextView = (TextView) findViewById(R.id.sale_gift_sum_num);
		incomeValueTextView = (TextView) findViewById(R.id.sale_mess_gold_num);
		incomeNumberTextView = (TextView) findViewById(R.id.sale_mess_sum_num);
		goldCoinTextView = (TextView) findViewById(R.id.sale_chat_sum_num);
		exchangingGoldCoinTextView = (TextView) findViewById(R.id.sale_gold_exchanging);
		exchangedGoldCoinTextView = (TextView) findViewById(R.id.sale_gold_exchanged);
		exchangeCashTextView = (TextView) findViewById(R.id.sale_rmb_sum_num);
		unchangeTextView = (TextView) findViewById(R.id.sale_gold_can_exchange);

		ImageView info = (ImageView) findViewById(R.id.info_change);
		RelativeLayout unchangedlayout = (RelativeLayout) findViewById(R.id.unchanged_layout);
		unchangedlayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// 进入金币兑换界面
				Intent intent = new Intent(SaleActivity.this,
						ChangeContentActivity.class);
				startActivity(intent);
			}
		});

		info.setOnClickListener(new View.OnClickListener() {

			@SuppressLint("ShowToast")
			@Override
			public void onClick(View view) {
				new AlertDialog.Builder(SaleActivity.this)
						.setMessage(
								getResources().getText(R.string.alert_info_change))
						.setPositiveButton("知道了", null)
						.show();
			}
		});

		ImageButton refresh = (ImageButton) findViewById(R.id.refresh_account);
		refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// handleMessage closes this dialog on either outcome.
				Utils.showDialog(SaleActivity.this);
				loading();
			}
		});

		final LinearLayout rmbNotes = (LinearLayout) findViewById(R.id.rmb_notes_layout);
		rmbNotes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// 人民币兑换记录界面
				Intent intent = new Intent(SaleActivity.this,
						ChangeListActivity.class);
				startActivity(intent);
			}
		});

		RelativeLayout rmbSumLayout = (RelativeLayout) findViewById(R.id.rmb_sum_layout);
		rmbSumLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Each tap on the sum row toggles the exchange-record link between shown and gone.
				if (rmbNotes.isShown()) {
					rmbNotes.setVisibility(View.GONE);
				} else {
					rmbNotes.setVisibility(View.VISIBLE);
				}
			}
		});

	}

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, the main
	 * thread, so setView touches views on the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The dialog is closed before the branch so it disappears on both success and error.
			Utils.closeDialog();
			switch (msg.what) {
			case STATE_ERROR:
				toast("对不起，更新失败", Toast.LENGTH_SHORT);
				break;
			case STATE_SUCCESS:
				setView();
				break;
			}
		}
	};

	private void setView() {
		if (values != null) {
			// Exchange fields fall back to "0" when the server omits a key. Preference fields fall
			// back to "". For example, with no reciveGiftValue stored, the gift label reads " 金币".
			String goldCoin = "0";
			String exchangingGoldCoin = "0";
			String exchangeGoldCoin = "0";
			// 未兑换金币
			String unExchangeGoldCoin = "0";
			String exchangeCash = "0";
			String reciveGiftValue = "";
			String reciveGiftNumber = "";
			String incomeValue = "";
			String incomeNumber = "";

			if (values.containsKey("goldCoin")) {
				goldCoin = values.get("goldCoin");
			}
			if (values.containsKey("exchangingGoldCoin")) {
				exchangingGoldCoin = values.get("exchangingGoldCoin");
			}
			if (values.containsKey("exchangeGoldCoin")) {
				exchangeGoldCoin = values.get("exchangeGoldCoin");
			}
			if (values.containsKey("unExchangeGoldCoin")) {
				unExchangeGoldCoin = values.get("unExchangeGoldCoin");
			}
			if (values.containsKey("exchangeCash")) {
				exchangeCash = values.get("exchangeCash");
			}
			// These four figures come from preferences rather than values. Because contains is
			// checked first, the getString fallback "0" is never used.
			if (sharedPrefs.contains("reciveGiftValue")) {
				reciveGiftValue = sharedPrefs.getString("reciveGiftValue", "0");
			}
			if (sharedPrefs.contains("reciveGiftNumber")) {
				reciveGiftNumber = sharedPrefs.getString("reciveGiftNumber", "0");
			}
			if (sharedPrefs.contains("incomeValue")) {
				incomeValue = sharedPrefs.getString("incomeValue", "0");
			}
			if (sharedPrefs.contains("incomeNumber")) {
				incomeNumber = sharedPrefs.getString("incomeNumber", "0");
			}
			saleGiftGoldTextView.setText(reciveGiftValue+" 金币");
			saleGiftSumTextView.setText(reciveGiftNumber);
			incomeValueTextView.setText(incomeValue + " 金币");
			incomeNumberTextView.setText(incomeNumber);
			exchangingGoldCoinTextView.setText(exchangingGoldCoin + " 金币");
			exchangedGoldCoinTextView.setText(exchangeGoldCoin + " 金币");
			unchangeTextView.setText(unExchangeGoldCoin + " 金币");
			// Total coins and cash are shown as bare numbers, without the coin suffix used for the
			// other fields.
			goldCoinTextView.setText(goldCoin);
			exchangeCashTextView.setText(exchangeCash);
		}
	}
}
