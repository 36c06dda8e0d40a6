/*
 * Contract for saving, listing, finding, clearing and deleting FriendItem records by user id in a
 * separate list.
 */
package com.android.obar.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.obar.bean.FriendItem;

import java.util.ArrayList;
import java.util.List;

/**
 * BLEAK表信息操作接口的实现类
 * 
 */
public class BleakDaoImpl implements BleakDao {
	
	/**
	 * Static and shared by every instance: whichever instance is built first supplies the Context,
	 * and all others reuse its helper.
	 */
	private static DatabaseOpenHelper dbhelper=null;
	/**
	 * Opened once per instance in the constructor. Inserts and deletes use dbwriter, queries use
	 * dbreader.
	 */
	private SQLiteDatabase dbwriter;
	private SQLiteDatabase dbreader;

		
	public BleakDaoImpl(Context context) {
		super();
		this.dbwriter=getdDatabaseOpenHelperInstance(context).getWritableDatabase();
		// This second getter call returns the helper created by the first call, so both handles
		// come from one helper.
		this.dbreader=getdDatabaseOpenHelperInstance(context).getReadableDatabase();
	}
	
	
	
    /***
     * 单例模式
     */
    private DatabaseOpenHelper getdDatabaseOpenHelperInstance(Context context)
    {
        synchronized(this)
        {
            // The helper is created only when the field is still null, so at most the first
            // construction builds it.
            if(null == dbhelper)
            {
            	dbhelper = new DatabaseOpenHelper(context);
            }
        }
        return dbhelper; 
    }
    /**
     * 保存好友对象
     * @param friend
     */
    public  boolean saveBleakInfo(FriendItem friend){
    	// Turns true as soon as insert is reached without an exception. A null friend throws at
    	// getId and is reported as false.
    	boolean isInsertSucess=false;
    	ContentValues values = new ContentValues();
    	try{
    		values.put("id", friend.getId());
        	values.put("name", friend.getName());
        	values.put("iconurl", friend.getIconUrl());
        	values.put("sex", friend.getSex());
        	values.put("age", friend.getAge());
        	values.put("level", friend.getLevel());
        	values.put("birthday", friend.getBirthday());
        	// As in the friend table, getDescription is written to the introduction column and
        	// later read into setIntroduction.
        	values.put("introduction", friend.getDescription());
        	values.put("bgurl", friend.getBgUrl());
        	values.put("totallike", friend.getTotallike());
        	dbwriter.insert("BLEAK", null, values);
        	values.clear();
    		isInsertSucess=true;
    	}catch (Exception e) {
			e.printStackTrace();
		}
    	return isInsertSucess;
    }
    
    /**
     * 获取所有好友列表
     */
    public List<FriendItem>  getBleakList(){
    	// Always returns a list: empty for an empty BLEAK table, partial if an exception stops the
    	// loop midway.
    	List<FriendItem> friendList=new ArrayList<FriendItem>();
    	try{
    		if(friendList!=null){
        		friendList.clear();
        	}    		
    		// Queries all columns of all rows, with no filter or ordering.
    		Cursor cursor=dbreader.query("BLEAK", null, null, null, null, null, null);
        	while (cursor.moveToNext()) {
        		FriendItem friend=new FriendItem();
        		friend.setId(cursor.getString(cursor.getColumnIndex("id")));
				friend.setName(cursor.getString(cursor.getColumnIndex("name")));
				friend.setIconUrl(cursor.getString(cursor.getColumnIndex("iconurl")));
				friend.setSex(cursor.getString(cursor.getColumnIndex("sex")));
				friend.setAge(cursor.getString(cursor.getColumnIndex("age")));
				friend.setLevel(cursor.getString(cursor.getColumnIndex("level")));
				friend.setBirthday(cursor.getString(cursor.getColumnIndex("birthday")));	
				friend.setIntroduction(cursor.getString(cursor.getColumnIndex("introduction")));	
				friend.setBgUrl(cursor.getString(cursor.getColumnIndex("bgurl")));
				friend.setTotallike(cursor.getString(cursor.getColumnIndex("totallike")));
				friendList.add(friend);
        	}
        	cursor.close();
    	}catch (Exception e) {
			e.printStackTrace();
		}    	
    	return friendList;
    }
    
    /**
     * 通过用户id查询指定好友信息
     * @param userId
     */
    public FriendItem getBleakInfo(String userId){
    	// The item is returned only when the id matches exactly one row. Zero matches or
    	// duplicates return null, not an empty item.
    	FriendItem friend=new FriendItem();
    	String[] selectionArgs = new String[]{ userId };
    	Cursor cursor=dbreader.query("BLEAK", null, "id=?", selectionArgs, null, null, null);
    	if(cursor.getCount()==1){
    		// Runs once, because the count check above allows only a single-row cursor.
    		while (cursor.moveToNext()) {	    			
				friend.setId(cursor.getString(cursor.getColumnIndex("id")));
				friend.setName(cursor.getString(cursor.getColumnIndex("name")));
				friend.setIconUrl(cursor.getString(cursor.getColumnIndex("iconurl")));
				friend.setSex(cursor.getString(cursor.getColumnIndex("sex")));
				friend.setAge(cursor.getString(cursor.getColumnIndex("age")));
				friend.setLevel(cursor.getString(cursor.getColumnIndex("level")));
				friend.setBirthday(cursor.getString(cursor.getColumnIndex("birthday")));	
				friend.setIntroduction(cursor.getString(cursor.getColumnIndex("introduction")));	
				friend.setBgUrl(cursor.getString(cursor.getColumnIndex("bgurl")));
				friend.setTotallike(cursor.getString(cursor.getColumnIndex("totallike")));
			}  
    		cursor.close();
    		return friend;
    	}
    	cursor.close();
    	return null;
    }   
    
    /**
     * 删除好友列表
     */
    public boolean clearBleakList() {
    	boolean issucess;
    	// Deletes the whole table and returns the number of rows removed; for example, 3 stored
    	// rows give 3.
    	int delStatus=dbwriter.delete("BLEAK", null, null);
    	// An empty table returns 0, so clearing it again reports false.
    	if(delStatus>0){
    		issucess=true;
    	}else{
    		issucess=false;
    	}
    	return issucess;
    }
    
    /**
     * 删除指定好友
     */
    public boolean delBleak(String userId) {
    	boolean isSuccess;
    	String[] args={userId};
    	// The id is bound as a selection argument, so it is matched as a literal value. Any
    	// positive count of removed rows gives true.
    	int delStatus=dbwriter.delete("BLEAK", "id=?", args);
    	if(delStatus>0){
    		return isSuccess=true;
    	}
    	return isSuccess=false;
    }
		
}
