/*
 * Shows another member's profile and lets the logged-in user like or unlike them, open a chat,
 * send a paid gift or send a map of their location. onCreate builds everything: getFriend takes
 * the member from intent extras (or fetches it and reopens the page), initFriendInfo picks a
 * layout and starts the background profile fetch, and initInfo wires the buttons. Background work
 * runs on executorService or AsyncTasks and reports back through handler message codes, which
 * update views on the UI thread. The profile map items, the friend button's tag, giftList and
 * isFriend are shared between those threads and the click handlers.
 */
package com.android.obar;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.obar.bean.ChatItem;
import com.android.obar.bean.FriendItem;
import com.android.obar.bean.GiftItem;
import com.android.obar.bean.UserItem;
import com.android.obar.cons.BeHaver;
import com.android.obar.cons.Constants;
import com.android.obar.dao.ServerDao;
import com.android.obar.dao.impl.ServerDaoImpl;
import com.android.obar.sqlite.ChatDaoImpl;
import com.android.obar.sqlite.FriendDao;
import com.android.obar.sqlite.FriendDaoImpl;
import com.android.obar.task.PhotoAsyncBitmapLoader;
import com.android.obar.tool.ImageTool;
import com.android.obar.tool.MessageTools2;
import com.android.obar.tool.TimeTool;
import com.android.obar.util.BitmapLoader;
import com.android.obar.util.BitmapWithDownLoadUtils;
import com.android.obar.util.Utils;
import com.android.obar.view.ComplaintCustomDialog;
import com.android.obar.view.CustomDialog;
import com.android.obar.view.GiftDialog;
import com.android.obar.view.MapDialog;
import com.android.obar.view.Member_Dialog;
import com.android.obar.view.RoundImageView;
import com.baidu.mobstat.StatService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * 会员信息页面
 * 
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class MemberActivity2 extends BaseActivity {

	private static final String TAG = "MemberActivity";

	/**
	 * Created in init before initFriendInfo runs, which needs it to build mImageLoader.
	 */
	private BitmapWithDownLoadUtils bitmapUtils;

	/**
	 * Created in initFriendInfo; LoadBackGround, initPhoto and the gift list drawn by handler all
	 * use it, and each of them starts only after that point.
	 */
	private BitmapLoader bitmapLoader;

	/** 好友按钮 **/

	private ImageButton friendBtn;
	// 已经登录的用户ID、角色，以及会员的状态、类型
	private String userId, role, state, type;
	// Member的id、name、icon、sex
	private String friendId, friendName, friendIconUrl, friendSex;
	/**
	 * Filled by getFriend from the intent extras, or with placeholders while LoadUserInfo fetches
	 * the real record; initFriendInfo copies its fields into friendId, friendName, friendIconUrl,
	 * friendSex and singlePay.
	 */
	private UserItem useritem;

	/**
	 * Local store of friends, created in onCreate before init; savaFriend and delFriend go through
	 * it after a server-side friend change succeeds.
	 */
	private FriendDao friendDao;

	private Context mContext = this;

	private TextView titleView;

	/**
	 * Replaced from executor threads with the server's received-gift list and read on the UI
	 * thread when STATE_SHOWING_GIFT arrives; the same list is handed to MemberGiftListActivity.
	 */
	private List<GiftItem> giftList = new ArrayList<GiftItem>();
	/**
	 * Assigned at the end of initInfo; the gift button reads this field when clicked, not when its
	 * listener is set, so it is already in place by then.
	 */
	private GiftDialog.OnGiftItemClick ongiftitemclick;

	// 当前点击的礼物Id
	String tempGift = null;
	/**
	 * Stores each outgoing chat item locally before its send broadcast goes out.
	 */
	private ChatDaoImpl mChatDao = new ChatDaoImpl(this);
	/**
	 * True when the member's id is "0"; isSystem then blocks gift and map sending for this member.
	 */
	private boolean mIsSystem = false;

	private ComplaintCustomDialog complaintCustomDialog = null;
	private GiftDialog giftdialog;

	/**
	 * Codes for handler messages; each background step sends one of these and handleMessage does
	 * the matching view work on the UI thread.
	 */
	private static final int STATE_INIT = 0;

	private static final int STATE_ADD_FRIEND_SUCCESS = 1;

	private static final int STATE_DEL_FRIEND_SUCCESS = 2;

	private static final int STATE_DEL_BLACK_SUCCESS = 4;

	private static final int STATE_ERROR = 5;

	private static final int STATE_SHOWING = 6;

	private static final int STATE_SHOWING_GIFT = 7;

	// 显示灰色（未加好友）图标
	private static final int FRIEND_BTN_LIKE = 100;

	// 显示红色（已加好友）图标
	private static final int FRIEND_BTN_UNLIKE = 101;

	// 显示有网的布局
	private static final int MER_WITH_NET = 102;

	// 显示无网络的布局
	private static final int MER_WITHOUT_NET = 103;

	/**
	 * Written by CheckFriendTask on a background thread on every onResume; photo clicks read it
	 * and open private photos (type 1) only when it is true.
	 */
	private boolean isFriend = false;

	/** 送礼物按钮 **/
	private ImageButton giftBtn;

	/**
	 * Profile map from serverDao.getMember; null until the first loading call finishes, which is
	 * why the chat button checks it and the handler wraps its use in a try block.
	 */
	private Map<String, String> items;
	private String isBlack;

	/** 位置 **/
	private ImageView location;

	/** 公开照片列表 **/
	private List<String> openPhotos;
	/** 秘密照片列表 **/
	private List<String> secretPhotos;

	/** 用户昵称 **/
	private String name;

	private ImageLoader mImageLoader;
	private PhotoAsyncBitmapLoader photoAsyncBitmapLoader;

	/**
	 * Starts from the intent's singlePay; initInfo forces it to 0 when the logged-in role is "1".
	 * It is stored on the gift image message and passed to the photo list as a string.
	 */
	private int singlePay;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		MainApplication.addActivity(this);
		friendDao = new FriendDaoImpl(this);

		// friendDao is created before init because the friend button handlers wired there save and
		// delete local friends through it.
		init();

	}

	/**
	 * Copies useritem into the header fields, chooses the layout, wires the return and menu
	 * buttons, and starts both the profile fetch and the background image load. setContentView
	 * happens here, so every findViewById in initInfo must come after this call.
	 */
	@SuppressWarnings("deprecation")
	private void initFriendInfo() {
		friendId = useritem.getId();
		// Started as soon as friendId is set, before setContentView; its STATE_INIT message is
		// handled on the UI thread only after onCreate returns, so the views exist by then.
		loading();
		friendSex = useritem.getSex();
		// friendSex is never null here because getFriend either requires the sex extra or sets
		// "1". "0" gives the male layout; any other value, including the "1" placeholder, gives
		// the female one.
		if (friendSex.equals("0")) {
			setContentView(R.layout.activity_member_male);
			TextView tvSex = (TextView) findViewById(R.id.member_sex);
			tvSex.setText("男");
		} else {
			setContentView(R.layout.activity_member_female);
			TextView tvSex = (TextView) findViewById(R.id.member_sex);
			tvSex.setText("女");
		}
		// The member with id "0" is treated as the system account.
		if ("0".equals(friendId)) {
			mIsSystem = true;
		}
		friendName = useritem.getUsername();
		friendIconUrl = useritem.getIcon();
		singlePay = useritem.getSinglePay();
		ImageButton returnBtn = (ImageButton) findViewById(R.id.member_btn_return);
		returnBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(0, 0);
			}
		});
		// 拉黑/投诉菜单
		findViewById(R.id.member_btn_menu).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The menu dialog gets serverDao and handler so its actions can report back; a
				// logged-out user is sent to the login screen instead.
				if (authenticated()) Member_Dialog.newInstance(MemberActivity2.this).showDialog(userId, friendId, serverDao, handler);
			}
		});
		titleView = (TextView) findViewById(R.id.member_title);

		photoAsyncBitmapLoader = new PhotoAsyncBitmapLoader();
		bitmapLoader = new BitmapLoader();
		// Loads this member's background image off the UI thread; a null result falls back to a
		// random bundled image in changeBackGround.
		LoadBackGround load = new LoadBackGround(this);
		load.execute("");
		TextView textId = (TextView) findViewById(R.id.member_id);
		textId.setText(friendId);
		TextView textName = (TextView) findViewById(R.id.member_name);
		textName.setText(friendName);
		mImageLoader = bitmapUtils.initImageLoader(this, "test");
		RoundImageView icon = (RoundImageView) findViewById(R.id.member_icon);

		icon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(MemberActivity2.this,
						FullPhotoActivity.class);
				// FullPhotoActivity receives the bare icon name, not the full URL built below.
				intent.putExtra("nowPhoto", friendIconUrl);
				startActivity(intent);
			}
		});
		mImageLoader.displayImage("http://media.club-app.example/cache/icon/" + friendIconUrl, icon);

		mImageLoader.clearMemoryCache();

	}

	@SuppressWarnings("deprecation")
	private void init() {
		bitmapUtils = new BitmapWithDownLoadUtils();
		useritem = new UserItem();
		// getFriend must run before initInfo because initFriendInfo reads useritem; when the id
		// extra is missing it calls finish(), which does not return from this method, so setup
		// still runs with a null id.
		useritem = getFriend(mContext);
		// 初始化对话框监听
		initInfo();
	}

	/**
	 * Wires the chat, friend, gift and location buttons; initFriendInfo runs first because it
	 * calls setContentView, and userId and role read here are used by those buttons.
	 */
	private synchronized void initInfo() {

		initFriendInfo();
		userId = sharedPrefs.getString("id", "0");
		role = sharedPrefs.getString("role", "0");
		// Role "1" sets singlePay to 0 here; the same role also swaps the gift button for the
		// location button, prices gifts at 0 and makes checkGoldCoin pass.
		if (role.equals("1")) {
			singlePay = 0;
		}
		ImageButton chatBtn = (ImageButton) findViewById(R.id.member_menu_start_chatting);
		chatBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The chat screen needs all four header fields and the server profile; any null
				// means the profile isn't ready.
				if (friendId == null || friendIconUrl == null
						|| friendName == null || friendSex == null || items == null) {
					Toast.makeText(MemberActivity2.this, "网络繁忙，请稍后再试....",
							Toast.LENGTH_SHORT).show();
				} else if (authenticated() && isNetWorkConnect(MemberActivity2.this)) {
					Intent intent = new Intent(MemberActivity2.this,
							ChatActivity_old.class);
					Bundle extras = new Bundle();
					extras.putString("friendId", friendId);
					extras.putString("friendIcon", friendIconUrl);
					extras.putString("friendName", friendName);
					extras.putString("friendSex", friendSex);
					// The price passed to the chat comes from the server profile's singlePay, not
					// the singlePay field; a non-numeric value throws NumberFormatException.
					extras.putInt("singlePay",
							Integer.valueOf(items.get("singlePay")));
					intent.putExtras(extras);
					startActivity(intent);
				} else {
					toast("没有连接到网络", Toast.LENGTH_SHORT);
				}
			}
		});
		friendBtn = (ImageButton) findViewById(R.id.member_menu_add_friend);
		// Off the UI thread, looks for this member in the current user's like list; a match sends
		// FRIEND_BTN_UNLIKE, which paints the button red and sets its tag. No match leaves the tag
		// null.
		executorService.execute(new Runnable() {

			@Override
			public void run() {
				if (!isNetWorkConnect(MemberActivity2.this)) {

				} else {
					List<FriendItem> likes = serverDao.getLikeList();
					for (int i = 0; i < likes.size(); i++) {
						if (likes.get(i).getId().equals(friendId)) {
							handler.sendEmptyMessage(FRIEND_BTN_UNLIKE);
							break;
						}
					}
				}
			}
		});
		friendBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// A logged-out user is sent to login and also sees the network toast.
				if (!authenticated() || !isNetWorkConnect(MemberActivity2.this)) {
					toast("没有连接到网络", Toast.LENGTH_SHORT);
				} else {
					CustomDialog.Builder builder = new CustomDialog.Builder(
							MemberActivity2.this);
					StringBuffer content = new StringBuffer();
					content.append("确认要更改你们的关系吗？");
					builder.setMessage(content.toString());
					builder.setTitle("提示");

					builder.setPositiveButton("确认",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									if (friendId != null) {
										executorService.execute(new Runnable() {

											@Override
											public void run() {
												if (!isNetWorkConnect(MemberActivity2.this)) {
													toast("无法连接网络",
															Toast.LENGTH_SHORT);
												} else {
													int result = -1;

													assert (R.id.member_menu_add_friend == friendBtn
															.getId());

													// The tag holds the drawable id set by
													// FRIEND_BTN_LIKE or FRIEND_BTN_UNLIKE; a null tag
													// counts as 0 and falls to the default branch.
													// Example: tag like_red removes the friend, while
													// like_gray or no tag adds.
													Integer state = (Integer) friendBtn
															.getTag();
													state = (null == state) ? 0
															: state;

													switch (state) {
													// Currently liked: the icon turns gray first, then
													// the server call runs; a result of 0 leads to
													// deleting the local friend record and the success
													// message, anything else to STATE_ERROR.
													case R.drawable.like_red:
														handler.sendEmptyMessage(FRIEND_BTN_LIKE);
														result = serverDao
																.setFriend(
																		userId,
																		friendId,
																		1, 0);

														if (result == 0) {
															delFriend(friendId);
															handler.sendEmptyMessage(STATE_DEL_FRIEND_SUCCESS);

														} else {
															handler.sendEmptyMessage(STATE_ERROR);
														}
														break;

													// Not liked: the icon turns red first and the server
													// call passes 1 as its last argument where the
													// remove branch passes 0. On a 0 result the action
													// is recorded through BeHaver and the local record
													// refreshed.
													default:
														handler.sendEmptyMessage(FRIEND_BTN_UNLIKE);
														result = serverDao
																.setFriend(
																		userId,
																		friendId,
																		1, 1);

														if (result == 0) {
															BeHaver.setBE_HAVEER_MEMBER();
															BeHaver.sendHaving(
																	friendId,
																	"BE_HAVER_MEMBER_FRIEND",
																	MemberActivity2.this);
															// savaFriend only rewrites a record that already
															// exists locally, so a new friend is not inserted
															// here.
															savaFriend(friendId);
															handler.sendEmptyMessage(STATE_ADD_FRIEND_SUCCESS);
														} else {
															handler.sendEmptyMessage(STATE_ERROR);
														}

														break;
													}

												}
											}
										});
									} else {

										Toast.makeText(MemberActivity2.this,
												"网络繁忙，请稍后再试....",
												Toast.LENGTH_SHORT).show();

									}

								}
							});

					builder.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builder.create().show();

				}
			}
		});
		giftBtn = (ImageButton) findViewById(R.id.member_menu_add_black);
		location = (ImageView) findViewById(R.id.member_menu_location);
		// Role "1" shows the location button and hides the gift button; every other role gets the
		// reverse.
		if (role.equals("1")) {
			giftBtn.setVisibility(View.GONE);
			location.setVisibility(View.VISIBLE);
		} else {
			giftBtn.setVisibility(View.VISIBLE);
			location.setVisibility(View.GONE);
		}
		giftBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				if (authenticated()) {
					giftdialog = new GiftDialog(arg0.getContext());
					giftdialog.createDialog(ongiftitemclick, 0);
				}

			}
		});
		// 地图对话框
		final MapDialog mapdialog = new MapDialog(this);
		// Map send: the bitmap is saved as a JPEG, uploaded off the UI thread, and the temporary
		// file deleted; an empty returned path means the upload failed. On success two messages
		// follow, a text with the location saved under "MyLocation" and an image whose content is
		// the uploaded path.
		MapDialog.CallbackMap callback = new MapDialog.CallbackMap() {

			@Override
			public void onClick(final Bitmap map, DialogInterface dialog) {
				if (!isSystem()) {
					if (map != null) {
						try {
							dialog.dismiss();
							// getImage writes the file on the UI thread; only the upload is handed
							// to the executor.
							final File imageFile = getImage(map);

							executorService.execute(new Runnable() {

								@Override
								public void run() {
									String filePath = MessageTools2.sendFiles(
											imageFile, userId, friendId,
											"image", "jpg");

									// The file is deleted right after sendFiles returns, whatever
									// the upload result.
									imageFile.delete();
									if (filePath.equals("")) {
										toast("发送失败", Toast.LENGTH_SHORT);
									} else {
										// 发送文字
										String addTime = TimeTool
												.getCurrentShortTime();
										String messageId = TimeTool
												.getOnlyKeyStr();
										String content = "告诉你我现在的位置吧！我的位置是："
												+ sharedPrefs.getString(
														"MyLocation", "");
										ChatItem info = new ChatItem();
										info.setId(messageId);
										info.setAddTime(addTime);
										info.setFromId(userId);
										info.setToId(friendId);
										info.setmContent(content);
										info.setmType(0);
										info.setmState(2);
										info.setSenderId(userId);
										info.setFile_size(0);
										info.setFriendName(friendName);
										info.setSinglePay(0);
										// Each message is first stored through mChatDao with state
										// 2, then announced with an ordered
										// "com.android.obar.sendMessage" broadcast carrying the
										// same id, time and content; mime_ype 0 is used for the
										// text and 2 for the image.
										mChatDao.sending(info);

										Intent sendIntent = new Intent(
												"com.android.obar.sendMessage");
										sendIntent.putExtra("chat_id",
												messageId);
										sendIntent.putExtra("to_id", friendId);
										sendIntent.putExtra("time", addTime);
										sendIntent.putExtra("mime_ype", 0);
										sendIntent.putExtra("from_id", userId);
										sendIntent.putExtra("content", content);
										sendIntent.putExtra("singlePay",
												singlePay);
										MemberActivity2.this.sendOrderedBroadcast(
												sendIntent, null);

										// 发送地图图片
										String addTime2 = TimeTool
												.getCurrentShortTime();
										String messageId2 = TimeTool
												.getOnlyKeyStr();
										ChatItem info2 = new ChatItem();
										info2.setId(messageId2);
										info2.setAddTime(addTime2);
										info2.setFromId(userId);
										info2.setToId(friendId);
										info2.setmContent(filePath);
										info2.setmType(2);
										info2.setmState(2);
										info2.setSenderId(userId);
										info2.setFile_size(0);
										info2.setFriendName(friendName);
										info2.setSinglePay(0);
										// The image broadcast carries no singlePay extra, unlike
										// the text one above.
										mChatDao.sending(info2);

										Intent sendIntent2 = new Intent(
												"com.android.obar.sendMessage");
										sendIntent2.putExtra("chat_id",
												messageId2);
										sendIntent2.putExtra("to_id", friendId);
										sendIntent2.putExtra("time", addTime2);
										sendIntent2.putExtra("mime_ype", 2);
										sendIntent2.putExtra("from_id", userId);
										sendIntent2.putExtra("content", filePath);
										MemberActivity2.this.sendOrderedBroadcast(
												sendIntent2, null);
									}

								}
							});

						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
				}

			}
		};

		location.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mapdialog.createMapDialog(callback, sharedPrefs, handler);
			}
		});

		// Sending a gift takes two taps on the same gift: the first stores its id in tempGift and
		// shows the price, the second sends. Example: tap A (price shown, tempGift = A), tap B
		// (price shown, tempGift = B), tap B again (sent, tempGift cleared).
		ongiftitemclick = new GiftDialog.OnGiftItemClick() {
			public void onClick(GiftItem gift, DialogInterface dialog) {
				if (!isSystem()) {
				try {
					if (tempGift == null || tempGift != gift.getId()) {
						toast(
								gift.getName() + " " + gift.getPayValue()
										+ "金币，确认发送请再点击一次",
								Toast.LENGTH_SHORT);
						tempGift = gift.getId();
					} else {
						tempGift = null;
						dialog.dismiss();
						// A non-numeric price throws NumberFormatException, caught below, and
						// nothing is sent.
						int payValue = Integer.parseInt(gift.getPayValue());
						if (role.equals("1")) {
							payValue = 0;
						}
						// For role "1" the price was just set to 0 and checkGoldCoin passes
						// without reading coins.
						if (checkGoldCoin(payValue)) {
							// Two messages are stored and broadcast before any charge: a text
							// naming the price and gift, then an image of the gift. The stored
							// image content is the bare gift url, while its broadcast content adds
							// the props prefix.
							String content = "我花了" + payValue + "金币给你送个"
									+ gift.getName() + "，喜欢不？";
							String addTime = TimeTool.getCurrentShortTime();
							String messageId = TimeTool.getOnlyKeyStr();
							ChatItem info = new ChatItem();
							info.setId(messageId);
							info.setAddTime(addTime);
							info.setFromId(userId);
							info.setToId(friendId);
							info.setmContent(content);
							info.setmType(0);
							info.setmState(2);
							info.setSenderId(userId);
							info.setFile_size(0);
							info.setFriendName(friendName);
							info.setSinglePay(0);
							mChatDao.sending(info);

							Intent sendIntent = new Intent(
									"com.android.obar.sendMessage");
							sendIntent.putExtra("chat_id", messageId);
							sendIntent.putExtra("to_id", friendId);
							sendIntent.putExtra("time", addTime);
							sendIntent.putExtra("mime_ype", 0);
							sendIntent.putExtra("from_id", userId);
							sendIntent.putExtra("content", content);
							sendIntent.putExtra("singlePay", -1);
							MemberActivity2.this.sendOrderedBroadcast(
									sendIntent, null);

							addTime = TimeTool.getCurrentShortTime();
							messageId = TimeTool.getOnlyKeyStr();
							ChatItem info2 = new ChatItem();
							info2.setId(messageId);
							info2.setAddTime(addTime);
							info2.setFromId(userId);
							info2.setToId(friendId);
							info2.setmContent(gift.getUrl());
							info2.setmType(2);
							info2.setmState(2);
							info2.setSenderId(userId);
							info2.setFile_size(0);
							info2.setFriendName(friendName);
							info2.setSinglePay(singlePay);
							mChatDao.sending(info2);

							sendIntent = new Intent(
									"com.android.obar.sendMessage");
							sendIntent.putExtra("chat_id", messageId);
							sendIntent.putExtra("to_id", friendId);
							sendIntent.putExtra("time", addTime);
							sendIntent.putExtra("mime_ype", 2);
							sendIntent.putExtra("from_id", userId);
							sendIntent.putExtra("content",
									"http://media.club-app.example/uploads/props/"
											+ gift.getUrl());
							// Neither gift message is charged per message: sendGift charges the price.
							sendIntent.putExtra("singlePay", -1);
							MemberActivity2.this.sendOrderedBroadcast(
									sendIntent, null);

							// payValue is reassigned above, so the Runnable needs this final copy.
							final int playValue = payValue;
							executorService.execute(new Runnable() {

								@Override
								public void run() {
									// The server charge runs only after both messages were
									// broadcast. On success the received gifts are read again,
									// this one among them.
									if (sendGift(friendId, playValue, gift.getId())) {
										BeHaver.setBE_HAVEER_MEMBER();
										BeHaver.sendHaving(friendId,
												"BE_HAVER_MEMBER_GIFT",
												MemberActivity2.this);
										giftList = serverDao.getReceiveGiftList(friendId);
										handler.sendEmptyMessage(STATE_SHOWING_GIFT);
									}
								}
							});
						}
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				}
			}
		};

	}

	/**
	 * Role "1" always passes. Otherwise goldCoin from sharedPrefs must be at least the price:
	 * goldCoin "30" with price 50 fails with a toast, "50" passes. A non-numeric stored value
	 * throws NumberFormatException, which the gift handler catches.
	 */
	private boolean checkGoldCoin(int payCoin) {
		if (!role.equals("1")) {
			int checkCoin = Integer.parseInt(sharedPrefs.getString("goldCoin",
					"0"));
			if (checkCoin < 0 || (checkCoin >= 0 && checkCoin < payCoin)) {
				toast("金币不足，请到您的账户充值", Toast.LENGTH_LONG);
				return false;
			}
		}
		return true;
	}

	/**
	 * Shows the toast itself whenever the member is the system account, so callers only test the
	 * boolean.
	 */
	private boolean isSystem() {
		if (mIsSystem) {
			toast("管理员不支持此操作", Toast.LENGTH_SHORT);
		}
		return mIsSystem;
	}

	/**
	 * 发送礼物函数
	 * 
	 * @param friendId
	 * @param payValue
	 * @param giftId
	 */
	private boolean sendGift(String friendId, int payValue, String giftId) {
		// A blocking server call; in this activity it runs only on an executor thread.
		return serverDao.sendGift(friendId, payValue, giftId);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);

		// friendId is set during onCreate, so it is only null when the intent had no id. isFriend
		// is refreshed on every resume, picking up relation changes made while the page was
		// hidden.
		if (friendId != null) {
			new CheckFriendTask().execute(friendId);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Runs the profile fetch on the executor and always sends STATE_INIT, even when getMember
	 * returns null, which the handler's try block absorbs. It is called again after friend add,
	 * delete and unblock to refresh the page.
	 */
	private void loading() {
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				items = serverDao.getMember(friendId);
				handler.sendEmptyMessage(STATE_INIT);
			}
		});

	}

	/**
	 * Shows one photo thumbnail and makes it open the public or private photo list; type 0 is
	 * public and 1 private, and isClosed shows a covered image. The code handles both a bitmap
	 * returned by loadBitmap at once and one delivered later to the callback.
	 */
	private void initPhoto(ImageView image, String imageName, final int type,
			final String title, int index, final boolean isClosed) {

		// The "_.jpg" suffix becomes ".jpg" before loading, for example "p1_.jpg" becomes "p1.jpg"
		// under the photo cache prefix.
		final Bitmap bitmap = bitmapLoader.loadBitmap(image,
				"http://media.club-app.example/cache/photo/" + imageName
						.replace("_.jpg", ".jpg"), new BitmapLoader.ImageCallBack() {
					@Override
					public void imageLoad(ImageView imageView, Bitmap bitmap,
							String message) {

						if (bitmap != null) {

							// Private photos are shown covered through ImageTool.getCoverBitmap;
							// public ones are scaled to the view's current width and height.
							if (isClosed) {
								// 私密照片显示遮盖后的图片
								imageView.setImageBitmap(ImageTool.getCoverBitmap(
										bitmap, 50));
							} else {
								// 压缩图片
								Bitmap thumbnailsBitmap = getThumbnails(bitmap,
										imageView.getWidth(),
										imageView.getHeight());
								if (bitmap != null && bitmap.isRecycled()) {
									bitmap.recycle();
								}
								imageView.setImageBitmap(thumbnailsBitmap);
							}

							// 点击当前位置的图片的时候执行的点击监听事件
							imageView
									.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											if (bitmap == null) {
												Toast.makeText(
														MemberActivity2.this,
														"网络繁忙，请稍后再试....",
														Toast.LENGTH_SHORT)
														.show();
											} else {

												// Private photos open only when isFriend is true,
												// which CheckFriendTask sets when this member is in
												// the current user's liked-by list.
												if (!isFriend && type == 1) {
													toast("对方加您为好友才能查看私密照片！",
															Toast.LENGTH_SHORT);
												} else {
													Intent intent = new Intent(
															MemberActivity2.this,
															MemberListPhotosActivity.class);
													intent.putExtra("title",
															title);
													intent.putExtra("type",
															type);
													intent.putExtra("userId",
															friendId);
													// singlePay goes as a string extra, and the
													// signature is read from items, so this relies on
													// the profile having loaded.
													intent.putExtra("singlePay", singlePay + "");
													intent.putExtra(
															"content",
															items.get("signature"));
													// 跳转到对应的公开，私密的照片列表界面
													startActivity(intent);
													overridePendingTransition(
															0, 0);
												}
											}
										}

									});

						}
					}

				}, Constants.CAHCE_PHOTO, false);

		// A bitmap returned directly is set as is, without the cover or thumbnail step, and gets
		// the same click rule as the callback path.
		if (bitmap != null && image != null) {

			image.setImageBitmap(bitmap);
			Bundle bundle = new Bundle();
			image.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (bitmap == null) {
						Toast.makeText(MemberActivity2.this, "网络繁忙，请稍后再试....",
								Toast.LENGTH_SHORT).show();
					} else {

						if (!isFriend && type == 1) {
							toast("对方加您为好友才能查看私密照片！", Toast.LENGTH_SHORT);
						} else {
							Intent intent = new Intent(MemberActivity2.this,
									MemberListPhotosActivity.class);
							intent.putExtra("title", title);
							intent.putExtra("type", type);
							intent.putExtra("userId", friendId);
							intent.putExtra("singlePay", singlePay + "");
							intent.putExtra("content",
									items.get("signature"));
							startActivity(intent);
						}

					}
				}

			});

		}
	}

	/**
	 * Decodes a drawable at its own stored density: setting inTargetDensity to the density read by
	 * openRawResource keeps BitmapFactory from rescaling it to the screen density.
	 */
	private Bitmap decodeResource(Resources resources, int id) {

		TypedValue value = new TypedValue();

		resources.openRawResource(id, value);

		BitmapFactory.Options opts = new BitmapFactory.Options();

		opts.inTargetDensity = value.density;

		return BitmapFactory.decodeResource(resources, id, opts);

	}

	/**
	 * 进行判断用户是否进行了登录
	 */
	private boolean authenticated() {
		String password = sharedPrefs.getString("password", "");
		if (password.length() == 0) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			return false;
		}
		return true;
	}

	/**
	 * 获取用户基本信息
	 * */
	@SuppressLint("ShowToast")
	private UserItem getFriend(Context context) {
		useritem = new UserItem();
		String FId = getIntent().getStringExtra("id");
		String FSex = getIntent().getStringExtra("sex");
		String FName = getIntent().getStringExtra("name");
		String FIcon = getIntent().getStringExtra("icon");
		String singlePay = getIntent().getStringExtra("singlePay");
		if (FId == null) {
			toast("用户不存在！", Toast.LENGTH_SHORT);
			finish();
		}

		if (FSex != null && FName != null && FIcon != null && singlePay != null) {
			BeHaver.setBE_HAVEER_MEMBER();
			BeHaver.sendHaving(FId, "BE_HAVER_MEMBER", this);

			useritem.setId(FId);
			useritem.setSex(FSex);
			useritem.setUsername(FName);
			useritem.setIcon(FIcon);
			// singlePay must be a numeric string; anything else throws NumberFormatException here.
			useritem.setSinglePay(Integer.parseInt(singlePay));
		} else {
			// 进行异步加载信息
			new LoadUserInfo().execute(FId);

			useritem.setId(FId);
			useritem.setSex("1");

			useritem.setIcon("");
			useritem.setUsername("加载中...");
		}
		boolean flag = true;
		int i = 0;

		// At most four passes (i from 0 to 3); it ends on the first pass when the sex, name and
		// icon extras are all present and otherwise calls System.gc on each pass. useritem is
		// returned as built above either way.
		while (flag && i <= 3) {

			if (FSex != null && FName != null && FIcon != null && useritem != null) {
				flag = false;
			} else {
				System.gc();
			}
			i++;
		}

		return useritem;

	}

	private void changeBackGround(Bitmap snapBitmap) {
		// 没有背景图时使用随机的内置背景
		Bitmap bitmap_bg = snapBitmap;
		if (snapBitmap == null) {
			bitmap_bg = loadAssets();
		}
		ImageView bg = (ImageView) findViewById(R.id.friend_bg);
		// The view is looked up each time, so this must run after setContentView; LoadBackGround
		// is started in initFriendInfo after the layout is set, so its onPostExecute always finds
		// it.
		bg.setImageDrawable(new BitmapDrawable(bitmap_bg));
	}

	public Bitmap loadAssets() {
		Bitmap bitmap_bg = null;
		Random random = new Random();
		int[] tmp = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
		// nextInt(9) returns 0 to 8, so the name is one of "1.jpg" to "9.jpg"; for example ran = 4
		// gives tmp[4] = 5 and "5.jpg".
		int ran = random.nextInt(9);
		String randomBg = String.valueOf(tmp[ran]) + ".jpg";
		AssetManager amReturn = getResources().getAssets();
		InputStream oReturn = null;
		// On any open or decode failure the error is printed and null is returned; the stream is
		// closed in finally either way.
		if (amReturn != null) {
			try {
				oReturn = amReturn.open(randomBg);
				bitmap_bg = BitmapFactory.decodeStream(oReturn);
			} catch (Exception err) {
				err.printStackTrace();
			} finally {
				if (oReturn != null) {
					try {
						oReturn.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return bitmap_bg;

	}

	/**
	 * 获取系统好友数据异常操作
	 */
	private void ToastMsg() {
		toast("获取用户信息失败！", Toast.LENGTH_SHORT);
	}

	/**
	 * Created as a field on the UI thread, so messages sent from executor threads are handled
	 * there. Every message first closes any dialog opened through Utils.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Utils.closeDialog();
			switch (msg.what) {
			case STATE_INIT:

				try {
					// Any exception in this case, for example items being null or a key missing,
					// is swallowed: the remaining fields and the photo section are then left as
					// they were.
					state = items.get("state");
					type = items.get("type");

					friendBtn.setEnabled(true);

					isBlack = items.get("isBlack");

					giftBtn.setEnabled(true);

					TextView textBirthday = (TextView) findViewById(R.id.member_birthday);
					// Each field shows "秘密" when the server sent an empty value or the string
					// "null".
					textBirthday
							.setText(!items.get("birthday").equals("null")
									&& !items.get("birthday").equals("") ? items.get("birthday")
									: "秘密");

					TextView textCollege = (TextView) findViewById(R.id.member_college);
					textCollege
							.setText(!items.get("college").equals("null")
									&& !items.get("college").equals("") ? items
									.get("college") : "秘密");

					TextView textCompany = (TextView) findViewById(R.id.member_company);
					textCompany
							.setText(!items.get("company").equals("null")
									&& !items.get("company").equals("") ? items
									.get("company") : "秘密");

					TextView textHobby = (TextView) findViewById(R.id.member_hobby);
					textHobby.setText(!items.get("hobby").equals("null") && !items.get("hobby").equals("") ? items
							.get("hobby") : "秘密");

					TextView textIntroduction = (TextView) findViewById(R.id.member_introduction);
					textIntroduction
							.setText(!items.get("introduction").equals("null")
									&& !items.get("introduction").equals("") ? items
									.get("introduction") : "秘密");

					TextView textSignature = (TextView) findViewById(R.id.member_signature);
					textSignature
							.setText(!items.get("signature").equals("null")
									&& !items.get("signature").equals("") ? items
									.get("signature") : "秘密");

					TextView textRegion = (TextView) findViewById(R.id.member_region);
					textRegion.setText(!items.get("region").equals("null") && !items.get("region").equals("") ? items
							.get("region") : "秘密");

					TextView textProfession = (TextView) findViewById(R.id.member_profession);
					textProfession
							.setText(!items.get("profession").equals("null")
									&& !items.get("profession").equals("") ? items
									.get("profession") : "秘密");

					// The photo and gift section is filled only with a connection; otherwise the
					// no-network layout is shown.
					if (isNetWorkConnect(MemberActivity2.this)) {
						handler.sendEmptyMessage(MER_WITH_NET);
					} else {
						handler.sendEmptyMessage(MER_WITHOUT_NET);
					}
				} catch (Exception e) {

				}

				break;
			case STATE_ADD_FRIEND_SUCCESS:
				toast("添加好友成功", Toast.LENGTH_SHORT);
				// Only the image changes here; the tag was already set by FRIEND_BTN_UNLIKE before
				// the server call.
				friendBtn.setImageResource(R.drawable.like_red);
				// Reloads the profile from the server so the page shows its current state after
				// the change.
				loading();
				break;

			case STATE_DEL_FRIEND_SUCCESS:
				toast("删除好友成功", Toast.LENGTH_SHORT);
				friendBtn.setImageResource(R.drawable.like_gray);

				loading();
				break;

			case STATE_DEL_BLACK_SUCCESS:
				toast("移出黑名单成功", Toast.LENGTH_SHORT);

				loading();
				break;
			case STATE_ERROR:
				toast("对不起，操作失败", Toast.LENGTH_SHORT);
				break;

			case STATE_SHOWING:
				// msg.obj must be a file name relative to the photo cache directory; a missing
				// file is ignored and an existing one opens in an external image viewer.
				File imageFile = new File(Constants.CAHCE_PHOTO
						+ ((String) msg.obj));
				if (imageFile.exists()) {
					Intent intent1 = new Intent();
					intent1.setAction(android.content.Intent.ACTION_VIEW);
					intent1.setDataAndType(Uri.fromFile(imageFile), "image/*");

					startActivity(intent1);
				}
				break;
			case STATE_SHOWING_GIFT:

				// Groups received gifts by giftId and counts them. Example: giftList [A, B, A]
				// gives A with count 2 and B with count 1. The first item of each id is itself
				// updated, so giftList also carries these counts.
				Map<String, GiftItem> giftItems = new HashMap<String, GiftItem>();
				String giftId;
				GiftItem temp;

				for (GiftItem gift : giftList) {
					giftId = gift.getGiftId();
					temp = giftItems.get(giftId);
					if (temp == null) {
						temp = gift;
						temp.setCount(1);
					} else {
						temp.setCount(temp.getCount() + 1);
					}
					giftItems.put(giftId, temp);
				}

				LinearLayout layout = (LinearLayout) findViewById(R.id.member_gift);
				// Old views are removed so a repeated message does not duplicate entries; HashMap
				// iteration, not list order, decides the display order.
				layout.removeAllViews();

				LayoutInflater inflater = LayoutInflater
						.from(MemberActivity2.this);

				for (String i : giftItems.keySet()) {
					final GiftItem giftItem = giftItems.get(i);
					View view = inflater
							.inflate(R.layout.member_gift_item, null);
					ImageView itemBg = (ImageView) view
							.findViewById(R.id.member_gift_item_image);
					
					TextView itemName = (TextView) view
							.findViewById(R.id.member_gift_item_name);
					TextView itemCount = (TextView) view
							.findViewById(R.id.member_gift_item_count);

					// As in initPhoto, a bitmap returned at once is set below and one loaded later
					// is set by the callback.
					Bitmap bitmap = bitmapLoader.loadBitmap(itemBg,
							"http://media.club-app.example/uploads/props/" + giftItem.getUrl(), new BitmapLoader.ImageCallBack() {
								@Override
								public void imageLoad(ImageView imageView, Bitmap bitmap,
										String message) {

									imageView.setBackgroundDrawable(new BitmapDrawable(
											getResources(), bitmap));
									if (bitmap != null) {
										imageView.setBackgroundDrawable(new BitmapDrawable(
												 bitmap));
									}

								}

							}, Constants.CAHCE_FILE, false);
					if (bitmap != null) {
						itemBg.setBackgroundDrawable(new BitmapDrawable(
								 bitmap));
					}
					
					itemName.setText(giftItem.getName());
					// Each entry reads price, "金币*", then count, for example "10金币*2".
					itemCount.setText(giftItem.getPayValue() + "金币*" + giftItem.getCount());
					layout.addView(view);
				}

				// The title, the list and its click-through to the full gift list appear only when
				// at least one gift exists.
				if (giftItems.size() > 0) {
					TextView giftTitle = (TextView) findViewById(R.id.member_gift_title);
					giftTitle.setVisibility(View.VISIBLE);
					layout.setVisibility(View.VISIBLE);
					layout.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setClass(MemberActivity2.this,
									MemberGiftListActivity.class);
							Bundle bunbler = new Bundle();
							// giftList is cast to Serializable and the bundle stored under the
							// extra "bunber".
							bunbler.putSerializable("giftList",
									(Serializable) giftList);
							intent.putExtra("bunber", bunbler);
							startActivity(intent);
						}
					});

				}

				break;
			case FRIEND_BTN_LIKE:

				friendBtn.setImageResource(R.drawable.like_gray);
				// The tag stores the drawable id, which the friend click reads to choose add or
				// remove.
				friendBtn.setTag(R.drawable.like_gray);
				break;
			case FRIEND_BTN_UNLIKE:

				friendBtn.setImageResource(R.drawable.like_red);
				friendBtn.setTag(R.drawable.like_red);

				break;
			case MER_WITH_NET:
				findViewById(R.id.Mer_without_network).setVisibility(View.GONE);
				findViewById(R.id.Mer_with_network).setVisibility(
						View.VISIBLE);
				// "url" holds up to three public photo names separated by "/"; for example
				// "a.jpg/b.jpg" fills the first two slots. An empty string still splits into one
				// empty element, which goes to initPhoto.
				String url = items.get("url");

				String[] urls = url.split("/");
				if (urls == null) {
					urls[0] = null;
				}

				ImageView image1 = (ImageView) findViewById(R.id.member_photo_open_1);

				ImageView image2 = (ImageView) findViewById(R.id.member_photo_open_2);

				ImageView image3 = (ImageView) findViewById(R.id.member_photo_open_3);

				// （初始化公开照片）
				if (urls[0] != null) {
					initPhoto(image1, urls[0], 0, "公开照片", 0, false);
				}

				// The length checks keep shorter lists from indexing past the array.
				if ((urls.length > 1 ? urls[1] : null) != null) {
					initPhoto(image2, urls[1], 0, "公开照片", 1, false);
				}

				if ((urls.length > 2 ? urls[2] : null) != null) {
					initPhoto(image3, urls[2], 0, "公开照片", 2, false);
				}

				// (初始化秘密照片）
				ImageView button = (ImageView) findViewById(R.id.member_btn_photo_secret);
				// Only the first name in secretUrl is used, shown covered in the private photo
				// button.
				String secreurl = items.get("secretUrl");
				String[] secres = secreurl.split("/");
				if (secreurl != null && !secreurl.equals("")) {
					initPhoto(button, secres[0], 1, "私密照片", 1, true);
				}

				// member_level设置级别的图标
				String level;
				// Role "0" takes guestLevel and any other role masterLevel; Constants.getLevelIcon
				// turns that level into the icon.
				String typeMember = items.get("role");
				if (typeMember.equals("0")) {
					level = items.get("guestLevel");
				} else {
					level = items.get("masterLevel");
				}
				TextView levelTextView = (TextView) findViewById(R.id.member_level);
				// The chat-days count comes from the local preferences, not from this member's
				// profile.
				levelTextView.setText("[已聊" + sharedPrefs.getString("chatDays", "0") + "天]");
				Drawable drawable = getResources().getDrawable(
						Constants.getLevelIcon(level));
				levelTextView.setCompoundDrawablesWithIntrinsicBounds(drawable,
						null, null, null);

				// Only members with role "1" have their received gifts fetched; the title differs
				// by the same role.
				if (items.get("role").equals("1")) {
					executorService.execute(new Runnable() {

						@Override
						public void run() {
							giftList = serverDao.getReceiveGiftList(friendId);
							handler.sendEmptyMessage(STATE_SHOWING_GIFT);
						}
					});
					titleView.setText("吧主资料");
				} else {
					titleView.setText("吧友资料");
				}

				break;
			case MER_WITHOUT_NET:
				findViewById(R.id.Mer_with_network).setVisibility(View.GONE);
				findViewById(R.id.Mer_without_network).setVisibility(
						View.VISIBLE);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 对方在本地好友列表中时，更新本地保存的好友信息
	 */

	private void savaFriend(String id) {
		List<FriendItem> list = friendDao.getFriendList();
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {

				if (list.get(i).getId().equals(id)) {
					FriendItem item = new FriendItem();
					item.setId(friendId);
					item.setName(friendName);
					item.setIconUrl(friendIconUrl);
					item.setSex(friendSex);
					item.setBirthday(items.get("birthday"));
					item.setIntroduction(items.get("introduction"));
					item.setBgUrl(friendId + ".jpg");
					friendDao.saveFriendInfo(item);
				}
			}
		}
	}

	private boolean delFriend(String id) {
		// Deletes through friendDao only when the id is present locally and returns that result;
		// otherwise returns false without a delete call.
		List<FriendItem> list = friendDao.getFriendList();
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getId().equals(id)) {
					return friendDao.delFriend(id);
				}
			}
		}
		return false;
	}

	/**
	 * 判断对方是否已将当前用户加为好友
	 */

	public boolean checkFriend(String id) {

		// A network call, so it must run off the main thread, as CheckFriendTask does. It reads
		// users who liked the current user.
		List<FriendItem> likedMe = serverDao.getBeLikeList();
		List<String> userIds = new ArrayList<String>();

		for (int i = 0; i < likedMe.size(); i++) {
			userIds.add(likedMe.get(i).getId());
		}

		// Only ids are compared; an empty liked-by list gives false.
		return userIds.contains(id);

	}

	/**
	 * 将位图保存为缓存目录下的JPG文件
	 */
	private File getImage(Bitmap bitmap) {
		File file = new File(Constants.CAHCE_IMAGE);
		if (!file.exists()) {
			file.mkdirs();
			try {
				File file2 = new File(Constants.CAHCE_IMAGE + "/.nomedia");

				file2.createNewFile();
			} catch (Exception localException) {
			}
		}
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddhhmmss");
			String time = sdf.format(Long.valueOf(System.currentTimeMillis()));
			ByteArrayOutputStream baops = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baops);
			byte[] buffer = baops.toByteArray();
			FileOutputStream ops = new FileOutputStream(new File(file.getPath()
					+ "/" + time + userId + friendId + ".jpg"));

			ops.write(buffer);
			ops.flush();
			ops.close();
			baops.close();
			File finalFile = new File(file.getPath() + "/" + time + userId
					+ friendId + ".jpg");
			if (finalFile != null) {
				return finalFile;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	// 异步获取用户信息，取得后带着完整信息重新打开本页面
	class LoadUserInfo extends AsyncTask<String, Void, UserItem> {

		@Override
		protected UserItem doInBackground(final String... params) {
			// Builds its own ServerDaoImpl from sharedPrefs rather than using serverDao.
			ServerDao serv = new ServerDaoImpl(sharedPrefs);
			return serv.getuser(params[0]);

		}

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(UserItem result) {
			super.onPostExecute(result);
			// On success this page closes and a fresh one starts with all five extras, so its
			// getFriend takes the complete branch. singlePay is sent as a string because getFriend
			// reads it with getStringExtra and parses it.
			if (result != null) {
				useritem = result;
				Intent flashIntent = new Intent(MemberActivity2.this,
						MemberActivity2.class);
				// 将user中包含的数据传入到MemberActivity2中
				flashIntent.putExtra("id", result.getId());
				flashIntent.putExtra("name", result.getUsername());
				flashIntent.putExtra("sex", result.getSex());
				flashIntent.putExtra("icon", result.getIcon());
				flashIntent.putExtra("singlePay",
						new StringBuilder(String.valueOf(result.getSinglePay()))
								.toString());
				finish();
				startActivity(flashIntent);
				overridePendingTransition(0, 0);
			} else {
				// On failure only a toast is shown; the page keeps its placeholder data.
				ToastMsg();
			}
		}
	}

	class LoadBackGround extends AsyncTask<String, Void, Bitmap> {

		private Context context;

		public LoadBackGround(Context context) {
			this.context = context;
		}

		@Override
		protected Bitmap doInBackground(String... arg0) {
			// Blocking load of "bg_" + friendId + ".jpg" through the icon cache path, run off the
			// UI thread.
			return bitmapLoader.synLoadBitmap("http://media.club-app.example/cache/icon/"
					+ "bg_" + friendId + ".jpg", Constants.CAHCE_ICON, true);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);

			// A null result is handled by changeBackGround, which picks a bundled image.
			changeBackGround(result);
		}

	}

	class CheckFriendTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			// 获取栈顶的activity
			ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(1);
			ComponentName cn = runningTasks.get(0).topActivity;
			// The top activity is only logged; isFriend does not depend on it.
			Log.i("acitivity", cn.getPackageName() + ";;"
					+ cn.getShortClassName() + ";;" + cn.getClassName());

			// Written from this background thread and read later by photo clicks on the UI thread.
			isFriend = checkFriend(params[0]);

			return null;
		}

	}
}
