/*
 * Runs a one-to-one chat screen with a single friend. The newest 20 messages are loaded from
 * ChatDaoImpl on the executor and handed to mHandler, which refreshes the list adapter on the main
 * thread. Every outgoing text, voice, image, gift, location or pursue request first checks the
 * coin balance kept in sharedPrefs (skipped for role "1"), then writes a row through the DAO and
 * uploads or broadcasts it; background workers report back through mHandler message codes. A
 * receiver registered in onResume reloads the list when messages arrive or are confirmed. The
 * proximity sensor moves voice playback between earpiece and speaker only while mIsPlaying is
 * true.
 */
package com.android.obar;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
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
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.obar.adapter.ChatAdapter2;
import com.android.obar.bean.ChatItem;
import com.android.obar.bean.GiftItem;
import com.android.obar.cons.BeHaver;
import com.android.obar.cons.Constants;
import com.android.obar.emoji.EmojiFragment;
import com.android.obar.sqlite.ChatDaoImpl;
import com.android.obar.tool.FileTool;
import com.android.obar.tool.ImageTool;
import com.android.obar.tool.JsonTool;
import com.android.obar.tool.MessageTools2;
import com.android.obar.tool.TimeTool;
import com.android.obar.util.HtmlContent;
import com.android.obar.util.MediaVoice;
import com.android.obar.util.MyLog;
import com.android.obar.util.Utils;
import com.android.obar.view.ComplaintCustomDialog;
import com.android.obar.view.ComplaintCustomDialog.Builder;
import com.android.obar.view.FaceDialog;
import com.android.obar.view.FaceDialog.OnFaceItemClick;
import com.android.obar.view.GiftDialog;
import com.android.obar.view.GiftDialog.OnGiftItemClick;
import com.android.obar.view.MapDialog;
import com.android.obar.view.MapDialog.CallbackMap;
import com.android.obar.view.PullToRefreshView;
import com.android.obar.view.PullToRefreshView.OnFooterRefreshListener;
import com.android.obar.view.PullToRefreshView.OnHeaderRefreshListener;
import com.android.obar.view.PursueDialog;
import com.android.obar.view.PursueDialog.OnPursueItemClick;
import com.android.obar.view.VoiceDialog2;
import com.android.obar.view.VoiceDialog2.VoiceCallBack;
import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity_old extends BaseActivity implements OnTouchListener,SensorEventListener,OnFooterRefreshListener,OnHeaderRefreshListener{

	private static final String TAG = "ChatActivity";

	/**
	 * Message codes read by mHandler: LOADING shows mChatItemList, SENDING forwards an upload
	 * result as a broadcast, SHOWING opens an image, PLAYING starts voice playback, and
	 * BLACK_SUCCESS / BLACK_ERROR report the complaint outcome.
	 */
	private static final int LOADING = 0;
	private static final int SENDING = 1;
	private static final int SHOWING = 2;
	private static final int PLAYING = 3;
	private static final int BLACK_SUCCESS = 4;
	private static final int BLACK_ERROR = 5;
	/**
	 * RECEIVER_MODE and SPEAKER_MODE come from onSensorChanged; each shows the warning banner and
	 * restarts playback, and GONE_MODE, sent 1000 ms later, hides the banner again.
	 */
	private static final int RECEIVER_MODE=6;
	private static final int SPEAKER_MODE=7;
	private static final int  GONE_MODE=8;
	/**
	 * Sent by the fee lookup worker in onCreate so that initData, which touches views, runs on the
	 * main thread.
	 */
	private static final int INIT_DATA = 10;
	
	/**
	 * Request code for the gallery pick; the camera uses 101. Both arrive in onActivityResult,
	 * which passes the code on to ImageTool.getZoomBitmap.
	 */
	public static final int SEND_MAPCLICK = 100 ;
	private Context mContext = this;
	private AudioManager mAudioManager;
	private SensorManager mSensorManager;
	private Sensor mProximity;
	//显示聊天记录的ListView
	private ListView mChatListView;

	/**
	 * Emoji picker; onCreate binds it to the same EditText that the send button reads.
	 */
	private EmojiFragment _fragment ; 

	private PullToRefreshView refreViewList;
	
	//聊天数据
	private List<ChatItem> mChatItemList = new ArrayList<ChatItem>();

	/**
	 * Gets mChatItemList through setItems while the list lock is held, so it never sees a list
	 * that loading() is halfway through refilling.
	 */
	private ChatAdapter2 mChatAdapter;

	
	/**
	 * Hidden when the netConnected broadcast arrives.
	 */
	private RelativeLayout netWarnLayout;

	/**
	 * Shared banner: it shows the per-message fee notice and the playback mode notes, and it is
	 * hidden after any successful send.
	 */
	private RelativeLayout chatWarnLayout;
	
	private TextView chatWarnContent;
	
	/**
	 * Only one of these two is visible at a time; the switch buttons swap them.
	 */
	private LinearLayout editLayout,voiceLayout;
	/**
	 * Both icons always change together, between add and cancel, so they match whether menuLayout
	 * is shown.
	 */
	private ImageView menuTextBtn,menuVoiceBtn;

	private TableLayout menuLayout;
	
	private ImageView giftview;
	
	private ImageView pursueBtn;
	/**
	 * 输入框
	 */
	private EditText mInputEditText;
	
	private InputMethodManager mInputMethodManager;
	
	private String inputText;
	
	private RelativeLayout mTopMenuRelativeLayout = null;
	
	/**
	 * 布局器
	 */
	private LayoutInflater mLayoutInflater;
	
	/**
	 * 菜单更多窗口
	 */
	private PopupWindow mPopupWindow = null;
	
	private ComplaintCustomDialog complaintCustomDialog = null;

	/**表情选择框*/
	private FaceDialog mFaceDialog;
	
	
	/**礼物选择框*/
	private GiftDialog mGiftDialog;//礼物对话框资源
	
	/**
	 * Holds the two-tap confirm logic for gifts; it is built once in initView and passed to every
	 * mGiftDialog.createDialog call.
	 */
	private OnGiftItemClick mOnGiftItemClick;//礼物对话框资源 点击事件
	
	/**上一次点击的礼物，再次点击同一礼物才发送*/
	private String tempGift;
	
	/**语音录制框*/
	private VoiceDialog2 mVoiceDialog;

	/**对应好友的ChatDao访问对象*/
	private ChatDaoImpl mChatDao;
	
	/**
	 * Default preferences, read here only for the voice-notice setting; account values such as id,
	 * role and goldCoin come from the inherited sharedPrefs.
	 */
	private SharedPreferences mSharedPreferences;
	
	private PursueDialog mPursueDialog;
	
	private ImageView mapView;
	
	/**
	 * 录音按钮
	 */
	private Button mVoiceButton;
	
	/**
	 * Created in onCreate, registered in onResume and unregistered in onStop.
	 */
	private BroadcastReceiver mBroadcastReceiver ;
	
	/**
	 * Set to true when PLAYING starts the player and back to false on completion; onSensorChanged
	 * does nothing while it is false.
	 */
	private boolean mIsPlaying = false;
	/**
	 * True when friendId is "0"; isSystem() then blocks most actions in this conversation.
	 */
	private boolean mIsSystem = false;
	private String mFileName = "";
	private MediaPlayer mMediaPlayer;
	private String friendId;
	/**
	 * The voice item tapped most recently; sendPlayMedia downloads its content, and a sensor mode
	 * switch replays it.
	 */
	private ChatItem mChatItem = null;
	private String friendIcon;
	private String friendName;
	private String friendSex;
	/**
	 * id, name and role describe the current user and are read from sharedPrefs in onCreate.
	 */
	private String id;
	private String name;
	private String icon;
	private String role;
	/**
	 * Coin cost per message. It comes from the intent, is forced to 0 for role "1", and is fetched
	 * from the server when it is still 0.
	 */
	private int singlePay;
	/**
	 * touchX and touchY are written by onTouchEvent.
	 */
	private int touchX = 0;
	private int touchY = 0;
	
	/**
	 * Runs on the main thread. Every message first calls Utils.closeDialog(), so any progress
	 * dialog closes whichever code arrives.
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			Utils.closeDialog();
			switch (msg.what) {
			//加载
			case INIT_DATA:{
				initData();
				break;
			}
			//加载
			case LOADING:{
					// loading() clears and refills mChatItemList on executor threads under this
					// same lock, so the adapter only ever copies a complete list.
					synchronized (mChatItemList) {
						mChatAdapter.setItems(mChatItemList);
					}
					// Scrolls to the last row so the newest message is in view.
					mChatListView.smoothScrollToPosition(mChatListView.getCount()-1);
					// Ends the pull-to-refresh indicator that onHeaderRefresh started.
					refreViewList.onHeaderRefreshComplete();
					break;
				}
			case SENDING:{
				// Uses the same action as sendOrdinaryContent, so uploaded voice and image
				// messages go out the same way as text; the Bundle holds the chat id, file URL and
				// type from the upload worker.
				Intent sendIntent = new Intent("com.android.obar.sendMessage");
				sendIntent.putExtras((Bundle)msg.obj);
				sendOrderedBroadcast(sendIntent, null);

				chatWarnLayout.setVisibility(View.GONE);
				break;
			}
			//显示
			case SHOWING:{
				Intent shwoingIntent = new Intent(mContext,ChatImageActivity.class);
				shwoingIntent.putExtra("file_name", (String)msg.obj);
				startActivity(shwoingIntent);
				break;
			}
			
			case GONE_MODE:{
				chatWarnLayout.setVisibility(View.GONE);
				break;
			}
			case RECEIVER_MODE:{
				chatWarnLayout.setVisibility(View.VISIBLE);
				chatWarnContent.setText("已切换为听筒播放模式");
				sendPlayMedia();
				break;
			}
			case SPEAKER_MODE:{
				chatWarnLayout.setVisibility(View.VISIBLE);
				
				chatWarnContent.setText("已切换为扬声器播放模式");
				sendPlayMedia();
				break;
			}
			// Always plays the temp.mp3 that sendPlayMedia downloaded; the ChatItem in msg.obj
			// only decides which icons get reset.
			case PLAYING:{
				try{
					final ChatItem item = (ChatItem)msg.obj;
					if(mMediaPlayer.isPlaying()){//如果播放器已经有音频在播放，则先停止
						mMediaPlayer.stop();
					}
					// reset() brings the player back to its idle state from whatever state the
					// last playback left it in, which setDataSource needs.
					mMediaPlayer.reset();
					mMediaPlayer.setDataSource(Constants.CAHCE_FILE + "temp.mp3");
					mMediaPlayer.prepare();
					mMediaPlayer.start();
					mIsPlaying = true;
					
					// HTML image snippets for the idle and playing voice icons; the DAO swaps them
					// inside stored content to show which row is playing.
					final String toPlay = HtmlContent.getImageContent(R.drawable.chatto_voice_playing);
					final String toPlaying = HtmlContent.getImageContent(R.drawable.chatto_voice_playing_f3);
					final String fromPlay = HtmlContent.getImageContent(R.drawable.chatfrom_voice_playing);
					final String fromPlaying = HtmlContent.getImageContent(R.drawable.chatfrom_voice_playing_f3);
					
					/**
					 * 设置播放状态的监听
					 */
					mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							MyLog.d(TAG, "MediaPlayer OnCompletion...");
							// A sender id equal to the current user's id means the message was
							// sent by this user, so the "chatto" icons apply; otherwise the
							// "chatfrom" ones do.
							if(item.getSenderId().equals(id)){//自己发送的
								mChatDao.resetAll(toPlaying, toPlay);	
							}else{
								mChatDao.resetAll(fromPlaying, fromPlay);
							}
							// Reloads the list so the restored idle icons appear.
							loading(200);
							// Undoes any earpiece routing that onSensorChanged set while the
							// message played.
							mAudioManager.setSpeakerphoneOn(true);
							mAudioManager.setMode(AudioManager.MODE_NORMAL);
							mIsPlaying = false;
						}
					});
					
					mMediaPlayer.setOnSeekCompleteListener(new OnSeekCompleteListener() {
						@Override
						public void onSeekComplete(MediaPlayer mp) {
							MyLog.d(TAG, "MediaPlayer onSeekComplete...");
							if(item.getSenderId().equals(id)){//自己发送的
								mChatDao.resetAll(toPlaying, toPlay);	
							}else{
								mChatDao.resetAll(fromPlaying, fromPlay);
							}
							loading(200);
							
						}

					});
					
					mMediaPlayer.setOnErrorListener(new OnErrorListener() {
						@Override
						public boolean onError(MediaPlayer mp, int what, int extra) {
							MyLog.d(TAG, "MediaPlayer onError...");
							if(item.getSenderId().equals(id)){//自己发送的
								mChatDao.resetAll(toPlaying, toPlay);	
							}else{
								mChatDao.resetAll(fromPlaying, fromPlay);
							}
							loading(200);
							// Returning false makes MediaPlayer also call the completion listener,
							// which then restores the audio mode and clears mIsPlaying.
							return false;
						}
					});
					
					mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){

						@Override
						public void onPrepared(MediaPlayer mp) {
							MyLog.d(TAG, "MediaPlayer onPrepared...");
							if(item.getSenderId().equals(id)){//自己发送的
								// Marks only this row as playing, while completion, seek and error
								// reset every row at once.
								mChatDao.reset(item.getId(), toPlaying);	
							}else{
								mChatDao.reset(item.getId(), fromPlaying);
							}
							loading(0);
						}
					});
					
				}catch(Exception e){
					MyLog.e(TAG, e.getMessage(), e);
				}
				break;
			}
			// Closes the chat after a successful block-and-complain request, then shows a
			// confirmation toast.
			case BLACK_SUCCESS:
				finish();
				toast("拉黑举报成功", Toast.LENGTH_SHORT);
	    		break;
			case BLACK_ERROR:
				toast("对不起，操作失败", Toast.LENGTH_SHORT);
	    		break;
			default:
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Turns on error reporting through the analytics SDK.
		MobclickAgent.onError(this);
		MainApplication.addActivity(this);
		setContentView(R.layout.activity_chat_old);
		mLayoutInflater = LayoutInflater.from(this);
		
		_fragment = (EmojiFragment) getFragmentManager()  
                .findFragmentById(R.id.emoji_fragment);  
        _fragment.setEditTextHolder((EditText) findViewById(  
                R.id.chat_text_input));
		 
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);  //获取音频服务
		mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		
		// The proximity sensor is registered in onResume and unregistered in onPause.
		mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		
		refreViewList = (PullToRefreshView) findViewById(R.id.refresh_view_list);
		refreViewList.setOnHeaderRefreshListener(this);
		
		mTopMenuRelativeLayout = (RelativeLayout) findViewById(R.id.chat_layout_top);
        
		/*获取默认的SharedPreferences实例*/
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		/*创建MediaPlayer实例*/
		mMediaPlayer = new MediaPlayer(); 
		mChatDao = new ChatDaoImpl(this);
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// friendId must be numeric, because it is also used as the notification id below; a
		// non-numeric value makes parseInt throw and onCreate fail.
		friendId = bundle.getString("friendId");
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);//获取通知；   
	    //取消某一个ID的通知 
	    notificationManager.cancel(Integer.parseInt(friendId));
		// "0" marks the system administrator conversation.
		if("0".equals(friendId)){
			mIsSystem = true;
		}
		friendIcon = bundle.getString("friendIcon");
		friendName = bundle.getString("friendName");
		((TextView)findViewById(R.id.chat_title)).setText(friendName);
		friendSex = bundle.getString("friendSex");
		try{
			// getInt returns 0 when the key is missing, which leads to the server fee lookup
			// below.
			singlePay = bundle.getInt("singlePay");
		}catch(Exception e){
			MyLog.e(TAG, e.getMessage(), e);
			singlePay = 0;
		}
		
		//当前用户信息
		id = sharedPrefs.getString("id", "");
		name = sharedPrefs.getString("name", "");
		role = sharedPrefs.getString("role", "0");
		// Users with role "1" never pay per message; role "0" gets the fee banner, the gift menu
		// and the free-first-message rule.
		if(role.equals("1")){
			singlePay = 0;
		}
		icon = id+".jpg";
		// Ordered broadcasts: aborting keeps lower-priority receivers from also handling a message
		// that this open chat has already shown.
		mBroadcastReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				MyLog.d(TAG, "action="+action);
				if("com.android.obar.receiveMessage".equals(action)){
					// Only messages from this friend are consumed; messages from other friends
					// pass through untouched.
					if(intent.getStringExtra("friendId").equals(friendId)){
						abortBroadcast();
						if(mSharedPreferences.getBoolean("SETTINGS_VOICE_NOTICE_ENABLED", true)){
							MediaVoice.getInstance().playRing(context,R.raw.msg);
						}
						loading(200);
					}
				}else if("com.android.obar.confirmMessage".equals(action)){
					// Confirmations are aborted whatever friend they concern, and the list is
					// reloaded so sent rows update their state.
					abortBroadcast();
					loading(500);
				}else if("com.android.obar.netBreaked".equals(action)){
					
				}else if("com.android.obar.netConnected".equals(action)){
					netWarnLayout.setVisibility(View.GONE);
				}
			}
			
		};
		
		
		initView();
		initPopupWindow();
		
		// A fee of 0 means unknown, so it is fetched off the main thread; if the fetch fails it
		// stays at 0 and messages are free.
		if(singlePay == 0){//去服务器获取单聊费
			executorService.execute(new Runnable(){
				@Override
				public void run() {
					try {
						String url = "userId="+friendId;
						JSONObject jsonObj = JsonTool.getContent("http://api.chat.example/chatAPI/getMasterInfo?", url);
						// A "result" of 0 is success; the fee arrives as a string inside "msg" and
						// is parsed to an int.
						if(jsonObj.getInt("result") == 0) {
							JSONObject masterInfo = jsonObj.getJSONObject("msg");
							singlePay = Integer.parseInt( masterInfo.getString("singlePay"));
						}	
					} catch (Exception e) {
						/**关闭对话框*/
						Utils.closeDialog();
						singlePay = 0;
					}
					// Sent on success and on failure alike, so the fee banner is always set up.
					mHandler.sendEmptyMessage(INIT_DATA);
				}
				
			});
		}else{
			initData();
		}
	}

	/**
	 * Shows a toast as a side effect and returns the flag, so callers use it as a guard with an
	 * early return.
	 */
	private boolean isSystem() {
		if(mIsSystem){
			toast("管理员不支持此操作", Toast.LENGTH_SHORT);
		}
		return mIsSystem;
	}

	/** 初始化界面 */
	private void initView(){
		// Must run after id, icon, role and the friend fields are set in onCreate, because the
		// adapter built at the end captures them.
		ImageButton btnReturn = (ImageButton)findViewById(R.id.chat_btn_return);
		
		//返回
		btnReturn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
//		头像好友资料详情=========
		ImageButton memberBtn = (ImageButton)findViewById(R.id.chat_btn_member);
		memberBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isSystem()) return;
				Intent intent = new Intent(ChatActivity_old.this, MemberActivity2.class);
				intent.putExtra("id", friendId);
				intent.putExtra("icon", friendIcon);
				intent.putExtra("name", friendName);
				intent.putExtra("sex", friendSex);
				intent.putExtra("singlePay", singlePay);
				startActivity(intent);
			}
		});
		
		netWarnLayout = (RelativeLayout)findViewById(R.id.chat_layout_net_warn);
		chatWarnLayout = (RelativeLayout)findViewById(R.id.chat_layout_chat_warn);
		chatWarnContent = (TextView)findViewById(R.id.chat_layout_chat_warn_note);
		editLayout = (LinearLayout)findViewById(R.id.edit_layout);
		voiceLayout = (LinearLayout)findViewById(R.id.voice_layout);
		menuLayout = (TableLayout)findViewById(R.id.chat_layout_menu);
		menuTextBtn = (ImageView)findViewById(R.id.chat_btn_menu_text);
//		文本加号图标
		menuTextBtn.setOnClickListener(new  OnClickListener(){
			@Override
			public void onClick(View v) {
				if(isSystem()) return;
				mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				if(menuLayout.getVisibility() == View.GONE){
					menuTextBtn.setImageResource(R.drawable.cancel_btn);
					menuVoiceBtn.setImageResource(R.drawable.cancel_btn);
					menuLayout.setVisibility(View.VISIBLE);
					
					findViewById(R.id.emoji_layout).setVisibility(View.GONE);
				}else{
					menuTextBtn.setImageResource(R.drawable.add_btn);
					menuVoiceBtn.setImageResource(R.drawable.add_btn);
					menuLayout.setVisibility(View.GONE);
				}
//				礼物=========
				if(role.equals("0")){
					giftview.setVisibility(View.VISIBLE);
					mapView.setVisibility(View.GONE);
				}else{
					giftview.setVisibility(View.GONE);
					mapView.setVisibility(View.VISIBLE);
				}
			}
		});
		menuVoiceBtn = (ImageView)findViewById(R.id.chat_btn_menu_voice);
//		语言加号图标
		menuVoiceBtn.setOnClickListener(new  OnClickListener(){
			@Override
			public void onClick(View v) {
				mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				if(menuLayout.getVisibility() == View.GONE){
					menuTextBtn.setImageResource(R.drawable.cancel_btn);
					menuVoiceBtn.setImageResource(R.drawable.cancel_btn);
					menuLayout.setVisibility(View.VISIBLE);
					
				}else{
					menuTextBtn.setImageResource(R.drawable.add_btn);
					menuVoiceBtn.setImageResource(R.drawable.add_btn);
					menuLayout.setVisibility(View.GONE);
				}
			}
		});
//		语音切换图标
		ImageButton btnSwitchVoice = (ImageButton)findViewById(R.id.chat_btn_switch_voice);
		// Switches to voice input by hiding the emoji panel, text row and menu, and closing the
		// keyboard.
		btnSwitchVoice.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.emoji_layout).setVisibility(View.GONE);
				editLayout.setVisibility(View.GONE);
				voiceLayout.setVisibility(View.VISIBLE);
				menuTextBtn.setImageResource(R.drawable.add_btn);
				menuVoiceBtn.setImageResource(R.drawable.add_btn);
				menuLayout.setVisibility(View.GONE);
				mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		});
//		文本切换图标
		ImageButton btnSwitchText = (ImageButton)findViewById(R.id.chat_btn_switch_text);
		btnSwitchText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.emoji_layout).setVisibility(View.GONE);
				voiceLayout.setVisibility(View.GONE);
				editLayout.setVisibility(View.VISIBLE);
				menuTextBtn.setImageResource(R.drawable.add_btn);
				menuVoiceBtn.setImageResource(R.drawable.add_btn);
				menuLayout.setVisibility(View.GONE);
				mInputMethodManager.showSoftInputFromInputMethod(v.getWindowToken(), 0);
			}
		});
//		ios表情
		mFaceDialog = new FaceDialog(this);
		findViewById(R.id.face_menu_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.emoji_layout).setVisibility(View.VISIBLE);
				menuTextBtn.setImageResource(R.drawable.add_btn);
				menuVoiceBtn.setImageResource(R.drawable.add_btn);
				menuLayout.setVisibility(View.GONE);
				mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		});
//		照片
		findViewById(R.id.chat_menu_photo).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isSystem()) return;
				//选取照片
				menuTextBtn.setImageResource(R.drawable.add_btn);
				menuVoiceBtn.setImageResource(R.drawable.add_btn);
				menuLayout.setVisibility(View.GONE);
				mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intent, SEND_MAPCLICK);
			}
		});
//		照像
		findViewById(R.id.chat_menu_camera).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isSystem()) return;
				//拍照
				menuTextBtn.setImageResource(R.drawable.add_btn);
				menuVoiceBtn.setImageResource(R.drawable.add_btn);
				menuLayout.setVisibility(View.GONE);
				mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				// With EXTRA_OUTPUT the camera writes the full image to camera.jpg in the cache
				// directory instead of returning it in the result Intent.
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				File out = new File(Constants.CAHCE_FILE + "camera.jpg");
				Uri uri = Uri.fromFile(out);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				startActivityForResult(intent, 101);
			}
		});
//		礼物
		mGiftDialog = new GiftDialog(this);//实例化 礼物对话框
		// Two-tap confirm: the first tap on a gift stores its id in tempGift and toasts the price;
		// a tap on a different gift replaces the stored id and asks again.
		mOnGiftItemClick = new OnGiftItemClick() {//礼物对话框为 礼物项目 设置点击事件
			@Override
			public void onClick(final GiftItem item,DialogInterface dialog) {
				if(isSystem()) return;
				try {
					if(tempGift != null && tempGift == item.getId()) {//相同礼物的第二次点击
						tempGift = null;
						dialog.dismiss();
						Log.i("tempGift", "执行第一次");
						// Example: payValue "50", role "0", stored goldCoin "60":
						// checkGoldCoin(50) passes, the text naming 50 coins goes out with the
						// gift image, and sendGift then runs on the executor. A non-numeric
						// payValue ends in the catch below, with tempGift already cleared.
						int value = Integer.parseInt(item.getPayValue());
						if(role.equals("1")){
							value=0;
						}
						if(checkGoldCoin(value)) {
							String mContent = "我花了"+value+"金币给你送个"+item.getName()+"，喜欢不？";
							MessageTools2.sendContentWithImage(ChatActivity_old.this, id, friendId, friendName, mContent, "http://api.chat.example/uploads/props/"+item.getUrl(), singlePay+"");
							chatWarnLayout.setVisibility(View.GONE);
							
							final int playValue = value;//花费金币数
							executorService.execute(new Runnable(){
								@Override
								public void run() {
									// A network call, so it runs off the main thread; on success
									// the gift behaviour is reported for friendId and the list is
									// reloaded.
									if(sendGift(friendId, playValue, item.getId())){//送礼成功
										BeHaver.setBE_HAVEER_MEMBER();
										BeHaver.sendHaving(friendId, "BE_HAVER_MEMBER_GIFT",ChatActivity_old.this);
										loading(0);
									}
								}
								
							});
						}
					}else{
						toast(item.getName() + " " + item.getPayValue() + "金币，确认发送请再点击一次", Toast.LENGTH_SHORT);//提示
						tempGift = item.getId();//记住 礼物项目
					}
				}catch(NumberFormatException e) {//异常处理
					e.printStackTrace();
				}
			}
		};//回掉
		giftview = (ImageView)findViewById(R.id.chat_menu_gift);//礼物图标
		mapView = (ImageView)findViewById(R.id.chat_menu_location);
		giftview.setOnClickListener(new OnClickListener(){//为礼物图标 设置事件
			public void onClick(View v){
				//打开礼物对话框
				mGiftDialog.createDialog(mOnGiftItemClick,0);
				menuTextBtn.setImageResource(R.drawable.add_btn);
				menuVoiceBtn.setImageResource(R.drawable.add_btn);
				menuLayout.setVisibility(View.GONE);
				mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		});
//		位置===========================================================
		final MapDialog mapdialog = new MapDialog(this);
		// Saves the map snapshot as a JPEG through getImage on the main thread and uploads it with
		// the location text on the executor; a null bitmap is ignored and the dialog stays open.
		final CallbackMap callback = new CallbackMap() {

			@Override
			public void onClick( final Bitmap bitmap,DialogInterface dialog) {
				if(isSystem()) return;
				if(bitmap != null) {
					try {
						dialog.dismiss();
						final File imageFile = getImage(bitmap);
						executorService.execute(new Runnable(){

							@Override
							public void run() {
								// The location text is whatever is stored under MyLocation, or
								// empty when nothing is stored.
								String mContent = "告诉你我现在的位置吧！我的位置是：" + sharedPrefs.getString("MyLocation", "");
								MessageTools2.sendContentWithImage(ChatActivity_old.this, id, friendId, friendName, mContent, imageFile, singlePay+"");
							}
								
						});
						chatWarnLayout.setVisibility(View.GONE);
						
					}catch(NumberFormatException e) {//异常处理
						e.printStackTrace();
					}
				}
			}
		};
		mapView.setOnClickListener(new OnClickListener(){	
			public void onClick(View v){
				//调用地图框
				mapdialog.createMapDialog(callback,sharedPrefs,mHandler);
				menuTextBtn.setImageResource(R.drawable.add_btn);
				menuVoiceBtn.setImageResource(R.drawable.add_btn);
				menuLayout.setVisibility(View.GONE);
				mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		});
		
		
//		追求
		pursueBtn = (ImageView)findViewById(R.id.chat_menu_pursue);
		mPursueDialog = new PursueDialog(this);//追求对象引用
		pursueBtn.setOnClickListener(new OnClickListener() {//绑定事件 追求真爱
			@Override
			public void onClick(View v) {
				//开启对话框
				mPursueDialog.createDialog(new OnPursueItemClick() {//----点确定
					@Override
					public void onClick(final String content,final DialogInterface dialog) {
						if(isSystem()) return;
						// Pursuing costs a fixed 100 coins, or 0 for role "1"; checkGoldCoin only
						// checks the balance and does not deduct it.
						int value = 100;
						if(role.equals("1")){
							value = 0;
						}
						if(checkGoldCoin(value)) {
							executorService.execute(new Runnable(){

								@Override
								public void run() {
									// sendZhuiQiu returns null on any failure, "" when the
									// response has no result field, and otherwise the raw body.
									final String ret = sendZhuiQiu(friendId, id);
									// A non-empty body is parsed on the main thread; its msg is
									// shown only when result is 1, and the dialog is dismissed in
									// both cases.
									if(ret != null && !"".equals(ret)) {
										mHandler.post(new Runnable() {
										    @Override
										    public void run() {
										    	try {
										    		JSONObject json = new JSONObject(ret);
										    		if(json.getInt("result") == 1) {
										    			String obj = json.getString("msg");
										    			toast(obj, Toast.LENGTH_LONG);
										    		}
										    		dialog.dismiss();
									    		}catch(JSONException e) {
									    			e.printStackTrace();
									    		}
										    }  
										});
									}else {
										mHandler.post(new Runnable() {
										    @Override
										    public void run() {
										    	// Here ret is null or empty: null is reported as a
										    	// failure and "" as a success.
										    	toast(ret == null ? "发送追求失败" : "发送追求成功", Toast.LENGTH_LONG);
									    		dialog.dismiss();
										    }  
										});
									}
								}
								
							});
							chatWarnLayout.setVisibility(View.GONE);
						}
					}});
				menuTextBtn.setImageResource(R.drawable.add_btn);
				menuVoiceBtn.setImageResource(R.drawable.add_btn);
				menuLayout.setVisibility(View.GONE);
				mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		});
		
		mInputEditText = (EditText)findViewById(R.id.chat_text_input);
		inputText = mInputEditText.getText().toString().trim();
		mInputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// When the field already has focus the keyboard opens and the emoji panel closes;
		// returning false lets the EditText still handle the touch.
		mInputEditText.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(v.isFocused()) {
					mInputMethodManager.showSoftInput(v, 0);

					findViewById(R.id.emoji_layout).setVisibility(View.GONE);
				}else {
					mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				menuTextBtn.setImageResource(R.drawable.add_btn);
				menuVoiceBtn.setImageResource(R.drawable.add_btn);
				menuLayout.setVisibility(View.GONE);
				return false;
			}
			
		});
		
		//绑定发起会话方法到发送按钮中
		ImageButton btnTextSend = (ImageButton)findViewById(R.id.chat_btn_text_send);
		btnTextSend.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isSystem()) return;
				// Whitespace-only input is ignored; nothing is sent.
				if(mInputEditText.getText().toString().trim().length() > 0){
					/**
					 * 
					 * 逻辑说明：
					 * 1、如果本地标记该好友的首条消息免费，则不扣除用户的金额，并清除该标记。
					 * 2、否则判断用户金币是否足够，然后扣除用户的金币。
					 */
					if(role.equals("0")){
						// The first message to each friend is free: the flag defaults to true and
						// is stored as false after the free send.
						boolean isFreeSend = sharedPrefs.getBoolean(friendId + "is_free_send", true);
						if(!isFreeSend){
							// Example: singlePay 5 with stored goldCoin "12": the check passes,
							// the message goes out, and goldCoin is stored as "7". With goldCoin
							// "3" the check fails and nothing is sent.
							if(checkGoldCoin(singlePay)){//如果用户余额足够，或者本人是vip
								sendOrdinaryContent(singlePay);
								int goldCoin = Integer.parseInt(sharedPrefs.getString("goldCoin", "0"));
								goldCoin = goldCoin - singlePay;
								SharedPreferences.Editor editor = sharedPrefs.edit();
								editor.putString("goldCoin", goldCoin + "");
								editor.commit();
							}
						}else{
							SharedPreferences.Editor editor = sharedPrefs.edit();
							editor.putBoolean(friendId + "is_free_send", false);
							editor.commit();
							// Sends with a fee of 0, which sendOrdinaryContent turns into
							// singlePay -1 in the broadcast.
							sendOrdinaryContent(0);
							chatWarnContent.setVisibility(View.GONE);
						}
					}else{
						sendOrdinaryContent(0);
					}
				}
			}
		});
		mVoiceDialog = new VoiceDialog2(this);
		//绑定录音按钮
		mVoiceButton = (Button)findViewById(R.id.chat_btn_voice_send);
		// Press starts recording and release stops it; the callback sends the file only outside
		// the system conversation, and returning false lets the Button still see the events.
		mVoiceButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				findViewById(R.id.emoji_layout).setVisibility(View.GONE);
				switch(event.getAction()){
					case MotionEvent.ACTION_DOWN:
						mVoiceButton.setText("放开 停止");
						mVoiceDialog.startRecord();
						break;
					case MotionEvent.ACTION_UP:
						if(!isSystem()){
							mVoiceDialog.stopRecord(new VoiceCallBack(){
								@Override
								public void onFinish(File file, String fileSize) {
									sendRecord(file,fileSize,false);
								}
							});
						}
						mVoiceButton.setText("按住 说话");
						break;
					default:break;
				}
				return false;
			}
		});
		
		//绑定Adapter
		mChatListView = (ListView) findViewById(R.id.chat_list);
		mChatAdapter = new ChatAdapter2(this,id,icon,name,friendId,friendIcon,mChatDao,serverDao,singlePay,friendName,friendSex);
		mChatListView.setAdapter(mChatAdapter);
		mChatListView.setOnItemClickListener(new  OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,	int position, long rowId) {
				// A HeaderViewListAdapter wrapper (the pull-to-refresh header) shifts positions by
				// one, so tapped position 3 maps to adapter item 2.
				int realPosition;
				if (adapterView.getAdapter() instanceof HeaderViewListAdapter) {
				    realPosition = position - 1;
				} else {
				    realPosition = position ;
				}
				mChatItem = (ChatItem)mChatAdapter.getItem(realPosition);
				    
				// Message types used in this class: 0 text, 1 voice, 2 image.
				if(mChatItem.getmType() == 1){//语音消息
					sendPlayMedia();
				}
			}
		});
		
	}
	
	/**
	 * Writes a voice row (type 1, state 4) right away so it shows in the list, then uploads on a
	 * new thread. On success the row becomes state 2 holding the returned file reference and
	 * SENDING broadcasts it; on failure it becomes state 5 and LOADING only refreshes.
	 */
	private void sendRecord(final File file,final String fileSize,final boolean isRetry){
		if(checkGoldCoin(singlePay)){
			final String time = TimeTool.getCurrentShortTime();
			final String chatId = TimeTool.getOnlyKeyStr();
			ChatItem obj = new ChatItem();
			obj.setId(chatId);
			obj.setAddTime(time);
			obj.setFromId(id);
			obj.setToId(friendId);
			obj.setmContent("");
			obj.setmState(4);
			obj.setmType(1);
			obj.setSenderId(id);
			obj.setFriendName(friendName);
			obj.setSinglePay(singlePay);
			// fileSize must be a decimal integer string, or valueOf throws before anything is
			// saved.
			obj.setFile_size(Integer.valueOf(fileSize));
			mChatDao.sending(obj);
			loading(0);
			new Thread(){
				public void run(){
					try{
						Message msg = new Message();
						String result = "";
						// A missing file leaves result empty, which takes the failure branch.
						if(file.exists()){
							result = MessageTools2.sendFiles(file, id, friendId, "mp3", "mp3");
						}
						if(!"".equals(result)){
							Bundle bundle = new Bundle();
							bundle.putString("chat_id", chatId);
							bundle.putString("to_id", friendId);
							bundle.putString("time", time);
							bundle.putInt("file_size", Integer.valueOf(fileSize));
							bundle.putString("content", result);
							bundle.putString("sender_id", id);
							bundle.putString("from_id", id);
							bundle.putInt("mime_ype", 1);
							msg.obj = bundle;
							msg.what = SENDING;
							//更新数据库
							mChatDao.confirm(chatId, 2, result);
						}else{
							msg.what = LOADING;
							mChatDao.confirm(chatId,5);
						}
						
						loading(0);
						
						//发送消息
						mHandler.sendMessage(msg);
					}catch(Exception e){
						Utils.closeDialog();
						MyLog.e(TAG, e.getMessage(), e);
					}
				}
			}.start();
		}
	}
	
	/**
	 * 发送语音播放消息
	 */
	private void sendPlayMedia(){
		// Downloads the content of mChatItem into the cache as temp.mp3 and then sends PLAYING;
		// when the download returns false, nothing plays. mChatItem must be set before this runs.
		executorService.execute(new Runnable(){
			@Override
			public void run() {
				try {
					if(FileTool.download(mChatItem.getmContent(), Constants.CAHCE_FILE, "temp.mp3")){
						Message msg = new Message();
						msg.obj = mChatItem;
						msg.what = PLAYING;
						mHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					Utils.closeDialog();
					MyLog.e(TAG, e.getMessage(), e);
				}
			}
		});
	}
	
	/**
	 * Shows the fee banner for role "0"; it runs after any server fee lookup, so the banner shows
	 * the fetched value.
	 */
	private void initData(){
		if(role.equals("0")){
			chatWarnContent.setText("发送每条消息" + this.singlePay + "个金币，第一条免费！");
			chatWarnLayout.setVisibility(View.VISIBLE);
		}
	}
	
	
	/**
	 * 发送普通文字信息
	 * @param singlePay
	 */
	private void sendOrdinaryContent(int singlePay){
		//管理员会话不支持发送
		if(isSystem()) return;
		// The caller passes the fee it has already settled on, 0 for a free send; this check is
		// repeated before the row is written.
		if(checkGoldCoin(singlePay)){
			// The text is sent untrimmed, even though the send button checks the trimmed length.
			final String content = mInputEditText.getText().toString();
			final String time = TimeTool.getCurrentShortTime();
			final String chatId = TimeTool.getOnlyKeyStr();
			ChatItem obj = new ChatItem();
			obj.setId(chatId);
			obj.setAddTime(time);
			obj.setFromId(id);
			obj.setToId(friendId);
			obj.setmContent(content);
			obj.setmType(0);
			obj.setFile_size(0);
			// Text rows start in state 2, while voice and image rows start in state 4 until their
			// upload finishes.
			obj.setmState(2);
			obj.setSenderId(id);
			obj.setFriendName(friendName);
			obj.setSinglePay(singlePay);
			mChatDao.sending(obj);
			loading(0);
			Intent sendIntent = new Intent("com.android.obar.sendMessage");
			sendIntent.putExtra("chat_id", chatId);
			sendIntent.putExtra("to_id", friendId);
			sendIntent.putExtra("time", time);
			sendIntent.putExtra("file_size", "");
			sendIntent.putExtra("sender_id", id);
			sendIntent.putExtra("content", content);
			sendIntent.putExtra("mime_ype", 0);
			sendIntent.putExtra("from_id", id);
			sendIntent.putExtra("chat_state", 2);
			
			//如果收费为0，说明此记录可能是第一次发
			if(singlePay == 0){
				// -1 marks the free first message in the broadcast.
				sendIntent.putExtra("singlePay", -1);
			}else{
				sendIntent.putExtra("singlePay", obj.getSinglePay());
			}
			sendOrderedBroadcast(sendIntent, null);
			
			//清空输入框
			mInputEditText.setText("");
			chatWarnLayout.setVisibility(View.GONE);
		}
		
	}
	
	//表情选择
	private void showFaceDialog(){
		// Appends the chosen emoticon HTML to the input and moves the cursor to the end, so
		// further typing follows it.
		mFaceDialog.createDialog(new OnFaceItemClick(){
			@Override
			public void onClick(String htmlImg,DialogInterface dialog){
				mInputEditText.append(htmlImg);
				//光标移到末尾
				int index = mInputEditText.getText().length();
				mInputEditText.setSelection(index);
				dialog.dismiss();
			}

		});
	}
	
	private String getTime(){
		// Formats like "03-07 14:05": month-day and 24-hour time.
		SimpleDateFormat sDateFormat = new SimpleDateFormat("MM-dd HH:mm",Locale.CHINA);
		return sDateFormat.format(new Date());
	}
	
	private void initPopupWindow(){
		View view = mLayoutInflater.inflate(R.layout.chat_popupwindow, null);
		mPopupWindow = new PopupWindow(view,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,false);
		mPopupWindow.setAnimationStyle(R.style.RightPopupwindowAnimation);
		//注意 如果使用popupWindow设置焦点监听，那么一定要先给popupWindow设置背景是，否则没有任何反应。
        //当你使用构造函数弹出popupWindow的时候就会自动获取 焦点。
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setFocusable(true);
		// Any touch inside the popup content dismisses it; returning false lets the buttons inside
		// still get their clicks.
		view.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(mPopupWindow != null &&	mPopupWindow.isShowing()){
					mPopupWindow.dismiss();
					mPopupWindow.equals(null);
				}
				return false;
			}
			
		});
        
        //清空聊天
        view.findViewById(R.id.chat_btn_menu_clear).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Deletes every stored row between the current user and this friend, then reloads
				// the now-empty list.
				mChatDao.clear(id, friendId);
				loading(200);
				mPopupWindow.dismiss();
			}
		});

        
        //投诉
        view.findViewById(R.id.chat_btn_menu_black).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				complaintCustomDialog = new ComplaintCustomDialog(mContext);
				Builder builder = new Builder(mContext);
				builder.setTitle("请输入投诉内容");
				builder.setPositiveButton("确定",new DialogInterface.OnClickListener(){
					@Override
					public void onClick(final DialogInterface dialog, int which) {
						
						// complaintCustomDialog is reassigned to the builder's dialog below before
						// it is shown, so this lookup reads the input of the visible dialog.
						EditText contentEditText = ((EditText)complaintCustomDialog.findViewById(R.id.etContent));
						final String complaintContent = contentEditText.getText().toString();
						
						executorService.execute(new Runnable(){
							@Override
							public void run() {
								// Blocks the friend and files the complaint off the main thread;
								// only the setFriend result, 0 meaning success, picks the message
								// that is sent back.
								int result = serverDao.setFriend(id, friendId, 0, 1);
								serverDao.addComplaint(friendId, complaintContent, "");
								if(result == 0){//向服务器提交拉黑举报
									mHandler.sendEmptyMessage(BLACK_SUCCESS);
				    			}else{
				    				mHandler.sendEmptyMessage(BLACK_ERROR);
				    			}
							}
							
						});
						dialog.dismiss();
					}
				});
				builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		                dialog.dismiss();
		            }
		        	});
				complaintCustomDialog = builder.create();
				complaintCustomDialog.show();
				mPopupWindow.dismiss();
			}
		});
        
        //绑定显示事件
        findViewById(R.id.chat_btn_menu).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isSystem()) return;
				if (mPopupWindow.isShowing()){
					mPopupWindow.dismiss();
				}else{
					// Opens the menu 10 px below the menu button.
					mPopupWindow.showAsDropDown(v,0,10);
				} 
			}
		});
        
        
	}
	
	/** 打开新消息提示 */
	@Override
	public void onResume() {
		super.onResume();
		
		// These actions match the branches in mBroadcastReceiver; loading refreshes the list,
		// which may have changed while the screen was in the background.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.android.obar.receiveMessage");
		filter.addAction("com.android.obar.confirmMessage");
		filter.addAction("com.android.obar.netBreaked");
		filter.addAction("com.android.obar.netConnected");
		registerReceiver(mBroadcastReceiver, filter);
		loading(500);
		
		mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
		/**百度统计*/
		StatService.onResume(this);
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		//百度统计
		mSensorManager.unregisterListener(this);
		StatService.onPause(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		unregisterReceiver(mBroadcastReceiver);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful picks or captures are handled; a cancelled request does nothing.
		super.onActivityResult(requestCode, resultCode, data);
		MyLog.d(TAG, "onActivityResult...");
		if(RESULT_OK == resultCode){
			//裁剪位图配置
			try{
				if(checkGoldCoin(singlePay)){
					// Scales the picked or captured image into the cache directory and returns its
					// file name, which is used to build the File being uploaded.
					String fileName = ImageTool.getZoomBitmap(this, requestCode, data);
					final File file = new File(Constants.CAHCE_FILE + fileName);
					final String time = TimeTool.getCurrentShortTime();
					final String chatId = TimeTool.getOnlyKeyStr();
					ChatItem obj = new ChatItem();
					obj.setId(chatId);
					obj.setAddTime(time);
					obj.setFromId(id);
					obj.setToId(friendId);
					obj.setmContent("");
					obj.setmState(4);
					obj.setmType(2);
					obj.setSenderId(id);
					obj.setFile_size(0);
					obj.setFriendName(friendName);
					obj.setSinglePay(singlePay);
					mChatDao.sending(obj);
					loading(0);
					
					// Same flow as sendRecord, but with type 2 and no file size, and the Bundle
					// also carries singlePay.
					executorService.execute(new Runnable() {
						@Override
						public void run() {
							try{
								Message msg = new Message();
								String result = MessageTools2.sendFiles(file, id, friendId, "image", "jpg");
								if(!"".equals(result)){
									Bundle bundle = new Bundle();
									bundle.putString("chat_id", chatId);
									bundle.putString("to_id", friendId);
									bundle.putString("time", time);
									bundle.putInt("file_size", 0);
									bundle.putString("content", result);
									bundle.putString("sender_id", id);
									bundle.putString("from_id", id);
									bundle.putInt("mime_ype", 2);
									bundle.putInt("singlePay", singlePay);
									msg.obj = bundle;
									msg.what = SENDING;
									//更新数据库
									mChatDao.confirm(chatId, 2, result);
								}else{
									msg.what = LOADING;
									mChatDao.confirm(chatId,5);
								}
								
								//发送消息
								mHandler.sendMessage(msg);
							}catch(Exception e){
								MyLog.e(TAG, e.getMessage(), e);
							}
						}
					});
				}
			}catch(Exception e){
				MyLog.e(TAG, e.getMessage(), e);
			}
		}
	}
	/**
	 * Sends a GET request and reads the body in 1024-byte chunks; a status other than 200, or any
	 * exception, returns null, and a body without a result field returns "".
	 */
	private String sendZhuiQiu(String toId,String fromId) {
		try {
			String url = "http://api.chat.example/chatAPI/toBeFriend?userId="+fromId+"&friendId="+toId;
			HttpGet httpGet = new HttpGet(url);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(httpGet);
			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStream input = httpResponse.getEntity().getContent();
				byte[] b = new byte[1024];
				int len;
				StringBuffer sb = new StringBuffer();
				while((len = input.read(b)) != -1) {
					sb.append(new String(b, 0, len));
				}
				String s = sb.toString();
				
				JSONObject json = new JSONObject(s);
		    	if(!json.isNull("result")) {
		    		return s;
		    	}
		    	return "";
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		return null;
		
	}
	
	/**
	 * Reads the newest 20 rows on the executor and then sends LOADING so the adapter updates on
	 * the main thread.
	 */
	private void loading(int time){
		mHandler.post(new Runnable(){
			@Override
			public void run() {
			}
		});
		executorService.execute(new Runnable(){
			@Override
			public void run() {
				try {
					int min = 0;
					int max = mChatDao.count(id, friendId);
					//只加载最近20条
					if(max - 20 >0){
						min = max - 20;
					}
					// 两次刷新可能同时进行, 列表只在锁内更换和显示
					synchronized (mChatItemList) {
						mChatItemList.clear();
						List<ChatItem> chatItemList = mChatDao.read(id, friendId, min, max);
						mChatItemList.addAll(chatItemList);
					}
					mHandler.sendEmptyMessage(LOADING);
				} catch (Exception e) {
					Utils.closeDialog();
					MyLog.e(TAG, e.getMessage(), e);
				}
			}
		});
	}
	
	/**
	 * Checks only and never deducts; role "1" always passes. Example: stored goldCoin "3" with
	 * payCoin 5 shows the top-up toast and returns false, while payCoin 0 with goldCoin "0"
	 * returns true.
	 */
	private boolean checkGoldCoin(int payCoin){
		if(!role.equals("1")){
			int goldCoin = Integer.parseInt(sharedPrefs.getString("goldCoin", "0"));
			if(goldCoin < 0 || goldCoin < payCoin){
				toast("金币不足，请到您的账户充值", Toast.LENGTH_LONG);
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}
	
	
	//点击屏幕记录坐标

	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		//记录屏幕坐标
		touchX = (int)event.getX();
		// X is relative to the view and Y is the raw screen coordinate; if either is zero or
		// negative, both are reset to 0.
		touchY = (int)event.getRawY();
		if(touchX <= 0 || touchY <= 0){
			touchX = 0 ;
			touchY = 0 ;
		}
		return super.onTouchEvent(event);
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing the popup before the window goes away keeps Android from reporting a leaked
		// window.
		if(mPopupWindow != null && mPopupWindow.isShowing()){
			mPopupWindow.dismiss();
			mPopupWindow = null;
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Sensor changes are ignored unless a voice message is playing.
		if(mIsPlaying){
			float distance = event.values[0];
			 // A distance of 0.0 means the phone is held near the ear: audio goes to the earpiece
			 // in call mode, and any other reading restores the speaker.
			 if(distance == 0.0){//贴近听筒
				 mAudioManager.setMode(AudioManager.MODE_IN_CALL); 
				 mAudioManager.setSpeakerphoneOn(false);  
				 // The handler then replays mChatItem through sendPlayMedia, so playback restarts
				 // from the beginning on the new output.
				 mHandler.sendEmptyMessage(RECEIVER_MODE);
				 mHandler.sendEmptyMessageDelayed(GONE_MODE, 1000);
			 }else{//离开听筒
				mAudioManager.setMode(AudioManager.MODE_NORMAL); 
				mAudioManager.setSpeakerphoneOn(true);  
				mHandler.sendEmptyMessage(SPEAKER_MODE);
				 mHandler.sendEmptyMessageDelayed(GONE_MODE, 1000);
			 }
		}
	}
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	private boolean sendGift(String toId,int playValue,String giftId) {		
		// Makes a server call through serverDao, so it is only called from the executor.
		return serverDao.sendGift(toId, playValue, giftId);
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
	
	}


	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// LOADING later calls onHeaderRefreshComplete to end the pull gesture.
		loading(0);//加载
	}
	private File getImage(Bitmap bitmap) {
		// The first time the cache directory is created, an empty .nomedia file is added so media
		// scanners skip the saved images.
		File f = new File(Constants.CAHCE_IMAGE);
		if(!f.exists()) {
			f.mkdirs();
			try {
				new File(Constants.CAHCE_IMAGE + "/.nomedia").createNewFile();
			} catch (Exception e) {}
		}
		try {
			SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMddhhmmss");
			String date = sDateFormat.format(Long.valueOf(System.currentTimeMillis()));
			ByteArrayOutputStream byteops = new ByteArrayOutputStream();
			// Compresses to JPEG at quality 80; the file name joins the timestamp with the user id
			// and friendId, so different chats do not overwrite each other.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteops);
			byte[] array=byteops.toByteArray();
			FileOutputStream ops=new FileOutputStream(new File(f.getPath() + "/" + date +id+friendId+".jpg"));
			ops.write(array);
			ops.flush();
			ops.close();
			byteops.close();
			File savedFile = new File(f.getPath() + "/" + date +id+friendId+".jpg");
			if(savedFile != null) return savedFile;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only when writing fails; the map callback then gets null instead of a file.
		return null;
	}
	
}
