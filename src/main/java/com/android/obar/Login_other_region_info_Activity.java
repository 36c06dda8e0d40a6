/*
 * Lets the user build a region or profession value by picking from a grid, then returns that value
 * to the caller. The "key" extra decides which list loading() fetches on the shared executor. The
 * handler runs on the main thread: it closes the wait dialog and fills the adapter with the items
 * the worker stored. The first pick reloads the grid with that item's children, every pick adds
 * its name to the text box, and submit returns the trimmed text as the "result" extra.
 */
package com.android.obar;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.obar.adapter.SelectAdapter;
import com.android.obar.bean.SelectItem;
import com.android.obar.util.Utils;
import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class Login_other_region_info_Activity extends BaseActivity{
	private static final int STATE_ERROR = 0;
	private static final int STATE_SUCCESS = 1;
	private static final int STATE_LOCATION = 2;
	private static final int STATE_PROFESSION = 3;
	
	private SelectAdapter adapter;
	private GridView gridView;
	private EditText editText;
	/**
	 * Zero means the top level is shown. The first pick sets this value and it then stays fixed,
	 * so later picks never trigger another reload.
	 */
	private int parentId = 0;
	private boolean issuccess = false;
	/**
	 * Starts empty even when a "value" extra prefilled the box, so the first pick replaces that
	 * text rather than extending it.
	 */
	private StringBuilder et = new StringBuilder();
	private String key;
	private String requestCode;
	/**
	 * Written by the worker thread in loading() and read by the handler after the message arrives.
	 */
	private List<SelectItem> items;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MobclickAgent.onError(this);
		MainApplication.addActivity(this);
		
		this.setContentView(R.layout.activity_sets_select);
		
		this.findViewById(R.id.sets_select_btn_return).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Login_other_region_info_Activity.this.finish();
			}
		});
		
		String title = this.getIntent().getStringExtra("title");
		key = this.getIntent().getStringExtra("key");
		requestCode = this.getIntent().getStringExtra("requestCode");
		
		((TextView)this.findViewById(R.id.sets_select_title)).setText(title);
		
		gridView = (GridView) this.findViewById(R.id.sets_select_grid);
		gridView.setSelector(new ColorDrawable(0));
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				SelectItem item =  (SelectItem) adapter.getItem(position);

				// Only the first pick drills down. Integer.parseInt needs a numeric id, or it
				// throws here on the main thread.
				if(parentId == 0){
					parentId = Integer.parseInt(item.getId());
					//重新加载下级地区
					loading();
				}
				// A comma is added only once the text holds at least two characters. Picking "AB"
				// then "CD" gives "AB,CD", but a one-character first name gets no separator.
				if(et.length() >= 2){
					et.append(",").append(item.getName());
				}else{
					et.append(item.getName());
				}
				editText.setText(et.toString());
			}
		});
		
		adapter = new SelectAdapter(Login_other_region_info_Activity.this);
		gridView.setAdapter(adapter);
			
		editText = (EditText) this.findViewById(R.id.sets_select_edit);
		
		editText.setText(this.getIntent().getStringExtra("value"));
		
		this.findViewById(R.id.sets_select_btn_submit).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String result = editText.getText().toString().trim();
				if(result.length() == 0){
					Toast.makeText(Login_other_region_info_Activity.this, "\u8d44\u6599\u4e0d\u80fd\u4e3a\u7a7a", Toast.LENGTH_SHORT).show();
				}else{
					Intent i = new Intent();
					i.putExtra("result", result);
					// The parsed requestCode extra becomes the result code. The return button
					// finishes without setResult, so the caller gets no data on that path.
					setResult(Integer.parseInt(requestCode.trim()), i);
					finish();
				}
			}
		});

		loading();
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
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread, where the adapter and the dialog may be touched.
			switch (msg.what) {
			// Also reached when key is neither "region" nor "profession", because msg.what keeps
			// its default 0. This branch leaves the wait dialog open.
			case STATE_ERROR:
				toast("\u5bf9\u4e0d\u8d77\uff0c\u64cd\u4f5c\u5931\u8d25",Toast.LENGTH_SHORT);
				break;
			case STATE_SUCCESS:
				toast("\u606d\u559c\u60a8\uff0c\u8bbe\u7f6e\u6210\u529f",Toast.LENGTH_SHORT);
				finish();
				break;
			
			case STATE_LOCATION:
				//关闭等待提示
				Utils.closeDialog();
				toast("\u6210\u529f\u83b7\u53d6\u5730\u533a\u4fe1\u606f",Toast.LENGTH_SHORT);
				adapter.setItems(items);
				break;
				
			case STATE_PROFESSION:
				//关闭等待提示
				Utils.closeDialog();
				toast("\u6210\u529f\u804c\u4e1a\u4fe1\u606f",Toast.LENGTH_SHORT);
				adapter.setItems(items);
				break;
				
			default:
				break;
			}
		}
	};
	
	/**
	 * Each call queries again with the current parentId, which is 0 for the top level.
	 */
	private void loading() {
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				if (key.equals("region")) {
					items = serverDao.getRegionList(String.valueOf(parentId));
					msg.what = STATE_LOCATION;
				} else if (key.equals("profession")) {
					items = serverDao.getProfessionList(String.valueOf(parentId));
					msg.what = STATE_PROFESSION;
				}
				handler.sendMessage(msg);	
			}
		});
		
		// Shown after the task is queued, yet still before the reply is handled. The handler runs
		// on this same main thread, so it cannot process the message until onCreate or the click
		// handler returns.
		Utils.showDialog(Login_other_region_info_Activity.this);
	}
	
}
