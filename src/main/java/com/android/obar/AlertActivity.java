/*
 * Notification settings screen built from the R.xml.setting preference resource inside a custom
 * layout with a back button. initView looks up four checkbox preferences by the key constants
 * below, so each constant must match a key declared in that resource.
 */
package com.android.obar;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.View;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

public class AlertActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	private CheckBoxPreference mRemaind; // 信息提示
	private CheckBoxPreference m_Bell; // 声音提示
	private CheckBoxPreference m_Mute; // 夜间免打扰
	private CheckBoxPreference m_Quake; // 震动提示

	/**
	 * Keys of the checkbox preferences in R.xml.setting; findPreference returns null for a key not
	 * present there.
	 */
	private static final String mRemaind_key = "SETTINGS_MESSAGE_NOTICE_ENABLED";
	private static final String m_Bell_key = "SETTINGS_VOICE_NOTICE_ENABLED";
	private static final String m_Mute_key = "SETTINGS_NIGHT_MUTE_ENABLED";
	private static final String m_Quake_key = "SETTINGS_VIBRATE_NOTICE_ENABLED";

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		MainApplication.addActivity(AlertActivity.this);
		setContentView(R.layout.activity_alert);
		// Must run before initView, since findPreference only finds preferences that have already
		// been added from the resource.
		addPreferencesFromResource(R.xml.setting);
		findViewById(R.id.alert_btn_return).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		initView();
	}

	private void initView() {
		mRemaind = (CheckBoxPreference) findPreference(mRemaind_key);
		m_Bell = (CheckBoxPreference) findPreference(m_Bell_key);
		m_Mute = (CheckBoxPreference) findPreference(m_Mute_key);
		m_Quake = (CheckBoxPreference) findPreference(m_Quake_key);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Returns true only for mRemaind when newValue equals the string "true". Every other case
		// returns false, which the preference framework treats as rejecting the change.
		boolean value = false;
		if (preference == mRemaind) {
			Log.i("Preference", "mRemaind" + newValue);
			if (newValue.equals("true")) {
				value = true;
			}
		}
		return value;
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
}
