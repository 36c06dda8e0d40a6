/*
 * Offers a four-button sheet for sharing a fixed invitation to WeChat, WeChat Moments, Weibo or
 * QQ, and reports the outcome as a toast. A tap closes the sheet and runs the matching share
 * method, which starts ShareSDK with the current context as an Activity. ShareSDK then calls back
 * into onComplete, onCancel or onError, which hand a message to mHandler so that the toast is
 * shown on the handler's thread. A completed share also asks the server for a reward, and that
 * reply decides the toast text.
 */
package com.android.obar.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.android.obar.R;
import com.android.obar.dao.ServerDao;
import com.android.obar.dao.impl.ServerDaoImpl;
import com.android.obar.util.Utils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Share sheet for four platforms, held as a lazy singleton. mContext is static and replaced on
 * every newInstance call, and so is the inflater. The preferences and serverDao keep the context
 * from the first call.
 */
public class SharedDialog implements OnClickListener, PlatformActionListener {
	
	private TextView titleView;
	private ImageButton wechat, wechatGround, weibo, qq;
	private LayoutInflater inflater;
	private static Context mContext;
	private CustomDialog2 dialog;
	/**
	 * Opened from the first context that built the singleton; both onComplete and the
	 * constructor's ServerDaoImpl read from it.
	 */
	public static SharedPreferences sharedPrefs;
	
	/** 提示的状态 **/
	private static final int SHARED_STATE = 101;
	
	/**
	 * Built once in the constructor, so the reward request in onComplete always uses the first
	 * call's preferences.
	 */
	protected ServerDao serverDao;
	
	private SharedDialog() {
		inflater = LayoutInflater.from(mContext);
		sharedPrefs = mContext.getSharedPreferences("SHARE_PREFERENCES", Context.MODE_PRIVATE);
		serverDao = new ServerDaoImpl(sharedPrefs);
	}

	private static class SharedDialogInstance {
        private static final SharedDialog singleton = new SharedDialog();
    }
 
    //对外提供公共的访问方法
    public static SharedDialog newInstance(Context context) {
    	// mContext must be set before the holder class is first touched on the next line, since
    	// that first access runs the constructor, which reads mContext.
    	mContext = context;
    	SharedDialogInstance.singleton.inflater = LayoutInflater.from(context);
        return SharedDialogInstance.singleton;
    }

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SHARED_STATE://分享结果提示
					Toast.makeText(mContext, (String)msg.obj, Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};
	
	@Override
	public void onClick(View v) {
		// The sheet is closed before the share starts, whichever button was tapped.
		dismiss();
		switch (v.getId()) {
			case R.id.wechatground:
				weChatShareGround();
				break;
			case R.id.wechat:
				weChatShare();
				break;
			case R.id.weibo:
				shareWeibo();
				break;
			case R.id.qq:
				shareQQ();
				break;
		}
	}
	
	/**
	 * 
	* @Title: createDialog
	* @Description: 创建弹出框
	 */
	public void createDialog() {
		try {
			// Every call inflates fresh views and replaces dialog, so isShowing and dismiss see
			// only the newest sheet.
			View convertView = inflater.inflate(R.layout.dialog_shared, null);
			titleView = (TextView) convertView.findViewById(R.id.shared_title);
			wechatGround = (ImageButton) convertView.findViewById(R.id.wechatground);
			wechat = (ImageButton) convertView.findViewById(R.id.wechat);
			weibo = (ImageButton) convertView.findViewById(R.id.weibo);
			qq = (ImageButton) convertView.findViewById(R.id.qq);
			wechatGround.setOnClickListener(this);
			wechat.setOnClickListener(this);
			weibo.setOnClickListener(this);
			qq.setOnClickListener(this);
			CustomDialog2.Builder builder = new CustomDialog2.Builder(mContext);
			builder.setContentView(convertView);
			dialog = builder.create();
			
			Window dialogWindow = dialog.getWindow();
			dialogWindow.setGravity(Gravity.CENTER);
			
			DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
			int screenWidth  = dm.widthPixels;
			int screenHeight = dm.heightPixels;
	        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			// Integer math: a 720-pixel-wide screen gives 720 * 63 / 81 = 560 pixels.
			lp.width = screenWidth * 63 / 81;
	        dialogWindow.setAttributes(lp); 
	        dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 
	* @Title: isShowing
	* @Description: 判断是否正在显示
	 */
	public boolean isShowing() {
		if (dialog != null)
			return dialog.isShowing();
		return false;
	}

	public void dismiss() {
		if (dialog != null)
			if (dialog.isShowing())
				dialog.dismiss();
	}
	private void weChatShareGround() {
		// mContext must be an Activity here and in the other share methods, or the cast throws
		// before anything is shown.
		Utils.showDialog((Activity) mContext);
		ShareSDK.initSDK((Activity) mContext);
		WechatMoments.ShareParams sp = new WechatMoments.ShareParams();
		sp.title = "偶吧约女神器，一起脱单吧！  用掌上偶吧真的有女神搭讪哦！感觉棒棒哒！推荐给你哦！让我们一起脱单吧！";
		sp.url = "http://www.dating-app.example/";
		sp.shareType = Platform.SHARE_WEBPAGE;
		Platform plat = ShareSDK.getPlatform(WechatMoments.NAME);
		plat.setPlatformActionListener(this); // 设置分享事件回调
		plat.share(sp); // 执行分享
		// The loading indicator is closed as soon as share returns; the result comes later through
		// the listener methods.
		Utils.closeDialog();
	}
	
	/** 微信分享 **/
	private void weChatShare() {
		Utils.showDialog((Activity) mContext);
		// 初始化ShareSDK
		ShareSDK.initSDK((Activity) mContext);
		Wechat.ShareParams sp = new Wechat.ShareParams();
		sp.title = "偶吧约女神器，一起脱单吧！";
		sp.text = "用掌上偶吧真的有女神搭讪哦！感觉棒棒哒！推荐给你哦！让我们一起脱单吧！";
		sp.url = "http://www.dating-app.example/";
		sp.shareType = Platform.SHARE_WEBPAGE;
		Platform plat = ShareSDK.getPlatform(Wechat.NAME);
		plat.setPlatformActionListener(this); // 设置分享事件回调
		plat.share(sp); // 执行分享
		Utils.closeDialog();
	}
	
	/** 新浪微博分享 **/
	private void shareWeibo() {
		Utils.showDialog((Activity) mContext);
		ShareSDK.initSDK((Activity) mContext);
		SinaWeibo.ShareParams sp = new SinaWeibo.ShareParams();
		//分享标题
		sp.setTitle("偶吧约女神器，一起脱单吧！"); 
		//分享文本
		sp.setText("用掌上偶吧真的有女神搭讪哦！感觉棒棒哒！推荐给你哦！让我们一起脱单吧！http://www.dating-app.example/");  
		sp.setShareType(Platform.SHARE_WEBPAGE);
		Platform plat = ShareSDK.getPlatform(SinaWeibo.NAME);
		plat.setPlatformActionListener(this); // 设置分享事件回调
		plat.share(sp); // 执行分享
		Utils.closeDialog();
	}
	
	/** 分享QQ **/
	private void shareQQ() {
		Utils.showDialog((Activity) mContext);
		ShareSDK.initSDK((Activity) mContext);
		QQ.ShareParams sp = new QQ.ShareParams();
		sp.setTitle("偶吧约女神器，一起脱单吧！");
		sp.setTitleUrl("http://www.dating-app.example/"); // 标题的超链接
		sp.setSite("用掌上偶吧真的有女神搭讪哦！感觉棒棒哒！推荐给你哦！让我们一起脱单吧！");
		sp.setSiteUrl("http://www.dating-app.example/");
		sp.setShareType(Platform.SHARE_WEBPAGE); // 网页
		Platform plat = ShareSDK.getPlatform(QQ.NAME);
		plat.setPlatformActionListener(this);
		plat.share(sp);
		Utils.closeDialog();
	}
	
	@Override
	public void onCancel(Platform arg0, int arg1) {
		Message msg = mHandler.obtainMessage();
		msg.what = SHARED_STATE;
		msg.obj = "取消分享";
		msg.sendToTarget();
	}
	
	@Override
	public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
		// The stored id defaults to "0"; a null reply or one without "result" shows no toast at
		// all.
		String reward = serverDao.getReward(sharedPrefs.getString("id", "0"));
		try {
			if (reward != null) {
				JSONObject js = new JSONObject(reward);
				if (js.has("result")) {
					Message msg = mHandler.obtainMessage();
					msg.what = SHARED_STATE;
					String result = js.getString("result");
					// "0" shows success; "1" shows the server's msg when present, otherwise the
					// fixed failure text.
					if (result.equals("0")) {
						msg.obj = "分享成功";
					} else if (result.equals("1")) {
						msg.obj = js.has("msg") ? js.getString("msg") : "分享失败";
					}
					msg.sendToTarget();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onError(Platform arg0, int arg1, Throwable arg2) {
		Message msg = mHandler.obtainMessage();
		msg.what = SHARED_STATE;
		msg.obj = "分享失败";
		msg.sendToTarget();
	}
}
