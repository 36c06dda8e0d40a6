/*
 * Fetches raw text over GET and turns the banner JSON array into WebServiceItem objects, one for
 * each element.
 */
package com.android.obar.util;

import com.android.obar.dao.WebServiceItem;
import com.android.obar.tool.JsonTool;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 轮播图数据
 */
public class BannerUtils {

	/**
	 * GET请求, 返回内容
	 */
	public static <T> T getData(String url, Class<T> type) throws Exception {
		// type only casts the body String, so it must be String or a supertype such as Object; any
		// other type makes the cast throw ClassCastException.
		return type.cast(JsonTool.getBody(url));
	}

	/**
	 * 把轮播图数组 [{"pictureUrl","title","userId","masterId"}] 转成列表
	 */
	public static List<WebServiceItem> fromJson(String json) throws JSONException {
		List<WebServiceItem> list = new ArrayList<WebServiceItem>();
		JSONArray array = new JSONArray(json);
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);
			WebServiceItem item = new WebServiceItem();
			// optString gives an empty string for a missing key, so an incomplete entry still
			// produces an item instead of failing.
			item.setmPictureUrl(obj.optString("pictureUrl"));
			item.setmTitle(obj.optString("title"));
			item.setUserId(obj.optString("userId"));
			item.setMasterId(obj.optString("masterId"));
			list.add(item);
		}
		return list;
	}
}
