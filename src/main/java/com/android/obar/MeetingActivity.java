/*
 * Hosts a screen whose body shows one of seven fragments, chosen from a sliding left-hand menu.
 * onCreate builds the title bar, reads the user's profile from shared preferences, creates every
 * fragment, then builds the menu. onResume refills the menu, registers the receiver and broadcasts
 * its own action, so the receiver refreshes or dismisses the near dialog. onClick is the single
 * listener for the menu button and every menu item. It sends users with no stored password to
 * login; otherwise it switches the title bar, closes the menu and swaps the body fragment. The
 * fragment and dialog instances are kept in fields and reused across clicks.
 */
package com.android.obar;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.obar.cons.Constants;
import com.android.obar.slidingmenu.SlidingMenu;
import com.android.obar.util.BitmapLoader;
import com.android.obar.view.NearDialog;
import com.android.obar.view.ToastDialog;
import com.umeng.analytics.MobclickAgent;

/**
 * @description Meeting的主界面Activity
 */
public class MeetingActivity extends MainTabBaseActivity implements View.OnClickListener{

	/**
	 * Every add and replace targets this container id, and findFragmentById on it detects a
	 * fragment already restored there.
	 */
	private int fragParent = R.id.activity_meeting_body;
	private RelativeLayout _meeting_body;
	private ImageButton meeting_menu;
	private ImageButton meeting_edit;
	private TextView meeting_name;
	private TextView meeting_userinfo;
	private LinearLayout title_ouyu;
	private TextView title_other;
	private FragmentManager fragManager;
	private FragmentTransaction fragTransaction;
	private OuyuFragment ouyuFragment;
	private HotsFragment hotsFragment;
	private LockOnFragment lockOnFragment;
	private RecommendFragment recommendFragment;
	private DistanceFragment distanceFragment;
	private FoundFragment foundFragment;
	private StyleFragment styleFragment;
	private SlidingMenu slidingMenu = null;
	private NearDialog nearDialog;
	private ToastDialog dialog;
	
	private String userId;
	private String userName;
	private String userRole;
	private String userRegion;
	private int singlePlay = 0;
	
	/**
	 * The same field is added to the filter and sent by onResume, so the broadcast always reaches
	 * this activity's own receiver.
	 */
	private String ACTION_RESUMED = "com.android.obar.meetingActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		MainApplication.addActivity(this);
		super.setContentView(R.layout.activity_meeting);
		initView();
		initDate();
		initSlidingMenu();
		
	}
	
	private void initView(){
		_meeting_body = (RelativeLayout) this.findViewById(R.id.activity_meeting_body);
		meeting_menu = (ImageButton) this.findViewById(R.id.activity_meeting_menu);
		meeting_edit = (ImageButton) this.findViewById(R.id.activity_meeting_edit);
		meeting_name = (TextView) this.findViewById(R.id.activity_meeting_username);
		meeting_userinfo = (TextView) this.findViewById(R.id.activity_meeting_userinfo);
		title_ouyu = (LinearLayout) this.findViewById(R.id.activity_meeting_title_ouyu);
		title_other = (TextView) this.findViewById(R.id.activity_meeting_title_other);
		
		// getDimension gives pixels, truncated to int. The MATCH_PARENT height given to the
		// constructor is overwritten, and width is set equal to height, so the button is a square
		// of PreferenceItemHeight with equal margins on all four sides.
		int padding = (int) getResources().getDimension(R.dimen.padding_medium);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		params.height = (int) getResources().getDimension(
				R.dimen.PreferenceItemHeight);
		params.width = params.height;
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.setMargins(padding, padding, padding, padding);
		// The menu button is centred vertically; the edit button below is pinned to the right edge
		// with the same square size.
		meeting_menu.setLayoutParams(params);

		RelativeLayout.LayoutParams paramsOut = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		paramsOut.height = (int) getResources().getDimension(
				R.dimen.PreferenceItemHeight);
		paramsOut.width = paramsOut.height;
		paramsOut.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		paramsOut.setMargins(padding, padding, padding, padding);
		meeting_edit.setLayoutParams(paramsOut);

		// The menu button's id matches none of the cases in onClick. A click on it therefore takes
		// the else branch, showing the ouyu title and edit button, and toggles the menu open with
		// no fragment change.
		meeting_menu.setOnClickListener(this);
	}
	
	private void initDate(){
		
		dialog = ToastDialog.newInstance(this);
		nearDialog = NearDialog.newInstance(this);
		
		// Each missing key reads as an empty string. singlePay defaults to "0", giving 0; a stored
		// non-numeric value makes parseInt throw a NumberFormatException during onCreate.
		userId = sharedPrefs.getString("id", "");
		userName = sharedPrefs.getString("name", "");
		userRole = sharedPrefs.getString("role", "");
		userRegion = sharedPrefs.getString("region", "");
		singlePlay = Integer.parseInt(sharedPrefs.getString("singlePay", "0"));
		
		// The warning appears only when the id or role is empty while isAuthenticated is true; a
		// logged-out user with empty prefs gets no dialog.
		if(userId.equals("") || userRole.equals("")){
			if(this.isAuthenticated()){
				dialog.createDialog("重要提示", "用户资料获取失败,请尝试结束程序重新获取");
			}
		}
		
		// These instances are the ones onClick later swaps into fragParent, so each fragment keeps
		// its object for the activity's lifetime.
		ouyuFragment = new OuyuFragment();
		hotsFragment = new HotsFragment();
		recommendFragment = new RecommendFragment();
		lockOnFragment = new LockOnFragment();
		distanceFragment = new DistanceFragment();
		foundFragment = new FoundFragment();
		styleFragment = new StyleFragment();
		
		fragManager = getFragmentManager();
		fragTransaction = fragManager.beginTransaction();
		// Only the ouyu fragment is placed at start; the others enter only through onClick. After
		// a rotation the restored fragment already fills the body.
		if (fragManager.findFragmentById(fragParent) == null) {
			fragTransaction.add(fragParent, ouyuFragment).commit();
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The menu's items are inflated afresh on every resume, so its header and visible items
		// follow the current login state and prefs.
		initSlidingMenu();
		
		// The receiver hears screen on, screen off and the activity's own resume action; it is
		// unregistered in onDestroy.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(ACTION_RESUMED);
		registerReceiver(receiver, filter);
		
		// The receiver was registered just above, so it gets this broadcast and re-creates or
		// dismisses the near dialog on every resume.
		sendBroadcast(new Intent(ACTION_RESUMED));
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}
	
	@Override
	@SuppressLint("NewApi")
	public void onClick(View v) {
		
		
		// An empty or missing password opens LoginActivity and returns before the title bar, menu
		// or body change.
		if(sharedPrefs.getString("password", "").length() <= 0){
			this.startActivity(new Intent(this,LoginActivity.class));
			return;
		}
		
		// These six items show the plain text title and hide the edit button. Ouyu, the head icon
		// and the menu button show the ouyu title and the edit button instead.
		if(v.getId() == R.id.near_menu_recommend || v.getId() == R.id.near_menu_hot || v.getId() == R.id.near_menu_location 
				|| v.getId() == R.id.near_menu_like || v.getId() == R.id.near_menu_find || v.getId() == R.id.near_menu_filter){
			title_ouyu.setVisibility(View.GONE);
			meeting_edit.setVisibility(View.GONE);
			title_other.setVisibility(View.VISIBLE);
		}else{
			title_ouyu.setVisibility(View.VISIBLE);
			meeting_edit.setVisibility(View.VISIBLE);
			title_other.setVisibility(View.GONE);
		}
		
		// Toggling closes the menu after an item is picked; for the menu button itself it opens
		// the menu.
		slidingMenu.toggle();
		
	
		// A committed FragmentTransaction cannot be committed again, so each click begins a new
		// one.
		fragTransaction = fragManager.beginTransaction();
			
			switch (v.getId()) {
			case R.id.near_menu_head_icon :
				// The head icon sends an ordered broadcast and changes no fragment; the
				// transaction begun above is left uncommitted.
				Intent intent = new Intent("com.android.obar.MemberActivity");
				sendOrderedBroadcast(intent, null); 	
				break;
			case R.id.near_menu_ouyu:
				title_other.setText("偶遇");
				fragTransaction.replace(fragParent, ouyuFragment).commit();
				break;
			case R.id.near_menu_recommend:
				title_other.setText("推荐");
				fragTransaction.replace(fragParent, recommendFragment).commit();
				break;
			case R.id.near_menu_like:
				title_other.setText("上镜榜");
				fragTransaction.replace(fragParent, lockOnFragment).commit();
				break;
			case R.id.near_menu_hot:
				title_other.setText("人气");
				fragTransaction.replace(fragParent, hotsFragment).commit();
				break;
			case R.id.near_menu_location:
				title_other.setText("ta就在你附近哦~");
				
				// Picking location opens the near dialog for the current user before the distance
				// fragment replaces the body.
				nearDialog.createDialog(userId);
				
				fragTransaction.replace(fragParent, distanceFragment).commit();
				break;
			case R.id.near_menu_filter:
				title_other.setText("选择属于你的Style");
				fragTransaction.replace(fragParent, styleFragment).commit();
				break;
			case R.id.near_menu_find:
				title_other.setText("查找");
				fragTransaction.replace(fragParent, foundFragment).commit();
				break;
				default :
					break;
			}

	}
	
	private void initSlidingMenu() {
		// One menu is attached to the activity; each later call only refills it.
		if (slidingMenu == null) {
			slidingMenu = new SlidingMenu(this);
		}
		// setMenu inflates the menu layout again on each call, so the click listeners and
		// visibility below must be applied again after it.
		slidingMenu.setMode(SlidingMenu.LEFT);// 设置左右滑菜单
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);// 设置要使菜单滑动，触屏的模式
		slidingMenu.setMenu(R.layout.activity_near_menu);
		slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);// 设置SlidingMenu菜单的宽度
		// After the first call the menu already has a parent, so later resumes refill it without
		// attaching it a second time.
		if (slidingMenu.getParent() == null) {
			slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);// 使SlidingMenu附加在Activity上
		}
		slidingMenu.findViewById(R.id.near_menu_recommend).setOnClickListener(this);
		slidingMenu.findViewById(R.id.near_menu_hot).setOnClickListener(this);
		slidingMenu.findViewById(R.id.near_menu_location).setOnClickListener(this);
		slidingMenu.findViewById(R.id.near_menu_like).setOnClickListener(this);
		slidingMenu.findViewById(R.id.near_menu_find).setOnClickListener(this);
		slidingMenu.findViewById(R.id.near_menu_filter).setOnClickListener(this);
		slidingMenu.findViewById(R.id.near_menu_ouyu).setOnClickListener(this);
		slidingMenu.findViewById(R.id.near_menu_head_icon).setOnClickListener(this);
		
		// When not logged in, the ouyu item and the profile header are hidden and the
		// near_menu_none view is shown in their place.
		if(!isAuthenticated()){
			slidingMenu.findViewById(R.id.near_menu_ouyu).setVisibility(View.GONE);
			slidingMenu.findViewById(R.id.near_menu_head).setVisibility(View.GONE);
			slidingMenu.findViewById(R.id.near_menu_none).setVisibility(View.VISIBLE);
		}else{
			
			// A non-null bitmap returned at once is set directly below; otherwise the callback
			// sets the image when it delivers one.
			BitmapLoader imageLoader = new BitmapLoader();
			Bitmap bitmap = imageLoader.loadBitmap((ImageView) slidingMenu.findViewById(R.id.near_menu_head_icon), "http://api.app-server.example/cache/icon/" + sharedPrefs.getString("id", "") + ".jpg", new BitmapLoader.ImageCallBack() {
				@Override
				public void imageLoad(ImageView imageView, Bitmap bitmap, String imagePath) {
					imageView.setImageBitmap(bitmap);

				}
			}, Constants.CAHCE_ICON, false);
			
			if(bitmap != null){
				((ImageView) slidingMenu.findViewById(R.id.near_menu_head_icon)).setImageBitmap(bitmap);
			}
			
			((TextView) slidingMenu.findViewById(R.id.near_menu_head_name)).setText("昵称：" + sharedPrefs.getString("name", ""));
			((TextView) slidingMenu.findViewById(R.id.near_menu_head_userId)).setText("ID：" + sharedPrefs.getString("id", ""));
			((TextView) slidingMenu.findViewById(R.id.near_menu_head_rank)).setText("等级：已聊天：" + sharedPrefs.getString("chatDays", "0") + " 天");
			
			
		}
		
	}
	
	
	// Re-creates or closes the near dialog when the screen turns on or the activity resumes
	private BroadcastReceiver receiver = new BroadcastReceiver() {  
        @Override  
        public void onReceive(Context context, Intent intent) {  
            // For screen on and for the resume action alike: a dialog that exists, is showing and
            // has a non-null userId is dismissed and built again; one that exists but is hidden is
            // dismissed. Screen off matches neither branch and does nothing.
            String action = intent.getAction();  
            if(Intent.ACTION_SCREEN_ON.equals(action)){
            	if(nearDialog.isExist() && nearDialog.isShowing() && userId != null){
            		nearDialog.dismiss();
            		nearDialog.createDialog(userId);
            	}else if(nearDialog.isExist()){
            		nearDialog.dismiss();
            	}
            } else if(!Intent.ACTION_SCREEN_OFF.equals(action) && ACTION_RESUMED.equalsIgnoreCase(action)){
            	if(nearDialog.isExist() && nearDialog.isShowing() && userId != null){
            		nearDialog.dismiss();
            		nearDialog.createDialog(userId);
            	}else if(nearDialog.isExist()){
            		nearDialog.dismiss();
            	}
            }
        }  
	};  
    
	 /**
	  * Returns true only when the stored coins are positive and strictly greater than payCoin. For
	  * example, 10 coins against a cost of 10 gives false and shows the shortage dialog. A
	  * non-numeric stored value makes parseInt throw.
	  */
	 private boolean checkCoin(int payCoin) {
			String coin = sharedPrefs.getString("goldCoin", "0");
			if (coin != null) {
				int goldCoin = Integer.parseInt(coin);
				if (goldCoin > 0 && goldCoin > payCoin) {
					return true;
				} else {
					dialog.createDialog("金币不足",
							"您拥有的金币不足以完成当前支付");
					return false;
				}
			}
			dialog.createDialog("金币不足",
					"您拥有的金币不足以完成当前支付");
			return false;
		}
}
