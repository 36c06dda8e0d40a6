package com.android.obar;

import android.view.KeyEvent;
import android.widget.Toast;

public class MainTabBaseActivity extends BaseActivity {

	private long mExitTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				toast("再按一次将退出【" + getString(R.string.app_name) + "】", Toast.LENGTH_SHORT);
				mExitTime = System.currentTimeMillis();
			} else {
				MainApplication.clearAllActivity();
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
