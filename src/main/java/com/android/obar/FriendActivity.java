/*
 * Shows three friend lists in tabs: people the user likes, people who like the user, and a
 * blacklist. Each list is loaded on a background executor, from the server when a network is
 * connected and from a local DAO otherwise. After an online fetch, the matching checkAndSave
 * method brings the local table in line with the server list. Loaders, the checkFriend task and
 * the tab handlers share the items list under its own lock, and each loader sends a message to the
 * handler, which pushes items into the adapter of whichever list is visible.
 */
package com.android.obar;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.obar.adapter.BleakAdapter;
import com.android.obar.adapter.FriendAdapter;
import com.android.obar.bean.FriendItem;
import com.android.obar.sqlite.BeFriendDao;
import com.android.obar.sqlite.BeFriendDaoImpl;
import com.android.obar.sqlite.BleakDao;
import com.android.obar.sqlite.BleakDaoImpl;
import com.android.obar.sqlite.FriendDao;
import com.android.obar.sqlite.FriendDaoImpl;
import com.android.obar.swipelistview.listview.BaseSwipeListViewListener;
import com.android.obar.swipelistview.listview.SwipeListView;
import com.android.obar.util.MyLog;
import com.android.obar.util.Utils;
import com.android.obar.view.PullToRefreshView;
import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FriendActivity extends MainTabBaseActivity implements PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {
	/**
	 * Message codes: STATE_ERROR shows a failure toast, STATE_SUCCESS redraws the visible list
	 * from items.
	 */
	private static final int STATE_ERROR = 0;
	private static final int STATE_SUCCESS = 1;
	private static final String TAG = "FriendActivity";
	private Button meLikeBtn,likeMeBtn,bleakBtn;
	private ListView listView;
	private FriendDao friendDao;
	private BeFriendDao befriendDao;
	private BleakDao bleakdao;
	private static int deviceWidth; 
	private LinearLayout refreViewList; 
	private FriendAdapter adapter;
	private BleakAdapter bleakAdapter;
	/**
	 * Latest loaded list, written by the background loaders and checkFriend and read by the
	 * handler; every read and write locks on this object, so the field must not be reassigned
	 * after onCreate.
	 */
	private List<FriendItem> items;
	/**
	 * Swipeable blacklist view, shown in place of listView while the blacklist tab is active.
	 */
	private SwipeListView bleakListView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		setContentView(R.layout.activity_friend);
		MainApplication.addActivity(this);
		friendDao = new FriendDaoImpl(this);
		befriendDao = new BeFriendDaoImpl(this);
		bleakdao = new BleakDaoImpl(this);
		listView = (ListView)findViewById(R.id.friend_list);
		bleakListView = (SwipeListView)findViewById(R.id.friend_list_bleak);
		bleakListView.setSwipeListViewListener(new FriendBaseSwipeListViewListener());
		refreViewList=(LinearLayout) findViewById(R.id.refresh_view_list);
		adapter = new FriendAdapter(this);
		bleakAdapter = new BleakAdapter(this, bleakListView, serverDao, sharedPrefs, handler);
		items = new ArrayList<FriendItem>();
		listView.setAdapter(adapter);
		bleakListView.setAdapter(bleakAdapter);
		((TextView)this.findViewById(R.id.tip)).setText("暂时没有好友");
		deviceWidth = getDeviceWidth();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// With header views the adapter is wrapped and position counts the header, so one
				// is subtracted to index FriendAdapter; tapping the first friend under one header
				// gives position 1, which becomes 0.
				if(parent.getAdapter() instanceof HeaderViewListAdapter){
					position -= 1;
				}
				FriendItem item = (FriendItem)adapter.getItem(position);
				Intent intent = new Intent(FriendActivity.this, ChatActivity_old.class);
				intent.putExtra("friendId", item.getId());
				intent.putExtra("friendIcon", item.getIcon());
				intent.putExtra("friendName", item.getUsername());
				intent.putExtra("friendSex", item.getSex());
				intent.putExtra("singlePay", item.getSinglePay());
				startActivity(intent);
			}
		});
		
		meLikeBtn = (Button) findViewById(R.id.friend_btn_me_like);
		likeMeBtn = (Button) findViewById(R.id.friend_btn_like_me);
		bleakBtn = (Button) findViewById(R.id.friend_btn_bleak);
		meLikeBtn.setBackgroundResource(R.drawable.i_like_pressed);
		likeMeBtn.setBackgroundResource(R.drawable.like_me_normal);
		bleakBtn.setBackgroundResource(R.drawable.like_me_normal);
		meLikeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// items is cleared under its lock because a background load may be writing it, and
				// the adapter keeps showing the old rows until the new load's message arrives.
				bleakListView.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				synchronized (items) {
					items.clear();
				}
				LikeLoading();
				meLikeBtn.setBackgroundResource(R.drawable.i_like_pressed);
				likeMeBtn.setBackgroundResource(R.drawable.like_me_normal);
				bleakBtn.setBackgroundResource(R.drawable.like_me_normal);
			}
		});
		likeMeBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				bleakListView.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				synchronized (items) {
					items.clear();
				}
				beLikeLoading();
				meLikeBtn.setBackgroundResource(R.drawable.i_like_normal);
				likeMeBtn.setBackgroundResource(R.drawable.like_me_pressed);
				bleakBtn.setBackgroundResource(R.drawable.like_me_normal);
			}
		});
		bleakBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Making the swipe list visible also routes the next STATE_SUCCESS to bleakAdapter
				// instead of the flat adapter.
				bleakListView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				synchronized (items) {
					items.clear();
				}
				getBleak();
				bleakBtn.setBackgroundResource(R.drawable.like_me_pressed);
				meLikeBtn.setBackgroundResource(R.drawable.i_like_normal);
				likeMeBtn.setBackgroundResource(R.drawable.i_like_normal);
			}
		});

		// The first load calls serverDao.getFriendList rather than getLikeList, while the first
		// tab is already shown as selected.
		loading();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	
	private int getDeviceWidth() {
		DisplayMetrics dm = getResources().getDisplayMetrics();		
		return dm.widthPixels;
	}
	
	private String getTime(){
		return new SimpleDateFormat("MM-dd HH:mm",Locale.CHINA).format(new Date());
	}
	
	private void setUpSwipe() {
		bleakListView.setSwipeMode(3);
		bleakListView.setSwipeActionLeft(0);
		bleakListView.setOffsetLeft(deviceWidth*2 / 3);
		bleakListView.setAnimationTime(0);
		bleakListView.setSwipeOpenOnLongPress(false);
	}
	
	/**
	 * Offline this reads the local friend table; online it fetches the server list, starts
	 * checkFriend to mark mutual likes on that same list, and syncs it into the local table before
	 * posting. An exception is only logged, and no message reaches the handler.
	 */
	private void loading() {
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				try {
					Message msg = new Message();
					List<FriendItem> temp = new ArrayList<FriendItem>();
					if (!isNetWorkConnect(FriendActivity.this)) {
						temp = friendDao.getFriendList();
					} else {
						temp = serverDao.getFriendList(null);
						new checkFriend().execute(temp);
						checkAndSaveFriendList(temp);
					}
					// Only a null result counts as a failure; an empty list renders as success.
					// Loads, tab taps and the handler share items, so each touches it under its lock.
					if (temp != null) {
						synchronized (items) {
							items.clear();
							items.addAll(temp);
						}
						msg.what = STATE_SUCCESS;
					} else {
						msg.what = STATE_ERROR;
					}
					handler.sendMessage(msg);
				} catch (Exception e) {
					MyLog.e(TAG, e.getMessage(), e);
				}
			}
		});
	}
	
	/**
	 * Same shape as loading, for people who like the user, backed by befriendDao offline; no
	 * checkFriend pass is made here.
	 */
	private void beLikeLoading() {
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				try {
					Message msg = new Message();
					List<FriendItem> temp = new ArrayList<FriendItem>();
					if(isNetWorkConnect(FriendActivity.this)){
						temp = serverDao.getBeLikeList();
						checkAndSaveBeFriendList(temp);
					}else{
						temp = befriendDao.getFriendList();
					}
					if (temp != null) {
						synchronized (items) {
							items.clear();
							items.addAll(temp);
						}
						msg.what = STATE_SUCCESS;
					} else {
						msg.what = STATE_ERROR;
					}
					handler.sendMessage(msg);
				} catch (Exception e) {
					MyLog.e(TAG, e.getMessage(), e);
				}
			}
		});
	}
	
	/**
	 * Blacklist load, also run after a swipe dismiss; online results are synced into bleakdao
	 * before posting.
	 */
	private void getBleak() {
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				try {

					Message msg = new Message();
					List<FriendItem> temp = new ArrayList<FriendItem>();
					if (isNetWorkConnect(FriendActivity.this)) {
						temp = serverDao.getBlackList();
						checkAndSaveBleakList(temp);
					}else{
						temp = bleakdao.getBleakList();
					}
					if (temp != null) {
						synchronized (items) {
							items.clear();
							items.addAll(temp);
						}
						msg.what = STATE_SUCCESS;
					} else {
						msg.what = STATE_ERROR;
					}
					handler.sendMessage(msg);
				} catch (Exception e) {
					MyLog.e(TAG, e.getMessage(), e);
				}
			}
		});
	}
	
	/**
	 * Differs from loading only in the online call, getLikeList; offline both read friendDao.
	 */
	private void LikeLoading() {
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				try {
					Message msg = new Message();
					List<FriendItem> temp = new ArrayList<FriendItem>();
					if(!isNetWorkConnect(FriendActivity.this)){
						temp = friendDao.getFriendList();
					}else{
						temp = serverDao.getLikeList();
						new checkFriend().execute(temp);
						checkAndSaveFriendList(temp);
					}
					if (temp != null) {
						synchronized (items) {
							items.clear();
							items.addAll(temp);
						}
						msg.what = STATE_SUCCESS;
					} else {
						msg.what = STATE_ERROR;
					}
					handler.sendMessage(msg);
				} catch (Exception e) {
					MyLog.e(TAG, e.getMessage(), e);
				}
			}
		});
	}

	/**
	 * Listener for the blacklist view; a dismiss ignores the given positions and refetches the
	 * whole blacklist.
	 */
	class FriendBaseSwipeListViewListener extends BaseSwipeListViewListener {
		@Override
		public void onDismiss(int[] reverseSortedPositions) {
				getBleak();
		}

		@Override
		public void onClickFrontView(int position) {
			super.onClickFrontView(position);
			FriendItem item = bleakAdapter.getItem(position);
			Intent intent = new Intent(FriendActivity.this, MemberActivity2.class);
			intent.putExtra("id", item.getId());
			intent.putExtra("icon",item.getIcon());
			intent.putExtra("name",item.getName());
			intent.putExtra("sex", item.getSex());
			// singlePay is turned into a String here, while the friend list click passes it
			// unconverted, so the two target screens read different extra types.
			intent.putExtra("singlePay", item.getSinglePay()+"");
			startActivity(intent);
		}
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// A pull only re-renders the current items and fetches nothing.
		handler.sendEmptyMessage(STATE_SUCCESS);
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// Like a header pull, this only redraws the current items.
		handler.sendEmptyMessage(STATE_SUCCESS);
	}
	
	/**
	 * Created with the no-arg constructor while the activity is constructed, so it is bound to the
	 * main looper and handleMessage runs on the UI thread; every message first closes the shared
	 * dialog.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Utils.closeDialog();
			switch (msg.what) {
			case STATE_ERROR:
				toast("对不起，加载失败", Toast.LENGTH_SHORT);
				break;
			case STATE_SUCCESS:
				// The target adapter follows whichever list is visible when the message arrives,
				// not the tab that started the load.
				// FriendAdapter copies the list; BleakAdapter keeps what it gets, so it gets a copy.
				synchronized (items) {
					if(listView.getVisibility() == View.VISIBLE){
						adapter.setItems(items, 1,1);
					}else{
						bleakAdapter.setItems(new ArrayList<FriendItem>(items));
					}
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Makes the local friend table match a server list by id. Example: server a, b, c and local b,
	 * d leave temp as a, c and locals as d, so a and c are saved, d is deleted and b is untouched.
	 * A null server list clears the table, and a null local list saves every server item; when
	 * both are null, the table is cleared.
	 */
	private void checkAndSaveFriendList(List<FriendItem> temps){
		List<FriendItem> locals = friendDao.getFriendList();
		List<String> temp = new ArrayList<String>();
		if(temps != null && locals != null){
			for (int i = 0; i < temps.size(); i++) {
				temp.add(temps.get(i).getId());
			}
			// drop ids present both locally and remotely; what stays in locals gets deleted
			int index = 0;
			// Removing a match drops every copy of that id from temp and does not advance index,
			// since the next local item shifts into the freed slot.
			while (index < locals.size()) {
				if(temp.contains(locals.get(index).getId())){
					int j = 0;
					while (j < temp.size()) {
						if(temp.get(j).equals(locals.get(index).getId())){
							temp.remove(j);
						}else{
							j++;
						}
					}
					locals.remove(index);
				}else{
					index++;
				}
			}
			// Save failures are caught per item, so one bad row does not stop the rest, and the
			// deletion loop below still runs.
			for (int i = 0; i < temps.size(); i++) {
				if(temp.contains(temps.get(i).getId())){
					try {
						friendDao.saveFriendInfo(temps.get(i));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			for (int i = 0; i < locals.size(); i++) {
				friendDao.delFriend(locals.get(i).getId());
			}
		}else{
			if(temps == null){
				friendDao.clearFriendList();
			}else if(locals == null){
				// No catch here: a failed save ends the method, and the loader's catch logs it, so
				// no message is sent for that load.
				for (int i = 0; i < temps.size(); i++) {
					friendDao.saveFriendInfo(temps.get(i));
				}
			}
		}
	}
	
	/**
	 * Same id sync as checkAndSaveFriendList, against the be-liked table after an online
	 * beLikeLoading.
	 */
	private void checkAndSaveBeFriendList(List<FriendItem> temps){
		List<FriendItem> locals = befriendDao.getFriendList();
		List<String> temp = new ArrayList<String>();
		if(temps != null && locals != null){
			for (int i = 0; i < temps.size(); i++) {
				temp.add(temps.get(i).getId());
			}
			int index = 0;
			while (index < locals.size()) {
				if(temp.contains(locals.get(index).getId())){
					int j = 0;
					while (j < temp.size()) {
						if(temp.get(j).equals(locals.get(index).getId())){
							temp.remove(j);
						}else{
							j++;
						}
					}
					locals.remove(index);
				}else{
					index++;
				}
			}
			for (int i = 0; i < temps.size(); i++) {
				if(temp.contains(temps.get(i).getId())){
					try {
						befriendDao.saveFriendInfo(temps.get(i));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			for (int i = 0; i < locals.size(); i++) {
				befriendDao.delFriend(locals.get(i).getId());
			}
		}else{
			if(temps == null){
				befriendDao.clearFriendList();
			}else if(locals == null){
				for (int i = 0; i < temps.size(); i++) {
					befriendDao.saveFriendInfo(temps.get(i));
				}
			}
		}
	}
	
	/**
	 * Same id sync against the blacklist table, through saveBleakInfo and delBleak.
	 */
	private void checkAndSaveBleakList(List<FriendItem> temps){
		List<FriendItem> locals = bleakdao.getBleakList();
		List<String> temp = new ArrayList<String>();
		if(temps != null && locals != null){
			for (int i = 0; i < temps.size(); i++) {
				temp.add(temps.get(i).getId());
			}
			int index = 0;
			while (index < locals.size()) {
				if(temp.contains(locals.get(index).getId())){
					int j = 0;
					while (j < temp.size()) {
						if(temp.get(j).equals(locals.get(index).getId())){
							temp.remove(j);
						}else{
							j++;
						}
					}
					locals.remove(index);
				}else{
					index++;
				}
			}
			for (int i = 0; i < temps.size(); i++) {
				if(temp.contains(temps.get(i).getId())){
					try {
						bleakdao.saveBleakInfo(temps.get(i));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			for (int i = 0; i < locals.size(); i++) {
				bleakdao.delBleak(locals.get(i).getId());
			}
		}else{
			if(temps == null){
				bleakdao.clearBleakList();
			}else if(locals == null){
				for (int i = 0; i < temps.size(); i++) {
					bleakdao.saveBleakInfo(temps.get(i));
				}
			}
		}
	}
	
	/**
	 * Marks, in place, each passed item whose id also appears in the server's be-liked list with
	 * state 1, then copies the list into items and asks for a redraw.
	 */
	class checkFriend extends AsyncTask<List<FriendItem>, Void, List<FriendItem>> {
		@Override
		protected List<FriendItem> doInBackground(List<FriendItem>... params) {
			try {
				synchronized (this) {
					if (params.length < 1) {
						return null;
					}
					// Reading element 0 throws on an empty list; the catch then returns that empty
					// list, and onPostExecute still copies it into items.
					if (!(params[0].get(0) instanceof FriendItem)) {
						Toast.makeText(FriendActivity.this, "参数有误", Toast.LENGTH_SHORT).show();
						return null;
					}
					// A second server request, separate from the one that produced the list being
					// marked.
					List<FriendItem> beFriend = serverDao.getBeLikeList();
					List<String> list = new ArrayList<String>();
					for (int i = 0; i < beFriend.size(); i++) {
						list.add(beFriend.get(i).getId());						
					}
					// With listed ids a, b and be-liked ids b, c, only b gets state 1.
					for (int i = 0; i < params[0].size(); i++) {
						if(list.contains(params[0].get(i).getId())){
							params[0].get(i).setState(1);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Also reached after a caught exception, returning the list with whatever marks were
			// set before it.
			return params[0];
		}
		
		@Override
		protected void onPostExecute(List<FriendItem> result) {
			super.onPostExecute(result);
			// The result is null when no argument was passed or the passed list was null, and then
			// nothing is redrawn.
			if(result != null){
				// The marked server list is copied into items, so items stays the one locked list.
				synchronized (items) {
					items.clear();
					items.addAll(result);
				}
				handler.sendEmptyMessage(STATE_SUCCESS);
			}
		}
	}
	
}
