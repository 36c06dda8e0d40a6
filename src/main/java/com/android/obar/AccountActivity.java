/*
 * Account tab that shows the user's coin balance and links to settings, history, logout and
 * role-specific actions. initView picks one of two layouts from the stored role and wires either
 * the ordinary-user buttons or the master buttons. It also keeps a reference to that layout's
 * balance view. Background runnables on executorService query serverDao and report back only
 * through handler messages, whose codes are the constants below. The handler closes the loading
 * dialog, then refreshes the balance, toasts an error, or shows the dialog or screen for a
 * master-application outcome. loading() refills values on every onResume and whenever the balance
 * area is tapped.
 */
package com.android.obar;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.obar.util.ModifyPasswordDiaologUtil;
import com.android.obar.util.Utils;
import com.android.obar.xmpp.ServiceManager;
import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AccountActivity extends MainTabBaseActivity {

	/**
	 * Latest account fields from serverDao.getAccount(). loading() writes them on a worker thread
	 * and setView() reads them after the STATE_SUCCESS message.
	 */
	private Map<String, String> values;
	private TextView goldTextView;
	private TextView MasterGoldTextView;
	private String goldCoin = null;
	private LayoutInflater inflater;
	private PopupWindow pop = null;
	/**
	 * Message codes for handler. The first three carry the master-application status; the rest
	 * carry load results and the incomplete-profile case.
	 */
	private static final int OUBA_WAITTING=0;
	private static final int OUBA_REFUSED=1;
	private static final int OUBA_NOT_APPLIED=2;
	private static final int STATE_ERROR=3;
	private static final int STATE_SUCCESS=4;
	private static final int STATE_UNCOMPLITE=5;
	/**
	 * Handler created on the activity's main thread, so dialogs, toasts and view updates triggered
	 * from worker threads happen there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs for every message, including those that follow the plain loading() in onResume,
			// where no Utils.showDialog call comes first.
			Utils.closeDialog();
			switch (msg.what) {
			case STATE_SUCCESS:
				setView();
				break;
			case STATE_ERROR:
				toast("对不起，刷新失败", Toast.LENGTH_SHORT);
				break;
			case OUBA_WAITTING:
				AlertDialog.Builder builder = new AlertDialog.Builder(AccountActivity.this);
				builder.setTitle("温馨提示");
				builder.setMessage("正在申请中，请耐心等待…");
				builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
				break;
			case OUBA_NOT_APPLIED:
				Intent intent = new Intent(AccountActivity.this, InventActivity.class);
				startActivity(intent);
				
				break;
			case OUBA_REFUSED:
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AccountActivity.this);
				alertDialogBuilder.setTitle("温馨提示");
				alertDialogBuilder.setMessage("您的申请未通过！");
				alertDialogBuilder.setPositiveButton("重新申请", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent(AccountActivity.this, InventPaymentActivity.class);
						startActivity(intent);
					}
				});
				alertDialogBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alertDialogBuilder.create().show();
				break;
			case STATE_UNCOMPLITE:
				AlertDialog.Builder alertDialogBuilder2 = new AlertDialog.Builder(AccountActivity.this);
				alertDialogBuilder2.setTitle("温馨提示");
				alertDialogBuilder2.setMessage("您的资料不够完善！");
				alertDialogBuilder2.setPositiveButton("完善资料", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Sends the com.android.obar.MemberActivity action as a broadcast instead
						// of starting an activity, so whatever receives that action handles the
						// profile step.
						Intent intent = new Intent("com.android.obar.MemberActivity");
						sendBroadcast(intent);
					}
				});
				alertDialogBuilder2.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alertDialogBuilder2.create().show();
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		MainApplication.addActivity(AccountActivity.this);
		setContentView(R.layout.activity_account);
		values = new HashMap<String, String>();
		Button alertBtn = (Button) findViewById(R.id.account_btn_message_notification);
		alertBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AccountActivity.this, AlertActivity.class);
				startActivity(intent);
			}
		});
		Button versionBtn = (Button) findViewById(R.id.account_btn_check_version);
		versionBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AccountActivity.this, VersionActivity.class);
				startActivity(intent);
			}
		});
		Button logoutBtn = (Button) findViewById(R.id.account_btn_logout);
		logoutBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Logout runs in order: stop the background service, log out through serverDao,
				// wipe stored preferences, then announce the logout with an ordered broadcast.
				ServiceManager serviceManager = new ServiceManager(AccountActivity.this);
				serviceManager.stopService();
				serverDao.logout();
				try {
					SharedPreferences.Editor edit = sharedPrefs.edit();
					// Every stored key is removed one by one, which empties the preferences as a
					// clear would. This includes the role, userId and profile fields read
					// elsewhere in this class.
					Set<String> set = sharedPrefs.getAll().keySet();
					for (String key : set) {
						edit.remove(key);
					}
					edit.commit();
				} catch (Exception e) {
					e.printStackTrace();
				}
				sendOrderedBroadcast(new Intent("com.android.obar.logout"), null);  
			}
		});
		Button aboutBtn = (Button) findViewById(R.id.account_btn_about);
		aboutBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AccountActivity.this, AboutActivity.class);
				startActivity(intent);
			}
		});
		Button resetPassWordBtn = (Button) findViewById(R.id.account_btn_reset_password);
		resetPassWordBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ModifyPasswordDiaologUtil pd=new ModifyPasswordDiaologUtil(AccountActivity.this);
				// The callback passed here has an empty doback, so this screen does nothing with
				// what the dialog reports back.
				pd.ShowModiyPasswordDailog(new ModifyPasswordDiaologUtil.dialogCallBack() {

					@Override
					public void doback() {
						
					}
					
				}, AccountActivity.this);
			
			}
		});

		// Must follow setContentView, since initView looks up and hides views from that layout.
		initView();

	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		// Refreshes the balance each time the tab becomes visible, not only on first creation.
		loading();
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	/**
	 * Fetches the account on executorService. A null map sends STATE_ERROR and leaves values
	 * unchanged; any other map replaces values in full before STATE_SUCCESS is sent.
	 */
	private void loading() {
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				Map<String, String> map = serverDao.getAccount();
				if (map != null) {
					values.clear();
					values.putAll(map);
					handler.sendEmptyMessage(STATE_SUCCESS);
				} else {
					handler.sendEmptyMessage(STATE_ERROR);
				}
			}
		});
	}

	private void initView() {
		// A missing role reads as "0", so an unset value shows the ordinary-user layout. Any other
		// string shows the master layout.
		if (sharedPrefs.getString("role", "0").equals("0")) {
			findViewById(R.id.account_normal_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.account_master_layout).setVisibility(View.GONE);
			findViewById(R.id.account_normal).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the balance area shows the loading dialog and reloads; the handler
					// closes the dialog whatever the result.
					Utils.showDialog(AccountActivity.this);
					loading();
				}
			});
			Button rechargeBtn = (Button) findViewById(R.id.account_btn_recharge);
			rechargeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(AccountActivity.this,RechargeWebViewActivity.class);
					startActivity(intent);
				}
			});
			Button consumeBtn = (Button) findViewById(R.id.account_btn_buy_log);
			consumeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(AccountActivity.this, ConsumeActivity.class);
					startActivity(intent);
				}
			});
			Button inventBtn = (Button) findViewById(R.id.account_btn_master_invent);
			inventBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					executorService.execute(new Runnable() {
						@Override
						public void run() {
							String birthday = sharedPrefs.getString("birthday", "");
							String college = sharedPrefs.getString("college", "");
							String company = sharedPrefs.getString("company", "");
							String hobby = sharedPrefs.getString("hobby", "");
							String introduction = sharedPrefs.getString("introduction", "");
							String profession = sharedPrefs.getString("profession", "");
							String region = sharedPrefs.getString("region", "");
							String signature = sharedPrefs.getString("signature", "");
							// All eight profile fields must be non-empty before the server is
							// asked. A single empty field, such as a blank hobby, sends
							// STATE_UNCOMPLITE with no network call.
							if (birthday != null && !birthday.equals("") && 
									college != null && !college.equals("") && 
									company != null && !company.equals("") && 
									hobby != null && !hobby.equals("") &&
									introduction != null && !introduction.equals("") &&
									profession != null && !profession.equals("") &&
									region != null && !region.equals("") &&
									signature != null && !signature.equals("")) {
								String userId = sharedPrefs.getString("userId", "");
								// Status 0 sends OUBA_WAITTING, 1 sends OUBA_REFUSED, and 2 or -1
								// send OUBA_NOT_APPLIED. Any other value sends no message, so the
								// tap shows nothing.
								int status = serverDao.getApplyMasterStatus(userId);
								if (status == 0) {
									handler.sendEmptyMessage(OUBA_WAITTING);
								} else if (status == 1) {
									handler.sendEmptyMessage(OUBA_REFUSED);
								} else if (status == 2 || status == -1) {
									handler.sendEmptyMessage(OUBA_NOT_APPLIED);
								}
							} else {
								handler.sendEmptyMessage(STATE_UNCOMPLITE);
							}
						}
					});
				}
			});
			// Only this branch sets goldTextView and only the master branch sets
			// MasterGoldTextView, so one of the two stays null and setView checks both.
			goldTextView = (TextView) findViewById(R.id.account_current_gold);
		} else {
			findViewById(R.id.account_master_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.account_normal_layout).setVisibility(View.GONE);
			findViewById(R.id.account_master).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Utils.showDialog(AccountActivity.this);
					loading();
				}
			});
			Button saleBtn = (Button) findViewById(R.id.account_btn_sale_log);
			saleBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(AccountActivity.this, SaleActivity.class);
					startActivity(intent);
				}
			});
			Button modifyBtn = (Button) findViewById(R.id.account_btn_pay_modify);
			modifyBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(AccountActivity.this, ChargeInfoActivity.class);
					startActivity(intent);
				}
			});
			MasterGoldTextView = (TextView) findViewById(R.id.account_current_master_gold);
			((TextView) findViewById(R.id.account_current_master_devide)).setText("分成比例：" + sharedPrefs.getString("divideScale", "") + "%");
			((TextView) findViewById(R.id.account_current_master_state)).setText("账户状态：开通 ");
		}
	}

	private void setView() {
		// An empty map, such as before the first successful load, leaves the labels untouched.
		if (values.size() == 0) {
			return;
		}
		// A map without goldCoin shows an empty amount, as in " 金币". With goldCoin "120", the
		// ordinary view reads "120 金币" and the master view reads "120金币 ".
		if (values.containsKey("goldCoin")) {
			this.goldCoin = values.get("goldCoin");
		} else {
			this.goldCoin = "";
		}
		if (goldTextView != null) {
			goldTextView.setText(goldCoin + " 金币");
		}
		if (MasterGoldTextView != null) {
			MasterGoldTextView.setText(goldCoin + "金币 ");
		}
	}

}
