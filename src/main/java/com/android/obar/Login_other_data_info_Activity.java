/*
 * Lets the user pick a date and returns it as the "result" extra in year-MM-dd form with a
 * zero-padded month and day. The intent's requestCode string, parsed to an int, is used as the
 * result code. The change listener keeps dateValue up to date while the picker moves. If the user
 * never changes it, submit builds the same string from the picker's current values. The return
 * button finishes without a result.
 */
package com.android.obar;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

public class Login_other_data_info_Activity extends BaseActivity {

	private DatePicker datePicker;
	/**
	 * dateValue stays null until the first date change, which is how submit knows it has to read
	 * the picker directly.
	 */
	private String key, requestCode, dateValue;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		MainApplication.addActivity(this);
		setContentView(R.layout.activity_sets_date);

		findViewById(R.id.sets_date_btn_return).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		String title = getIntent().getStringExtra("title");
		key = getIntent().getStringExtra("key");
		requestCode = getIntent().getStringExtra("requestCode");

		((TextView) findViewById(R.id.sets_date_title)).setText(title);
		datePicker = (DatePicker)findViewById(R.id.sets_date_edit);
		datePicker.init(1990, 12, 1, new DatePicker.OnDateChangedListener() {

			@Override
			public void onDateChanged(DatePicker view, int year,
					int monthOfYear, int dayOfMonth) {
				// monthOfYear starts at 0, so 1 is added. Year 1995, monthOfYear 2 and day 7 give
				// "1995-03-07".
				String month = String.valueOf(monthOfYear + 1);
				if(month.length() == 1){
					month = "0" + month;
				}
				String day = String.valueOf(dayOfMonth);
				if(day.length() == 1){
					day = "0" + day;
				}
				dateValue = year + "-" + month + "-" + day;
			}
		});
		
		Button btn_submit = (Button) findViewById(R.id.sets_date_btn_submit);
		btn_submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(dateValue == null || dateValue.equals("")){
					// Clearing focus applies any value still being typed into the picker's fields
					// before they are read.
					datePicker.clearFocus();
					// 月份从0开始，与日期变更时的格式保持一致
					String month = String.valueOf(datePicker.getMonth() + 1);
					if(month.length() == 1){
						month = "0" + month;
					}
					String day = String.valueOf(datePicker.getDayOfMonth());
					if(day.length() == 1){
						day = "0" + day;
					}
					dateValue = datePicker.getYear() + "-" + month + "-" + day;
				}
				Intent intent = new Intent();
				intent.putExtra("result", dateValue);
				// requestCode is trimmed and parsed and used as the result code. A missing or
				// non-numeric value throws here.
				setResult(Integer.parseInt(requestCode.trim()), intent);
				finish();
			}
		});
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		/**
		 * 设置页面统计
		 */
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		/**
		 * 设置页面统计
		 */
		StatService.onPause(this);
	}

}
