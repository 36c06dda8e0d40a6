/*
 * Lets the user edit one profile field as free text and save it to the server. The caller passes
 * the preference key, the screen title and an mCode naming the field. On submit the text is
 * checked, an allowed empty value is replaced by "秘密", and UpdateUserInfoTask sends key and value.
 * On success the value is stored in sharedPrefs under the same key and the screen closes; on
 * failure a toast is shown and the screen stays open.
 */
package com.android.obar;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.obar.bean.DataResult;
import com.android.obar.task.TerminationTask;
import com.android.obar.task.UpdateUserInfoTask;
import com.umeng.analytics.MobclickAgent;

public class EditContentActivity extends BaseActivity implements View.OnClickListener {

	private TextView mTitle;         //标题
	private ImageButton mReturn;     //返回
	private EditText mEditText;      //操作编辑框
	private ImageButton mButton;     //确定
	

	private Intent mIntent;
	private int mCode;
	private String key = "";
	private String mContent = "";
	private String title = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		MainApplication.addActivity(this);
		setContentView(R.layout.activity_indexedit_content);
		initView();
		initDate();
	}

	/**
	 * 
	 * 初始化控件
	 * 
	 */
	private void initView() {
		mTitle = (TextView) findViewById(R.id.activityedit_content_title);
		mReturn = (ImageButton) findViewById(R.id.activityedit_content_return);
		mEditText = (EditText) findViewById(R.id.activityedit_content_info);
		mButton = (ImageButton) findViewById(R.id.activityedit_content_submit);
		mReturn.setOnClickListener(this);
		mButton.setOnClickListener(this);
	}

	/**
	 * 
	 * 数据初始化
	 * 
	 */
	private void initDate() {
		mIntent = getIntent();
		// mCode defaults to 0; only START_NAME forbids an empty value.
		mCode = mIntent.getIntExtra("mCode", 0);
		key = mIntent.getStringExtra("key");
		title = mIntent.getStringExtra("title");
		mTitle.setText(title);
	}

	/**
	 * Toggled when a task starts and toggled back in its callback for either outcome, so each
	 * started submit must reach onTermination before the button works again.
	 */
	private boolean isSubmit = false;

	/**
	 * 
	 * 提交结果数据
	 * 
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.activityedit_content_submit) {
			if (isSubmit) {
				Toast.makeText(this, "正在提交,请勿重复点击", Toast.LENGTH_SHORT).show();
			}else {
			String text= null;
			text = mEditText.getEditableText().toString();
			if (text == null) {
				dialog.createDialog("输入提示", "您目前没有任何输入，不能完成提交！");
				return;
			}
			// A missing key extra leaves key null, so the submit is refused before anything is
			// sent.
			if (key == null || key.equals("")) {
				dialog.createDialog("错误", "发生未知错误,请重试！");
				return;
			}
  // Users whose stored role is "1" may not submit an empty value for any field.
  if(sharedPrefs.getString("role", "0").equals("1") && (text.equals("")||text==null)){
    			dialog.createDialog("友情提示", "吧主资料不能提交空！");
    			return ;
    		}
  // An empty nickname is refused; any other empty field from a user who is not role "1" gets the
  // placeholder below.
  if(text.equals("") && mCode == IndexEditActivity.START_NAME) {
	  dialog.createDialog("输入提示", "昵称不能为空");
   return ;
  }
    		if(text.equals("")) {
    			text = "秘密";
    		}
			isSubmit = !isSubmit;
			// content is final so the callback can store exactly the text that was sent,
			// placeholder included.
			final String content = text;
			UpdateUserInfoTask<DataResult> task = new UpdateUserInfoTask<DataResult>(this, new TerminationTask(){
				@Override
				public void onTermination(boolean isSuccess, DataResult data) {
					isSubmit = !isSubmit;
					if(isSuccess) {
						// The local copy changes only after the server accepts the update, so
						// sharedPrefs never holds a value the server rejected.
						sharedPrefs.edit().putString(key, content).commit();
						toast("恭喜您，设置成功", Toast.LENGTH_SHORT);
						EditContentActivity.this.finish();
					}else {						
						toast("对不起，操作失败", Toast.LENGTH_SHORT);
					}
				}

				@Override
				public void onTermination1(boolean isSuccess) {}
			}, false);
			// Arguments go to the task as key first, then value.
			task.execute(key,content);
			}
		} else if (v.getId() == R.id.activityedit_content_return) {
			EditContentActivity.this.finish();
		}
	}
}
