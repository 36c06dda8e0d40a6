/*
 * Collects payout details and a verified photo, then sends them as a multipart post from a
 * background thread. The eight input fields and the photo row start inert, and the first tap on
 * submit only opens InventPayment_dialog, whose callback switches the screen into edit mode so
 * that a second tap validates and sends. PaymentPhotoActivity reports back through
 * onActivityResult, which writes the expected file name into photoNameTv, and submission also
 * requires that file to exist under Constants.CAHCE_ICON. The worker thread reaches the UI only
 * through mHandler, where message 0 means accepted, 1 means failed and 2 means the photo file is
 * missing.
 */
package com.android.obar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.obar.cons.Constants;
import com.android.obar.tool.FileTool;
import com.android.obar.util.Utils;
import com.android.obar.view.InventPayment_dialog;
import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("HandlerLeak") 
public class InventPaymentActivity extends BaseActivity
{
	
	
	/**
	 * All eight stay disabled until the dialog callback enables them, and the submit handler reads
	 * "all enabled" as the sign that edit mode is on.
	 */
	private EditText alipayNameEt,bankNameEt,bankNOEt,realNameEt,singlePayEt,phoneEt,passwordEt,
						repasswordEt;
	private TextView photoNameTv;
	private LinearLayout inventPaymentPhoto;
	/**
	 * Trimmed snapshot of the inputs taken on each valid submit tap; inventMaster reads these from
	 * the worker thread, so they are set before the task is queued.
	 */
	private String alipayName,bankName,bankNo,realName,singlePay,phone,userId,password,repassword,photoName;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		MainApplication.addActivity(this);
		// Swaps in a thread policy that permits every operation, so disk or network work on this
		// thread is not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();  
		StrictMode.setThreadPolicy(policy);  
		setContentView(R.layout.activity_invent_payment);
		// The stored id both names the photo file and is sent as the userId parameter.
		userId=sharedPrefs.getString("id", "");
		photoNameTv=(TextView) findViewById(R.id.invent_payment_photo_name);
		bankNameEt=(EditText) findViewById(R.id.invent_payment_bank_info);
		bankNOEt=(EditText) findViewById(R.id.invent_payment_bank_num);
		realNameEt=(EditText) findViewById(R.id.invent_payment_name);
		singlePayEt=(EditText) findViewById(R.id.invent_payment_singlepay);
		phoneEt=(EditText) findViewById(R.id.invent_payment_phone);
		alipayNameEt=(EditText) findViewById(R.id.invent_payment_alipay);
		passwordEt=(EditText) findViewById(R.id.invent_payment_pay_password);
		repasswordEt=(EditText) findViewById(R.id.invent_payment_pay_repassword);
		alipayNameEt.setEnabled(false);
		bankNameEt.setEnabled(false);
		bankNOEt.setEnabled(false);
		realNameEt.setEnabled(false);
		singlePayEt.setEnabled(false);
		phoneEt.setEnabled(false);
		passwordEt.setEnabled(false);
		repasswordEt.setEnabled(false);
		singlePayEt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Caps the per-message charge at 20: typing 25 rewrites the text to "20" and puts
				// the cursor at the end; that setText re-enters this method, but 20 is not above
				// 20, so it does not loop.
				if (s.length()>0) {
					if (Double.parseDouble(singlePayEt.getText().toString().trim())>20) {
						singlePayEt.setText("20");
						singlePayEt.setSelection(singlePayEt.length());
					}
				}
			}
		});
		inventPaymentPhoto=(LinearLayout) findViewById(R.id.invent_payment_photo_check_layout);
		inventPaymentPhoto.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent intent=new Intent(InventPaymentActivity.this,PaymentPhotoActivity.class);
				startActivityForResult(intent, 202);
			}
		});
		// Clicks on the photo row are ignored until the dialog callback turns it back on.
		inventPaymentPhoto.setClickable(false);
		findViewById(R.id.payment_btn_return).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		final TextView submit=(TextView) findViewById(R.id.invent_master_submit);
		submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) { 
				// Any field still disabled means the dialog has not been passed yet, so the else
				// branch opens it instead of submitting.
				if (alipayNameEt.isEnabled()&&bankNameEt.isEnabled()&&bankNOEt.isEnabled()&&realNameEt.isEnabled()
						&&singlePayEt.isEnabled()&&phoneEt.isEnabled()&&passwordEt.isEnabled()&&repasswordEt.isEnabled()) {
					toast("正在提交请稍等!", Toast.LENGTH_LONG); 
					alipayName=alipayNameEt.getText().toString().trim();
					bankName=bankNameEt.getText().toString().trim();
					bankNo=bankNOEt.getText().toString().trim();
					realName=realNameEt.getText().toString().trim();
					singlePay=singlePayEt.getText().toString().trim();
					phone=phoneEt.getText().toString().trim();
					password=passwordEt.getText().toString().trim();
					repassword=repasswordEt.getText().toString().trim();
					photoName=photoNameTv.getText().toString().trim();
					// Checks run in a fixed order, and only the first failing field gets a toast
					// and focus; besides blank text, the placeholder words listed here also count
					// as unset.
					if (photoName.equals("")||photoName==null||photoName.equals("未完成")) {
						toast("请先认证真实照片!", Toast.LENGTH_LONG); 
					}else if (bankName.equals("")||bankName==null||bankName.equals("未设置")) {
						toast("开户支行不能为空!", Toast.LENGTH_LONG);  
						bankNameEt.requestFocus();
					}else if (bankNo.equals("")||bankNo==null||bankNo.equals("未设置")) {
						toast("银行卡号不能为空!", Toast.LENGTH_LONG);  
						bankNOEt.requestFocus();
					}else if (realName.equals("")||realName==null||realName.equals("未设置")) {
						toast("账户名称不能为空!", Toast.LENGTH_LONG);  
						realNameEt.requestFocus();
					}else if (singlePay.equals("")||singlePay==null||singlePay.equals("未设置")) {
						toast("单条信息扣费不能为空!", Toast.LENGTH_LONG);  
						singlePayEt.requestFocus();
					}else if (phone.equals("")||phone==null||phone.equals("未设置")) {
						toast("手机号码不能为空!", Toast.LENGTH_LONG);  
						phoneEt.requestFocus();
					}else if (alipayName.equals("")||alipayName==null||alipayName.equals("未设置")) {
						toast("支付宝账号不能为空!", Toast.LENGTH_LONG);  
						alipayNameEt.requestFocus();
					}else if (password.equals("")||password==null||password.equals("未设置")) {
						toast("提现密码不能为空!", Toast.LENGTH_LONG);  
						passwordEt.requestFocus();
					}else if (repassword.equals("")||repassword==null||repassword.equals("未设置")) {
						toast("请再次输入提现密码", Toast.LENGTH_LONG);  
						repasswordEt.requestFocus();
					}else if (!repassword.equalsIgnoreCase(password)) {
						toast("两次输入的密码不相同", Toast.LENGTH_LONG);  
						passwordEt.setText("");
						repasswordEt.setText("");
						passwordEt.requestFocus();
					}else {
						// Shadows the photoName field with the same name onActivityResult writes,
						// for example "42_master.jpg" for user id 42.
						final String photoName=userId+"_master"+".jpg"; 
						try {
							executorService.execute(new Runnable() {
								
								@Override
								public void run() {
									try {
										// If the cached photo is gone, message 2 is sent and no
										// request is made.
										final File checkPhoto=new File(Constants.CAHCE_ICON+photoName);
										if (!checkPhoto.exists()) {
											mHandler.sendEmptyMessage(2);
										}else {  
											// Showing and closing the progress dialog are posted
											// to mHandler because this code runs on an executor
											// thread.
											mHandler.post(new Runnable() {
												
												@Override
												public void run() {
													Utils.showDialog(InventPaymentActivity.this);
												}
											});
											int result=inventMaster(checkPhoto,photoName);
											mHandler.post(new Runnable() {
												
												@Override
												public void run() {
													Utils.closeDialog();
												}
											});
											// inventMaster only returns 0 or 1, and each value is
											// forwarded as the handler message with the same
											// number.
											switch (result) {
											case 0:
												mHandler.sendEmptyMessage(0);
												break;
											case 1:
												mHandler.sendEmptyMessage(1);
												break;
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}else { 
					// After the dialog callback runs, the button text changes, every field and the
					// photo row are enabled, and each cursor moves to the end of its existing
					// text.
					new InventPayment_dialog(InventPaymentActivity.this)
					.createDialog(new InventPayment_dialog.callBack() {
						
						@Override
						public void doback() {
							submit.setText("完成");
							inventPaymentPhoto.setClickable(true);
							alipayNameEt.setEnabled(true);
							bankNameEt.setEnabled(true);
							bankNOEt.setEnabled(true);
							realNameEt.setEnabled(true);
							singlePayEt.setEnabled(true);
							phoneEt.setEnabled(true);
							passwordEt.setEnabled(true);
							repasswordEt.setEnabled(true);
							alipayNameEt.setSelection(alipayNameEt.length());
							bankNameEt.setSelection(bankNameEt.length());
							bankNOEt.setSelection(bankNOEt.length());
							realNameEt.setSelection(realNameEt.length());
							singlePayEt.setSelection(singlePayEt.length());
							phoneEt.setSelection(phoneEt.length());
							passwordEt.setSelection(passwordEt.length());
							repasswordEt.setSelection(repasswordEt.length());
						}
					});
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
	 * Created with the activity on the main thread, so handleMessage runs on the UI thread and may
	 * toast and finish.
	 */
	private Handler mHandler=new Handler(){
		 @Override
		 public void handleMessage(Message msg) {
			 switch (msg.what) {
			case 0:
				toast("已成功递交审核，请耐心等待审核结果!", Toast.LENGTH_LONG);
				finish();
				// After finishing, sends an ordered broadcast whose action string names
				// AccountActivity, with no receiver permission.
				sendOrderedBroadcast(new Intent("com.android.obar.AccountActivity"), null);
				break;
			case 1:
				toast("申请递交失败，请检查输入信息及网络连接!", Toast.LENGTH_LONG);
				break;
			case 2:
				toast("请先上传吧主头像!", Toast.LENGTH_LONG);
				break;
			}
		 }
	 };
	 
	 /**
	     * 申请达人
	     */
	    private int inventMaster(File photoFile,String fileName){
	        // Returns 0 only when FileTool.post reports true; a missing file, a false result or
	        // any exception all give 1.
	        try {
	            Map<String, String> params = new HashMap<String, String>();
	            Map<String, File> files = new HashMap<String, File>();
	            // Rebuilds the path from fileName and checks existence again, returning 1 before
	            // any parameters are sent if the file is absent.
	            File photo=new File(Constants.CAHCE_ICON+fileName);
	            if (photo.exists()) {
	            	params.put("userId", userId);
					params.put("bankName", bankName);
					params.put("bankNo", bankNo);
					params.put("realName", realName);
					params.put("singlePay", singlePay);
					params.put("phone", phone);
					params.put("alipay", alipayName);
					params.put("password", password);
			        files.put("photo", photo);
				}else {
					return 1;
				}
	            
				if (FileTool.post("http://api.service-host.example:80/api/applyMaster",
						params, files)) {
					// The cached photo is deleted after a successful upload, so a later submit
					// sends message 2 until a new photo is saved.
					photo.delete();
					return 0;
				}
	        } catch (Exception e) {  
	            e.printStackTrace();  
	        }
	        return 1;
	    }
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On touch-down only, hides the keyboard when the touch lands outside the focused
		// EditText; the event is always passed on afterwards.
		if(ev.getAction() == MotionEvent.ACTION_DOWN ){   
	        View v = getCurrentFocus();
	        if (isShouldHideInput(v, ev)) {
	            hideSoftInput(v.getWindowToken());
	        }
	    }
	    return super.dispatchTouchEvent(ev);
	}
	private boolean isShouldHideInput(View v, MotionEvent event) {
	    // Null focus or a focused view that is not an EditText gives false, so the keyboard is
	    // left alone.
	    if (v != null && (v instanceof EditText)) {
	    int[] leftTop = { 0, 0 };
	        v.getLocationInWindow(leftTop);
	        int left = leftTop[0];
	        int top = leftTop[1];
	        int bottom = top + v.getHeight();
	        int right = left + v.getWidth();
	        // Bounds are strict: for a box with left 10 and width 100, touches at x 10 or x 110
	        // count as outside and hide the keyboard.
	        if (event.getX() > left && event.getX() < right && event.getY() > top   
	                && event.getY() < bottom) {
	        	return false;
	        } else {
	            return true;
	        }
	    }
	    return false;
	}
	private void hideSoftInput(IBinder token){
	    // A null token skips the call, leaving the keyboard as it is.
	    if (token != null) {
	    	InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
	        im.hideSoftInputFromWindow(token,InputMethodManager.HIDE_NOT_ALWAYS);
	    }
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the photo screen's RESULT_PHOTO code together with a true "success" extra sets the
		// name; it is the same name the submit path looks for on disk.
		if (resultCode==PaymentPhotoActivity.RESULT_PHOTO&&data.getBooleanExtra("success",false)) {
			photoNameTv.setText(userId+"_master"+".jpg");
		}
	}
}
