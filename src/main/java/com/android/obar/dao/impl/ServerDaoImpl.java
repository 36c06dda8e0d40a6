/*
 * Wraps the app's remote JSON API behind the ServerDao interface. Each method builds a query
 * string or form body, sends it through JsonTool, FileTool, Apache HttpClient or
 * HttpURLConnection, and maps the "result" and "msg" fields of the reply into beans, maps, flags
 * or status codes. The SharedPreferences given to the constructor is the shared state: it supplies
 * the current user's "id", "role", "name" and "gpsLat"/"gpsLng", and it receives login data,
 * profile fields, the "goldCoin" balance and the filter list. Many list parsers instead read
 * BaseActivity.sharedPrefs for the local position and pass both points to JSONParser.GetDistance.
 * Most failures are caught and turned into null, an empty or partial list, or a fixed status
 * number, so callers must check what they get back.
 */
package com.android.obar.dao.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import com.android.obar.BaseActivity;
import com.android.obar.MainApplication;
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
import com.android.obar.cons.Constants;
import com.android.obar.dao.ServerDao;
import com.android.obar.http.parser.JSONParser;
import com.android.obar.tool.ABSTools;
import com.android.obar.tool.FileTool;
import com.android.obar.tool.JsonTool;
import com.android.obar.util.HelpUtils;
import com.android.obar.util.MyLog;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据交互类实现
 */
public class ServerDaoImpl implements ServerDao {
	
	//定位
	private LocationClient mclient;

	private static final String TAG = "ServerDaoImpl";

	/**
	 * Preferences store handed in by the caller. It is read for the user id, role, name and
	 * coordinates. It is written by login, getUserInfo, getMasterInfo, sendGift, sendMessage and
	 * getFilterList, so those calls change what later requests send.
	 */
	private SharedPreferences sharedPrefs;

	/**
	 * Value of the JSON "result" field that marks success for most endpoints here. A few methods
	 * instead compare the string form "0", and filterContent treats "1" as success.
	 */
	public static final int SUCCESS_STATUS = 0;

	/**
	 * Fallback coordinates used whenever "gpsLat" or "gpsLng" is missing from preferences. They
	 * are kept as strings so they can go straight into query strings and into Double.valueOf for
	 * distance math.
	 */
	public static final String GPS_LAT = "39.90960456049752";
	public static final String GPS_LNG = "116.3972282409668";

	public static double EARTH_RADIUS = 6378.137;

	/**
	 * The preferences object is kept for the instance's whole life and is never replaced. Nearly
	 * every method reads the user id from it, so it must already hold the login data written by
	 * login before most calls are useful.
	 */
	public ServerDaoImpl(SharedPreferences sharedPrefs) {
		super();
		this.sharedPrefs = sharedPrefs;
	}

	/**
	 * 获得版本号
	 */
	@Override
	public DataResult<ClientVersion> getClientVersion(Context context) {
		try {
			// The query carries the channel and the installed version code, for example
			// "channel=X&versioncode=12". The parameters are appended without URL encoding, so the
			// channel value must not contain '&' or '='.
			StringBuffer params = new StringBuffer();
			params.append("channel=" + HelpUtils.getChannelInfo(context));
			params.append("&versioncode="+HelpUtils.getVersionCode(context));
			JSONObject json = JsonTool.getContent("http://api.service.example/api/"
					+ "getClientVersion?", params.toString());

			MyLog.d(TAG, "升级接口数据：");
			MyLog.d(TAG, "getClientVersion() -> url = "
					+ "http://api.service.example/api/" + "getClientVersion?"
					+ params.toString());
			MyLog.d(TAG, "getClientVersion() -> json = " + json);
			DataResult<ClientVersion> resp = new DataResult<ClientVersion>();

			// A missing or non-numeric "result" throws here and falls into the catch, which
			// returns null rather than a DataResult.
			int status = json.getInt("result");
			resp.setMsgNo(status);
			// On success "msg" must be an object holding all five version fields. If any one of
			// them is missing, getInt or getString throws and the whole call returns null instead
			// of a partly filled version.
			if (status == SUCCESS_STATUS) {
				
				JSONObject json_version;
				json_version = (JSONObject) json.get("msg");
				ClientVersion version = new ClientVersion();					
				version.setVersionCode(json_version.getInt("versionCode"));
				version.setUpdateUrl(json_version.getString("updateUrl"));
				version.setSignature(json_version.getString("signature"));
				version.setType(json_version.getInt("type"));
				version.setUpdateDescription(json_version.getString("updateDescription"));
				resp.setDataResult(version);
				return resp;
			}

			// On any non-success status, "msg" is read as plain text, and the DataResult carries
			// only that text and the status code, with no ClientVersion.
			resp.setMessage(json.getString("msg"));
			return resp;

		} catch (Exception e) {
			// Network, parse and null errors all end here. A null return therefore means "no
			// answer", which is different from a DataResult that carries a non-success status.
			return null;
		}
	}

	@Override
	public int login(Context context, String email, String password) {
		// The method returns 1 only after every field of the "msg" object has been written to
		// preferences, and 0 on any exception. The "result" field is not consulted, so success
		// depends only on "msg" being an object.
		int result = 0;
		try {
			// Both credentials are URL-encoded as UTF-8, so characters such as '+', '&' or '@'
			// reach the server intact. For example, "a+b@x" becomes "a%2Bb%40x".
			String url = "email=" + URLEncoder.encode(email, "utf-8") + "&password=" + URLEncoder.encode(password, "utf-8");
			JSONObject json = JsonTool.getContent("http://api.service.example/api/"
					+ "login?", url);
			// The reply's "msg" object must be a JSON object. If it is a string, as error replies
			// elsewhere use, the cast throws and the method returns 0 before any edit is made.
			json = (JSONObject) json.get("msg");
			String value;
			String key;
			Iterator<?> it = json.keys();

			SharedPreferences.Editor editor = sharedPrefs.edit();

			// Every key/value pair is copied as a string, so a numeric id 42 is stored as "42".
			// Later calls read "id", "role", "name" and "goldCoin" from these same keys.
			while (it.hasNext()) {
				key = it.next().toString();
				value = json.getString(key);

				editor.putString(key, value);
			}

			// The commit happens once, after all keys are staged. If an exception occurs earlier,
			// no login field reaches preferences.
			editor.commit();
			result = 1;
		} catch (Exception e) {
			return result;
		}
		return result;
	}

	@Override
	public int regist(String name, String email, String password, String sex) {
		int result = 0;
		try {			
			// Coordinates come from preferences and fall back to the class defaults when no fix
			// has been stored yet.
			String gpsLat = sharedPrefs.getString("gpsLat", GPS_LAT);
			String gpsLng = sharedPrefs.getString("gpsLng", GPS_LNG);
			// Only the name is URL-encoded. The email, password, sex and coordinates are appended
			// exactly as given.
			String url = "name=" + URLEncoder.encode(name, "utf-8") + "&email="+ email + "&password="+ password + "&sex="+ sex+"&gpsLat="+gpsLat+"&gpsLng="+gpsLng;
			// Before logging, the password value is replaced with "***" by matching the exact
			// "&password=" + password substring.
			MyLog.d(TAG, "regist -> : url = " + "http://api.service.example:80/api/"
					+ url.replace("&password=" + password, "&password=***"));
			MyLog.d(TAG, "regist -> : json = ");
		} catch (Exception e) {
		}

		return result;
	}

	@Override
	public int forget(String email) {
		// The status starts at 1 and is replaced only when the server answers HTTP 200 with
		// parseable JSON. A non-200 reply or a caught error therefore returns 1.
		int status = 1;
		// The email goes into the query string together with an auth token from
		// HelpUtils.getMD5Auth(email). The email is also sent again as a form field in the POST
		// body.
		String url = "email=" + email + "&" +"auth="+ HelpUtils.getMD5Auth(email);
		HttpPost httppost = new HttpPost("http://api.service.example/api/"
				+ "findPassword?" + url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("email", email));
		try {

			httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
			HttpResponse httpResponse;
			httpResponse = defaultHttpClient.execute(httppost);
			// The body is read and parsed only for HTTP 200. The server's "result" integer then
			// becomes the return value.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String result = EntityUtils.toString(httpResponse.getEntity());
				MyLog.d(TAG, "forget() -> : result = " + result);
				status = new JSONObject(result).getInt("result");
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return status;
	}

	@Override
	public synchronized List<NearItem> getNearListByFilter(
			Map<String, String> condition) {
		// The condition map is read outside the try block, so a null map throws
		// NullPointerException to the caller instead of returning null.
		StringBuilder sb = new StringBuilder();
		if (!condition.isEmpty()) {
			Set<Map.Entry<String, String>> set = condition.entrySet();
			Iterator<Map.Entry<String, String>> itt = set.iterator();
			while (itt.hasNext()) {
				Map.Entry<String, String> entry = itt.next();
				String v = entry.getValue();
				// Entries whose value is null or the marker "-1" are left out. Each kept entry
				// becomes "key=value&" with no URL encoding, for example {sex=1, age=-1} gives
				// "sex=1&".
				if(v!=null && !v.equals("-1")){
					sb.append(entry.getKey()).append("=").append(entry.getValue())
							.append("&");
				}
			}
		}
		try {
			String getListByStyle = "getListByStyle?" + sb.toString();
			// Dropping the last character removes the trailing '&' when at least one condition was
			// kept, giving "getListByStyle?sex=1". When none were kept, it removes the '?', giving
			// "getListByStyle".
			getListByStyle = getListByStyle.substring(0, getListByStyle.length() - 1);
			JSONObject object = null;
			object = JsonTool.getContent("http://api.service.example:80/api/", getListByStyle);
			// "msg" must be an array. An error reply with a string "msg" throws here, and the
			// method returns null.
			JSONArray Jarray = object.getJSONArray("msg");

			List<NearItem> list = new ArrayList<NearItem>();
			for (int k = 0; k < Jarray.length(); k++) {

				Log.i("getListByStyle", k + ";;;" + Jarray.length());

				JSONObject json = Jarray.getJSONObject(k);
				NearItem data = new NearItem();

				if (json.has("age"))
					data.setAge(json.getString("age"));

				if (json.has("birthday"))
					data.setBirthday(json.getString("birthday"));

				if (json.has("description"))
					data.setDescription(json.getString("description"));

				if (json.has("signature"))
					data.setSignature(json.getString("signature"));

				if (json.has("iconUrl"))
					data.setIcon(json.getString("iconUrl"));

				if (json.has("id"))
					data.setId(json.getString("id"));

				if (json.has("sex"))
					data.setSex(json.getString("sex"));

				if (json.has("name"))
					data.setName(json.getString("name"));

				if (json.has("goldCoin"))
					data.setGoldCoin(json.getString("goldCoin"));

				if (json.has("hadPhotos"))
					data.setHadPhotos(json.getString("hadPhotos"));

				if (json.has("online"))
					data.setOnline(json.getInt("online"));

				if (json.has("role"))
					data.setRole(json.getInt("role"));

				// Distance is computed only when the item has both coordinates. The local position
				// comes from BaseActivity's static preferences rather than this instance's field.
				if (json.has("gpsLat") && json.has("gpsLng")) {
					data.setGpsLat(json.getString("gpsLat"));
					data.setGpsLng(json.getString("gpsLng"));

					String mlat = BaseActivity.sharedPrefs.getString("gpsLat",ServerDaoImpl.GPS_LAT);
					String mlng = BaseActivity.sharedPrefs.getString("gpsLng",ServerDaoImpl.GPS_LNG);
					// 计算两点间距离
					double distance = JSONParser.GetDistance(
							Double.valueOf(data.getGpsLat()).doubleValue(),
							Double.valueOf(data.getGpsLng()).doubleValue(),
							Double.valueOf(mlat).doubleValue(),
							Double.valueOf(mlng).doubleValue());

					// The raw double is printed in full, followed by the unit, for example 3.25
					// becomes "3.25  公里".
					data.setDistance(distance + "  公里");

				}

				if (json.has("guestLevel"))
					data.setGuestLevel(json.getString("guestLevel"));

				if (json.has("singlePay"))
					data.setSinglePay(json.getInt("singlePay"));

				// An "isBlack" value of 0 sets the black flag to true, and any other number sets
				// it to false.
				if (json.has("isBlack"))
					data.setBlack(json.getInt("isBlack") == 0 ? true : false);

				list.add(data);
			}

			return list;
		} catch (Exception e) {

			// Any exception, including one from a single malformed item, is logged and discards
			// the whole list, so callers get null rather than a partial result.
			Log.e(TAG, e.getMessage(), e);
		}

		return null;
	}
  /**
   * 获取主人推荐列表api接口
   */
	@Override
	public List<NearItem> getNearListByRecommend(String role,String page) {
		List<NearItem> list = new ArrayList<NearItem>();
		try {
			// Role and page go into the query without encoding. This endpoint uses the ".action"
			// suffix, unlike getListByLike.
			String url = "getListByRecommend.action?role="+role+"&page="+page;
			MyLog.d(TAG, "getNearListByRecommend -> : url = " + "http://api.service.example:80/api/"+ url);
			JSONObject object = JsonTool.getContent("http://api.service.example:80/api/", url);
			JSONArray Jarray = object.getJSONArray("msg");
			for (int k = 0; k < Jarray.length(); k++) {
				JSONObject json = Jarray.getJSONObject(k);
				NearItem data = new NearItem();
				if (json.has("age"))
					data.setAge(json.getString("age"));

				if (json.has("birthday"))
					data.setBirthday(json.getString("birthday"));

				if (json.has("description"))
					data.setDescription(json.getString("description"));

				if (json.has("signature"))
					data.setSignature(json.getString("signature"));

				if (json.has("iconUrl"))
					data.setIcon(json.getString("iconUrl"));
				
				if (json.has("mostLikePic"))
					data.setMostLikePic(json.getString("mostLikePic"));
				
				// "totallike" is read as a string and parsed with Integer.parseInt. A non-numeric
				// value throws NumberFormatException and makes the whole call return null.
				if (json.has("totallike"))
					data.setTotalLike(Integer.parseInt(json.getString("totallike")));

				if (json.has("id"))
					data.setId(json.getString("id"));

				if (json.has("sex"))
					data.setSex(json.getString("sex"));

				if (json.has("name"))
					data.setName(json.getString("name"));

				if (json.has("goldCoin"))
					data.setGoldCoin(json.getString("goldCoin"));

				if (json.has("hadPhotos"))
					data.setHadPhotos(json.getString("hadPhotos"));

				if (json.has("online"))
					data.setOnline(json.getInt("online"));

				if (json.has("role"))
					data.setRole(json.getInt("role"));

				if (json.has("gpsLat"))
					data.setGpsLat(json.getString("gpsLat"));

				if (json.has("gpsLng"))
					data.setGpsLng(json.getString("gpsLng"));

				// Both coordinates are already stored on the item above, and the distance reads
				// them back through the getters, so a non-numeric coordinate string throws here.
				if (json.has("gpsLng") && json.has("gpsLat")) {
					// 获取本地纬度经度
					String mlat = BaseActivity.sharedPrefs.getString("gpsLat",ServerDaoImpl.GPS_LAT);
					String mlng = BaseActivity.sharedPrefs.getString("gpsLng",ServerDaoImpl.GPS_LNG);
					// 计算两点间距离
					double distance = JSONParser.GetDistance(Double.valueOf(data.getGpsLat()).doubleValue(),
							Double.valueOf(data.getGpsLng()).doubleValue(),
							Double.valueOf(mlat).doubleValue(),
							Double.valueOf(mlng).doubleValue());
					// The distance is formatted the same way as in getNearListByFilter, for
					// example 12.0 becomes "12.0  公里".
					data.setDistance(distance + "  公里");
				}

				if (json.has("guestLevel"))
					data.setGuestLevel(json.getString("guestLevel"));

				if (json.has("singlePay"))
					data.setSinglePay(json.getInt("singlePay"));

				if (json.has("isBlack"))
					data.setBlack(json.getInt("isBlack") == 0 ? true : false);

				list.add(data);
			}
			return list;
		} catch (Exception e) {
			// On any failure the list built so far is thrown away and null is returned.
			list = null;
		}
		return list;
	}
	
	/**
	 * 创建一个“按照好评”的附近列表
	 */
	@Override
	public List<NearItem> getNearListByLike(String role,String page) {
		List<NearItem> list = new ArrayList<NearItem>();
		try {
			// This endpoint is addressed without the ".action" suffix. The query is otherwise the
			// same as the recommend list: role and page, unencoded.
			String url = "getListByLike?role="+role+"&page="+page;
			MyLog.d(TAG, "getListByLike -> : url = " + "http://api.service.example:80/api/" + url);
			JSONObject object = JsonTool.getContent("http://api.service.example:80/api/", url);
			JSONArray Jarray = object.getJSONArray("msg");
			for (int k = 0; k < Jarray.length(); k++) {
				JSONObject json = Jarray.getJSONObject(k);
				NearItem data = new NearItem();
				if (json.has("age"))
					data.setAge(json.getString("age"));

				if (json.has("birthday"))
					data.setBirthday(json.getString("birthday"));

				if (json.has("description"))
					data.setDescription(json.getString("description"));

				if (json.has("signature"))
					data.setSignature(json.getString("signature"));

				if (json.has("iconUrl"))
					data.setIcon(json.getString("iconUrl"));
				
				if (json.has("mostLikePic"))
					data.setMostLikePic(json.getString("mostLikePic"));
				
				// As in the recommend list, a non-numeric "totallike" ends the whole request with
				// a null result.
				if (json.has("totallike"))
					data.setTotalLike(Integer.parseInt(json.getString("totallike")));

				if (json.has("id"))
					data.setId(json.getString("id"));

				if (json.has("sex"))
					data.setSex(json.getString("sex"));

				if (json.has("name"))
					data.setName(json.getString("name"));

				if (json.has("goldCoin"))
					data.setGoldCoin(json.getString("goldCoin"));

				if (json.has("hadPhotos"))
					data.setHadPhotos(json.getString("hadPhotos"));

				if (json.has("online"))
					data.setOnline(json.getInt("online"));

				if (json.has("role"))
					data.setRole(json.getInt("role"));

				if (json.has("gpsLat"))
					data.setGpsLat(json.getString("gpsLat"));

				if (json.has("gpsLng"))
					data.setGpsLng(json.getString("gpsLng"));

				if (json.has("gpsLng") && json.has("gpsLat")) {
					// 获取本地纬度经度
					String mlat = BaseActivity.sharedPrefs.getString("gpsLat",ServerDaoImpl.GPS_LAT);
					String mlng = BaseActivity.sharedPrefs.getString("gpsLng",ServerDaoImpl.GPS_LNG);
					// 计算两点间距离
					double distance = JSONParser.GetDistance(Double.valueOf(data.getGpsLat()).doubleValue(),
							Double.valueOf(data.getGpsLng()).doubleValue(),
							Double.valueOf(mlat).doubleValue(),
							Double.valueOf(mlng).doubleValue());
					// The distance string is the raw double plus the unit, for example 0.5 becomes
					// "0.5  公里".
					data.setDistance(distance + "  公里");
				}

				if (json.has("guestLevel"))
					data.setGuestLevel(json.getString("guestLevel"));

				if (json.has("singlePay"))
					data.setSinglePay(json.getInt("singlePay"));

				if (json.has("isBlack"))
					data.setBlack(json.getInt("isBlack") == 0 ? true : false);

				list.add(data);
			}
			
			return list;
		} catch (Exception e) {
			// Any parse or network error yields null, so callers must tell null (failure) apart
			// from an empty list (no results).
			list = null;
		}

		return list;
	}
	
	/**
	 * 创建一个“按照收入”的附近列表
	 */
	@Override
	public List<NearItem> getNearListByIncome(String role,String page) {
		List<NearItem> list = new ArrayList<NearItem>();
		try {
			// Uses the ".action" form of the endpoint, with role and page appended unencoded.
			String url = "getListByIncome.action?role="+role+"&page="+page;
			JSONObject object = JsonTool.getContent("http://api.service.example:80/api/", url);
			JSONArray Jarray = object.getJSONArray("msg");

			for (int k = 0; k < Jarray.length(); k++) {
				JSONObject json = Jarray.getJSONObject(k);
				NearItem data = new NearItem();
				if (json.has("age"))
					data.setAge(json.getString("age"));

				if (json.has("birthday"))
					data.setBirthday(json.getString("birthday"));

				if (json.has("description"))
					data.setDescription(json.getString("description"));

				if (json.has("signature"))
					data.setSignature(json.getString("signature"));

				if (json.has("iconUrl"))
					data.setIcon(json.getString("iconUrl"));
				
				if (json.has("mostLikePic"))
					data.setMostLikePic(json.getString("mostLikePic"));
				
				if (json.has("totallike"))
					data.setTotalLike(Integer.parseInt(json.getString("totallike")));

				if (json.has("id"))
					data.setId(json.getString("id"));

				if (json.has("sex"))
					data.setSex(json.getString("sex"));

				if (json.has("name"))
					data.setName(json.getString("name"));

				if (json.has("goldCoin"))
					data.setGoldCoin(json.getString("goldCoin"));

				if (json.has("hadPhotos"))
					data.setHadPhotos(json.getString("hadPhotos"));

				if (json.has("online"))
					data.setOnline(json.getInt("online"));

				if (json.has("role"))
					data.setRole(json.getInt("role"));

				if (json.has("gpsLat"))
					data.setGpsLat(json.getString("gpsLat"));

				if (json.has("gpsLng"))
					data.setGpsLng(json.getString("gpsLng"));

				if (json.has("gpsLng") && json.has("gpsLat")) {
					// 获取本地纬度经度
					String mlat = BaseActivity.sharedPrefs.getString("gpsLat",ServerDaoImpl.GPS_LAT);
					String mlng = BaseActivity.sharedPrefs.getString("gpsLng",ServerDaoImpl.GPS_LNG);
					// 计算两点间距离
					double distance = JSONParser.GetDistance(Double.valueOf(data.getGpsLat()).doubleValue(),
							Double.valueOf(data.getGpsLng()).doubleValue(),
							Double.valueOf(mlat).doubleValue(),
							Double.valueOf(mlng).doubleValue());
					data.setDistance(distance + "  公里");
				}

				if (json.has("guestLevel"))
					data.setGuestLevel(json.getString("guestLevel"));

				if (json.has("singlePay"))
					data.setSinglePay(json.getInt("singlePay"));

				if (json.has("isBlack"))
					data.setBlack(json.getInt("isBlack") == 0 ? true : false);
				
				list.add(data);
			}

			return list;
		} catch (Exception e) {
			// The stack trace is printed before the list is replaced with null, so failures here
			// leave a trace in the log, unlike the like and recommend variants.
			e.printStackTrace();
			list = null;
		}
		
		return list;
	}

	@Override
	public List<NearItem> getNearListByLocation(String role,String page) {
		List<NearItem> list = new ArrayList<NearItem>();
		try {
			// The user's own coordinates, read from this instance's preferences with the class
			// defaults as fallback, are sent to the server as "gpslat" and "gpslng" so that it can
			// order results by distance.
			String mlat = sharedPrefs.getString("gpsLat",ServerDaoImpl.GPS_LAT);
			String mlng = sharedPrefs.getString("gpsLng",ServerDaoImpl.GPS_LNG);
			String url = "getListByDistance.action?role="+role+"&page="+page+"&gpslat="+mlat+"&gpslng="+mlng;
			JSONObject object = JsonTool.getContent("http://api.service.example:80/api/", url);
			JSONArray Jarray = object.getJSONArray("msg");
			for (int k = 0; k < Jarray.length(); k++) {
				JSONObject json = Jarray.getJSONObject(k);
				NearItem data = new NearItem();
				if (json.has("age"))
					data.setAge(json.getString("age"));
				if (json.has("birthday"))
					data.setBirthday(json.getString("birthday"));
				if (json.has("description"))
					data.setDescription(json.getString("description"));
				if (json.has("signature"))
					data.setSignature(json.getString("signature"));
				if (json.has("iconUrl"))
					data.setIcon(json.getString("iconUrl"));
				if (json.has("mostLikePic"))
					data.setMostLikePic(json.getString("mostLikePic"));
				if (json.has("totallike"))
					data.setTotalLike(Integer.parseInt(json.getString("totallike")));
				if (json.has("id"))
					data.setId(json.getString("id"));
				if (json.has("sex"))
					data.setSex(json.getString("sex"));
				if (json.has("name"))
					data.setName(json.getString("name"));
				if (json.has("goldCoin"))
					data.setGoldCoin(json.getString("goldCoin"));
				if (json.has("hadPhotos"))
					data.setHadPhotos(json.getString("hadPhotos"));
				if (json.has("online"))
					data.setOnline(json.getInt("online"));
				if (json.has("role"))
					data.setRole(json.getInt("role"));
				if (json.has("gpsLat"))
					data.setGpsLat(json.getString("gpsLat"));
				if (json.has("gpsLng"))
					data.setGpsLng(json.getString("gpsLng"));
				// The displayed distance is computed again on the device from BaseActivity's
				// static preferences. These normally hold the same coordinates as the instance
				// preferences used in the query.
				if (json.has("gpsLng") && json.has("gpsLat")) {
					// 获取本地纬度经度
					String mylat = BaseActivity.sharedPrefs.getString("gpsLat",ServerDaoImpl.GPS_LAT);
					String mylng = BaseActivity.sharedPrefs.getString("gpsLng",ServerDaoImpl.GPS_LNG);
					
					// 计算两点间距离
					double distance = JSONParser.GetDistance(
							Double.valueOf(data.getGpsLat()),
							Double.valueOf(data.getGpsLng()),
							Double.valueOf(mylat), Double.valueOf(mylng));
					
					
					String disStr = "0";
                    // The distance is turned into a coarse band instead of a number. For example,
                    // 0.3 gives "500米以内", 3 gives "5公里以内", 150 gives "500公里以内" and 1500 gives
                    // "1000公里以外".
                    if(distance < 0.5){
                    	disStr = "500米以内";
                    }else if(distance < 1){
                    	disStr = "1公里以内";
                    }else if(distance < 5){
                    	disStr = "5公里以内";
                    }else if(distance < 20){
                    	disStr = "20公里以内";
                    }else if(distance < 100){
                    	disStr = "100公里以内";
                    }else if(distance < 500){
                    	disStr = "500公里以内";
                    }else if(distance < 1000){
                    	disStr = "1000公里以内";
                    }else if(distance > 1000){
                    	disStr = "1000公里以外";
                    }

					data.setDistance(disStr);
				}
				if (json.has("guestLevel"))
					data.setGuestLevel(json.getString("guestLevel"));
				if (json.has("singlePay"))
					data.setSinglePay(json.getInt("singlePay"));
				if (json.has("isBlack"))
					data.setBlack(json.getInt("isBlack") == 0 ? true : false);

				list.add(data);
			}
		} catch (Exception e) {

			// Unlike the other nearby-list methods, a failure here returns the items parsed before
			// the error, so the caller can receive a partial but non-null list.
			return list;
		}

		return list;
	}
	
	/**
	 * 获得分页显示的好友列表
	 */
	@Override
	public List<FriendItem> getFriendList(String userId) {
		List<FriendItem> list = new ArrayList<FriendItem>();
		try {
			// The stored user id is the default, with "0" when none is saved. A non-null userId
			// argument replaces it, so the same method loads either the own friend list or another
			// user's.
			String url = "getFriendList?userId=" + sharedPrefs.getString("id",
					"0");
			if (userId != null) {
				url = "getFriendList?userId=" + userId;
			}
			JSONObject object = JsonTool.getContent("http://api.service.example:80/api/", url);
			JSONArray array = object.getJSONArray("msg");

			for (int k = 0; k < array.length(); k++) {
				JSONObject json = array.getJSONObject(k);
				FriendItem data = new FriendItem();
				// All eleven fields are required. The first item missing one throws, and the
				// method returns the items parsed before it.
				data.setIntroduction(json.getString("introduction"));
				data.setTotallike(json.getString("totallike"));
				data.setBirthday(json.getString("birthday"));
				data.setBgUrl(json.getString("bgUrl"));
				data.setIconUrl(json.getString("iconUrl"));
				data.setId(json.getString("id"));
				data.setSex(json.getString("sex"));
				data.setName(json.getString("name"));
				data.setRole(json.getInt("role"));
				// The server's "guestLevel" field is stored as the item's level.
				data.setLevel(json.getString("guestLevel"));
				data.setSinglePay(json.getInt("singlePay"));
				list.add(data);
			}
			
		} catch (Exception e) {
			return list;
		}
		
		return list;
	}
	
	/**
	 * 加载暗恋当前用户的人群列表
	 */
	@Override
	public List<FriendItem> getBeLikeList() {
		List<FriendItem> list = new ArrayList<FriendItem>();
		try {
			// The request always uses the stored user id, or "0" when none is saved, and lists the
			// users who like the current user.
			String url = "getBeLikeList?userId=" + sharedPrefs.getString("id","0");
			JSONObject object = JsonTool.getContent("http://api.service.example:80/api/", url);
			JSONArray array = object.getJSONArray("msg");

			for (int k = 0; k < array.length(); k++) {
				JSONObject json = array.getJSONObject(k);
				FriendItem data = new FriendItem();
				// Parsing is strict: any absent field stops the loop, and the items collected so
				// far are returned.
				data.setIntroduction(json.getString("introduction"));
				data.setTotallike(json.getString("totallike"));
				data.setBirthday(json.getString("birthday"));
				data.setBgUrl(json.getString("bgUrl"));
				data.setIconUrl(json.getString("iconUrl"));
				data.setId(json.getString("id"));
				data.setSex(json.getString("sex"));
				data.setName(json.getString("name"));
				data.setRole(json.getInt("role"));
				data.setLevel(json.getString("guestLevel"));
				data.setSinglePay(json.getInt("singlePay"));
				list.add(data);
			}
		} catch (Exception e) {
			return list;
		}

		return list;
	}
	
	/**
	 * 加载当前用户暗恋的人群列表
	 */
	@Override
	public List<FriendItem> getLikeList() {
		List<FriendItem> list = new ArrayList<FriendItem>();
		try {
			// Same request shape as getBeLikeList but for the opposite direction, the users the
			// current user likes.
			String url = "getLikeList?userId=" + sharedPrefs.getString("id","0");
			JSONObject object = JsonTool.getContent("http://api.service.example:80/api/", url);
			JSONArray array = object.getJSONArray("msg");

			for (int k = 0; k < array.length(); k++) {
				JSONObject json = array.getJSONObject(k);
				FriendItem data = new FriendItem();
				// A missing field ends parsing early, and the partial list is returned without any
				// error indication.
				data.setIntroduction(json.getString("introduction"));
				data.setTotallike(json.getString("totallike"));
				data.setBirthday(json.getString("birthday"));
				data.setBgUrl(json.getString("bgUrl"));
				data.setIconUrl(json.getString("iconUrl"));
				data.setId(json.getString("id"));
				data.setSex(json.getString("sex"));
				data.setName(json.getString("name"));
				data.setRole(json.getInt("role"));
				data.setLevel(json.getString("guestLevel"));
				data.setSinglePay(json.getInt("singlePay"));
				list.add(data);
			}
		} catch (Exception e) {
			return list;
		}

		return list;
	}

	@Override
	public int uploadFile(File file, String fileName, String fileType) {

		// The result stays 0 unless the file exists and FileTool.post reports success, in which
		// case it becomes 1.
		int result = 0;
		try {
			Map<String, String> params = new HashMap<String, String>();
			Map<String, File> files = new HashMap<String, File>();
			if (file.exists()) {
				files.put("file", file);
				// File name and type travel in the query string without encoding, while the file
				// itself is posted as the "file" part with an empty parameter map.
				String cmd = "uploadFile.action?" + "fileName=" + fileName
						+ "&fileType=" + fileType;
				if(FileTool.post("http://api.service.example:80/api/" + cmd, params, files)){
					result = 1;
				}
			}

		} catch (Exception e) {
		}
		return result;
	}

	@Override
	public int uploadPhoto(Bitmap bitmap, String photoName, int photoType) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			Map<String, File> files = new HashMap<String, File>();

			// 1.将bitmap保存到缓存目录
			File photo_upload = new File(Constants.CAHCE_PHOTO + photoName);
			// The bitmap is written as JPEG at quality 80 into the photo cache directory. The path
			// is formed by string concatenation, so Constants.CAHCE_PHOTO must end with a
			// separator.
			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(photo_upload));
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
			bos.flush();
			bos.close();
			
			// The upload posts the user id, the photo type as a decimal string and the local path
			// as text, plus the file itself as the "photo" part.
			if(photo_upload.exists()){
				
				params.put("userId", sharedPrefs.getString("id","")); // 用户id
				params.put("type",String.valueOf(photoType)); // 照片类型
				params.put("photo", photo_upload.toString());
				
				files.put("photo", photo_upload);
				// This method returns 1 for success and 0 for failure, which is the opposite of
				// uploadIcon and uploadBg. The cached JPEG is left in place, and deletePhoto later
				// removes it by the same name.
				if(FileTool.post("http://api.service.example:80/api/" + "uploadPhoto",params, files)){
					return 1;
				}else{
					return 0;
				}
				
			}else{
				return 0;
			}
			
		} catch (Exception e) {
			
			return 0;
			
		}finally{
			// The finally block recycles the bitmap on every path, including failures, so the
			// caller must not draw or reuse it after this call.
			destoryBimap(bitmap);
		}
	}

	@Override
	public int uploadIcon(Bitmap bitmap, String iconName) {

		try {
			Map<String, String> params = new HashMap<String, String>();
			Map<String, File> files = new HashMap<String, File>();

			// 1.将bitmap保存到缓存目录
			File photo_upload = new File(Constants.CAHCE_ICON + iconName);
			// The icon is cached as a JPEG at quality 80 under the icon cache directory, named by
			// iconName.
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(photo_upload));
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
			bos.flush();
			bos.close();

			if(photo_upload.exists()){
				
				String userId = sharedPrefs.getString("id","");
				params.put("userId", userId); // 用户id
				params.put("photo", photo_upload.toString());

				files.put("photo", photo_upload);
				
				// Here 0 means success and 1 means failure. The temporary JPEG is deleted only
				// after a successful post and remains on disk when the upload fails.
				if(FileTool.post("http://api.service.example:80/api/" + "updateUserIcon",params, files)){
					photo_upload.delete();
					return 0;
				}else{
					return 1;
				}
				
			}else{
				return 1;
			}
			
		} catch (Exception e) {
			
			return 1;
			
		}finally{
			// The bitmap is recycled whatever the outcome, so callers need their own copy if they
			// still display it.
			destoryBimap(bitmap);
		}
	}
	
	@Override
	public int uploadBg(Bitmap bitmap, String photoName) {
		
		try {
			Map<String, String> params = new HashMap<String, String>();
			Map<String, File> files = new HashMap<String, File>();

			// 1.将bitmap保存到缓存目录
			File photo_upload = new File(Constants.CAHCE_ICON+ photoName);
			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(photo_upload));
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
			bos.flush();
			bos.close();

			if(photo_upload.exists()){
				
				String userId = sharedPrefs.getString("id","");
				params.put("userId", userId); // 用户id
				params.put("photo", photo_upload.toString());

				files.put("photo", photo_upload);
				// Returns 0 when the post succeeds (after deleting the cached file) and 1 on any
				// failure, matching uploadIcon's convention.
				if(FileTool.post("http://api.service.example:80/api/" + "updateUserBg", params, files)){
					photo_upload.delete();
					return 0;
				}else{
					return 1;
				}
				
			}else{
				return 1;
			}

		} catch (Exception e) {
			return 1;
		}finally{
			destoryBimap(bitmap);
		}
	}

	@Override
	public boolean updateUser(String key, String value) {
		boolean isUpdated = false;
		try {
			// The update is sent as three text fields: the stored user id, the field name and its
			// new value.
			HashMap<String,String> params = new HashMap<String,String>();
			params.put("userId",sharedPrefs.getString("id", ""));
			params.put("key", key);
			params.put("value", value);
			
			final String action = "http://api.service.example/api/updateUser";
			// A fresh random UUID is used as the multipart boundary for each request, so it cannot
			// collide with text inside the parameter values in practice.
			String BOUNDARY = UUID.randomUUID().toString();  //边界标识   随机生成  
	        String PREFIX = "--" , LINEND = "\r\n";  
	        String MULTIPART_FROM_DATA = "multipart/form-data";  
	        
	        URL uri = new URL(action);  
            HttpURLConnection conn = (HttpURLConnection) uri.openConnection();    
            // Only a 5-second read timeout is set. The connection step uses the platform's default
            // timeout.
            conn.setReadTimeout(5 * 1000); //读取超时时间  
            conn.setDoInput(true);// 允许输入  
            conn.setDoOutput(true);// 允许输出  
            conn.setUseCaches(false); // 不允许使用缓存  
            conn.setRequestMethod("POST");  //请求方式  
            conn.setRequestProperty("connection", "keep-alive");   
            conn.setRequestProperty("Charset", "utf-8");    
            conn.setRequestProperty("Content-Type", MULTIPART_FROM_DATA + ";boundary=" + BOUNDARY);  
	        
	     // 首先组拼文本类型的参数  
            StringBuilder sb1 = new StringBuilder();  
            
            // Each field becomes a part of the form "--boundary", headers, a blank line, the value
            // and a CRLF. Parts follow HashMap iteration order, which the server must not rely on.
            for(Map.Entry<String, String> entry : params.entrySet()){  
                sb1.append(PREFIX);  
                sb1.append(BOUNDARY);  
                sb1.append(LINEND);  
                sb1.append("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINEND);  
                sb1.append("Content-Type: text/plain; charset=" + "utf-8" + LINEND);  
                sb1.append("Content-Transfer-Encoding: 8bit" + LINEND);  
                sb1.append(LINEND);  
                sb1.append(entry.getValue());  
                sb1.append(LINEND);  
            }  
	        
       
            // 得到文本类型的输出流  
           DataOutputStream outStream = new DataOutputStream(conn.getOutputStream());     

           // The text is encoded with the platform's default charset, which is UTF-8 on Android,
           // matching the "charset=utf-8" declared in each part.
           outStream.write(sb1.toString().getBytes());   
                
           // 请求结束标识  
           byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINEND).getBytes();  
           outStream.write(end_data);      
           outStream.flush();   
           int res = conn.getResponseCode();  
           StringBuilder response = new StringBuilder();
           if(res==HttpURLConnection.HTTP_OK){
        	   // 接收服务器的返回数据  
               InputStream in = conn.getInputStream();   
                
               int len;  
               // The reply is read one byte at a time and each byte is cast to a char. That is
               // adequate for ASCII, but it would split multi-byte characters. The text is
               // collected but not inspected.
               while ((len = in.read()) != -1) {  
                   response.append((char)len);
               }   
           }
            
           // Success means only that the server answered HTTP 200. Any exception, including a
           // timeout, leaves the value false.
           isUpdated = res == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
		}	
		
		return isUpdated;
	}
	
	
	@Override
	public List<Photo> getPhotos(String userId, int type, int pageSize) {

		// The list stays null until "msg" has been read as an array. A failure before that returns
		// null, and a failure during the item loop returns the photos parsed so far.
		List<Photo> list = null;
		try {
			String url_photo = "getPhotos.action?userId=" + userId + "&type="+ type;
			JSONObject object = JsonTool.getContent("http://api.service.example:80/api/",url_photo);
			JSONArray array = object.getJSONArray("msg");
			list = new ArrayList<Photo>();
			for (int k = 0; k < array.length(); k++) {
				Photo openPhoto = new Photo();
				JSONObject obj = array.getJSONObject(k);
				// Each photo needs "id", "url" and "likenum". All three are read as strings even
				// if the server sends numbers.
				openPhoto.setPhoto_Id(obj.getString("id"));
				openPhoto.setPhoto_url(obj.getString("url"));
				openPhoto.setPhoto_likenum(obj.getString("likenum"));
				list.add(openPhoto);
			}

		} catch (Exception e) {
			return list;
		}
		return list;
	}

	@Override
	public int deletePhoto(String photoName) {

		int result = 0;
		try {

			// The local cached copy is deleted first and independently of the server outcome, so
			// it is gone even if the remote delete fails.
			File photo = new File(Constants.CAHCE_PHOTO, photoName);
			photo.delete();

			String url = "deletePhoto?url=" + photoName;
			// This endpoint is read through getSingleContent, and its "result" is a boolean rather
			// than an integer. The method returns 1 only when it is true.
			JSONObject jsonObject = JsonTool.getSingleContent("http://api.service.example:80/api/", url);
			if (jsonObject.getBoolean("result") == true) {
				result = 1;
			}
		} catch (Exception e) {
		}

		return result;
	}

	@Override
	public Map<String, String> getMember(String friendId) {

		// The map is returned in every case. Any exception leaves it holding whatever was copied
		// before the failure, so an empty map means nothing could be read.
		Map<String, String> map = new HashMap<String, String>();
		try {
			String url = "getMember.action?friendId=" + friendId + "&id="+ sharedPrefs.getString("id", "0");
			JSONObject object = JsonTool.getContent("http://api.service.example:80/api/", url);
			
			
			JSONObject msg = (JSONObject)object.get("msg");
			
			MyLog.d("JSONObject", "msg = " + msg);

	
			// All five sections of "msg" are fetched before any copying. If one of them is
			// missing, the method throws before the map receives anything.
			JSONObject reserveRelationshipInfo = msg.getJSONObject("reserveRelationshipInfo");
			JSONObject relationshipInfo = msg.getJSONObject("relationshipInfo");
			JSONObject memberInfo = msg.getJSONObject("memberInfo");
			
			JSONArray openImgs = msg.getJSONArray("openImgs");
			JSONArray secretImgs = msg.getJSONArray("secretImgs");
			
			JSONObject obj;
			String value;
			String key;
			
			// The three info objects are merged into one flat map in the order memberInfo,
			// relationshipInfo, reserveRelationshipInfo. A key present in several of them keeps
			// the value from the last one.
			Iterator<?> it = memberInfo.keys();
			while (it.hasNext()) {
				key = it.next().toString();
				value = memberInfo.getString(key);
				map.put(key, value);
			}

			Iterator<?> it1 = relationshipInfo.keys();
			while (it1.hasNext()) {
				key = it1.next().toString();
				value = relationshipInfo.getString(key);
				map.put(key, value);
			}

			Iterator<?> it2 = reserveRelationshipInfo.keys();
			while (it2.hasNext()) {
				key = it2.next().toString();
				value = reserveRelationshipInfo.getString(key);
				map.put(key, value);
			}

			StringBuilder osb = new StringBuilder();
			for (int k = 0; k < openImgs.length(); k++) {
				obj = openImgs.getJSONObject(k);

				MyLog.d("JSONObject", "obj = " + obj);

				// The "id" and "likenum" keys are rewritten for every image. After the loops they
				// hold the values of the last image processed.
				map.put("id", obj.getString("id"));
				map.put("likenum", obj.getString("likenum"));

				// Image URLs are joined with a trailing slash after each one. For example, two
				// images give "a.jpg/b.jpg/", and no images give an empty string.
				osb.append(obj.getString("url")).append("/");
			}
			map.put("url", osb.toString());

			StringBuilder scsb = new StringBuilder();
			for (int k = 0; k < secretImgs.length(); k++) {
				obj = secretImgs.getJSONObject(k);

				MyLog.d("JSONObject", "obj = " + obj);
				map.put("id", obj.getString("id"));
				map.put("likenum", obj.getString("likenum"));

				scsb.append(obj.getString("url")).append("/");
			}
			// Secret image URLs are joined the same way and stored under "secretUrl", separate
			// from the open ones under "url".
			map.put("secretUrl", scsb.toString());

			MyLog.d("JSONObject", "items = " + map);
		} catch (JSONException e) {
		} catch (Exception e) {
		}
		return map;
	}
	
	/**
	 * 设置好友关系
	 */
	@Override
	public int setFriend(String userId, String friendId, int type, int state) {
		// The method starts at 1, so 1 is returned whenever the request or parsing fails.
		int result = 1;
		try {
			// The requesting side is always the stored user id. The friend id, type and state are
			// appended unencoded.
			String url = "setFriend?userId=" + sharedPrefs.getString("id", "0")
					+ "&friendId=" + friendId + "&type=" + type + "&state="
					+ state;
			JSONObject obj = JsonTool.getContent("http://api.service.example:80/api/", url);
			MyLog.d(TAG, "setFriend --> url = " + "http://api.service.example:80/api/" + url);
			MyLog.d(TAG, "setFriend --> json = " + obj.toString());
			// "result" is read as a string and parsed, so both a JSON number 0 and a string "0"
			// give 0.
			result = Integer.parseInt(obj.getString("result"));
		} catch (Exception e) {
		}
		return result;
	}
    
	/**
	 *  新增投诉
	 */
	@Override
	public int addComplaint(String toUserId, String content, String description) {
		int result = 1;
		try {
			// Complaint text and description are URL-encoded as UTF-8 because they are free text.
			// The ids are appended as they are.
			String url = "addComplaint.action?userId="
					+ sharedPrefs.getString("id", "0") + "&toUserId="
					+ toUserId + "&content=" + URLEncoder.encode(content, "utf-8") + "&description="
					+ URLEncoder.encode(description, "utf-8");
			// The request goes through JsonTool.getChatContent rather than getContent. Any failure
			// keeps the initial value 1.
			JSONObject object = JsonTool.getChatContent("http://api.service.example:80/api/",
					url);
			result = Integer.parseInt(object.getString("result"));
		} catch (Exception e) {
		}
		return result;
	}
    
	@Override
	public Map<String, String> getAccount() {
		try {
			// Every field of "msg" is copied as a string. Any failure, including a non-object
			// "msg", returns null instead of an empty map.
			Map<String, String> map = new HashMap<String, String>();
			String userId = sharedPrefs.getString("id", "0");
			String url = "getAccount.action?userId=" + userId;
			JSONObject object = JsonTool.getContent("http://api.service.example:80/api/", url);
			JSONObject msg = (JSONObject) object.get("msg");

			String key;
			Iterator<?> it = msg.keys();
			while (it.hasNext()) {
				key = it.next().toString();
				map.put(key, msg.getString(key));
			}
			return map;
		} catch (Exception e) {
			return null;
		}
	}
    
	@Override
	public int applyMaster() {
		// The method returns the server's "result". A failed request also yields 0, the same value
		// as SUCCESS_STATUS.
		int result = 0;
		try {
			String id = sharedPrefs.getString("id", "0");
			String url = "applyMaster?id=" + id;
			JSONObject obj = JsonTool.getContent("http://api.service.example:80/api/", url);
			MyLog.d("JSONObject", "obj_0 === " + obj);
			result = obj.getInt("result");
		} catch (Exception e) {
		}
		return result;
	}
	
	@Override
	public boolean updateMaster(Map<String, String> mapEdit) {

		String url = "http://api.service.example:80/api/updateMaster";
		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		
		// The map is read outside the try block, so a null map throws NullPointerException to the
		// caller.
		Set<Map.Entry<String, String>> set = mapEdit.entrySet();
		Iterator<Map.Entry<String, String>> it = set.iterator();

		while (it.hasNext()) {

			Map.Entry<String, String> entry = it.next();

			// Each entry adds its own userId, key and value triple, so several edits send repeated
			// parameter names. For example, {a=1, b=2} sends userId, key=a, value=1, userId,
			// key=b, value=2.
			nameValuePair.add(new BasicNameValuePair("userId", sharedPrefs.getString("id", "")));
			nameValuePair.add(new BasicNameValuePair("key", entry.getKey()));
			nameValuePair.add(new BasicNameValuePair("value", entry.getValue()));
			Log.i("参数",entry.getKey()+"=="+entry.getValue());
		}

		HttpClient client;
		try {
			client = new DefaultHttpClient();

			HttpPost request = new HttpPost(url);
			
			request.setEntity(new UrlEncodedFormEntity(nameValuePair,"utf-8"));
			
			HttpResponse response = client.execute(request);
			// The body is read only for HTTP 200, one byte at a time as chars, and success
			// requires its "result" to read "0".
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK && request != null) {
				InputStream is = response.getEntity().getContent();
				if (is != null){
					StringBuffer sb = new StringBuffer();
					int ch;
					while ((ch = is.read()) != -1) {
						sb.append((char) ch);
					}
					Log.i("suggest", sb.toString());
					JSONObject obj = new JSONObject(sb.toString());
				    String isSuccess = obj.getString("result");
				    if(isSuccess.equalsIgnoreCase("0")){
				    	return true;
				    }
				}
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 黑名单
	 */
	@Override
	public List<FriendItem> getBlackList() {
		
		List<FriendItem> list = new ArrayList<FriendItem>();
		try {
			// Uses the stored user id, or "0" when none is saved, and parses the same strict
			// FriendItem shape as the friend lists.
			String url = "getBlackList?userId="+ sharedPrefs.getString("id", "0");
			JSONObject object = JsonTool.getContent("http://api.service.example:80/api/", url);
			JSONArray array = object.getJSONArray("msg");
			for (int k = 0; k < array.length(); k++) {
				JSONObject json = array.getJSONObject(k);
				FriendItem data = new FriendItem();
				data.setIntroduction(json.getString("introduction"));
				data.setTotallike(json.getString("totallike"));
				data.setBirthday(json.getString("birthday"));
				data.setBgUrl(json.getString("bgUrl"));
				data.setIconUrl(json.getString("iconUrl"));
				data.setId(json.getString("id"));
				data.setSex(json.getString("sex"));
				data.setName(json.getString("name"));
				data.setRole(json.getInt("role"));
				data.setLevel(json.getString("guestLevel"));
				data.setSinglePay(json.getInt("singlePay"));
				list.add(data);
			}
		} catch (Exception e) {
			
			// A failure is printed, and the entries parsed before it are still returned.
			e.printStackTrace();
		}
		
		return list;
	}

	@Override
	public List<UserItem> getUserList(String uid) {
		List<UserItem> list = new ArrayList<UserItem>();
		try {
			String gpsLat = sharedPrefs.getString("gpsLat",ServerDaoImpl.GPS_LAT);
			String gpsLng = sharedPrefs.getString("gpsLng",ServerDaoImpl.GPS_LNG);
			// The comma list or single id in uid is sent unencoded, together with the current
			// user's id and position. The server is expected to answer with a top-level JSON
			// array, read through getArrayContent.
			String url = "getUserList.action?userId="+ sharedPrefs.getString("id", "0") + "&userIds="+uid+"&gpsLat="+gpsLat+"&gpsLng="+gpsLng;
			JSONArray array = JsonTool.getArrayContent("http://api.service.example:80/api/", url);
			for (int k = 0; k < array.length(); k++) {
				JSONObject json = array.getJSONObject(k);
				UserItem data = new UserItem();
				data.setAge(json.getString("age"));
				data.setDescription(json.getString("description"));
				data.setIcon(json.getString("icon"));
				data.setId(json.getString("id"));
				data.setSex(json.getString("sex"));
				data.setState(json.getInt("state"));
				data.setUsername(json.getString("username"));
				data.setRole(json.getInt("role"));
				// "distance" is the only optional field. It defaults to an empty string, while
				// every other field is required and stops the loop when absent.
				if(json.has("distance")){
					data.setDistance(json.getString("distance"));
				}else{
					data.setDistance("");
				}
				data.setSinglePay(json.getInt("singlePay"));
				data.setLevel(json.getString("level"));

				list.add(data);
			}
		} catch (Exception e) {
			
		}
		
		return list;
	}
	
	/**
	 * 获取礼物列表信息
	 */
	@Override
	public List<GiftItem> getGiftList(int type) {

		List<GiftItem> list = new ArrayList<GiftItem>();
		try {
			// The integer argument is sent as the "userId" query value, and the reply is read as a
			// top-level array.
			String url = "getGiftList?userId=" + type;
			JSONArray array = JsonTool.getArrayContent("http://api.service.example:80/api/",
					url);
			for (int k = 0; k < array.length(); k++) {
				JSONObject json = array.getJSONObject(k);
				GiftItem data = new GiftItem();
				data.setId(json.getString("id"));
				data.setName(json.getString("name"));
				data.setUrl(json.getString("url"));
				data.setPayValue(json.getString("payValue"));
				data.setType(json.getInt("type"));
				list.add(data);
			}
		} catch (Exception e) {

		}
		return list;
	}
	
	
	/**
	 * 退出
	 */
	@Override
	public void logout() {
		try {
			// The stored id is sent, or an empty string if none is saved. The reply and any error
			// are ignored, and local preferences are not cleared here.
			String userId = sharedPrefs.getString("id", "");
			String url = "logout.action?userId=" + userId;
			JsonTool.getChatContent("http://api.service.example:80/api/", url);

		} catch (Exception e) {
		}
	}
	
	
	@Override
	public boolean sendGift(String friendId, int goldCoins, String id) {

		boolean isCheck = false;

		try {
			String userID = sharedPrefs.getString("id", "");
			// The sender is the stored user id. The receiver, price and gift id are appended
			// unencoded.
			String url = "sendGift.action?fromId=" + userID + "&toId="
					+ friendId + "&payValue=" + goldCoins
					+ "&giftId=" + id;
			StringBuilder builder = new StringBuilder();
			HttpClient client = new DefaultHttpClient();
			HttpParams param = client.getParams();
			// The connection timeout is 5 seconds and the socket read timeout is 10 seconds,
			// applied to this request's own client.
			HttpConnectionParams.setConnectionTimeout(param, 5000);
			HttpConnectionParams.setSoTimeout(param, 10000);
			String httpUrl = "http://api.service.example:80/api/" + url;
			HttpGet get = new HttpGet(httpUrl);
			HttpResponse response = client.execute(get);
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(entity.getContent(), "utf-8"),
						8 * 1024);
				String line = null;
				// Reading by line with a trailing newline keeps UTF-8 text intact, unlike the
				// byte-by-byte readers elsewhere here.
				while ((line = reader.readLine()) != null) {
					builder.append(line + "\n");
				}
				Log.e("dev", "dev  entity  :" + builder.toString());
				reader.close();
			}

			// Success is decided by the reply holding "msg.goldCoin", not by the HTTP status or a
			// "result" code. An empty body makes the JSON constructor throw and returns false.
			JSONObject jsonObj = new JSONObject(builder.toString());
			JSONObject jsonObjMsg = jsonObj.getJSONObject("msg");
			String goldCoin = jsonObjMsg.getString("goldCoin");
			// The server's new coin balance replaces the stored "goldCoin", so screens that read
			// preferences show the charged amount after this call.
			sharedPrefs.edit().putString("goldCoin", goldCoin).commit();
			isCheck = true;
		} catch (Exception e) {
			isCheck = false;
		}

		return isCheck;
	}
	
	@Override
	public boolean sendMessage( String remoteUserId, int userRole) {
        // The flag starts true and turns false on a non-success result or any exception.
        boolean isCheck = true;
      
        try {
			String userId = sharedPrefs.getString("id", "");
			String url = "sendMsgCharge.action?fromId="+userId+"&toId="+remoteUserId;
			JSONObject jsonObj = JsonTool.getContent("http://api.service.example:80/api/", url);
			int  resulet = jsonObj.getInt("result");
	
	        // Only on success is the remaining balance from "msg.goldCoin" stored, keeping the
	        // local coin count in step with the charge for the message.
	        if(resulet == SUCCESS_STATUS){  
			     JSONObject jsonObjMsg = jsonObj.getJSONObject("msg");
			     String goldCoin = jsonObjMsg.getString("goldCoin");
			     sharedPrefs.edit().putString("goldCoin", goldCoin).commit();
		     } else {
			     isCheck = false;
		     }
		} catch (Exception e) {
			isCheck = false;
		}
		
		return isCheck;
	}

	@Override
	public List<SelectItem> getProfessionList(String parentId) {
		
		List<SelectItem> list = new ArrayList<SelectItem>();
		try {
			
			// The parent id selects the level of the profession tree, and the reply must be a
			// top-level array of id/name objects.
			String url = "getProfessionList.action?parentId="+parentId;
			JSONArray array = JsonTool.getArrayContent("http://api.service.example:80/api/", url);
			for (int k = 0; k < array.length(); k++) {
				
				JSONObject json = array.getJSONObject(k);
				SelectItem data = new SelectItem();
				data.setId(json.getString("id"));
				data.setName(json.getString("name"));
				list.add(data);
				
			}
			
		} catch (Exception e) {
			
		}
		
		return list;
	}

	
	@Override
	public List<SelectItem> getRegionList(String parentId) {

		List<SelectItem> list = new ArrayList<SelectItem>();
		try {
			
			// Unlike professions, regions are read from the "msg" array of a normal reply. Errors
			// return the items parsed so far.
			String url = "getRegionList?parentId="+parentId;
			JSONArray array = JsonTool.getContent("http://api.service.example:80/api/", url).getJSONArray("msg");
			for (int k = 0; k < array.length(); k++) {
				
				JSONObject json = array.getJSONObject(k);
				SelectItem data = new SelectItem();
				data.setId(json.getString("id"));
				data.setName(json.getString("name"));
				list.add(data);
				
			}
			
		} catch (Exception e) {
			
		}
		return list;
	}
	
	/**
	 * 获取自己的收礼列表信息
	 */
	@Override
	public List<GiftItem> getReceiveGiftList(String friend) {

		List<GiftItem> list = new ArrayList<GiftItem>();
		try {
			// The argument is sent as the "userId" whose received gifts are listed. Each item
			// needs "giftId", "name", "url" and "payValue".
			String url = "getReceiveGiftList?userId=" + friend;
			JSONArray array = JsonTool.getContent("http://api.service.example:80/api/", url).getJSONArray("msg");
			for (int k = 0; k < array.length(); k++) {
				JSONObject json = array.getJSONObject(k);

				GiftItem data = new GiftItem();
				data.setGiftId(json.getString("giftId"));
				data.setName(json.getString("name"));
				data.setUrl(json.getString("url"));
				data.setPayValue(json.getString("payValue"));
				list.add(data);
			}
		} catch (Exception e) {
		}
		return list;
	}
	
	/**
	 * 获取自己的发礼列表信息
	 */
	@Override
	public List<GiftItem> getSendGiftList(String friend) {

		List<GiftItem> list = new ArrayList<GiftItem>();
		try {
			// The same shape as the received list, for gifts sent by the given user. Failures are
			// logged and return the partial list.
			String url = "getSendGiftList?userId=" + friend;
			JSONArray array = JsonTool.getContent("http://api.service.example:80/api/", url).getJSONArray("msg");
			for (int k = 0; k < array.length(); k++) {
				JSONObject json = array.getJSONObject(k);

				GiftItem data = new GiftItem();
				data.setGiftId(json.getString("giftId"));
				data.setName(json.getString("name"));
				data.setUrl(json.getString("url"));
				data.setPayValue(json.getString("payValue"));
				list.add(data);
			}
		} catch (Exception e) {
		
			Log.e(TAG, e.getMessage(), e);
		}
		
		
	
		return list;
		
	}

	@Override
	public List<FriendItem> findUserList(String search) {

		List<FriendItem> list = new ArrayList<FriendItem>();
		try {

			// The search text is URL-encoded as UTF-8 so that spaces and non-ASCII names survive
			// the query string.
			String key = URLEncoder.encode(search, "utf-8");
			String role = sharedPrefs.getString("role", "0");
			String url = "getListBySearch.action?search=" + key + "&"
					+ "role=" + (role.equals("0")?"1":"0");

			JSONObject object = JsonTool.getContent("http://api.service.example:80/api/", url);

			int result = object.getInt("result");
			// A non-success "result" skips parsing and returns the empty list, as does any
			// exception.
			if (result == ServerDaoImpl.SUCCESS_STATUS) {

				JSONArray array = object.getJSONArray("msg");

				for (int k = 0; k < array.length(); k++) {

					JSONObject json = array.getJSONObject(k);

					FriendItem friend = new FriendItem();
					if (json.has("birthday"))
						friend.setBirthday(json.getString("birthday"));

					if (json.has("introduction"))
						friend.setIntroduction(json.getString("introduction"));

					if (json.has("iconUrl"))
						friend.setIconUrl(json.getString("iconUrl"));

					if (json.has("bgUrl"))
						friend.setBgUrl(json.getString("bgUrl"));
					
					if (json.has("totallike"))
						friend.setTotallike(json.getString("totallike"));

					if (json.has("name"))
						friend.setName(json.getString("name"));

					if (json.has("guestLevel"))
						friend.setLevel(json.getString("guestLevel"));
					
					if (json.has("gpsLat"))
						friend.setGpsLat(json.getString("gpsLat"));

					if (json.has("gpsLng"))
						friend.setGpsLng(json.getString("gpsLng"));
					
					if (json.has("id"))
						friend.setId(json.getString("id"));

					if (json.has("sex"))
						friend.setSex(json.getString("sex"));
				
					if (json.has("role"))
						friend.setRole(json.getInt("role"));
					
					if (json.has("singlePay"))
						friend.setSinglePay(json.getInt("singlePay"));

					// The distance uses the item's stored strings and BaseActivity's preferences,
					// formatted as the raw double plus the unit, for example "2.75  公里".
					if (json.has("gpsLng") && json.has("gpsLat")) {
						// 获取本地纬度经度
						String mlat = BaseActivity.sharedPrefs.getString("gpsLat",ServerDaoImpl.GPS_LAT);
						String mlng = BaseActivity.sharedPrefs.getString("gpsLng",ServerDaoImpl.GPS_LNG);
						// 计算两点间距离
						double distance = JSONParser.GetDistance(Double.valueOf(friend.getGpsLat()).doubleValue(),
								Double.valueOf(friend.getGpsLng()).doubleValue(),
								Double.valueOf(mlat).doubleValue(),
								Double.valueOf(mlng).doubleValue());
						
						friend.setDistance(distance + "  公里");
					}
					
					
					list.add(friend);

				}

				return list;
			}

		} catch (Exception e) {

			Log.e(TAG, e.getMessage(), e);

		}
		return list;
	}

	
	/**
	 * 过滤获取接口
	 */
	@Override
	public List<String> getFilterList() {
		
		List<String> filterList = null;
		try {
			
			// The request sends a fixed type and an MD5 digest, made by HelpUtils.getMD5, as its
			// "auth" parameter.
			String url = "type=filter&auth="+HelpUtils.getMD5("YOUR_FILTER_AUTH_SECRET");
			JSONObject jObj = JsonTool.getContent("http://api.service.example/api/"+"getFilterList?", url);
			
			//获取返回的错误代码
			int code = jObj.optInt("msg_no");
			switch (code) {
			
			case 1:
				JSONArray jArray = jObj.getJSONArray("message");
				// Only when "msg_no" is 1 is the array saved under "filter" as its JSON text.
				// Otherwise the previously stored filter stays unchanged.
				sharedPrefs.edit().putString("filter", jArray.toString()).commit();
				break;
				
			default:
				break;
				
			}
			
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
		return filterList;
	}

	
	/**
	 * 获取用户资料的接口
	 */
	@Override
	public boolean getUserInfo(String userId, int role) {
		boolean isOK = false;
		
		try {
			String url = "userId="+userId;
			// Both getUserInfo and getMasterInfo call the same getMasterInfo endpoint with only
			// the user id, and both store the reply in the same way.
			JSONObject jObj = JsonTool.getContent("http://api.service.example/api/"+"getMasterInfo?", url);
			//获取返回的错误代码
			int code = jObj.getInt("result");
			switch (code) {
			
			case SUCCESS_STATUS:
				JSONObject msg = jObj.getJSONObject("msg");
				Iterator<?> it = msg.keys();
				String key;
				String value;
				// Each key gets its own editor and commit. A failure partway through leaves the
				// earlier fields saved while the method returns false.
				while (it.hasNext()) {
					SharedPreferences.Editor editor = sharedPrefs.edit();
					key = it.next().toString();
					value = msg.getString(key);
					editor.putString(key, value);
					editor.commit();
				}
				isOK = true;
				break;
				
			default:
				isOK = false;
				break;
			}
			
		} catch (Exception e) {
			isOK = false;
			e.printStackTrace();
		}
		
		return isOK;
	}

	@Override
	public boolean getMasterInfo(String userId, int role) {
		boolean isOK = false;
		
		try {
			String url = "userId="+userId;
			// The user id is appended unencoded, and the role argument does not affect the
			// request.
			JSONObject jObj = JsonTool.getContent("http://api.service.example/api/"+"getMasterInfo?", url);
			//获取返回的错误代码
			int code = jObj.getInt("result");
			switch (code) {
			
			case SUCCESS_STATUS:
				JSONObject msg = jObj.getJSONObject("msg");
				Iterator<?> it = msg.keys();
				String key;
				String value;
				// Every profile field is copied into preferences as a string and committed key by
				// key, overwriting values that login stored under the same names.
				while (it.hasNext()) {
					SharedPreferences.Editor editor = sharedPrefs.edit();
					key = it.next().toString();
					value = msg.getString(key);
					editor.putString(key, value);
					editor.commit();
				}
				isOK = true;
				break;
				
			default:
				isOK = false;
				break;
			}
			
		} catch (Exception e) {
			isOK = false;
			e.printStackTrace();
		}
		
		return isOK;
	}

	@Override
	public DataResult<Boolean> uploadLoaction(String userId, double lat,
			double lng) {
		// The result object is created before the try block, so callers always get a DataResult.
		// After a failure it keeps whatever defaults DataResult has.
		DataResult<Boolean> resp = new DataResult<Boolean>();	
		try {
			InputStream ips = null;
			HttpResponse response = null;
			HttpEntity entity = null;
			
			HttpClient httpClient = new DefaultHttpClient();
			
			
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("userId", userId));
			pairs.add(new BasicNameValuePair("gpsLat", String.valueOf(lat)));
			pairs.add(new BasicNameValuePair("gpslng", String.valueOf(lng)));
			
			HttpPost httpPost = new HttpPost("http://api.service.example/api/updatePositionInfo");
			
			// The form entity is built without an explicit charset. That is enough here because
			// the values are only an id and decimal coordinates.
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			
			response = httpClient.execute(httpPost);
			
			
			// A non-200 status leaves the entity and stream null. Reading then throws, and the
			// method returns the unfilled result.
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				entity = response.getEntity();
			}
			
			if(entity != null){
				ips = entity.getContent();
			}
			
			StringBuffer sb = new StringBuffer();
			int i = -1;
			while((i = ips.read()) != -1){
			    sb.append((char)i);
			}
			
			JSONObject jsonObj = new JSONObject(sb.toString());
			
			// For example, a reply with result 0 gives msgNo 0 and data true, while a reply with
			// result 2 gives msgNo 2 and data false. In both cases "msg" is copied as the message.
			int code = jsonObj.optInt("result");
			resp.setMsgNo(code);
			resp.setDataResult(code==SUCCESS_STATUS?true:false);
			resp.setMessage(jsonObj.getString("msg"));
			
			
		} catch (Exception e) {
			MyLog.e(TAG, e.getMessage(), e);
		}
		return resp;
	}
	
	@Override
	public UserItem getuser(String userid) {
		UserItem user = null;
		try {
			String uri = "?userId="+userid;
			// The query string starts with '?' because the endpoint name is already part of the
			// base passed to JsonTool.
			JSONObject json = JsonTool.getContent("http://api.service.example/api/getUserInfo", uri);
			// A user is built only on success, from "id", "name", "sex" and "iconUrl". Any other
			// outcome returns null.
			if(json.getInt("result") == SUCCESS_STATUS){
				JSONObject msg = json.getJSONObject("msg");
				if(msg != null){
					user = new UserItem();
					user.setId(msg.getString("id"));
					user.setUsername(msg.getString("name"));
					user.setSex(msg.getString("sex"));
					user.setIcon(msg.getString("iconUrl"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return user;
	}
	
	/**
	 * 释放内存
	 */
	private void destoryBimap(Bitmap bitmap) {
		// Recycling is skipped for a null or already-recycled bitmap, so calling this twice is
		// harmless. Setting the parameter to null affects only the local copy.
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			bitmap = null;
		}
	}

	@Override
	public boolean getLocation(Context context) {
		boolean isRequested = false;
		
		// The location client belongs to MainApplication and is shared. If it has not been created
		// yet, the method returns false without requesting anything.
		mclient = MainApplication.locClient;
		
		if(mclient != null){
			if(setLocationOption()){
				try{
					// A failing start is only printed. The isStarted checks that follow decide the
					// outcome.
					mclient.start();
				}catch(Exception e){
					e.printStackTrace();
				}
				
				if(mclient != null && mclient.isStarted()){
					mclient.requestLocation();
				}else{
					isRequested = false;
				}
				
				// True is returned only when the client reports started, in which case both a
				// location and a POI request have been issued. The results arrive asynchronously
				// through the client, not through this return value.
				if(mclient != null && mclient.isStarted()){
					mclient.requestPoi();
					isRequested = true;
				}else{
					isRequested = false;
				}
				
			}else{
				isRequested = false;
			}
			
		}else{
			isRequested = false;
		}
		
		return isRequested;
	}

	
	/**
	 * Options are applied to the shared client before start, and the method always reports true.
	 * It must only be called after mclient has been assigned.
	 */
	private boolean setLocationOption(){
		
		LocationClientOption option = new LocationClientOption();  
		
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		// "bd09ll" asks the Baidu location SDK for latitude/longitude in its own coordinate
		// system. A scan span of 60000 ms asks for a new fix every 60 seconds, with address and
		// device direction included.
		option.setCoorType("bd09ll"); 
		option.setScanSpan(60000);
		option.setIsNeedAddress(true);
		option.setNeedDeviceDirect(true);
        
        mclient.setLocOption(option);
        
		return true;
	}

	@Override
	public boolean updateLikePhoto(String userId, String photoId) {
		
		String url = "http://api.service.example:80/api/likePhoto";
		InputStream ips = null;
		HttpResponse response = null;
		HttpEntity entity = null;
		HttpClient client = new DefaultHttpClient();
		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		nameValuePair.add(new BasicNameValuePair("userId", userId));
		nameValuePair.add(new BasicNameValuePair("photoId", photoId));
		
		try {
			HttpPost request = new HttpPost(url);
			request.setEntity(new UrlEncodedFormEntity(nameValuePair));
			response = client.execute(request);
			// The entity is taken only for HTTP 200. Without it, the stream stays null and the
			// method falls through to false.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				entity = response.getEntity();
			}
			if (entity != null)
				ips = entity.getContent();

			if (ips != null) {
				StringBuffer buffer = new StringBuffer();
				int i = -1;
				while ((i = ips.read()) != -1) {
					buffer.append((char)i);
				}
				JSONObject object = new JSONObject(buffer.toString());
				// A like counts as recorded only when "result" reads "0". A malformed reply throws
				// JSONException, which is swallowed silently, and the method returns false.
				return "0".equals(object.getString("result"));
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
		}

		return false;
	}

	@Override
	public List<ChangeListItem> changeList(String userId) {
		List<ChangeListItem> list = new ArrayList<ChangeListItem>();
		try {
			// The user id is appended unencoded. Each record needs all five fields, and a failure
			// returns the records parsed so far.
			String url = "getApplyExchangeCash?userId="+ userId;
			JSONArray array = JsonTool.getContent("http://api.service.example:80/api/", url).getJSONArray("msg");
			for (int k = 0; k < array.length(); k++) {
				JSONObject json = array.getJSONObject(k);
				ChangeListItem data = new ChangeListItem();
				data.setGoldCoin(json.getString("goldCoin"));
				data.setCashValue(json.getString("cashValue"));
				data.setState(json.getString("state"));
				data.setAddTime(json.getString("addTime"));
				data.setReason(json.getString("reason"));
				list.add(data);
			}
		} catch (Exception e) {

			Log.e(TAG, e.getMessage(), e);
		}
		return list;
	}

	@Override
	public void sendNotification(String msge,String friendId) {
		final String URL = "http://api.service.example:80/api/pushToIOSUser";
		InputStream ips = null;
		HttpClient client = new DefaultHttpClient();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("fromid", sharedPrefs.getString("id","0")));
		params.add(new BasicNameValuePair("toId", friendId));
		// The pushed text is the stored display name directly followed by msge, with no separator.
		// For example, name "A" and msge " sent a gift" give "A sent a gift". A literal "null" is
		// used when no name is stored.
		params.add(new BasicNameValuePair("msg",sharedPrefs.getString("name","null")+msge));
		
		HttpPost request = new HttpPost(URL);
		try {
			request.setEntity(new UrlEncodedFormEntity(params,"utf-8"));
			HttpResponse response = client.execute(request);
			// A 200 reply is read to the end and then discarded. The method gives no result, and
			// errors are only printed.
			if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK && response != null){
				ips = response.getEntity().getContent();
				if(ips != null){
					StringBuffer sbuffer = new StringBuffer();
					int ch ;
					while((ch = ips.read()) != -1){
						sbuffer.append((char)ch);
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * 添加被访问者
	 */
	@Override
	public void setBeHaver(String friendId,String Tag){
		final String Url = "http://api.service.example:80/api/addFeed";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Records a visit feed entry with the visited user, the type taken from Tag, and the
		// stored id as visitor. The reply is only logged.
		params.add(new BasicNameValuePair("friendId", friendId));
		params.add(new BasicNameValuePair("type", Tag));
		params.add(new BasicNameValuePair("userId", sharedPrefs.getString("id", "0")));
		try {
			HttpClient client = new DefaultHttpClient();
			HttpPost requset = new HttpPost(Url);
			requset.setEntity(new UrlEncodedFormEntity(params,"utf-8"));
			HttpResponse response = client.execute(requset);
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK && response != null){
				InputStream is = response.getEntity().getContent();
				if(is != null){
					StringBuffer sb = new StringBuffer();
					int ch;
					while(( ch = is.read())!=-1){
						sb.append((char)ch);
					}
					Log.i("friendId", sb.toString());
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 足迹页面加载
	 */
	@Override
	public List<FeedItem> getFeed(String userId) {
		
		String url = "getFeed?userId="+userId;
		try {
			JSONObject json = JsonTool.getContent("http://api.service.example:80/api/", url);
			JSONArray array = json.getJSONArray("msg");
			// A non-empty "msg" array returns a fully parsed list. An empty array, or any error
			// including a single bad item, returns null.
			if(array.length()>0){
				List<FeedItem> feeditem = new ArrayList<FeedItem>();
				for(int i = 0;i < array.length();i++ ){

					FeedItem feed = new FeedItem();
					JSONObject jsonOBJ = array.getJSONObject(i);
			    	if(jsonOBJ.has("id"))
			    		feed.setUserId(jsonOBJ.getString("id"));
			    	if(jsonOBJ.has("birthday"))
			    		feed.setBirthday(jsonOBJ.getString("birthday"));
			    	if(jsonOBJ.has("goldCoin"))
			    		feed.setGoldCoin(jsonOBJ.getString("goldCoin"));
			    	if(jsonOBJ.has("totallike"))
			    		feed.setTotallike(jsonOBJ.getString("totallike"));
			    	if(jsonOBJ.has("iconUrl"))
			    		feed.setIconUrl(jsonOBJ.getString("iconUrl"));
			    	if(jsonOBJ.has("bgUrl"))
			    		feed.setBgUrl(jsonOBJ.getString("bgUrl"));
			    	if(jsonOBJ.has("sex"))
			    		feed.setSex(jsonOBJ.getString("sex"));
			    	if(jsonOBJ.has("name"))
			    		feed.setName(jsonOBJ.getString("name"));
			    	if(jsonOBJ.has("hadPhotos"))
			    		feed.setHadPhotos(jsonOBJ.getString("hadPhotos"));
			    	if(jsonOBJ.has("online"))
			    		feed.setOnline(jsonOBJ.getString("online"));
			    	if(jsonOBJ.has("role"))
			    		feed.setRole(jsonOBJ.getString("role"));
			    	if(jsonOBJ.has("guestLevel"))
			    		feed.setGuestLevel(jsonOBJ.getString("guestLevel"));
			    	if(jsonOBJ.has("singlePay"))
			    		feed.setSinglePay(jsonOBJ.getString("singlePay"));
			    	if (jsonOBJ.has("gpsLat") && jsonOBJ.has("gpsLng")) {
			    		// getDouble also accepts numeric strings. The distance is then truncated
			    		// to an int, so 2.9 becomes "2" and anything under 1 becomes "0".
			    		double latDouble = jsonOBJ.getDouble("gpsLat");
			    		double lngDouble = jsonOBJ.getDouble("gpsLng");
			    		String mlat = BaseActivity.sharedPrefs.getString("gpsLat",ServerDaoImpl.GPS_LAT);
						String mlng = BaseActivity.sharedPrefs.getString("gpsLng",ServerDaoImpl.GPS_LNG);
						int distance = (int) JSONParser.GetDistance(latDouble, lngDouble, Double.valueOf(mlat),Double.valueOf(mlng));
						feed.setDistance(distance + "");
					}
                    if(jsonOBJ.has("addTime"))
			    		feed.setVisitTime(jsonOBJ.getString("addTime"));
                    if(jsonOBJ.has("visitContent"))
			    		feed.setVisitContent(jsonOBJ.getString("visitContent"));
                    if(jsonOBJ.has("visitNum"))
			    		feed.setVisitNum(jsonOBJ.getString("visitNum"));
			    	feeditem.add(feed);
				}

				return feeditem;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}

	@Override
	public boolean sendSuggestion(String userid, String msg) {
		final String url = "http://api.service.example:80/api//feedback";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The sender is the stored user id rather than the userid argument, and the text is sent
		// UTF-8 form-encoded.
		params.add(new BasicNameValuePair("uid", sharedPrefs.getString("id", "0")));
		params.add(new BasicNameValuePair("content", msg));
		try {
			HttpClient client = new DefaultHttpClient();
			HttpPost request = new HttpPost(url);
			request.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
			HttpResponse response = client.execute(request);
			// The reply is only logged. True is returned even when the request fails with one of
			// the caught exceptions.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK
					&& request != null) {
				InputStream is = response.getEntity().getContent();
				if (is != null) {
					StringBuffer sb = new StringBuffer();
					int ch;
					while ((ch = is.read()) != -1) {
						sb.append((char) ch);
					}
					Log.i("suggest", sb.toString());
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}

	@Override
	public Map<String, String> getExchangeGoldCoinInfo(String userId) {
		try {
			// Every field of "msg" is copied as a string. Any failure returns null rather than an
			// empty map.
			Map<String, String> map = new HashMap<String, String>();
			String url = "getExchangeGoldCoinInfo?userId="+ userId;
			JSONObject object = JsonTool.getContent("http://api.service.example:80/api/", url);
			JSONObject msg = (JSONObject) object.get("msg");
			String key;
			Iterator<?> it = msg.keys();
			while (it.hasNext()) {
				key = it.next().toString();
				map.put(key, msg.getString(key));
			}
			return map;
		} catch (Exception e) {
			return null;
		}
	}
	
	@Override
	public boolean validationPassword(String passwordText) {
		final String url = "http://api.service.example:80/api//verifyMasterPayPassword";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The stored id and the typed password are sent as UTF-8 form fields in the POST body.
		params.add(new BasicNameValuePair("userId", sharedPrefs.getString("id", "0")));
		params.add(new BasicNameValuePair("password", passwordText));
		try {
			HttpClient client = new DefaultHttpClient();
			HttpPost request = new HttpPost(url);
			request.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK
					&& request != null) {
				InputStream is = response.getEntity().getContent();
				if (is != null) {
					StringBuffer sb = new StringBuffer();
					int ch;
					while ((ch = is.read()) != -1) {
						sb.append((char) ch);
					}
					JSONObject obj = new JSONObject(sb.toString());
					String isSuccess = obj.getString("result");
					Log.i("data", sb.toString());
					// Verification passes only when the server's "result" reads "0". Any other
					// value, a non-200 reply or an error gives false.
					if(isSuccess.equalsIgnoreCase("0")){
						return true;
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public int getApplyMasterStatus(String userId) {
		
		String id = sharedPrefs.getString("id", "");
		// The status is looked up for the stored user id. The integer "state" inside "msg" is
		// returned, and -1 is returned on any failure.
		String url = "getApplyMasterStatus?userId="+id;
		try {
			JSONObject json = JsonTool.getContent("http://api.service.example:80/api/", url);
			json = json.getJSONObject("msg");
			return json.getInt("state");
		} catch(NumberFormatException e){
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	@Override
	public boolean filterContent(String remoteUserId, String msg) {
		
		final String url = "http://api.service.example:80/api//sendTextMsg";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("fromId", sharedPrefs.getString("id", "0")));
		params.add(new BasicNameValuePair("toId", remoteUserId));
		params.add(new BasicNameValuePair("msg", msg));
		try {
			HttpClient client = new DefaultHttpClient();
			HttpPost request = new HttpPost(url);
			request.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK
					&& request != null) {
				InputStream is = response.getEntity().getContent();
				if (is != null) {
					StringBuffer sb = new StringBuffer();
					int ch;
					while ((ch = is.read()) != -1) {
						sb.append((char) ch);
					}
					JSONObject obj = new JSONObject(sb.toString());
					String isSuccess = obj.getString("result");
					Log.i("data", sb.toString());
					// This endpoint signals an accepted message with "1" rather than "0". Any
					// other reply gives false.
					if(isSuccess.equalsIgnoreCase("1")){
						return true;
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public String validateKey(String key) {
		
		final String url = "http://api.service.example:80/api//verifyThirdPartyKey";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The key is posted as a form field. On HTTP 200 the raw body is returned unparsed, and
		// null is returned otherwise or on error.
		params.add(new BasicNameValuePair("key", key));
		try {
			HttpClient client = new DefaultHttpClient();
			HttpPost request = new HttpPost(url);
			request.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK
					&& request != null) {
				InputStream is = response.getEntity().getContent();
				if (is != null) {
					StringBuffer sb = new StringBuffer();
					int ch;
					while ((ch = is.read()) != -1) {
						sb.append((char) ch);
					}
					return sb.toString();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		return null;
	}

	@Override
	public List<OuyuItem> getListByEncounter(String role,String page) {
		List<OuyuItem> list = null;
		try {
			list = new ArrayList<OuyuItem>();
			String url = "getListByEncounter?role="+role+"&page="+page;
			JSONObject object = JsonTool.getContent("http://api.service.example:80/api/", url);
			// "msg" must be an array. The cast throws otherwise, and the method returns null, as
			// it does for any item error.
			JSONArray Jarray = (JSONArray) object.get("msg");
			for(int index = 0;index<Jarray.length();index++){
				OuyuItem item = new OuyuItem();
				JSONObject json = Jarray.getJSONObject(index);
				if(json.has("id"))		//用户id
					item.setId(json.getString("id"));
				if(json.has("name"))	//用户名
					item.setName(json.getString("name"));
				if(json.has("totallike"))  //用户被喜欢数
					item.setTotallike(json.getString("totallike"));
				if(json.has("iconUrl"))	   //头像
					item.setIconUrl(json.getString("iconUrl"));
				if(json.has("singlePay"))
					item.setSinglePay(json.getString("singlePay"));
				if(json.has("sex"))		   //性别
					item.setSex(json.getString("sex"));
				if(json.has("gpsLat"))		//纬度
					item.setGpsLat(json.getString("gpsLat"));
				if(json.has("gpsLng"))		//经度 
					item.setGpsLng(json.getString("gpsLng"));
				if(json.has("loginTime"))	//登录时间 转化成是否在线显示
				{
					// The server's login time string is converted to a date by
					// ABSTools.changeStringFormatDate, and ABSTools.loadOnLine turns that into the
					// online text shown for the user.
					item.setLoginTime(ABSTools.loadOnLine(ABSTools.changeStringFormatDate(json.getString("loginTime"))));
				}
				if(json.has("region"))
					item.setRegion(json.getString("region"));
			    list.add(item);
			}
		} catch (Exception e) {
			list = null;
		}
		return list;
	}

	@Override
	public boolean isGetShareReward(String userId) {
		boolean isReward = false;
		String url = "isGetShareReward?userId="+userId;
		try {
		   JSONObject json = JsonTool.getContent("http://api.service.example:80/api/", url);
		   // "result" is compared as a string. A numeric 0 reads as "0", so true means the server
		   // reported success for this user.
		   if(json.getString("result").equals("0")){
			   isReward = true;
		   }
		} catch(Exception e) {
			e.printStackTrace();
		}
		return isReward;
	}

	@Override
	public String getReward(String userId) {
		final String url = "http://api.service.example:80/api//getReward";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userId", userId));
		// The reward type is fixed at "3". On HTTP 200 the raw reply body is returned for the
		// caller to parse, and null is returned otherwise.
		params.add(new BasicNameValuePair("type", "3"));
		try {
			HttpClient client = new DefaultHttpClient();
			HttpPost request = new HttpPost(url);
			request.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK
					&& request != null) {
				InputStream is = response.getEntity().getContent();
				if (is != null) {
					StringBuffer sb = new StringBuffer();
					int ch;
					while ((ch = is.read()) != -1) {
						sb.append((char) ch);
					}
					return sb.toString();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return null;
	}
}
