/*
 * Turns server JSON replies into ints, booleans and lists of GiftItem, SelectItem and NearItem,
 * and on login copies the user profile into SharedPreferences. getIntegerSwitch and
 * getBooleanSwitch pick a parser by a type constant. The list parsers read each array element
 * field by field. The friend parsers also derive age through getTTimeStemp and distance through
 * GetDistance, measured against a position kept in BaseActivity.sharedPrefs or the default
 * coordinates. Caught JSON and number errors are printed and become 0, false or the part of a list
 * built so far.
 */
package com.android.obar.http.parser;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.obar.BaseActivity;
import com.android.obar.bean.GiftItem;
import com.android.obar.bean.NearItem;
import com.android.obar.bean.SelectItem;
import com.android.obar.util.MyLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class JSONParser {

	/**
	 * Type codes for getIntegerSwitch; UPDATE_MASTER_INTEGER_TYPE has no case there, so it falls
	 * to default and yields 0.
	 */
	public static final int LOGIN_INTEGER_TYPE = 0;

	public static final int UPDATE_MASTER_INTEGER_TYPE = 1;

	public static final int PUBLIC_INTEGER_TYPE = 2;

	public static final int SEND_GIF_INTEGER_TYPE = 3;

	/**
	 * The only code getBooleanSwitch handles; any other value yields false.
	 */
	public static final int PARSER_BOOLEAN_USUAL_TYPE = 0;

	private static final String JSON_FIELD_MSG_ON = "result";

	/**
	 * optInt gives 0 for a missing or non-numeric "result", so only exactly 1 counts as true; 0, 2
	 * or an absent key all give false.
	 */
	private static boolean getBooleanUsual(JSONObject json) {
		int onNum = json.optInt(JSON_FIELD_MSG_ON);
		boolean isResult;
		if (onNum == 1)
			isResult = true;
		else
			isResult = false;
		return isResult;
	}

	/**
	 * A result of 0 can mean an unhandled type or a failed parse, so callers cannot tell the two
	 * apart; LOGIN_INTEGER_TYPE gives 1 once the profile is saved.
	 */
	public static int getIntegerSwitch(JSONObject json, int mType,
			Context context) {
		int result = 0;
		switch (mType) {
		case LOGIN_INTEGER_TYPE:
			result = (getLogin(json, context));
			break;
		case PUBLIC_INTEGER_TYPE:
			result = getIntegerPublicParser(json);
			break;
		case SEND_GIF_INTEGER_TYPE:
			result = getSendGifGoldCoinParser(json);
			break;
		default:
			break;
		}
		return result;
	}

	public static boolean getBooleanSwitch(JSONObject json, int mType) {
		boolean isResult;
		switch (mType) {
		case PARSER_BOOLEAN_USUAL_TYPE:
			isResult = getBooleanUsual(json);
			break;
		default:
			isResult = false;
			break;
		}
		return isResult;
	}

	/**
	 * Reads msg.goldCoin only when result is 1; a null json, a failed result, a missing msg or a
	 * missing goldCoin all return 0, the same as a real balance of 0.
	 */
	public static int getSendGifGoldCoinParser(JSONObject json) {
		if (json != null) {
			try {
				if (getBooleanUsual(json)) {
					JSONObject messages = json.getJSONObject("msg");
					return messages.getInt("goldCoin");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	/**
	 * Unlike getBooleanUsual, a missing "result" throws here and is caught, so the method returns
	 * 0.
	 */
	public static int getIntegerPublicParser(JSONObject json) {
		try {
			return json.getInt("result");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Every profile key is read from the top level of obj. The first missing key throws before
	 * commit, so none of the staged edits, isLogin included, is saved and the method returns 0.
	 */
	public static int getLogin(JSONObject obj, Context context) {
		int result = 0;
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"SHARE_PREFERENCES", Context.MODE_PRIVATE);
		SharedPreferences.Editor editorU = sharedPrefs.edit();
		try {
			editorU.putBoolean("isLogin", true);
			editorU.putString("birthday", obj.getString("birthday"));
			editorU.putString("chatDays", obj.getString("chatDays"));
			editorU.putString("college", obj.getString("college"));
			editorU.putString("company", obj.getString("company"));
			editorU.putString("divideScale", obj.getString("divideScale"));
			editorU.putString("goldCoin", obj.getString("goldCoin"));
			editorU.putString("guestLevel", obj.getString("guestLevel"));
			editorU.putString("hobby", obj.getString("hobby"));
			editorU.putString("iconUrl", obj.getString("iconUrl"));
			editorU.putString("id", obj.getString("id"));
			editorU.putString("incomeNumber", obj.getString("incomeNumber"));
			editorU.putString("incomeValue", obj.getString("incomeValue"));
			editorU.putString("introduction", obj.getString("introduction"));
			editorU.putString("masterLevel", obj.getString("masterLevel"));
			editorU.putString("name", obj.getString("name"));
			editorU.putString("payNumber", obj.getString("payNumber"));
			editorU.putString("payValue", obj.getString("payValue"));
			editorU.putString("profession", obj.getString("profession"));
			editorU.putString("reciveGiftNumber",
					obj.getString("reciveGiftNumber"));
			editorU.putString("reciveGiftValue",
					obj.getString("reciveGiftValue"));
			editorU.putString("region", obj.getString("region"));
			editorU.putString("role", obj.getString("role"));
			editorU.putString("sendGiftNumber", obj.getString("sendGiftNumber"));
			editorU.putString("sendGiftValue", obj.getString("sendGiftValue"));
			editorU.putString("sex", obj.getString("sex"));
			editorU.putString("signature", obj.getString("signature"));
			editorU.putString("totalIncome", obj.getString("totalIncome"));
			editorU.putString("totalPay", obj.getString("totalPay"));
			// commit writes synchronously, so the profile is stored by the time 1 is returned.
			editorU.commit();
			result = 1;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * One bad element stops the loop: gifts built before it are returned and later ones are
	 * dropped.
	 */
	public static List<GiftItem> getGiftList(JSONArray array) {
		List<GiftItem> backList = new ArrayList<GiftItem>();
		if (array != null) {
			try {
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					GiftItem mGiftItem = new GiftItem();
					mGiftItem.setId(obj.getString("id"));
					// giftId and id both take the element's "id".
					mGiftItem.setGiftId(obj.getString("id"));
					mGiftItem.setName(obj.getString("name"));
					mGiftItem.setUrl(obj.getString("url"));
					mGiftItem.setPayValue(obj.getString("payValue"));
					MyLog.d("BaseAsyncTask",
							"Gift toString = " + mGiftItem.toString());
					backList.add(mGiftItem);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return backList;
	}

	/**
	 * As with getGiftList, a failing element ends parsing and the list keeps only the earlier
	 * entries.
	 */
	public static List<SelectItem> getProfessionList(JSONArray array) {
		List<SelectItem> backList = new ArrayList<SelectItem>();
		if (array != null) {
			try {
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					SelectItem mSelectItem = new SelectItem();
					mSelectItem.setId(obj.getString("id"));
					mSelectItem.setName(obj.getString("name"));
					backList.add(mSelectItem);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return backList;
	}

	/**
	 * Field names here differ from getFindFriendList: name, iconUrl, signature and goldCoin. Age
	 * and distance are computed on the device rather than read from the reply.
	 */
	public static List<NearItem> getFindFriendByLike(JSONArray array) {
		List<NearItem> backList = new ArrayList<NearItem>();
		if (array != null) {
			try {
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					NearItem mNearItem = new NearItem();
					long time = getTTimeStemp(obj.getString("birthday"));
					// Whole 365-day years by integer division, ignoring leap days: 700,000,000,000
					// ms elapsed / 31,536,000,000 gives 22.
					long age = (System.currentTimeMillis() - time) / 31536000000L;
					mNearItem.setAge(age + "");
					mNearItem.setDescription(obj.getString("signature"));
					mNearItem.setIcon(obj.getString("iconUrl"));
					mNearItem.setId(obj.getString("id"));
					mNearItem.setSex(obj.getString("sex"));
					double gpsLat1 = obj.getDouble("gpsLat");
					double gpsLng1 = obj.getDouble("gpsLng");
					// The saved position is stored as strings. Double.valueOf on a non-numeric
					// value throws NumberFormatException, which the catch below handles. The
					// defaults apply when no position has been saved.
					String gpsLat2 = BaseActivity.sharedPrefs.getString(
							"gpsLat", GPS_LAT);
					String gpsLng2 = BaseActivity.sharedPrefs.getString(
							"gpsLng", GPS_LNG);
					// The int cast drops the fraction, so 12.3457 km shows as "12km" and anything
					// under 1 km as "0km".
					int distance = (int) GetDistance(gpsLat1, gpsLng1,
							Double.valueOf(gpsLat2), Double.valueOf(gpsLng2));
					mNearItem.setGpsLat(String.valueOf(gpsLat1));
					mNearItem.setGpsLng(String.valueOf(gpsLng1));
					mNearItem.setDistance(distance + "km");
					mNearItem.setUsername(obj.getString("name"));
					mNearItem.setGold(obj.getString("goldCoin"));
					mNearItem.setOnline(obj.getInt("online"));
					mNearItem.setRole(obj.getInt("role"));
					// A non-numeric singlePay ends the loop, as a missing field does.
					mNearItem.setSinglePay(Integer.valueOf(obj
							.getString("singlePay")));
					// This parser fixes black to false, images to "" and level to "1" instead of
					// reading them.
					mNearItem.setBlack(false);
					mNearItem.setHadImages("");
					mNearItem.setTotalLike(obj.getInt("totallike"));
					mNearItem.setLevel(1 + "");
					// mostLikePic is optional; without it the item keeps whatever default NearItem
					// has.
					if (obj.has("mostLikePic")) {
						mNearItem.setMostLikePic(obj.getString("mostLikePic"));
					}
					backList.add(mNearItem);
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return backList;
	}

	/**
	 * Returns epoch milliseconds for midnight of the date in the device's default time zone.
	 * Parsing is lenient, so an out-of-range month rolls into the next year, and text after the
	 * date is ignored. A new formatter is made on each call, so no instance is shared between
	 * threads.
	 */
	public static Long getTTimeStemp(String str) throws JSONException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		Date dt = null;
		try {
			dt = sdf.parse(str);
		} catch (ParseException e) {
			e.printStackTrace();
			// A birthday not in yyyy-MM-dd form is reported as a bad field, as the callers' others are.
			throw new JSONException(e.getMessage());
		}
		// dt is non-null here because a failed parse has already thrown.
		return dt.getTime();
	}

	/** 地球半径千米 */
	public static double EARTH_RADIUS = 6378.137;

	/** 默认坐标 gps_lat / gps_lng */
	public static final String GPS_LAT = "39.90960456049752";
	public static final String GPS_LNG = "116.3972282409668";
	
	/**
	 * Degrees to radians: 180 becomes π.
	 */
	private static double rad(double d) {
		return d * Math.PI / 180.0;
	}

	/**
	 * Haversine great-circle distance in kilometres on a sphere of EARTH_RADIUS. For example,
	 * (0,0) to (0,1) gives a central angle of 0.0174533 rad × 6378.137 = 111.3195 km, and
	 * identical points give 0.
	 */
	public static double GetDistance(double lat1, double lng1, double lat2,
			double lng2) {
		double radLat1 = rad(lat1);
		double radLat2 = rad(lat2);
		// a is the latitude difference and b the longitude difference, both in radians, for the
		// haversine terms.
		double a = radLat1 - radLat2;
		double b = rad(lng1) - rad(lng2);
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(radLat1) * Math.cos(radLat2)
				* Math.pow(Math.sin(b / 2), 2)));
		// Central angle in radians times the radius gives the arc length in km.
		s = s * EARTH_RADIUS;
		// Rounded to four decimal places: 12.345678 becomes 12.3457.
		s = Math.round(s * 10000) / 10000.0;
		return s;
	}

	/**
	 * The try wraps the whole loop, so a bad element ends parsing. Entries already added are still
	 * returned.
	 */
	public static List<NearItem> getFindFriendList(JSONArray array) {
		List<NearItem> backList = new ArrayList<NearItem>();
		try {
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					NearItem mNearItem = new NearItem();
					mNearItem.setAge(obj.getString("age"));
					mNearItem.setDescription(obj.getString("description"));
					mNearItem.setIcon(obj.getString("icon"));
					mNearItem.setId(obj.getString("id"));
					mNearItem.setSex(obj.getString("sex"));
					mNearItem.setDistance(obj.getString("distance"));
					mNearItem.setUsername(obj.getString("username"));
					mNearItem.setGold(obj.getString("gold"));
					mNearItem.setHadImages(obj.getString("hadImages"));
					mNearItem.setOnline(obj.getInt("online"));
					mNearItem.setRole(obj.getInt("role"));
					mNearItem.setLevel(obj.getString("level"));
					mNearItem.setGpsLat(obj.getString("gpsLat"));
					mNearItem.setGpsLng(obj.getString("gpsLng"));
					mNearItem.setSinglePay(Integer.valueOf(obj
							.getString("singlePay")));
					// An isBlack of 0 sets black to true; any other value sets it to false.
					mNearItem.setBlack(obj.getInt("isBlack") == 0);
					if (obj.has("mostLikePic")) {
						mNearItem.setMostLikePic(obj.getString("mostLikePic"));
					}
					backList.add(mNearItem);
				}
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return backList;
	}

	/**
	 * Builds at most one item, so a null obj or any failing field returns an empty list. Distance
	 * is set without the "km" suffix that getFindFriendByLike adds.
	 */
	public static List<NearItem> getFindReCommend(JSONObject obj) {
		List<NearItem> backList = new ArrayList<NearItem>();
		try {
			if (obj != null) {
				NearItem mNearItem = new NearItem();
				mNearItem.setIcon(obj.getString("iconUrl"));
				mNearItem.setId(obj.getString("id"));
				mNearItem.setSex(obj.getString("sex"));
				mNearItem.setUsername(obj.getString("name"));
				mNearItem.setGold(obj.getString("goldCoin"));
				mNearItem.setOnline(obj.getInt("online"));
				mNearItem.setRole(obj.getInt("role"));
				mNearItem.setLevel(obj.getString("guestLevel"));
				// The coordinates are kept as the string sent, while the double copies read below
				// feed the distance.
				mNearItem.setGpsLat(obj.getString("gpsLat"));
				mNearItem.setGpsLng(obj.getString("gpsLng"));
				double gpsLat1 = obj.getDouble("gpsLat");
				double gpsLng1 = obj.getDouble("gpsLng");
				String gpsLat2 = BaseActivity.sharedPrefs.getString("gpsLat",
						GPS_LAT);
				String gpsLng2 = BaseActivity.sharedPrefs.getString("gpsLng",
						GPS_LNG);
				int distance = (int) GetDistance(gpsLat1, gpsLng1,
						Double.valueOf(gpsLat2), Double.valueOf(gpsLng2));
				mNearItem.setDistance(distance + "");
				mNearItem.setSinglePay(Integer.valueOf(obj
						.getString("singlePay")));
				if (obj.has("mostLikePic")) {
					mNearItem.setMostLikePic(obj.getString("mostLikePic"));
				}
				backList.add(mNearItem);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return backList;
	}
}
