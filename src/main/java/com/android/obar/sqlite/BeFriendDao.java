/*
 * Contract for saving, listing, finding by user id, clearing and deleting the stored FriendItem
 * records of friends.
 */
package com.android.obar.sqlite;

import com.android.obar.bean.FriendItem;

import java.util.List;

public interface BeFriendDao {
	public boolean saveFriendInfo(FriendItem friendItem);
	
	public List<FriendItem> getFriendList();
	
	public FriendItem getFriendInfo(String userId);	
	
	public boolean clearFriendList();
	
	public boolean delFriend(String userId);
	
}
