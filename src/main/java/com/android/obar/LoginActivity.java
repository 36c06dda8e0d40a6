/*
 * Signs the user in either with an email and password form or through QQ or Sina Weibo via
 * ShareSDK. Slow work runs on executorService and reports back through handler Messages.
 * STATE_MAIN saves the hashed password, broadcasts the login and calls goMain; STATE_ERROR shows a
 * toast; VALIDATE_SUCCESS carries the authorized Platform. For third-party sign-in, startLogin
 * sets keyname first. The callbacks then prefix the platform user id with it, and
 * serverDao.validateKey's reply picks one of two paths: open the profile-submission screen, or
 * copy the server's user fields into sharedPrefs and go to the main screen. Tapping outside a
 * focused EditText hides the keyboard.
 */
package com.android.obar;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;

import com.android.obar.bean.DataResult;
import com.android.obar.task.LoginTask;
import com.android.obar.task.TerminationTask;
import com.android.obar.tool.Md5Tool;
import com.android.obar.util.MyLog;
import com.android.obar.util.Utils;
import com.baidu.frontia.api.FrontiaAuthorization;
import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登陆页面
 */
public class LoginActivity extends BaseActivity implements PlatformActionListener {
    /**
     * These are Message.what codes. STATE_MAIN is also compared with the return value of
     * serverDao.login, so 1 means success there as well.
     */
    private static final int STATE_ERROR = 0;
    private static final int STATE_MAIN = 1;
    private static final String TAG = "LoginActivity";

    private EditText emailEt;
    private EditText passwordEt;

    private FrontiaAuthorization mAuthorization;
    private ImageButton login_QQ, login_weibo; // QQ及微博登录按钮

    /**
     * keyname becomes "qq" or "weibo" in startLogin and is empty until a third-party login starts.
     * It prefixes the user id in validatePassword and is shown in the toasts.
     */
    private String keyname = "", platformName = ""; // 第三方平台类型及其标识前缀
    /**
     * For example, keyname "qq" and user id "12345" give "qq12345". This raw value goes to
     * validateKey and the submit screen. Only its MD5 hash is stored locally.
     */
    private String validatePassword; // 访问密码

    // 业务参数传递时采用软编码的维一参数
    private static final int VALIDATE_SUCCESS = 101;
    /**
     * This Weibo account is followed in onComplete after a Weibo user-info request succeeds.
     */
    private String sinaWeiboAccount = "example_weibo_account"; // 需要关注的新浪微博账号

    /**
     * The Handler is built with no looper argument while the activity is being constructed, so it
     * binds to the main thread and all UI updates run there. Every message first closes the
     * progress dialog that was opened before the work started.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            Utils.closeDialog();
            switch (msg.what) {
                case STATE_MAIN:
                    // 成功则保存密码并跳转页面
                    sharedPrefs.edit().putString("password", (String) msg.obj).commit();
                    sendOrderedBroadcast(new Intent("com.android.obar.loginServer"), null);
                    goMain();
                    break;
                case STATE_ERROR:
                    toast("对不起，登录失败，请查看邮箱及密码是否正确", Toast.LENGTH_SHORT);
                    break;
                case VALIDATE_SUCCESS:
                    try {
                        Utils.showDialog(LoginActivity.this);
                        Platform userDetail;
                        // instanceof is already false for null, so only a real Platform gets into
                        // the validation step.
                        if(msg.obj instanceof Platform && msg.obj != null){
                            userDetail = (Platform) msg.obj;
                            // validateKey makes a blocking server call, so it runs on the executor
                            // and not on the main thread.
                            executorService.execute(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        validatePassword = keyname + userDetail.getDb().getUserId();
                                        String resultValidate = serverDao.validateKey(validatePassword);
                                        Utils.closeDialog();
                                        // A null reply, or a result other than "1" or "0", does
                                        // nothing further and the user stays on this screen.
                                        if(resultValidate != null){
                                            JSONObject jsonObject = new JSONObject(resultValidate);
                                            // getString throws JSONException when "result" is
                                            // missing. The exception is caught below and only
                                            // printed.
                                            String result = jsonObject.getString("result");
                                            // 结果为1时携带第三方用户资料跳转至资料提交页面
                                            if(result.equals("1")){
                                                // On result "1", the platform's icon, name and
                                                // gender are forwarded. Birthday, email and region
                                                // are sent empty so the submit screen can collect
                                                // them. The password is the unhashed
                                                // validatePassword.
                                                Intent intent = new Intent();
                                                intent.setClass(LoginActivity.this, Login_other_submit_Activity.class);
                                                intent.putExtra("icon", userDetail.getDb().getUserIcon());
                                                intent.putExtra("name", userDetail.getDb().getUserName());
                                                intent.putExtra("sex", userDetail.getDb().getUserGender().toString());
                                                intent.putExtra("birthday", "");
                                                intent.putExtra("email", "");
                                                intent.putExtra("region", "");
                                                intent.putExtra("password", validatePassword);
                                                startActivity(intent);
                                                LoginActivity.this.finish();
                                                // 结果为0时保存用户信息至本地并通知服务器登录
                                            } else if(result.equals("0")){
                                                Utils.closeDialog();
                                                // This local msg hides the handler's msg parameter.
                                                // Each field of the server's "msg" object is stored
                                                // as a string under the same key, so a server field
                                                // such as "id" becomes a pref key.
                                                JSONObject msg = jsonObject.getJSONObject("msg");
                                                Iterator keys = msg.keys();
                                                SharedPreferences.Editor editor = sharedPrefs.edit();
                                                while(keys.hasNext()){
                                                    String key = (String) keys.next();
                                                    String value = msg.getString(key);
                                                    editor.putString(key, value);
                                                } editor.commit();
                                                // Login counts only when a stored "id" exists and is
                                                // not "0", "" or the text "null". The default "0"
                                                // makes a missing id fail.
                                                if(!sharedPrefs.getString("id", "0").equals("null") && !sharedPrefs.getString("id", "0").equals("0") && !sharedPrefs.getString("id", "0").equals("")){
                                                    // The MD5 of validatePassword is stored, just as the
                                                    // form login stores the MD5 of the typed password.
                                                    editor.putString("password", new Md5Tool().getMD5Str(validatePassword));
                                                    editor.commit();
                                                    if(!sharedPrefs.getString("password", "").equals("") && !sharedPrefs.getString("password", "").equals("null")){
                                                        sendOrderedBroadcast(new Intent("com.android.obar.loginServer"), null);
                                                        // 完成则跳转MainActivity
                                                        goMain();
                                                    } else {
                                                        // This code runs on an executor thread, so the toast
                                                        // is posted to the UI thread.
                                                        runOnUiThread(new Runnable() { public void run() { Toast.makeText(LoginActivity.this, "发生未知错误", Toast.LENGTH_SHORT).show(); } });
                                                        return;
                                                    }
                                                } else {
                                                    runOnUiThread(new Runnable() { public void run() { Toast.makeText(LoginActivity.this, "发生未知错误", Toast.LENGTH_SHORT).show(); } });
                                                    return;
                                                }
                                            }

                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } break;
                    } catch (Exception e){
                        e.printStackTrace();
                    }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The analytics error hook is registered before anything else in setup can throw.
        MobclickAgent.onError(this);
        MainApplication.addActivity(this);

        // ShareSDK must be initialized here, before startQQZone or startSinaWeiboLogin call
        // ShareSDK.getPlatform.
        ShareSDK.initSDK(this);
        ShareSDK.getPlatformList(this);

        setContentView(R.layout.activity_login);

        emailEt = (EditText) findViewById(R.id.login_edit_email);
        passwordEt = (EditText) findViewById(R.id.login_edit_password);

        // The email field is prefilled with the address saved by the last successful form login.
        emailEt.setText(sharedPrefs.getString("email", ""));

        Button submitBtn = (Button) findViewById(R.id.login_btn_submit);
        submitBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final String email = emailEt.getText().toString().trim();
                String inputPassword = passwordEt.getText().toString().trim();
                // If either field is empty the method returns silently, with no toast and no
                // dialog.
                if(email.length() == 0 || inputPassword.length() == 0){
                    // 输入框不能为空
                    return;
                }
                // Only the MD5 hash is sent to the server and later saved in sharedPrefs.
                final String password = new Md5Tool().getMD5Str(inputPassword);
                Utils.showDialog(LoginActivity.this);
                executorService.execute(new Runnable() {

                    @Override
                    public void run() {
                        Message msg = new Message();
                        // serverDao.login blocks, so it runs on the executor. Any result other
                        // than STATE_MAIN is treated as failure.
                        int result = serverDao.login(LoginActivity.this, email, password);
                        if (result == STATE_MAIN) {
                            msg.what = STATE_MAIN;
                            // The email is saved only on success, which is what makes the prefill
                            // at startup work.
                            sharedPrefs.edit().putString("email", email).commit();
                            msg.obj = password;
                        } else {
                            msg.what = STATE_ERROR;
                        }
                        // The result is sent to the handler, which closes the dialog and acts on
                        // it on the main thread.
                        handler.sendMessage(msg);
                    }
                });
            }
        });

        Button forgetBtn = (Button) findViewById(R.id.login_btn_forget);
        forgetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this,ForgetActivity.class);
                startActivity(intent);
            }
        });

        // qq第三方登陆
        login_QQ = (ImageButton) findViewById(R.id.login_btn_login_QQ);
        login_QQ.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // Exceptions from the SDK calls are only printed. The user sees no message.
                    startQQZone();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // 微博第三方登陆
        login_weibo = (ImageButton) findViewById(R.id.login_btn_login_weibo);
        login_weibo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    startSinaWeiboLogin();
                } catch (Exception e) {
                    e.printStackTrace();
                }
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

    /**
     * Closes this screen, opens MainActivity and starts MainService on the executor, so this
     * activity is not kept behind the main screen.
     */
    private void goMain(){
        finish();
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        executorService.execute(new Runnable() {

            @Override
            public void run() {
                Intent intent = new Intent("com.android.obar.MainService");
                // Android 5 and later start services only by explicit intents
                intent.setPackage(getPackageName());
                startService(intent);
            }
        });
        finish();
    }

    /**
     * 启动QQ空间登陆
     */
    private void startQQZone(){
        // The QZone platform is authorized, but startLogin gets QQ.NAME, so keyname becomes "qq"
        // through the QQ branch.
        Platform platform = ShareSDK.getPlatform(this, QZone.NAME);
        startLogin(QQ.NAME, platform);
        // startLogin has already attached this activity as the listener, so authorization and
        // user-info results come back to onComplete, onError and onCancel.
        platform.authorize();
    }

    /**
     * 启动新浪微博登陆
     */
    private void startSinaWeiboLogin(){
        Platform platform = ShareSDK.getPlatform(this, SinaWeibo.NAME);
        startLogin(SinaWeibo.NAME, platform);
        platform.authorize();
    }

    /**
     * Runs LoginTask with the given email and password. The termination callback only logs the
     * returned DataResult.
     */
    private void goLogin(String email, String password){
        new LoginTask(this, new TerminationTask() {

            @Override
            public void onTermination1(boolean result) {

            }

            @Override
            public void onTermination(boolean result, DataResult dataResult) {
                MyLog.d("LoginActivity", "value = " + dataResult.getDataResult());
            }
        }, false).execute(email, password);
    }

    // 设置平台标识，清除旧授权后请求第三方用户信息
    private void startLogin(String platformName, Platform platform) {
        // A platform name other than QQ or SinaWeibo leaves keyname at its previous value.
        this.platformName = platformName;
        if (platformName.equals(QQ.NAME)) {
            keyname = "qq";
        } else if (platformName.equals(SinaWeibo.NAME)) {
            keyname = "weibo";
        }
        if (platform == null) {
            Toast.makeText(this, "未获得用户授权，不能采用" + keyname + "的登陆方式", Toast.LENGTH_SHORT).show();
        } else {
            // Removing a still-valid account forces a fresh authorization, so the user id comes
            // from this sign-in and not from a cached one.
            if(platform.isValid())
                platform.removeAccount();
            platform.setPlatformActionListener(LoginActivity.this);
            platform.SSOSetting(true);
            // showUser(null) asks for the authorized user's own profile. The answer arrives as
            // ACTION_USER_INFOR in the listener callbacks.
            platform.showUser(null);
        }
    }

    /**
     * On ACTION_DOWN the keyboard is hidden when the touch falls outside the focused EditText. The
     * event is always passed on, so widgets still receive the touch.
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
     * Returns true only when the focused view is an EditText and the touch lies outside its window
     * rectangle. The bounds are exclusive, so for left 40 and width 200 only x from 41 to 239
     * counts as inside, and a touch exactly at x 40 hides the keyboard.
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
     * A null token means the view is not attached to a window, so there is nothing to hide.
     */
    private void hideSoftInput(IBinder token) {
        if (token != null) {
            InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    // action 8: 获取用户信息
    @Override
    public void onCancel(Platform platform, int action) {
        if(action == Platform.ACTION_USER_INFOR){
            handler.post(new Runnable() {

                @Override
                public void run() {

                    Toast.makeText(LoginActivity.this, "取消" + keyname + "登录", Toast.LENGTH_SHORT).show();

                }
            });
        }

    }

    @Override
    public void onComplete(final Platform platform, int action, HashMap<String, Object> res) {
        // Only a completed user-info request with a non-null result goes on. The followFriend
        // request below uses this same listener, but its completion has a different action and is
        // ignored here.
        if(action == Platform.ACTION_USER_INFOR && res != null){
            if(keyname.equals("weibo")){
                try {
                    // 关注微博用户
                    Platform sinaWeiboPlatform = ShareSDK.getPlatform(LoginActivity.this, SinaWeibo.NAME);
                    sinaWeiboPlatform.setPlatformActionListener(LoginActivity.this);
                    sinaWeiboPlatform.SSOSetting(true);
                    sinaWeiboPlatform.followFriend(sinaWeiboAccount);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The Platform is handed to the handler, which reads the user id from its db for
            // validation.
            Message msg = new Message();
            msg.obj = platform;
            msg.what = VALIDATE_SUCCESS;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onError(Platform platform, int action, Throwable t) {
        // Only user-info failures are reported, so errors from the Weibo follow request are
        // ignored.
        if(action == Platform.ACTION_USER_INFOR){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(LoginActivity.this, keyname + "登录失败" + t, Toast.LENGTH_SHORT).show();
                }
            });
            t.printStackTrace();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key opens MainActivity with no transition animation instead of simply leaving
        // this screen.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            startActivity(new Intent(LoginActivity.this, MainActivity.class));
            finish();
            overridePendingTransition(0, 0);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
