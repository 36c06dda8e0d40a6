/*
 * Declares the operations on chat messages (ChatItem) and on recent-conversation entries
 * (RecentItem). Most methods are scoped by a uid and, per conversation, a fid. Read takes skip and
 * catch_ counts to select part of a conversation. UnreadAll takes a SharedPreferences to produce
 * its total.
 */
package com.android.obar.sqlite;

import android.content.SharedPreferences;

import com.android.obar.bean.ChatItem;
import com.android.obar.bean.RecentItem;

import java.util.List;

public interface ChatDao { 
	public void sending(ChatItem item);//消息发送

	public List<ChatItem> getSending();

	public void receive(ChatItem chat);

	/**
	 * Overloaded: this form takes a String id and an int result; the other confirm takes uid, an
	 * int mid and fid. Callers choose by argument types.
	 */
	public void confirm(String id, int result);

	public List<ChatItem> read(String uid, String fid,//读取指定发送者消息（包括自己和好友）
			int skip, int catch_);

	public List<RecentItem> recent(String uid);

	public List<RecentItem> unread(String uid);
	
	public int unreadAll(SharedPreferences pref); 

	public void delete(String uid);
	
	public boolean delRecent(String id);
	
	public boolean delChat(String id);
	
	public void clear(String uid, String fid);

	public void reset(String uid, String fid);
	public void resetAll(String uid, String fid);
	
	public int count(String uid, String fid);//当前好友发送的消息总条数

	public void confirm(String uid, int mid, String fid);
	public void updateChatUserInfo(String uid, String fid, int status); //更新好友资料信息
}
