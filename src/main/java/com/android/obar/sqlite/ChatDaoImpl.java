/*
 * Stores chat messages and per-conversation summary rows in a local SQLite database, through one
 * database helper shared by every instance. Each sent or received message is inserted into the
 * CHAT table, and a RECENT row for its from_id/to_id pair is updated or created to hold the latest
 * content, time, an ordering value and an unread count. Readers page through CHAT by chat_id, list
 * RECENT rows newest-first, and sum unread counts. Every method takes the instance lock, and the
 * nested calls to isExistRecent, unread and updateChatUserInfo re-enter that same lock. Except in
 * unreadAll, failures are logged or printed and become an empty list, zero, false or no change
 * rather than an exception.
 */
package com.android.obar.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.obar.bean.ChatItem;
import com.android.obar.bean.RecentItem;
import com.android.obar.tool.TimeTool;
import com.android.obar.util.MyLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Works on the CHAT and RECENT tables that DatabaseOpenHelper creates, naming columns through its
 * constants.
 */
public class ChatDaoImpl implements ChatDao
{
	
	private static final String TAG = "ChatDaoImpl";
	
	private int count;
	
	/**
	 * Static, so all instances share one SQLiteOpenHelper and therefore one underlying database.
	 */
	private static DatabaseOpenHelper databaseOpenHelper;
	
	private SQLiteDatabase sqliteDatabaseWriter;
	
	private SQLiteDatabase sqliteDatabaseReader;
	
	/**
	 * Opening both handles here makes the helper create or upgrade the database on the first
	 * construction, so this constructor may do disk work.
	 */
	public ChatDaoImpl(Context context)
	{
		super();
		sqliteDatabaseWriter = getDatabaseOpenHelperInstance(context).getWritableDatabase();
		sqliteDatabaseReader = getDatabaseOpenHelperInstance(context).getReadableDatabase();
	}
	
	/**
	 * Locks on the class object so only one helper is ever built; the context of the first caller
	 * is used, and contexts passed later are ignored.
	 */
	public static DatabaseOpenHelper getDatabaseOpenHelperInstance(Context context)
	{
		synchronized (ChatDaoImpl.class)
		{
			if (databaseOpenHelper == null)
			{
				databaseOpenHelper = new DatabaseOpenHelper(context);
			}
			return databaseOpenHelper;
		}
		
	}
	
	/**
	 * Returns true only when at least one CHAT row was removed; an id with no match deletes 0 rows
	 * and returns false, as does any exception.
	 */
	public boolean delChat(String ID)
	{
		synchronized(this)
		{
			try
			{				
				// 根据消息Id删除聊天记录
				String whereClauseFrom = "chat_id=?";
				String[] whereArgsFrom = new String[]
				{ ID };
				int delNumFrom;
				delNumFrom = sqliteDatabaseWriter.delete("CHAT",
						whereClauseFrom, whereArgsFrom);
				if (delNumFrom <= 0)
				{
					return false;
				}
				else
				{
					return true;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}
		}
	}
	
	/**
	 * Matches on to_id alone, so it removes that peer's RECENT rows for every from_id.
	 */
	public boolean delRecent(String USERID)
	{
		synchronized(this)
		{
			try
			{	
				String whereClauseRecent = "to_id = ?";
				String[] whereArgsRecent = new String[]
				{ USERID };
				int delNumRecent = sqliteDatabaseWriter.delete("RECENT",
						whereClauseRecent, whereArgsRecent);
				if (delNumRecent <= 0)
				{
					return false;
				}
				else
				{
					return true;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}
		}
	}

	@Override
	public void sending(ChatItem obj)
	{
		synchronized(this)
		{
			// Order matters: the CHAT insert runs first, then the RECENT upsert, then the name and
			// singlePay propagation.
			try
			{
				MyLog.d(TAG, "sending...");
				ContentValues contentValuesChat = new ContentValues();
				contentValuesChat.put(DatabaseOpenHelper.CHAT_ID, obj.getId());
				contentValuesChat.put(DatabaseOpenHelper.TIME, obj.getAddTime());
				contentValuesChat.put(DatabaseOpenHelper.CONTENT, obj.getmContent());
				contentValuesChat.put(DatabaseOpenHelper.CHAT_STATE, obj.getmState());
				contentValuesChat.put(DatabaseOpenHelper.MIME_TYPE, obj.getmType());
				contentValuesChat.put(DatabaseOpenHelper.FROM_ID, obj.getFromId());
				contentValuesChat.put(DatabaseOpenHelper.TO_ID, obj.getToId());
				contentValuesChat.put(DatabaseOpenHelper.SENDER_ID, obj.getSenderId());
				contentValuesChat.put(DatabaseOpenHelper.FILE_SIZE, obj.getFile_size());
				contentValuesChat.put(DatabaseOpenHelper.FRIEND_NAME, obj.getFriendName());
				contentValuesChat.put(DatabaseOpenHelper.SINGLEPAY, obj.getSinglePay());
				// A repeated chat_id breaks the table's primary key; insert reports that by
				// returning -1 rather than throwing, so the RECENT upsert below still runs.
				sqliteDatabaseWriter.insert(DatabaseOpenHelper.TABLE_CHAT, "", contentValuesChat);
				
				ContentValues contentValuesRecent = new ContentValues();
				contentValuesRecent.put(DatabaseOpenHelper.CONTENT, obj.getmContent());
				contentValuesRecent.put(DatabaseOpenHelper.TIME, obj.getAddTime());
				contentValuesRecent.put(DatabaseOpenHelper.ORDER_LEVEL, TimeTool.getCurrentShortTime());
				contentValuesRecent.put(DatabaseOpenHelper.MIME_TYPE, obj.getmType());
				// An outgoing message leaves the conversation with nothing unread.
				contentValuesRecent.put(DatabaseOpenHelper.UNREAD_COUNT, 0);
				contentValuesRecent.put(DatabaseOpenHelper.SINGLEPAY, obj.getSinglePay());
				contentValuesRecent.put(DatabaseOpenHelper.FRIEND_NAME, obj.getFriendName());
				    
				String userId = obj.getFromId();
				String toId = obj.getToId();
				String name = obj.getFriendName();
				int singlePay = obj.getSinglePay();
				// Upsert on the from_id/to_id pair: from_id and to_id are added only for the
				// insert, because the update's where clause already fixes them.
				if (isExistRecent(userId, toId))
				{
					String whereClause = "from_id = ? AND to_id = ?";
					String[] whereArgs = new String[] { userId, toId };
					sqliteDatabaseWriter.update(DatabaseOpenHelper.TABLE_RECENT,
							contentValuesRecent, whereClause, whereArgs);
				}
				else
				{
					contentValuesRecent.put(DatabaseOpenHelper.FROM_ID, userId);
					contentValuesRecent.put(DatabaseOpenHelper.TO_ID, toId);
					sqliteDatabaseWriter.insert(DatabaseOpenHelper.TABLE_RECENT, "",
							contentValuesRecent);
				}
				// Rewrites friend_name and singlePay on every CHAT and RECENT row with this to_id,
				// whatever its from_id.
				updateChatUserInfo(name, toId, singlePay);
			}
			catch (Exception e)
			{
				MyLog.e(TAG, e.getMessage(), e);
			}
		}
	}
	
	@Override
	public List<ChatItem> getSending()
	{
		// Returns messages whose chat_state is 1 or 2, ordered by chat_id; friend_name and
		// singlePay are not selected, so they stay unset on the items.
		synchronized(this)
		{
			List<ChatItem> list = new ArrayList<ChatItem>();
			try
			{
				Cursor cursor = sqliteDatabaseReader.query(DatabaseOpenHelper.TABLE_CHAT,
						new String[]
						{ DatabaseOpenHelper.CHAT_ID, DatabaseOpenHelper.TIME, DatabaseOpenHelper.CONTENT,
								DatabaseOpenHelper.CHAT_STATE, DatabaseOpenHelper.MIME_TYPE, DatabaseOpenHelper.FROM_ID,
								DatabaseOpenHelper.TO_ID, DatabaseOpenHelper.SENDER_ID, DatabaseOpenHelper.FILE_SIZE },
								DatabaseOpenHelper.CHAT_STATE + " = ? OR " + DatabaseOpenHelper.CHAT_STATE + " = ?",
								new String[] { String.valueOf(2), String.valueOf(1)}, null, null,
								DatabaseOpenHelper.CHAT_ID, null);
				// Columns are read by position, so these indexes must follow the order of the
				// projection above.
				while (cursor.moveToNext())
				{
					ChatItem obj = new ChatItem();
					obj.setId(cursor.getString(0));
					obj.setAddTime(cursor.getString(1));
					obj.setmContent(cursor.getString(2));
					obj.setmState(cursor.getInt(3));
					obj.setmType(cursor.getInt(4));
					obj.setFromId(cursor.getString(5));
					obj.setToId(cursor.getString(6));
					obj.setSenderId(cursor.getString(7));
					obj.setFile_size(cursor.getInt(8));
					list.add(obj);
				}
				if (!cursor.isClosed())
				{
					cursor.close();
				}
			}
			catch (Exception e)
			{
				MyLog.e(TAG, e.getMessage(), e);
				return list;
			}
			return list;
		}

	}
	
	/**
	 * 接收聊天消息
	 * 
	 * @param obj
	 *            ：接收的聊天消息
	 */
	@Override
	public void receive(ChatItem obj)
	{
		// Unlike sending, this never calls updateChatUserInfo and does not store friend_name or
		// singlePay in the CHAT row.
		synchronized(this)
		{
			try
			{
				MyLog.d(TAG, "receive...");
				ContentValues contentValuesChat = new ContentValues();
				contentValuesChat.put(DatabaseOpenHelper.CHAT_ID, obj.getId());
				contentValuesChat.put(DatabaseOpenHelper.TIME, obj.getAddTime());
				contentValuesChat.put(DatabaseOpenHelper.CONTENT, obj.getmContent());
				contentValuesChat.put(DatabaseOpenHelper.CHAT_STATE, obj.getmState());
				contentValuesChat.put(DatabaseOpenHelper.MIME_TYPE, obj.getmType());
				contentValuesChat.put(DatabaseOpenHelper.FROM_ID, obj.getFromId());
				contentValuesChat.put(DatabaseOpenHelper.TO_ID, obj.getToId());
				contentValuesChat.put(DatabaseOpenHelper.SENDER_ID, obj.getSenderId());
				contentValuesChat.put(DatabaseOpenHelper.FILE_SIZE, obj.getFile_size());
				sqliteDatabaseWriter.insert(DatabaseOpenHelper.TABLE_CHAT, "", contentValuesChat);
				
				ContentValues contentValuesRecent = new ContentValues();
				contentValuesRecent.put(DatabaseOpenHelper.CONTENT, obj.getmContent());
				contentValuesRecent.put(DatabaseOpenHelper.TIME, obj.getAddTime());
				contentValuesRecent.put(DatabaseOpenHelper.MIME_TYPE, obj.getmType());
				contentValuesRecent.put(DatabaseOpenHelper.ORDER_LEVEL, TimeTool.getCurrentShortTime());
				String userId = obj.getFromId();
				String toId = obj.getToId();
				String name = obj.getFriendName();
				if (isExistRecent(userId, toId))
				{
					// Reads the stored unread count and writes it back plus one, for example 3
					// becomes 4; both steps run under this instance's lock, so concurrent receive
					// calls on the same instance cannot lose an increment.
					contentValuesRecent.put(DatabaseOpenHelper.UNREAD_COUNT, unread(userId, toId) + 1);
					
					String whereClause = "from_id = ? AND to_id = ?";
					String[] whereArgs = new String[] { userId, toId };
					sqliteDatabaseWriter.update(DatabaseOpenHelper.TABLE_RECENT,
							contentValuesRecent, whereClause, whereArgs);
				}
				else
				{
					contentValuesRecent.put(DatabaseOpenHelper.FROM_ID, userId);
					contentValuesRecent.put(DatabaseOpenHelper.TO_ID, toId);
					// friend_name is written only when the RECENT row is new; an existing row
					// keeps its earlier name.
					contentValuesRecent.put(DatabaseOpenHelper.FRIEND_NAME, name);
					contentValuesRecent.put(DatabaseOpenHelper.UNREAD_COUNT, 1);
					sqliteDatabaseWriter.insert(DatabaseOpenHelper.TABLE_RECENT, "",
							contentValuesRecent);
				}
			}
			catch (Exception e)
			{
				MyLog.e(TAG, e.getMessage(), e);
			}
		}
	}
	
	/**
	 * 确认聊天消息
	 * 
	 * @param id
	 *            ：消息Id
	 * @param state
	 *            :消息状态
	 */
	@Override
	public void confirm(String id, int state)
	{
		// Changes only chat_state in CHAT; the RECENT row for the conversation is left as it is.
		synchronized(this)
		{
			try
			{
				MyLog.d(TAG, "confirm...");
				ContentValues contentValues = new ContentValues();
				contentValues.put(DatabaseOpenHelper.CHAT_STATE, state);
				
				String whereClause = DatabaseOpenHelper.CHAT_ID + " = ?";
				String[] whereArgs = new String[] { id };
				sqliteDatabaseWriter.update(DatabaseOpenHelper.TABLE_CHAT, contentValues,
						whereClause, whereArgs);
			}
			catch (Exception e)
			{
				MyLog.e(TAG, e.getMessage(), e);
			}
		}
	}
	
	@Override
	public void confirm(String id, int state, String myOrder)
	{
		// Same as confirm(id, state), but it also overwrites the stored message content with
		// myOrder.
		synchronized(this)
		{
			try
			{
		
				ContentValues contentValues = new ContentValues();
				contentValues.put(DatabaseOpenHelper.CHAT_STATE, state);
				contentValues.put(DatabaseOpenHelper.CONTENT, myOrder);
				String whereClause = DatabaseOpenHelper.CHAT_ID + " = ?";
				String[] whereArgs = new String[] { id };
				sqliteDatabaseWriter.update(DatabaseOpenHelper.TABLE_CHAT, contentValues,
						whereClause, whereArgs);
			}
			catch (Exception e)
			{
				MyLog.e(TAG, e.getMessage(), e);
			}
		}
	}
	
	/**
	 * 将所有内容为 id 的聊天消息内容替换为 content
	 */
	@Override
	public void resetAll(String id, String content)
	{
		synchronized(this)
		{
			try
			{
				MyLog.d(TAG, "reset...");
				ContentValues contentValues = new ContentValues();
				contentValues.put("MCONTENT", content);
				String whereClause = "MCONTENT = ?";
				String[] whereArgs = new String[] { id };
				sqliteDatabaseWriter.update("CHAT", contentValues,
						whereClause, whereArgs);
			}
			catch (Exception e)
			{
				MyLog.e(TAG, e.getMessage(), e);
			}
		}
	}
	
	/**
	 * 替换指定Id聊天消息的内容
	 * 
	 * @param id
	 *            ：消息Id
	 * @param content
	 *            :新内容
	 */
	@Override
	public void reset(String id, String content)
	{
		synchronized(this)
		{
			try
			{
				MyLog.d(TAG, "reset...");
				ContentValues contentValues = new ContentValues();
				contentValues.put("MCONTENT", content);
				String whereClause = "ID = ?";
				String[] whereArgs = new String[] { id };
				sqliteDatabaseWriter.update("CHAT", contentValues,
						whereClause, whereArgs);
			}
			catch (Exception e)
			{
				MyLog.e(TAG, e.getMessage(), e);
			}
		}
	}
	
	/**
	 * 删除聊天消息
	 * 
	 * @param id
	 *            ：消息Id
	 */
	@Override
	public void delete(String id)
	{
		// Unlike delChat, this reports no result and leaves any RECENT row unchanged.
		synchronized(this)
		{
			try
			{
				MyLog.d(TAG, "delete...");
				String whereClause = DatabaseOpenHelper.CHAT_ID + " = ?";
				String[] whereArgs = new String[] { id };
				sqliteDatabaseWriter.delete(DatabaseOpenHelper.TABLE_CHAT, whereClause,
						whereArgs);
			}
			catch (Exception e)
			{
				MyLog.e(TAG, e.getMessage(), e);
			}
		}
	}
	
	/**
	 * 根据Id,分页读取用户之间聊天内容清单
	 * 
	 * @param userId
	 *            ：用户Id
	 * @param friendId
	 *            ：好友Id
	 * @param startResult
	 *            ：分页开始记录序号
	 * @param maxResult
	 *            ：分页大小
	 * 
	 * @return List<ChatItem>：分页聊天内容清单
	 */
	@Override
	public List<ChatItem> read(String userId, String friendId, int startResult,
			int maxResult)
	{
		// Pages through one direction of the conversation, rows where from_id is userId and to_id
		// is friendId, sorted by chat_id.
		synchronized(this)
		{
			MyLog.d(TAG, "read...");
			List<ChatItem> list = new ArrayList<ChatItem>();
			try
			{
				// The limit text "start,max" is SQLite's offset,count form; for example
				// startResult 20 and maxResult 10 gives the 21st to 30th rows.
				Cursor cursor = sqliteDatabaseReader.query(DatabaseOpenHelper.TABLE_CHAT,
						new String[]
						{ DatabaseOpenHelper.CHAT_ID, DatabaseOpenHelper.TIME, DatabaseOpenHelper.CONTENT,
								DatabaseOpenHelper.CHAT_STATE, DatabaseOpenHelper.MIME_TYPE, DatabaseOpenHelper.FROM_ID,
								DatabaseOpenHelper.TO_ID, DatabaseOpenHelper.SENDER_ID, DatabaseOpenHelper.FILE_SIZE },
						DatabaseOpenHelper.FROM_ID + " = ? AND " + DatabaseOpenHelper.TO_ID + " = ?",
						new String[] { userId, friendId }, null, null,
						DatabaseOpenHelper.CHAT_ID, startResult + "," + maxResult);
				while (cursor.moveToNext())
				{
					ChatItem obj = new ChatItem();
					obj.setId(cursor.getString(0));
					obj.setAddTime(cursor.getString(1));
					obj.setmContent(cursor.getString(2));
					obj.setmState(cursor.getInt(3));
					obj.setmType(cursor.getInt(4));
					obj.setFromId(cursor.getString(5));
					obj.setToId(cursor.getString(6));
					obj.setSenderId(cursor.getString(7));
					obj.setFile_size(cursor.getInt(8));
					list.add(obj);
				}
				// Reading a page marks the conversation as read by zeroing its unread count, even
				// when the page comes back empty.
				ContentValues updateValues = new ContentValues();
				updateValues.put(DatabaseOpenHelper.UNREAD_COUNT, 0);
				sqliteDatabaseWriter.update(DatabaseOpenHelper.TABLE_RECENT,
						updateValues, DatabaseOpenHelper.FROM_ID + " = ? AND "
								+ DatabaseOpenHelper.TO_ID + " = ?",
						new String[] { userId, friendId });
				if (!cursor.isClosed())
				{
					cursor.close();
				}
			}
			catch (Exception e)
			{
				MyLog.e(TAG, e.getMessage(), e);
				return list;
			}
			return list;
		}
	}
	
	/**
	 * 用户与好友间聊天的总条数
	 * 
	 * @param userId
	 *            ：用户Id
	 * @param firendId
	 *            ：好友Id
	 * @return 用户与好友间聊天的总条数：int
	 */
	@Override
	public int count(String userId, String firendId)
	{
		// Counts CHAT rows for one direction only, from userId to firendId; it returns 0 on error.
		synchronized(this)
		{
			int count = 0;
			Cursor cursor = null;
			try
			{
		
				cursor = sqliteDatabaseReader.query(DatabaseOpenHelper.TABLE_CHAT,
						new String[]
						{ "COUNT(*)" }, DatabaseOpenHelper.FROM_ID
								+ " = ? AND " + DatabaseOpenHelper.TO_ID + " = ?",
						new String[]
						{ userId, firendId }, null, null, null);
				
				// A COUNT(*) query yields exactly one row, so this branch runs whenever the query
				// succeeds.
				if (cursor.moveToNext())
				{
					count = cursor.getInt(0);
				}
				if (!cursor.isClosed())
				{
					cursor.close();
				}
			}
			catch (Exception e)
			{
				MyLog.e(TAG, e.getMessage(), e);
			}
			return count;
		}
	}
	
	/**
	 * 清空用户与好友间的聊天记录及最近联系人记录
	 * 
	 * @param userId
	 *            ：用户Id
	 * @param firendId
	 *            ：好友Id
	 */
	@Override
	public void clear(String userId, String firendId)
	{
		synchronized(this)
		{
			try
			{
		
				// Deletes CHAT rows sent from userId to firendId only, but deletes RECENT rows by
				// to_id alone, so it clears every from_id's summary for that peer.
				sqliteDatabaseWriter.delete(DatabaseOpenHelper.TABLE_CHAT, DatabaseOpenHelper.FROM_ID
						+ " = ? AND " + DatabaseOpenHelper.TO_ID + " = ?", new String[]
				{ userId, firendId });
				   
				String whereClauseRecent = DatabaseOpenHelper.TO_ID + " = ?";
				String[] whereArgsRecent = new String[]
				{ firendId };
				sqliteDatabaseWriter.delete(DatabaseOpenHelper.TABLE_RECENT,
						whereClauseRecent, whereArgsRecent);
			}
			catch (Exception e)
			{
				MyLog.e(TAG, e.getMessage(), e);
			}
		}
	}
	
	/**
	 * 用户最近聊 天的好友信息
	 * 
	 * @param userId
	 *            ：用户Id
	 * @return 最近联系人的好友与聊天信息：RecentItem
	 */
	@Override
	public List<RecentItem> recent(String userId)
	{
		// Lists the user's conversations sorted by order_level descending, which puts the most
		// recently written rows first.
		synchronized(this)
		{
			List<RecentItem> list = new ArrayList<RecentItem>();
			try
			{
		
				Cursor cursor = sqliteDatabaseReader.query(DatabaseOpenHelper.TABLE_RECENT,
						new String[]
						{ DatabaseOpenHelper.TO_ID, DatabaseOpenHelper.CONTENT, DatabaseOpenHelper.TIME,
								DatabaseOpenHelper.MIME_TYPE, DatabaseOpenHelper.UNREAD_COUNT,
								DatabaseOpenHelper.FRIEND_NAME, DatabaseOpenHelper.SINGLEPAY }, DatabaseOpenHelper.FROM_ID + " = ?",
						new String[]
						{ userId }, null, null, DatabaseOpenHelper.ORDER_LEVEL
								+ " DESC", null);
				while (cursor.moveToNext())
				{
					RecentItem obj = new RecentItem();
					// Columns are looked up by name here, so this loop does not depend on the
					// order of the projection.
					obj.setUserId(cursor.getString(cursor.
							getColumnIndex(
									DatabaseOpenHelper.TO_ID)));
					obj.setmContent(cursor.getString(cursor.
							getColumnIndex(DatabaseOpenHelper.CONTENT)));
					obj.setAddTime(cursor.getString(cursor.
							getColumnIndex(DatabaseOpenHelper.TIME)));
					obj.setMini_type(cursor.getInt(
							cursor.getColumnIndex(DatabaseOpenHelper.MIME_TYPE)));
					obj.setUnreadCount(cursor.getInt(cursor.
							getColumnIndex(DatabaseOpenHelper.UNREAD_COUNT
									)));
					obj.setFriendName(cursor.getString(cursor.
							getColumnIndex(DatabaseOpenHelper.FRIEND_NAME)));
					
					obj.setSinglePay(cursor.getInt(cursor.
							getColumnIndex(DatabaseOpenHelper.SINGLEPAY)));
					
					// The icon is only a file name built from the peer id, for example peer "1001"
					// gives "1001.jpg".
					obj.setUserIcon(obj.getUserId() +".jpg");
					list.add(obj);
					
				}
				if (!cursor.isClosed())
				{
					cursor.close();
				}
			}
			catch (Exception e)
			{
				MyLog.e(TAG, e.getMessage(), e);
				return list;
			}
			return list;
		}
	}
	
	/**
	 * 未读好友的最近消息
	 * 
	 * @param userId
	 *            ：用户Id
	 * @return 未读联系人的好友与聊天信息：RecentItem
	 */
	@Override
	public List<RecentItem> unread(String userId)
	{
		synchronized(this)
		{
			List<RecentItem> list = new ArrayList<RecentItem>();
			try
			{
		
				// Returns only conversations with an unread count above zero, with fewer fields
				// than recent(): no friend name, singlePay or icon.
				Cursor cursor = sqliteDatabaseReader.query(DatabaseOpenHelper.TABLE_RECENT,
						new String[]
						{ DatabaseOpenHelper.TO_ID, DatabaseOpenHelper.CONTENT, DatabaseOpenHelper.TIME,
								DatabaseOpenHelper.MIME_TYPE, DatabaseOpenHelper.UNREAD_COUNT },
						DatabaseOpenHelper.FROM_ID + " = ? AND "
								+ DatabaseOpenHelper.UNREAD_COUNT + " > 0",
						new String[]
						{ userId }, null, null,
						DatabaseOpenHelper.ORDER_LEVEL + " DESC", null);
				while (cursor.moveToNext())
				{
					RecentItem obj = new RecentItem();
					obj.setUserId(cursor.getString(0));
					obj.setmContent(cursor.getString(1));
					obj.setAddTime(cursor.getString(2));
					obj.setMini_type(cursor.getInt(3));
					obj.setUnreadCount(cursor.getInt(4));
					list.add(obj);
				}
				if (!cursor.isClosed())
				{
					cursor.close();
				}
			}
			catch (Exception e)
			{
				MyLog.e(TAG, e.getMessage(), e);
				return list;
			}
			return list;
		}
	}
	
	/**
	 * 用户特定好友的未读消息数
	 * 
	 * @param userId
	 *            ：用户Id
	 * @param firendId
	 *            ：好友Id
	 * @return 未读消息数：int
	 */
	private int unread(String userId, String firendId)
	{
		// Returns the stored unread count for the pair, or 0 when no row exists or the query
		// fails.
		synchronized(this)
		{
			int count = 0;
			Cursor cursor = null;
			try
			{
		
				cursor = sqliteDatabaseReader.query(DatabaseOpenHelper.TABLE_RECENT,
						new String[]
						{ DatabaseOpenHelper.UNREAD_COUNT }, DatabaseOpenHelper.FROM_ID
								+ " = ? AND " + DatabaseOpenHelper.TO_ID + " = ?",
						new String[]
						{ userId, firendId }, null, null, null);
				if (cursor.moveToNext())
				{
					count = cursor.getInt(0);
				}
				if (!cursor.isClosed())
				{
					cursor.close();
				}
			}
			catch (Exception e)
			{
				MyLog.e(TAG, e.getMessage(), e);
			}
			
			return count;
		}
	}
	
	public boolean isExistRecent(String userId, String tarId)
	{
		synchronized(this)
		{
			Cursor cursor = null;
			boolean isExistRecent = false;
			try
			{
		
				cursor = sqliteDatabaseReader.query(DatabaseOpenHelper.TABLE_RECENT,
						new String[]
						{ DatabaseOpenHelper.TO_ID }, DatabaseOpenHelper.FROM_ID
								+ " = ? AND " + DatabaseOpenHelper.TO_ID + " = ? ",
						new String[]
						{ userId, tarId }, null, null, null);
				// moveToNext is false on an empty cursor, so this is true only when the pair
				// already has a RECENT row.
				isExistRecent = cursor.moveToNext();
				if (!cursor.isClosed())
				{
					cursor.close();
				}
			}
			catch (Exception e)
			{
				MyLog.e(TAG, e.getMessage(), e);
			}
			return isExistRecent;
		}
	}
	
	@Override
	public void updateChatUserInfo(String name, String toId, int singlePay)
	{
		// Writes the same values to both tables, so a peer's name and singlePay stay consistent
		// across their messages and summary rows.
		synchronized(this)
		{
			try
			{
				ContentValues updateValues = new ContentValues();
				updateValues.put(DatabaseOpenHelper.FRIEND_NAME, name);
				updateValues.put(DatabaseOpenHelper.SINGLEPAY, singlePay);
				sqliteDatabaseWriter.update(DatabaseOpenHelper.TABLE_CHAT, updateValues,
						DatabaseOpenHelper.TO_ID + " = ?",
						new String[] { toId });
				sqliteDatabaseWriter.update(DatabaseOpenHelper.TABLE_RECENT, updateValues,
						DatabaseOpenHelper.TO_ID + " = ?",
						new String[] { toId });
			}
			catch (Exception e)
			{
				MyLog.e(TAG, e.getMessage(), e);
			}
		}
	}
	
	/**
	 * 用户所有未读消息数
	 * 
	 * @param sp
	 *            ：保存用户Id的配置
	 * @return 未读消息数：int
	 */
	@Override
	public int unreadAll(SharedPreferences sp)
	{
		// Sums the unread counts of all RECENT rows whose from_id is the "id" preference, or "0"
		// when it is missing; for example counts 2, 0 and 5 give 7. The query is not in a try
		// block, so its exceptions reach the caller.
		synchronized(this)
		{
			int count = 0;
			Cursor c = sqliteDatabaseReader.query(DatabaseOpenHelper.TABLE_RECENT, 
					new String[] { DatabaseOpenHelper.UNREAD_COUNT },
						DatabaseOpenHelper.FROM_ID + " = ?",
						new String[] { sp.getString("id", "0") }, null, null, null);
			if(c != null)
			{
				while(c.moveToNext())
				{
					count += c.getInt(c.getColumnIndex(DatabaseOpenHelper.UNREAD_COUNT));
				}
			}
			if (!c.isClosed())
			{
				c.close();
			}
			return count;
		}
	}
	
}
