package com.android.obar;

import android.annotation.SuppressLint;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.obar.sqlite.ChatDao;
import com.android.obar.sqlite.ChatDaoImpl;
import com.android.obar.task.UpdataAppTask;
import com.android.obar.util.BitmapTools;
import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MainActivity extends TabActivity {
	public static SharedPreferences sharedPrefs;
	private static int location = 0;
	private ChatDao chatdao;

	private LinearLayout tabUser;
	private Button login, regist;
	private LinearLayout tabGroup;
	private TextView recentNum;
	private ImageButton menuNear, menuRecent, menuFriend, menuSets, menuAccount;
	private View nearIndicator, friendIndicator, recentIndicator, setsIndicator,
			accountIndicator;
	private int curTab = 0;
	private int tab;

	private TabHost tabHost;
	private BitmapTools tools = BitmapTools.getInstance(this);
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);

		setContentView(R.layout.activity_main);
		chatdao = new ChatDaoImpl(this);
		sharedPrefs = this
				.getSharedPreferences("SHARE_PREFERENCES", MODE_PRIVATE);
		sharedPrefs.edit().putString("OnLineTime",
				(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"))
						.format(new Date())).commit();
		tabUser = (LinearLayout) findViewById(R.id.main_tab_foruser);
		login = (Button) findViewById(R.id.main_tab_login);
		regist = (Button) findViewById(R.id.main_tab_regist);
		tabGroup = (LinearLayout) findViewById(R.id.main_tab_group);

		menuNear = (ImageButton) findViewById(R.id.main_menu_near);
		menuRecent = (ImageButton) findViewById(R.id.main_menu_recent);
		menuFriend = (ImageButton) findViewById(R.id.main_menu_friend);
		menuSets = (ImageButton) findViewById(R.id.main_menu_sets);
		menuAccount = (ImageButton) findViewById(R.id.main_menu_account);
		recentNum = (TextView) findViewById(R.id.main_menu_recent_num);

		nearIndicator = findViewById(R.id.l1);
		friendIndicator = findViewById(R.id.l2);
		recentIndicator = findViewById(R.id.l3);
		setsIndicator = findViewById(R.id.l4);
		accountIndicator = findViewById(R.id.l5);

		login.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, LoginActivity.class));
				finish();
			}
		});
		regist.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this,
						RegistActivity.class));
				finish();
			}
		});

		menuNear.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (curTab != 0) {
					curTab = 0;
					switchTab();
				}
			}
		});
		menuRecent.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (curTab != 1) {
					curTab = 1;
					switchTab();
				}
			}
		});
		menuFriend.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (curTab != 2) {
					curTab = 2;
					switchTab();
				}
			}
		});
		menuSets.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (curTab != 3) {
					curTab = 3;
					switchTab();
				}
			}
		});
		menuAccount.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (curTab != 4) {
					curTab = 4;
					switchTab();
				}
			}
		});
		tabHost = getTabHost();
		initTable();
		tab = 0;
		new UpdataAppTask(this, false).execute();
		handler.sendEmptyMessage(-1);
	}

	private void initTable() {
		tabHost.addTab(tabHost.newTabSpec("near").setIndicator("near")
				.setContent(new Intent(this, MeetingActivity.class)));
		Intent intent = new Intent();
		intent.setClass(this, RecentActivity.class);
		intent.putExtra("isChat", true);
		tabHost.addTab(tabHost.newTabSpec("recent").setIndicator("recent")
				.setContent(intent));
		tabHost.addTab(tabHost.newTabSpec("friend").setIndicator("friend")
				.setContent(new Intent(this, FriendsActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("sets").setIndicator("sets")
				.setContent(new Intent(this, SetsActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("account").setIndicator("account")
				.setContent(new Intent(this, AccountActivity.class)));
		tab = getIntent().getIntExtra("tab", -1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.android.obar.MemberActivity");
		intentFilter.addAction("com.android.obar.AccountActivity");
		intentFilter.addAction("com.android.obar.receiveMessage");
		intentFilter.addAction("com.android.obar.mainreceive");
		intentFilter.addAction("com.android.obar.logout");
		this.registerReceiver(receiver, intentFilter);
		if (MainApplication.locClient != null) {
			if (!MainApplication.locClient.isStarted()) {
				MainApplication.locClient.stop();
				MainApplication.locClient = null;
			}
		}
		/* 已登录时显示菜单栏，否则显示登录/注册按钮 */
		if (sharedPrefs.getString("password", "").length() > 0) {
			tabGroup.setVisibility(View.VISIBLE);
			tabUser.setVisibility(View.GONE);
		} else {
			tabGroup.setVisibility(View.GONE);
			tabUser.setVisibility(View.VISIBLE);
		}
		if (tab != -1) {
			curTab = 0;
			switchTab();
			tab = -1;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == -1) {
				int num = chatdao.unreadAll(sharedPrefs);
				if (num > 0) {
					recentNum.setText(num + "");
					recentNum.setVisibility(View.VISIBLE);
				} else {
					recentNum.setVisibility(View.GONE);
				}
			}
		}
	};

	@SuppressWarnings("deprecation")
	private void switchTab() {
		switch (curTab) {
		case 0:
			tabHost.getCurrentView().startAnimation(
					AnimationUtils.loadAnimation(this,
							R.anim.new_activity_out_from_right));
			tabHost.setCurrentTabByTag("near");
			tabHost.getCurrentView().startAnimation(
					AnimationUtils.loadAnimation(this,
							R.anim.new_activity_in_from_left));
			menuNear.setSelected(true);
			menuRecent.setSelected(false);
			menuFriend.setSelected(false);
			menuSets.setSelected(false);
			menuAccount.setSelected(false);
			nearIndicator.setVisibility(View.VISIBLE);
			friendIndicator.setVisibility(View.GONE);
			recentIndicator.setVisibility(View.GONE);
			setsIndicator.setVisibility(View.GONE);
			accountIndicator.setVisibility(View.GONE);
			break;
		case 1:
			tabHost.getCurrentView().startAnimation(
					AnimationUtils.loadAnimation(this,
							R.anim.new_activity_out_from_right));
			tabHost.setCurrentTabByTag("recent");
			tabHost.getCurrentView().startAnimation(
					AnimationUtils.loadAnimation(this,
							R.anim.new_activity_in_from_left));
			location = 1;
			menuNear.setSelected(false);
			menuRecent.setSelected(true);
			menuFriend.setSelected(false);
			menuSets.setSelected(false);
			menuAccount.setSelected(false);
			nearIndicator.setVisibility(View.GONE);
			friendIndicator.setVisibility(View.GONE);
			recentIndicator.setVisibility(View.VISIBLE);
			setsIndicator.setVisibility(View.GONE);
			accountIndicator.setVisibility(View.GONE);
			break;
		case 2:
			tabHost.getCurrentView().startAnimation(
					AnimationUtils.loadAnimation(this,
							R.anim.new_activity_out_from_right));
			tabHost.setCurrentTabByTag("friend");
			tabHost.getCurrentView().startAnimation(
					AnimationUtils.loadAnimation(this,
							R.anim.new_activity_in_from_left));
			location = 2;
			menuNear.setSelected(false);
			menuRecent.setSelected(false);
			menuFriend.setSelected(true);
			menuSets.setSelected(false);
			menuAccount.setSelected(false);
			nearIndicator.setVisibility(View.GONE);
			friendIndicator.setVisibility(View.VISIBLE);
			recentIndicator.setVisibility(View.GONE);
			setsIndicator.setVisibility(View.GONE);
			accountIndicator.setVisibility(View.GONE);
			break;
		case 3:
			tabHost.getCurrentView().startAnimation(
					AnimationUtils.loadAnimation(this,
							R.anim.new_activity_out_from_right));
			tabHost.setCurrentTabByTag("sets");
			tabHost.getCurrentView().startAnimation(
					AnimationUtils.loadAnimation(this,
							R.anim.new_activity_in_from_left));
			location = 3;
			menuNear.setSelected(false);
			menuRecent.setSelected(false);
			menuFriend.setSelected(false);
			menuSets.setSelected(true);
			menuAccount.setSelected(false);
			nearIndicator.setVisibility(View.GONE);
			friendIndicator.setVisibility(View.GONE);
			recentIndicator.setVisibility(View.GONE);
			setsIndicator.setVisibility(View.VISIBLE);
			accountIndicator.setVisibility(View.GONE);
			break;
		case 4:
			tabHost.getCurrentView().startAnimation(
					AnimationUtils.loadAnimation(this,
							R.anim.new_activity_out_from_right));
			tabHost.setCurrentTabByTag("account");
			tabHost.getCurrentView().startAnimation(
					AnimationUtils.loadAnimation(this,
							R.anim.new_activity_in_from_left));
			location = 4;
			menuNear.setSelected(false);
			menuRecent.setSelected(false);
			menuFriend.setSelected(false);
			menuSets.setSelected(false);
			menuAccount.setSelected(true);
			nearIndicator.setVisibility(View.GONE);
			friendIndicator.setVisibility(View.GONE);
			recentIndicator.setVisibility(View.GONE);
			setsIndicator.setVisibility(View.GONE);
			accountIndicator.setVisibility(View.VISIBLE);
			break;
		}

	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.android.obar.MemberActivity".equalsIgnoreCase(intent
					.getAction())) {
				abortBroadcast();
				try {
					curTab = 3;
					switchTab();
				} catch (Exception e) {
				}
			} else if ("com.android.obar.AccountActivity"
					.equalsIgnoreCase(intent.getAction())) {
				abortBroadcast();
				try {
					if (curTab != 4) {
						curTab = 4;
						switchTab();
					}
				} catch (Exception e) {
				}
			} else if ("com.android.obar.receiveMessage"
					.equalsIgnoreCase(intent.getAction())) {
				try {
					handler.sendEmptyMessage(-1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if ("com.android.obar.mainreceive"
					.equalsIgnoreCase(intent.getAction())) {
				abortBroadcast();
				try {
					handler.sendEmptyMessage(-1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if ("com.android.obar.logout".equalsIgnoreCase(intent.getAction())) {
				curTab = 0;
				switchTab();
				tabGroup.setVisibility(View.GONE);
				tabUser.setVisibility(View.VISIBLE);
			}
		}

	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}
}
