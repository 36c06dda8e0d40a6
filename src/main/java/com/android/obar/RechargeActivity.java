/*
 * Offers preset recharge amounts as radio buttons and opens an external page to pay the chosen
 * one. The pay button maps the checked button to an amount. recharging() then builds a URL with
 * the user id and that amount and hands it to whatever app handles ACTION_VIEW, usually a browser.
 * id is read from sharedPrefs at the end of onCreate, before any click can reach the listener.
 */
package com.android.obar;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

/**
 * 充值类
 */
public class RechargeActivity extends BaseActivity {
	
	private RadioGroup mRechargeRadioGroup = null;
	private String id;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		MainApplication.addActivity(this);
		setContentView(R.layout.activity_recharge);
		
		mRechargeRadioGroup = (RadioGroup) findViewById(R.id.rgRecharge0);
		findViewById(R.id.recharge_btn_return).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		//支付事件
		findViewById(R.id.btnPayOff).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//获取选中的id
				int rid = mRechargeRadioGroup.getCheckedRadioButtonId();
				//判断属于哪一个
				switch (rid) {
				// With no button checked, getCheckedRadioButtonId returns -1, which matches no
				// case, so the click does nothing.
				case R.id.rdoRecharge1:
					recharging(1000);
					break;
				case R.id.rdoRecharge2:
					recharging(5000);
					break;
				case R.id.rdoRecharge3:
					recharging(10000);
					break;
				case R.id.rdoRecharge4:
					recharging(50000);
					break;
				case R.id.rdoRecharge5:
					recharging(100000);
					break;
				}
			}
		});
		// Defaults to an empty string when no id is saved; it is set before any click, because
		// clicks are delivered only after onCreate returns.
		id = sharedPrefs.getString("id", "");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//调用百度移动统计SDK
		StatService.onResume(this);
	}
		
	@Override
	protected void onPause() {
		super.onPause();
		//调用百度移动统计SDK
		StatService.onPause(this);
	}
	
	/**
	 * 充值
	 */
	private void recharging(int value) {
		Intent intent = new Intent(); 
    	intent.setAction(Intent.ACTION_VIEW);
    	// Plain concatenation: for example, choosing rdoRecharge2 gives "...&payValue=5000" after
    	// the userId parameter.
    	String url = "http://api.service.example:80/appAPI/recharge.action?&userId=" +id+"&payValue="+value;   
    	Uri rechargingUri = Uri.parse(url);   
    	intent.setData(rechargingUri);   
    	// Leaves the app: payment happens in whatever activity resolves this VIEW intent, and this
    	// screen stays underneath.
    	startActivity(intent);
	}
}
