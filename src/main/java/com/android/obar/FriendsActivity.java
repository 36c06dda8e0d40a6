/*
 * Shows three FriendItem lists, filled from getLikeList, getBeLikeList and getBlackList, as pages
 * of a ViewFlipper chosen by three title buttons. Each onResume starts three background loads.
 * Each load reads from the server when the network is up, or from the matching local DAO
 * otherwise, refills the shared list under its lock and messages mHandler. On the main thread the
 * handler gives that list to its adapter and then reconciles the local table with it. On the two
 * swipe lists a front tap opens MemberActivity2 and a back tap calls setFriend; a success removes
 * and dismisses the row, and the dismissal runs the same refresh.
 */
package com.android.obar;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.android.obar.adapter.BeFriendsAdapter;
import com.android.obar.adapter.BlackFriendsAdapter;
import com.android.obar.adapter.FriendsAdapter;
import com.android.obar.bean.FriendItem;
import com.android.obar.cons.Constants;
import com.android.obar.sqlite.BeFriendDao;
import com.android.obar.sqlite.BeFriendDaoImpl;
import com.android.obar.sqlite.BleakDao;
import com.android.obar.sqlite.BleakDaoImpl;
import com.android.obar.sqlite.FriendDao;
import com.android.obar.sqlite.FriendDaoImpl;
import com.android.obar.swipelistview.listview.BaseSwipeListViewListener;
import com.android.obar.swipelistview.listview.SwipeListView;
import com.android.obar.util.BitmapWithDownLoadUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public class FriendsActivity extends MainTabBaseActivity implements
		View.OnClickListener {

	/**
	 * Indicator views under the three title buttons; onClick keeps exactly one of them selected,
	 * matching the page shown.
	 */
	private View like_note, belike_note, black_note;

	private Button title_like, title_belike, title_black;

	/**
	 * Only these two pages are swipe lists with a back view; the list_belike page is a plain
	 * ListView with no delete action in this activity.
	 */
	private SwipeListView list_like, list_black;

	private ListView list_belike;

	private ViewFlipper viewFlipper;

	private LayoutInflater inflater;

	private FriendDao friendDao;
	private BeFriendDao befriendDao;
	private BleakDao blackdao;

	/**
	 * These lists are shared between the loader threads and the main thread, and each is used as
	 * its own lock, so the references must not be replaced after initDate creates them.
	 */
	private List<FriendItem> friends;
	private List<FriendItem> beFriends;
	private List<FriendItem> black;

	private BeFriendsAdapter beFriendsAdapter;
	private FriendsAdapter friendsAdapter;
	private BlackFriendsAdapter bleakAdapter;

	/**
	 * Message codes for mHandler; STAT_ERR has no case in handleMessage, so a failed load leaves
	 * the adapter and the local table as they were.
	 */
	private static final int STAT_ERR = 100;
	private static final int STAT_LIKE_SUCCESS = 101;
	private static final int STAT_BELIKE_SUCCESS = 102;
	private static final int STAT_BLACK_SUCCESS = 103;

	/**
	 * Static, so it is shared by all instances; it holds the screen width in pixels for
	 * setUpSwipe.
	 */
	private static int deviceWidth;

	private ImageLoader mImageLoader;
	/**
	 * Created during field initialisation on the thread that builds the activity, so its messages
	 * and posted runnables run there and may touch views and adapters.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {

			switch (msg.what) {

			case STAT_LIKE_SUCCESS:
				// The adapter is refreshed first, then the local table is synced to the same list.
				// A load may refill the list meanwhile, so the list is read only under its lock.
				synchronized (friends) {
					friendsAdapter.setItems(friends);
					checkAndSaveFriendList(friends);
				}
				break;

			case STAT_BELIKE_SUCCESS:
				synchronized (beFriends) {
					beFriendsAdapter.setItems(beFriends);
					// STAT_BELIKE_SUCCESS is sent only from startThread, since the list_belike
					// page has no delete action here.
					checkAndSaveBeFriendList(beFriends);
				}
				break;

			case STAT_BLACK_SUCCESS:
				synchronized (black) {
					bleakAdapter.setItems(black);
					checkAndSaveBleakList(black);
				}
				break;

			}

		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		MainApplication.addActivity(this);
		setContentView(R.layout.activity_friends);
		initView();
		// initView must run first, because initDate attaches adapters to the list views that
		// initView inflates.
		initDate();
	}

	private void initView() {
		inflater = LayoutInflater.from(this);

		// This must be set before setUpSwipe(), which derives the swipe offset from it.
		deviceWidth = getDeviceWidth();

		title_like = (Button) findViewById(R.id.friends_title_like);
		title_belike = (Button) findViewById(R.id.friends_title_belike);
		title_black = (Button) findViewById(R.id.friends_title_black);

		like_note = findViewById(R.id.friends_like_note);
		belike_note = findViewById(R.id.friends_belike_note);
		black_note = findViewById(R.id.friends_black_note);

		title_like.setOnClickListener(this);
		title_belike.setOnClickListener(this);
		title_black.setOnClickListener(this);

		title_like.setTextColor(getResources().getColor(R.color.RosePink));
		like_note.setSelected(true);
		title_belike.setTextColor(getResources().getColor(R.color.Black));
		belike_note.setSelected(false);
		title_black.setTextColor(getResources().getColor(R.color.Black));
		black_note.setSelected(false);

		viewFlipper = (ViewFlipper) findViewById(R.id.friends_view);

		// Pages are inflated with no parent and are attached to the flipper further down.
		list_like = (SwipeListView) inflater.inflate(
				R.layout.activity_friends_list_like, null);
		list_belike = (ListView) inflater.inflate(
				R.layout.activity_friends_list_belike, null);
		list_black = (SwipeListView) inflater.inflate(
				R.layout.activity_friends_list_black, null);

		setUpSwipe(list_like);
		setUpSwipe(list_black);

		list_like.setSwipeListViewListener(new FriendBaseSwipeListViewListener());
		list_black.setSwipeListViewListener(new BlackBaseSwipeListViewListener());

		// Child indexes 0, 1 and 2 are the ones onClick passes to setDisplayedChild, so this order
		// decides which button shows which page.
		viewFlipper.addView(list_like, 0);
		viewFlipper.addView(list_belike, 1);
		viewFlipper.addView(list_black, 2);

	}

	private void initDate() {

		BitmapWithDownLoadUtils utils = new BitmapWithDownLoadUtils();
		mImageLoader = utils.initImageLoader(this, Constants.CAHCE_ICON);

		// The lists start empty and are filled only by the loaders that onResume starts.
		friends = new ArrayList<FriendItem>();
		beFriends = new ArrayList<FriendItem>();

		black = new ArrayList<FriendItem>();

		friendDao = new FriendDaoImpl(this);
		befriendDao = new BeFriendDaoImpl(this);
		blackdao = new BleakDaoImpl(this);
		bleakAdapter = new BlackFriendsAdapter(this);
		friendsAdapter = new FriendsAdapter(this);
		beFriendsAdapter = new BeFriendsAdapter(this);

		// Adapters start empty; items reach them only through handleMessage.
		list_black.setAdapter(bleakAdapter);
		list_like.setAdapter(friendsAdapter);
		list_belike.setAdapter(beFriendsAdapter);

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Loads run on every resume, so returning from MemberActivity2 reloads all three lists.
		startThread();

	}

	private void setUpSwipe(SwipeListView swipeList) {

		swipeList.setSwipeMode(3);
		swipeList.setSwipeActionLeft(0);
		// The left offset is two thirds of the screen width, e.g. 1080 * 2 / 3 = 720 px;
		// multiplying first means integer division truncates only once, at the end.
		swipeList.setOffsetLeft(deviceWidth * 2 / 3);
		swipeList.setAnimationTime(0);
		swipeList.setSwipeOpenOnLongPress(false);

	}

	private int getDeviceWidth() {
		return getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * Row actions for the list_like page; positions index friendsAdapter, which handleMessage
	 * keeps set to friends.
	 */
	class FriendBaseSwipeListViewListener extends BaseSwipeListViewListener {

		@Override
		public void onClickFrontView(int position) {
			super.onClickFrontView(position);
			FriendItem currentItem = (FriendItem) friendsAdapter.getItem(position);

			// role and singlePay are passed as strings by appending an empty string.
			Intent intent = new Intent(FriendsActivity.this, MemberActivity2.class);
			intent.putExtra("id", currentItem.getId());
			intent.putExtra("icon", currentItem.getIcon());
			intent.putExtra("role", currentItem.getRole() + "");
			intent.putExtra("name", currentItem.getName());
			intent.putExtra("sex", currentItem.getSex());
			intent.putExtra("singlePay", currentItem.getSinglePay() + "");
			startActivity(intent);
		}

		@Override
		public void onClickBackView(final int position) {
			super.onClickBackView(position);
			final FriendItem currentItem = (FriendItem) friendsAdapter.getItem(position);

			// A new single-thread executor is made per tap so the server call stays off the main
			// thread; the result is posted back through mHandler.
			Executors.newSingleThreadExecutor().execute(new Runnable() {

				@Override
				public synchronized void run() {

					// Sends the value stored in sharedPrefs under "id" (or "0" if absent), the
					// row's id and the fixed arguments 1 and 0; a returned 0 is taken as success
					// below.
					final int state = serverDao.setFriend(
							sharedPrefs.getString("id", "0"),
							currentItem.getId(), 1, 0);

					mHandler.post(new Runnable() {

						@Override
						public void run() {
							if (state == 0) {

								synchronized (friends) {
									// The row is removed from the shared list by the position
									// captured at tap time, under the same lock the loaders use.
									friends.remove(position);
								}
								list_like.closeAnimate(position);
								// dismiss ends in onDismiss, which sends STAT_LIKE_SUCCESS so the
								// adapter and the local table catch up with the shortened list.
								list_like.dismiss(position);

							} else {
								// On failure the row only closes, and the list is left unchanged.
								list_like.closeAnimate(position);

								Toast.makeText(FriendsActivity.this, "删除失败",
										Toast.LENGTH_SHORT).show();

							}
						}
					});

				}
			});
		}

		@Override
		public void onDismiss(int[] reverseSortedPositions) {

			mHandler.sendEmptyMessage(STAT_LIKE_SUCCESS);

		}

	}

	/**
	 * Same flow as the list_like listener, but on black, bleakAdapter and list_black, and sending
	 * the same setFriend arguments.
	 */
	class BlackBaseSwipeListViewListener extends BaseSwipeListViewListener {

		@Override
		public void onClickFrontView(int position) {
			super.onClickFrontView(position);
			FriendItem currentItem = (FriendItem) bleakAdapter
					.getItem(position);

			Intent intent = new Intent(FriendsActivity.this,
					MemberActivity2.class);
			intent.putExtra("id", currentItem.getId());
			intent.putExtra("icon", currentItem.getIcon());
			intent.putExtra("role", currentItem.getRole() + "");
			intent.putExtra("name", currentItem.getName());
			intent.putExtra("sex", currentItem.getSex());
			intent.putExtra("singlePay", currentItem.getSinglePay() + "");
			startActivity(intent);

		}

		@Override
		public void onClickBackView(final int position) {
			super.onClickBackView(position);
			final FriendItem currentItem = (FriendItem) bleakAdapter
					.getItem(position);

			Executors.newSingleThreadExecutor().execute(new Runnable() {

				@Override
				public synchronized void run() {

					final int state = serverDao.setFriend(
							sharedPrefs.getString("id", "0"),
							currentItem.getId(), 1, 0);

					mHandler.post(new Runnable() {

						@Override
						public void run() {
							if (state == 0) {

								synchronized (black) {
									black.remove(position);
								}
								list_black.closeAnimate(position);
								list_black.dismiss(position);

							} else {
								list_black.closeAnimate(position);

								Toast.makeText(FriendsActivity.this, "删除失败",
										Toast.LENGTH_SHORT).show();

							}
						}
					});

				}
			});
		}

		@Override
		public void onDismiss(int[] reverseSortedPositions) {

			// Refreshes bleakAdapter and the local blacklist table from black after a removal.
			mHandler.sendEmptyMessage(STAT_BLACK_SUCCESS);

		}

	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	/**
	 * Three independent tasks, one per list, run on the inherited executorService; they may finish
	 * in any order because each sends its own message.
	 */
	private void startThread() {

		executorService.execute(new Runnable() {

			@Override
			public void run() {

				try {
					Message msg = new Message();
					List<FriendItem> beLike = new ArrayList<FriendItem>();

					// Each task checks the network on its own, so the three lists may come from
					// different sources if connectivity changes during a load.
					if (isNetWorkConnect(FriendsActivity.this)) {

						beLike = serverDao.getBeLikeList();

					} else {

						beLike = befriendDao.getFriendList();

					}

					// A null result leaves beFriends with its old contents, and only STAT_ERR is
					// sent.
					if (beLike != null) {

						// The main thread reads and deletes from the same list, so it is refilled
						// only under its lock.
						synchronized (beFriends) {
							beFriends.clear();
							beFriends.addAll(beLike);
						}

						msg.what = STAT_BELIKE_SUCCESS;
					} else {

						msg.what = STAT_ERR;

					}

					mHandler.sendMessage(msg);
				} catch (Exception e) {
					// Any exception from the fetch or the copy is printed, and no message is sent.
					e.printStackTrace();
				}
			}
		});

		executorService.execute(new Runnable() {

			@Override
			public void run() {

				try {
					Message msg = new Message();
					List<FriendItem> temp = new ArrayList<FriendItem>();

					// The test is negated here, unlike the other two tasks, but the mapping is the
					// same: offline reads the local table, online reads the server.
					if (!isNetWorkConnect(FriendsActivity.this)) {

						temp = friendDao.getFriendList();

					} else {

						temp = serverDao.getLikeList();

					}

					if (temp != null) {

						synchronized (friends) {
							friends.clear();
							friends.addAll(temp);
						}

						msg.what = STAT_LIKE_SUCCESS;
					} else {

						msg.what = STAT_ERR;

					}

					mHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		executorService.execute(new Runnable() {

			@Override
			public void run() {

				try {
					Message msg = new Message();
					List<FriendItem> temp = new ArrayList<FriendItem>();

					if (isNetWorkConnect(FriendsActivity.this)) {

						temp = serverDao.getBlackList();

					} else {

						temp = blackdao.getBleakList();

					}
					if (temp != null) {

						synchronized (black) {
							black.clear();
							black.addAll(temp);
						}

						msg.what = STAT_BLACK_SUCCESS;
					} else {

						msg.what = STAT_ERR;

					}

					mHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	@Override
	public void onClick(View v) {
		// Each title turns itself RosePink with its indicator selected, turns the other two Black
		// and unselected, then shows its own page.
		switch (v.getId()) {

		case R.id.friends_title_like:

			title_like.setTextColor(getResources().getColor(R.color.RosePink));
			like_note.setSelected(true);
			title_belike.setTextColor(getResources().getColor(R.color.Black));
			belike_note.setSelected(false);
			title_black.setTextColor(getResources().getColor(R.color.Black));
			black_note.setSelected(false);
			viewFlipper.setDisplayedChild(0);
			break;

		case R.id.friends_title_belike:

			title_like.setTextColor(getResources().getColor(R.color.Black));
			like_note.setSelected(false);
			title_belike
					.setTextColor(getResources().getColor(R.color.RosePink));
			belike_note.setSelected(true);
			title_black.setTextColor(getResources().getColor(R.color.Black));
			black_note.setSelected(false);
			viewFlipper.setDisplayedChild(1);
			break;

		case R.id.friends_title_black:

			title_like.setTextColor(getResources().getColor(R.color.Black));
			like_note.setSelected(false);
			title_belike.setTextColor(getResources().getColor(R.color.Black));
			belike_note.setSelected(false);
			title_black.setTextColor(getResources().getColor(R.color.RosePink));
			black_note.setSelected(true);
			viewFlipper.setDisplayedChild(2);
			break;

		}

	}
	
	// Syncs the local table with the fetched list: saves new entries, deletes stale ones.
	private void checkAndSaveFriendList(List<FriendItem> temps){
		// The local copy is read first; the local list and the id list below are then trimmed in
		// place until only the differences remain.
		List<FriendItem> list = friendDao.getFriendList();

		List<String> friendsId = new ArrayList<String>();
		
		// A null fetched list clears the table, and a null local list saves every fetched item;
		// only when both are non-null does the id diff below run.
		if (temps == null || list == null) {

			if (temps == null) {

				friendDao.clearFriendList();

			} else {

				if (list == null) {

					for (int i = 0; i < temps.size(); i++) {

						friendDao.saveFriendInfo(temps.get(i));

					}

				}

			}

		} else {

			// Worked example: fetched ids [a, b, c] and local ids [b, d]. After the next loop
			// friendsId is [a, c] and list holds only d, so a and c are saved and d is deleted.
			for (int i = 0; i < temps.size(); i++) {

				friendsId.add(temps.get(i).getId());
			}

			// Each local item that was also fetched has every copy of its id dropped from
			// friendsId and is itself dropped from list; i-- keeps the index on the element that
			// shifted into place.
			for (int i = 0; i < list.size(); i++) {

				if (friendsId.contains(list.get(i).getId())) {

					for (int j = 0; j < friendsId.size(); j++) {

						if (friendsId.get(j).equals(list.get(i).getId())) {

							// j-- revisits the same index after a removal, so adjacent duplicate
							// ids are all dropped.
							friendsId.remove(j);
							j--;

						}

					}

					// If an id appears twice locally, only the first copy matches, because its
					// fetched id is already gone; the second copy stays in list and reaches
					// delFriend.
					list.remove(i);
					i--;

				}

			}

			// Ids left in friendsId are absent from the local table, so each fetched item carrying
			// one is saved; a failed save is printed and the loop goes on to the rest.
			for (int i = 0; i < temps.size(); i++) {

				if (friendsId.contains(temps.get(i).getId())) {

					try {
						friendDao.saveFriendInfo(temps.get(i));
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			}

			// Items left in list are local entries that were not fetched, so each is deleted by
			// its id.
			for (int i = 0; i < list.size(); i++) {

				friendDao.delFriend(list.get(i).getId());

			}

		}

	
	}

	// Syncs the local table with the fetched list: saves new entries, deletes stale ones.
	private void checkAndSaveBeFriendList(List<FriendItem> temps){
		// Same reconciliation as checkAndSaveFriendList, run against befriendDao.
		List<FriendItem> list = befriendDao.getFriendList();

		List<String> beFriendsId = new ArrayList<String>();
		
		if (temps == null || list == null) {

			if (temps == null) {

				befriendDao.clearFriendList();

			} else {

				if (list == null) {

					for (int i = 0; i < temps.size(); i++) {

						befriendDao.saveFriendInfo(temps.get(i));

					}

				}

			}

		} else {

			for (int i = 0; i < temps.size(); i++) {

				beFriendsId.add(temps.get(i).getId());
			}

			for (int i = 0; i < list.size(); i++) {

				if (beFriendsId.contains(list.get(i).getId())) {

					for (int j = 0; j < beFriendsId.size(); j++) {

						if (beFriendsId.get(j).equals(list.get(i).getId())) {

							beFriendsId.remove(j);
							j--;

						}

					}

					list.remove(i);
					i--;

				}

			}

			for (int i = 0; i < temps.size(); i++) {

				if (beFriendsId.contains(temps.get(i).getId())) {

					try {
						befriendDao.saveFriendInfo(temps.get(i));
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			}

			for (int i = 0; i < list.size(); i++) {

				befriendDao.delFriend(list.get(i).getId());

			}

		}

	
	}
	
	// Syncs the local table with the fetched list: saves new entries, deletes stale ones.
	private void checkAndSaveBleakList(List<FriendItem> temps){
		// Same reconciliation again, run against blackdao through its own list, save, clear and
		// delete methods.
		List<FriendItem> list = blackdao.getBleakList();

		List<String> blackId = new ArrayList<String>();
		
		if (temps == null || list == null) {

			if (temps == null) {

				blackdao.clearBleakList();

			} else {

				if (list == null) {

					for (int i = 0; i < temps.size(); i++) {

						blackdao.saveBleakInfo(temps.get(i));

					}

				}

			}

		} else {

			for (int i = 0; i < temps.size(); i++) {

				blackId.add(temps.get(i).getId());
			}

			for (int i = 0; i < list.size(); i++) {

				if (blackId.contains(list.get(i).getId())) {

					for (int j = 0; j < blackId.size(); j++) {

						if (blackId.get(j).equals(list.get(i).getId())) {

							blackId.remove(j);
							j--;

						}

					}

					list.remove(i);
					i--;

				}

			}

			for (int i = 0; i < temps.size(); i++) {

				if (blackId.contains(temps.get(i).getId())) {

					try {
						blackdao.saveBleakInfo(temps.get(i));
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			}

			for (int i = 0; i < list.size(); i++) {

				blackdao.delBleak(list.get(i).getId());

			}

		}

	}
	
}
