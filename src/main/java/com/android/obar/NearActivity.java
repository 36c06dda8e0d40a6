/*
 * Shows a paged list of people from a web API in one of several modes (recommend, location,
 * popularity, filter, like), with a banner carousel above it and a sliding side menu. onCreate
 * builds the carousel, menu and views, then initData sets currentType and resets page, and loading
 * builds the URL for that type and runs NearTask. Results return to
 * terminationTaskImpl.onTermination, which appends to allItems and fills the list or grid adapter,
 * or for TYPE_LIKE keeps the page and shows it three items at a time. The page counter is shared
 * by pull-to-refresh, the swipe check in dispatchTouchEvent and GPS broadcasts, which all change
 * it and call loading again. DownLoad first turns the banner JSON into image views and dots, then
 * runs once per banner page to fetch its picture, and loopPlay advances the carousel every three
 * seconds.
 */
package com.android.obar;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.obar.adapter.NearAdapter;
import com.android.obar.adapter.NearGridAdapter;
import com.android.obar.adapter.NearLockOnAdapter;
import com.android.obar.bean.DataResult;
import com.android.obar.bean.NearItem;
import com.android.obar.cons.Constants;
import com.android.obar.dao.WebServiceItem;
import com.android.obar.slidingmenu.SlidingMenu;
import com.android.obar.task.NearTask;
import com.android.obar.task.TerminationTask;
import com.android.obar.tool.FileTool;
import com.android.obar.util.BannerUtils;
import com.android.obar.util.BitmapLoader;
import com.android.obar.util.BitmapLoader.ImageCallBack;
import com.android.obar.view.FilterDialog;
import com.android.obar.view.FilterDialog.OnFilterItemClick;
import com.android.obar.view.PageIndicator;
import com.android.obar.view.PullToRefreshView;
import com.android.obar.view.PullToRefreshView.OnFooterRefreshListener;
import com.android.obar.view.PullToRefreshView.OnHeaderRefreshListener;
import com.android.obar.view.ReCommendDialog;
import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Serves as the click listener for every button and menu entry wired below, and as the header and
 * footer listener of refresh_lockOnview, the pull-to-refresh view that hosts the like list.
 */
public class NearActivity extends MainTabBaseActivity implements OnClickListener,
		OnFooterRefreshListener, OnHeaderRefreshListener {

	private TextView titleView;
	private GridView gridView;
	private ListView listView;
	private ListView lockon_list;
	private ScrollView scrollView;
	private View netWorkView;
	private Button networkbtu;
	private LinearLayout refreshView;
	private Button refresh;
	private NearAdapter adapter;
	private NearGridAdapter nearGridAdapter;
	private NearLockOnAdapter nearLockOnAdapter;
	private RelativeLayout layoutPager;
	private TableLayout bottomLayout;
	private RelativeLayout mTopMenu;

	/**
	 * Appended after the base address when mUrlParams is built in onCreate.
	 */
	private static final String mAdapterString = "XXX";
	/**
	 * Fallback coordinates, used when preferences hold no stored fix or a GPS broadcast lacks one.
	 * They are strings so they can be appended to URLs directly.
	 */
	private static final String GPS_LAT = "39.90960456049752";
	private static final String GPS_LNG = "116.3972282409668";

	/**
	 * These constants are the values of currentType, and loading switches on them to choose the
	 * endpoint; TYPE_WITHOUTNETWORK sends no request at all.
	 */
	public static final int TYPE_RECOMMEND = 1; // 推荐
	public static final int TYPE_LOCATION = 2; // 位置
	public static final int TYPE_HOT = 3; // 人气
	public static final int TYPE_FILTER = 4; // 筛选
	public static final int TYPE_LIKE = 5; // 上镜
	public static final int TYPE_WITHOUTNETWORK = 10086; // 离线
	/**
	 * Static, so the mode is shared by all instances and outlives one activity instance while the
	 * process lives.
	 */
	public static int currentType = TYPE_RECOMMEND; // 当前类型，默认是推荐
	/**
	 * One-based page number sent to the server. It is reset to 1 on every mode change, raised by
	 * footer refresh and by the swipe check, and stepped back after an empty or failed result;
	 * every path that lowers it clamps it at 1.
	 */
	private int page;

	/**
	 * Filter criteria, "0" by default. The FilterDialog callback replaces them, and they are
	 * passed back to the dialog as its starting values.
	 */
	private String sex = "0";
	private String professionId = "0";
	private String birthdayId = "0";
	private String age = "0";
	/**
	 * Built once in onCreate from the base address, the stored coordinates and the email.
	 */
	private StringBuffer mUrlParams = new StringBuffer();

	/**
	 * 轮播图片的布局
	 * */
	private List<ImageView> mImageViewList = null;
	ViewPager mPager;
	private Handler mHandler;
	/**
	 * Set when the first banner bitmap arrives, so that loopPlay is scheduled only once.
	 */
	private boolean loopPlayState; // true表示已经播放状态
	PageIndicator mIndicator;
	/**
	 * 轮播图片的文章数据
	 * */
	private List<WebServiceItem> mData = null;
	private List<View> mViewList = null;
	/**
	 * 文章标题
	 * */
	private TextView mArticleTitle;
	/**
	 * 轮播滚动的适配器
	 * */
	private BannerAdapter mAdapter;

	/**
	 * Cached banner response; once it is non-empty, DownLoad parses it again instead of requesting
	 * it.
	 */
	private String json = "";
	/**
	 * Lets only the first DownLoad that ends without a bitmap create the banner image views and
	 * dots.
	 */
	boolean isLoop = true;
	/**
	 * The first result set is shown on its own and scrolled to the top; later results show the
	 * whole of allItems.
	 */
	boolean isFrist = true;
	private RelativeLayout refreViewList;
	private RelativeLayout refreViewGrid;
	/**
	 * Latest server page for the like and filter modes; in like mode it is shown locally in groups
	 * of three, selected by position.
	 */
	private List<NearItem> pageItems = new ArrayList<NearItem>();
	/**
	 * Zero-based group index into pageItems, where group n covers items 3n to 3n+2.
	 */
	private int position = 0;

	/**
	 * All pages loaded for the current mode. It is replaced by a new list on mode change, on the
	 * refresh button and on a GPS update.
	 */
	private List<NearItem> allItems = new ArrayList<NearItem>();
	private SlidingMenu slidingMenu = null;
	private PullToRefreshView refresh_lockOnview;
	private LayoutInflater mLayoutInflater;
	/**
	 * Read once, when the instance is created. "1" makes most requests send role=0 and any other
	 * value role=1.
	 */
	String role = sharedPrefs.getString("role", "");// 身份标识

	private GpsLocationReceiver mGpsLocationReceiver;
	private IntentFilter mFilter;

	/**
	 * Upward finger travel summed over one gesture, in pixels; it is reset on ACTION_DOWN.
	 */
	int countDistance = 0;
	/**
	 * Screen x and y of the last ACTION_DOWN. Each move is measured against this point.
	 */
	int[] location = new int[2];

	/**
	 * 轮播图请求所用的角色
	 */
	int choose = role.equals("1") ? 0 : 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MobclickAgent.onError(this);
		setContentView(R.layout.activity_near);

		// 初始化GPS广播接收器和过滤器
		initReceiver();

		// The init calls below must keep their order: initViewPager creates mHandler before
		// initView hands it to NearLockOnAdapter, and initView creates the adapters and titleView
		// that initData uses.
		mLayoutInflater = LayoutInflater.from(this);
		String email = sharedPrefs.getString("email", "");
		// A stored email is sent only while the user is logged in.
		if (!sharedPrefs.getBoolean("isLogin", false)) {
			email = "";
		}

		String lat = sharedPrefs.getString("gpsLat", GPS_LAT);
		String lng = sharedPrefs.getString("gpsLng", GPS_LNG);

		mUrlParams.append("http://api.service.example:80/api/").append(mAdapterString)
				.append("&gpsLat=").append(lat).append("&gpsLng=").append(lng)
				.append("&email=").append(email);

		// 初始化viewpager
		initViewPager();
		// 初始化侧滑菜单
		initSlidingMenu();
		// 初始化View
		initView();

		// 初始化加载的数据
		initData(TYPE_RECOMMEND, "推荐");
		// Starts the banner request after the list request.
		loadData();
	}

	private Animation progressAnimation;

	private void loadData() {
		if (isNetWorkConnect(this)) {
			// 显示轮播图
			findViewById(R.id.viewpager).setVisibility(View.VISIBLE);
			// Passing the bare banner address makes doInBackground append the role and take the
			// JSON path. That path yields no bitmap, so onPostExecute builds the image views and
			// never touches the null ImageView.
			new DownLoad(null).execute("http://api.service.example/api/getBanner");
		} else {
			// 隐藏轮播图
			findViewById(R.id.viewpager).setVisibility(View.GONE);
		}
	}

	/** 初始化View */
	private void initView() {
		mTopMenu = (RelativeLayout) findViewById(R.id.Near_TopMenu);
		layoutPager = (RelativeLayout) findViewById(R.id.viewpager);
		bottomLayout = (TableLayout) findViewById(R.id.near_bottom_layout);
		titleView = (TextView) findViewById(R.id.near_title);
		gridView = (GridView) findViewById(R.id.near_grid);
		listView = (ListView) findViewById(R.id.near_list);
		lockon_list = (ListView) findViewById(R.id.near_lockon_view);
		scrollView = (ScrollView) findViewById(R.id.near_scorll_view);

		netWorkView = findViewById(R.id.nonetwork);
		networkbtu = (Button) findViewById(R.id.btn_flush);
		networkbtu.setOnClickListener(this);// 绑定监听

		refreshView = (LinearLayout) findViewById(R.id.refresh_view);
		refresh_lockOnview = (PullToRefreshView) findViewById(R.id.refresh_lockOnview);
		refresh_lockOnview.setOnHeaderRefreshListener(this);
		refresh_lockOnview.setOnFooterRefreshListener(this);
		refresh_lockOnview.setVisibility(View.GONE);
		// 设置适配器
		nearGridAdapter = new NearGridAdapter(this);
		gridView.setAdapter(nearGridAdapter);
		adapter = new NearAdapter(this);
		listView.setAdapter(adapter);

		// mHandler must already exist here, which initViewPager guarantees.
		nearLockOnAdapter = new NearLockOnAdapter(this, mHandler);
		lockon_list.setAdapter(nearLockOnAdapter);

		page = 1;

		refresh = (Button) findViewById(R.id.near_btn_refresh);
		refresh.setOnClickListener(this);

		findViewById(R.id.near_menu_login).setOnClickListener(this);
		findViewById(R.id.near_menu_regist).setOnClickListener(this);

		// Authenticated users do not see the login and register bar.
		if (isAuthenticated()) {
			bottomLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * 初始化左滑菜单
	 */
	private void initSlidingMenu() {
		slidingMenu = new SlidingMenu(this);
		slidingMenu.setMode(SlidingMenu.LEFT);
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		// 要左啦菜单的layout
		slidingMenu.setMenu(R.layout.activity_near_menu);
		// 距离屏幕左边的offset
		slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		// 把滑动控制器附加到activity上
		slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		// 打开菜单的按钮
		findViewById(R.id.near_btn_menu).setOnClickListener(this);
		// 绑定监听的事件
		slidingMenu.findViewById(R.id.near_menu_recommend).setOnClickListener(
				this);
		slidingMenu.findViewById(R.id.near_menu_hot).setOnClickListener(this);
		slidingMenu.findViewById(R.id.near_menu_location).setOnClickListener(
				this);
		slidingMenu.findViewById(R.id.near_menu_like).setOnClickListener(this);// 上镜
		slidingMenu.findViewById(R.id.near_menu_find).setOnClickListener(this);
		slidingMenu.findViewById(R.id.near_menu_filter)
				.setOnClickListener(this);
		slidingMenu.findViewById(R.id.near_menu_ouyu).setOnClickListener(this);
		slidingMenu.findViewById(R.id.near_menu_head_icon).setOnClickListener(
				this);
		// Guests get a placeholder instead of the profile header and the ouyu entry.
		if (!isAuthenticated()) {
			slidingMenu.findViewById(R.id.near_menu_ouyu).setVisibility(
					View.GONE);
			slidingMenu.findViewById(R.id.near_menu_head).setVisibility(
					View.GONE);
			slidingMenu.findViewById(R.id.near_menu_none).setVisibility(
					View.VISIBLE);
		} else {
			// A non-null return is shown at once; otherwise the icon is set through the callback
			// with whatever bitmap it receives.
			BitmapLoader bitmapLoadImpl = new BitmapLoader();
			Bitmap bmp = bitmapLoadImpl.loadBitmap(
					(ImageView) slidingMenu.findViewById(R.id.near_menu_head_icon),
							"http://api.service.example/cache/icon/"
							+ sharedPrefs.getString("id", "") + ".jpg",
					new ImageCallBack() {
						@Override
						public void imageLoad(ImageView imageView,
								Bitmap bitmap, String tag) {
							imageView.setImageBitmap(bitmap);
						}
					}, Constants.CAHCE_ICON, false);

			if (bmp != null) {
				((ImageView) slidingMenu.findViewById(R.id.near_menu_head_icon))
				.setImageBitmap(bmp);
			}
			((TextView) slidingMenu.findViewById(R.id.near_menu_head_name))
			.setText("昵称：" + sharedPrefs.getString("name", ""));
			((TextView) slidingMenu.findViewById(R.id.near_menu_head_userId))
			.setText("ID：" + sharedPrefs.getString("id", ""));
			((TextView) slidingMenu.findViewById(R.id.near_menu_head_rank)).setText("等级：已聊天："
					+ sharedPrefs.getString("chatDays", "0") + " 天");
		}

	}

	/**
	 * 初始化viewpagr
	 */

	private void initViewPager() {
		mImageViewList = new ArrayList<ImageView>();
		mPager = (ViewPager) findViewById(R.id.pager);
		mArticleTitle = (TextView) findViewById(R.id.article_title);
		mCustomSpace = (LinearLayout) findViewById(R.id.custom_space);
		mHandler = new Handler();
		mData = new ArrayList<WebServiceItem>();
		mViewList = new ArrayList<View>();
		mAdapter = new BannerAdapter();
		mPager.setAdapter(mAdapter);
		mPager.setOnPageChangeListener(new MyPageChangeListener());
	}

	// 获取时间
	private String getTime() {
		// Formats the current time as month-day hour:minute with the CHINA locale.
		SimpleDateFormat sf = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
		return sf.format(new Date());

	}

	/** 初始化GPS接收器实例和过滤器 */
	private void initReceiver() {
		mGpsLocationReceiver = new GpsLocationReceiver();
		mFilter = new IntentFilter();
		// Only broadcasts with the action "gps" reach GpsLocationReceiver. The receiver stays
		// registered until onDestroy.
		mFilter.addAction("gps");
		registerReceiver(mGpsLocationReceiver, mFilter);
	}

	/** 数据加载 */
	private void loading() {
		String url = null;

		// Shadows the sharedPrefs field, so the coordinates below come from the private
		// SHARE_PREFERENCES file.
		SharedPreferences sharedPrefs = getSharedPreferences(
				"SHARE_PREFERENCES", MODE_PRIVATE);
		switch (currentType) {
		case TYPE_RECOMMEND:

			// Role "1" asks for role=0 and any other role for role=1. For example, role "1" on
			// page 2 gives getListByRecommend?role=0&page=2.
			if ("1".equals(role)) {
				url = new StringBuilder().append("http://api.service.example/api/getListByRecommend")
						.append("?role=").append("0")
						.append("&page=").append(page).toString();
			} else {
				url = new StringBuilder().append("http://api.service.example/api/getListByRecommend")
						.append("?role=").append("1")
						.append("&page=").append(page).toString();
			}
			// The result comes back through terminationTaskImpl.onTermination.
			new NearTask(this, terminationTaskImpl, false).execute(url);

			break;
		case TYPE_LOCATION:
			// Same role rule, plus the stored coordinates; with none stored, the GPS_LNG and
			// GPS_LAT fallbacks are sent.
			if ("1".equals(role)) {
				url = new StringBuilder().append("http://api.service.example/api/getListByDistance")
						.append("?role=").append("0")
						.append("&page=").append(page).append("&gpslng=")
						.append(sharedPrefs.getString("gpsLng", GPS_LNG))
						.append("&gpslat")
						.append("=")
						.append(sharedPrefs.getString("gpsLat", GPS_LAT))
						.toString();
			} else {
				url = new StringBuilder().append("http://api.service.example/api/getListByDistance")
						.append("?role=").append("1")
						.append("&page=").append(page).append("&gpslng=")
						.append(sharedPrefs.getString("gpsLng", GPS_LNG))
						.append("&gpslat")
						.append("=")
						.append(sharedPrefs.getString("gpsLat", GPS_LAT))
						.toString();
			}
			new NearTask(this, terminationTaskImpl, false).execute(url);

			break;
		case TYPE_HOT:

			if ("1".equals(role)) {
				url = new StringBuilder().append("http://api.service.example/api/getListByIncome")
						.append("?role=").append("0")
						.append("&page=").append(page).toString();
			} else {
				url = new StringBuilder().append("http://api.service.example/api/getListByIncome")
						.append("?role=").append("1")
						.append("&page=").append(page).toString();
			}
			new NearTask(this, terminationTaskImpl, false).execute(url);

			break;
		// With default criteria, role "1" and page 1 the query is
		// sex=0&age=0&professionId=0&birthdayId=0&role=0&page=1.
		case TYPE_FILTER:

			StringBuffer tmpUrl = new StringBuffer();
			tmpUrl.append("sex=").append(sex).append("&age=").append(age)
					.append("&professionId=").append(professionId)
					.append("&birthdayId=").append(birthdayId);
			// The filter maps role "0" to 1 and anything else to 0.
			tmpUrl.append("&role=")
					.append(role.equals("0") ? "1"
							: "0").append("&page=").append(page);
			url = "http://api.service.example/api/getListByStyle?" + tmpUrl.toString();
			new NearTask(this, terminationTaskImpl, false).execute(url);

			break;
		case TYPE_LIKE:
			if ("1".equals(role)) {
				url = new StringBuilder().append("http://api.service.example/api/getListByLike")
						.append("?role=").append("0")
						.append("&page=").append(page).toString();
			} else {
				url = new StringBuilder().append("http://api.service.example/api/getListByLike")
						.append("?role=").append("1")
						.append("&page=").append(page).toString();
			}

			new NearTask(this, terminationTaskImpl, false).execute(url);
			break;
		// Offline mode sends no request. It only ends any refresh spinner and closes the dialog.
		case TYPE_WITHOUTNETWORK:
			stopRefreshOrLoad();
			closeDialog();
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		// The recommend dialog is offered only when online, authenticated and not finishing.
		if (isNetWorkConnect(this) && isAuthenticated() && !isFinishing()) {
			getRecommend();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		StatService.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in initReceiver.
		if (mGpsLocationReceiver != null) {
			unregisterReceiver(mGpsLocationReceiver);
		}
	}

	/**
	 * 改变两种视图的加载方式
	 * 
	 * 
	 * @param recommend
	 */
	public void chanageView(List<NearItem> recommend) {
		// Both adapters are cleared, but only the visible one is refilled. The hidden view stays
		// empty until the refresh button swaps the views and loading fills it.
		adapter.clear();
		nearGridAdapter.clear();
		if (listView.getVisibility() == View.VISIBLE) {
			adapter.setItems(recommend);
		} else {
			nearGridAdapter.setItems(recommend);
		}

	}

	/**
	 * 加载上镜列表的前三项
	 * 
	 * @param list
	 */
	private void loadLockOn(final List<NearItem> list) {
		// At most the first three items are shown, so a last group of one or two shows too. The
		// update is posted through mHandler so it runs on the main thread.
		if (!list.isEmpty()) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					stopRefreshOrLoad();
					lockon_list.setVisibility(View.VISIBLE);
					nearLockOnAdapter.clear();
					nearLockOnAdapter.setItems(list.subList(0, Math.min(3, list.size())));
					((ScrollView) findViewById(R.id.near_refresh_scorll))
							.fullScroll(View.FOCUS_UP);
				}
			});
		}
	}

	/**
	 * 检查数据是否是符合的
	 * 
	 * @param recommend
	 * @return
	 */
	private List<NearItem> checkData(List<NearItem> recommend) {
		// Keeps only items whose role differs from the stored role, which defaults to "0". For
		// example, stored "1" keeps items with role 0 and drops those with role 1; concatenating
		// with "" lets a numeric role compare as text.
		String role = sharedPrefs.getString("role", "0");
		List<NearItem> items = new ArrayList<NearItem>();
		for (int i = 0; i < recommend.size(); i++) {
			if (!role.equals("" + recommend.get(i).getRole())) {
				items.add(recommend.get(i));
			}
		}
		return items;
	}

	/**
	 * 点击的监听事件
	 */
	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		int id = v.getId();

		// The refresh button is hidden only for the like list; the menu button and ouyu leave it
		// as it is, and any other click shows it.
		if (id == R.id.near_btn_menu || id == R.id.near_menu_ouyu) {
		} else if (id == R.id.near_menu_like) {
			findViewById(R.id.near_btn_refresh).setVisibility(View.GONE);
		} else {
			findViewById(R.id.near_btn_refresh).setVisibility(View.VISIBLE);
		}

		switch (id) {
		// 打开侧滑菜单
		case R.id.near_btn_menu:
			slidingMenu.showMenu();
			break;
		// 刷新
		case R.id.near_btn_refresh:
			// Swaps between list and grid: a visible list gives way to the grid and the reverse.
			// Both branches restart at page 1 with an empty allItems before reloading.
			if (listView.isShown()) {
				page = 1;
				allItems = new ArrayList<NearItem>();
				refresh.setBackgroundResource(R.drawable.refresh_list_btn);
				gridView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			} else {
				page = 1;
				allItems = new ArrayList<NearItem>();
				refresh.setBackgroundResource(R.drawable.refresh_grid_btn);
				listView.setVisibility(View.VISIBLE);
				gridView.setVisibility(View.GONE);
			}
			loading();
			break;
		// 登录
		case R.id.near_menu_login:
			// 跳转登录界面
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			break;
		case R.id.near_menu_regist:
			// 跳转注册界面
			startActivity(new Intent(this, FirstIconActivity.class));
			break;
		case R.id.near_menu_head_icon:
			// 切换到用户界面
			slidingMenu.toggle();
			// An ordered broadcast is the only thing sent; what switches to the member screen lies
			// with whoever receives it.
			sendOrderedBroadcast(new Intent(
					"com.android.obar.MemberActivity"), null);
			break;
		case R.id.near_menu_ouyu:
			slidingMenu.toggle();
			ReCommendDialog.getInstance(this, sharedPrefs, "ouyu");
			break;
		// 推荐
		case R.id.near_menu_recommend:
			slidingMenu.toggle();
			initData(TYPE_RECOMMEND, "推荐");
			break;
		// 上镜
		case R.id.near_menu_like:
			slidingMenu.toggle();
			initData(TYPE_LIKE, "上镜");
			break;
		// 人气
		case R.id.near_menu_hot:
			slidingMenu.toggle();
			initData(TYPE_HOT, "人气");
			break;
		// 位置
		case R.id.near_menu_location:
			slidingMenu.toggle();
			initData(TYPE_LOCATION, "位置");
			break;
		// 筛选
		case R.id.near_menu_filter:
			slidingMenu.toggle();

			FilterDialog dialog = new FilterDialog(this);
			// The callback closes the dialog, stores the chosen criteria and only then reloads in
			// filter mode, so loading builds its query from the new values.
			dialog.createDialog(new OnFilterItemClick() {

				@Override
				public void onClick(String sex, String age,
						String professionId, String birthdayId,
						DialogInterface dialog) {
					dialog.dismiss();
					NearActivity.this.sex = sex;
					NearActivity.this.age = age;
					NearActivity.this.professionId = professionId;
					NearActivity.this.birthdayId = birthdayId;
					initData(TYPE_FILTER, "筛选");

				}
			}, this.sex, this.age, this.professionId, this.birthdayId);

			break;
		// 发现
		case R.id.near_menu_find:
			slidingMenu.toggle();
			startActivity(new Intent(this, FindActivity.class));
			break;
		case R.id.btn_flush:
			// The retry button on the offline view always goes back to recommend mode.
			initData(TYPE_RECOMMEND, "推荐");
			break;
		}
	}

	/**
	 * 对接口初始化任务
	 * 
	 * @param type
	 *            要加载的页数据
	 */
	private void initData(int type, String name) {
		// The adapters are cleared before the network check, so the old list disappears even when
		// offline.
		page = 1;
		adapter.clear();
		nearGridAdapter.clear();
		if (isNetWorkConnect(this)) {

			// 是否认证过
			if (isAuthenticated()) {
				// For authenticated users, a service is started with this action, limited to this
				// package.
				Intent intent = new Intent();
				intent.setAction("com.android.obar.NearActivity");
				intent.setPackage(getPackageName());
				startService(intent);
			}
			page = 1;
			allItems = new ArrayList<NearItem>();
			currentType = type;
			titleView.setText(name);
			netWorkView.setVisibility(View.GONE);
		} else {
			// Offline, the mode becomes TYPE_WITHOUTNETWORK, so the loading call below only stops
			// the spinners.
			currentType = TYPE_WITHOUTNETWORK;
			titleView.setText(name + " " + "(离线)");
			netWorkView.setVisibility(View.VISIBLE);
			refreshView.setVisibility(View.GONE);
		}
		loading();
	}

	private TerminationTask terminationTaskImpl = new TerminationTask() {

		@Override
		public void onTermination1(boolean result) {

		}

		// 主要刷新方法
		@SuppressWarnings("unchecked")
		@Override
		public void onTermination(boolean result, DataResult msg) {

			// 停止更新和加载的事件
			stopRefreshOrLoad();
			// Success needs both a true result and message number 1; anything else falls through
			// to the failure branch.
			if (result && msg.getMsgNo() == 1) {
				List<NearItem> recommend = (List<NearItem>) msg.getDataResult();
				// 如果没有下页了
				if (recommend == null || recommend.isEmpty()) {
					// An empty page steps page back: page 3 becomes 2, and page 1 drops to 0 and
					// is clamped back to 1.
					page = page - 1;
					page = page >= 1 ? page : 1;
					Toast.makeText(NearActivity.this, "对不起，没有更多的数据了", Toast.LENGTH_SHORT).show();
					return;
				} else {
					if (currentType == TYPE_LIKE) {
						// A new page is paged locally from its first group.
						pageItems = recommend;
						position = 0;
						refresh_lockOnview.setVisibility(View.VISIBLE);
						refreshView.setVisibility(View.GONE);
						loadLockOn(recommend);
						return;
					} else if (currentType == TYPE_FILTER) {
						// Filter results are also kept in pageItems, and the banner is hidden.
						pageItems = recommend;
						layoutPager.setVisibility(View.GONE);
					} else {
						layoutPager.setVisibility(View.VISIBLE);
					}
					refresh_lockOnview.setVisibility(View.GONE);
					refreshView.setVisibility(View.VISIBLE);
				}
				// Appended before display, so later calls to chanageView show every page loaded so
				// far.
				allItems.addAll(recommend);
				if (isFrist == true) {
					chanageView(recommend);
					isFrist = false;
					// The scroll is delayed 100 ms, presumably so the adapter's new rows are laid
					// out first.
					mHandler.postDelayed(new Runnable() {
						public void run() {
							scrollView.fullScroll(ScrollView.FOCUS_UP);
						}
					}, 100);
				} else {
					chanageView(allItems);
					Log.i("scrollView属性", scrollView.getScrollX() + ";"
							+ scrollView.getScrollY() + ";"
							+ scrollView.getMeasuredWidth() + ";"
							+ scrollView.getMeasuredHeight());
				}

			}
			// 如果连接失败情况下出现
			else {
				// Same step-back rule as for an empty page.
				page = page - 1;
				page = page >= 1 ? page : 1;
				Toast.makeText(NearActivity.this, "对不起，加载失败", Toast.LENGTH_SHORT)
						.show();
			}
		}
	};

	/**
	 * 停止更新或者加载
	 */
	private void stopRefreshOrLoad() {
		// 停止刷新和加载
		refresh_lockOnview.onHeaderRefreshComplete();
		// Both are ended because either a header or a footer refresh may be in progress.
		refresh_lockOnview.onFooterRefreshComplete();
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// Pages locally while more items lie beyond the current group. For 7 items: position 0
		// moves to 1 (items 3-5), position 1 moves to 2 (item 6), and at position 2 the test 7 > 9
		// fails, so the next server page is loaded.
		if (currentType == TYPE_LIKE && pageItems.size() > (position + 1) * 3) {
			position++;
			List<NearItem> freshList = new ArrayList<NearItem>();
			for (int i = 0; i < 3; i++) {
				if (position * 3 + i >= pageItems.size())
					break;
				freshList.add(pageItems.get(position * 3 + i));
			}
			if (freshList.size() > 0) {
				loadLockOn(freshList);
				return;
			}
		}
		// In other modes, or when the local groups are used up, the next server page is requested;
		// onTermination resets position to 0.
		page++;
		loading();
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Steps back one local group while position > 0; otherwise it reloads the previous server
		// page, which never goes below 1.
		if (currentType == TYPE_LIKE && position > 0) {
			position--;
			List<NearItem> freshList = new ArrayList<NearItem>();
			for (int i = 0; i < 3; i++) {
				if (position * 3 + i >= pageItems.size())
					break;
				freshList.add(pageItems.get(position * 3 + i));
			}
			if (freshList.size() > 0) {
				loadLockOn(freshList);
				return;
			}
		}
		page--;
		if (page < 1) {
			page = 1;
		}
		loading();
	}

	void getRecommend() {
		String password = sharedPrefs.getString("password", "");
		// 登录用户才需要
		if (password.length() > 0) {
			boolean isReminder = PreferenceManager
					.getDefaultSharedPreferences(this).getBoolean(
							"SETTINGS_RECOMMENT_MESSAGE_ENABLED", true);
			if (isReminder) {
				ReCommendDialog.getInstance(this, sharedPrefs, "");
			}
		}
	}

	/**
	 * 监听GPS的变化
	 * 
	 * 
	 */
	class GpsLocationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String lat = intent.getStringExtra("gpsLat");
			String lng = intent.getStringExtra("gpsLng");
			// If either extra is missing, both fall back to the defaults, so a lone coordinate is
			// never stored.
			if (TextUtils.isEmpty(lat) || TextUtils.isEmpty(lng)) {
				lat = GPS_LAT;
				lng = GPS_LNG;
			}
			// Coordinates are saved only when both are positive.
			if (Double.valueOf(lat) > 0 && Double.valueOf(lng) > 0) {
				Editor editor = sharedPrefs.edit();
				editor.putString("gpsLat", lat);
				editor.putString("gpsLng", lng);
				editor.commit();
			}

			// Every location broadcast restarts the current mode from page 1 with emptied
			// adapters.
			page = 1;
			allItems = new ArrayList<NearItem>();
			adapter.clear();
			nearGridAdapter.clear();

			loading();
		}
	}

	/**
	 * Returns false only when the adapter_load label is visible and its top lies below the screen;
	 * a hidden label counts as reachable. For example, on a 1280-pixel screen a label at y 1400
	 * gives false.
	 */
	private boolean isFoot() {

		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		int height = wm.getDefaultDisplay().getHeight();
		TextView upload = (TextView) findViewById(R.id.adapter_load);

		if (upload.getVisibility() == View.VISIBLE) {
			int labelLocation[] = new int[2];
			upload.getLocationOnScreen(labelLocation);
			Log.i("控件位置", "X的位置是：" + labelLocation[0] + ";Y的位置是：" + labelLocation[1]);
			if (labelLocation[1] > height) {

				return false;
			}
		}
		return true;
	}

	// 上拉到底部时加载下一页
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean dispatchTouchEvent = false;
		// While the like view is shown, its own pull-to-refresh handles gestures and the swipe
		// check is skipped.
		if (refresh_lockOnview.getVisibility() == View.VISIBLE) {
			dispatchTouchEvent = super.dispatchTouchEvent(ev);
		} else {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				countDistance = 0;
				location[0] = (int) ev.getX();
				location[1] = (int) ev.getY();

				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// A total upward drag beyond 1000 pixels loads the next page.
				if (Math.abs(countDistance) > 1000) {
					page++;
					loading();
				}
				break;
			case MotionEvent.ACTION_MOVE:

				if (!isFoot()) {
					return super.dispatchTouchEvent(ev);
				}

				// dy is measured from the ACTION_DOWN point on every move, not from the previous
				// move. A finger going down at 800 and moving to 700 and then 600 adds -100 and
				// -200, giving -300.
				int dy = (int) (ev.getY() - location[1]);
				if (dy < 0) {
					countDistance += dy;
				} else {
					return super.dispatchTouchEvent(ev);
				}
				break;
			default:
				break;
			}
			dispatchTouchEvent = super.dispatchTouchEvent(ev);
		}
		return dispatchTouchEvent;
	}

	/**
	 * 轮播的Adapter
	 * 
	 * 
	 */
	private final class BannerAdapter extends PagerAdapter {
		private List<ImageView> banners;

		/**
		 * Called with mImageViewList itself, so banners and the list read by getCount are the same
		 * object; the effective step is notifyDataSetChanged.
		 */
		public void setItems(List<ImageView> banners) {
			if (banners != null) {
				this.banners = banners;
			} else {
				this.banners = new ArrayList<ImageView>();
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mImageViewList.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Only detaches the view. The ImageView stays in mImageViewList for reuse.
			container.removeView(mImageViewList.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each page shown starts a download of its own picture. If mData has fewer entries,
			// the exception is caught and the page is added without an image.
			ImageView temp = mImageViewList.get(position);

			try {
				new DownLoad(temp).execute(mData.get(position).getmPictureUrl());


			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}
			container.addView(temp);
			return temp;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	/**
	 * 轮播图数据及图片下载的异步任务
	 * 
	 * 
	 */
	private final class DownLoad extends AsyncTask<String, Void, Bitmap> {
		/**
		 * Soft references let the VM reclaim decoded bitmaps under memory pressure.
		 */
		private HashMap<String, SoftReference<Bitmap>> imageCache;
		private ImageView mImageView;
		private Bitmap bitmap;

		public DownLoad(ImageView imageView) {
			mImageView = imageView;
			imageCache = new HashMap<String, SoftReference<Bitmap>>();

		}

		@Override
		protected Bitmap doInBackground(String... params) {
			try {
				// The banner request is recognised by exact match. With choose 1, "…/getBanner"
				// becomes "…/getBanner?role=1" and equals url; any other argument is treated as an
				// image URL.
				String url = "http://api.service.example/api/getBanner" + "?role="+choose;
				StringBuilder sb = new StringBuilder(params[0]);
				if (sb.toString().equals("http://api.service.example/api/getBanner")) {
					sb.append("?role="+choose);
				}
				if (sb.toString().equals(url)) {
					if (json == null || json.equals("")) {
						json = BannerUtils.getData(
								url,
								String.class);
					}
					JSONObject jsonObject = new JSONObject(json);
					if (!jsonObject.isNull("result")) {
						// Result 1 yields no data. A "msg" array replaces mData and clears the
						// image views so onPostExecute can rebuild them.
						if (jsonObject.getInt("result") == 1) {
							return null;
						}
						if (jsonObject.opt("msg") != null) {
							String banner_url = jsonObject.getJSONArray("msg")
									.toString();
							mData = BannerUtils.fromJson(banner_url);
							mImageViewList.clear();
						}
					}
				} else {
					String ImageURl = sb
							.toString();
					// Only .png addresses are fetched, cached under the text after the last slash;
					// for example, ".../a/b.png" is stored as "b.png".
					int slashIndex = ImageURl.lastIndexOf("/");
					if (!ImageURl.endsWith(".png")) {
						return null;
					}
					String ImageName = ImageURl.substring(slashIndex + 1,
							ImageURl.length());
					File file = new File(Constants.CAHCE_PHOTO);
					// The .nomedia marker keeps the media scanner from indexing the cache folder.
					if (!file.exists()) {
						file.mkdirs();
						try {
							new File(Constants.CAHCE_PHOTO + "/.nomedia")
									.createNewFile();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (imageCache.containsKey(ImageName)) {
						bitmap = imageCache.get(ImageName).get();
						if (bitmap != null) {
							return bitmap;
						}
					}
					File files = new File(Constants.CAHCE_PHOTO + "/"
							+ ImageName);
					// Downloads only when no cached file of that name exists.
					if (!files.exists()) {
						FileTool.download(ImageURl, Constants.CAHCE_PHOTO,
								ImageName);
					}
					BitmapFactory.Options opts = new BitmapFactory.Options();
					// With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight
					// and returns null, so the sampled decode below runs.
					opts.inJustDecodeBounds = true;
					bitmap = BitmapFactory.decodeFile(files.getPath(), opts);
					if (bitmap == null) {
						mImageView.measure(0, 0);
						int viewWidth = mImageView.getWidth();
						int viewHeight = mImageView.getHeight();
						int optX = opts.outWidth;
						int optY = opts.outHeight;
						int beheight = 1;
						int bewidth = 1;
						try {
							// Each axis gets the whole-number ratio of image size to view size, at
							// least 1, or 1 when the view size is 0, and the smaller of the two is
							// used. A 1600x800 image in a 400x200 view gives 4 and 4, hence 4;
							// 1200x600 in 500x400 gives width 2 and height 1, hence 1.
							beheight = (viewHeight != 0 ? ((optY / viewHeight) > 1 ? (optY / viewHeight)
									: 1)
									: 1);
							bewidth = (viewWidth != 0 ? ((optX / viewWidth) > 1 ? (optX / viewWidth)
									: 1)
									: 1);
						} catch (Exception e) {
							e.printStackTrace();
						}
						opts.inSampleSize = beheight > bewidth ? bewidth
								: beheight;
						opts.inJustDecodeBounds = false;
						bitmap = BitmapFactory.decodeFile(files.getPath(), opts);
						imageCache.put(ImageName, new SoftReference<Bitmap>(
								bitmap));
						return imageCache.get(ImageName).get();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// The first delivered bitmap also shows title 0, selects page 0 and starts loopPlay.
			if (result != null) {
				mImageView.setImageBitmap(result);
				if (!loopPlayState) {
					mArticleTitle.setText((mData.get(0)).getmTitle());
					mPager.setCurrentItem(0);
					mHandler.postDelayed(loopPlay, 3000);
					loopPlayState = true;
				}
			} else {
				// Builds one full-size ImageView and one 14x14 dot per banner entry, only while
				// isLoop is still true.
				for (int i = 0; isLoop == true && i < mData.size(); i++) {
					ImageView imageView = new ImageView(NearActivity.this);
					LayoutParams params = new LinearLayout.LayoutParams(
							LayoutParams.FILL_PARENT,
							LayoutParams.FILL_PARENT);
					imageView.setLayoutParams(params);
					if (!isAuthenticated()) {
						imageView.setClickable(false);
					}
					mImageViewList.add(imageView);

					View view = new View(NearActivity.this);
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
							14, 14);
					layoutParams.setMargins(3, 0, 3, 0);
					view.setLayoutParams(layoutParams);
					view.setBackgroundResource(R.drawable.dot_normal);
					mCustomSpace.addView(view);
					mViewList.add(view);
				}
				isLoop = false;
				mAdapter.setItems(mImageViewList);
			}
		}
	}

	/**
	 * Holds the indicator dots, which are added in onPostExecute and recoloured by
	 * MyPageChangeListener.
	 */
	private LinearLayout mCustomSpace = null;

	// 轮播图片的点击监听
	private final class ClickListener implements OnClickListener {

		private int mPosition;

		public ClickListener() {
		}

		public ClickListener(int position) {
			mPosition = position;
		}

		public void onClick(View v) {
			String id = null;
			// Role "1" opens the banner's user id and any other role its master id. Only
			// authenticated users are taken to the member screen.
			if (role.equals("1")) {
				id = mData.get(mPosition).getUserId();
			} else {
				id = (mData.get(mPosition)).getMasterId();
			}
			if (v instanceof ImageView) {
				if(isAuthenticated()){
					Intent intent = new Intent(NearActivity.this, MemberActivity2.class);
					intent.putExtra("id", id);
					startActivity(intent);
				}
			}
		}
	}

	/**
	 * 轮播图自动滚动
	 */
	Runnable loopPlay = new Runnable() {

		@Override
		public void run() {
			// 如果到头了就从第一张开始
			int position = mPager.getCurrentItem();
			// Wraps around: with 4 images, page 3 goes back to 0, and any other page moves to the
			// next. Each run schedules the next one 3000 ms later.
			if (position == mImageViewList.size() - 1) {
				position = 0;
				mPager.setCurrentItem(position);
			} else {
				mPager.setCurrentItem(++position);
			}
			mHandler.postDelayed(loopPlay, 3000);
		}
	};

	// 实现监听
	private class MyPageChangeListener implements OnPageChangeListener {

		private int historyPosition = 0;

		@Override
		public void onPageSelected(int position) {
			// Updates the title, moves the focused dot from historyPosition to the new page, and
			// attaches the click handler for that page's image.
			mArticleTitle.setText((mData.get(position)).getmTitle());
			mViewList.get(historyPosition).setBackgroundResource(
					R.drawable.dot_normal);
			mViewList.get(position).setBackgroundResource(
					R.drawable.dot_focused);
			mImageViewList.get(position).setOnClickListener(
					new ClickListener(position));
			historyPosition = position;

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

	}
}
