/*
 * Stores and reads friend records in the local SQLite table FRIEND, with one column per FriendItem
 * field. All instances share one DatabaseOpenHelper through a static field. Each instance opens a
 * writable and a readable handle in its constructor, so any method can be called as soon as the
 * object exists. Writes use dbwriter and reads use dbreader. Exceptions in saving and listing are
 * printed and turned into false or a partial list rather than thrown.
 */
package com.android.obar.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.obar.bean.FriendItem;

import java.util.ArrayList;
import java.util.List;

public class FriendDaoImpl implements FriendDao{
	
	/**
	 * Shared by every instance: the first constructor call creates it, and later calls reuse it,
	 * so the Context passed to later constructors is not used to build it.
	 */
	private static DatabaseOpenHelper dbhelper;
	private SQLiteDatabase dbwriter;
	private SQLiteDatabase dbreader;
	
	
	public FriendDaoImpl(Context context) {
		dbwriter = getdDatabaseOpenHelperInstance(context).getWritableDatabase();
		dbreader = getdDatabaseOpenHelperInstance(context).getReadableDatabase();
	}
	
	/**
	 * Returns the shared helper, building it from the given context only while the static field is
	 * still null.
	 */
	private DatabaseOpenHelper getdDatabaseOpenHelperInstance(Context context) {
		synchronized (this) {
			if (dbhelper == null) {
				dbhelper = new DatabaseOpenHelper(context);
			}
		}
		return dbhelper;
	}

	@Override
	public boolean saveFriendInfo(FriendItem info) {
		ContentValues cv = new ContentValues();
		try {
			cv.put("id", info.getId());
			cv.put("name", info.getName());
			cv.put("iconurl", info.getIconUrl());
			cv.put("sex", info.getSex());
			cv.put("age", info.getAge());
			cv.put("level", info.getLevel());
			cv.put("birthday", info.getBirthday());
			// The item's description goes into the introduction column, which the read methods
			// load back through setIntroduction.
			cv.put("introduction", info.getDescription());
			cv.put("bgurl", info.getBgUrl());
			cv.put("totallike", info.getTotallike());			
			dbwriter.insert("FRIEND", null, cv);
			cv.clear();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public List<FriendItem> getFriendList() {
		List<FriendItem> friendList = new ArrayList<FriendItem>();
		FriendItem info = null;
		Cursor cur = null;
		try {
			if (friendList != null) {
				friendList.clear();
			}
			cur = dbreader.query("FRIEND", null, null, null, null,
					null, null);
			while (cur.moveToNext()) {
				info = new FriendItem();
				info.setId(cur.getString(cur.getColumnIndex("id")));
				info.setName(cur.getString(cur.getColumnIndex("name")));
				info.setIconUrl(cur.getString(cur.getColumnIndex("iconurl")));
				info.setSex(cur.getString(cur.getColumnIndex("sex")));
				info.setAge(cur.getString(cur.getColumnIndex("age")));
				info.setLevel(cur.getString(cur.getColumnIndex("level")));
				info.setBirthday(cur.getString(cur.getColumnIndex("birthday")));
				info.setIntroduction(cur.getString(cur.getColumnIndex("introduction")));
				info.setBgUrl(cur.getString(cur.getColumnIndex("bgurl")));
				info.setTotallike(cur.getString(cur.getColumnIndex("totallike")));
				friendList.add(info);
			}
			cur.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return friendList;
	}

	@Override
	public FriendItem getFriendInfo(String id) {
		FriendItem info = new FriendItem();
		Cursor cur = null;
		
		String[] selectionArgs = {id};
		cur = dbreader.query("FRIEND", null, "id=?", selectionArgs, null,
				null, null);

		// With exactly one row, the loop below runs once. The cursor is closed on both branches
		// before returning.
		if (cur.getCount() == 1) {
			while (cur.moveToNext()) {
				info.setId(cur.getString(cur.getColumnIndex("id")));
				info.setName(cur.getString(cur.getColumnIndex("name")));
				info.setIconUrl(cur.getString(cur.getColumnIndex("iconurl")));
				info.setSex(cur.getString(cur.getColumnIndex("sex")));
				info.setAge(cur.getString(cur.getColumnIndex("age")));
				info.setLevel(cur.getString(cur.getColumnIndex("level")));
				info.setBirthday(cur.getString(cur.getColumnIndex("birthday")));
				info.setIntroduction(cur.getString(cur.getColumnIndex("introduction")));
				info.setBgUrl(cur.getString(cur.getColumnIndex("bgurl")));
				info.setTotallike(cur.getString(cur.getColumnIndex("totallike")));
			}
			cur.close();
		} else {
			cur.close();
			return null;
		}
		return info;
	}

	@Override
	public boolean clearFriendList() {
		int affect = 0;
		affect = dbwriter.delete("FRIEND", null, null);
		if (affect > 0) {
			return true;
		}else {
			return false;
		}
	}
	
	@Override
	public boolean delFriend(String uid) {
		int affect = 0;
		String[] selectionArgs = {uid};
		affect = dbwriter.delete("FRIEND", "id=?", selectionArgs);
		if (affect > 0) {
			return true;
		}else {
			return false;
		}
	}
}
