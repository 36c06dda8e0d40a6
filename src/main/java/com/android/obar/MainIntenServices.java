package com.android.obar;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

import com.android.obar.dao.ServerDao;
import com.android.obar.dao.impl.ServerDaoImpl;

public class MainIntenServices extends IntentService {
	private ServerDao serverdao;

	public MainIntenServices() {
		super("MainIntenServices");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		SharedPreferences sharedPrefs = getApplication()
				.getSharedPreferences("SHARE_PREFERENCES", MODE_PRIVATE);
		serverdao = new ServerDaoImpl(sharedPrefs);
		if (intent.getAction().equalsIgnoreCase("com.android.obar.IntentServices")) {
			String havingInfo = intent.getStringExtra("havingInfo");
			String parmas = intent.getStringExtra("params");
			String toId = intent.getStringExtra("target");
			if (serverdao != null) {
				serverdao.setBeHaver(toId, parmas);
			}
		} else if (intent.getAction().equalsIgnoreCase("com.android.obar.NearActivity")) {

		} else if (intent.getAction().equalsIgnoreCase("com.android.obar.SuggestActivity")) {
			String message = intent.getStringExtra("message");
			if (serverdao != null) {
				serverdao.sendSuggestion(sharedPrefs.getString("id", "0"), message);
			}

		}

	}

}
