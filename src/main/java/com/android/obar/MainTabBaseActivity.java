package com.android.obar;

import android.view.KeyEvent;

public class MainTabBaseActivity extends BaseActivity {

	private long mExitTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				toast("再按一次将退出【" + getString(R.string.app_name) + "】", 0);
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
