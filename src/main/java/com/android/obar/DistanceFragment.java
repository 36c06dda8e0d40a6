/*
 * Builds a scrolling list of nearby users one page at a time. onViewCreated sets page to 1 and
 * isSearch to true, finds the views, reads id, name, role and pay from sharedPrefs, and starts the
 * first fetch. initThread asks serverDao.getNearListByLocation for the opposite role and the
 * current page on executorService, then posts STATE_SUCCESS or STATE_FAILED two seconds later.
 * mHandler flips isSearch and either appends the page to rootView through parpView or shows an
 * error dialog. onTouch starts the next fetch when no fetch is running, rows are shown, and the
 * refresh label has scrolled near the bottom of the screen.
 */
package com.android.obar;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.obar.bean.NearItem;
import com.android.obar.tool.ABSTools;
import com.android.obar.util.BitmapTools;
import com.android.obar.view.ToastDialog;

import java.util.ArrayList;
import java.util.List;

public class DistanceFragment extends BaseFragment implements View.OnTouchListener{
	
	/**
	 * Message codes sent from the worker to mHandler.
	 */
	private static final int STATE_SUCCESS = 100;//数据获取成功
	
	private static final int STATE_FAILED  = 101;//获取数据失败
	
	/**
	 * True while a fetch is outstanding; onTouch checks it so a second fetch is not started.
	 */
	private boolean isSearch = false;
	
	/**
	 * Parsed from the stored "singlePay" string; a non-numeric value makes Integer.parseInt throw
	 * in initDate.
	 */
	private int singlePlay = 0;
	
	/**
	 * Next page to request. onViewCreated starts it at 1 and each non-empty result increments it;
	 * an empty or failed result leaves it unchanged, so the same page is asked for again.
	 */
	private int page = 0;
	
	private String userId,userName,userRole;
	
	private LayoutInflater inflater ;
	
	private TextView hots_username,
	hots_user_sign,
	hots_signature,
	hots_sex,
	  fragment_refresh; 
	
	private ImageView hots_icon;
	
	private List<NearItem> pageItems = null,allItems = null;
	
	private BitmapTools tools = null;
	
	private LinearLayout rootView;
	
	private ToastDialog dialog;	
	 
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// The field is set only when the host is a MeetingActivity; otherwise it stays null, which
		// initDate treats like missing user data. The returned view is always inflated with the
		// parameter, not the field.
		if(mContext instanceof MeetingActivity) {
			this.inflater = LayoutInflater.from(mContext);
		}
		return inflater.inflate(R.layout.fragment_hots, container, false);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
	}

    private void initView(View parent){
    	this.dialog = ToastDialog.newInstance(mContext);
    	// The touch listener and both views are set up only when the layout root is a ScrollView,
    	// because onTouch and the paging check depend on it.
    	if(parent instanceof ScrollView) {
    		parent.setOnTouchListener(this);
    		fragment_refresh = (TextView)parent.findViewById(R.id.fragment_refresh);
    		rootView = (LinearLayout)parent.findViewById(R.id.hots_rootView);
    	}
    }
    
    private void initDate() {
       userId = sharedPrefs.getString("id", "");
       userName = sharedPrefs.getString("name", "");
       userRole = sharedPrefs.getString("role", "");
    singlePlay = Integer.parseInt(sharedPrefs.getString("singlePay", "0"));
       // The warning appears only when a password is stored, meaning a logged-in user whose id,
       // role or inflater is missing.
       if((userId.equals(""))||(userRole.equals("")) || inflater == null){
       if(sharedPrefs.getString("password", "").length()>0){    	   
    	   dialog.createDialog("重要提示", "用户资料获取失败,请尝试结束程序重新获取");
       }     
       } 
       pageItems = new ArrayList<>();
       allItems = new ArrayList<>();
       tools = BitmapTools.getInstance(mContext);
    }
    
    private void initThread() {
		// isSearch is true while a fetch runs and is flipped once its answer has been handled on
		// the main thread, so it must be set to true before each call here.
		synchronized (executorService) {
			executorService.execute(new Runnable() {				
				@Override
				public void run() {
					if(pageItems == null) {
						pageItems = new ArrayList<NearItem>();
					}else {
						pageItems.clear();
					}
					// Requests the other role: role "0" asks for "1", and any other role asks for
					// "0". The page goes as a string, e.g. "2" for the second page.
					pageItems = serverDao.getNearListByLocation(userRole.equals("0")?"1":"0",String.valueOf(page));					
					if(pageItems == null || pageItems.size() == 0) {
						// Both outcomes are delivered two seconds late, which keeps isSearch true
						// for that time and blocks further fetches from onTouch.
						mHandler.sendEmptyMessageDelayed(STATE_FAILED, 2*1000);
					}else {
						page ++;
						// allItems keeps every page, while pageItems holds only the latest one,
						// which parpView appends.
						allItems.addAll(pageItems);
						mHandler.sendEmptyMessageDelayed(STATE_SUCCESS, 2*1000);
					}
				}
			});
		}
	}  
    
	@SuppressLint("NewApi") @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		this.page = 1;
		this.isSearch = true;
		initView(view);
		initDate();
		initThread();
	}
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every handled message, success or failure, reopens paging. After a failure, the next
			// qualifying touch asks for the same page again.
			isSearch = !isSearch;
			switch (msg.what) {
			case STATE_SUCCESS:				
				parpView();
				break;
			case STATE_FAILED:
				dialog.createDialog("重要提示", "获取人气信息失败,请稍后重试....");
				break;
			default:
				break;
			}
		};
	};

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(v instanceof ScrollView) {
			int[] location = new int[2];
			fragment_refresh.getLocationOnScreen(location);
			// Fetches only if none is running, at least one row is shown, and the refresh label's
			// top edge is above mScreenSize[1]+50. For example, with mScreenSize[1] = 1920, a
			// label at y=1950 qualifies and one at 1970 does not.
			if(!isSearch && rootView.getChildCount() > 0 && location[1] < mScreenSize[1]+50) {
				isSearch = true;
				initThread();
			}
		}
		// Returning false leaves the event to the ScrollView, so scrolling still works.
		return false;
	}
	
	@SuppressLint("NewApi") private void parpView() {
		if(pageItems == null || pageItems.size() <=0){			
			return ;
		}	
		for (int i = 0; i < pageItems.size(); i++) {
			View v = inflater.inflate(R.layout.fragment_hots_item, null);
			if(v instanceof LinearLayout) {
				final NearItem item = pageItems.get(i);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); // 定义图片的布局参数
				hots_icon = (ImageView)v.findViewById(R.id.hots_icon);
				// Each picture spans mScreenSize[0] with height 9/8 of it: 1080 gives 1080*9/8 =
				// 1215, rounded down by integer division. The same size goes to countImageViewSize
				// before loading.
				layoutParams.width = mScreenSize[0];
				layoutParams.height = mScreenSize[0]*9 / 8;
				layoutParams.setMargins(0, 0, 0, 0);				
				hots_icon.setLayoutParams(layoutParams);
				tools.countImageViewSize(layoutParams.width,layoutParams.height);
				// The black background and loading drawable stay until showBitmap returns a bitmap
				// or its callback supplies one.
				hots_icon.setBackgroundColor(mContext.getResources().getColor(R.color.Black));
				hots_icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_loading));
				// Icons are requested by the user's id plus ".jpg" under the "ICON" type.
				Bitmap bitmap = tools.showBitmap(item.getId()+".jpg", hots_icon,"ICON",new BitmapTools.ImageCallBack() {					
					@Override
					public void doback(ImageView imageView, Bitmap bitmap) {
						if(bitmap!=null)
						imageView.setImageBitmap(bitmap);
					}
				});
				if(bitmap!=null)
				hots_icon.setImageBitmap(bitmap);	
				// item is final per iteration, so each click opens MemberActivity2 with that row's
				// own details; null id, name and sex are sent as empty strings.
				hots_icon.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent();
		            	intent.setClass(mContext, MemberActivity2.class);
		            	intent.putExtra("id", item.getId()==null?"":item.getId());
		    			intent.putExtra("name", item.getName()==null?"":item.getName());
		    			intent.putExtra("sex", item.getSex()==null?"":item.getSex());
		    			intent.putExtra("role", String.valueOf(item.getRole())==null?"":String.valueOf(item.getRole()));
		    			intent.putExtra("singlePay", String.valueOf(item.getSinglePay()).equals("")?"":String.valueOf(item.getSinglePay()));
		    			startActivity(intent);
					}
				});
				hots_username = (TextView)v.findViewById(R.id.hots_username);
				hots_user_sign = (TextView)v.findViewById(R.id.hots_user_sign);	
				hots_sex = (TextView)v.findViewById(R.id.hots_sex);
				hots_signature = (TextView)v.findViewById(R.id.hots_signature);
				hots_username.setText(item.getName());
				hots_user_sign.setText("(距离:"+item.getDistance()+")");
				String sex = item.getSex();
				Drawable drawable = null;
					if("0".equals(sex)){
						drawable= mContext.getResources().getDrawable(R.drawable.activity_index_image_man);
					}else if("1".equals(sex)){
						drawable = mContext.getResources().getDrawable(R.drawable.activity_index_image_woman);
					 }
				    if(drawable != null){
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					hots_sex.setCompoundDrawables(drawable, null, null, null);
				}
				// Shows age, "岁", a bar, then the constellation, both computed by ABSTools from
				// the birthday.
				hots_sex.setText(ABSTools.loadAge(item.getBirthday())+"岁"+"|"+ABSTools.loadConstellation(item.getBirthday()));
				hots_signature.setText(item.getSignature());
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				int padding_medium = (int) mContext.getResources().getDimension(R.dimen.padding_medium);
				// An empty spacer of height padding_medium follows each row, so rootView gains two
				// children per item.
				View spacer = new View(mContext);
				spacer.setBackground(null);
				lp.width = mScreenSize[0];
				lp.height = padding_medium;
				spacer.setLayoutParams(lp);
				rootView.addView(v);
				rootView.addView(spacer);
			}
			
		 }		
	}

}
