/*
 * Registration screen that collects a nickname, an email, the password twice, a sex and an avatar,
 * checks them on the main thread, then registers and logs in on executorService. The avatar comes
 * back from FirstIconActivity as a cached JPEG, which onActivityResult decodes into bitmap; the
 * submit worker requires it. The worker uploads the form through register, stores the credentials,
 * calls serverDao.login and reports the outcome to handler. Handler either shows a toast or, on
 * success, opens MainActivity, starts the ServiceManager service, sends the login broadcast and
 * finishes. Touches outside a focused text field hide the keyboard, and Back returns to
 * MainActivity.
 */
package com.android.obar;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.obar.cons.Constants;
import com.android.obar.tool.FileTool;
import com.android.obar.tool.Md5Tool;
import com.android.obar.util.BitmapLoader;
import com.android.obar.util.HelpUtils;
import com.android.obar.util.Utils;
import com.android.obar.xmpp.ServiceManager;
import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册邮箱 Email 密码
 * 
 * 验证邮箱以及密码格式
 * 
 * 验证成功调用服务端注册服务 若不成功返回相应错误信息
 * */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class RegistActivity extends BaseActivity {

    /**
     * Message codes for handler. STATE_ERROR is 0, the same as the what field of a fresh Message,
     * so a worker message whose code is never set is handled as an error.
     */
    private static final int STATE_ERROR = 0;// 系统错误
    private static final int STATE_LOGIN = 2;// 登入
    private static final int STATE_EMAIL_REPEAT = 3;// 电子邮箱重复
    private static final int STATE_NICK_NAME_REPEAT = 4;// 昵称重复
    private static final int ICONNONE = 5;// 未上传头像

    // 声明: 1.输入框，2.单选按钮（男/女），3.提交按钮
    Button birthdayEt;
    private EditText nameEt;
    String name;
    private EditText emailEt;
    String email;
    private BitmapLoader bitmapLoader;
    private EditText passwordEt;
    private EditText passwordEtAgain;
    private TextView maleBtn, femaleBtn;
    String inputPassword, password, checkPassword;
    /**
     * 0 for male and 1 for female, sent as a string in the sex field; it stays 0 until a sex
     * button is tapped.
     */
    private int sex = 0;
    /**
     * Avatar decoded in onActivityResult; the submit worker refuses to register while it is null.
     */
    private Bitmap bitmap;

    /**
     * Request code for the avatar picker. onActivityResult accepts a result only when its code
     * equals the request code, so the picker must finish with 1001 as its result code.
     */
    private final static int R_CODE = 1001;

    /**
     * Runs on the main thread. Every case except STATE_LOGIN shows msg.obj, the server's message
     * text, as a short toast.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // 系统错误
            case STATE_ERROR:
                toast((String) msg.obj, Toast.LENGTH_SHORT);
                break;
            // MainActivity and the service are started, and the ordered login broadcast is sent,
            // before this activity finishes.
            case STATE_LOGIN:
                final Intent newIntent = new Intent(RegistActivity.this,
                        MainActivity.class);
                startActivity(newIntent);
                new ServiceManager(RegistActivity.this).startService();

                // 发送登录广播
                final Intent broadcastIntent = new Intent(
                        "com.android.obar.loginServer");
                sendOrderedBroadcast(broadcastIntent, null);
                finish();
                break;
            // 邮箱重复
            case STATE_EMAIL_REPEAT:
                toast((String) msg.obj, Toast.LENGTH_SHORT);
                break;
            // 昵称重复
            case STATE_NICK_NAME_REPEAT:
                toast((String) msg.obj, Toast.LENGTH_SHORT);
                break;
            case ICONNONE:
                toast((String) msg.obj, Toast.LENGTH_SHORT);
                break;
            default:
                break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        MobclickAgent.onError(this);
        MainApplication.addActivity(this);
        // Relaxes the main thread's StrictMode policy so that none of its checks apply.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);
        setContentView(R.layout.activity_regist);

        // Deletes any avatar cached by an earlier run, so onActivityResult cannot show or upload
        // an old picture.
        File mFile = new File(Constants.CAHCE_FILE + "oubaIcon.jpg");
        if (mFile.exists())
            mFile.delete();

        /** 返回 */
        findViewById(R.id.regist_btn_return).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

        // 用户名
        nameEt = (EditText) findViewById(R.id.regist_edit_name);
        // This is only an initial read; submit reads the field again.
        name = nameEt.getText().toString().trim();
        nameEt.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }

            // After each edit, checks the character just before the cursor and deletes it unless
            // it is an ASCII letter, a digit, or in the range U+4E00 to U+9FFF. For example,
            // typing "_" after "ab" removes the "_" and shows a toast. Text inserted in a single
            // edit, such as a paste, is checked only at its last character.
            public void afterTextChanged(Editable s) {
                boolean hasText = s.length() > 0;
                boolean afterStart = nameEt.getSelectionStart() > 0;
                if (hasText & afterStart) {
                    if (!String.valueOf(s.charAt(nameEt.getSelectionStart() - 1))
                            .matches("[A-Za-z0-9]|^[\u4e00-\u9fff]+$")) {
                        toast("仅支持字母、数字和汉字(简/繁)", Toast.LENGTH_SHORT);
                        s.delete(nameEt.getSelectionStart() - 1,
                                nameEt.getSelectionStart());
                    }
                }
            }
        });
        // 邮箱
        emailEt = (EditText) findViewById(R.id.regist_edit_email);

        ImageView photoView = (ImageView) findViewById(R.id.my_photo_image);
        photoView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // 调用选择头像类
                Intent i = new Intent(RegistActivity.this,
                        FirstIconActivity.class);
                // 发送头像类的Code码
                i.putExtra("resultCode", "1001");
                // Opens the avatar picker; its result returns to onActivityResult with requestCode
                // 1001.
                startActivityForResult(i, R_CODE);
            }

        });

        // 密码
        passwordEt = (EditText) findViewById(R.id.regist_edit_password);
        // 第二次密码
        passwordEtAgain = (EditText) findViewById(R.id.regist_edit_password_again);

        maleBtn = (TextView) findViewById(R.id.regist_radio_sex_male);
        maleBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                femaleBtn.setBackgroundResource(R.drawable.sex_female_normal);
                maleBtn.setBackgroundResource(R.drawable.sex_male_pressed);

                // The two buttons act as a radio pair: each one resets the other's background and
                // then sets sex.
                sex = 0;
            }
        });
        femaleBtn = (TextView) findViewById(R.id.regist_radio_sex_female);
        femaleBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                maleBtn.setBackgroundResource(R.drawable.sex_male_normal);
                femaleBtn.setBackgroundResource(R.drawable.sex_female_pressed);

                sex = 1;
            }
        });

        // 提交
        findViewById(R.id.regist_btn_submit).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Every field is read again and trimmed on submit, so surrounding spaces
                        // never count toward the six-character password minimum.
                        name = nameEt.getText().toString().trim();
                        email = emailEt.getText().toString().trim();
                        inputPassword = passwordEt.getText().toString().trim();
                        checkPassword = passwordEtAgain.getText().toString()
                                .trim();

                        // Checks run in a fixed order and stop at the first failure, each showing
                        // a toast and focusing its field: nickname present, password present,
                        // password at least 6 characters, confirmation equal, email present, and
                        // email format accepted by HelpUtils.emailFormat. No upper length limit is
                        // checked here.
                        if (name != null && name.length() > 0) {
                            if (inputPassword != null
                                    && inputPassword.length() > 0) {

                                if (inputPassword != null
                                        && inputPassword.length() >= 6) {

                                    if (!inputPassword.equals(checkPassword)) {
                                        toast("两次密码输入不一致，请重新输入！", Toast.LENGTH_LONG);
                                        passwordEt.requestFocus();
                                    } else {

                                        if (email != null && email.length() > 0) {

                                            if (!HelpUtils.emailFormat(email)) {
                                                toast("邮箱格式不正确!", Toast.LENGTH_LONG);
                                                emailEt.requestFocus();
                                            } else {
                                                // Only the MD5 string from Md5Tool is sent to the
                                                // server and stored; the typed password is neither.
                                                password = new Md5Tool()
                                                        .getMD5Str(inputPassword);

                                                try {
                                                    executorService
                                                            .execute(new Runnable() {

                                                                @Override
                                                                public void run() {
                                                                    Message msg = new Message();
                                                                    try {

                                                                        // The avatar check runs on the worker, after every
                                                                        // other field has passed, and is reported to handler
                                                                        // as ICONNONE.
                                                                        if (bitmap == null) {
                                                                            handler.obtainMessage(
                                                                                    ICONNONE,
                                                                                    "上传头像不能为空")
                                                                                    .sendToTarget();
                                                                            return;
                                                                        }

                                                                        // The progress dialog is opened and closed through
                                                                        // handler.post so that it is only touched on the
                                                                        // main thread; register blocks this worker in
                                                                        // between.
                                                                        handler.post(new Runnable() {

                                                                            @Override
                                                                            public void run() {
                                                                                Utils.showDialog(RegistActivity.this);
                                                                            }
                                                                        });

                                                                        String iconName = "oubaIcon.jpg";
                                                                        String[] rs = register(
                                                                                bitmap,
                                                                                iconName);
                                                                        handler.post(new Runnable() {

                                                                            @Override
                                                                            public void run() {
                                                                                Utils.closeDialog();
                                                                            }
                                                                        });

                                                                        // rs[0] is the server's result code. register leaves
                                                                        // it null when the upload fails or the reply has no
                                                                        // result; parseInt then throws, the catch below only
                                                                        // prints the error, and no message reaches handler.
                                                                        switch (Integer
                                                                                .parseInt(rs[0])) {

                                                                        // 注册成功
                                                                        case 0:
                                                                            // The email and hashed password are saved before
                                                                            // logging in with the same pair.
                                                                            final SharedPreferences.Editor editor = sharedPrefs
                                                                                    .edit();
                                                                            editor.putString(
                                                                                    "email",
                                                                                    email);
                                                                            editor.putString(
                                                                                    "password",
                                                                                    password);
                                                                            editor.commit();

                                                                            final int isLogin = serverDao
                                                                                    .login(RegistActivity.this,
                                                                                            email,
                                                                                            password);
                                                                            // A login result other than 1 leaves msg.what at 0,
                                                                            // which is STATE_ERROR, so the registration message
                                                                            // is shown as a toast and the screen stays open.
                                                                            if (isLogin == 1)
                                                                                msg.what = STATE_LOGIN;
                                                                            break;
                                                                        // 注册失败
                                                                        case 1:
                                                                            msg.what = STATE_ERROR;
                                                                            break;
                                                                        // 昵称存在
                                                                        case 2:
                                                                            msg.what = STATE_NICK_NAME_REPEAT;
                                                                            break;
                                                                        // 未知状态
                                                                        default:
                                                                            msg.what = STATE_ERROR;
                                                                            break;
                                                                        }

                                                                        // Every outcome carries the server's msg text, which
                                                                        // handler shows as a toast for every code except
                                                                        // STATE_LOGIN.
                                                                        msg.obj = rs[1];
                                                                        handler.sendMessage(msg);
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                }
                                                            });
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                        } else {
                                            toast("邮箱不能为空!", Toast.LENGTH_LONG);
                                            emailEt.requestFocus();
                                            return;
                                        }
                                    }
                                } else {
                                    toast("密码不小于6-16位!", Toast.LENGTH_LONG);
                                    passwordEt.requestFocus();
                                    return;
                                }
                            } else {
                                toast("密码不能为空!", Toast.LENGTH_LONG);
                                passwordEt.requestFocus();
                                return;
                            }

                        } else {
                            toast("用户名不能为空!", Toast.LENGTH_LONG);
                            nameEt.requestFocus();
                            return;
                        }
                    }
                });
    }

    /**
     * Writes bp as a JPEG at quality 80 to oubaIcon.jpg in the ouba/file folder of external
     * storage, then posts the email, hashed password, nickname, sex and that file as a multipart
     * form. It returns {result, msg} from the JSON reply; both entries stay null when the reply
     * lacks result or any step throws.
     */
    private String[] register(Bitmap bp, String photoName) {
        String[] content = new String[2];

        try {
            Map<String, String> params = new HashMap<String, String>();
            Map<String, File> files = new HashMap<String, File>();

            File icon_upload = new File(
                    "" + Environment.getExternalStorageDirectory()
                            + "/ouba/file/oubaIcon.jpg");
            // The file is created or overwritten on each registration, and the stream is flushed
            // and closed before the existence check and the upload.
            BufferedOutputStream bos = new BufferedOutputStream(
                    new FileOutputStream(icon_upload));
            bp.compress(Bitmap.CompressFormat.JPEG, 80, bos);

            bos.flush();
            bos.close();

            if (icon_upload.exists()) {
                params.put("email", email);
                params.put("password", password);
                params.put("name", name);
                params.put("sex", String.valueOf(sex));

                // The photo is sent twice: as its file path in params and as the file itself in
                // files.
                params.put("photo", icon_upload.toString());

                files.put("photo", icon_upload);

                final String path = "http://api.service.example:80/oubaAPI/register";

                String response = FileTool.postWithValues(path, params, files);
                final JSONObject jsonObject = new JSONObject(response);

                if (jsonObject.has("result")) {
                    content[0] = jsonObject.getString("result");
                    content[1] = jsonObject.getString("msg");
                }
            }

        } catch (Exception e) {
            // Only JSON and I/O failures show the timeout toast, which is posted to the main
            // thread; other exceptions are only printed.
            if (e instanceof JSONException || e instanceof IOException) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(RegistActivity.this, "上传超时!",
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
            e.printStackTrace();
        }
        return content;
    }

    // 百度计数
    @Override
    protected void onResume() {
        super.onResume();
        // Reports this screen to StatService on resume and on pause.
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result whose code equals the request code is taken as a new avatar. The picture is
        // read from the shared cache file rather than from data. A missing or undecodable file
        // sets bitmap to null, so submit then reports a missing avatar while the image view keeps
        // its old picture.
        if (requestCode == resultCode) {// 从某一个Activity获取图片
            bitmap = BitmapFactory.decodeFile(Constants.CAHCE_FILE
                    + "oubaIcon.jpg");
            if (bitmap != null)
                ((ImageView) findViewById(R.id.my_photo_image))
                        .setImageBitmap(bitmap);

        }
    }

    // 点击输入框以外的区域时隐藏软键盘
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On each ACTION_DOWN, hides the keyboard when the focused view is an EditText and the
        // touch falls outside it. The event is always passed on, so the touch still reaches its
        // target.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();

            if (isShouldHideInput(v, ev)) {

                hideSoftInput(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Compares the touch with the view's bounds in window coordinates, using strict bounds. For
     * example, for an EditText at (40, 300) sized 600 by 100, x must fall strictly between 40 and
     * 640 and y strictly between 300 and 400 to count as inside. When nothing has focus, or the
     * focus is not an EditText, it returns false.
     */
    private boolean isShouldHideInput(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] l = { 0, 0 };
            v.getLocationInWindow(l);
            int left = l[0];
            int top = l[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 点击EditText区域，不隐藏软件键盘
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing for a null token. HIDE_NOT_ALWAYS hides the keyboard unless it was shown
     * forced.
     */
    private void hideSoftInput(IBinder token) {
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token,
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Back opens MainActivity without a transition animation, finishes this screen and consumes
     * the key; other keys get the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            final Intent intent = new Intent(RegistActivity.this,
                    MainActivity.class);
            startActivity(intent);
            finish();
            overridePendingTransition(0, 0);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
