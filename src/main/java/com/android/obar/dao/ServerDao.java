/*
 * Declares every server call the app makes, each returning the bean types defined alongside it.
 * The near, encounter and list calls return lists of NearItem, OuyuItem, FriendItem, GiftItem,
 * SelectItem or UserItem. Uploads and account actions return an int or boolean result. Only
 * getClientVersion and uploadLoaction wrap their result in DataResult. The contract itself sets no
 * threading or caching rules.
 */
package com.android.obar.dao;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.obar.bean.ChangeListItem;
import com.android.obar.bean.ClientVersion;
import com.android.obar.bean.DataResult;
import com.android.obar.bean.FeedItem;
import com.android.obar.bean.FriendItem;
import com.android.obar.bean.GiftItem;
import com.android.obar.bean.NearItem;
import com.android.obar.bean.OuyuItem;
import com.android.obar.bean.Photo;
import com.android.obar.bean.SelectItem;
import com.android.obar.bean.UserItem;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * 数据交互接口
 */
public interface ServerDao {

	/**
	 * 获得版本号
	 */
	public DataResult<ClientVersion> getClientVersion(Context context);

	/**
	 * login and getLocation are the only calls besides getClientVersion that take a Context.
	 */
	public int login(Context context, String email, String password);

	public int regist(String name, String email, String password, String sex);

	public int forget(String email);

	/**
	 * The filter list takes a map of conditions instead of the role and page strings the other
	 * near lists use.
	 */
	public List<NearItem> getNearListByFilter(Map<String, String> condition);

	/**
	 * 获取主人推荐列表api接口
	 */
	public List<NearItem> getNearListByRecommend(String role, String page);

	/**
	 * 创建一个“按照好评”的附近列表
	 */
	public List<NearItem> getNearListByLike(String role, String page);

	/**
	 * 创建一个“按照收入”的附近列表
	 */
	public List<NearItem> getNearListByIncome(String role, String page);

	/**
	 * Like the recommend, like and income lists, this takes role and page as strings, not ints.
	 */
	public List<NearItem> getNearListByLocation(String role, String page);

	/**
	 * 获得分页显示的好友列表
	 */
	public List<FriendItem> getFriendList(String userId);

	/**
	 * 加载暗恋当前用户的人群列表
	 */
	public List<FriendItem> getBeLikeList();

	/**
	 * 加载当前用户暗恋的人群列表
	 */
	public List<FriendItem> getLikeList();

	/**
	 * Uploads either send a File with a name and type string or an in-memory Bitmap with a name;
	 * each returns an int result.
	 */
	public int uploadFile(File file, String fileName, String fileType);

	public int uploadPhoto(Bitmap bitmap, String photoName, int photoType);

	public int uploadIcon(Bitmap bitmap, String iconName);

	public int uploadBg(Bitmap bitmap, String photoName);

	public boolean updateUser(String key, String value);

	public List<Photo> getPhotos(String userId, int type, int pageSize);

	public int deletePhoto(String photoName);

	/**
	 * Returns a profile as loose string pairs rather than a bean, so callers read fields by key.
	 */
	public Map<String, String> getMember(String friendId);

	/**
	 * 设置好友关系
	 */
	public int setFriend(String userId, String friendId, int type, int state);

	/**
	 * 新增投诉
	 */
	public int addComplaint(String toUserId, String content, String description);

	public Map<String, String> getAccount();

	public int applyMaster();

	public boolean updateMaster(Map<String, String> mapEdit);

	/**
	 * 黑名单
	 */
	public List<FriendItem> getBlackList();

	/**
	 * Returns UserItem, while the friend, liker, black and search lists return FriendItem.
	 */
	public List<UserItem> getUserList(String uid);

	/**
	 * 获取礼物列表信息
	 */
	public List<GiftItem> getGiftList(int type);

	/**
	 * 退出
	 */
	public void logout();

	/**
	 * goldCoins is an int, while GiftItem stores its price as text, so the price must be parsed
	 * before this call.
	 */
	public boolean sendGift(String friendId, int goldCoins, String id);

	public boolean sendMessage(String remoteUserId, int userRole);

	/**
	 * The profession and region lists both take a parent id and return SelectItem id/name pairs.
	 */
	public List<SelectItem> getProfessionList(String parentId);

	public List<SelectItem> getRegionList(String parentId);

	/**
	 * 获取自己的收礼列表信息
	 */
	public List<GiftItem> getReceiveGiftList(String friend);

	/**
	 * 获取自己的发礼列表信息
	 */
	public List<GiftItem> getSendGiftList(String friend);

	public List<FriendItem> findUserList(String search);

	/**
	 * 过滤获取接口
	 */
	public List<String> getFilterList();

	/**
	 * 获取用户资料的接口
	 */
	public boolean getUserInfo(String userId, int role);

	public boolean getMasterInfo(String userId, int role);

	/**
	 * The position is passed as doubles, while the beans store gpsLat and gpsLng as strings.
	 */
	public DataResult<Boolean> uploadLoaction(String userId, double lat, double lng);

	/**
	 * Returns a single UserItem, unlike getUserList, which returns a list.
	 */
	public UserItem getuser(String userid);

	public boolean getLocation(Context context);

	public boolean updateLikePhoto(String userId, String photoId);

	public List<ChangeListItem> changeList(String userId);

	public void sendNotification(String msge, String friendId);

	/**
	 * 添加被访问者
	 */
	public void setBeHaver(String friendId, String Tag);

	/**
	 * 足迹页面加载
	 */
	public List<FeedItem> getFeed(String userId);

	public boolean sendSuggestion(String userid, String msg);

	public Map<String, String> getExchangeGoldCoinInfo(String userId);

	public boolean validationPassword(String passwordText);

	public int getApplyMasterStatus(String userId);

	public boolean filterContent(String remoteUserId, String msg);

	public String validateKey(String key);

	/**
	 * Returns encounter cards as OuyuItem, paged with the same role and page strings as the near
	 * lists.
	 */
	public List<OuyuItem> getListByEncounter(String role, String page);

	public boolean isGetShareReward(String userId);

	public String getReward(String userId);

}
