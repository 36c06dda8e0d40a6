/*
 * Lets the user set a new payment password by typing it twice. The submit listener trims both
 * fields. Only a non-empty matching pair is sent, as the "password" entry of a map, to
 * serverDao.updateMaster on the shared executor. On success the screen closes, the stored
 * "applipayPassword" preference is reset to an empty string and a success toast is posted; every
 * other outcome only posts a toast through the main-thread handler.
 */
package com.android.obar;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

/**
 * 设置支付密码Activity
 */
public class setsAplipayActivity extends BaseActivity {
    /**
     * UI操作使用
     */
	private Handler mHandler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MainApplication.addActivity(this);
		
		setContentView(R.layout.activity_setapplipay);
		
		final EditText password1 = (EditText) findViewById(R.id.sets_aplipay_edit);
		final EditText password2 = (EditText) findViewById(R.id.sets_aplipay_edit_re);
		
		final TextView title = (TextView) findViewById(R.id.sets_aplipay_title);
		// The heading comes from the "title" extra of the launching intent.
		title.setText(getIntent().getStringExtra("title"));
		
		ImageButton  back =(ImageButton) findViewById(R.id.sets_aplipay_btn_return);
		back.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View v) {
				finish();			
			}
		});
		
		Button  submit =(Button) findViewById(R.id.sets_aplipay_btn_submit);
		submit.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View v) {
				final String passwordValue1 = password1.getText().toString().trim();
				final String passwordValue2 = password2.getText().toString().trim();
					
				// The comparison uses trimmed text, so "1234 " and "1234" count as a match, while
				// an empty first field is rejected before any match test.
				if (!passwordValue1.isEmpty() && passwordValue1.equals(passwordValue2)) {
					
					Map<String,String> data = new HashMap<String,String>();
					// The field is read and trimmed again here, which gives the same value as
					// passwordValue1.
					data.put("password", password1.getText().toString().trim());
					
					final Map< String, String > values = data;
					
					executorService.execute(new Runnable() {
						
						@Override
						public void run() {
							if (serverDao.updateMaster(values)) {
								
								setsAplipayActivity.this.finish();
								
								SharedPreferences.Editor editor = sharedPrefs.edit();
								editor.putString("applipayPassword", "");
								editor.commit();
								
								mHandler.post(new Runnable() {
									
									@Override
									public void run() {
										Toast.makeText(setsAplipayActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
									}
								});
																
							}else{
								mHandler.post(new Runnable() {
									
									@Override
									public void run() {
										Toast.makeText(setsAplipayActivity.this, "提交失败", Toast.LENGTH_SHORT).show();
									}
								});
								
							}
						}
					});
									
				}else if (passwordValue1.isEmpty()) {
					
					// With an empty first field this message wins even if the second field holds
					// text, because this branch is checked before the mismatch case.
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(setsAplipayActivity.this, "密码输入不能为空", Toast.LENGTH_SHORT).show();
							
						}
					});
					
				}else {
					
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(setsAplipayActivity.this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
							
						}
					});
					
				}
			}
		});
				
	}
	
}
