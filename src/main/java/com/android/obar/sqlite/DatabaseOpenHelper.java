/*
 * Defines the local database schema: table and column name constants shared with the DAO code,
 * plus the SQL that builds five tables. onCreate and onUpgrade drop and recreate tables with
 * matching definitions, so a version change discards stored CHAT, RECENT and FRIEND rows. Because
 * creation uses CREATE TABLE IF NOT EXISTS and only three tables are dropped, BEFRIEND and BLEAK
 * survive an upgrade unchanged. Any schema change has to be made in both methods and paired with a
 * higher version, or existing installs keep their old tables.
 */
package com.android.obar.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.android.obar.util.MyLog;

/**
 * Built once and kept in a static field by ChatDaoImpl, so every DAO instance shares this helper.
 */
public class DatabaseOpenHelper extends SQLiteOpenHelper{

	/**
	 * 数据库名称
	 */
	private static final String name = "ouba";

	/**
	 * 数据库版本
	 */
	private static final int version = 2;

	/**
	 * 从数据库中读取出来的Cursor扩展类
	 */
	private static final SQLiteDatabase.CursorFactory factory = null;

	private static final String TAG="DatabaseOpenHelper";
	
	/**
	 * Holds one row per message, keyed by chat_id.
	 */
	public static final String TABLE_CHAT = "CHAT";
	/**
	 * 聊天记录表字段
	 */
	public static final String CHAT_ID = "chat_id";
	
	public static final String FROM_ID = "from_id";

	public static final String TO_ID = "to_id";
	
	public static final String SENDER_ID="sender_id";
    
	/**
	 * Stored in both CHAT and RECENT, and kept in step by ChatDaoImpl.updateChatUserInfo.
	 */
	public static final String SINGLEPAY = "singlePay";
	
	public static final String FILE_SIZE="file_size";

	public static final String CONTENT = "content";

	public static final String TIME = "time";

	/**
	 * Exists only in RECENT; the DAO writes it on each send or receive and sorts conversation
	 * lists on it in descending order.
	 */
	public static final String ORDER_LEVEL = "order_level";

	public static final String FRIEND_NAME="friend_name";

	public static final String CHAT_STATE = "chat_state";

	/**
	 * The string is the actual column name in both tables, so changing it needs a version bump;
	 * otherwise existing databases keep the old column.
	 */
	public static final String MIME_TYPE = "mime_ype";

	/**
	 * 最近联系人表
	 */
	public static final String TABLE_RECENT = "RECENT";

	/**
	 * Exists only in RECENT, where it holds one counter per from_id/to_id conversation.
	 */
	public static final String UNREAD_COUNT = "un_read_count";
	
	
	/**
	 * The FRIEND, BEFRIEND and BLEAK tables share the column set named by the FRIEND* constants
	 * below.
	 */
	public static final String TABLE_FRIEND = "FRIEND";
	
	public static final String TABLE_BEFRIEND = "BEFRIEND";
	
	public static final String TABLE_BLEAK = "BLEAK";

	/**
	 * Primary key column of each of the three friend-style tables.
	 */
	public static final String FRIENDID = "id";

	public static final String FRIENDNAME = "name";

	public static final String FRIENDICONURL = "iconurl";

	public static final String FRIENDSEX = "sex";
	
	public static final String FRIENDAGE = "age";

	public static final String FRIENDLEVEL = "level";
	
	public static final String FRIENDBIRTHDAY = "birthday";
	
	public static final String FRIENDINTRODUCTION = "introduction";
	
	public static final String FRIENDBGURL = "bgurl";
	
	public static final String FRIENDTOTALLIKE = "totallike";

	/**
	 * Passing the application context means the helper, once kept in a static field, holds no
	 * reference to a shorter-lived context such as an Activity.
	 */
	public DatabaseOpenHelper(Context context) {
		// 必须通过super调用父类当中的构造函数
		super(context.getApplicationContext(), name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// onCreate runs only when no database exists yet, so these drops normally find nothing to
		// remove.
		db.execSQL("DROP TABLE IF EXISTS CHAT;");
		db.execSQL("DROP TABLE IF EXISTS RECENT;");
		db.execSQL("DROP TABLE IF EXISTS FRIEND;");
		// chat_id is the primary key, so inserting an existing message id fails rather than adding
		// a second row.
		db.execSQL(
				"CREATE TABLE IF NOT EXISTS "
						+ TABLE_CHAT
						+ " ("
						+ CHAT_ID
						+ " VARCHAR(50) PRIMARY KEY,"
						+ FROM_ID
						+ " VARCHAR(10),"
						+ TO_ID
						+ " VARCHAR(10),"
						+ SENDER_ID
						+ " VARCHAR(10), "
						+ SINGLEPAY
						+ " INT,"
						+ FILE_SIZE
						+ " INT,"
						+ FRIEND_NAME
						+ " VARCHAR(50),"
						+ CONTENT
						+ " TEXT,"
						+ TIME + " VARCHAR(50)," + CHAT_STATE + " INT," + MIME_TYPE + " INT);");
		// The DAO finds RECENT rows by from_id and to_id and never writes chat_id into this table.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_RECENT + "(" + CHAT_ID + " VARCHAR(50) PRIMARY KEY, "
				+ FROM_ID + " VARCHAR(10),"
				+ TO_ID + " VARCHAR(10)," + CONTENT + " TEXT, "+ FRIEND_NAME + " VARCHAR(50)," + SINGLEPAY 
				+ " INT," + TIME + " VARCHAR(50)," + ORDER_LEVEL + " VARCHAR(50)," + UNREAD_COUNT + " INT,"
				+ MIME_TYPE + " INT" + ");");
		
		
		// FRIEND, BLEAK and BEFRIEND below are built from the same column list; a change to one
		// layout has to be repeated in the other two and in onUpgrade.
		db.execSQL(
				"CREATE TABLE IF NOT EXISTS " 
						+ TABLE_FRIEND
						+ "(" 
						+ FRIENDID
						+ " VARCHAR(10) PRIMARY KEY,"
						+ FRIENDNAME 
						+ " VARCHAR(30)," 
						+ FRIENDICONURL
						+ " VARCHAR(30), "
						+ FRIENDSEX
						+ " VARCHAR(30), "
						+ FRIENDAGE
						+ " VARCHAR(30), "
						+ FRIENDLEVEL
						+ " VARCHAR(30), "
						+ FRIENDBIRTHDAY
						+ " VARCHAR(30), "
						+ FRIENDINTRODUCTION
						+ " VARCHAR(30),"
						+ FRIENDBGURL
						+ " VARCHAR(30),"
						+ FRIENDTOTALLIKE
						+ " VARCHAR(30)"
						+ ");");
				
		db.execSQL(
				"CREATE TABLE IF NOT EXISTS " 
						+ TABLE_BLEAK
						+ "(" 
						+ FRIENDID
						+ " VARCHAR(10) PRIMARY KEY,"
						+ FRIENDNAME 
						+ " VARCHAR(30)," 
						+ FRIENDICONURL
						+ " VARCHAR(30), "
						+ FRIENDSEX
						+ " VARCHAR(30), "
						+ FRIENDAGE
						+ " VARCHAR(30), "
						+ FRIENDLEVEL
						+ " VARCHAR(30), "
						+ FRIENDBIRTHDAY
						+ " VARCHAR(30), "
						+ FRIENDINTRODUCTION
						+ " VARCHAR(30),"
						+ FRIENDBGURL
						+ " VARCHAR(30),"
						+ FRIENDTOTALLIKE
						+ " VARCHAR(30)"
						+ ");");
				
		db.execSQL(
				"CREATE TABLE IF NOT EXISTS " 
						+ TABLE_BEFRIEND
						+ "(" 
						+ FRIENDID
						+ " VARCHAR(10) PRIMARY KEY,"
						+ FRIENDNAME 
						+ " VARCHAR(30)," 
						+ FRIENDICONURL
						+ " VARCHAR(30), "
						+ FRIENDSEX
						+ " VARCHAR(30), "
						+ FRIENDAGE
						+ " VARCHAR(30), "
						+ FRIENDLEVEL
						+ " VARCHAR(30), "
						+ FRIENDBIRTHDAY
						+ " VARCHAR(30), "
						+ FRIENDINTRODUCTION
						+ " VARCHAR(30),"
						+ FRIENDBGURL
						+ " VARCHAR(30),"
						+ FRIENDTOTALLIKE
						+ " VARCHAR(30)"
						+ ");");
		
		// Logged once, after all five tables exist.
		MyLog.d(TAG, "onCreate sqlite tables");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only these three tables are dropped, so an upgrade loses their rows, while BEFRIEND and
		// BLEAK keep theirs because of CREATE TABLE IF NOT EXISTS.
		db.execSQL("DROP TABLE IF EXISTS CHAT;");
		db.execSQL("DROP TABLE IF EXISTS RECENT;");
		db.execSQL("DROP TABLE IF EXISTS FRIEND;");
		// Repeats onCreate's CHAT and RECENT definitions on one line each; an edit must be
		// mirrored in onCreate or new and upgraded installs will differ.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CHAT + " (" + CHAT_ID + " VARCHAR(50) PRIMARY KEY,"
				+ FROM_ID + " VARCHAR(10)," + TO_ID + " VARCHAR(10)," + SENDER_ID + " VARCHAR(10), " + SINGLEPAY + " INT," + FILE_SIZE + " INT," + FRIEND_NAME + " VARCHAR(50)," + CONTENT + " TEXT," + TIME + " VARCHAR(50),"
				+ CHAT_STATE + " INT," + MIME_TYPE + " INT);");
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_RECENT + "(" + CHAT_ID + " VARCHAR(50) PRIMARY KEY, " + FROM_ID + " VARCHAR(10),"
				+ TO_ID + " VARCHAR(10)," + CONTENT + " TEXT, "+ FRIEND_NAME + " VARCHAR(50)," + SINGLEPAY + " INT," + TIME + " VARCHAR(50)," + ORDER_LEVEL + " VARCHAR(50)," + UNREAD_COUNT + " INT,"
				+ MIME_TYPE + " INT" + ");");
		
		db.execSQL(	"CREATE TABLE IF NOT EXISTS " + TABLE_FRIEND + "("+ FRIENDID + " VARCHAR(10) PRIMARY KEY,"+ FRIENDNAME +" VARCHAR(30)," + FRIENDICONURL + " VARCHAR(30), "+ FRIENDSEX  
				+" VARCHAR(30), "+ FRIENDAGE +" VARCHAR(30), "+ FRIENDLEVEL +" VARCHAR(30), "+ FRIENDBIRTHDAY +" VARCHAR(30), "+ FRIENDINTRODUCTION +" VARCHAR(30),"+ FRIENDBGURL +" VARCHAR(30),"+ FRIENDTOTALLIKE +" VARCHAR(30)"+");");
		
		db.execSQL(	"CREATE TABLE IF NOT EXISTS " + TABLE_BEFRIEND + "("+ FRIENDID + " VARCHAR(10) PRIMARY KEY,"+ FRIENDNAME +" VARCHAR(30)," + FRIENDICONURL + " VARCHAR(30), "+ FRIENDSEX  
				+" VARCHAR(30), "+ FRIENDAGE +" VARCHAR(30), "+ FRIENDLEVEL +" VARCHAR(30), "+ FRIENDBIRTHDAY +" VARCHAR(30), "+ FRIENDINTRODUCTION +" VARCHAR(30),"+ FRIENDBGURL +" VARCHAR(30),"+ FRIENDTOTALLIKE +" VARCHAR(30)"+");");
		
		db.execSQL(	"CREATE TABLE IF NOT EXISTS " + TABLE_BLEAK + "("+ FRIENDID + " VARCHAR(10) PRIMARY KEY,"+ FRIENDNAME +" VARCHAR(30)," + FRIENDICONURL + " VARCHAR(30), "+ FRIENDSEX  
				+" VARCHAR(30), "+ FRIENDAGE +" VARCHAR(30), "+ FRIENDLEVEL +" VARCHAR(30), "+ FRIENDBIRTHDAY +" VARCHAR(30), "+ FRIENDINTRODUCTION +" VARCHAR(30),"+ FRIENDBGURL +" VARCHAR(30),"+ FRIENDTOTALLIKE +" VARCHAR(30)"+");");
		
		
		// Uses the same message as onCreate, so the log does not show whether the tables were
		// created or upgraded.
		MyLog.d(TAG, "onCreate sqlite tables");
	}

}
