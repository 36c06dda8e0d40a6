package com.android.obar.sqlite;

import com.android.obar.bean.FriendItem;

import java.util.List;

/**
 * The same operations as BeFriendDao, applied to the BLEAK table and reusing FriendItem as the row
 * type.
 */
public interface BleakDao {
	public boolean saveBleakInfo(FriendItem friendItem);
	
	public List<FriendItem> getBleakList();
	
	public FriendItem getBleakInfo(String userId);	
	
	public boolean clearBleakList();
	
	public boolean delBleak(String userId);
	
}
