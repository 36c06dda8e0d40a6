/*
 * Shows a centred popup that recommends one other user, fetched from the server, with actions to
 * open that user's profile, start a chat, load a different user, or opt out of these
 * recommendations. getInstance builds the views once per context and starts the first load, and
 * onClick sends each tap either to a new activity, to another call to Loading, or to a preference
 * write. Loading's callback fills the shared view fields and sets recommend, which the profile and
 * chat taps later read.
 */
package com.android.obar.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.obar.ChatActivity_old;
import com.android.obar.MemberActivity2;
import com.android.obar.R;
import com.android.obar.bean.DataResult;
import com.android.obar.bean.NearItem;
import com.android.obar.task.IconAsyncBitmapLoader;
import com.android.obar.task.ReCommendDialogTask;
import com.android.obar.task.TerminationTask;

import java.util.List;

/**
 * One-user recommendation popup built around a static dialog. A getInstance call that finds no
 * dialog, or one built for another context, builds the views, so that call's context and
 * preferences stay in use for the dialog's lifetime.
 */
public class ReCommendDialog implements OnClickListener{
	private Context mcontext;
	/**
	 * Preferences passed in by the caller, read only for "role"; shared below holds the app's
	 * default preferences and stores the opt-out flag.
	 */
	private SharedPreferences mshared;
	public  static ReCommendDialog instance; 
	private static CustomDialog2 dialog;
	/**
	 * Null until the first load that returns a non-empty list; only index 0 is ever shown or sent.
	 */
	private List<NearItem> recommend;
	private TextView message,name,distance;
	private RelativeLayout select_parent;
	private ImageView close,icon,chat,change,select;
	private SharedPreferences shared;
	private String role;
	private ReCommendDialog(Context mcontext, SharedPreferences mshared) {
		this.mcontext=mcontext;
		this.mshared=mshared;
		this.shared=PreferenceManager.getDefaultSharedPreferences(this.mcontext);	
	}
	/**
	 * Once a dialog exists for this context, the arguments are ignored. A hidden dialog is shown
	 * again with its previous content, without a new load.
	 */
	public static ReCommendDialog getInstance(Context mcontext, SharedPreferences shared) {	
		// Contexts are compared by reference, so any other context, even one of the same activity
		// class, rebuilds the whole dialog.
		if(dialog!=null&&instance.mcontext==mcontext){
			if(!dialog.isShowing()){
			    begin();
			}
			return instance;
		}else{
			instance = new ReCommendDialog(mcontext, shared);
			instance.newReCommendDialog();	
			return instance;
		}		
	}	
	public static ReCommendDialog getInstance(Context mcontext, SharedPreferences shared,String status) { 
		try {
			if(dialog!=null&&instance.mcontext==mcontext){
				if(!dialog.isShowing()){
				    begin();
				}
			}else{
			  instance = new ReCommendDialog(mcontext, shared);
			  instance.newReCommendDialog();
			}
		}finally{
			// status must be non-null; this finally block runs on both paths, so a reused dialog
			// also has its opt-out control shown or hidden again.
			if(status.equals("ouyu")){
				 instance.select_parent.setVisibility(View.INVISIBLE);
			}else{
				 instance.select_parent.setVisibility(View.VISIBLE);
			}	
		}
		return instance;		
	}
    private void newReCommendDialog() {
    	 View view = LayoutInflater.from(this.mcontext).inflate(R.layout.dialog_recommend, null);
   	     CustomDialog2.Builder builder = new CustomDialog2.Builder(mcontext);
   	     builder.setContentView(view);
   	     dialog = builder.create();
   	     close=(ImageView) view.findViewById(R.id.recommend_coll);
   	     message=(TextView) view.findViewById(R.id.recommend_Message);
   	     icon=(ImageView) view.findViewById(R.id.recommend_item_icon);
   	     name=(TextView) view.findViewById(R.id.recommend_item_name);
   	     distance=(TextView) view.findViewById(R.id.recommend_item_distance);
   	     chat=(ImageView) view.findViewById(R.id.recommend_chat);
    	 change=(ImageView) view.findViewById(R.id.recommend_chanage);
    	 select = (ImageView) view.findViewById(R.id.recommend_select);
    	 select_parent=(RelativeLayout) view.findViewById(R.id.recommend_select_parent);
    	 close.setOnClickListener(this);
    	 message.setOnClickListener(this);
    	 icon.setOnClickListener(this);
    	 name.setOnClickListener(this);
    	 distance.setOnClickListener(this);
    	 chat.setOnClickListener(this);
    	 change.setOnClickListener(this);
    	 select.setOnClickListener(this);    
    	 select.setSelected(false);

		 Window dialogWindow = dialog.getWindow();
		 dialogWindow.setGravity(Gravity.CENTER);
		 DisplayMetrics dm = mcontext.getResources().getDisplayMetrics();
		 int screenWidth  = dm.widthPixels;
		 int screenHeight = dm.heightPixels;
		 //获得窗口的布局
         WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		 // Multiplying before dividing keeps integer precision: a 1080-pixel-wide screen gives
		 // 1080 * 63 / 81 = 840, while 63 / 81 alone would be 0.
		 lp.width = screenWidth * 63 / 81;
         // 给窗口设置布局
         dialogWindow.setAttributes(lp); 
        
        dialogWindow.setWindowAnimations(R.style.RecommendwindowAnimation); 
        begin();  
        // role must be set before Loading because the request URL embeds it; a stored role of "0",
        // or none, asks for role=1, and any other value asks for role=0.
        role=mshared.getString("role", "0").equals("0")?"1":"0"; 
        Loading();
    }
    /**
     * Static so the reuse path in getInstance can reshow the dialog; any exception from show is
     * printed and not passed on.
     */
    private static void begin() {
    	try {
    		dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    @Override
	public void onClick(View v) {	
    	// A tap on another view, such as close or change, is handled even before any load has
    	// succeeded.
    	if((dialog!=null)&&((recommend!=null)||((v.getId()!=R.id.recommend_item_icon)&&(v.getId()!=R.id.recommend_chat)))){
    	Intent intent = new Intent();
		switch (v.getId()) {
		// Icon and chat read recommend.get(0), so the check above lets them through only once a
		// load has brought a non-empty list.
		case R.id.recommend_item_icon://聊天头像跳转
			intent.setClass(mcontext, MemberActivity2.class);
			intent.putExtra("id", recommend.get(0).getId());
			intent.putExtra("icon", recommend.get(0).getIcon());
			intent.putExtra("name", recommend.get(0).getName());
			intent.putExtra("sex", recommend.get(0).getSex());
			
			mcontext.startActivity(intent);
			if(dialog.isShowing()){
				dialog.dismiss();
				intent.clone();
			}
			break;	
		case R.id.recommend_chat://跳转到聊天
			intent.setClass(mcontext, ChatActivity_old.class);
			intent.putExtra("friendId", recommend.get(0).getId());
			intent.putExtra("friendIcon", recommend.get(0).getIcon());
			intent.putExtra("friendName", recommend.get(0).getName());
			intent.putExtra("friendSex", recommend.get(0).getSex());
			intent.putExtra("singlePay", recommend.get(0).getSinglePay());
			mcontext.startActivity(intent);
			if(dialog.isShowing()){
				dialog.dismiss();
			}
			break;	
		case R.id.recommend_chanage:
			Loading();
			break;
		case R.id.recommend_select:
			// The selected state means recommendations are turned off, so the stored flag is
			// always the opposite of the new selection; commit writes it before returning.
			SharedPreferences.Editor editor =shared.edit();
			if(v.isSelected()){
				v.setSelected(false);
				editor.putBoolean("SETTINGS_RECOMMENT_MESSAGE_ENABLED", true);
			}else{
				v.setSelected(true);
				editor.putBoolean("SETTINGS_RECOMMENT_MESSAGE_ENABLED", false);
			}
			editor.commit();
			break;
		case R.id.recommend_coll:
			if(dialog.isShowing()){
				dialog.dismiss();
			}
			break;
		}
    	}
	}
    private void Loading(){
		 try {    		 
			  new ReCommendDialogTask(this.mcontext,new TerminationTask() {			   
			  public void onTermination(boolean isSucceed, DataResult data) {	
			  // A failed request, a message number other than 1, or an empty list leaves the
			  // previous user and text on screen.
			  if(isSucceed&&(data.getMsgNo()==1)){					 
				 List<NearItem> list=(List<NearItem>) data.getDataResult();
				 if(list!=null&&(!(list.isEmpty()))){ 				
					recommend=list;
					message.setText("开始偶遇的旅程吧！");
					final String url= "http://api.dating-app.example/cache/icon/"+recommend.get(0).getIcon();
			  		// If the loader returns null at once, the default head drawable stands in
			  		// until its callback sets the bitmap it delivers.
			  		Bitmap bitmap = new IconAsyncBitmapLoader().loadBitmap(icon, url, new IconAsyncBitmapLoader.ImageCallBack() {			      			
			            public void imageLoad(ImageView imageView, Bitmap bitmap) {
			                imageView.setImageBitmap(bitmap);
			            }
			        });			        
			        if (bitmap == null) {
			        	icon.setImageResource(R.drawable.head);
			        } else {
			        	icon.setImageBitmap(bitmap);
			        }
			        name.setText(recommend.get(0).getName());
			        distance.setText(recommend.get(0).getDistance());
			        // The flag defaults to true, so the opt-out control starts unselected until
			        // the user turns recommendations off.
			        if(shared.getBoolean("SETTINGS_RECOMMENT_MESSAGE_ENABLED", true)){
				        select.setSelected(false);
			         }else{
				        select.setSelected(true);
			         }
				 }
				}
			}
			@Override
			public void onTermination1(boolean isSucceed) {
			}
				}, true).execute("http://api.dating-app.example/api/getUserInfoByRandom?role="+role);
		} catch (Exception e) {
			e.printStackTrace();
			if(dialog.isShowing()){
				dialog.dismiss();
			}
		}
	}  
}
