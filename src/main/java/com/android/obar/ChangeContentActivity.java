/*
 * Turns a user's coins into a cash-out request. On create it fetches the convertible coin balance
 * on the pool. The submit button checks the entered amount against that balance and checks that a
 * password was given, then verifies the password through ServerDao and posts the request as a
 * direct HTTP form. All background results come back as Handler codes, which also close the
 * loading dialog. The balance stays 0 until the fetch finishes, so an early submit is refused as
 * too many coins.
 */
package com.android.obar;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.obar.util.Utils;
import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 金币兑换<br>
 * 显示可兑换金币，输入兑换金币数和提现密码，验证密码后提交兑换申请
 */
public class ChangeContentActivity extends BaseActivity {

	private static final int STATE_ERROR = 0;
	private static final int STATE_SUCCESS = 1;
	private static final int STATE_INFO = 2;
	private static final int STATE_PASSWORD_ERROR = 3;
	private static final int STATE_INFO_ERROR = 4;

	private TextView goldView;
	private EditText goldEt;
	private EditText passwordEt;
	/** 可兑换金币 **/
	private int unExchangeGoldCoin = 0;

	/**
	 * Every message closes the dialog first, because each background task opens one before it
	 * starts.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Utils.closeDialog();
			switch (msg.what) {
			case STATE_INFO:
				goldView.setText(unExchangeGoldCoin + " 金币");
				break;
			case STATE_INFO_ERROR:
				toast("对不起，更新失败", Toast.LENGTH_SHORT);
				break;
			case STATE_PASSWORD_ERROR:
				toast("提现密码输入不正确", Toast.LENGTH_SHORT);
				break;
			case STATE_SUCCESS:
				toast("已成功提交兑换申请，请耐心等待审核！", Toast.LENGTH_SHORT);
				finish();
				break;
			case STATE_ERROR:
				toast("对不起，操作失败", Toast.LENGTH_SHORT);
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		MainApplication.addActivity(this);
		setContentView(R.layout.activity_change_content);

		goldView = (TextView) findViewById(R.id.change_content_gold);
		goldEt = (EditText) findViewById(R.id.change_content_edit_gold);
		passwordEt = (EditText) findViewById(R.id.change_content_edit_password);

		ImageButton returnBtn = (ImageButton) findViewById(R.id.change_content_btn_return);
		returnBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Button submitBtn = (Button) findViewById(R.id.change_content_btn_submit);
		submitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String gold = goldEt.getText().toString().trim();
				final String password = passwordEt.getText().toString().trim();
				// Checks run in order and stop at the first failure, focusing the field at fault:
				// empty amount, then an amount outside 1 to the balance, then an empty password.
				// With a balance of 50, "0" and "51" are refused and "50" passes.
				if (gold.length() == 0) {
					toast("请输入兑换的金币数", Toast.LENGTH_SHORT);
					goldEt.requestFocus();
				} else if (Integer.parseInt(gold) <= 0
						|| Integer.parseInt(gold) > unExchangeGoldCoin) {
					toast("可兑换金币不足", Toast.LENGTH_SHORT);
					goldEt.requestFocus();
				} else if (password.length() == 0) {
					toast("提现密码不能为空!", Toast.LENGTH_SHORT);
					passwordEt.requestFocus();
				} else {
					Utils.showDialog(ChangeContentActivity.this);
					executorService.execute(new Runnable() {
						@Override
						public void run() {
							// The password must pass before anything is sent, so a wrong password
							// never reaches applyExchange.
							if (!serverDao.validationPassword(password)) {
								handler.sendEmptyMessage(STATE_PASSWORD_ERROR);
							} else if (applyExchange(gold)) {
								handler.sendEmptyMessage(STATE_SUCCESS);
							} else {
								handler.sendEmptyMessage(STATE_ERROR);
							}
						}
					});
				}
			}
		});

		// Loads the balance. A null map means the fetch failed. A map without the key leaves the
		// balance at 0 but still shows it.
		Utils.showDialog(this);
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				Map<String, String> info = serverDao
						.getExchangeGoldCoinInfo(sharedPrefs.getString("id", ""));
				if (info == null) {
					handler.sendEmptyMessage(STATE_INFO_ERROR);
				} else {
					if (info.containsKey("unExchangeGoldCoin")) {
						// Written before STATE_INFO is sent, so the handler shows the new value.
						unExchangeGoldCoin = Integer.parseInt(info.get("unExchangeGoldCoin"));
					}
					handler.sendEmptyMessage(STATE_INFO);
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
	 * 提交兑换申请，result 为 "0" 时成功
	 */
	private boolean applyExchange(String goldCoin) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userId", sharedPrefs.getString("id", "")));
		params.add(new BasicNameValuePair("goldCoin", goldCoin));
		try {
			HttpPost request = new HttpPost("http://api.service.example:80/api/applyExchangeCash");
			// The amount goes to the server as typed and trimmed, not as the parsed number.
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = new DefaultHttpClient().execute(request);
			// Any status other than 200 falls through to false. A body without a result field
			// throws inside the try and also ends as false.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				JSONObject obj = new JSONObject(EntityUtils.toString(response.getEntity()));
				return "0".equals(obj.getString("result"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
