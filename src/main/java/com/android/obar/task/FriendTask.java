/*
 * Fetches one user from the server off the main thread. It uses a ServerDaoImpl built from the
 * SHARE_PREFERENCES file of the MemberActivity2 that created it. Any exception is printed and
 * results in null. onPostExecute only calls the superclass, so nothing here passes the user back
 * to the activity.
 */
package com.android.obar.task;

import android.content.Context;
import android.os.AsyncTask;

import com.android.obar.MemberActivity2;
import com.android.obar.bean.UserItem;
import com.android.obar.dao.ServerDao;
import com.android.obar.dao.impl.ServerDaoImpl;

public class FriendTask extends AsyncTask<String, Void, UserItem> {

	private MemberActivity2 context;

	public FriendTask(MemberActivity2 context) {
		this.context = context;
	}

	@Override
	protected UserItem doInBackground(String... params) {
		UserItem user = null;
		try {
			ServerDao serv = new ServerDaoImpl(
					context.getSharedPreferences("SHARE_PREFERENCES",
							Context.MODE_PRIVATE));
			// Reads the second argument, so callers must pass at least two strings. The first
			// string is not used.
			user = serv.getuser(params[1]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (user == null) {
			user = null;
		}
		return user;
	}

	@Override
	protected void onPostExecute(UserItem result) {
		super.onPostExecute(result);
	}
}
