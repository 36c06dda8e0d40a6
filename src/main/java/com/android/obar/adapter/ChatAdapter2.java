/*
 * Renders a one-to-one conversation as a list. setItems inserts a time row before the first
 * message with each distinct timestamp, and getView picks a time, own-message or friend-message
 * layout by comparing each item's sender with the user's id. Message rows show text, images or
 * voice notes with a send-state indicator, and hook long-press and tap to popups for copying,
 * forwarding, deleting or enlarging. The constructor starts a background lookup that may replace
 * the friend's id, name, sex and icon fields, which friend rows and the profile click read later.
 * Outgoing messages leave as ordered broadcasts on the app's sendMessage action, either from the
 * handler or from sendMessage.
 */
package com.android.obar.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.obar.ChatActivity_old;
import com.android.obar.MemberActivity2;
import com.android.obar.R;
import com.android.obar.bean.ChatItem;
import com.android.obar.bean.FriendItem;
import com.android.obar.bean.UserItem;
import com.android.obar.cons.Constants;
import com.android.obar.dao.ServerDao;
import com.android.obar.sqlite.ChatDao;
import com.android.obar.sqlite.ChatDaoImpl;
import com.android.obar.sqlite.FriendDao;
import com.android.obar.sqlite.FriendDaoImpl;
import com.android.obar.tool.EmojiTool;
import com.android.obar.tool.TimeTool;
import com.android.obar.util.BitmapLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 聊天适配器
 */

public class ChatAdapter2 extends BaseAdapter {

	private LayoutInflater layoutInflater;
	private List<ChatItem> items;
	private Context mContext;
	/**
	 * Id of the signed-in user. getView compares each item's sender against it, and outgoing
	 * messages use it as the sender.
	 */
	private String id;
	private String icon;
	private Activity context;
	private BitmapLoader bitmapLoader;
	private String friendId;
	/**
	 * Passed through unchanged as the singlePay extra, both to the profile screen and to forwarded
	 * messages.
	 */
	private int simglePlay;
	private String friendName;
	private String friendIcon;
	private String friendSex;

	/**
	 * Used for deleting rows. sendMessage replaces it with a new ChatDaoImpl, so later deletes go
	 * through that instance.
	 */
	private ChatDao chatDao;

	private ServerDao serverDao;
	private static final String TAG = "ChatAdapter";
	private String name;
	private static final int REFRESH = 0;
	/**
	 * Single-thread executor that runs the friend-profile lookup started by the constructor.
	 */
	private ExecutorService services;

	/**
	 * Created with the no-argument constructor, so it is bound to the looper of the thread that
	 * builds the adapter. Worker threads post REFRESH here, so the broadcast is sent from that
	 * thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH:
				String time = TimeTool.getCurrentShortTime();
				String chatId = TimeTool.getOnlyKeyStr();
				// REFRESH turns msg.obj into a text message to the current friend. It uses a fresh
				// key from TimeTool as chatId, empty file fields, and the friend id repeated as
				// pId.
				Intent sendIntent = new Intent("com.android.obar.sendMessage");
				sendIntent.putExtra("chatId", chatId);
				sendIntent.putExtra("friendId", friendId);
				sendIntent.putExtra("addTime", time);
				sendIntent.putExtra("fileSize", "");
				sendIntent.putExtra("fileName", "");
				sendIntent.putExtra("senderId", id);
				sendIntent.putExtra("senderName", name);
				sendIntent.putExtra("senderIcon", icon);
				sendIntent.putExtra("content", (String) msg.obj);
				sendIntent.putExtra("pValue", 100);
				sendIntent.putExtra("pId", friendId);
				sendIntent.setPackage(context.getPackageName());
				// The broadcast is limited to this app's package by the setPackage call above.
				context.sendOrderedBroadcast(sendIntent, null); 
				break;
			default:
				break;
			}
		}
	};
	/**
	 * 构造方法初始化
	 * @param context
	 * @param id
	 * @param icon
	 * @param name
	 * @param friendSex 
	 * @param friendIcon 
	 * @param friendName 
	 * @param friendId 
	 */
	public ChatAdapter2(Activity context, String id, String icon, String name, final String friendId,
			final String friendIcon,ChatDao chatDao,
		ServerDao serverDao,int simglePlay,final String friendName,final String friendSex) {
		super();
		this.mContext = context;
		// The same activity is kept twice: mContext for inflating and system services, and context
		// for activity calls such as startActivity and the window manager.
		this.context = context;
		this.id = id;
		this.icon = icon;
		this.name = name;
		this.friendId = friendId;
		this.friendIcon = friendIcon;
		this.chatDao = chatDao;
		this.serverDao = serverDao;
		// Starts empty, so the list shows no rows until setItems fills it.
		this.items = new ArrayList<ChatItem>();
		layoutInflater = LayoutInflater.from(context);
		bitmapLoader = new BitmapLoader();
		this.simglePlay = simglePlay;
		this.friendName = friendName;
		this.friendSex = friendSex;
		
		
		// The lookup runs off the calling thread because CompareFriend may call the server. Its
		// result lands in the fields after the constructor has returned, so rows built before then
		// use the values passed in.
		services = Executors.newSingleThreadExecutor();
		services.execute(new Runnable() {
			
			@Override
			public void run() {
				UserItem users = CompareFriend(friendId,friendIcon,friendName,friendSex);
				// A null result leaves the fields as passed in. This happens when all three
				// details were already given, the server returned nothing, or the call threw.
				if (users!=null) {
					 ChatAdapter2.this.friendId = users.getId();
					 ChatAdapter2.this.friendName = users.getUsername();
					 ChatAdapter2.this.friendSex = users.getSex();
					 ChatAdapter2.this.friendIcon = users.getIcon();
				}
				
			}

		});
	}

	/**
	 * 设置值，并刷新列表
	 * 
	 * @param items
	 */
	public void setItems(List<ChatItem> items) {
		// Previous contents, including earlier time rows, are dropped before the list is rebuilt.
		this.items.clear();
		// Holds every addTime already given a header, so each distinct time gets one header,
		// placed before its first message. Example: times A, A, B, A yield header A, m1, m2,
		// header B, m3, m4, with no second A header.
		List<String> timeList = new ArrayList<String>();
		for (ChatItem item : items) {
			if (!timeList.contains(item.getAddTime())) {
				// A header is a bare ChatItem with only addTime set. Its null senderId is what
				// makes getView render it as a time row.
				ChatItem timeItem = new ChatItem();
				timeItem.setAddTime(item.getAddTime());
				this.items.add(timeItem);
				timeList.add(item.getAddTime());
			}
			this.items.add(item);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int location) {
		return items.get(location);
	}

	@Override
	public long getItemId(int location) {
		// Position doubles as id, so ids shift whenever setItems inserts or removes rows.
		return location;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Positions index the expanded list, headers included, not the list passed to setItems.
		ChatItem item = items.get(position);
		if (item.getSenderId() == null) {
			// 初始化消息时间条目
			return initTimeView(convertView, item);
		} else if (item.getSenderId().equals(id)) {
			// 初始化自己的信息条目
			return initMeView(convertView, item);
		} else {
			// 初始化朋友的信息条目
			return initFriendView(convertView, item);
		}
	}

	/**
	 * 初始化时间条目
	 * 
	 * @param convertView
	 * @param item
	 * @return
	 */
	private View initTimeView(View convertView, ChatItem item) {
		// The holder is stored as the tag but never read back here, since every call inflates a
		// new layout and ignores convertView.
		ViewHolder holder = new ViewHolder();
		View view = layoutInflater.inflate(R.layout.chat_time_item, null);
		holder.time = (TextView) view.findViewById(R.id.chat_item_group);
		view.setTag(holder);
		holder.time.setText(item.getAddTime());
		return view;
	}

	/**
	 * 初始化自己的信息条目
	 * 
	 * @param convertView
	 * @param item
	 * @return
	 */
	private View initMeView(View convertView, final ChatItem item) {
		final ViewHolder holder = new ViewHolder();
		View view = layoutInflater.inflate(R.layout.chat_me_item, null);
		holder.content = (TextView) view.findViewById(R.id.content);
		holder.content_layout = (RelativeLayout) view.findViewById(R.id.content_layout);
		holder.image = (ImageView) view.findViewById(R.id.image);
		holder.image_layout = (RelativeLayout) view.findViewById(R.id.image_layout);
		holder.description = (TextView) view.findViewById(R.id.chat_item_descript);
		holder.mLoadingProgressBar = (ProgressBar)view.findViewById(R.id.pbLoading);
		holder.mLoadingProgressBar.setVisibility(View.VISIBLE);
		holder.icon = (ImageView) view.findViewById(R.id.chat_item_icon);
		view.setTag(holder);
		// loadBitmap may return a cached bitmap at once, or otherwise report later through the
		// callback. Both paths set the icon, so either a cache hit or a late load shows up.
		Bitmap bitmap = bitmapLoader.loadBitmap(holder.icon, "http://api.chatapp.example/cache/icon/" + icon, new BitmapLoader.ImageCallBack() {
			@Override
			public void imageLoad(ImageView imageView, Bitmap bitmap, String imageUrl) {
				if (bitmap != null) {
					holder.icon.setImageBitmap(bitmap);
				}
			}
		}, Constants.CAHCE_ICON, false);
		if (bitmap != null) {
			holder.icon.setImageBitmap(bitmap);
		}

		// Both content areas start hidden, and only the one matching the message type is shown.
		holder.content_layout.setVisibility(View.GONE);
		holder.image_layout.setVisibility(View.GONE);
		String item_content = item.getmContent();
		if (item.getmType() == ChatItem.TYPE_MESSAGE) {// 普通文本
			holder.content_layout.setVisibility(View.VISIBLE);
			holder.content.setText(EmojiTool.ios2Android(item_content));
			holder.content.setLongClickable(true);
			// Returning false leaves the long press unconsumed after the menu opens.
			holder.content.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					delOrCopy(v, item);
					return false;
				}
			});
		} else if (item.getmType() == ChatItem.TYPE_IMAGE) {// 图片
			holder.image_layout.setVisibility(View.VISIBLE);
			Bitmap bitmap_send = bitmapLoader.loadBitmap(holder.image, item_content, new BitmapLoader.ImageCallBack() {
				@Override
				public void imageLoad(ImageView imageView, Bitmap bitmap, String imageUrl) {
					if (bitmap != null) {
						imageView.setImageBitmap(bitmap);
					}
					// The spinner is hidden whether or not a bitmap arrived, so a failed load does
					// not leave it spinning.
					holder.mLoadingProgressBar.setVisibility(View.GONE);
				}
			}, Constants.CAHCE_FILE, false);
			if (bitmap_send != null) {
				holder.image.setImageBitmap(bitmap_send);
				holder.mLoadingProgressBar.setVisibility(View.GONE);
			}
			holder.image.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					getPopWindow(v, item.getmContent());
				}
			});
		} else if (item.getFile_size() != 0) {// 语音
			// Any other type with a nonzero file_size is shown as a voice note. file_size is read
			// as its length in milliseconds by both helpers below.
			long time = 0;
			try {
				 time = item.getFile_size();
			} catch (Exception e) {
			}
			// Bubble width grows with duration, as worked through in calculateRecordWidth.
			int scale = calculateRecordWidth(time);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(scale, ViewGroup.LayoutParams.WRAP_CONTENT);
			holder.content.setLayoutParams(params);
			holder.content_layout.setVisibility(View.VISIBLE);

			String timeStr = formatTimeMillis(time);
			holder.description.setText(timeStr);
		} else {
			// Other items with a zero size show no duration text.
			holder.description.setText("");
		}
		// Runs after every branch, so the message state has the last say on spinner visibility,
		// even over an image load that already hid it.
		int resId = getStateIconId(item.getmState(),holder.mLoadingProgressBar);
		// Zero means this state has no icon, and the description keeps whatever drawable the
		// layout gives it.
		if (resId != 0) {
			holder.description.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(resId), null, null, null);
		}
		return view;
	}

	/**
	 * 初始化朋友的信息条目
	 * 
	 * @param convertView
	 * @param item
	 * @return
	 */
	private View initFriendView(View convertView,final ChatItem item) {
		final ViewHolder holder = new ViewHolder();
		View view = layoutInflater.inflate(R.layout.chat_friend_item, null);
		holder.content = (TextView) view.findViewById(R.id.content);
		holder.content_layout = (RelativeLayout) view.findViewById(R.id.content_layout);
		holder.image = (ImageView) view.findViewById(R.id.image);
		holder.image_layout = (RelativeLayout) view.findViewById(R.id.image_layout);
		holder.description = (TextView) view.findViewById(R.id.chat_item_descript);
		holder.mLoadingProgressBar = (ProgressBar)view.findViewById(R.id.pbLoading);
		holder.mLoadingProgressBar.setVisibility(View.VISIBLE);

		holder.icon = (ImageView) view.findViewById(R.id.chat_item_icon);
		view.setTag(holder);
		
		// Checked when the row is built, so rows built before the background lookup finishes see
		// the values passed to the constructor.
		if (friendName==null||friendIcon==null||friendSex==null) {
			holder.icon.setClickable(false);
		}
		holder.icon.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// The fields are read when the avatar is tapped, not when the row is built, so the
				// profile screen gets whatever the background lookup last stored.
				Intent intent = new Intent();
				intent.setClass(context, MemberActivity2.class);
				intent.putExtra("id", friendId);
				intent.putExtra("icon", friendIcon);
				intent.putExtra("name", friendName);
				intent.putExtra("sex", friendSex);
				intent.putExtra("singlePay", simglePlay);

				context.startActivity(intent);
			
				
			}});
		// Same cached-or-callback pattern as the own icon, using the friend's icon field.
		Bitmap bitmap = bitmapLoader.loadBitmap(holder.icon, "http://api.chatapp.example/cache/icon/" + friendIcon, new BitmapLoader.ImageCallBack() {
			@Override
			public void imageLoad(ImageView imageView, Bitmap bitmap, String imageUrl) {
				if (bitmap != null) {
					holder.icon.setImageBitmap(bitmap);
				}
			}
		}, Constants.CAHCE_ICON, false);
		if (bitmap != null) {
			holder.icon.setImageBitmap(bitmap);
		}

		holder.content_layout.setVisibility(View.GONE);
		holder.image_layout.setVisibility(View.GONE);
		String item_content = item.getmContent();
		
		if (item.getmType() == ChatItem.TYPE_MESSAGE) {// 普通文本
			holder.content_layout.setVisibility(View.VISIBLE);
			holder.content.setText(EmojiTool.ios2Android(item_content));
			holder.content.setLongClickable(true);
			holder.content.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					delOrCopy(v, item);
					return false;
				}
			});
		} else if (item.getmType() == ChatItem.TYPE_IMAGE) {// 图片
			holder.image_layout.setVisibility(View.VISIBLE);
			Bitmap bitmap2 = bitmapLoader.loadBitmap(holder.image, item_content , new BitmapLoader.ImageCallBack() {
				@Override
				public void imageLoad(ImageView imageView, Bitmap bitmap, String imageUrl) {
					if (bitmap != null) {
						imageView.setImageBitmap(bitmap);
					}
					holder.mLoadingProgressBar.setVisibility(View.GONE);
				}
			}, Constants.CAHCE_FILE, false);
			if (bitmap2 != null) {
				holder.image.setImageBitmap(bitmap2);
				holder.mLoadingProgressBar.setVisibility(View.GONE);
			}
			holder.image.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					getPopWindow(v, item.getmContent());
				}
			});
		} 
		else if (item.getFile_size() != 0) {// 语音
			long time = 0;
			try {
				 time = item.getFile_size();
			} catch (Exception e) {
			}
			int scale = calculateRecordWidth(time);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(scale, ViewGroup.LayoutParams.WRAP_CONTENT);
			holder.content.setLayoutParams(params);
			holder.content_layout.setVisibility(View.VISIBLE);

			String timeStr = formatTimeMillis(time);
			holder.description.setText(timeStr);
		} 
		else {
			holder.description.setText("");
		}
		// As for own messages, the state decides the spinner and the failure icon last.
		int resId = getStateIconId(item.getmState(),holder.mLoadingProgressBar);
		if (resId != 0) {
			holder.description.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(resId), null, null, null);
		}
		return view;
	}

	/**
	 * 初始化警告条目（已不用）
	 * 
	 * @param convertView
	 * @param item
	 * @return
	 */
	private View initAlertView(View convertView, final ChatItem item) {
		final ViewHolder holder = new ViewHolder();
		View view = layoutInflater.inflate(R.layout.chat_alert_item, null);
		holder.icon = (ImageView) view.findViewById(R.id.chat_item_icon);
		holder.agreeBtn = (Button) view.findViewById(R.id.chat_item_btn_agree);
		holder.cancelBtn = (Button) view.findViewById(R.id.chat_item_btn_cancel);
		view.setTag(holder);
		Bitmap bitmap = bitmapLoader.loadBitmap(holder.icon, "http://api.chatapp.example/cache/icon/" + friendIcon, new BitmapLoader.ImageCallBack() {
			@Override
			public void imageLoad(ImageView imageView, Bitmap bitmap, String imageUrl) {
				if (bitmap != null) {
					holder.icon.setImageBitmap(bitmap);
				}
			}
		}, Constants.CAHCE_ICON, false);
		if (bitmap != null) {
			holder.icon.setImageBitmap(bitmap);
		}
		// Agreeing calls the server on a new thread. Only a result of 1 deletes the stored item
		// and asks the handler to broadcast the acceptance text to the friend.
		holder.agreeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Thread() {
					public void run() {
						if (serverDao.setFriend(id, friendId, 1, 1) == 1) {
							Message msg = new Message();
							msg.obj = "对方已经同意";
							msg.what = REFRESH;
							chatDao.delete(item.getId());
							// Posting to the handler moves the broadcast back onto the handler's
							// thread.
							handler.sendMessage(msg);
						}
					};
				}.start();
			}
		});
		// Declining skips the server. It always deletes the item and broadcasts the refusal text.
		holder.cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Thread() {
					public void run() {
						Message msg = new Message();
						msg.obj = "对方已经拒绝";
						msg.what = REFRESH;
						chatDao.delete(item.getId());
						handler.sendMessage(msg);
					};
				}.start();
			}
		});
		return view;
	}

	/**
	 * 获取状态图片资源与进度条
	 * 
	 * @param state
	 * @return
	 */
	private int getStateIconId(int state,ProgressBar loadingProgressBar) {
		// Returns the state's icon resource, or 0 when there is none, and sets the spinner as a
		// side effect. Failed and error states get msg_state_failed and no spinner, sending and
		// temp keep the spinner, and success or unknown states hide it.
		int resid = 0;
		switch (state) {
		case ChatItem.STATE_SUCCESS:
			loadingProgressBar.setVisibility(View.GONE);
			break;
		case ChatItem.STATE_FAILED:
			resid = R.drawable.msg_state_failed;
			loadingProgressBar.setVisibility(View.GONE);
			break;
		case ChatItem.STATE_SENDING:
			loadingProgressBar.setVisibility(View.VISIBLE);
			break;
		case ChatItem.STATE_TEMP:
			loadingProgressBar.setVisibility(View.VISIBLE);
			break;
		case ChatItem.STATE_ERROR:
			resid = R.drawable.msg_state_failed;
			loadingProgressBar.setVisibility(View.GONE);
			break;
		default:
			loadingProgressBar.setVisibility(View.GONE);
			break;
		}
		return resid;
	}

	/**
	 * 格式化语音文件提示文本
	 * 
	 * @param timeMillis
	 * @return
	 */
	private String formatTimeMillis(long timeMillis) {
		// Output uses ' after minutes and '' after seconds. For example, 75000 ms is 75 s, which
		// is over 60, so it shows 1'15''. 60000 shows 60'' because the test is strictly greater.
		// 500 or exactly 1000 shows 1'', and zero or a negative value stays 0''.
		String timeStr = "0''";
		if (timeMillis > 0) {
			if (timeMillis > 1000) {// 大于1秒
				// Integer division drops the partial second, so 2999 ms shows 2''.
				long timeInteger = timeMillis / 1000;
				if (timeInteger > 60) {// 大于1分钟
					long minuteInteger = timeInteger / 60;
					long mod = timeInteger % 60;
					timeStr = minuteInteger + "'" + mod + "''";
				} else {
					timeStr = timeInteger + "''";
				}
			} else {
				timeStr = "1''";
			}
		}
		return timeStr;
	}

	/**
	 * 根据录音时间计算应该显示的图片宽度
	 * 
	 * @param timeMillis
	 *            毫秒
	 * @return
	 */
	private int calculateRecordWidth(long timeMillis) {
		// Width is in pixels. 130 is the floor, and seconds are capped at 30, then scaled linearly
		// over the screen width less 180.
		int scale = 130;
		Display defaultDisplay = context.getWindowManager().getDefaultDisplay();
		int screenWidth = defaultDisplay.getWidth() - 180;
		if (timeMillis > 0) {
			// Partial seconds are dropped, so anything under one second counts as zero and yields
			// 130.
			long timeS = timeMillis / 1000;
			if (timeS > 30) {
				timeS = 30;
			}
			// Example: a 1080-pixel screen leaves 900. 15 s gives 0.5 × 900 = 450, 3 s gives 90,
			// which is raised to 130, and 30 s or more fills all 900.
			float scaleF = ((float) timeS) / 30;
			scale = (int) (scaleF * screenWidth);
			if (scale < 130) {
				scale = 130;
			}
			return scale;
		} else {
			return scale;
		}
	}

	/**
	 * 条目控件持有者
	 */
	private class ViewHolder {
		public TextView time;
		public TextView content;
		public RelativeLayout content_layout;
		public ImageView icon;
		public TextView description;
		public ImageView image;
		public RelativeLayout image_layout;
		public Button agreeBtn;
		public Button cancelBtn;
		public ProgressBar mLoadingProgressBar;
	}

	// 弹出图片对话框
	private void getPopWindow(View v, String path) {
		// Builds a full-screen overlay showing the image at path. Tapping it or pressing back
		// closes it.
		View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_map, null);
		view.setFocusable(true);
		// The root must be focusable in touch mode for the key listener below to receive the back
		// key.
		view.setFocusableInTouchMode(true);
		ImageView imageview = (ImageView) view.findViewById(R.id.dialog_img);
		// Caps the enlarged image at half the height of the window root.
		imageview.setMaxHeight(v.getRootView().getHeight() / 2);
		bitmapLoader.loadBitmap(imageview, path, new BitmapLoader.ImageCallBack() {
			@Override
			public void imageLoad(ImageView imageView, Bitmap bitmap, String imageUrl) {
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}, Constants.CAHCE_IMAGE, false);
		final PopupWindow pop = new PopupWindow(view, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		// Anchored to the root view and shifted up by its full height, so the overlay starts at
		// the top of the window rather than below the anchor.
		pop.showAsDropDown(v.getRootView(), 0, -v.getRootView().getHeight());
		// Focus and outside touch are set after showing, and update() applies them to the window
		// already on screen.
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		pop.setAnimationStyle(R.style.Theme_dialog);
		pop.update();
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				pop.dismiss();
			}
		});
		view.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent arg2) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					pop.dismiss();
					return true;
				} else {
					return false;
				}
			}
		});
	}

	
	/**
	 * Opens a small menu above the long-pressed bubble with copy, forward and delete actions for
	 * the item's text.
	 */
	private void delOrCopy(View contentView, final ChatItem item) {
		final String text = item.getmContent();

		View view = LayoutInflater.from(mContext).inflate(R.layout.pop_mun, null);
		Button copybtn = (Button) view.findViewById(R.id.pop_menu_1);
		Button sendbtn = (Button) view.findViewById(R.id.pop_menu_2);
		Button delbtn = (Button) view.findViewById(R.id.pop_menu_3);
		final PopupWindow window = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setFocusable(true);
		window.setOutsideTouchable(true);
		// A background drawable is set because PopupWindow dismisses on outside touches only when
		// it has one.
		window.setBackgroundDrawable(new BitmapDrawable());
		int[] location = new int[2];
		contentView.getLocationOnScreen(location);
		// location[1] minus the bubble's height places the menu one bubble-height above the
		// bubble's top edge.
		window.showAtLocation(contentView, Gravity.NO_GRAVITY, location[0], location[1] - contentView.getHeight());
		window.update();
		copybtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				window.dismiss();
				ClipboardManager manager = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
				// The text serves as both the clip label and the clip content.
				manager.setPrimaryClip(ClipData.newPlainText(text, text));
				// The toast appears only under ChatActivity_old. The copy happens either way.
				if (context instanceof ChatActivity_old) {
					Toast.makeText(context, "复制成功", Toast.LENGTH_SHORT).show();
				}
			}
		});

		sendbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				window.dismiss();
				View tranView = LayoutInflater.from(mContext).inflate(R.layout.dialog_tran, null);
				final Spinner spiner = (Spinner) tranView.findViewById(R.id.list_friend_spinner);
				FriendDao fridao = new FriendDaoImpl(mContext);
				// Friends are read from the local database when forward is tapped. Spinner
				// positions match this list one to one, so the chosen position indexes it
				// directly.
				final List<FriendItem> friendlist = fridao.getFriendList();
				List<String> myList = new ArrayList<String>();
				for (int count = 0; count < fridao.getFriendList().size(); count++) {
					myList.add(friendlist.get(count).getName());
				}
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, myList);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spiner.setAdapter(adapter);
				spiner.setPrompt("选择");
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle("转发至我的好友:");
				builder.setView(tranView);
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// An empty spinner reports a negative position, which the check below
						// turns into doing nothing.
						int positon = spiner.getSelectedItemPosition();
						// 没有可选的好友
						if (positon < 0) {
							return;
						}
						// The success toast follows whatever sendMessage returns.
						sendMessage(text, simglePlay, friendlist.get(positon).getId(), friendlist.get(positon).getName());
						Toast.makeText(context, "发送成功", Toast.LENGTH_SHORT).show();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();
					}
				});
				builder.create();
				builder.show();
			}
		});
		delbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				window.dismiss();
				String deltips = null;
				// Only a successful delete sends the reload broadcast. Either result is toasted
				// only under ChatActivity_old.
				if (chatDao.delChat(item.getId())) {
					deltips = "删除成功";
					// the chat screen reloads its list, as after a message is confirmed
					context.sendOrderedBroadcast(new Intent("com.android.obar.confirmMessage"), null);
				} else {
					deltips = "删除失败";
				}
				if (context instanceof ChatActivity_old) {
					if (deltips != null) {
						Toast.makeText(context, deltips, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}
	
	/**
	 * Stores the text as a new outgoing message in SENDING state, then broadcasts it. Returns true
	 * when both steps ran without an exception, and false otherwise.
	 */
	private boolean sendMessage(String text, int singlePay,String toId,String toName) {
		// 初始化数据
		boolean isSuccess = false;
		try {
			// Replaces the shared chatDao field, so the delete action afterwards uses this
			// instance.
			chatDao = new ChatDaoImpl(mContext);
			String currentShortTime = TimeTool.getCurrentShortTime();
			String chat_id = TimeTool.getOnlyKeyStr();
			ChatItem chatItem = new ChatItem();
			chatItem.setId(chat_id);
			chatItem.setAddTime(currentShortTime);
			chatItem.setFromId(id);
			chatItem.setToId(toId);
			chatItem.setmContent(text);
			chatItem.setmType(ChatItem.TYPE_MESSAGE);
			chatItem.setmState(ChatItem.STATE_SENDING);
			chatItem.setSenderId(id);
			chatItem.setFile_size(0);
			chatItem.setFriendName(toName);
			chatItem.setSinglePay(singlePay);
			
			// Saved before broadcasting, so the message exists locally in SENDING state even if no
			// receiver handles the broadcast.
			chatDao.sending(chatItem);
			
			// 初始化广播
			Intent sendIntent = new Intent("com.android.obar.sendMessage");
			// This broadcast uses the same action as the handler's REFRESH but a different set of
			// extra keys, so each receiver reads the set it expects.
			sendIntent.putExtra("chat_id", chat_id);
			sendIntent.putExtra("to_id", toId);
			sendIntent.putExtra("time", currentShortTime);
			sendIntent.putExtra("mime_ype", ChatItem.TYPE_MESSAGE);
			sendIntent.putExtra("from_id", id);
			sendIntent.putExtra("content", text);
			sendIntent.putExtra("singlePay", singlePay);
			sendIntent.setPackage(mContext.getPackageName());
			mContext.sendOrderedBroadcast(sendIntent, null);
			
			isSuccess = true;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return isSuccess;
	}
	
	/**
	 * Asks the server only when name, icon or sex is missing. Returns the server's user, or null
	 * when nothing was missing, the server returned null, or the call threw.
	 */
	private UserItem CompareFriend(String friendId,String friendIcon,String friendName,String friendSex) {
		try {
			
			if (friendName==null||friendIcon==null||friendSex==null) {
				UserItem userInfoEntity = serverDao.getuser(friendId);
				if (userInfoEntity!=null) {
					return userInfoEntity;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
