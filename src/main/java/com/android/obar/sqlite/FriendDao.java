package com.android.obar.sqlite;

import com.android.obar.bean.FriendItem;

import java.util.List;

/**
 * 用户好友列表 数据操作层接口
 */
public interface FriendDao {
	
	/**
	 * 获取用户好友列表信息 
	 * @return 
	 * Holder
	 */
	public List<FriendItem> getFriendList();
	
	/**
	 * 清空用户好友列表
	 * @return
	 * 是否成功
	 */
	public boolean clearFriendList();
	
	/**
	 * 存储好友信息
	 * @param item
	 * @return
	 * 是否成功
	 */
	public boolean saveFriendInfo(FriendItem item);
	
	/**
	 * 删除好友
	 */
	public boolean delFriend(String id);
	/**
	 * 获取指定好友的信息
	 * @return
	 * 好友信息
	 */
	public FriendItem getFriendInfo(String uid);
	

}
