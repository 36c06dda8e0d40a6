/*
 * Edits one payee setting and stores it in shared preferences under the key received as the
 * "value" extra, with the title extra shown as the heading. For singlePay it caps the typed fee by
 * the stored masterLevel while the user types. Saving closes the screen, and ChargeInfoActivity
 * redraws from preferences on resume.
 */
package com.android.obar;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

public class ChargeInfo_Content_Activity extends BaseActivity {

	private String title = "";
	private String value = "";
	private EditText content;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_chargeinfo_content);
		MobclickAgent.onError(this);
		MainApplication.addActivity(this);

		Intent intent = getIntent();
		title = intent.getStringExtra("title");
		// value is the preference key taken from the tapped row's tag in ChargeInfoActivity. The
		// code below calls equals on it, so the extra must be present.
		value = intent.getStringExtra("value");
		initView();

	}

	private void initView() {

		findViewById(R.id.chargeinfo_content_return)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		((TextView) findViewById(R.id.chargeinfo_content_title)).setText(title);

		content = (EditText) findViewById(R.id.chargeinfo_content_edit);
		// With no stored level the default "0" applies, which gives the lowest cap. The stored
		// string must parse as an integer.
		int masterLevel = Integer.parseInt(sharedPrefs.getString("masterLevel", "0"));

		if (value.equals("singlePay") || value.equals("phone")) {
			// Only the fee and phone fields switch to the numeric keypad. The other keys accept
			// any text.
			content.setInputType(InputType.TYPE_CLASS_NUMBER);
		}

		content.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				if (editable.length() > 0) {
					switch (value) {
					case "singlePay":

						// For example, at level 1 typing "75" exceeds 50, so the text is replaced
						// by "50", the cursor moves to the end, and a toast appears. That setText
						// runs this watcher again with 50, which is not above the cap, so it stops
						// there. Levels other than 0, 1 and 2 have no cap.
						double fee = Double
								.parseDouble(ChargeInfo_Content_Activity.this.content.getText().toString().trim());

						// 按吧主等级限制每条消息费用上限
						switch (masterLevel) {
						case 0:
							if (fee > 20) {
								ChargeInfo_Content_Activity.this.content.setText("20");
								ChargeInfo_Content_Activity.this.content
										.setSelection(ChargeInfo_Content_Activity.this.content.length());
								Toast.makeText(ChargeInfo_Content_Activity.this, "见习吧主最高可设置为20金币",
										Toast.LENGTH_SHORT).show();
							}
							break;
						case 1:
							if (fee > 50) {
								ChargeInfo_Content_Activity.this.content.setText("50");
								ChargeInfo_Content_Activity.this.content
										.setSelection(ChargeInfo_Content_Activity.this.content.length());
								Toast.makeText(ChargeInfo_Content_Activity.this, "正式吧主最高可设置为50金币",
										Toast.LENGTH_SHORT).show();
							}
							break;
						case 2:
							if (fee > 100) {
								ChargeInfo_Content_Activity.this.content.setText("100");
								ChargeInfo_Content_Activity.this.content
										.setSelection(ChargeInfo_Content_Activity.this.content.length());
								Toast.makeText(ChargeInfo_Content_Activity.this, "高级吧主最高可设置为100金币",
										Toast.LENGTH_SHORT).show();
							}
							break;
						default:
							break;
						}
						break;

					default:
						break;
					}
				}
			}

		});

		Button submit = (Button) findViewById(R.id.chargeinfo_content_btn_submit);
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				String text = ChargeInfo_Content_Activity.this.content.getText().toString().trim();
				// Trimmed input means whitespace alone counts as empty. In that case nothing is
				// saved and the screen stays open.
				if (text.isEmpty()) {
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(ChargeInfo_Content_Activity.this, "请输入内容", Toast.LENGTH_SHORT).show();
						}
					});
				} else {
					finish();
					SharedPreferences.Editor editor = sharedPrefs.edit();
					// The value is written under the received key; for example, "phone" replaces
					// the preference that ChargeInfoActivity.setView reads. commit writes
					// synchronously.
					editor.putString(value, ChargeInfo_Content_Activity.this.content.getText().toString().trim());
					editor.commit();
				}
			}
		});

	}

}
