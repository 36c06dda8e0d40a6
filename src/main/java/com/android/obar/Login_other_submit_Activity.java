/*
 * Collects the remaining profile fields after a login, registers them with the server, then signs
 * in. initDate fills the fields from intent extras and downloads the icon to a cache file on the
 * shared executor. Each field row launches a child activity with a request code from 1002 to 1005,
 * and onActivityResult copies the returned "result" into the matching field and view. Submit
 * checks every field, then register() posts them along with the cached icon. On server result "0"
 * the icon file is deleted and mHandler starts a login, which opens MainActivity on success and
 * LoginActivity otherwise.
 */
package com.android.obar;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.obar.cons.Constants;
import com.android.obar.tool.FileTool;
import com.android.obar.tool.Md5Tool;
import com.android.obar.util.BitmapTools;
import com.android.obar.util.Utils;
import com.android.obar.view.RoundImageView;
import com.android.obar.xmpp.ServiceManager;
import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Login_other_submit_Activity extends BaseActivity implements View.OnClickListener{
	
	/**
	 * These are the what codes for mHandler. The download pair comes from the icon task in
	 * initDate, and the submit pair from the register task.
	 */
	private static final int DOWNLOAD_SUCCESS = 95;
	private static final int DOWNLOAD_ERR = 96;
	private static final int SUBMIT_SUCCESS = 101;
	private static final int SUBMIT_ERR = 102;

	private RoundImageView iconImageView;
	private TextView sexView_girl;
	private TextView sexView_boy;
	private TextView birthdayView;
	private TextView emailView;
	private TextView regionView;
	private TextView usernameView;
	private Button submit;
	private LinearLayout usernameLayout;
	private LinearLayout birthdayLayout;
	private LinearLayout emailLayout;
	private LinearLayout regionLayout;

	/**
	 * The fields start as "", but initDate overwrites them with intent extras. Those extras must
	 * be present: sex is dereferenced at once, and the others in the submit check and the login.
	 */
	private String iconUrl = "";
	private String name = "";
	private String sex = "";
	private String birthday = "";
	private String email = "";
	private String region = "";
	/**
	 * Sent hashed by Md5Tool as the password. When it starts with "weibo" or "qq", it is also sent
	 * unhashed under a matching key.
	 */
	private String password = "";
	
	private BitmapTools tools;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		MainApplication.addActivity(this);
		
		setContentView(R.layout.activity_login_submit);
		
		initView();
		initDate();
		
		Utils.closeDialog();
	}
	
	private void initView(){
		iconImageView = (RoundImageView) findViewById(R.id.activity_login_submit_icon);
		
		sexView_girl = (TextView) findViewById(R.id.activity_login_submit_sex_girl);
		sexView_boy = (TextView) findViewById(R.id.activity_login_submit_sex_boy);
		birthdayView = (TextView) findViewById(R.id.activity_login_submit_birthday);
		emailView = (TextView) findViewById(R.id.activity_login_submit_email);
		regionView = (TextView) findViewById(R.id.activity_login_submit_region);
		usernameView = (TextView) findViewById(R.id.activity_login_submit_username);
		submit = (Button) findViewById(R.id.activity_login_submit_btn);

		submit.setOnClickListener(this);
		sexView_girl.setOnClickListener(this);
		sexView_boy.setOnClickListener(this);
				
		findViewById(R.id.activity_login_submit_birthday_layout).setOnClickListener(this);
		findViewById(R.id.activity_login_submit_region_layout).setOnClickListener(this);
		findViewById(R.id.activity_login_submit_email_layout).setOnClickListener(this);
		//设置透明
		findViewById(R.id.activity_login_submit_icon_layout).getBackground().setAlpha(50);
		findViewById(R.id.activity_login_submit_sex_layout).getBackground().setAlpha(50);
		findViewById(R.id.activity_login_submit_username_layout).getBackground().setAlpha(50);
		
		usernameLayout = (LinearLayout) findViewById(R.id.activity_login_submit_username_layout);
		usernameLayout.setOnClickListener(this);
		
		birthdayLayout = (LinearLayout) findViewById(R.id.activity_login_submit_birthday_layout);
		birthdayLayout.setOnClickListener(this);
		birthdayLayout.getBackground().setAlpha(50);

		regionLayout = (LinearLayout) findViewById(R.id.activity_login_submit_region_layout);
		regionLayout.setOnClickListener(this);
		regionLayout.getBackground().setAlpha(50);
		
		emailLayout = (LinearLayout) findViewById(R.id.activity_login_submit_email_layout);
		emailLayout.setOnClickListener(this);
		emailLayout.getBackground().setAlpha(50);
	}
	
	@Override
	public void onClick(View v) {
		// Each branch that launches a child sets this first. The same value goes into the
		// "requestCode" extra as a string so the child can echo it back.
		int requestCode;
		Intent intent = new Intent();
		switch(v.getId()){
		//更改头像
		case R.id.activity_login_submit_icon_layout:
			Toast.makeText(Login_other_submit_Activity.this, "\u5f53\u524d\u7248\u672c\u4e0d\u652f\u6301\u66f4\u6539\u4f7f\u7528\u4e09\u65b9\u6ce8\u518c\u5934\u50cf", Toast.LENGTH_SHORT).show();
			break;
		//用户昵称
		case R.id.activity_login_submit_username_layout:
			requestCode = 1002;
			intent.setClass(Login_other_submit_Activity.this, Login_other_content_info_Activity.class);
			intent.putExtra("title", "\u8bbe\u7f6e\u6635\u79f0");
			intent.putExtra("key", "name");
			intent.putExtra("requestCode", requestCode+"");
			startActivityForResult(intent, requestCode);
			break;
		//用户性别
		case R.id.activity_login_submit_sex_boy:
			// The two sex views act as a pair: exactly one is selected. sex holds the matching
			// "MAN" or "WOMAN", which register() maps to "0" or "1".
			sex = "MAN";
			sexView_girl.setSelected(false);
			sexView_boy.setSelected(true);
			break;
		case R.id.activity_login_submit_sex_girl:
			sex = "WOMAN";
			sexView_girl.setSelected(true);
			sexView_boy.setSelected(false);
			break;
		case R.id.activity_login_submit_email_layout:
			requestCode = 1005;
			intent.setClass(Login_other_submit_Activity.this, Login_other_content_info_Activity.class);
			intent.putExtra("title", "\u8bbe\u7f6e\u90ae\u7bb1");
			intent.putExtra("key", "email");
			intent.putExtra("requestCode", requestCode+"");
			startActivityForResult(intent, requestCode);
			break;
		//生日
		case R.id.activity_login_submit_birthday_layout:
			requestCode = 1003;
			intent.setClass(Login_other_submit_Activity.this, Login_other_data_info_Activity.class);
			intent.putExtra("title", "\u8bbe\u7f6e\u751f\u65e5");
			intent.putExtra("key", "birthday");
			intent.putExtra("requestCode", requestCode+"");
			startActivityForResult(intent, requestCode);
			break;
		//所在地区
		case R.id.activity_login_submit_region_layout:
			requestCode = 1004;
			intent.setClass(Login_other_submit_Activity.this, Login_other_region_info_Activity.class);
			intent.putExtra("title", "\u8bbe\u7f6e\u5730\u533a");
			intent.putExtra("key", "region");
			// Every occurrence of the literal is removed before the region is passed as the
			// child's prefill "value". The field itself is changed as well.
			region = region.replace("\u672a\u8bbe\u7f6e", "");
			intent.putExtra("value", region);
			intent.putExtra("requestCode", requestCode+"");
			startActivityForResult(intent, requestCode);
			break;
		// A field counts as missing when it is empty or equal to the text "null". For example, an
		// email of "null" shows the incomplete-profile toast and nothing is sent.
		case R.id.activity_login_submit_btn:
			//首次登陆，资料不完整
			if (name.equals("") || name.equals("null") || sex.equals("") || sex.equals("null") || birthday.equals("")
					|| birthday.equals("null") || email.equals("") || email.equals("null") || region.equals("")
					|| region.equals("null")) {
				Toast.makeText(Login_other_submit_Activity.this, "\u9996\u6b21\u767b\u9646\uff0c\u8d44\u6599\u4e0d\u5b8c\u6574\uff0c\u8bf7\u5b8c\u5584\u4e2a\u4eba\u8d44\u6599", Toast.LENGTH_SHORT).show();
			} else {
				// register() does network I/O, so it runs on the executor and reports back through
				// mHandler.
				executorService.execute(new Runnable() {
					@Override
					public void run() {
						String[] result = register();
						// Only a server result of "0" counts as success. The cached icon is
						// deleted because register() has already uploaded it.
						if ("0".equals(result[0])) {
							File file = new File(Constants.CAHCE_ICON + "oubaIcon.jpg");
							file.delete();
							mHandler.sendEmptyMessage(SUBMIT_SUCCESS);
						} else {
							Message message = new Message();
							// The server's msg text becomes the toast that SUBMIT_ERR shows.
							message.obj = result[1];
							message.what = SUBMIT_ERR;
							mHandler.sendMessage(message);
						}
					}
				});
			}
			break;
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// A child that finishes without setResult delivers null data, which leaves the field
		// unchanged. Dispatch uses the request code, not the result code.
		if (data != null) {
			String result = data.getStringExtra("result");
			
			switch (requestCode) {
			case 1002:
				name = result;
				usernameView.setText(result);
				break;
			case 1003:
				birthday = result;
				birthdayView.setText(result);
				break;
			case 1004:
				region = result;
				regionView.setText(result);
				break;
			case 1005:
				email = result;
				emailView.setText(result);
				break;
			}
		}

	}
	
	 Handler mHandler = new Handler() {
	        public void handleMessage(android.os.Message msg) {
	        	switch (msg.what) {
				case SUBMIT_SUCCESS:
	        		  // Login is network I/O, so it runs off the main thread. Any UI work from
	        		  // here goes through runOnUiThread.
	        		  executorService.execute(new Runnable() {
	  					@Override
	  					public void run() {
	  						// Only warns; the login below still runs with the empty value.
	  						if(email.equals("") || password.equals("")) {
	  							// Toast must be shown on the UI thread
	  							runOnUiThread(new Runnable() {
	  								@Override
	  								public void run() {
	  									Toast.makeText(Login_other_submit_Activity.this, "\u8d44\u6599\u5904\u7406\u9519\u8bef", Toast.LENGTH_SHORT).show();
	  								}
	  							});
	  						}
	  	  					Intent intent = new Intent();
	  	  					// A return of 1 means logged in. The ordered broadcast is sent, the
	  	  					// hashed password is stored under "password", the service is started
	  	  					// and MainActivity opens. Any other value sends the user to
	  	  					// LoginActivity, and this screen finishes either way.
	  	  					if(serverDao.login(Login_other_submit_Activity.this, email, new Md5Tool().getMD5Str(password)) == 1) {
	  	  						sendOrderedBroadcast(new Intent("com.android.obar.loginServer"), null);
	  	  						SharedPreferences.Editor editor = sharedPrefs.edit();
	  	  						editor.putString("password", new Md5Tool().getMD5Str(password));
	  	  						editor.commit();
	  	  						new ServiceManager(Login_other_submit_Activity.this).startService();
	  	  						intent.setClass(Login_other_submit_Activity.this, MainActivity.class);
	  	  					}else {
	  	  						intent.setClass(Login_other_submit_Activity.this, LoginActivity.class);
	  	  					}
	  	  					startActivity(intent);
	  	  					finish();  
	  					}
	  				});
	        		break;
				case DOWNLOAD_SUCCESS:
					Toast.makeText(Login_other_submit_Activity.this, "\u8d44\u6599\u83b7\u53d6\u6210\u529f", Toast.LENGTH_SHORT).show();
					break;
				case DOWNLOAD_ERR:
					Toast.makeText(Login_other_submit_Activity.this, "\u8d44\u6599\u83b7\u53d6\u4e0d\u5b8c\u6574", Toast.LENGTH_SHORT).show();
					break;
				case SUBMIT_ERR:
					Toast.makeText(Login_other_submit_Activity.this, (String)msg.obj, Toast.LENGTH_SHORT).show();
					break;
	        	}
	        };
	    };
	private void initDate(){
		tools = BitmapTools.getInstance(this);
		
		Intent intent = getIntent();
		iconUrl = intent.getStringExtra("icon");
		name = intent.getStringExtra("name");
		sex = intent.getStringExtra("sex");
		birthday = intent.getStringExtra("birthday");
		email = intent.getStringExtra("email");
		region = intent.getStringExtra("region");
		password = intent.getStringExtra("password");

		if(sex.equalsIgnoreCase("MAN")){
			sexView_boy.setSelected(true);
			sexView_girl.setSelected(false);
		}else{
			sexView_boy.setSelected(false);
			sexView_girl.setSelected(true);
		}
		
		
		usernameView.setText(name);
		// Only the view shows the fixed date for "0". The birthday field keeps "0", which passes
		// the submit check and is sent unchanged.
		birthdayView.setText(birthday.equals("0")?"1982-03-27":birthday);
		emailView.setText(email);
		regionView.setText(region);
		//下载icon
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				// The icon is saved under the same cache name that register() uploads and the
				// submit task deletes.
				boolean result = FileTool.download(iconUrl, Constants.CAHCE_ICON, "oubaIcon.jpg");
				if(result){
					// Posted before DOWNLOAD_SUCCESS on the same handler, so the image is set
					// before that toast appears.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							tools.countImageViewSize(iconImageView);
							// showBitmap may return the image at once or deliver it later through
							// the callback. Both paths set it on the view.
							Bitmap bitmap = tools.showBitmap("oubaIcon.jpg",iconImageView,"ICON", new BitmapTools.ImageCallBack() {
								@Override
								public void doback(ImageView imageView,
										Bitmap bitmap) {
									imageView.setImageBitmap(bitmap);
								}
							});
							
							if(bitmap != null){
								iconImageView.setImageBitmap(bitmap);
							}
						}
					});
					
					mHandler.sendEmptyMessage(DOWNLOAD_SUCCESS);
				}else{
					mHandler.sendEmptyMessage(DOWNLOAD_ERR);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	
	/**
	 * Returns {result, msg} from the server's JSON. Both stay null if the post or the parsing
	 * throws, or if the reply has no "result" key, and the caller treats that as failure.
	 */
	private String[] register() {
		String[] content = new String[2];
		try {
			//表单数据
			Map<String, String> params = new HashMap<String, String>();
			Map<String, File> files = new HashMap<String, File>();
			
			File icon_upload = new File(Constants.CAHCE_ICON + "oubaIcon.jpg");
			
			//表单数据, 邮箱
			params.put("email", email);
			//密码
			params.put("password", new Md5Tool().getMD5Str(password));
			//姓名
			params.put("name", name);
			//生日
			params.put("birthday", birthday);
			//地区
			params.put("region", region);
			//性别
			if(sex.equals("MAN")){
				params.put("sex","0");
			}else{
				params.put("sex","1");
			}
			// The photo value is the local path text, not the file contents.
			params.put("photo", icon_upload.toString());
			if (password.startsWith("weibo")) {
				params.put("weiboKey", password);
			} else if (password.startsWith("qq")) {
				params.put("qqKey", password);
			}
			//参数，文件，上传; 头像未能下载时不带头像
			if (icon_upload.exists()) {
				files.put("photo", icon_upload);
			}
			
			String result = FileTool.postWithValues("http://api.service-host.example:80/oubaAPI/register", params, files);
			JSONObject json = new JSONObject(result);
			if (json.has("result")) {
				content[0] = json.getString("result");
				content[1] = json.getString("msg");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return content;
	}
	
}
