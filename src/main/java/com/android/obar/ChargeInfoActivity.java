/*
 * Shows the payee account settings held in shared preferences and lets the user edit them after a
 * server-side password check. The rows start locked. A broadcast with action
 * com.android.obar.ChargeInfoActivity and validation true unlocks them and relabels the button to
 * 完成. Tapping an unlocked row opens ChargeInfo_Content_Activity with that row's preference key;
 * that screen writes the new value, and onResume redraws from preferences. On 完成 a worker thread
 * sends each filled field to the server, and results come back to the UI through mHandler.
 */
package com.android.obar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.obar.util.ChargeInfoDialogUtil;
import com.android.obar.view.InventPayment_dialog;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ChargeInfoActivity extends BaseActivity implements View.OnClickListener {

	private TextView bankNameTextView;
	private TextView nameTextView;
	private TextView bankNoTextView;
	private TextView alipayNoTextView;
	private TextView singleplayTextView;
	private TextView phoneTextView;
	private TextView nameDataTextView;
	private TextView passwordTextView;

	private RelativeLayout bankNameTextView_layout;

	private RelativeLayout bankNoTextView_layout;

	private RelativeLayout alipayNoTextView_layout;

	private RelativeLayout singleplayTextView_layout;

	private RelativeLayout phoneTextView_layout;

	private RelativeLayout passwordTextView_layout;

	private String bank = "";
	private String realName = "";
	private String bankNum = "";
	private String zhifubao = "";
	private String singlepay = "";
	private String phoneNum = "";
	private String password = null;

	/**
	 * This receiver is the only place that unlocks the rows. If validation is false or missing,
	 * everything stays locked. Relabeling the button matters because the edit listener branches on
	 * its text.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase("com.android.obar.ChargeInfoActivity")) {
				boolean flag = intent.getBooleanExtra("validation", false);
				if (flag) {
					nameDataTextView.setVisibility(View.VISIBLE);
					((Button) findViewById(R.id.charge_info_edit)).setText("完成");
					((TextView) findViewById(R.id.charge_info_title)).setText("编辑收款账户信息");
					bankNameTextView_layout.setClickable(true);
					bankNoTextView_layout.setClickable(true);
					alipayNoTextView_layout.setClickable(true);
					singleplayTextView_layout.setClickable(true);
					phoneTextView_layout.setClickable(true);
					passwordTextView_layout.setClickable(true);
				}

			}

		}

	};

	/**
	 * Created on the main thread with the activity, so Runnables posted from executor threads run
	 * on the UI thread.
	 */
	private Handler mHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);

		this.setContentView(R.layout.activity_charge_info);
		MainApplication.addActivity(this);
		initView();

	}

	private void initView() {
		findViewById(R.id.charge_info_btn_return).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ChargeInfoActivity.this.finish();
			}
		});

		findViewById(R.id.charge_info_edit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The listener branches on the button's current text. 编辑 starts the password flow,
				// 完成 submits the fields, and any other text does nothing.
				if (v instanceof TextView) {
					CharSequence flag = ((TextView) v).getText();
					if (flag.equals("编辑")) {
						new ChargeInfoDialogUtil(ChargeInfoActivity.this)
								.ShowChargeInfoDailog(new ChargeInfoDialogUtil.dialogCallBack() {
									@Override
									public void doback() {
										executorService.execute(new Runnable() {

											@Override
											public void run() {
												// The server check runs on the worker thread. Both
												// outcomes post back through mHandler because
												// dialogs and startActivity need the UI thread. A
												// failed check opens ValidationCodeActivity. A
												// passed check shows InventPayment_dialog, whose
												// callback opens setsAplipayActivity.
												if (!validationPassword()) {
													mHandler.post(new Runnable() {
														@Override
														public void run() {
															Intent intent = new Intent(ChargeInfoActivity.this,
																	ValidationCodeActivity.class);
															startActivity(intent);
														}
													});
												} else {
													mHandler.post(new Runnable() {
														@Override
														public void run() {
															new InventPayment_dialog(ChargeInfoActivity.this)
																	.createDialog(new InventPayment_dialog.callBack() {

																		@Override
																		public void doback() {
																			Intent intent = new Intent(
																					ChargeInfoActivity.this,
																					setsAplipayActivity.class);
																			intent.putExtra("title", "请设置提现密码");
																			startActivity(intent);
																		}
																	});
														}
													});

												}
											}
										});
									}
								});
					} else if (flag.equals("完成")) {
						// The text views are read on the UI thread before the worker starts, and
						// the worker reads only these copies. realName is read but never placed in
						// values.
						bank = bankNameTextView.getText().toString().trim();
						realName = nameTextView.getText().toString();
						bankNum = bankNoTextView.getText().toString().trim();
						zhifubao = alipayNoTextView.getText().toString().trim();
						singlepay = singleplayTextView.getText().toString().trim();
						phoneNum = phoneTextView.getText().toString().trim();
						executorService.execute(new Runnable() {

							@Override
							public void run() {
								Map<String, String> values = new HashMap<>();
								// The placeholder 未设置 and empty text are both skipped, so unset
								// rows are never sent.
								if (bank != null && !bank.isEmpty() && !bank.equals("未设置")) {
									values.put("bankName", bank);
								}
								if (bankNum != null && !bankNum.isEmpty() && !bankNum.equals("未设置")) {
									values.put("bankNo", bankNum);
								}
								if (zhifubao != null && !zhifubao.isEmpty() && !zhifubao.equals("未设置")) {
									values.put("alipay", zhifubao);
								}
								// without a stored fee the row shows "0", which is not the account's value
								if (singlepay != null && !singlepay.isEmpty() && sharedPrefs.contains("singlePay")) {
									values.put("singlePay", singlepay);
								}
								if (phoneNum != null && !phoneNum.isEmpty() && !phoneNum.equals("未设置")) {
									values.put("phone", phoneNum);
								}

								// Each field goes in its own updateMaster call. For example, bank
								// "工商银行", singlepay "5" with a stored singlePay, and the other
								// rows at 未设置 produce two calls and up to two 提交成功 toasts.
								boolean failed = false;
								Iterator<Map.Entry<String, String>> iterator = values.entrySet().iterator();
								while (iterator.hasNext()) {
									Map.Entry<String, String> entry = iterator.next();
									Map<String, String> field = new HashMap<>();
									field.put(entry.getKey(), entry.getValue());
									boolean flag = serverDao.updateMaster(field);
									if (flag) {
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(ChargeInfoActivity.this, "提交成功", Toast.LENGTH_SHORT)
														.show();
											}
										});

									} else {
										// A failure does not stop the loop, so the remaining
										// fields are still sent.
										failed = true;
									}
								}
								// On any failure the screen stays open. Fields the server already
								// accepted stay accepted, because nothing here undoes them.
								if (failed) {
									toast("对不起，操作失败", Toast.LENGTH_SHORT);
									return;
								}
								// If no field qualified, values is empty, the loop never runs, and
								// the screen closes with 完成修改 without calling the server.
								finish();
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(ChargeInfoActivity.this, "完成修改", Toast.LENGTH_SHORT).show();
									}
								});

							}
						});

					}

				}

			}
		});

		bankNameTextView = (TextView) findViewById(R.id.charge_info_account_bank);
		nameTextView = (TextView) findViewById(R.id.charge_info_account_name);
		bankNoTextView = (TextView) findViewById(R.id.charge_info_account_number);
		alipayNoTextView = (TextView) findViewById(R.id.charge_info_account_zhifubao);
		singleplayTextView = (TextView) findViewById(R.id.charge_info_account_onecast);
		phoneTextView = (TextView) findViewById(R.id.charge_info_account_phoneNumber);
		nameDataTextView = (TextView) findViewById(R.id.charge_info_onchange);
		passwordTextView = (TextView) findViewById(R.id.charge_info_password);

		passwordTextView_layout = (RelativeLayout) findViewById(R.id.charge_info_account_cash_password);
		bankNameTextView_layout = (RelativeLayout) findViewById(R.id.charge_info_account_bank_layout);
		bankNoTextView_layout = (RelativeLayout) findViewById(R.id.charge_info_account_number_layout);
		alipayNoTextView_layout = (RelativeLayout) findViewById(R.id.charge_info_account_zhifubao_layout);
		singleplayTextView_layout = (RelativeLayout) findViewById(R.id.charge_info_account_onecast_layout);
		phoneTextView_layout = (RelativeLayout) findViewById(R.id.charge_info_account_phoneNumber_layout);
		// The password row has its own listener and goes straight to setsAplipayActivity. It does
		// not pass through onClick.
		passwordTextView_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(ChargeInfoActivity.this, setsAplipayActivity.class);
				intent.putExtra("title", "请设置提现密码");
				startActivity(intent);
			}
		});
		// The other five rows share onClick, which maps their ids to screen titles.
		bankNameTextView_layout.setOnClickListener(this);
		bankNoTextView_layout.setOnClickListener(this);
		alipayNoTextView_layout.setOnClickListener(this);
		singleplayTextView_layout.setOnClickListener(this);
		phoneTextView_layout.setOnClickListener(this);

		// 锁死所有编辑入口
		passwordTextView_layout.setClickable(false);
		// These setClickable(false) calls must stay after the setOnClickListener calls above.
		// Setting a click listener makes a view clickable again, so reversing the order would
		// leave the rows open before validation.
		bankNameTextView_layout.setClickable(false);
		bankNoTextView_layout.setClickable(false);
		alipayNoTextView_layout.setClickable(false);
		singleplayTextView_layout.setClickable(false);
		phoneTextView_layout.setClickable(false);

		// Cached preferences are shown first, then loading asks the server and redraws if that
		// call reports success.
		setView();
		loading();
	}

	/**
	 * The fallbacks 未设置 and "0" are the values the 完成 handler treats as unset. Each tag is the
	 * preference key that onClick forwards as the "value" extra.
	 */
	private void setView() {
		bankNameTextView.setText(sharedPrefs.getString("bankName", "未设置"));
		nameTextView.setText(sharedPrefs.getString("realName", "未设置"));
		bankNoTextView.setText(sharedPrefs.getString("bankNo", "未设置"));
		alipayNoTextView.setText(sharedPrefs.getString("alipay", "未设置"));
		singleplayTextView.setText(sharedPrefs.getString("singlePay", "0"));
		phoneTextView.setText(sharedPrefs.getString("phone", "未设置"));
		((TextView) findViewById(R.id.charge_info_password))
				.setText(sharedPrefs.getString("applipayPassword", ""));
		bankNameTextView_layout.setTag("bankName");
		bankNoTextView_layout.setTag("bankNo");
		alipayNoTextView_layout.setTag("alipay");
		singleplayTextView_layout.setTag("singlePay");
		phoneTextView_layout.setTag("phone");
	}

	private void loading() {
		executorService.execute(new Runnable() {

			@Override
			public void run() {
				String id = sharedPrefs.getString("id", "");
				// If the call returns false, the values already on screen stay unchanged.
				boolean flag = serverDao.getMasterInfo(id, 2);
				if (flag) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							setView();
						}
					});
				}

			}
		});
	}

	@Override
	public void onClick(View view) {
		Intent intent = new Intent(ChargeInfoActivity.this, ChargeInfo_Content_Activity.class);
		// Any view id not matched below keeps the title 未设置.
		String title = "未设置";
		switch (view.getId()) {
		case R.id.charge_info_account_bank_layout:
			title = "设置开户支行";
			break;
		case R.id.charge_info_account_number_layout:
			title = "设置银行账号";
			break;
		case R.id.charge_info_account_zhifubao_layout:
			title = "设置支付宝账号";
			break;
		case R.id.charge_info_account_onecast_layout:
			title = "设置每条消息费用";
			break;
		case R.id.charge_info_account_phoneNumber_layout:
			title = "设置手机号";
			break;
		default:
			break;
		}
		intent.putExtra("title", title);
		// The tag comes from setView. ChargeInfo_Content_Activity saves its input under this key,
		// and onResume then shows it here.
		intent.putExtra("value", (String) view.getTag());
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The receiver is registered on each resume and unregistered only in onDestroy.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.android.obar.ChargeInfoActivity");
		registerReceiver(receiver, filter);
		// Redrawing on resume picks up any value just saved by ChargeInfo_Content_Activity.
		setView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	/**
	 * 验证密码
	 */
	private boolean validationPassword() {
		// Called only from the worker thread in the edit flow. Its result decides whether the
		// validation screen or the payment dialog appears.
		return serverDao.validationPassword("");
	}
}
