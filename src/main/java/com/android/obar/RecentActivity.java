/*
 * Shows the user's recent conversations in a swipeable list and a feed list, and two title buttons
 * switch which one is visible. loading() runs on every resume and on every
 * "com.android.obar.receiveMessage" broadcast. It runs on executorService: it checks the unread
 * count, waits a second, reads conversations from ChatDao and the feed from serverDao, then posts
 * each result to handler. handler runs on the main thread and is the only code that refills items
 * and feedItems or toggles the unread marker recentNum. onCreate must call initView before
 * initDate and setUpSwipe, because both use the views it finds.
 */
package com.android.obar;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.obar.adapter.RecentAdapter;
import com.android.obar.adapter.RecentFeedAdapter;
import com.android.obar.bean.FeedItem;
import com.android.obar.bean.RecentItem;
import com.android.obar.sqlite.ChatDao;
import com.android.obar.sqlite.ChatDaoImpl;
import com.android.obar.swipelistview.listview.BaseSwipeListViewListener;
import com.android.obar.swipelistview.listview.SwipeListView;
import com.android.obar.util.MyLog;
import com.android.obar.util.Utils;
import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 最近会话类
 */
public class RecentActivity extends MainTabBaseActivity implements View.OnClickListener {
    private static final String TAG = "RecentActivity";
    private RecentAdapter adapter;
    private RecentFeedAdapter feedAdapter;
    private static final int STATE_SUCCESS = 1;
    private static final int FEED_SUCCESS = 2;
    private List<RecentItem> items = new ArrayList<RecentItem>();
    private List<FeedItem> feedItems = new ArrayList<FeedItem>();
    private SwipeListView listView;
    private ListView list_feed; // 微推
    /**
     * Screen width in pixels, written by every initDate; being static, it holds the value from the
     * most recently created instance.
     */
    public static int deviceWidth;
    private ChatDao chatDao;
    private String userId;
    private ImageView recentNum;
    /**
     * Read from the "isChat" intent extra, default false; when false, handler still refills items
     * and feedItems but never passes them to the adapters, so both lists stay as the adapters
     * built them.
     */
    private boolean mBl_isChat;
    private Button _recent_Message;
    private Button _recent_tome;
    private View _recent_note;
    private View _recent_feed_note;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.onError(this);
        MainApplication.addActivity(this);
        setContentView(R.layout.activity_recent);
        chatDao = new ChatDaoImpl(this);
        // Order matters: initDate gives listView and list_feed to the adapters and setUpSwipe
        // configures listView, so both need initView to have found the views first.
        initView();
        initDate();
        setUpSwipe();
    }

    /**
     * 初始化widget控件
     */
    private void initView() {
        _recent_Message = (Button) findViewById(R.id.recent_title_message);
        _recent_tome = (Button) findViewById(R.id.recent_title_tome);
        _recent_note = findViewById(R.id.recent_note);
        _recent_feed_note = findViewById(R.id.recent_feed_note);
		// Starts on the conversation tab with the same four styling calls as the
		// recent_title_message branch of onClick; which list shows at start is left to the layout.
		_recent_note.setSelected(true);
		_recent_Message.setTextColor(getResources().getColor(R.color.RosePink));
		_recent_feed_note.setSelected(false);
		_recent_tome.setTextColor(getResources().getColor(R.color.Black));
		recentNum = (ImageView) findViewById(R.id.recent_num);
        listView = (SwipeListView) findViewById(R.id.recent_list);
        listView.setSwipeListViewListener(new RecentBaseSwipeListViewListener());
        list_feed = (ListView) findViewById(R.id.recent_feed_list);
		_recent_Message.setOnClickListener(this);
		_recent_tome.setOnClickListener(this);
    }

    /**
     * 初始化数据
     */
    @SuppressWarnings("deprecation")
	private void initDate() {
        mBl_isChat = getIntent().getBooleanExtra("isChat", false);
        userId = sharedPrefs.getString("id", "");
        deviceWidth = getDeviceWidth();

        adapter = new RecentAdapter(this, sharedPrefs, listView, this);
        listView.setAdapter(adapter);

        feedAdapter = new RecentFeedAdapter(this);
        list_feed.setAdapter(feedAdapter);
    }

    /**
     * 滑动设置
     */
    private void setUpSwipe() {
        listView.setSwipeMode(3);
        listView.setSwipeActionLeft(0);
        // Needs deviceWidth from initDate, which is why setUpSwipe runs after it; for example, a
        // 1080 px screen gives an offset of 720 px.
        listView.setOffsetLeft(deviceWidth * 2 / 3);
        listView.setAnimationTime(0);
        listView.setSwipeOpenOnLongPress(false);
    }

    // 获取时间
    private String getTime() {
        // Produces month-day and 24-hour time, e.g. "03-07 14:05"; the fixed locale keeps the
        // digits and format the same on every device.
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
        Date date = new Date();
        return sdf.format(date);
    }

    // 获取屏幕的宽度
    @SuppressWarnings("deprecation")
	private int getDeviceWidth() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
        // 与主界面同步未读会话的消息数量
        sendOrderedBroadcast(new Intent("com.android.obar.mainreceive"), null);
        // Reloads on every resume, so returning from ChatActivity shows the latest conversations
        // and feed.
        loading();
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.android.obar.receiveMessage");
        // Registered in onStart so new-message broadcasts trigger loading() while the activity is
        // started.
        registerReceiver(broadcast, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    // 广播接收者
    private BroadcastReceiver broadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.android.obar.receiveMessage".equals(action)) {
                loading();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(broadcast);
    }

    // 加载最近会话
    public void loading() {
        // The lock covers only handing the task to executorService; the task body itself runs
        // outside it.
        synchronized (this) {
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        int unreadInt = chatDao.unreadAll(sharedPrefs);
                        // A message is posted only when something is unread, with "1" to show
                        // recentNum; a zero count posts nothing, so the marker keeps its previous
                        // state.
                        if (unreadInt != 0) {
                            Message.obtain(handler, -1, "1").sendToTarget();
                        }
                        // The sleep is inside the first try, so an exception from unreadAll is
                        // printed, skips the wait, and the list load below still runs.
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        // 列表由适配器显示, 只在主线程(handler)中更换
                        List<RecentItem> temp = chatDao.recent(userId);
                        // A null result becomes an empty list, so handler's addAll never gets null
                        // and an empty result clears the shown conversations.
                        if (temp == null) {
                            temp = new ArrayList<RecentItem>();
                        }
                        Message.obtain(handler, STATE_SUCCESS, temp).sendToTarget();
                        
                        //加载feed
                        List<FeedItem> tempFeedItems = serverDao.getFeed(sharedPrefs.getString("id", "0"));
                        if (tempFeedItems == null) {
                            tempFeedItems = new ArrayList<FeedItem>();
                        }
                        Message.obtain(handler, FEED_SUCCESS, tempFeedItems).sendToTarget();
                        
                    } catch (Exception e) {
                        // If recent() throws, the feed is not loaded either; if getFeed throws,
                        // the conversations have already been posted.
                        MyLog.e(TAG, e.getMessage(), e);
                    }

                }
            });
        }
    }

    /**
     * Created while the activity is being built on the main thread, so handleMessage runs there,
     * where changing views and adapter data is allowed.
     */
    private Handler handler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            // Runs for every message, including the -1 messages sent by tab and row clicks.
            Utils.closeDialog();
            switch (msg.what) {
                case STATE_SUCCESS:
                    // Clears and refills the same items instance instead of replacing it, so
                    // onDismiss removes positions from the list this case last filled.
                    items.clear();
                    items.addAll((List<RecentItem>) msg.obj);
                    if (mBl_isChat && (null != items)) {
                        adapter.setItems(items);
                    }
                    break;
                case FEED_SUCCESS:
                    feedItems.clear();
                    feedItems.addAll((List<FeedItem>) msg.obj);
                	if (mBl_isChat && (null != feedItems)) {
                    	feedAdapter.setItems(feedItems);
	                }
                	break;
                case -1:
                    // Only the string "1" shows the marker; the null obj from onClick's empty
                    // message and the "0" from a row click both hide it.
                    if ((msg.obj == null) || (!((String) msg.obj).equals("1"))) {
                        recentNum.setVisibility(View.GONE);
                    } else {
                        recentNum.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    class RecentBaseSwipeListViewListener extends BaseSwipeListViewListener {
        @Override
        public void onDismiss(int[] reverseSortedPositions) {
            // Positions arrive in descending order, so each removal leaves the lower indexes still
            // to remove unchanged; for example, {5, 2} removes index 5 and then index 2.
            for (int position : reverseSortedPositions) {
                items.remove(position);
            }
            adapter.notifyDataSetChanged();

        }

        @Override
        public void onClickFrontView(int position) {
            super.onClickFrontView(position);
            // Hides the unread marker before opening the chat.
            Message.obtain(handler, -1, "0").sendToTarget();
            // The row is read from the adapter, not from items, so it matches what the list shows.
            RecentItem item = (RecentItem) adapter.getItem(position);
            Intent intent = new Intent(RecentActivity.this, ChatActivity.class);
            intent.putExtra("friendId", item.getUserId());
            intent.putExtra("friendIcon", item.getUserIcon());
            intent.putExtra("friendName", item.getFriendName());
            intent.putExtra("friendSex", item.getSex());
            // Concatenated into a String, so ChatActivity gets this extra as a string, not a
            // number.
            intent.putExtra("singlePay", item.getSinglePay() + "");
            startActivity(intent);
        }
    }

    
    @SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
    public void onClick(View v) {
    	// Every tab click first hides the unread marker: the empty message has a null obj, which
    	// handler treats as not "1".
    	handler.sendEmptyMessage(-1);
        switch (v.getId()) {
            case R.id.recent_title_message:
            	_recent_note.setSelected(true);
        		_recent_Message.setTextColor(getResources().getColor(R.color.RosePink));
        		_recent_feed_note.setSelected(false);
    			_recent_tome.setTextColor(getResources().getColor(R.color.Black));
    			listView.setVisibility(View.VISIBLE);
        		list_feed.setVisibility(View.GONE);
                break;
            // Mirrors the message-tab branch: highlights the feed tab and shows list_feed in place
            // of the conversation list.
            case R.id.recent_title_tome:
            	_recent_note.setSelected(false);
        		_recent_Message.setTextColor(getResources().getColor(R.color.Black));
        		_recent_feed_note.setSelected(true);
    			_recent_tome.setTextColor(getResources().getColor(R.color.RosePink));
    			listView.setVisibility(View.GONE);
        		list_feed.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }
    
    @Override
    protected void onRestart() {
    	super.onRestart();
    }
}
