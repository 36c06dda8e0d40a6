/*
 * Edits one text-valued user field. The screen title, the field key and the current value arrive
 * as intent extras. On submit, the trimmed text is checked and then handed with the key to
 * UpdateUserInfoTask. Its TerminationTask callback stores the text in sharedPrefs under that same
 * key and closes the screen only when hasPermission is true. Each local validation failure closes
 * the Utils wait dialog itself before returning. Touch dispatch is intercepted so that a press
 * outside the focused EditText hides the soft keyboard.
 */
package com.android.obar;

import android.os.Bundle;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.obar.bean.DataResult;
import com.android.obar.task.TerminationTask;
import com.android.obar.task.UpdateUserInfoTask;
import com.android.obar.util.Utils;
import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;

public class SetsContentActivity extends BaseActivity {

    private static final int STATE_ERROR=0;
    private static final int STATE_SUCCESS=1;

    /**
     * Field name from the "key" extra. It is the first execute argument of the update task and the
     * sharedPrefs key written on success. The value "birthday" also switches on date checking and
     * the format note.
     */
    private String key;

    private EditText editText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.onError(this);
        MainApplication.addActivity(this);
        setContentView(R.layout.activity_sets_content);

        findViewById(R.id.sets_content_btn_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String title=getIntent().getStringExtra("title");
        this.key=getIntent().getStringExtra("key");

        ((TextView)findViewById(R.id.sets_content_title)).setText(title);

        this.editText=(EditText)findViewById(R.id.sets_content_edit);

        // Pre-fills the editor with the "value" extra, so the user edits the stored text rather
        // than starting blank.
        this.editText.setText(getIntent().getStringExtra("value"));

        findViewById(R.id.sets_content_btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.showDialog(SetsContentActivity.this);

                // Captured as final so the callback stores exactly the string that was sent.
                final String content=editText.getText().toString().trim();

                // Empty input is rejected only when the stored "role" is "1", and a missing role
                // counts as "0". Other roles may submit an empty string.
                if(content.length()==0&&sharedPrefs.getString("role", "0").equals("1")){
                    Utils.closeDialog();
                    Toast.makeText(SetsContentActivity.this, "吧主资料必须填写完整", Toast.LENGTH_SHORT).show();
                    return;
                }

                // For birthday the text must parse as yyyy-MM-dd. Any exception, such as a
                // ParseException for "1990/01/01", closes the dialog and aborts. Parsing is
                // lenient by default, so out-of-range parts still pass and the text is sent
                // unchanged.
                if(key.equals("birthday")){
                    try{
                        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
                        sdf.parse(content);
                    }catch(Exception e){
                        Utils.closeDialog();
                        toast("格式不对", Toast.LENGTH_SHORT);
                        return;
                    }
                }
                // Sends key and content as the task's two execute parameters. The outcome depends
                // on hasPermission alone; result is not read here.
                new UpdateUserInfoTask<>(SetsContentActivity.this,new TerminationTask() {
                    @Override
                    public void onTermination(boolean hasPermission,DataResult result) {
                        if(hasPermission){
                            // commit() writes synchronously, so the value is stored before the
                            // screen finishes.
                            sharedPrefs.edit().putString(key, content).commit();
                            toast("恭喜您，设置成功", Toast.LENGTH_SHORT);
                            finish();
                        }else{
                            toast("对不起，操作失败", Toast.LENGTH_SHORT);
                        }
                    }
                    // Left empty; this screen reacts only to onTermination.
                    @Override
                    public void onTermination1(boolean hasPermission) {

                    }
                },false).execute(key,content);
            }
        });

        TextView noteText=(TextView)findViewById(R.id.sets_content_note);

        // Only birthday gets the example format; for other keys the note is GONE and takes no
        // layout space.
        if(key.equals("birthday")){
            noteText.setText("参考格式:1990-01-01");
        }else{
            noteText.setVisibility(View.GONE);
        }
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

    //点击非输入框时隐藏键盘
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is checked, so a drag that starts inside the field does not hide the
        // keyboard. The event is always passed on to super, so the touched view still receives it.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideInput(v, ev)) {
                hideSoftInput(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    // 判断是否需要隐藏键盘
    private boolean isShouldHideInput(View v, MotionEvent event) {
        // Returns true only when the focused view is an EditText and the touch lies strictly
        // outside its rectangle. For example, a field at left 20, top 300, 400 wide and 100 high
        // keeps the keyboard for a touch at (30,350) and hides it for (30,450). A touch exactly on
        // the edge, such as x 20, counts as outside.
        if ((v != null) && (v instanceof EditText)) {
            int[] leftTop = { 0, 0 };
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 点击的是输入框区域，保留点击EditText的事件
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * A null token means the view has no window, so there is nothing to hide.
     */
    private void hideSoftInput(IBinder token) {
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
            im.hideSoftInputFromWindow(token,
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
