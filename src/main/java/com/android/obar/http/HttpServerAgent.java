package com.android.obar.http;

import android.content.Context;

import com.android.obar.bean.DataResult;
import com.android.obar.bean.FriendItem;
import com.android.obar.bean.GiftItem;
import com.android.obar.bean.NearItem;
import com.android.obar.bean.SelectItem;

import java.util.List;
import java.util.Map;

/**
 * 与服务器交互代理
 */
public interface HttpServerAgent {

	/**
	 * 获得服务器的Boolean结果
	 * 
	 * @param url
	 * @param whoParse
	 * @return 
	 */
	public DataResult<Boolean> netBoolean(String url, int whoParse);

    /**
     * 获得服务器的Integer结果
     *
     * @param url
     * @param whoParse
     * @param context
     * @return
     */
    public DataResult<Integer> netInteger(String url, int whoParse, Context context);

	/**
	 * 从服务器获得附近的好友信息
	 *
	 * @param url
	 * @return
	 */
	public DataResult<List<NearItem>> netFindFriendList(String url);

    /**
     * 从服务器获得好友信息
     *
     * @param url
     * @return
     */
    public DataResult<List<FriendItem>> netMyFriendList(String url);

    /**
     * 根据Url获得String类型的list
     * @param url
     * @return
     */
    public DataResult<List<String>> netStringList(String url);

    /**
     * 根据Url获得Map<String,String>类型的结果
     * @param url
     * @return
     */
    public DataResult<Map<String, String>> netMap(String url);

    /**
     * 根据Url获得行业列表
     * @param url
     * @return
     */
    public DataResult<List<SelectItem>> netProfessionList(String url);

    /**
     * 根据Url获得礼物列表
     * @param url
     * @return
     */
    public DataResult<List<GiftItem>> netGetGiftList(String url);

    /**
     * 用户信息设置
     * @param url
     * @param whoParse
     * @param context
     * @return
     */
    public DataResult<Integer> netUserInfo(String url, int whoParse, Context context);

    /**
     * 密码找回接口
     * @param url
     * @return
     */
    public DataResult<Integer> netResetPassword(String url);

}
