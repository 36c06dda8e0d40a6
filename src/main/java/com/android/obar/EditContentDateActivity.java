/*
 * Lets the user pick a date, passes it with the key from the launching intent to
 * UpdateUserInfoTask, and on success stores the same date in shared preferences under that key.
 * The picker's change listener keeps dateValue as a zero-padded year-month-day string. The submit
 * button falls back to reading the picker directly when the user never changed it, then starts the
 * task, whose callback shows the outcome.
 */
package com.android.obar;

import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.obar.bean.DataResult;
import com.android.obar.task.TerminationTask;
import com.android.obar.task.UpdateUserInfoTask;
import com.android.obar.util.Utils;
import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

/**
 * 日期画面
 *
 */
public class EditContentDateActivity extends BaseActivity {

	private DatePicker datePicker;
	/**
	 * Null until the picker reports a change; submit reads the picker itself when this is still
	 * null or empty.
	 */
	private String dateValue;
	/**
	 * Taken from the intent and used twice: as the first argument to the update task and as the
	 * preferences key written on success.
	 */
	private String key;
	private String requestCode;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MobclickAgent.onError(this);
		MainApplication.addActivity(this);
		setContentView(R.layout.activity_indexedit_content_date);

		findViewById(R.id.activityedit_content_date_return)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						EditContentDateActivity.this.finish();
					}
				});

		String title = getIntent().getStringExtra("title");
		key = getIntent().getStringExtra("key");
		requestCode = getIntent().getStringExtra("requestCode");
		((TextView) findViewById(R.id.activityedit_content_date_title))
				.setText(title);

		datePicker = (DatePicker) findViewById(R.id.activityedit_content_date_edit);
		// The listener only fires when the date changes, so the initial date never reaches
		// dateValue; the submit fallback covers that case.
		datePicker.init(1990, 12, 1, new DatePicker.OnDateChangedListener() {

			@Override
			public void onDateChanged(DatePicker view, int year,
					int monthOfYear, int dayOfMonth) {
				// monthOfYear is zero-based, so one is added, and single digits get a leading
				// zero: the fifth of March 1990 becomes 1990-03-05.
				String month = String.valueOf(monthOfYear + 1);
				if (month.length() == 1) {
					month = "0" + month;
				}
				String day = String.valueOf(dayOfMonth);
				if (day.length() == 1) {
					day = "0" + day;
				}
				dateValue = new StringBuilder()
						.append(year).append("-")
						.append(month).append("-")
						.append(day).toString();
			}
		});

		ImageButton submitBtn = (ImageButton) findViewById(R.id.activityedit_content_date_submit);
		submitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reached when the user never touched the picker; this string is built without
				// padding, so the same date would read 1990-3-5.
				if(dateValue==null||dateValue.equals("")){
					datePicker.clearFocus();
					// getMonth() is zero-based
					dateValue = new StringBuilder()
					.append(datePicker.getYear()).append("-")
					.append(datePicker.getMonth() + 1).append("-")
					.append(datePicker.getDayOfMonth()).toString();
				}
				Utils.showDialog(EditContentDateActivity.this);
					if (dateValue != null) {
						new UpdateUserInfoTask<String>(
								EditContentDateActivity.this,
								new TerminationTask() {

									@Override
									public void onTermination(
											boolean isSuccess,
											DataResult data) {
										// Preferences are written only after the task reports
										// success, so a failed update leaves the stored value as
										// it was.
										if (isSuccess) {
											sharedPrefs
													.edit()
													.putString(key,
															dateValue)
													.commit();
											toast("恭喜您，设置成功", Toast.LENGTH_SHORT);
											EditContentDateActivity.this
													.finish();
										} else {
											toast("对不起，操作失败", Toast.LENGTH_SHORT);
										}
									}

									@Override
									public void onTermination1(
											boolean isSuccess) {
									}
								}, false).execute(key, dateValue);
					}
					finish();
			}

		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each onResume is matched by the StatService.onPause call below, so Baidu statistics can
		// measure time on this screen.
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
