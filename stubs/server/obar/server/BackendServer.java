/*
 * Stand-in for the app's HTTP backend, which cannot be had: a small working replacement that
 * answers every request the client in src/main/java makes, in the shape its readers parse, and
 * keeps real state in memory (users, photos and files, relations, gifts and gold coins, chats,
 * footprints, positions). Uploaded files are kept under target/server/files (emptied at start)
 * and served back under /cache/icon/, /cache/photo/, /cache/file/ and /uploads/props/; only the
 * next user id is kept across runs (target/server/next-user-id), since the chat server keeps the
 * accounts made for earlier ids.
 * Creating a user also creates the user's account on the chat server (prosody, 127.0.0.1:5222,
 * chat.messaging.example); chat messages posted over HTTP are delivered there (ChatRelay).
 *
 * The host name never matters (the app's many host names all point at 127.0.0.1 through the
 * hosts file); routing is on the path: /api/, /oubaAPI/, /chatAPI/, /messageAPI/, /appAPI/,
 * /payment.php, /, and the static trees. "x.action" and "x" are one route; "//" counts as "/".
 * Every JSON answer is plain ASCII (other characters are written as JSON escapes).
 *
 * Run it alone (binding port 80 needs root), from the project root:
 *   mvn -q test-compile exec:java -Dexec.mainClass=obar.server.BackendServer -Dexec.classpathScope=test
 * or, compiled by hand: java -cp <classes>:<smack jars> obar.server.BackendServer [port]
 * In tests: BackendServer server = BackendServer.start(80); int id = server.createUser(...);
 * server.addCoins(id, 500); ... server.stop(). Coins come only from addCoins: the billing pages
 * (payment.php, appAPI/recharge) record an order and answer that it is unpaid.
 */
package obar.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class BackendServer {

	static final String API_URL = "http://api.service.example";
	static final String MEDIA_URL = "http://api.media.example";
	static final String DEFAULT_LAT = "39.90960456049752";
	static final String DEFAULT_LNG = "116.3972282409668";
	static final int PAGE_SIZE = 20;
	static final int PURSUE_PRICE = 100;
	static final int COINS_PER_YUAN = 100;
	static final double EARTH_RADIUS = 6378.137;

	/** Profile keys a user may change through updateUser. */
	static final List<String> PROFILE_KEYS = java.util.Arrays.asList("name", "signature",
			"birthday", "region", "college", "company", "profession", "hobby", "introduction");
	/** Payout keys a user may change through updateMaster ("password" is the pay password). */
	static final List<String> MASTER_KEYS = java.util.Arrays.asList("bankName", "bankNo",
			"realName", "alipay", "phone", "singlePay", "password");

	static final class User {
		int id;
		String email, password, name, sex, role;
		String birthday = "1990-01-01";
		String region = "", profession = "", college = "", company = "", hobby = "",
				introduction = "", signature = "";
		String iconUrl, bgUrl = "";
		int goldCoin, singlePay, divideScale = 50;
		/** 0 for a new user; masterLevel 0 is a trainee host (fee cap 20), 1 regular, 2 senior. */
		int guestLevel, masterLevel;
		int payNumber, payValue, totalPay, sendGiftNumber, sendGiftValue, reciveGiftNumber,
				reciveGiftValue, incomeNumber, incomeValue, totalIncome;
		double lat = Double.parseDouble(DEFAULT_LAT), lng = Double.parseDouble(DEFAULT_LNG);
		boolean online;
		long addTime, loginTime;
		String qqKey = "", weiboKey = "";
		String bankName = "", bankNo = "", realName = "", alipay = "", phone = "",
				payPassword = "";
		/** Master application: 0 pending, 1 rejected, 2 none, 3 approved (the client's codes). */
		int masterStatus = 2;
		int appliedSinglePay;
		long masterAddTime;
		String masterReason = "";
		final Set<String> chatDays = new HashSet<String>();
	}

	static final class Photo {
		int id, userId, type, likenum;
		String url;
		final Set<Integer> likers = new HashSet<Integer>();
	}

	static final class Relation {
		int type, state;
		long time;
	}

	static final class Gift {
		final int id, payValue, type, color;
		final String name, url;

		Gift(int id, String name, String url, int payValue, int type, int color) {
			this.id = id;
			this.name = name;
			this.url = url;
			this.payValue = payValue;
			this.type = type;
			this.color = color;
		}
	}

	static final class GiftRecord {
		int fromId, toId, giftId, value;
		long time;
	}

	static final class Feed {
		int actor, target, type, count;
		long time;
	}

	static final class ChatMessage {
		String id, content, fileName;
		int fromId, toId, type, fileSize, singlePay;
		long time;
		String body;
	}

	static final class Exchange {
		int userId, goldCoin, cashValue, state;
		String reason;
		long time;
	}

	static final class Item {
		final int id, parentId;
		final String name;

		Item(int id, int parentId, String name) {
			this.id = id;
			this.parentId = parentId;
			this.name = name;
		}
	}

	static final Gift[] GIFTS = {
			new Gift(1, "玫瑰", "rose.png", 10, 0, 0xd81b60),
			new Gift(2, "棒棒糖", "lollipop.png", 5, 0, 0xffb300),
			new Gift(3, "巧克力", "chocolate.png", 20, 0, 0x6d4c41),
			new Gift(4, "香水", "perfume.png", 100, 1, 0x8e24aa),
			new Gift(5, "项链", "necklace.png", 200, 1, 0xfdd835),
			new Gift(6, "手表", "watch.png", 500, 1, 0x546e7a),
			new Gift(7, "跑车", "car.png", 1000, 2, 0xe53935),
			new Gift(8, "钻戒", "ring.png", 2000, 2, 0x4fc3f7),
			new Gift(9, "游艇", "yacht.png", 5000, 2, 0x1e88e5) };

	static final Item[] REGIONS = { new Item(1, 0, "北京"), new Item(2, 0, "上海"),
			new Item(3, 0, "广东"), new Item(4, 0, "浙江"), new Item(5, 0, "四川"),
			new Item(101, 1, "东城"), new Item(102, 1, "西城"), new Item(103, 1, "朝阳"),
			new Item(104, 1, "海淀"), new Item(201, 2, "黄浦"), new Item(202, 2, "浦东"),
			new Item(203, 2, "徐汇"), new Item(301, 3, "广州"), new Item(302, 3, "深圳"),
			new Item(303, 3, "珠海"), new Item(401, 4, "杭州"), new Item(402, 4, "宁波"),
			new Item(501, 5, "成都"), new Item(502, 5, "绵阳") };

	/** The first level (ids 1..5) is what the style filter sends as professionId. */
	static final Item[] PROFESSIONS = { new Item(1, 0, "平面模特"), new Item(2, 0, "在校学生"),
			new Item(3, 0, "自由职业"), new Item(4, 0, "舞蹈"), new Item(5, 0, "公司白领"),
			new Item(101, 1, "服装模特"), new Item(102, 1, "广告模特"), new Item(201, 2, "大学生"),
			new Item(202, 2, "研究生"), new Item(301, 3, "摄影师"), new Item(302, 3, "作家"),
			new Item(401, 4, "芭蕾"), new Item(402, 4, "街舞"), new Item(501, 5, "程序员"),
			new Item(502, 5, "产品经理"), new Item(503, 5, "设计师"), new Item(504, 5, "销售") };

	/**
	 * The day each star sign begins, in the style filter's order (birthdayId 1..12): 白羊座,
	 * 金牛座, 双子座, 巨蟹座, 狮子座, 处女座, 天秤座, 天蝎座, 射手座, 摩羯座, 水瓶座, 双鱼座.
	 */
	static final int[][] SIGN_STARTS = { { 3, 21 }, { 4, 20 }, { 5, 21 }, { 6, 22 }, { 7, 23 },
			{ 8, 23 }, { 9, 23 }, { 10, 24 }, { 11, 23 }, { 12, 22 }, { 1, 20 }, { 2, 19 } };

	private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	private final Map<Integer, Photo> photos = new LinkedHashMap<Integer, Photo>();
	private final Map<String, Relation> relations = new HashMap<String, Relation>();
	private final List<GiftRecord> giftRecords = new ArrayList<GiftRecord>();
	private final Map<String, Feed> feeds = new LinkedHashMap<String, Feed>();
	private final List<ChatMessage> messages = new ArrayList<ChatMessage>();
	private final List<Exchange> exchanges = new ArrayList<Exchange>();
	private final List<String> complaints = new ArrayList<String>();
	private final List<String> feedbacks = new ArrayList<String>();
	private final List<String> notifications = new ArrayList<String>();
	private final Map<String, Long> resetRequests = new LinkedHashMap<String, Long>();
	private final Map<Integer, List<Long>> shares = new HashMap<Integer, List<Long>>();
	private final List<String> orders = new ArrayList<String>();
	private int nextUserId = 10001;
	private int nextPhotoId = 1;
	private long nextChatNumber = System.currentTimeMillis();
	private long nextFileNumber = System.currentTimeMillis();
	private int latestVersionCode;
	private String latestUpdateUrl = "", latestDescription = "";
	private int latestType;
	private final Random random = new Random();

	private final File filesDir;
	private final File idFile;
	private final HttpServer http;
	private final ExecutorService executor;
	private final ChatRelay chat;

	private BackendServer(int port) throws IOException {
		File dir = new File(System.getProperty("obar.server.dir",
				new File(System.getProperty("user.dir"), "target/server").getPath()));
		filesDir = new File(dir, "files");
		deleteTree(filesDir);
		// user ids go on from the last run: the chat server keeps the accounts made for them
		idFile = new File(dir, "next-user-id");
		if (idFile.isFile()) {
			nextUserId = toInt(new String(Files.readAllBytes(idFile.toPath()),
					StandardCharsets.US_ASCII), nextUserId);
		}
		for (String sub : new String[] { "icon", "photo", "file", "props", "master" }) {
			new File(filesDir, sub).mkdirs();
		}
		// Gift pictures are plain coloured discs drawn by png at start-up, not real artwork. They
		// are what /uploads/props/ serves, and because the files folder is emptied first they are
		// written again on every run.
		for (Gift g : GIFTS) {
			Files.write(new File(filesDir, "props/" + g.url).toPath(), png(96, 96, g.color));
		}
		chat = new ChatRelay("127.0.0.1", 5222);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		executor = Executors.newCachedThreadPool();
		http.setExecutor(executor);
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				BackendServer.this.handle(ex);
			}
		});
	}

	/** Starts a fresh server (empty state) on 127.0.0.1:port. */
	public static BackendServer start(int port) throws IOException {
		BackendServer server = new BackendServer(port);
		server.http.start();
		log("listening on 127.0.0.1:" + server.port() + ", files in " + server.filesDir);
		return server;
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
		chat.close();
		log("stopped");
	}

	public static void main(String[] args) throws IOException {
		final BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				server.stop();
			}
		});
	}

	// ------------------------------------------------------------------ API for tests

	public int port() {
		return http.getAddress().getPort();
	}

	public File filesDir() {
		return filesDir;
	}

	/**
	 * Creates a user as sign-up does (password is the md5 hex the app sends and stores), with
	 * its chat account; role "0" or "1", sex "0" (male) or "1" (female). Returns the new id.
	 */
	public int createUser(String email, String md5Password, String name, String sex, String role) {
		User u;
		synchronized (this) {
			u = addUser(email, md5Password, name, sex, role);
		}
		chat.createAccount(String.valueOf(u.id), md5Password);
		return u.id;
	}

	/** The only way coins come into the system. */
	public synchronized void addCoins(int userId, int n) {
		users.get(userId).goldCoin += n;
	}

	/** The only way levels go up. */
	public synchronized void setLevels(int userId, int guestLevel, int masterLevel) {
		User u = users.get(userId);
		u.guestLevel = guestLevel;
		u.masterLevel = masterLevel;
	}

	public synchronized int getCoins(int userId) {
		return users.get(userId).goldCoin;
	}

	public synchronized void setPosition(int userId, double lat, double lng) {
		User u = users.get(userId);
		u.lat = lat;
		u.lng = lng;
	}

	/** The stored position { lat, lng } (updatePositionInfo, setPosition). */
	public synchronized double[] getPosition(int userId) {
		User u = users.get(userId);
		return new double[] { u.lat, u.lng };
	}

	/** Sets a profile key (as updateUser does) or a payout key (as updateMaster does). */
	public synchronized boolean setProfile(int userId, String key, String value) {
		User u = users.get(userId);
		return u != null && (updateProfile(u, key, value) || updateMasterField(u, key, value));
	}

	/** The latest client version that getClientVersion offers (versionCode 0: none). */
	public synchronized void setClientVersion(int versionCode, String updateUrl,
			String description, int type) {
		latestVersionCode = versionCode;
		latestUpdateUrl = updateUrl;
		latestDescription = description;
		latestType = type;
	}

	/** Decides a pending master application: approved users become role "1". */
	public synchronized void decideMaster(int userId, boolean approve, String reason) {
		User u = users.get(userId);
		u.masterStatus = approve ? 3 : 1;
		u.masterReason = reason == null ? "" : reason;
		if (approve) {
			u.role = "1";
			u.singlePay = u.appliedSinglePay;
		}
	}

	/**
	 * Decides a user's pending coin-to-cash exchanges (applyExchangeCash): done (state 1), or
	 * failed (state 2, the coins go back).
	 */
	public synchronized void decideExchanges(int userId, boolean done, String reason) {
		for (Exchange e : exchanges) {
			if (e.userId == userId && e.state == 0) {
				e.state = done ? 1 : 2;
				e.reason = reason == null ? "" : reason;
				if (!done) {
					users.get(userId).goldCoin += e.goldCoin;
				}
			}
		}
	}

	/**
	 * A user's value as the own-profile answer (getMasterInfo) holds it, payout keys included;
	 * "payPassword" gives the pay password. Null for an unknown user or key.
	 */
	public synchronized String field(int userId, String key) {
		User u = users.get(userId);
		if (u == null) {
			return null;
		}
		if ("payPassword".equals(key)) {
			return u.payPassword;
		}
		Object value = profile(u, true).get(key);
		return value == null ? null : String.valueOf(value);
	}

	/** The feedback received ("uid: content"), oldest first. */
	public synchronized List<String> complaints() {
		return new ArrayList<String>(complaints);
	}

	public synchronized List<String> feedbacks() {
		return new ArrayList<String>(feedbacks);
	}

	/** The push notices received ("fromId->toId: msg"), oldest first. */
	public synchronized List<String> notifications() {
		return new ArrayList<String>(notifications);
	}

	/** Whether a reset mail of this kind ("findPassword", "findPayPassword") went to the address. */
	public synchronized boolean resetMailSent(String kind, String email) {
		return resetRequests.containsKey(kind + ":" + email.toLowerCase(Locale.ROOT));
	}

	/** How many shares were rewarded to the user (getReward). */
	public synchronized int rewardedShares(int userId) {
		List<Long> list = shares.get(userId);
		return list == null ? 0 : list.size();
	}

	/** The JSON bodies of the chat messages stored for a recipient, oldest first. */
	public synchronized List<String> chatBodies(int toId) {
		List<String> list = new ArrayList<String>();
		for (ChatMessage m : messages) {
			if (m.toId == toId) {
				list.add(m.body);
			}
		}
		return list;
	}

	// ------------------------------------------------------------------ HTTP plumbing

	private void handle(HttpExchange ex) throws IOException {
		int code = 200;
		try {
			Request r = new Request(ex);
			String path = r.path;
			if (path.startsWith("/cache/") || path.startsWith("/uploads/")) {
				code = serveFile(ex, path);
				return;
			}
			String[] seg = path.substring(1).split("/");
			String prefix = seg.length > 1 ? seg[0] : "";
			String name = seg[seg.length - 1];
			String html = page(r, prefix, name);
			if (html != null) {
				send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
				return;
			}
			String json;
			if ("register".equals(name)) {
				json = register(r);
			} else {
				synchronized (this) {
					json = api(r, prefix, name);
				}
			}
			if (json == null) {
				code = 404;
				json = Json.result(1, "no such api: " + path);
			}
			send(ex, code, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			code = 500;
			e.printStackTrace();
			send(ex, 500, "application/json; charset=utf-8",
					Json.result(1, "server error").getBytes(StandardCharsets.UTF_8));
		} finally {
			log(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body)
			throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private int serveFile(HttpExchange ex, String path) throws IOException {
		String dir = null;
		if (path.startsWith("/cache/icon/")) {
			dir = "icon";
		} else if (path.startsWith("/cache/photo/")) {
			dir = "photo";
		} else if (path.startsWith("/cache/file/")) {
			dir = "file";
		} else if (path.startsWith("/uploads/props/")) {
			dir = "props";
		}
		String name = path.substring(path.lastIndexOf('/') + 1);
		File file = new File(filesDir, dir + "/" + name);
		if (dir == null || name.length() == 0 || name.startsWith(".") || !file.isFile()) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.US_ASCII));
			return 404;
		}
		String lower = name.toLowerCase(Locale.ROOT);
		String type = lower.endsWith(".png") ? "image/png"
				: lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "image/jpeg"
						: lower.endsWith(".mp3") ? "audio/mp3"
								: lower.endsWith(".amr") ? "audio/amr" : "application/octet-stream";
		send(ex, 200, type, Files.readAllBytes(file.toPath()));
		return 200;
	}

	// ------------------------------------------------------------------ JSON routes

	private String api(Request r, String prefix, String name) throws IOException {
		boolean task = "oubaAPI".equals(prefix);
		if ("getClientVersion".equals(name)) {
			// Only setClientVersion makes an update available. With the default version code of 0,
			// a client that sends a version of 0 or more is told it is up to date.
			if (latestVersionCode > r.getInt("versioncode", 0)) {
				return Json.result(0, Json.obj("versionCode", latestVersionCode, "updateUrl",
						latestUpdateUrl, "signature", "", "type", latestType,
						"updateDescription", latestDescription));
			}
			return Json.result(1, "已是最新版本");
		} else if ("login".equals(name)) {
			return login(r, task);
		} else if ("verifyThirdPartyKey".equals(name)) {
			// A key signs in only if it equals the qqKey or weiboKey stored for a user at
			// registration; nothing is checked with QQ or Sina Weibo, and an empty key never
			// matches.
			String key = r.get("key");
			for (User u : users.values()) {
				if (key.length() > 0 && (key.equals(u.qqKey) || key.equals(u.weiboKey))) {
					u.online = true;
					u.loginTime = System.currentTimeMillis();
					return Json.result(0, profile(u, true));
				}
			}
			return Json.result(1, "未注册");
		} else if ("findPassword".equals(name) || "findPayPassword".equals(name)) {
			String email = r.get("email");
			if (findByEmail(email) == null) {
				return Json.result(task ? 0 : 1, "该邮箱未注册");
			}
			// the client sends each request three times: one pending reset per address and kind
			String key = name + ":" + email.toLowerCase(Locale.ROOT);
			// The answer says a mail was sent, but nothing is mailed here: only the first request
			// for an address and kind is logged, and the stored key is what resetMailSent reports.
			if (!resetRequests.containsKey(key)) {
				log("reset mail (" + name + ") to " + email);
			}
			resetRequests.put(key, System.currentTimeMillis());
			return Json.result(task ? 1 : 0, "邮件已发送");
		} else if ("logout".equals(name)) {
			User u = user(r, "userId");
			if (u != null) {
				u.online = false;
			}
			return Json.result(0, "");
		} else if (name.startsWith("getListBy") || "getUserInfoByRandom".equals(name)
				|| "getBanner".equals(name)) {
			return lists(r, name);
		} else if ("getUserInfo".equals(name)) {
			User u = user(r, "userId");
			if (u == null) {
				return Json.result(1, "用户不存在");
			}
			return Json.result(0, Json.obj("id", str(u.id), "name", u.name, "sex", u.sex,
					"iconUrl", u.iconUrl));
		} else if ("getMasterInfo".equals(name)) {
			User u = user(r, "userId");
			if (u == null) {
				return Json.result(1, "用户不存在");
			}
			return Json.result(0, profile(u, !"chatAPI".equals(prefix)));
		} else if ("getMember".equals(name)) {
			return member(r);
		} else if ("updatePositionInfo".equals(name)) {
			User u = user(r, "userId");
			if (u == null) {
				return Json.result(1, "用户不存在");
			}
			String lng = r.get("gpslng").length() > 0 ? r.get("gpslng") : r.get("gpsLng");
			u.lat = toDouble(r.get("gpsLat"), u.lat);
			u.lng = toDouble(lng, u.lng);
			return Json.result(0, "ok");
		} else if ("addFeed".equals(name)) {
			User actor = user(r, "userId");
			User target = user(r, "friendId");
			if (actor == null || target == null) {
				return Json.result(1, "用户不存在");
			}
			addFeed(actor.id, target.id, r.getInt("type", 1));
			return Json.result(0, "");
		} else if ("getFeed".equals(name)) {
			return feedList(r);
		} else if ("setFriend".equals(name) || "getLikeList".equals(name)
				|| "getBeLikeList".equals(name) || "getFriendList".equals(name)
				|| "getBlackList".equals(name) || "toBeFriend".equals(name)
				|| "addComplaint".equals(name)) {
			return relations(r, name);
		} else if ("getGiftList".equals(name)) {
			int type = r.params.containsKey("type") ? r.getInt("type", 0) : r.getInt("userId", 0);
			List<Object> list = Json.list();
			for (Gift g : GIFTS) {
				if (g.type == type) {
					list.add(Json.obj("id", str(g.id), "name", g.name, "url", g.url, "payValue",
							str(g.payValue), "type", g.type));
				}
			}
			return Json.result(task ? 1 : 0, list);
		} else if ("sendGift".equals(name)) {
			return sendGift(r, task);
		} else if ("getReceiveGiftList".equals(name) || "getSendGiftList".equals(name)) {
			boolean received = "getReceiveGiftList".equals(name);
			int id = r.getInt("userId", -1);
			List<Object> list = Json.list();
			for (GiftRecord g : giftRecords) {
				if ((received ? g.toId : g.fromId) == id) {
					Gift gift = gift(g.giftId);
					list.add(Json.obj("giftId", str(gift.id), "name", gift.name, "url", gift.url,
							"payValue", str(gift.payValue)));
				}
			}
			return Json.result(0, list);
		} else if ("getAccount".equals(name) || "getExchangeGoldCoinInfo".equals(name)
				|| "getApplyExchangeCash".equals(name) || "applyExchangeCash".equals(name)) {
			return account(r, name);
		} else if ("sendMsgCharge".equals(name)) {
			User from = user(r, "fromId");
			User to = user(r, "toId");
			if (from == null || to == null) {
				return Json.result(1, "用户不存在");
			}
			// the older chat screen keeps its first message free itself: each charge it asks for is paid
			int price = price(from, to, false);
			if (from.goldCoin < price) {
				return Json.result(1, "金币不足");
			}
			charge(from, to, price);
			return Json.result(0, Json.obj("goldCoin", str(from.goldCoin)));
		} else if ("applyMaster".equals(name)) {
			return applyMaster(r);
		} else if ("getApplyMasterStatus".equals(name)) {
			User u = user(r, "userId");
			return Json.result(0, Json.obj("state", u == null ? 2 : u.masterStatus));
		} else if ("updateMaster".equals(name)) {
			User u = user(r, "userId");
			if (u == null || !updateMasterField(u, r.get("key"), r.get("value"))) {
				return Json.result(task ? 0 : 1, "修改失败");
			}
			return Json.result(task ? 1 : 0, "ok");
		} else if ("verifyMasterPayPassword".equals(name)) {
			User u = user(r, "userId");
			if (u == null) {
				return Json.result(1, "用户不存在");
			}
			String given = r.params.containsKey("password") ? r.params.get("password") : "";
			// "" asks whether no pay password is set yet; otherwise it must match
			boolean ok = given.length() == 0 ? u.payPassword.length() == 0
					: given.equals(u.payPassword);
			return Json.result(ok ? 0 : 1, ok ? "" : "密码错误");
		} else if ("updateUser".equals(name)) {
			User u = user(r, "userId");
			String key = r.get("key");
			String value = r.params.containsKey("value") ? r.params.get("value").trim() : "";
			if (u == null || !PROFILE_KEYS.contains(key)) {
				return Json.result(0, "不允许");
			}
			if (!updateProfile(u, key, value)) {
				return Json.result(0, "name".equals(key) ? "该昵称已被使用" : "格式不正确");
			}
			return Json.result(1, "ok");
		} else if ("getProfessionList".equals(name) || "getRegionList".equals(name)) {
			int parent = r.getInt("parentId", 0);
			List<Object> list = Json.list();
			for (Item item : "getRegionList".equals(name) ? REGIONS : PROFESSIONS) {
				if (item.parentId == parent) {
					list.add(Json.obj("id", str(item.id), "name", item.name));
				}
			}
			return Json.result(task ? 1 : 0, list);
		} else if ("uploadPhoto".equals(name) || "updateUserIcon".equals(name)
				|| "updateUserBg".equals(name)
				|| "getPhotos".equals(name) || "deletePhoto".equals(name)
				|| "likePhoto".equals(name)) {
			return photos(r, name);
		} else if ("chat".equals(name) || "sendMediaMsg".equals(name)
				|| "sendTextMsg".equals(name)) {
			return chat(r, name);
		} else if ("pushToIOSUser".equals(name)) {
			// Nothing is pushed to any device: the notice is only kept for notifications() and
			// logged, and this branch answers success whatever the ids are.
			notifications.add(r.get("fromid") + "->" + r.get("toId") + ": " + r.get("msg"));
			log("push to " + r.get("toId") + ": " + r.get("msg"));
			return Json.result(0, "");
		} else if ("feedback".equals(name)) {
			feedbacks.add(r.get("uid") + ": " + r.get("content"));
			return Json.result(0, "");
		} else if ("getReward".equals(name) || "isGetShareReward".equals(name)) {
			User u = user(r, "userId");
			if (u == null) {
				return Json.result(1, "用户不存在");
			}
			boolean sharedToday = false;
			List<Long> list = shares.get(u.id);
			for (long t : list == null ? new ArrayList<Long>() : list) {
				sharedToday |= day(t).equals(day(System.currentTimeMillis()));
			}
			if ("isGetShareReward".equals(name)) {
				return Json.result(sharedToday ? 1 : 0, "");
			}
			if (sharedToday) {
				return Json.result(1, "今天已领取");
			}
			// A share is only recorded with its time; no coins are credited for it. rewardedShares
			// and the reward page read this list, and the date check above allows one entry per
			// day.
			if (list == null) {
				shares.put(u.id, list = new ArrayList<Long>());
			}
			list.add(System.currentTimeMillis());
			return Json.result(0, "分享成功");
		}
		return null;
	}

	private String login(Request r, boolean task) {
		User u = findByEmail(r.get("email"));
		// The stored md5 hex is compared with what the client sends, ignoring case, and is not
		// hashed again here; an unknown address and a wrong password give the same answer.
		if (u == null || !u.password.equalsIgnoreCase(r.get("password"))) {
			return Json.result(task ? 0 : 1, "邮箱或密码错误");
		}
		u.online = true;
		u.loginTime = System.currentTimeMillis();
		Map<String, Object> profile = profile(u, true);
		if (task) {
			// the task-layer reader wants result 1 and the profile keys at the top level
			Map<String, Object> m = Json.obj("result", 1, "msg", "登录成功");
			m.putAll(profile);
			return Json.write(m);
		}
		return Json.result(0, profile);
	}

	private String register(Request r) throws IOException {
		String email = r.get("email");
		String password = r.get("password");
		String name = r.get("name");
		User u;
		synchronized (this) {
			if (email.length() == 0 || password.length() == 0 || name.length() == 0) {
				return Json.result(1, "注册信息不完整");
			}
			if (findByEmail(email) != null) {
				return Json.result(1, "该邮箱已被注册");
			}
			if (findByName(name) != null) {
				return Json.result(2, "该昵称已被使用");
			}
			u = addUser(email, password, name, "1".equals(r.get("sex")) ? "1" : "0", "0");
			if (isDate(r.get("birthday"))) {
				u.birthday = r.get("birthday");
			}
			u.qqKey = r.get("qqKey");
			u.weiboKey = r.get("weiboKey");
			u.region = r.get("region");
			Request.Upload photo = r.files.get("photo");
			if (photo != null && photo.data.length > 0) {
				writeIcon(u, photo.data);
			}
		}
		chat.createAccount(String.valueOf(u.id), password);
		return Json.result(0, "注册成功");
	}

	private String lists(Request r, String name) {
		List<User> list = new ArrayList<User>();
		String role = r.get("role");
		for (User u : users.values()) {
			if (role.length() == 0 || role.equals(u.role)) {
				list.add(u);
			}
		}
		if ("getUserInfoByRandom".equals(name)) {
			if (list.isEmpty()) {
				return Json.result(1, "没有用户");
			}
			return Json.result(0, person(list.get(random.nextInt(list.size())), user(r, "userId")));
		}
		if ("getListBySearch".equals(name)) {
			String term = r.get("search");
			List<User> found = new ArrayList<User>();
			for (User u : list) {
				if (term.length() > 0 && (u.name.contains(term) || str(u.id).equals(term))) {
					found.add(u);
				}
			}
			list = found;
		} else if ("getListByStyle".equals(name)) {
			// sex 0/1; age 1..3 (under 18, 18 to 29, 30 and over), professionId 1..5,
			// birthdayId 1..12 (star sign); a filter left out or 0 takes everyone
			String sex = r.get("sex");
			int age = r.getInt("age", 0);
			int profession = r.getInt("professionId", 0);
			int sign = r.getInt("birthdayId", 0);
			List<User> found = new ArrayList<User>();
			for (User u : list) {
				int years = toInt(age(u), 0);
				if ((!("0".equals(sex) || "1".equals(sex)) || sex.equals(u.sex))
						&& (age < 1 || age > 3 || (age == 1 ? years < 18
								: age == 2 ? years >= 18 && years < 30 : years >= 30))
						&& (profession <= 0 || hasProfession(u, profession))
						&& (sign <= 0 || sign == sign(u))) {
					found.add(u);
				}
			}
			if (found.isEmpty()) {
				// no list at all: the style screen then says "没有更多数据!"
				return Json.result(1, "没有符合条件的用户");
			}
			list = found;
		} else if ("getListByRecommend".equals(name)) {
			Collections.sort(list, new Comparator<User>() {
				public int compare(User a, User b) {
					return a.online != b.online ? (a.online ? -1 : 1) : b.id - a.id;
				}
			});
		} else if ("getListByIncome".equals(name)) {
			Collections.sort(list, new Comparator<User>() {
				public int compare(User a, User b) {
					return b.totalIncome - a.totalIncome;
				}
			});
		} else if ("getListByLike".equals(name) || "getBanner".equals(name)) {
			Collections.sort(list, new Comparator<User>() {
				public int compare(User a, User b) {
					return totallike(b) - totallike(a);
				}
			});
		} else if ("getListByDistance".equals(name)) {
			final double lat = toDouble(r.get("gpslat"), toDouble(r.get("gpsLat"), 0));
			final double lng = toDouble(r.get("gpslng"), toDouble(r.get("gpsLng"), 0));
			Collections.sort(list, new Comparator<User>() {
				public int compare(User a, User b) {
					return Double.compare(distance(a, lat, lng), distance(b, lat, lng));
				}
			});
		} else if ("getListByEncounter".equals(name)) {
			Collections.sort(list, new Comparator<User>() {
				public int compare(User a, User b) {
					return Long.compare(lastSeen(b), lastSeen(a));
				}
			});
		}
		if ("getBanner".equals(name)) {
			List<Object> banners = Json.list();
			for (User u : list.subList(0, Math.min(3, list.size()))) {
				String picture = "banner_" + u.id + ".png";
				File file = new File(filesDir, "photo/" + picture);
				if (!file.isFile()) {
					try {
						// Banner pictures are drawn discs rather than real pictures. Each one is
						// written into photo/ once per user, and the isFile check skips it on
						// later calls.
						Files.write(file.toPath(), png(640, 240, 0x3949ab + u.id * 0x1f3d % 0x7f7f7f));
					} catch (IOException e) {
						log("banner picture not written: " + e.getMessage());
					}
				}
				banners.add(Json.obj("pictureUrl", API_URL + "/cache/photo/" + picture, "title",
						u.name, "userId", str(u.id), "masterId", str(u.id)));
			}
			return Json.result(0, banners);
		}
		int page = Math.max(1, r.getInt("page", 1));
		List<Object> out = Json.list();
		boolean paged = r.params.containsKey("page");
		for (int i = paged ? (page - 1) * PAGE_SIZE : 0; i < list.size()
				&& (!paged || i < page * PAGE_SIZE); i++) {
			out.add(person(list.get(i), user(r, "userId")));
		}
		return Json.result(0, out);
	}

	private String member(Request r) {
		User friend = user(r, "friendId");
		User viewer = user(r, "id");
		if (friend == null) {
			return Json.result(1, "用户不存在");
		}
		Relation rel = viewer == null ? null : relations.get(viewer.id + ":" + friend.id);
		Relation back = viewer == null ? null : relations.get(friend.id + ":" + viewer.id);
		List<Object> open = Json.list();
		List<Object> secret = Json.list();
		for (Photo p : photos.values()) {
			if (p.userId == friend.id) {
				(p.type == 1 ? secret : open).add(photo(p));
			}
		}
		Map<String, Object> profile = profile(friend, false);
		return Json.result(0, Json.obj("memberInfo", profile,
				"relationshipInfo", Json.obj(
						"type", rel == null ? "" : str(rel.type),
						"state", rel == null ? "" : str(rel.state),
						"isBlack", isBlack(viewer, friend)),
				"reserveRelationshipInfo", Json.obj(
						"reserveType", back == null ? "" : str(back.type),
						"reserveState", back == null ? "" : str(back.state)),
				"openImgs", open, "secretImgs", secret));
	}

	private String relations(Request r, String name) {
		User me = user(r, "userId");
		if (me == null) {
			return Json.result(1, "用户不存在");
		}
		if ("setFriend".equals(name) || "toBeFriend".equals(name)
				|| "addComplaint".equals(name)) {
			User other = user(r, "addComplaint".equals(name) ? "toUserId" : "friendId");
			if (other == null || other == me) {
				return Json.result(1, "用户不存在");
			}
			if ("addComplaint".equals(name)) {
				complaints.add(me.id + "->" + other.id + ": " + r.get("content") + " "
						+ r.get("description"));
				return Json.result(0, "");
			}
			if ("toBeFriend".equals(name)) {
				int price = "1".equals(me.role) ? 0 : PURSUE_PRICE;
				if (me.goldCoin < price) {
					return Json.result(1, "金币不足，请充值");
				}
				me.goldCoin -= price;
				me.totalPay += price;
				other.goldCoin += price;
				other.totalIncome += price;
				setRelation(me, other, 1, 1);
				addFeed(me.id, other.id, 4);
				deliver(me, other, 3, me.name + "追求了你", "", 0, price);
				// the client toasts its success text only for an answer without "result"
				return Json.write(Json.obj("msg", "发送追求成功"));
			}
			// one relation per ordered pair: type 1 like, 0 blacklist; state 0 cancels either
			setRelation(me, other, r.getInt("type", 1), r.getInt("state", 1));
			return Json.result(0, "ok");
		}
		List<Object> list = Json.list();
		for (User u : users.values()) {
			Relation mine = relations.get(me.id + ":" + u.id);
			Relation theirs = relations.get(u.id + ":" + me.id);
			boolean iLike = mine != null && mine.type == 1 && mine.state == 1;
			boolean likesMe = theirs != null && theirs.type == 1 && theirs.state == 1;
			boolean black = mine != null && mine.type == 0 && mine.state == 1;
			if ("getLikeList".equals(name) && iLike || "getBeLikeList".equals(name) && likesMe
					|| "getFriendList".equals(name) && iLike && likesMe
					|| "getBlackList".equals(name) && black) {
				list.add(person(u, me));
			}
		}
		return Json.result(0, list);
	}

	private String sendGift(Request r, boolean task) {
		User from = user(r, "fromId");
		User to = user(r, "toId");
		Gift gift = gift(r.getInt("giftId", -1));
		if (from == null || to == null || gift == null) {
			return Json.result(task ? 0 : 1, "礼物或用户不存在");
		}
		// a host (role 1) gives gifts for free, as the client computes it
		int price = "1".equals(from.role) ? 0 : gift.payValue;
		if (from.goldCoin < price) {
			return Json.result(task ? 0 : 1, "金币不足");
		}
		from.goldCoin -= price;
		from.sendGiftNumber++;
		from.sendGiftValue += price;
		from.totalPay += price;
		to.goldCoin += price;
		to.reciveGiftNumber++;
		to.reciveGiftValue += price;
		to.totalIncome += price;
		GiftRecord g = new GiftRecord();
		g.fromId = from.id;
		g.toId = to.id;
		g.giftId = gift.id;
		g.value = price;
		g.time = System.currentTimeMillis();
		giftRecords.add(g);
		return Json.result(task ? 1 : 0, Json.obj("goldCoin", str(from.goldCoin)));
	}

	private String account(Request r, String name) {
		User u = user(r, "userId");
		if (u == null) {
			return Json.result(1, "用户不存在");
		}
		if ("getAccount".equals(name)) {
			return Json.result(0, Json.obj("goldCoin", str(u.goldCoin), "totalPay", str(u.totalPay),
					"sendGiftValue", str(u.sendGiftValue), "sendGiftNumber", str(u.sendGiftNumber),
					"payValue", str(u.payValue), "payNumber", str(u.payNumber), "totalIncome",
					str(u.totalIncome), "reciveGiftValue", str(u.reciveGiftValue),
					"reciveGiftNumber", str(u.reciveGiftNumber), "incomeValue",
					str(u.incomeValue), "incomeNumber", str(u.incomeNumber)));
		}
		if ("applyExchangeCash".equals(name)) {
			// the coins are held back while the exchange is under review
			int coins = r.getInt("goldCoin", 0);
			if (coins <= 0 || coins > u.goldCoin) {
				return Json.result(1, "可兑换金币不足");
			}
			// The coins leave the balance at once, and no cash is paid out anywhere. Only
			// decideExchanges ends the review, and it gives the coins back when the exchange
			// fails.
			u.goldCoin -= coins;
			Exchange e = new Exchange();
			e.userId = u.id;
			e.goldCoin = coins;
			// Integer division truncates: 250 coins make a cashValue of 2, and the 50 left over
			// are still taken from the balance.
			e.cashValue = coins / COINS_PER_YUAN;
			e.reason = "";
			e.time = System.currentTimeMillis();
			exchanges.add(e);
			return Json.result(0, "已提交");
		}
		List<Object> list = Json.list();
		int exchanging = 0, exchanged = 0, cash = 0;
		for (Exchange e : exchanges) {
			if (e.userId == u.id) {
				list.add(Json.obj("goldCoin", str(e.goldCoin), "cashValue", str(e.cashValue),
						"state", str(e.state), "addTime", time(e.time), "reason", e.reason));
				if (e.state == 0) {
					exchanging += e.goldCoin;
				} else if (e.state == 1) {
					exchanged += e.goldCoin;
					cash += e.cashValue;
				}
			}
		}
		if ("getApplyExchangeCash".equals(name)) {
			return Json.result(0, list);
		}
		return Json.result(0, Json.obj("goldCoin", str(u.goldCoin), "exchangingGoldCoin",
				str(exchanging), "exchangeGoldCoin", str(exchanged), "unExchangeGoldCoin",
				str(u.goldCoin), "exchangeCash", str(cash)));
	}

	private String applyMaster(Request r) throws IOException {
		User u = user(r, r.params.containsKey("userId") ? "userId" : "id");
		if (u == null) {
			return Json.result(1, "用户不存在");
		}
		for (String key : MASTER_KEYS) {
			if (r.params.containsKey(key) && !"singlePay".equals(key)) {
				updateMasterField(u, key, r.get(key));
			}
		}
		if (r.params.containsKey("singlePay")) {
			u.appliedSinglePay = Math.max(0, r.getInt("singlePay", 0));
		}
		Request.Upload photo = r.files.get("photo");
		if (photo != null) {
			Files.write(new File(filesDir, "master/" + u.id + "_master.jpg").toPath(), photo.data);
		}
		// The application stays pending (0) here, since nothing in this server reviews it. Only
		// decideMaster approves or rejects it, so role and singlePay keep their old values until
		// then; the requested price waits in appliedSinglePay.
		u.masterStatus = 0;
		u.masterAddTime = System.currentTimeMillis();
		u.masterReason = "";
		return Json.result(0, "已提交");
	}

	private String photos(Request r, String name) throws IOException {
		if ("getPhotos".equals(name)) {
			int id = r.getInt("userId", -1);
			int type = r.getInt("type", -1);
			List<Object> list = Json.list();
			for (Photo p : photos.values()) {
				if (p.userId == id && (type < 0 || p.type == type)) {
					list.add(photo(p));
				}
			}
			return Json.result(0, list);
		}
		if ("deletePhoto".equals(name)) {
			String url = r.get("url");
			for (Photo p : photos.values()) {
				if (p.url.equals(url)) {
					photos.remove(p.id);
					new File(filesDir, "photo/" + p.url).delete();
					// the client reads "result" as a boolean: true is success
					return Json.write(Json.obj("result", true, "msg", "deleted"));
				}
			}
			return Json.write(Json.obj("result", false, "msg", "照片不存在"));
		}
		if ("likePhoto".equals(name)) {
			User u = user(r, "userId");
			Photo p = photos.get(r.getInt("photoId", -1));
			if (u == null || p == null || !p.likers.add(u.id)) {
				return Json.result(1, "不能重复赞");
			}
			p.likenum++;
			return Json.result(0, Json.obj("likenum", str(p.likenum)));
		}
		Request.Upload upload = r.files.get("photo");
		if (upload == null || upload.data.length == 0) {
			return Json.result(1, "没有文件");
		}
		User u = user(r, "userId");
		if (u == null) {
			return Json.result(1, "用户不存在");
		}
		if ("updateUserIcon".equals(name)) {
			writeIcon(u, upload.data);
			return Json.result(0, "");
		}
		if ("updateUserBg".equals(name)) {
			u.bgUrl = "bg_" + u.id + ".jpg";
			Files.write(new File(filesDir, "icon/" + u.bgUrl).toPath(), upload.data);
			return Json.result(0, "");
		}
		// photo names must be digits only: the client recovers them as the last run of digits
		String file = upload.fileName == null ? "" : new File(upload.fileName).getName();
		if (!file.matches("[0-9]+\\.jpg") || new File(filesDir, "photo/" + file).exists()) {
			file = fileName("jpg");
		}
		Files.write(new File(filesDir, "photo/" + file).toPath(), upload.data);
		Photo p = new Photo();
		p.id = nextPhotoId++;
		p.userId = u.id;
		p.type = r.getInt("type", 0) == 1 ? 1 : 0;
		p.url = file;
		photos.put(p.id, p);
		return Json.result(0, Json.obj("id", str(p.id), "url", p.url));
	}

	private String chat(Request r, String name) throws IOException {
		User from = user(r, "fromId");
		User to = user(r, "toId");
		if (from == null || to == null) {
			return Json.result(1, "用户不存在");
		}
		Request.Upload upload = r.files.get("file");
		if ("sendMediaMsg".equals(name)) {
			// an upload only: the client sends the returned URL as its own chat message
			if (upload == null || upload.data.length == 0) {
				return Json.result(1, "没有文件");
			}
			String file = fileName(extension(upload.fileName, r.get("fileExtension"), "jpg"));
			Files.write(new File(filesDir, "file/" + file).toPath(), upload.data);
			return Json.result(0, Json.obj("media_url", MEDIA_URL + "/cache/file/" + file));
		}
		Relation black = relations.get(to.id + ":" + from.id);
		if (black != null && black.type == 0 && black.state == 1) {
			return Json.result("sendTextMsg".equals(name) ? 0 : 1, "对方已将你加入黑名单");
		}
		String mime = r.get("mediaType").length() > 0 ? r.get("mediaType") : r.get("mimeType");
		int type = "sendTextMsg".equals(name) || mime.startsWith("text") ? 0
				: mime.startsWith("audio") ? 1 : 2;
		if (type != 0 && (upload == null || upload.data.length == 0)) {
			return Json.result(1, "没有文件");
		}
		int price = price(from, to, true);
		if (from.goldCoin < price) {
			return Json.result("sendTextMsg".equals(name) ? 0 : 1, "金币不足");
		}
		charge(from, to, price);
		String content;
		String file = "";
		int size;
		if (type == 0) {
			content = "sendTextMsg".equals(name) ? r.get("msg") : r.get("content");
			size = content.length();
		} else {
			file = fileName(extension(upload.fileName, r.get("fileExtension"),
					type == 1 ? "mp3" : "jpg"));
			Files.write(new File(filesDir, "file/" + file).toPath(), upload.data);
			content = MEDIA_URL + "/cache/file/" + file;
			size = type == 1 ? recordMillis(r.get("recordLength")) : 0;
		}
		deliver(from, to, type, content, file, size, price);
		if ("sendTextMsg".equals(name)) {
			return Json.result(1, "");
		}
		return Json.result(0, type == 0 ? Json.obj("text", content) : Json.obj("url", content));
	}

	// ------------------------------------------------------------------ HTML pages

	private String page(Request r, String prefix, String name) {
		if ("/".equals(r.path)) {
			synchronized (this) {
				return html("欢迎", "<p>用户 " + users.size() + " 位，照片 " + photos.size()
						+ " 张，聊天消息 " + messages.size() + " 条。</p>");
			}
		}
		if ("/payment.php".equals(r.path) || "appAPI".equals(prefix) && "recharge".equals(name)) {
			String id = r.get("userid").length() > 0 ? r.get("userid") : r.get("userId");
			String amount = r.get("amount").length() > 0 ? r.get("amount") : r.get("payValue");
			synchronized (this) {
				User u = users.get(toInt(id, -1));
				if (u == null) {
					return html("充值", "<p>用户不存在。</p>");
				}
				StringBuilder sb = new StringBuilder("<p>账户 " + u.id + " (" + esc(u.name)
						+ ")，当前金币：" + u.goldCoin + "</p>");
				if (toInt(amount, 0) > 0) {
					orders.add(u.id + ":" + toInt(amount, 0) + ":" + System.currentTimeMillis());
					sb.append("<p>订单 #" + orders.size() + "：" + toInt(amount, 0)
							+ " 金币，状态：未支付。支付通道未开通，账户金币没有变化。</p>");
				} else {
					for (int n : new int[] { 1000, 5000, 10000, 50000, 100000 }) {
						sb.append("<p><a href=\"/payment.php?userid=" + u.id + "&amount=" + n
								+ "\">充值 " + n + " 金币</a></p>");
					}
				}
				return html("充值", sb.toString());
			}
		}
		if ("appAPI".equals(prefix) && "reward".equals(name)) {
			synchronized (this) {
				User u = users.get(r.getInt("userId", -1));
				if (u == null) {
					return html("奖励", "<p>用户不存在。</p>");
				}
				StringBuilder sb = new StringBuilder("<p>分享应用，每天可领取一次分享奖励。</p>");
				List<Long> list = shares.get(u.id);
				if (list == null || list.isEmpty()) {
					sb.append("<p>还没有分享记录。</p>");
				} else {
					for (long t : list) {
						sb.append("<p>" + time(t) + " 分享成功</p>");
					}
				}
				return html("奖励", sb.toString());
			}
		}
		return null;
	}

	private static String html(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
				+ "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// ------------------------------------------------------------------ state helpers

	private User addUser(String email, String md5Password, String name, String sex, String role) {
		User u = new User();
		u.id = nextUserId++;
		u.email = email;
		u.password = md5Password;
		u.name = name;
		u.sex = sex;
		u.role = role;
		u.iconUrl = u.id + ".jpg";
		u.addTime = System.currentTimeMillis();
		users.put(u.id, u);
		try {
			Files.write(idFile.toPath(), str(nextUserId).getBytes(StandardCharsets.US_ASCII));
		} catch (IOException e) {
			log("user id counter not saved: " + e.getMessage());
		}
		log("user " + u.id + " created (" + email + ", role " + role + ")");
		return u;
	}

	private User user(Request r, String key) {
		return users.get(toInt(r.get(key), -1));
	}

	private User findByEmail(String email) {
		for (User u : users.values()) {
			if (email.length() > 0 && u.email.equalsIgnoreCase(email)) {
				return u;
			}
		}
		return null;
	}

	private User findByName(String name) {
		for (User u : users.values()) {
			if (u.name.equals(name)) {
				return u;
			}
		}
		return null;
	}

	private static Gift gift(int id) {
		for (Gift g : GIFTS) {
			if (g.id == id) {
				return g;
			}
		}
		return null;
	}

	private boolean updateProfile(User u, String key, String value) {
		if (!PROFILE_KEYS.contains(key)) {
			return false;
		}
		if ("name".equals(key)) {
			User other = findByName(value);
			if (value.length() == 0 || other != null && other != u) {
				return false;
			}
			u.name = value;
		} else if ("birthday".equals(key)) {
			if (!isDate(value)) {
				return false;
			}
			u.birthday = value;
		} else if ("signature".equals(key)) {
			u.signature = value;
		} else if ("region".equals(key)) {
			u.region = value;
		} else if ("college".equals(key)) {
			u.college = value;
		} else if ("company".equals(key)) {
			u.company = value;
		} else if ("profession".equals(key)) {
			u.profession = value;
		} else if ("hobby".equals(key)) {
			u.hobby = value;
		} else {
			u.introduction = value;
		}
		return true;
	}

	private boolean updateMasterField(User u, String key, String value) {
		if ("bankName".equals(key)) {
			u.bankName = value;
		} else if ("bankNo".equals(key)) {
			u.bankNo = value;
		} else if ("realName".equals(key)) {
			u.realName = value;
		} else if ("alipay".equals(key)) {
			u.alipay = value;
		} else if ("phone".equals(key)) {
			u.phone = value;
		} else if ("password".equals(key)) {
			u.payPassword = value;
		} else if ("singlePay".equals(key) && toInt(value, -1) >= 0) {
			u.singlePay = toInt(value, 0);
		} else {
			return false;
		}
		return true;
	}

	private void setRelation(User me, User other, int type, int state) {
		String key = me.id + ":" + other.id;
		Relation rel = relations.get(key);
		if (rel == null) {
			relations.put(key, rel = new Relation());
		}
		rel.type = type;
		rel.state = state;
		rel.time = System.currentTimeMillis();
	}

	private void addFeed(int actor, int target, int type) {
		String key = actor + ":" + target;
		Feed f = feeds.remove(key);
		if (f == null) {
			f = new Feed();
			f.actor = actor;
			f.target = target;
		}
		f.type = type;
		f.count++;
		f.time = System.currentTimeMillis();
		feeds.put(key, f);
	}

	private String feedList(Request r) {
		User me = user(r, "userId");
		List<Object> list = Json.list();
		List<Feed> mine = new ArrayList<Feed>();
		for (Feed f : feeds.values()) {
			if (me != null && f.target == me.id && users.containsKey(f.actor)) {
				mine.add(f);
			}
		}
		Collections.reverse(mine);
		String[] texts = { "看过你", "看过你", "查看了你的照片", "收藏了你的照片", "喜欢了你", "送了你礼物",
				"收藏了你的头像", "分享了你" };
		for (Feed f : mine) {
			Map<String, Object> m = person(users.get(f.actor), me);
			m.put("addTime", time(f.time));
			m.put("visitContent", texts[f.type >= 0 && f.type < texts.length ? f.type : 1]);
			m.put("visitNum", str(f.count));
			list.add(m);
		}
		return Json.result(0, list);
	}

	/** Price of one message: a guest (role 0) pays a host's price; firstFree: the first is free. */
	private int price(User from, User to, boolean firstFree) {
		if (!"0".equals(from.role) || !"1".equals(to.role) || to.singlePay <= 0) {
			return 0;
		}
		if (!firstFree) {
			return to.singlePay;
		}
		for (ChatMessage m : messages) {
			if (m.fromId == from.id && m.toId == to.id && m.type != 3) {
				return to.singlePay;
			}
		}
		return 0;
	}

	private void charge(User from, User to, int price) {
		if (price <= 0) {
			return;
		}
		from.goldCoin -= price;
		from.payNumber++;
		from.payValue += price;
		from.totalPay += price;
		to.goldCoin += price;
		to.incomeNumber++;
		to.incomeValue += price;
		to.totalIncome += price;
	}

	/** Stores one chat message and hands it to the chat server for the recipient. */
	private void deliver(User from, User to, int type, String content, String fileName,
			int fileSize, int singlePay) {
		ChatMessage m = new ChatMessage();
		// unique beyond this run too: the app keeps chat ids as a primary key
		m.id = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(System.currentTimeMillis())
				+ (nextChatNumber++);
		m.fromId = from.id;
		m.toId = to.id;
		m.type = type;
		m.content = content;
		m.fileName = fileName;
		m.fileSize = fileSize;
		m.singlePay = singlePay;
		m.time = System.currentTimeMillis();
		m.body = Json.write(Json.obj("id", m.id, "fromId", str(from.id), "toId", str(to.id),
				"type", type, "content", content, "fileName", fileName, "fileSize", fileSize,
				"senderName", from.name, "senderIcon", from.iconUrl, "addTime", time(m.time),
				"singlePay", singlePay));
		messages.add(m);
		from.chatDays.add(day(m.time));
		to.chatDays.add(day(m.time));
		chat.deliver(str(to.id), m.body);
	}

	private void writeIcon(User u, byte[] data) throws IOException {
		u.iconUrl = u.id + ".jpg";
		Files.write(new File(filesDir, "icon/" + u.id + ".jpg").toPath(), data);
		// the thumbnail name the lists load; the picture itself is a copy
		Files.write(new File(filesDir, "icon/" + u.id + "_120.jpg").toPath(), data);
	}

	/** A new digit-only file name with the given extension. */
	private String fileName(String extension) {
		return (nextFileNumber++) + "." + extension;
	}

	private static String extension(String uploadName, String given, String def) {
		String ext = given == null ? "" : given.replaceAll("[^A-Za-z0-9]", "");
		if (ext.length() == 0 && uploadName != null && uploadName.lastIndexOf('.') >= 0) {
			ext = uploadName.substring(uploadName.lastIndexOf('.') + 1).replaceAll("[^A-Za-z0-9]", "");
		}
		if (ext.length() == 0 || "image".equals(ext)) {
			ext = def;
		}
		return ext.toLowerCase(Locale.ROOT);
	}

	private Map<String, Object> profile(User u, boolean own) {
		Map<String, Object> m = Json.obj("id", str(u.id), "userId", str(u.id), "name", u.name,
				"sex", u.sex, "role", u.role, "birthday", u.birthday, "region", u.region,
				"profession", u.profession, "college", u.college, "company", u.company,
				"hobby", u.hobby, "introduction", u.introduction, "signature", u.signature,
				"iconUrl", u.iconUrl, "bgUrl", u.bgUrl, "goldCoin", str(u.goldCoin),
				"singlePay", str(u.singlePay), "chatDays", str(u.chatDays.size()),
				"guestLevel", str(u.guestLevel), "masterLevel", str(u.masterLevel),
				"divideScale", str(u.divideScale),
				"totallike", str(totallike(u)), "online", u.online ? "1" : "0",
				"hadPhotos", hadPhotos(u), "payNumber", str(u.payNumber),
				"payValue", str(u.payValue), "totalPay", str(u.totalPay),
				"sendGiftNumber", str(u.sendGiftNumber), "sendGiftValue", str(u.sendGiftValue),
				"reciveGiftNumber", str(u.reciveGiftNumber),
				"reciveGiftValue", str(u.reciveGiftValue), "incomeNumber", str(u.incomeNumber),
				"incomeValue", str(u.incomeValue), "totalIncome", str(u.totalIncome));
		if (own) {
			String[] states = { "审核中", "未通过", "", "已通过" };
			m.put("email", u.email);
			m.put("bankName", u.bankName);
			m.put("bankNo", u.bankNo);
			m.put("realName", u.realName);
			m.put("alipay", u.alipay);
			m.put("phone", u.phone);
			m.put("masterState", states[u.masterStatus]);
			m.put("masterAddTime", u.masterStatus == 2 ? "" : time(u.masterAddTime));
			m.put("masterReason", u.masterReason);
		}
		return m;
	}

	/** A person as the discover, relation, search and footprint lists show one. */
	private Map<String, Object> person(User u, User viewer) {
		return Json.obj("id", str(u.id), "name", u.name, "sex", u.sex,
				"role", toInt(u.role, 0), "age", age(u), "birthday", u.birthday,
				"signature", u.signature, "description", u.signature,
				"introduction", u.introduction, "region", u.region, "iconUrl", u.iconUrl,
				"bgUrl", u.bgUrl, "goldCoin", str(u.goldCoin), "hadPhotos", hadPhotos(u),
				"online", u.online ? 1 : 0, "gpsLat", String.valueOf(u.lat),
				"gpsLng", String.valueOf(u.lng), "guestLevel", str(u.guestLevel),
				"masterLevel", str(u.masterLevel),
				"singlePay", u.singlePay, "totallike", totallike(u),
				"mostLikePic", mostLikePic(u), "isBlack", isBlack(viewer, u),
				"loginTime", time(lastSeen(u)));
	}

	/** "0" where the viewer has blacklisted u (the client reads 0 as blacklisted), else "1". */
	private String isBlack(User viewer, User u) {
		Relation rel = viewer == null ? null : relations.get(viewer.id + ":" + u.id);
		return rel != null && rel.type == 0 && rel.state == 1 ? "0" : "1";
	}

	private static Map<String, Object> photo(Photo p) {
		return Json.obj("id", str(p.id), "url", p.url, "likenum", str(p.likenum));
	}

	/** Users who like u, plus the likes on u's photos. */
	private int totallike(User u) {
		int n = 0;
		for (Map.Entry<String, Relation> e : relations.entrySet()) {
			if (e.getKey().endsWith(":" + u.id) && e.getValue().type == 1
					&& e.getValue().state == 1) {
				n++;
			}
		}
		for (Photo p : photos.values()) {
			if (p.userId == u.id) {
				n += p.likenum;
			}
		}
		return n;
	}

	private String hadPhotos(User u) {
		for (Photo p : photos.values()) {
			if (p.userId == u.id) {
				return "1";
			}
		}
		return "0";
	}

	/** The most-liked public photo, "" when there is none. */
	private String mostLikePic(User u) {
		Photo best = null;
		for (Photo p : photos.values()) {
			if (p.userId == u.id && p.type == 0 && (best == null || p.likenum > best.likenum)) {
				best = p;
			}
		}
		return best == null ? "" : best.url;
	}

	/** Whether the profession ("name" or "name,sub") is the given first-level one or under it. */
	private static boolean hasProfession(User u, int id) {
		for (String part : u.profession.split(",")) {
			for (Item item : PROFESSIONS) {
				if (item.name.equals(part.trim()) && (item.id == id || item.parentId == id)) {
					return true;
				}
			}
		}
		return false;
	}

	/** The star sign (1..12 as in SIGN_STARTS) of the birthday, 0 when it can't be read. */
	private static int sign(User u) {
		if (!isDate(u.birthday)) {
			return 0;
		}
		int month = Integer.parseInt(u.birthday.substring(5, 7));
		int day = Integer.parseInt(u.birthday.substring(8, 10));
		for (int i = 0; i < SIGN_STARTS.length; i++) {
			int next = (i + 1) % SIGN_STARTS.length;
			if (month == SIGN_STARTS[i][0] && day >= SIGN_STARTS[i][1]
					|| month == SIGN_STARTS[next][0] && day < SIGN_STARTS[next][1]) {
				return i + 1;
			}
		}
		return 0;
	}

	private static long lastSeen(User u) {
		return u.loginTime > 0 ? u.loginTime : u.addTime;
	}

	private static String age(User u) {
		try {
			Calendar born = Calendar.getInstance();
			born.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(u.birthday));
			Calendar now = Calendar.getInstance();
			int age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
			if (now.get(Calendar.DAY_OF_YEAR) < born.get(Calendar.DAY_OF_YEAR)) {
				age--;
			}
			return String.valueOf(Math.max(0, age));
		} catch (ParseException e) {
			return "0";
		}
	}

	/** Haversine distance in kilometres. */
	static double distance(User u, double lat, double lng) {
		double a = Math.toRadians(u.lat - lat);
		double b = Math.toRadians(u.lng - lng);
		double h = Math.pow(Math.sin(a / 2), 2) + Math.cos(Math.toRadians(u.lat))
				* Math.cos(Math.toRadians(lat)) * Math.pow(Math.sin(b / 2), 2);
		return 2 * Math.asin(Math.sqrt(h)) * EARTH_RADIUS;
	}

	/** "5''" or "1'02''" (what the client sends) in milliseconds. */
	private static int recordMillis(String s) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?:(\\d+)'(?!'))?(\\d+)''")
				.matcher(s);
		if (m.find()) {
			int min = m.group(1) == null ? 0 : Integer.parseInt(m.group(1));
			return (min * 60 + Integer.parseInt(m.group(2))) * 1000;
		}
		return toInt(s, 0) * 1000;
	}

	private static boolean isDate(String s) {
		if (!s.matches("\\d{4}-\\d{2}-\\d{2}")) {
			return false;
		}
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
		f.setLenient(false);
		try {
			f.parse(s);
			return true;
		} catch (ParseException e) {
			return false;
		}
	}

	private static String time(long t) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(t);
	}

	private static String day(long t) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(t);
	}

	private static String str(int n) {
		return String.valueOf(n);
	}

	private static int toInt(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	private static double toDouble(String s, double def) {
		try {
			return Double.parseDouble(s.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	private static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				deleteTree(c);
			}
		}
		f.delete();
	}

	/** A small placeholder PNG: a disc of the colour on a light ground. */
	static byte[] png(int w, int h, int rgb) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		int r = Math.min(w, h) * 2 / 5;
		for (int y = 0; y < h; y++) {
			raw.write(0);
			for (int x = 0; x < w; x++) {
				int dx = x - w / 2, dy = y - h / 2;
				int c = dx * dx + dy * dy <= r * r ? rgb : 0xf5f5f5;
				raw.write(c >> 16 & 0xff);
				raw.write(c >> 8 & 0xff);
				raw.write(c & 0xff);
			}
		}
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		DeflaterOutputStream z = new DeflaterOutputStream(idat);
		raw.writeTo(z);
		z.close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		int32(ihdr, w);
		int32(ihdr, h);
		ihdr.write(new byte[] { 8, 2, 0, 0, 0 });
		chunk(out, "IHDR", ihdr.toByteArray());
		chunk(out, "IDAT", idat.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data)
			throws IOException {
		int32(out, data.length);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		int32(out, (int) crc.getValue());
	}

	private static void int32(ByteArrayOutputStream out, int v) {
		out.write(v >>> 24);
		out.write(v >>> 16 & 0xff);
		out.write(v >>> 8 & 0xff);
		out.write(v & 0xff);
	}

	static void log(String text) {
		System.out.println("[backend] " + text);
	}
}
