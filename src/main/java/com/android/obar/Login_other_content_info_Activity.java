/*
 * Lets the user edit one text value and returns it to the caller. The title, key, value and
 * requestCode extras from the launching intent set up the screen. On submit, the trimmed text is
 * returned as the "result" extra, and requestCode, parsed to an int, is used as the result code,
 * so the caller tells replies apart by that number rather than by RESULT_OK. Key "email" adds a
 * format check and key "birthday" shows a format hint. The return button finishes without setting
 * a result. Tapping outside the focused field hides the keyboard.
 */
package com.android.obar;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.obar.util.HelpUtils;
import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

public class Login_other_content_info_Activity extends BaseActivity{

    private EditText editText;
    /**
     * Both extras are required. key is compared with equals and requestCode goes through
     * Integer.parseInt, so a missing extra throws, and a non-numeric requestCode throws
     * NumberFormatException on submit.
     */
    private String key, requestCode;

    private static final int STATE_ERROR = 0;
    private static final int STATE_SUCCESS = 1;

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

        String title = getIntent().getStringExtra("title");
        key = getIntent().getStringExtra("key");
        requestCode = getIntent().getStringExtra("requestCode");

        // 根据参数传递进行重新布局
        ((TextView) findViewById(R.id.sets_content_title)).setText(title);
        editText = (EditText) findViewById(R.id.sets_content_edit);
        editText.setText(getIntent().getStringExtra("value"));

        Button btn_submit = (Button) findViewById(R.id.sets_content_btn_submit);
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed first, so whitespace-only input counts as empty and gets the
                // empty-value toast.
                final String content = editText.getText().toString().trim();
                if(content.length() == 0){
                    Toast.makeText(Login_other_content_info_Activity.this, "资料不能为空", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    if (key.equals("email")) {
                        if (!HelpUtils.emailFormat(content)) {
                            // The warning toast is queued on the main looper and shown after the
                            // click handler returns. The screen stays open so the user can correct
                            // the address.
                            new Handler().post(new Runnable() {

                                @Override
                                public void run() {
                                    Toast.makeText(Login_other_content_info_Activity.this,
                                            "您输入的邮箱格式不正确!", Toast.LENGTH_SHORT).show();
                                }
                            });
                            return;
                        }
                    }
                    Intent intent = new Intent();
                    intent.putExtra("result", content);
                    // For example, requestCode " 3 " is trimmed and parsed, so 3 becomes the
                    // result code that onActivityResult receives.
                    setResult(Integer.parseInt(requestCode.trim()), intent);
                    finish();
                }
            }
        });

        TextView tv_note = (TextView) findViewById(R.id.sets_content_note);
        // The format hint is shown only for birthday. For every other key the note is hidden and
        // takes no space.
        if(key.equals("birthday")){
            tv_note.setText("参考格式:1990-01-01");
        } else {
            tv_note.setVisibility(TextView.GONE);
        }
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

    /**
     * On ACTION_DOWN the keyboard is hidden when the touch is outside the focused EditText. The
     * event is still passed on.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideInput(v, ev)) {
                hideSoftInput(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Returns true only when the focused view is an EditText and the touch lies strictly outside
     * its window rectangle. A touch exactly on an edge counts as outside.
     */
    private boolean isShouldHideInput(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = { 0, 0 };
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * A null token means the view has no window, so nothing is hidden.
     */
    private void hideSoftInput(IBinder token) {
        if (token != null) {
            InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
