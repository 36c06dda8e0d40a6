/*
 * Shows a scrollable, paged list of users that the server returns by like count, with one card per
 * user, and loads another page when the user scrolls to the bottom. onViewCreated sets up the
 * views, reads the stored user profile and starts the first fetch. initThread runs each fetch on
 * the shared executor and posts a result code to mHandler. On success, mHandler calls parpView on
 * the UI thread, which appends a card and a spacer per item to rootView. onTouch, onViewCreated
 * and the handler share isSearch so that one fetch runs at a time, and page holds the next page to
 * request.
 */
package com.android.obar;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.obar.bean.NearItem;
import com.android.obar.util.BitmapTools;
import com.android.obar.util.BitmapWithDownLoadUtils;
import com.android.obar.view.RoundImageView;
import com.android.obar.view.ToastDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment registers itself as the touch listener of its own ScrollView root, so scroll
 * gestures can trigger paging.
 */
public class LockOnFragment extends BaseFragment implements View.OnTouchListener{
	private LayoutInflater inflater = null;
	private ToastDialog dialog;
	
	private TextView  fragment_refresh;
	private LinearLayout rootView;
	
	/**
	 * True while a fetch is pending; onTouch starts a new fetch only when this is false.
	 */
	private boolean isSearch = false;
	/**
	 * These are the codes initThread posts to mHandler. Success means a non-empty page arrived,
	 * and failure covers both null and empty replies.
	 */
	private static final int STATE_SUCCESS = 100;
	private static final int STATE_FAILED = 101 ;
	
	private List<NearItem> pageItems = null;
	
	private List<NearItem> allItems = null;
	
	private String userId;
	private String userName;
	private String userRole;
	private int singlePlay=0;
	/**
	 * Next page number to request. onViewCreated starts it at 1 and only a non-empty reply
	 * advances it, so after an empty or failed reply the same page is asked for again.
	 */
	private int page=0;
	
    /**
     * parpView reassigns these fields for every card, so after a build they point at the last
     * card's views; the click listeners capture item instead.
     */
    private ImageView lockon_icon;
	private TextView lockon_name;
	private TextView lockon_zan;
	private TextView lockon_distance;
	private TextView lockon_interduce;
	private ImageView  lockon_mostLikePic;
	
	
	private BitmapTools tools = null;
	private BitmapWithDownLoadUtils bitmapUtils = new BitmapWithDownLoadUtils();
	
	private ImageLoader mImageLoader;
	private DisplayImageOptions options;
	
	/**
	 * Built with the no-argument constructor, so it handles messages on the looper of the thread
	 * that created the fragment, letting the worker in initThread hand results to UI code.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// This flips the flag that onViewCreated and onTouch set to true, so another
			// page may load after any reply, empty or not, once it has been handled.
			isSearch=!isSearch;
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
		}
	};


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// The field is assigned only when the host context is a MeetingActivity. The layout below
		// is inflated with the parameter, while parpView inflates cards with the field and
		// initDate checks the field for null.
		if (mContext instanceof MeetingActivity) {
			this.inflater = LayoutInflater.from(mContext);
		}
		
		return inflater.inflate(R.layout.fragment_hots, container, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	/**
	 * The listener and the two view references are set only when the inflated root is a
	 * ScrollView; otherwise fragment_refresh and rootView stay null.
	 */
	private void initView(View parent){
		dialog = ToastDialog.newInstance(mContext);
		if (parent instanceof ScrollView) {
			parent.setOnTouchListener(this);
			fragment_refresh = (TextView)parent.findViewById(R.id.fragment_refresh);
			rootView = (LinearLayout)parent.findViewById(R.id.hots_rootView);
		}
	}
	
	private void initDate() {
		//获取当前用户信息
		userId =sharedPrefs.getString("id", "");
		userName = sharedPrefs.getString("name", "");
		userRole = sharedPrefs.getString("role", "");
		// parseInt throws NumberFormatException if the stored value is not a whole number, for
		// example an empty string saved under this key.
		singlePlay = Integer.parseInt(sharedPrefs.getString("singlePay", "0"));
		
		// The warning appears only when a password is stored and the id or role is empty, or the
		// inflater field was never set.
		if ((userId.equals("") || userRole.equals("") || inflater == null) 
				&& sharedPrefs.getString("password", "").length()>0) {
			dialog.createDialog("重要提示", "用户资料获取失败,请尝试结束程序重新获取");
		}
		
		pageItems = new ArrayList<NearItem>();
		allItems = new ArrayList<NearItem>();
		
		tools = BitmapTools.getInstance(mContext);
		
		mImageLoader = bitmapUtils.initImageLoader(mContext, "ouba");
		
		// The head drawable is shown while loading, for an empty URI and on failure. Nothing is
		// cached in memory or on disk, and RGB_565 uses two bytes per pixel.
		options = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.head) 			//设置图片下载期间显示的图片
			        .showImageForEmptyUri(R.drawable.head)		//设置图片Uri为空或是错误的时候显示的图片
			        .showImageOnFail(R.drawable.head)			//设置图片加载或解码过程中发生错误显示的图片					
			        .cacheInMemory(false)						//设置下载的图片是否缓存在内存中
			        .cacheOnDisc(false)							//设置下载的图片是否缓存在SD卡中
			        .bitmapConfig(Bitmap.Config.RGB_565)		//设置图片的解码类型
			        .build();
	}
	
    private void initThread(){
    	// The lock covers only handing the task to the executor; the fetch itself runs later on a
    	// pool thread, outside the lock.
    	synchronized (executorService) {
    		executorService.execute(new Runnable() {
				
				@Override
				public void run() {
					if (pageItems == null) {
						pageItems = new ArrayList<NearItem>();
					} else {
						pageItems.clear();
					}
					
					// The code requests the opposite role: a user whose role is "0" asks for "1",
					// and every other role asks for "0". The page goes as a string, for example
					// "1" on the first load.
					pageItems = serverDao.getNearListByLike(userRole.equals("0")?"1":"0",page+"");
					if (pageItems!=null && pageItems.size()!=0) {
						
						page++;
						// allItems keeps every page fetched, while pageItems holds only the latest
						// one for parpView.
						allItems.addAll(pageItems);
						mHandler.obtainMessage(STATE_SUCCESS).sendToTarget();
					} else {
						mHandler.obtainMessage(STATE_FAILED).sendToTarget();
					}
				}
			});
		}
    }

	

	@SuppressLint("NewApi") @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Starting with isSearch set to true keeps onTouch from starting a second fetch until the
		// first reply is handled.
		page=1;
		isSearch =true;
		initView(view);
		// This must follow initView because it uses dialog, and precede initThread because the
		// fetch reads userRole and appends to allItems.
		initDate();
		initThread();
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v instanceof ScrollView) {
			int locations[] = new int[2];
			// locations[1] is the refresh view's top on screen. A page loads once it is above
			// mScreenSize[1]+50; for example, with 1920 any value below 1970 qualifies. rootView
			// must already hold a card, so no paging happens before the first page appears.
			fragment_refresh.getLocationOnScreen(locations);
			
			if (!isSearch && rootView.getChildCount() > 0 && locations[1]<mScreenSize[1]+50) {
				isSearch = true;
				initThread();
			}
		}
		// Returning false leaves the event to the ScrollView, so normal scrolling still works.
		return false;
	}

	@SuppressLint("NewApi") private void parpView(){
		
		// Each item becomes one card followed by one spacer, so rootView gains two children per
		// item.
		if (pageItems!=null && pageItems.size()>0) {
			for (int i = 0; i < pageItems.size(); i++) {
				View view = inflater.inflate(R.layout.activity_near_lockon, null);
				// A card whose layout root is not a RelativeLayout is skipped and nothing is added
				// for it.
				if (view instanceof RelativeLayout) {
					final NearItem item = pageItems.get(i);
					
					lockon_icon = (RoundImageView)view.findViewById(R.id.near_lockon_icon);
					lockon_name = (TextView)view.findViewById(R.id.near_lockon_name);
					lockon_zan = (TextView)view.findViewById(R.id.near_lockon_zan);
					lockon_distance = (TextView)view.findViewById(R.id.near_lockon_distance);
					lockon_interduce = (TextView)view.findViewById(R.id.near_lockon_interduce);
					lockon_mostLikePic = (ImageView)view.findViewById(R.id.near_lockon_mostLikePic);
					
					mImageLoader.displayImage("http://api.example/cache/icon/"+item.getId()+"_120.jpg", lockon_icon,options);	

					// Both image caches are emptied after every icon request, which matches the
					// no-cache display options.
					mImageLoader.clearMemoryCache();
					mImageLoader.clearDiscCache();
					
					lockon_name.setText(item.getUsername());
					lockon_zan.setText("被  "+item.getTotalLike()+" 人赞过！");
					lockon_distance.setText("位置:  "+item.getDistance());
					lockon_interduce.setText(item.getSignature());
					
					// The size passed is the screen width by nine eighths of it; for example, 1080
					// gives 1080*9/8 = 1215.
					tools.countImageViewSize(mScreenSize[0], mScreenSize[0]*9/8);
					lockon_mostLikePic.setBackgroundColor(mContext.getResources().getColor(R.color.Black));
					lockon_mostLikePic.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_loading));
					
					// showBitmap may return a bitmap at once or deliver it later through the
					// callback. Both paths apply the same layout, and until then the view shows
					// the loading drawable on black.
					Bitmap bitmap = tools.showBitmap(item.getMostLikePic(), lockon_mostLikePic, "PHOTO", new BitmapTools.ImageCallBack() {
						
						@Override
						public void doback(ImageView imageView, Bitmap bitmap) {
							if (bitmap!=null) {
								RelativeLayout.LayoutParams pm = new RelativeLayout.LayoutParams(
										RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
								pm.width = mScreenSize[0];
								// The height follows the bitmap's aspect ratio, multiplying before
								// the integer division; for example, width 1080 and an 800x600
								// bitmap give 1080*600/800 = 810.
								pm.height = mScreenSize[0]*bitmap.getHeight()/bitmap.getWidth();
								// The picture sits under the signature text, with a large top
								// margin and a small bottom margin.
								pm.addRule(RelativeLayout.BELOW,R.id.near_lockon_interduce);
								pm.topMargin = (int)mContext.getResources().getDimension(R.dimen.margin_large);
								pm.bottomMargin = (int)mContext.getResources().getDimension(R.dimen.margin_small);
								imageView.setLayoutParams(pm);
								imageView.setScaleType(ImageView.ScaleType.FIT_XY);
								imageView.setImageBitmap(bitmap);
							}
						}
					});
					
					
					if (bitmap!=null) {
						RelativeLayout.LayoutParams pm = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						pm.width = mScreenSize[0];
						pm.height = mScreenSize[0]*bitmap.getHeight()/bitmap.getWidth();
						pm.addRule(RelativeLayout.BELOW,R.id.near_lockon_interduce);
						pm.topMargin = (int)mContext.getResources().getDimension(R.dimen.margin_large);
						pm.bottomMargin = (int)mContext.getResources().getDimension(R.dimen.margin_small);
						lockon_mostLikePic.setLayoutParams(pm);
						lockon_mostLikePic.setScaleType(ImageView.ScaleType.FIT_XY);
						lockon_mostLikePic.setImageBitmap(bitmap);
					}
					
					lockon_mostLikePic.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							// Opens the album with type 0 and index -1, passes the most-liked
							// picture under "Tag", and adds the member's name, sex, role and
							// singlePay.
							Intent intent = new Intent(mContext, MemberPhotosActivity.class);
							intent.putExtra("title", "公开相册");
							intent.putExtra("type", 0);					//公开相册
							intent.putExtra("userId", item.getId());
							intent.putExtra("index", -1);
							intent.putExtra("Tag", item.getMostLikePic());
							intent.putExtra("name", item.getName());
							intent.putExtra("sex",item.getSex());
							intent.putExtra("role",item.getRole());
							intent.putExtra("singlePay", item.getSinglePay()+"");
							mContext.startActivity(intent);
						}
					});
					
					lockon_icon.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							Intent newIntent = new Intent();
							newIntent.setClass(mContext, MemberActivity2.class);
							// A null id, name or sex is sent as an empty string.
							newIntent.putExtra("id", item.getId()==null?"":item.getId());
							newIntent.putExtra("name", item.getName()==null?"":item.getName());
							newIntent.putExtra("sex",item.getSex()==null?"":item.getSex());
							newIntent.putExtra("role",(item.getRole()+"")==null?"":(item.getRole()+""));
							newIntent.putExtra("singlePay",(item.getSinglePay()+"").equals("")?"":(item.getSinglePay()+""));
							startActivity(newIntent);
						}
					});
					
					
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					
					// The spacer has no background, a height of padding_medium and the full screen
					// width, and it separates consecutive cards.
					int spacerHeight = (int)mContext.getResources().getDimension(R.dimen.padding_medium);
	               	View spacer = new View(mContext);
	               	
	               	params.width = mScreenSize[0];
	               	params.height = spacerHeight;
	               	spacer.setBackground(null);
	               	spacer.setLayoutParams(params);
	               	
	               	rootView.addView(view);
					rootView.addView(spacer);
				}
			}
		}
	}

}
