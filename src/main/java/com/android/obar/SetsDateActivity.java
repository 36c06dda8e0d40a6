/*
 * Edits one date-valued user field through a DatePicker. The date-change listener keeps dateValue
 * as a zero-padded yyyy-MM-dd string. Submit sends the "key" extra and that string to
 * UpdateUserInfoTask. When the callback reports hasPermission, the same string is stored in
 * sharedPrefs under the key and the screen closes. dateValue is set only by the listener, so a
 * submit before any date change just closes the wait dialog.
 */
package com.android.obar;

import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.android.obar.bean.DataResult;
import com.android.obar.task.TerminationTask;
import com.android.obar.task.UpdateUserInfoTask;
import com.android.obar.util.Utils;
import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

public class SetsDateActivity extends BaseActivity {

    private static final int STATE_ERROR=0;
    private static final int STATE_SUCCESS=1;

    private String key;
    /**
     * Null until the first onDateChanged call; submit treats null as no date chosen.
     */
    private String dateValue;
    private DatePicker datePicker;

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

        String title=getIntent().getStringExtra("title");
        this.key=getIntent().getStringExtra("key");

        ((TextView)findViewById(R.id.sets_date_title)).setText(title);

        this.datePicker=(DatePicker)findViewById(R.id.sets_date_edit);

        this.datePicker.init(0, 0, 0, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {
                // monthOfYear is zero-based, hence the +1. Single-digit month and day get a
                // leading zero. For example, year 1990, monthOfYear 0 and day 5 give "1990-01-05",
                // the same yyyy-MM-dd form the text editor requires for birthday.
                String month=String.valueOf(monthOfYear+1);
                if(month.length()==1){
                    month="0"+month;
                }
                String day=String.valueOf(dayOfMonth);
                if(day.length()==1){
                    day="0"+day;
                }
                dateValue=new StringBuilder().append(year).append("-")
                        .append(month).append("-").append(day).toString();
            }
        });

        findViewById(R.id.sets_date_btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.showDialog(SetsDateActivity.this);

                // With no date chosen no task runs, and the dialog opened just above is closed
                // here instead.
                if(dateValue!=null){
                    new UpdateUserInfoTask<>(SetsDateActivity.this,new TerminationTask() {
                        @Override
                        public void onTermination(boolean hasPermission,DataResult result) {
                            if(hasPermission){
                                // Stores the string locally under the key and closes the screen.
                                // On failure the screen stays open for another try.
                                sharedPrefs.edit().putString(key, dateValue).commit();
                                toast("恭喜您，设置成功", Toast.LENGTH_SHORT);
                                finish();
                            }else{
                                toast("对不起，操作失败", Toast.LENGTH_SHORT);
                            }
                        }
                        @Override
                        public void onTermination1(boolean hasPermission) {
                        }
                    },false).execute(key,dateValue);
                }else{
                    Utils.closeDialog();
                }
            }
        });
    }

    /**
     * Pairs with onPause to report page visibility to the stats service.
     */
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
    };

    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    };
}
