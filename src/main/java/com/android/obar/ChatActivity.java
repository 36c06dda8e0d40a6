/*
 * Runs one conversation screen between the signed-in user and one friend, whose details arrive as
 * intent extras while the user's own profile comes from sharedPrefs. The latest stored messages
 * are read from ChatDaoImpl on executorService and handed to ChatAdapter on the main thread
 * through mHandler. Text, voice, camera or gallery pictures, map snapshots and gifts all leave
 * through sendMessage, which calls MessageTools.sendMessage off the main thread and reports back
 * as a MESSAGE handler message that updates the static STATE_SENDMESSAGE flag. A broadcast
 * receiver, registered in onResume, reloads the list when messages for this friend arrive or are
 * confirmed. Tapping a voice row downloads it to a temp file and plays it, and the proximity
 * sensor switches between earpiece and speaker while it plays. initData must run before initView,
 * because the view setup reads the roles, pay value and adapter that initData fills in.
 */
package com.android.obar;

import android.annotation.SuppressLint;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.obar.adapter.ChatAdapter;
import com.android.obar.bean.ChatItem;
import com.android.obar.bean.GiftItem;
import com.android.obar.cons.BeHaver;
import com.android.obar.cons.Constants;
import com.android.obar.emoji.EmojiFragment;
import com.android.obar.sqlite.ChatDaoImpl;
import com.android.obar.tool.FastBlur;
import com.android.obar.tool.FileTool;
import com.android.obar.tool.ImageTool;
import com.android.obar.tool.MessageTools;
import com.android.obar.util.BitmapTools;
import com.android.obar.util.BitmapTools.BackGroundCallBack;
import com.android.obar.util.HtmlContent;
import com.android.obar.util.MediaVoice;
import com.android.obar.util.Utils;
import com.android.obar.view.Dialog_Chat;
import com.android.obar.view.GiftDialog;
import com.android.obar.view.MapDialog;
import com.android.obar.view.PursueDialog;
import com.android.obar.view.ToastDialog;
import com.android.obar.view.VoiceDialog;
import com.android.obar.view.VoiceDialog.VoiceCallBack;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/*******************************************************************************
 * 聊天
 ******************************************************************************/
public class ChatActivity extends BaseActivity implements SensorEventListener,
		OnClickListener, OnTouchListener {

	/** 全局 */
	private Context mContext = this;
	private LayoutInflater inflater;
	private BitmapTools tools;
	/**
	 * Shows blocking warning dialogs from initData when profile data is missing or the per-message
	 * pay is zero.
	 */
	private ToastDialog hint;

	/** 用户信息 */
	private String userId;
	private String userName;
	private String userRole;
	private String userSex;
	private String userIcon;
	private String goldCoin;
	/** 对方信息 */
	private String friendId;
	private String friendName;
	private String friendRole;
	private String friendSex;
	/**
	 * Parsed from the "singlePay" extra and forced to 0 when the friend's role is "0"; every
	 * sendMessage call passes it on as a string.
	 */
	private int friendSinglePay;
	private String friendIcon;
	/** 消息 */
	private List<ChatItem> mChatItemList = new ArrayList<ChatItem>();
	/**
	 * Default preferences, used here only for the voice-notice switch; the profile values are read
	 * from sharedPrefs instead.
	 */
	private SharedPreferences mSharedPreferences = null;
	private ChatDaoImpl mChatDao;
	/** 语音 */
	private MediaPlayer mMediaPlayer;
	private AudioManager mAudioManager;
	private Sensor mProximity;
	private SensorManager mSensorManager;
	/**
	 * Set to true only after playback starts and back to false on completion; onSensorChanged
	 * ignores the sensor while this is false.
	 */
	private boolean mIsPlaying = false;
	/**
	 * The row tapped last. sendPlayMedia reads its content as the download source when its task
	 * runs, so a newer tap made before that replaces what gets played.
	 */
	private ChatItem mChatItem = null;
	/** 布局 */
	private RelativeLayout _chat;
	private TextView _chatTitle;
	private ImageButton _chatReturn, _chatSubmit;
	private ListView _chatList;
	private RelativeLayout _chatjianpanEdit, _chatEdit;
	private ImageButton _chatEmoji, _chatother_edit, _chatshuru, _chatSend;
	private EditText _editor;
	private RelativeLayout _chatVoiceEdit;
	private ImageButton _chatVoiceShuru;
	private Button _chatVoiceStart;
	private VoiceDialog voice;// 语音功能
	/** 其他功能 */
	private LinearLayout _chatOthers, _chatEmoji_layout, _chatOthersLayout;
	private ImageButton _chatother_voice;
	private ImageButton _chatOthersCanmer, _chatOthersGift,
			_chatOthersPhoto, _chatOthersWeizhi, _chatOthersZuiqiu;
	private ChatAdapter mAdapter = null;
	/** 表情 */
	private FragmentTransaction fragmentTransaction;
	private EmojiFragment _fragment;
	/** 状态 */
	private final static int LOADING = 0;
	private final static int SENDING = 68;
	private final static int SENDFAILD = 78;
	private final static int SEND_SUCCESS = 88;
	private final static int SHOWING = 2;
	private static final int PLAYING = 3;
	private static final int RECEIVER_MODE = 6;
	private static final int SPEAKER_MODE = 7;
	private static final int GONE_MODE = 8;
	private static final int MESSAGE = 98;
	/** 状态 */
	private static int STATE_SENDMESSAGE = 55;
	/** 状态 */
	public static final int SEND_MAPCLICK = 100;
	
	
	/**操作*/
	private NotificationManager mNotification ;
	/**生命周期*/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		MainApplication.addActivity(this);
		setContentView(R.layout.activity_chat);
		tools = BitmapTools.getInstance(this);
		initData();
		// initData calls finish() and returns early when extras or profile values are missing;
		// stopping here keeps initView from reading fields such as userRole that were never set.
		if (isFinishing()) return;
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The proximity listener is active only while the screen is in the foreground, and onPause
		// removes it again.
		mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.android.obar.receiveMessage");
		filter.addAction("com.android.obar.confirmMessage");
		filter.addAction("com.android.obar.netBreaked");
		filter.addAction("com.android.obar.netConnected");
		// abortBroadcast in the receiver only has an effect on ordered broadcasts, so this screen
		// consumes matching messages before other receivers see them. onStop unregisters the
		// receiver.
		registerReceiver(receiver, filter);
		// Reloads on every resume, so messages stored while the screen was hidden appear.
		refreshResentList();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mSensorManager.unregisterListener(this);
	}
	private void initData() {
		inflater = LayoutInflater.from(this);
		hint = ToastDialog.newInstance(this);
		voice=VoiceDialog.newInstance(this);
		mSharedPreferences =PreferenceManager.getDefaultSharedPreferences(this);
		Intent mIntent = getIntent();
		if (mIntent == null) {
			Toast.makeText(this, "数据出现异常,稍后重新进入...", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		friendId = mIntent.getStringExtra("friendId");
		friendName = mIntent.getStringExtra("friendName");
		friendRole = mIntent.getStringExtra("role");
		friendSex = mIntent.getStringExtra("friendSex");
		// The "singlePay" extra must be a decimal integer string; parseInt throws on null or other
		// text, and this runs before the null checks below.
		friendSinglePay = Integer.parseInt(mIntent.getStringExtra("singlePay"));
		friendIcon = mIntent.getStringExtra("friendIcon");
		if (friendId == null || friendName == null || friendIcon == null) {
			Toast.makeText(this, "数据出现异常,稍后重新进入...", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// The signed-in user's profile is read from sharedPrefs, not from mSharedPreferences.
		userId = sharedPrefs.getString("id", null);
		userName = sharedPrefs.getString("name", null);
		userIcon = sharedPrefs.getString("iconUrl", null);
		userRole = sharedPrefs.getString("role", null);
		userSex = sharedPrefs.getString("sex", null);
		goldCoin = sharedPrefs.getString("goldCoin", "0");
		if (userId == null || userName == null || userRole == null) {
			Toast.makeText(this, "数据出现异常,稍后重新进入...", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// ---数据接收后，默认互换角色
		friendRole = userRole.equals("0") ? "1" : "0";
		if (friendRole.equals("0")) {
			// 对方角色为0时消息收费为0
			friendSinglePay = 0;
		}
		// Only warns; the screen keeps running with a null icon or sex.
		if (userIcon == null || userSex == null) {
			hint.createDialog("重要提示",
					"数据加载出现异常,您可以通过重新进入该页面来尝试获取相关数据");
		}
		// 显示该用户的消息认证0金币状态
		if (userRole.equals("1")
				&& sharedPrefs.getString("singlePay", "0").equals("0")
				&& !sharedPrefs.getBoolean(userId+"_checkGoin", false)) {
			// The flag keyed by userId plus "_checkGoin" is committed before the dialog shows, so
			// each user sees the zero-pay warning once.
			sharedPrefs.edit().putBoolean(userId+"_checkGoin", true).commit();
			hint.createDialog("重要提示", "系统检测到您的每条消息消费为0，如果不是您亲自设置，请联系示例应用客户服务中心");
		}
		// 通信
		mNotification = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// friendId has to be numeric here, because parseInt throws otherwise.
		mNotification.cancel(Integer.parseInt(friendId));
		mChatDao = new ChatDaoImpl(this);
		mMediaPlayer = new MediaPlayer();
		mAudioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
		mSensorManager = ((SensorManager) getSystemService(Context.SENSOR_SERVICE));
		mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		// Needs userId, friendId and friendRole already settled, because the adapter receives them
		// once at construction.
		mAdapter = new ChatAdapter(this, userId, friendId, friendName,
				friendSex, friendRole, friendSinglePay + "", sharedPrefs);
	}
	@SuppressLint("NewApi")
	private void initView() {
		_chat = (RelativeLayout) findViewById(R.id.activitychat_center_layout);
		_chatList = (ListView) findViewById(R.id.activitychat_list);
		_chatSubmit = (ImageButton) findViewById(R.id.activitychat_top_submit);
		_chatTitle = (TextView) findViewById(R.id.activitychat_top_title);
		_chatReturn = (ImageButton) findViewById(R.id.activitychat_top_return);
		// 数据
		if (friendRole != null && friendRole.equals("0")) {
			((TextView) findViewById(R.id.chat_note)).setText("每条消息收取对方\t"
					+ sharedPrefs.getString("singlePay", "0") + "\t金币.");
		} else {
			((TextView) findViewById(R.id.chat_note)).setText("每条消息收取\t"
					+ friendSinglePay + "\t金币,别问为什么,任性!");
		}
		// 聊天编辑区域
		_chatjianpanEdit = (RelativeLayout) findViewById(R.id.activitychat_buttom_layout);
		_chatshuru = (ImageButton) findViewById(R.id.activitychat_buttom_shuru);
		_chatEdit = (RelativeLayout) findViewById(R.id.activitychat_buttom_editor_layout);
		_editor = (EditText) findViewById(R.id.activitychat_buttom_editor);
		_chatEmoji = (ImageButton) findViewById(R.id.activitychat_buttom_emoji);
		_chatother_edit = (ImageButton) findViewById(R.id.activitychat_buttom_others);
		_chatSend = (ImageButton) findViewById(R.id.activitychat_buttom_send);
		// 录音功能区域
		_chatVoiceEdit = (RelativeLayout) findViewById(R.id.activitychat_buttom_layout_voice);
		_chatVoiceShuru = (ImageButton) findViewById(R.id.activitychat_buttom_shuru_voice);
		_chatVoiceStart = (Button) findViewById(R.id.activitychat_button_startvoice);
		_chatother_voice = (ImageButton) findViewById(R.id.activitychat_buttom_other_voice);
		// 更多操作
		_chatOthers = (LinearLayout) findViewById(R.id.activitychat_others);
		// Inflated once with no parent and reused; the toggles add it to _chatOthers and remove it
		// again, so it is never attached twice.
		_chatOthersLayout = (LinearLayout) inflater.inflate(
				R.layout.activity_chat_other_layout, null);
		_chatOthersCanmer = (ImageButton) _chatOthersLayout
				.findViewById(R.id.activitychat_other_canmer);
		_chatOthersGift = (ImageButton) _chatOthersLayout
				.findViewById(R.id.activitychat_other_gift);
		_chatOthersPhoto = (ImageButton) _chatOthersLayout
				.findViewById(R.id.activitychat_other_photo);
		_chatOthersWeizhi = (ImageButton) _chatOthersLayout
				.findViewById(R.id.activitychat_other_weizhi);
		_chatOthersZuiqiu = (ImageButton) _chatOthersLayout
				.findViewById(R.id.activitychat_other_zuiqiu);
		// 重设大小
		LinearLayout.LayoutParams pr = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// Only the width is overridden, with the first value returned by showOnScreenSize().
		pr.width = showOnScreenSize()[0];
		_chatOthersLayout.setLayoutParams(pr);
		// 限制功能
		if (userRole.equals("1")) {
			((View) _chatOthersWeizhi.getParent()).setVisibility(View.VISIBLE);
			((View) _chatOthersZuiqiu.getParent()).setVisibility(View.GONE);
			((View) _chatOthersGift.getParent()).setVisibility(View.GONE);
		} else if (userRole.equals("0")) {
			((View) _chatOthersWeizhi.getParent()).setVisibility(View.GONE);
			((View) _chatOthersZuiqiu.getParent()).setVisibility(View.VISIBLE);
			((View) _chatOthersGift.getParent()).setVisibility(View.VISIBLE);
		}
		// 绑定事件
		_chatEmoji.setOnClickListener(this);
		_chatother_edit.setOnClickListener(this);
		_chatother_voice.setOnClickListener(this);
		_chatReturn.setOnClickListener(this);
		_chatSend.setOnClickListener(this);
		_chatshuru.setOnClickListener(this);
		_chatSubmit.setOnClickListener(this);
		_chatOthersCanmer.setOnClickListener(this);
		_chatOthersGift.setOnClickListener(this);
		_chatOthersPhoto.setOnClickListener(this);
		_chatOthersWeizhi.setOnClickListener(this);
		_chatOthersZuiqiu.setOnClickListener(this);
		_chatVoiceShuru.setOnClickListener(this);
		_chatVoiceStart.setOnTouchListener(this);
		// The record button is driven only through onTouch, so click and long-click handling is
		// turned off.
		_chatVoiceStart.setClickable(false);
		_chatVoiceStart.setLongClickable(false);
		_chatother_voice.setOnClickListener(this);
		// Gaining focus closes the extra-functions panel; losing focus hides the soft keyboard.
		// onClick clears focus first on every button press, which sends control through the second
		// branch.
		_editor.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// 获得焦点时隐藏更多功能面板,否则隐藏输入法
				if (hasFocus) {
					_chatOthers.removeAllViews();
					_chatOthers.setVisibility(View.INVISIBLE);
				} else {
					// 隐藏输入法键盘
					InputMethodManager imm = (InputMethodManager) mContext
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		});
		// 表情
		_chatEmoji_layout = (LinearLayout) findViewById(R.id.activitychat_emoji);
		// The emoji fragment is added hidden once. Later toggles each open a new transaction,
		// because a FragmentTransaction can only be committed once.
		fragmentTransaction = getFragmentManager().beginTransaction();
		_fragment = new EmojiFragment();
		fragmentTransaction.add(R.id.activitychat_emoji, _fragment);
		fragmentTransaction.hide(_fragment);
		fragmentTransaction.commit();
		// 显示数据
		_chatTitle.setText(friendName);
		// Loads the user's icon as the page background; the callback blurs the decoded file with
		// radius 60 and draws it on the view.
		tools.showBackGroundOnLine(userIcon, _chat, "ICON",
				new BackGroundCallBack() {
					@Override
					public void doback(View view, String realPath) {
						FastBlur.blur(ChatActivity.this,
								BitmapFactory.decodeFile(realPath), view, 60f);
					}
				});
		_chatList.setAdapter(mAdapter);
		_chatList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// With a header view the list positions are shifted by one, so list position 3
				// maps to adapter item 2.
				int seletedPostion = 0;
				Adapter adapter = adapterView.getAdapter();
				if (adapter instanceof HeaderViewListAdapter) {
					// 有头部视图时位置减一
					seletedPostion = position - 1;
				} else {
					seletedPostion = position;
				}
				mChatItem = (ChatItem) mAdapter.getItem(seletedPostion);
				// Only rows of type 1 start voice playback; other taps just record mChatItem.
				if (mChatItem.getmType() == 1) {
					sendPlayMedia();
				}
			}
		});
	}
	/*********************** 发送消息 *********************************/
	/** 基本,文件--发送 */
	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		// Moving focus to the pressed view makes the editor lose focus, which hides the keyboard
		// through the focus listener.
		v.requestFocus();
		_editor.clearFocus();
		// 图片、拍摄、位置...
		if (v.getId() != R.id.activitychat_buttom_others
				&& v.getId() != R.id.activitychat_buttom_other_voice) {
			_chatOthers.removeAllViews();
			_chatOthers.setVisibility(View.INVISIBLE);
		}
		// 表情
		if (v.getId() != R.id.activitychat_buttom_emoji && _fragment != null
				&& !_fragment.isHidden()) {
			fragmentTransaction = getFragmentManager().beginTransaction();
			fragmentTransaction.hide(_fragment);
			fragmentTransaction.commit();
		}
		switch (v.getId()) {
		case R.id.activitychat_top_return:
			// 返回
			finish();
			break;
		// 网络操作
		case R.id.activitychat_top_submit:
			Dialog_Chat.newInstance(this).showDialog(userId, friendId,
					serverDao, mHandler);
			break;
		case R.id.activitychat_buttom_shuru:
			_chatVoiceEdit.setVisibility(View.VISIBLE);
			_chatjianpanEdit.setVisibility(View.INVISIBLE);
			break;
		case R.id.activitychat_buttom_others:
			// Removing first means the panel view is never added twice, then visibility decides
			// whether to open or close it.
			_chatOthers.removeAllViews();
			if (_chatOthers.getVisibility() != View.VISIBLE) {
				_chatOthers.addView(_chatOthersLayout);
				_chatOthers.setVisibility(View.VISIBLE);
			} else {
				_chatOthers.setVisibility(View.INVISIBLE);
			}
			break;
		case R.id.activitychat_buttom_emoji:
			_chatOthers.setVisibility(View.INVISIBLE);
			if (_fragment.isHidden()) {
				fragmentTransaction = getFragmentManager().beginTransaction();
				fragmentTransaction.show(_fragment);
				fragmentTransaction.commit();
			} else {
				fragmentTransaction = getFragmentManager().beginTransaction();
				fragmentTransaction.hide(_fragment);
				fragmentTransaction.commit();
			}
			break;
		case R.id.activitychat_buttom_send:
			_chatOthers.setVisibility(View.INVISIBLE);
			// 发送前，判断是否有未送达的消息
			if (STATE_SENDMESSAGE == SENDING) {
				Toast.makeText(this, "消息正在发送,请稍后再试...", Toast.LENGTH_SHORT)
						.show();
				break;
			}
			String mContent = _editor.getText().toString();
			// Empty text is rejected here. After a successful send the editor is not cleared at
			// this point but by the next refreshResentList.
			if (mContent.equals("")) {
				Toast.makeText(this, "输入不能为空!", Toast.LENGTH_SHORT).show();
				return;
			}
			// Type 0 is a text message, and its character count is passed in the size slot.
			sendMessage(this, 0, userId, friendId, friendName, mContent,
					mContent.length(), friendSinglePay + "");
			break;
		case R.id.activitychat_buttom_shuru_voice:
			_chatjianpanEdit.setVisibility(View.VISIBLE);
			_chatVoiceEdit.setVisibility(View.INVISIBLE);
			break;
		case R.id.activitychat_buttom_other_voice:
			_chatOthers.removeAllViews();
			if (_chatOthers.getVisibility() != View.VISIBLE) {
				_chatOthers.addView(_chatOthersLayout);
				_chatOthers.setVisibility(View.VISIBLE);
			} else {
				_chatOthers.setVisibility(View.INVISIBLE);
			}
			break;
		// 扩展功能
		case R.id.activitychat_other_canmer:
			// 照相机
			Intent intentCanmer = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes to a fixed camera.jpg in the cache folder. Request code 101 is
			// used for the camera and 100 for the gallery, and both results are passed to
			// ImageTool in onActivityResult.
			File out = new File(Constants.CAHCE_FILE + "camera.jpg");
			Uri uri = Uri.fromFile(out);
			intentCanmer.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			startActivityForResult(intentCanmer, 101);
			break;
		case R.id.activitychat_other_photo:
			// 相册
			Intent intentPhoto = new Intent();
			intentPhoto.setType("image/*");
			intentPhoto.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(intentPhoto, 100);
			break;
		case R.id.activitychat_other_zuiqiu:
			PursueDialog dialog=new PursueDialog(this);
			dialog.createDialog( new PursueDialog.OnPursueItemClick() {
				
				@Override
				public void onClick(String content,final DialogInterface dialog) {
					// 向服务器发送好友请求
					executorService.execute(new Runnable() {
						@Override
						public void run() {
							final String ret= sendZhuiQiu(friendId, userId);
							// A non-empty reply is parsed as JSON, "msg" is shown only when
							// "result" is 1, and the dialog is dismissed unless parsing throws.
							if(ret != null && !"".equals(ret)){
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										try {
											final JSONObject json=new JSONObject(ret);
											if(json.getInt("result")==1){
												toast(json.getString("msg"), Toast.LENGTH_LONG);
											}
											dialog.dismiss();
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								});
							}else{
								mHandler.post(new Runnable(){
									@Override
									public void run() {
										// A null reply shows the failure text, and an empty reply
										// shows the other text.
										toast(ret == null ? "发送追求失败" : "发送追求成功" ,Toast.LENGTH_LONG);
										dialog.dismiss();
									}
								});
							}
						}
					});
				}
			});
			break;
		case R.id.activitychat_other_weizhi:
			// 选择地图
			new MapDialog(this).createMapDialog(new MapDialog.CallbackMap() {
				@Override
				public void onClick(Bitmap bitmap,final DialogInterface dialog) {
					// A location pick sends two independent messages: a text built from the
					// "MyLocation" preference, then the snapshot as a type 2 image.
					if (bitmap != null) {
						try {
							dialog.dismiss();
							// 压缩图片成文件
							File imageFile = getImage(bitmap);
							// 发送的文本信息
							String mContent = "告诉你我现在的位置吧！我的位置是："
									+ sharedPrefs.getString("MyLocation", "");
							sendMessage(ChatActivity.this, 0, userId, friendId,
									friendName, mContent, mContent.length(),
									friendSinglePay + "");
							sendMessage(ChatActivity.this, 2, userId, friendId,
									friendName, imageFile, 0, friendSinglePay
											+ "");
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
				}
			}, sharedPrefs, mHandler);
			break;
		case R.id.activitychat_other_gift:
			//赠送礼物
			GiftDialog gift=new GiftDialog(this);
			gift.createDialog(new GiftDialog.OnGiftItemClick(){
				@Override
				public void onClick(final GiftItem item,final DialogInterface dialog) {
					try {
						// Gifts need two taps. The first tap stores item.getId() in tempGift and
						// shows the price; a tap whose id passes the == check clears tempGift and
						// sends. Tapping a different gift in between replaces tempGift and asks
						// again.
						if(tempGift!=null&&tempGift==item.getId()){
							tempGift=null;
							//真正发送,发送两条，一条消息+一个文件
							dialog.dismiss();
							final int value=Integer.parseInt(item.getPayValue());
							// Users with role "1" send gifts at 0 coins; otherwise the payValue
							// string is parsed, and a non-numeric value ends in the
							// NumberFormatException catch.
							final int playValue=userRole.equals("1")?0:value;//角色为1时送礼金额为0
							//先发送消息内容
							final String mContent="我花了"+playValue+"金币给你送个"+item.getName()+"，喜欢不？";
							// The gift picture is expected to be in the cache folder under the
							// item's url name, and it is sent as a type 2 image after the text.
							final File file=new File(Constants.CAHCE_FILE+item.getUrl());
							sendMessage(ChatActivity.this,0, userId, friendId, friendName, mContent, mContent.length(), friendSinglePay+"");
							sendMessage(ChatActivity.this,2, userId, friendId, friendName, file,0, friendSinglePay+"");
							//送礼结果
							executorService.execute(new Runnable() {
								@Override
								public void run() {
									// The server gift call runs off the main thread, and the
									// BeHaver notification runs only when the server reports
									// success.
									if(serverDao.sendGift(friendId,playValue, item.getId())){
										BeHaver.setBE_HAVEER_MEMBER();
										BeHaver.sendHaving(friendId, "BE_HAVER_MEMBER_GIFT", ChatActivity.this);
									}
								}
							});
						}else{
							//提示送礼物
							toast(item.getName()+" "+item.getPayValue()+"金币，确认发送请再点击一次", Toast.LENGTH_SHORT);
							tempGift= item.getId();
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}, 0);
			break;
		default:
			break;
		}
	}

	/***********************
	 * 语音
	 *********************************/
	/** 语音点击监听 */
	private int downX = 0;
	/**
	 * Vertical position of ACTION_DOWN, used to measure how far the finger has slid.
	 */
	private int downY = 0;
	/**
	 * Cleared once the finger slides more than 100 px vertically; ACTION_DOWN sets it again.
	 */
	private boolean isSend = true;// 是否取消发送文件
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v.getId() == R.id.activitychat_button_startvoice) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (isSend) {
					voice.stopRecord(new VoiceCallBack() {
						@Override
						public void onFinish(File file, String fileSize) {
							// The recorder's size string is parsed as an int and sent with type 1,
							// the voice message type.
							sendMessage(ChatActivity.this, 1, userId, friendId,
									friendName,file,Integer.parseInt(fileSize) , friendSinglePay+"");
						}
					});
					_chatVoiceStart.setText("按下说话");
				} else {
					return false;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				float y = event.getY() - downY;
				if (Math.abs(y) > 100) {
					isSend = false;
					voice.cancelRecord();
				}
				return false;
			case MotionEvent.ACTION_DOWN:
				isSend = true;
				downX = (int) event.getX();
				downY = (int) event.getY();
				_chatVoiceStart.setText("放开发送");
				voice.startRecord();
				break;
			default:
				break;
			}
		}
		return true;
	}

	private String tempGift=null;
	/***********************
	 * 操作
	 *********************************/
	/** 发送追求功能 */
	private String sendZhuiQiu(String toId, String fromId) {
		HttpResponse httpResponse;
		try {
			String url = "http://api.chat-service.example/chatAPI/"
					+ "toBeFriend?userId=" + fromId + "&friendId=" + toId;
			HttpGet httpGet = new HttpGet(url);
			HttpClient httpClient = new DefaultHttpClient();
			httpResponse = httpClient.execute(httpGet);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStream input = httpResponse.getEntity()
						.getContent();
				byte[] b = new byte[1024];
				int len = 0;
				StringBuffer sb = new StringBuffer();
				// Reads the body in 1024-byte chunks, and each chunk is turned into a String on
				// its own with the platform charset.
				while ((len = input.read(b)) != -1) {
					sb.append(new String(b, 0, len));
				}
				String s=sb.toString();
				JSONObject json = new JSONObject(s);
				String result="";
				if(!json.isNull("result")){
					result=s;
				}
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/***********************
	 * 父类
	 *********************************/
	// --接收消息
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.i("action", action);
			// Only messages from the friend on screen are consumed and reloaded; others pass on to
			// the remaining receivers. The ring plays unless the voice-notice setting is off, and
			// the setting defaults to on.
			if ("com.android.obar.receiveMessage".equals(action)) {
				String id = intent.getStringExtra("friendId");
				if (id.equals(friendId)) {
					abortBroadcast();
					if (mSharedPreferences.getBoolean("SETTINGS_VOICE_NOTICE_ENABLED", true)) {
						MediaVoice.getInstance().playRing(context, R.raw.msg);
					}
					refreshResentList();
				}
			} else if ("com.android.obar.confirmMessage".equals(action)) {
				// Confirmations are always consumed and trigger a reload, whichever conversation
				// they belong to.
				abortBroadcast();
				refreshResentList();
			} else if ("com.android.obar.netBreaked".equals(action)) {
			} else if ("com.android.obar.netConnected".equals(action)) {
			}
		}
	};
	/** 刷新列表 */
	public void refreshResentList() {
		// Touches a view, so this must be called on the main thread; only the database work moves
		// to the worker.
		_editor.setText("");
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				try {
					int count = mChatDao.count(userId, friendId);
					// 只读取最近的20条
					int off = (count - 20) > 0 ? count - 20 : 0;
					// 两次刷新可能同时进行, 列表只在锁内更换和显示
					synchronized (mChatItemList) {
						mChatItemList.clear();
						List<ChatItem> chatItemList = mChatDao.read(userId,
								friendId, off, count);
						mChatItemList.addAll(chatItemList);
					}
					// Posted after the lock is released; the LOADING case takes the same lock to
					// hand the list to the adapter.
					mHandler.sendEmptyMessage(LOADING);
				} catch (Exception e) {
					Utils.closeDialog();
					e.printStackTrace();
				}
			}
		});
	}
	/** 消息处理机 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Runs for every message, including GONE_MODE, which has no case of its own and so
			// only closes the dialog.
			Utils.closeDialog();
			switch (msg.what) {
			case RECEIVER_MODE:
				// 听筒模式
				sendPlayMedia();
				break;
			case SPEAKER_MODE:
				// 扬声器模式
				sendPlayMedia();
				break;
			case LOADING:
				synchronized (mChatItemList) {
					mAdapter.setItems(mChatItemList);
				}
				// 定位
				_chatList.smoothScrollToPosition(_chatList.getCount() - 1);
				break;
			case PLAYING:
				try {
					// Plays the shared temp.mp3 that sendPlayMedia just downloaded, stopping and
					// resetting any clip already playing so only one plays at a time.
					final ChatItem item = (ChatItem) msg.obj;
					if (mMediaPlayer.isPlaying()) {
						mMediaPlayer.stop();
					}
					mMediaPlayer.reset();
					mMediaPlayer.setDataSource(Constants.CAHCE_FILE + "temp.mp3");
					mMediaPlayer.prepare();
					mMediaPlayer.start();
					mIsPlaying = true;
					// 设置图标---两种状态
					final String toPlay = HtmlContent
							.getImageContent(R.drawable.chatto_voice_playing);
					final String toPlaying = HtmlContent
							.getImageContent(R.drawable.chatto_voice_playing_f3);
					final String fromPlay = HtmlContent
							.getImageContent(R.drawable.chatfrom_voice_playing);
					final String fromPlaying = HtmlContent
							.getImageContent(R.drawable.chatfrom_voice_playing_f3);
					mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							if (item.getSenderId().equals(userId)) {
								// resetAll switches every row showing the playing icon back to the
								// still one, then the list reloads to show it.
								mChatDao.resetAll(toPlaying, toPlay);
							} else {
								mChatDao.resetAll(fromPlaying, fromPlay);
							}
							refreshResentList();
							// Returns audio to the speaker in normal mode and clears mIsPlaying,
							// so the proximity sensor stops switching routes.
							mAudioManager.setSpeakerphoneOn(true);
							mAudioManager.setMode(AudioManager.MODE_NORMAL);
							mIsPlaying = false;
						}
					});
					mMediaPlayer.setOnSeekCompleteListener(new OnSeekCompleteListener() {
								@Override
								public void onSeekComplete(MediaPlayer mp) {
									if (item.getSenderId().equals(userId)) {
										mChatDao.resetAll(toPlaying, toPlay);
									} else {
										mChatDao.resetAll(fromPlaying,
												fromPlay);
									}
									refreshResentList();
								}
							});
					mMediaPlayer.setOnErrorListener(new OnErrorListener() {
						@Override
						public boolean onError(MediaPlayer mp, int what,
								int extra) {
							if (item.getSenderId().equals(userId)) {
								mChatDao.resetAll(toPlaying, toPlay);
							} else {
								mChatDao.resetAll(fromPlaying, fromPlay);
							}
							refreshResentList();
							// Returning false tells MediaPlayer the error was not handled, which
							// also makes it call the completion listener.
							return false;
						}
					});
					mMediaPlayer.setOnPreparedListener(new OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							if (item.getSenderId().equals(userId)) {
								mChatDao.reset(item.getId(), toPlaying);
							} else {
								mChatDao.reset(item.getId(), fromPlaying);
							}
							refreshResentList();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case SHOWING:
				// 查看图片
				Intent intent = new Intent(ChatActivity.this,ChatImageActivity.class);
				intent.putExtra("file_name", (String) msg.obj);
				startActivity(intent);
				break;
			/** 发送消息 */
			case MESSAGE:
				// 状态--状态传递
				if (msg.arg1 == SEND_SUCCESS) {
					STATE_SENDMESSAGE = SEND_SUCCESS;
				} else if (msg.arg1 == SENDFAILD) {
					STATE_SENDMESSAGE = SENDFAILD;
				} else {
					STATE_SENDMESSAGE = SENDING;
				}
				break;
			default:
				break;
			}
		}
	};
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with the registration in onResume.
		unregisterReceiver(receiver);
	}
	@Override
	public void onSensorChanged(SensorEvent event) {
		// 播放监听
		if (mIsPlaying) {
			float f = event.values[0];
			if (f == 0.0D) {
				mAudioManager.setMode(AudioManager.MODE_IN_CALL);
				mAudioManager.setSpeakerphoneOn(false);
				mHandler.sendEmptyMessage(RECEIVER_MODE);// 听筒模式
				mHandler.sendEmptyMessageDelayed(GONE_MODE, 1000L);
			} else {
				mAudioManager.setMode(AudioManager.MODE_NORMAL);
				mAudioManager.setSpeakerphoneOn(true);
				mHandler.sendEmptyMessage(SPEAKER_MODE);// 扬声器模式
				mHandler.sendEmptyMessageDelayed(GONE_MODE, 1000L);
			}
		}
	}
	/** 播放声音 */
	private void sendPlayMedia() {
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// 下载到本地
					if (FileTool.download(mChatItem.getmContent(),Constants.CAHCE_FILE, "temp.mp3")){
						Message msg = new Message();
						msg.obj = mChatItem;
						msg.what = PLAYING;
						mHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					Utils.closeDialog();
					e.printStackTrace();
				}
			}
		});
	}
	/** 发送消息 */
	private void sendMessage(final Context mContext, final int type,
			final String userId, final String friendId,
			final String friendName, final Object object,
			final int fileSize, final String singlePay) {
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				// The flag is set when the task starts, so the send button refuses new text from
				// that point until the MESSAGE result arrives.
				STATE_SENDMESSAGE = SENDING;
				boolean state_send = MessageTools.sendMessage(ChatActivity.this,
						type, userId, friendId, friendName, object, fileSize,singlePay + "");
				Message msg = mHandler.obtainMessage();
				msg.what = MESSAGE;
				if (state_send) {
					msg.arg1 = SEND_SUCCESS;
				} else {
					msg.arg1 = SENDFAILD;
				}
				mHandler.sendMessage(msg);
			}
		});
	}
	/** 压缩图片成文件 */
	private File getImage(Bitmap bitmap) {
		File file = new File(Constants.CAHCE_IMAGE);
		if (!file.exists()) {
			// When the folder is first created, an empty .nomedia file is added so Android's media
			// scanner skips it; a failure to create that file is ignored.
			file.mkdirs();
			// 屏蔽
			try {
				new File(Constants.CAHCE_IMAGE + "/" + ".nomedia")
						.createNewFile();
			} catch (Exception e) {
			}
		}
		try {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
					"yyyyMMddhhmmss");
			String date = simpleDateFormat.format(System.currentTimeMillis());
			ByteArrayOutputStream byteops = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteops);
			byte[] array = byteops.toByteArray();
			FileOutputStream ops = new FileOutputStream(new File(
					file.getPath() + "/" + date + userId + friendId + ".jpg"));
			ops.write(array);
			ops.flush();
			ops.close();
			byteops.close();
			File file1 = new File(file.getPath() + "/" + date + userId
					+ friendId + ".jpg");
			if (file1 != null) {
				return file1;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 图片
		// 裁剪
		if (resultCode == RESULT_OK) {
			try {
				String fileName = ImageTool.getZoomBitmap(this, requestCode, data);
				File file = new File(Constants.CAHCE_FILE+fileName);
				sendMessage(this, 2, userId, friendId, friendName,file, 0, friendSinglePay + "");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
