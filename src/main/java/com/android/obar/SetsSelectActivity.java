/*
 * Lets the user pick a region or profession from a server-fed grid and save the choice. The first
 * tap stores the item's id as parentId and reloads the grid with that item's children. Every tap
 * adds the item's name to selectedNames, which is shown in the edit box. loading() fetches on
 * executorService and passes the list to the handler through the items field. Submit sends key and
 * the box text through UpdateUserInfoTask and, on success, saves the text in sharedPrefs under
 * key.
 */
package com.android.obar;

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
import com.android.obar.bean.DataResult;
import com.android.obar.bean.SelectItem;
import com.android.obar.task.TerminationTask;
import com.android.obar.task.UpdateUserInfoTask;
import com.android.obar.util.Utils;
import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class SetsSelectActivity extends BaseActivity {
	private final static int STATE_LOCATION = 2;
	private final static int STATE_PROFESSION = 3;
	private final static int STATE_ERROR = 0;
	private final static int STATE_SUCCESS = 1;
	private List<SelectItem> items;
	private GridView gridView;
	//设置父ID表示地区，职业等基点
	private int parentId=0;
	private EditText editText;
	private boolean issuccess=false;
	/**
	 * Intent extra "key": picks which list loading() fetches, is the field name sent on submit and
	 * is the preference key written on success.
	 */
	private String key;
	private SelectAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		MainApplication.addActivity(this);
		setContentView(R.layout.activity_sets_select);

		//invoke finish method activity finish if press this button
		findViewById(R.id.sets_select_btn_return).setOnClickListener(
				new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		String title = getIntent().getStringExtra("title");
		key = getIntent().getStringExtra("key");
		((TextView)findViewById(R.id.sets_select_title)).setText(title);
		gridView = ((GridView)findViewById(R.id.sets_select_grid));
		gridView.setSelector( new ColorDrawable(android.graphics.Color.TRANSPARENT)); 
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				SelectItem item = (SelectItem)adapter.getItem(position);
				//判断当子parentId为0时候表示，表示选择的是地区或者职业  选到下一层级
				//如果parentId不为0则表示 只选择了二级与市级 此时不执行操作 只点选 
				if(parentId==0){
					// Only the first tap drills down, because nothing in this class sets parentId
					// back to 0. Tapping an item with id "11" reloads the grid with the children
					// of 11, and later taps only add names.
					parentId = Integer.parseInt(item.getId());
					loading();
				}
				
				//设置数据
				if(selectedNames.length()>=2){
					selectedNames.append(",").append(item.getName());
				}else{
					selectedNames.append(item.getName());
				}
				editText.setText(selectedNames.toString());
			}});
		 adapter = new SelectAdapter(this);
		 gridView.setAdapter(adapter);
		 editText = ((EditText)findViewById(R.id.sets_select_edit));
		//设置输入框显示的数值
		editText.setText(getIntent().getStringExtra("value"));
			//submit button  set value 
		findViewById(R.id.sets_select_btn_submit).setOnClickListener(
				new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Utils.showDialog(SetsSelectActivity.this);
					final String content = editText.getText().toString().trim();
					//清空圈选字符串
					selectedNames.delete(0, selectedNames.length());
					if(content.length()!=0){
						new UpdateUserInfoTask<DataResult>(SetsSelectActivity.this,
							new TerminationTask() {
								@Override
								public void onTermination(boolean isSuccess,DataResult data) {
									if (isSuccess) {
										// The trimmed text is saved under the same key, e.g.
										// "region", before the screen closes.
										sharedPrefs.edit().putString(key, content).commit();
										toast("恭喜您，设置成功", Toast.LENGTH_SHORT);
										finish();
									} else {
										toast("对不起，操作失败", Toast.LENGTH_SHORT);
									}
								}

								@Override
								public void onTermination1(boolean isSuccess) {}}, false).execute(key,content);
					}
				}
			});
		//loading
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

	/*
	 * 通过parent id 获取对应地区或职业的子项 
	 * */
	private void loading() {
		// Runs off the UI thread; items is written before the message is sent, so the handler
		// reads the new list.
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message(); 
				// Only "region" and "profession" fetch a list; any other key leaves msg.what at 0,
				// which the handler treats as STATE_ERROR.
				if(key.equals("region")){
					items = serverDao.getRegionList(String.valueOf(parentId));
					msg.what = SetsSelectActivity.STATE_LOCATION;
				}else if(key.equals("profession")){
					items = serverDao.getProfessionList(String.valueOf(parentId));
					msg.what = SetsSelectActivity.STATE_PROFESSION;
				}
				handler.sendMessage(msg);
			}
		});
		Utils.showDialog(this);
	}
	
	/**
	 * Built with the no-argument constructor while the activity is created, so handleMessage runs
	 * on that thread's looper, where the adapter and toasts may be touched.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SetsSelectActivity.STATE_ERROR:
				toast("对不起，操作失败", Toast.LENGTH_SHORT);
				break;
			case SetsSelectActivity.STATE_SUCCESS:
				toast("恭喜您，设置成功", Toast.LENGTH_SHORT);
				finish();
				break;
			case SetsSelectActivity.STATE_LOCATION:
				Utils.closeDialog();
				toast("成功获取地区信息", Toast.LENGTH_SHORT);
				adapter.setItems(items);
				break;
			case SetsSelectActivity.STATE_PROFESSION:
				Utils.closeDialog();
				toast("成功职业信息", Toast.LENGTH_SHORT);
				adapter.setItems(items);
				break;
			}
		}
	};
	public void setSelect(){
		
	}
	private StringBuilder selectedNames = new StringBuilder();
}
