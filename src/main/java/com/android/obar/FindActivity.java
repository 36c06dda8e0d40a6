/*
 * Searches for users by the text typed in the box, lists the matches, and opens MemberActivity2
 * for a tapped row. The search runs on executorService. The worker replaces the shared items field
 * with serverDao's result, then posts a message. The main-thread handler closes the progress
 * dialog and either loads items into the adapter or clears the list. Because worker and handler
 * share items, the handler reads it only after that message arrives.
 */
package com.android.obar;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.android.obar.adapter.FriendAdapter;
import com.android.obar.bean.FriendItem;
import com.android.obar.util.Utils;
import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FindActivity extends BaseActivity {
	/**
	 * Message codes sent from the search worker to the handler; the handler ignores any other
	 * code.
	 */
	private static final int STATE_ERROR = 0;
	private static final int STATE_SUCCESS = 1;
	private ListView listView;
	private FriendAdapter adapter;
	private EditText editText;
	/**
	 * Replaced by the search worker on a background thread and read by the handler after its
	 * message; the empty list made in onCreate only stands until the first search.
	 */
	private List<FriendItem> items;
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs on the
	 * UI thread, where the adapter and dialog may be changed.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Utils.closeDialog();
			switch (msg.what) {
			case STATE_ERROR:
				toast("对不起，没有找到", Toast.LENGTH_SHORT);
				// An empty result clears the rows of the previous search rather than leaving them
				// on screen.
				adapter.getItems().clear();
				adapter.notifyDataSetChanged();
				break;
			case STATE_SUCCESS:
				adapter.setItems(items, 1, 2);
				break;
			}
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		MainApplication.addActivity(this);
		setContentView(R.layout.activity_find);
		findViewById(R.id.find_btn_return).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						FindActivity.this.finish();
					}
				});
		editText = (EditText) findViewById(R.id.find_edit);
		Button btnSubmit = (Button) findViewById(R.id.find_btn_submit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String content = editText.getText().toString().trim();
				// Input made only of spaces trims to empty and is ignored, so no dialog is shown
				// and nothing is requested.
				if (content.length() == 0) {
					return;
				}
				Utils.showDialog(FindActivity.this);
				executorService.execute(new Runnable() {
					@Override
					public void run() {
						Message msg = new Message();
						items = serverDao.findUserList(content);
						// An empty list from the server takes the error branch, which shows the
						// not-found toast and empties the list view.
						if (items.size() > 0)
							msg.what = STATE_SUCCESS;
						else
							msg.what = STATE_ERROR;
						handler.sendMessage(msg);
					}
				});
			}
		});
		listView = (ListView) findViewById(R.id.find_list);
		adapter = new FriendAdapter(this);
		items = new ArrayList<FriendItem>();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// The adapter's row at the tapped position supplies the id, icon, name, sex and
				// singlePay extras for the member screen.
				FriendItem currentItem = (FriendItem) adapter.getItem(position);
				Intent intent = new Intent(FindActivity.this,
						MemberActivity2.class);
				intent.putExtra("id", currentItem.getId());
				intent.putExtra("icon", currentItem.getIcon());
				intent.putExtra("name", currentItem.getUsername());
				intent.putExtra("sex", currentItem.getSex());
				intent.putExtra("singlePay", currentItem.getSinglePay());
				startActivity(intent);
			}
		});
	}

	private String getTime() {
		SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm",
				Locale.CHINA);
		Date date = new Date();
		return format.format(date);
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
