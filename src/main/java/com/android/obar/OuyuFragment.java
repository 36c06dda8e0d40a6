/*
 * Shows users met by chance as a stack of full-screen cards that the user drags aside one at a
 * time. initThread fetches one page from serverDao on executorService and posts STATE_SUCCESS or
 * STATE_FAILED to mHandler. The handler turns each item into a tagged card, and doAddView slides
 * those cards under any cards still shown. onTouch drags the top card, which is the last child of
 * ouyuBody. A fling past a third of the screen removes the card, a rightward fling sends a
 * greeting, and a tap opens the member page. checkViews asks for the next page once two or no
 * cards remain, and isSearching keeps a second fetch from starting while one runs.
 */
package com.android.obar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.obar.bean.OuyuItem;
import com.android.obar.tool.MessageTools;
import com.android.obar.util.BitmapTools;
import com.android.obar.view.CustomDialog2;
import com.android.obar.view.ObarAlertDialog;
import com.android.obar.view.SendDialog;
import com.android.obar.view.ToastDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 偶遇
 */
public class OuyuFragment extends BaseFragment implements View.OnTouchListener {
	/** 检索下一页 */
	private static final int OUYU_BEGIN = 55;
	/** 偶遇失败 */
	private static final int OUYU_FAILED = 56;
	/** 从第一页重新检索 */
	private static final int OUYU_REPEAT = 57;
	/**
	 * Parsed as an integer from the stored singlePay preference in initDate.
	 */
	private int singlePlay = 0;
	/**数据成功*/
	private static final int STATE_SUCCESS = 100;
	/**数据失败**/
	private static final int STATE_FAILED = 101;
	/**偶遇列表*/
	private List<OuyuItem> ouyulist;
	/**
	 * Every item fetched so far, from all pages, in fetch order; card tags are looked up here by
	 * id.
	 */
	private List<OuyuItem> allItems;
	private BitmapTools tools;
	/**
	 * Cards built by the STATE_SUCCESS branch and handed to doAddView, which empties the list
	 * after adding them.
	 */
	private List<RelativeLayout> views;
	/**
	 * Layout params of the card being dragged, fetched again on every touch event.
	 */
	private RelativeLayout.LayoutParams params;
	
	/**显示背景容器*/
	private RelativeLayout ouyuBody;
	/**背景操作**/
	private RelativeLayout ouyuOpration;
	/**回来后*/
	private boolean isBack = false;
	/**允许查找*/
	private boolean isSearching = false;
	/**
	 * Number of the next page to request: it is set to 1 when the view is created or on
	 * OUYU_REPEAT, and it grows by one after each non-empty fetch.
	 */
	private int page=0;
	private ImageView ouyu_like;
	private ImageView ouyu_unlike;
	/**对话框**/
	private ToastDialog dialog;
	private String userId;
	private String userName;
	private String userRole;
	  /**正在发送**/
	private SendDialog progressDialog;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Passing false leaves attaching the view to the fragment framework.
		View view = inflater.inflate(R.layout.fragment_ouyu, container, false);
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A new view always starts at page one; isBack lets the first batch fill the activity
		// header, and isSearching lets initThread start a fetch.
		page = 1;
		isBack = true;
		isSearching = true;
		// initView must run before initDate, because initDate may show the warning through the
		// dialog created here.
		initView(view);
		// initThread uses userRole and allItems, so the profile and lists must be loaded first.
		initDate();
		initThread();
	}
	
	@SuppressLint("NewApi") 
	private void initView(View view) {
		dialog = ToastDialog.newInstance(mContext);
		ouyuBody       = (RelativeLayout) view.findViewById(R.id.ouyu_body);
		ouyuOpration   = (RelativeLayout) view.findViewById(R.id.ouyu_operation);
		ouyu_like      = (ImageView)      view.findViewById(R.id.ouyu_like);
		ouyu_unlike    = (ImageView)      view.findViewById(R.id.ouyu_unlike);
		ouyu_like.setAlpha(0.0F);
		ouyu_unlike.setAlpha(0.0F);
		ouyuBody.setOnTouchListener(this);
		progressDialog=new SendDialog(mContext);
}
	/**
	 * 读取本地保存的用户资料
	 */
	private void initDate() {
		userId   = sharedPrefs.getString("id", "");
		userName = sharedPrefs.getString("name", "");
		userRole = sharedPrefs.getString("role","");
		// parseInt throws NumberFormatException if the stored singlePay value is not an integer.
		singlePlay = Integer.parseInt(sharedPrefs.getString("singlePay","0"));
		// The warning appears only when a password is stored, that is when the user is logged in
		// but the id or role is empty.
		if(userId.equals("")||userRole.equals("")){
			if(sharedPrefs.getString("password", "").length()>0){
 				dialog.createDialog("重要提示","用户资料获取失败,请尝试结束程序重新获取");
			}
		}
		tools    = BitmapTools.getInstance(mContext);
		views    = new ArrayList<RelativeLayout>();
		allItems = new ArrayList<OuyuItem>();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
/**
 * 获取偶遇
 */
	@SuppressLint("NewApi") 
	private void initThread() {
		// isSearching is false only while a fetch is running, so a call during a fetch just shows
		// a toast.
		if (!isSearching) {
			Toast.makeText(mContext, "正在为您检索更多偶遇....",Toast.LENGTH_SHORT).show();
		} else {
			if (isNetWorkConnect(mContext)) {
				// The body background acts as a placeholder behind the cards, a loading image when
				// online and a no-network image otherwise.
				ouyuBody.setBackground(mContext.getResources().getDrawable(R.drawable.icon_loading));
			} else {
				ouyuBody.setBackground(mContext.getResources().getDrawable(R.drawable.icon_noloading));
			}
			// The flag is cleared before the task is queued, so a call made before the task runs
			// is turned away.
			isSearching = false;
			executorService.execute(new Runnable() {
				@Override
				public void run() {
					Log.i("Thread", "数据服务开始......");
					if (ouyulist == null) {
						ouyulist = new ArrayList<OuyuItem>();
					} else {
						ouyulist.clear();
					}
					// The first argument is "0" when the user's role is "1" and "1" for any other
					// role, including an empty one.
					ouyulist = serverDao.getListByEncounter(!userRole.equals("1") ? "1" : "0",page + "");
					// The flag is reset whatever the result, so a failed or empty fetch can be
					// retried.
					isSearching = true;
					if (ouyulist == null || ouyulist.size() == 0) {
						/** 数据获取失败*/
						mHandler.obtainMessage(STATE_FAILED).sendToTarget();
					} else {
						// allItems keeps every page fetched, including after a restart, because
						// tag lookups search it.
						allItems.addAll(ouyulist);//放入源列表
						page += 1;
						mHandler.obtainMessage(STATE_SUCCESS).sendToTarget();
					}
				}
			});
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
			// When exactly one child is left, the touch offers to restart from page one instead of
			// dragging it.
			if(ouyuBody.getChildCount()==1){
				//确认是否重看一遍
				ObarAlertDialog.newInstance(mContext)
				.createDialog("重要提示", "没有更多偶遇了,是否重看一遍", new ObarAlertDialog.doEnsuer() {
					@Override
					public void doback(Context context,String text) {
						mHandler.sendEmptyMessage(OUYU_REPEAT);
					}
				}, new ObarAlertDialog.doCancle() {
					@Override
					public void doback() {
						ObarAlertDialog.newInstance(mContext).dismiss();
					}
				});
				// Returning false here means this listener does not claim the gesture.
				return false;
			}else{
				// The last child is drawn on top, so it is the card under the finger.
				View view = ouyuBody.getChildAt(ouyuBody.getChildCount()-1);
				if(view==null)return false;
				params = (RelativeLayout.LayoutParams) view.getLayoutParams();
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					downX = event.getX();
					downY = (int) event.getY();
					// Margins are saved in the order left, top, right, bottom so that moves can be
					// applied relative to the start of the drag.
					savedMargins[0] = params.leftMargin;
					savedMargins[1] = params.topMargin;
					savedMargins[2] = params.rightMargin;
					savedMargins[3] = params.bottomMargin;
					break;
				case MotionEvent.ACTION_MOVE:
					int dx = (int) (event.getX() - downX);
					int dy = (int) (event.getY() - downY);
					/**向右滑动时逐渐显示**/
					if(dx>0){
						// Opacity grows twice as fast as the drag: on a 1080 px wide screen, 270
						// px to the right gives 0.5, and 540 px or more gives full opacity.
						ouyu_like.setAlpha(Math.abs(event.getX() - downX)*2/ mScreenSize[0]);
					}
					/**向左滑动时逐渐显示*/
					if(dx<0){
						ouyu_unlike.setAlpha(Math.abs(event.getX() - downX)*2/ mScreenSize[0]);
					}
					// Adding dx to left and taking it from right, and likewise dy for top and
					// bottom, moves the card without changing its size.
					params.setMargins(savedMargins[0] + dx, savedMargins[1] + dy,savedMargins[2] - dx, savedMargins[3]- dy); 
					view.setLayoutParams(params);
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					ouyu_like.setAlpha(0.0F);
					ouyu_unlike.setAlpha(0.0F);
					// The fling threshold uses integer division of the width: 1080 px gives 360,
					// so a release 361 px from the start removes the card.
					if(Math.abs(event.getX() - downX)>mScreenSize[0]/3){
						ouyuBody.removeView(view);
						if(event.getX() - downX>0){
							/**可以赞哦*/
							Object tag = view.getTag();
							if(tag!=null&&tag instanceof String){
								String friendId = (String) tag;
								OuyuItem t = new OuyuItem();
								// The loop does not stop at a match, so with duplicates the last
								// one in allItems wins; with no match t stays an empty OuyuItem.
								for(OuyuItem item :allItems){
									if(item.getId().equalsIgnoreCase(friendId)){
										t= item;
									}
								}
								if((t.getSex()!= null&&t.getSex().equals("0"))||(t.getSex()!= null&&t.getSex().equals("1")))
								{
								}
								String mContent = "Hi~我宣你，你造嘛~";
								// The greeting goes out only when the item has an id, name and
								// singlePay, which an unmatched empty item does not.
								if(t.getId()!=null&&t.getName()!=null&&t.getSinglePay()!=null){
									sendMessage(mContext,0,userId,t.getId(),t.getName(),mContent,mContent.length(),t.getSinglePay());
								}
						}
								
							
						}
						// After removal the new last child is the next card, and its name, region
						// and login time are shown in the activity header.
						if(mContext instanceof MeetingActivity){
							View c = ouyuBody.getChildAt(ouyuBody.getChildCount()-1);
							if(c==null)return false;
							Object tag = c.getTag();
							if(tag!=null&&tag instanceof String){
								String friendId = (String) tag;
								OuyuItem t = new OuyuItem();
								for(OuyuItem item :allItems){
									if(item.getId().equalsIgnoreCase(friendId)){
										t= item;
									}
								}
								((TextView)mContext.findViewById(R.id.activity_meeting_username)).setText(t.getName());
								((TextView)mContext.findViewById(R.id.activity_meeting_userinfo)).setText(t.getRegion()+"|"+t.getLoginTime());
							}
						}
						// Runs after every removal so that a new page is requested when the stack
						// runs low.
						checkViews();
					}else if(event.getX()==downX){
						/**单击进入详情*/
						if(mContext instanceof MeetingActivity){
							// A tap is a release at exactly the press x; any other short drag
							// falls to the snap-back branch.
							Object tag = view.getTag();
							if(tag!=null&&tag instanceof String){
								String friendId = (String) tag;
								OuyuItem t = new OuyuItem();
								for(OuyuItem item :allItems){
									if(item.getId().equalsIgnoreCase(friendId)){
										t= item;
									}
								}
								Intent newIntent = new Intent();
								newIntent.setClass(mContext, MemberActivity2.class);
								newIntent.putExtra("id",t.getId());
								newIntent.putExtra("name",t.getName());
								newIntent.putExtra("sex",t.getSex());
								// The role passed is the opposite of the user's: "0" when the user
								// is "1", otherwise "1".
								newIntent.putExtra("role",userRole.equals("1") ? "0" : "1");
								newIntent.putExtra("singlePay",t.getSinglePay());
								startActivity(newIntent);
							}
						}
					}else{
						/**滑动距离不够，恢复原位置*/
						params.setMargins(savedMargins[0], savedMargins[1], savedMargins[2], savedMargins[3]);
						// The card goes back to its saved margins, and false is returned.
						view.setLayoutParams(params);
						return false;
					}
					break;
				}
			}
		// Returning true claims the event, so later moves and the release of the gesture come to
		// this listener.
		return true;
	}
	/**
	 * Press position and starting margins, shared between the events of one gesture.
	 */
	float downX = 0;
	float downY = 0;
	int [] savedMargins = new int[4];
	@SuppressLint("NewApi") 
	private void doAddView(List<RelativeLayout>views){
		if(views!=null&&views.size()>0){
			for(int i=0; i<views.size();i++){
				// Each card is inserted below the existing children: for three new cards, indices
				// 0, 1 and 2 get items 2, 1 and 0, so item 0 is the topmost new card and cards
				// already shown stay above it.
				ouyuBody.addView(views.get(views.size()-i-1),i);
			}
			if(mContext instanceof MeetingActivity){
				// isBack is cleared after use, so the header is filled from doAddView only for the
				// first batch after view creation.
				if(isBack){
					isBack = false;
				Object tag = ouyuBody.getChildAt(ouyuBody.getChildCount()-1).getTag();
					if(tag!=null&&tag instanceof String){
						String friendId = (String) tag;
						OuyuItem t = new OuyuItem();
						for(OuyuItem item :allItems){
							if(item.getId().equalsIgnoreCase(friendId)){
								t= item;
							}
						}
						((TextView)mContext.findViewById(R.id.activity_meeting_username)).setText(t.getName());
						((TextView)mContext.findViewById(R.id.activity_meeting_userinfo)).setText(t.getRegion()+"|"+t.getLoginTime());
					}
				}
			}
			// The list is the shared views field, so it is emptied before the next batch reuses
			// it.
			views.clear();
		}
			// For logged-in users, the guide image is shown once: the flag is turned off with
			// commit before the dialog appears.
			if(sharedPrefs.getString("password", "").length()>0)
			{
				final SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(mContext);
				if(shared.getBoolean("SETTINGS_RECOMMENT_MESSAGE_ENABLED", false)){
					shared.edit().putBoolean("SETTINGS_RECOMMENT_MESSAGE_ENABLED", false).commit();
					View cv = new View(mContext);
					cv.setBackground(mContext.getResources().getDrawable(R.drawable.ouyu_lead));
					CustomDialog2.Builder builder = new CustomDialog2.Builder(mContext);
					builder.setContentView(cv);
					final CustomDialog2 dialog = builder.create();
					Window window = dialog.getWindow();
					WindowManager.LayoutParams p = window.getAttributes();
					// The dialog window is sized to the full screen, and a tap on the image closes
					// it.
					p.width = mScreenSize[0];
					p.height = mScreenSize[1];
					window.setAttributes(p);
					dialog.show();
					cv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
				}
		}	
	}
	/**
	 * 检测图片数量
	 */
	private void checkViews() {
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				// A fetch is requested when two cards or none remain, so the next page loads
				// before the stack is used up.
				if(ouyuBody.getChildCount()==2||ouyuBody.getChildCount()==0){
					mHandler.sendEmptyMessage(OUYU_BEGIN);
				}
			}
		});
	}
	
	@SuppressLint("HandlerLeak") 
	private Handler mHandler = new Handler(){
		@Override
		@SuppressLint("NewApi") 
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case STATE_FAILED:
 				dialog.createDialog("重要提示","数据获取失败,请稍后重试....");
				break;
			case OUYU_REPEAT:
				// Restarting from page one does not clear allItems, so items already seen are
				// added again.
				page = 1;
				initThread();
				break;
			case OUYU_BEGIN:
				initThread();
				break;
			case STATE_SUCCESS:/**数据成功*/
				// Each item becomes a full-screen layout holding a cropped image and a like-count
				// label, tagged with the item id.
				for(int i=0;i<ouyulist.size();i++){
					/***背景*/
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
					params.setMargins(0, 0, 0, 0);
					RelativeLayout layout = new RelativeLayout(mContext);
					layout.setLayoutParams(params);
					/***背景头像*/
					params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					ImageView view = new ImageView(mContext);
					params.setMargins(0, 0, 0, 0);
					params.width = mScreenSize[0];
					params.height= mScreenSize[1];
					view.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_loading));
					view.setBackgroundColor(mContext.getResources().getColor(R.color.Black));
					view.setScaleType(ImageView.ScaleType.FIT_XY);
					view.setLayoutParams(params);
					tools.countImageViewSize(mScreenSize[0],mScreenSize[1]); 
					// The image is cropped in the callback when it arrives there, and below when
					// showBitmap returns it directly; both paths use the same centred crop.
					Bitmap bitmap = tools.showBitmap(ouyulist.get(i).getId()+".jpg", view, "ICON",new BitmapTools.ImageCallBack() {
						@Override
						public void doback(ImageView imageView,Bitmap bitmap) {
							if(bitmap!=null){
									Rect src = new Rect();// 截取图片 
									Rect dst = new Rect(0, 0, mScreenSize[0], mScreenSize[1]);// 转化图片
									// A bitmap wider than the screen's aspect is cut at its sides,
									// a taller one at its top and bottom. For example, a 1000x500
									// bitmap on a 1080x1920 screen takes this branch, with left =
									// (1000 - 500*1080/1920)/2 = 359 and right = 641, which is a
									// centred crop.
									if ((float) bitmap.getWidth() / bitmap.getHeight() > (float) mScreenSize[0]/ mScreenSize[1]) {// 横大于竖
										src.left = (bitmap.getWidth() - bitmap.getHeight()* mScreenSize[0] / mScreenSize[1]) / 2;
										src.right = bitmap.getWidth() - src.left;
										src.top = 0;
										src.bottom = bitmap.getHeight();
									} else if ((float) bitmap.getWidth() / bitmap.getHeight() == (float) mScreenSize[0]/ mScreenSize[1]) {// 横等于竖
										src.left = (bitmap.getWidth() - bitmap.getHeight()* mScreenSize[0] / mScreenSize[1]) / 2;
										src.right = bitmap.getWidth() - src.left;
										src.top = 0;
										src.bottom = bitmap.getHeight();
									} else {// 横小于竖
										src.left = 0;
										src.right = bitmap.getWidth();
										// A taller bitmap keeps its full width and loses its top
										// and bottom: 1000x2000 on 1080x1920 gives top = (2000 -
										// 1000*1920/1080)/2 = (2000 - 1777)/2 = 111 and bottom =
										// 1889.
										src.top = (bitmap.getHeight() - bitmap.getWidth()* mScreenSize[1] / mScreenSize[0]) / 2;
										src.bottom = bitmap.getHeight() - src.top;
									}
									// The crop is drawn into a new screen-sized RGB_565 bitmap, so
									// each card image matches the screen exactly.
									Bitmap b = Bitmap.createBitmap(mScreenSize[0], mScreenSize[1], Bitmap.Config.RGB_565);
									Canvas canvas = new Canvas(b);
									canvas.drawBitmap(bitmap, src, dst, null);
								imageView.setImageBitmap(b);
							}
						}
					});
					if(bitmap!=null){
						Rect src = new Rect();// 截取图片 
						Rect dst = new Rect(0, 0, mScreenSize[0], mScreenSize[1]);// 转化图片
						if ((float) bitmap.getWidth() / bitmap.getHeight() > (float) mScreenSize[0]/ mScreenSize[1]) {// 横大于竖
							src.left = (bitmap.getWidth() - bitmap.getHeight()* mScreenSize[0] / mScreenSize[1]) / 2;
							src.right = bitmap.getWidth() - src.left;
							src.top = 0;
							src.bottom = bitmap.getHeight();
						} else if ((float) bitmap.getWidth() / bitmap.getHeight() == (float) mScreenSize[0]/ mScreenSize[1]) {// 横等于竖
							src.left = (bitmap.getWidth() - bitmap.getHeight()* mScreenSize[0] / mScreenSize[1]) / 2;
							src.right = bitmap.getWidth() - src.left;
							src.top = 0;
							src.bottom = bitmap.getHeight();
						} else {// 横小于竖
							src.left = 0;
							src.right = bitmap.getWidth();
							src.top = (bitmap.getHeight() - bitmap.getWidth()* mScreenSize[1] / mScreenSize[0]) / 2;
							src.bottom = bitmap.getHeight() - src.top;
						}
						Bitmap b = Bitmap.createBitmap(mScreenSize[0], mScreenSize[1], Bitmap.Config.RGB_565);
						Canvas canvas = new Canvas(b);
						canvas.drawBitmap(bitmap, src, dst, null);
						view.setImageBitmap(b);
					}
					layout.addView(view,params);
					/**点赞数量*/
					TextView t = new TextView(mContext);
					params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					// The label sits at the bottom right: its right margin is 55 px and its bottom
					// margin scales with top_menu, for example 270 when top_menu is 120.
					params.setMargins(0,0, 3*9+28, top_menu*27/12);
					t.setText(ouyulist.get(i).getTotallike()+"个赞");
					t.setTextColor(Color.WHITE);
					t.setTextSize(18);
					t.setGravity(Gravity.CENTER);
					t.setBackground(mContext.getResources().getDrawable(R.drawable.corner_shape_ouyu_zan));
					Drawable drawable= mContext.getResources().getDrawable(R.drawable.ouyu_tab);  
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());    
					t.setCompoundDrawables(drawable, null, null, null);//只放左边
					layout.addView(t, params);
					// The tag carries the item id that the touch handling uses to find the item in
					// allItems.
					layout.setTag(ouyulist.get(i).getId());
					views.add(layout);
				}
				// Cards are added even when the list is empty, and doAddView still checks the
				// guide flag.
				doAddView(views);
				break;
			}
		}
	};
	
	private  void   sendMessage(final  Context mContext,final int type,final String userId,final String friendId,
			final String friendName,final Object object,final int fileSize,final String singlePay) {
		// A stored password counts as being logged in; otherwise the login screen opens and
		// nothing is sent.
		if(sharedPrefs.getString("password", "").length()>0) {
			// The progress dialog is shown through mHandler so that it appears on the handler's
			// thread, not on the caller's.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					progressDialog.show();
				}
			});
			executorService.execute(new Runnable() {
				@Override
				public void run() {
					// The send runs on executorService, and the dialog is closed through mHandler
					// once MessageTools.sendMessage returns.
					MessageTools.sendMessage(mContext,type,userId, friendId, friendName,object,fileSize,singlePay+"");
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							progressDialog.disMiss();
						}
					});
				}
			});
		}else{
			mContext.startActivity(new Intent(mContext,LoginActivity.class));
		}
	}
}
