/*
 * Lists the user's change-order records from the server and shows a tapped row's state and reason
 * in a dialog. Every onResume and every refresh tap calls loading, which runs on the shared
 * executorService. The worker refills the items list and sends STATE_SUCCESS to the main-thread
 * handler, which passes that same list to the adapter.
 */
package com.android.obar;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;

import com.android.obar.adapter.ChangeListAdapter;
import com.android.obar.bean.ChangeListItem;
import com.android.obar.dao.ServerDao;
import com.android.obar.dao.impl.ServerDaoImpl;
import com.android.obar.util.MyLog;
import com.android.obar.util.SaleInfoDialogUtil;
import com.android.obar.util.Utils;
import com.android.obar.view.MyListView;
import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Activity:改单的信息列表
 */
public class ChangeListActivity extends MainTabBaseActivity {

	private static final String TAG = "ChangeListActivity";

	private ChangeListAdapter adapter;
	private MyListView listView;
	private List<ChangeListItem> items;
	protected ServerDao changeListDao;

	private static final int STATE_ERROR = 0;
	private static final int STATE_SUCCESS = 1;

	private String userId;

	/**
	 * The handler is created with the activity on the main thread, so messages sent by the loading
	 * worker are handled on the UI thread. Only STATE_SUCCESS is ever sent, and it carries no
	 * data, so the adapter reads the shared items field directly.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case STATE_SUCCESS:
				adapter.setItems(items);
			default:
				break;
			}
		}

	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		MainApplication.addActivity(this);

		setContentView(R.layout.activity_change);

		listView = (MyListView) findViewById(R.id.changelistView);
		ImageButton back = (ImageButton) findViewById(R.id.btn_return);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		ImageButton refresh = (ImageButton) findViewById(R.id.refresh_account);
		refresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Utils.showDialog(ChangeListActivity.this);
				loading();
			}
		});

		userId = getIntent().getStringExtra("userId");
		adapter = new ChangeListAdapter(this);
		items = new ArrayList<>();
		listView.setAdapter(adapter);

		// The dao is built in onCreate, which runs before onResume, so it exists before the first
		// loading call.
		changeListDao = new ServerDaoImpl(sharedPrefs);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				ChangeListItem item = (ChangeListItem) adapter.getItem(position);
				String state = item.getState();
				String reason = item.getReason();
				// The dialog gets only the row's state and reason. Its callback is empty, so
				// closing it leaves the list as it was.
				new SaleInfoDialogUtil(ChangeListActivity.this).ShowSaleInfoDialog(new SaleInfoDialogUtil.dialogCallBack() {

					@Override
					public void doback() {
					}
				}, state, reason);
			}
		});

	}

	private String getTime() {
		SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
		return format.format(new Date());
	}

	@Override
	protected void onResume() {
		super.onResume();

		StatService.onResume(this);
		// Fetching here rather than in onCreate refreshes the list each time the screen comes back
		// to the foreground.
		loading();

	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	/**
	 * 后台拉取改单列表，有数据时通知界面刷新
	 */
	public void loading() {

		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {
					// The query uses the stored "id" preference, not the userId extra read in
					// onCreate.
					String id = sharedPrefs.getString("id", "");
					List<ChangeListItem> temp = changeListDao.changeList(id);

					// A null or empty result leaves the previous rows in place and sends no
					// message, so the screen keeps showing them. A thrown exception is logged and
					// has the same effect.
					if (temp != null && temp.size() > 0) {
						items.clear();
						items.addAll(temp);
						handler.sendEmptyMessage(STATE_SUCCESS);
					}

				} catch (Exception e) {
					// 记录错误日志
					MyLog.e(TAG, e.getMessage(), e);
				}
			}

		};
		executorService.execute(run);

	}

}
