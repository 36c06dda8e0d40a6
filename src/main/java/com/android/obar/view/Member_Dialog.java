/*
 * Offers block and complaint actions on another user through a small dialog, held as one shared
 * instance. newInstance records the caller's context and returns that instance. showDialog must be
 * called next: it stores the user and friend ids, the ServerDao and the Handler, creates a
 * single-thread executor and shows the dialog with this object as click listener. onClick
 * dismisses the dialog, runs the server call for the pressed action on the executor and posts a
 * result toast through the given Handler. Before the first showDialog, onClick only shows an error
 * dialog.
 */
package com.android.obar.view;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.obar.R;
import com.android.obar.dao.ServerDao;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 设置单例模式
 *     懒汉式单例
 */
public class Member_Dialog implements View.OnClickListener {
	/**
	 * Static and replaced on every newInstance call, so dialogs and toasts use the context of the
	 * latest caller.
	 */
	private static Context mContext;
	/**
	 * Set when the single instance is constructed, at the first newInstance call, and given each
	 * later caller's context.
	 */
	private LayoutInflater inflater = LayoutInflater.from(mContext);
	private CustomDialog2 dialog;
	private ServerDao serverDao;
	private String userId;
	private String friendId;
	private Handler mHandler;
	/**
	 * Stays null until the first showDialog, which is what onClick checks for.
	 */
	private ExecutorService executor;
	//获取单例
	public static   Member_Dialog newInstance(Context context){
		mContext = context;
		// Refreshed on each call so the next showDialog inflates with this context.
		GetnewInstance.instance.inflater = LayoutInflater.from(context);
		return GetnewInstance.instance;
	}
	/**
	 * The holder class is initialized on first access, inside the first newInstance call after
	 * mContext is set, so the instance is created lazily and once; class loading guards against
	 * concurrent creation.
	 */
	private static class GetnewInstance{
		private static final Member_Dialog instance = new Member_Dialog();
	}
	private Member_Dialog(){}

	@Override
	public void onClick(View v) {
		if (executor == null) {
			ToastDialog.newInstance(mContext).createDialog("重要提示", "数据传输异常,请退出重试");
		}else{
			
		if (dialog != null && dialog.isShowing() ) {
			dialog.dismiss();
		}
		switch (v.getId()) {
		case R.id.memberdialog_complaint:
			// The complaint text is collected in a second dialog, and the server calls run only
			// after it is confirmed.
			ObarAlertDialog.newInstance(mContext).createDialog("请输入投诉内容", null, new ObarAlertDialog.doEnsuer() {
				@Override
				public void doback(Context mContext, final String text) {
					// Null or empty input shows a toast and sends nothing.
					if (text==null || text.length()==0) {
						Toast.makeText(mContext, "请输入投诉内容", Toast.LENGTH_SHORT).show();
					}else {
						executor.execute(new Runnable() {
							@Override
							public void run() {
								// Runs on the executor thread, so both server calls block only
								// that thread; the reported result comes from setFriend alone,
								// with 0 read as success.
								final int t = serverDao.setFriend(userId, friendId, 0, 1);
								serverDao.addComplaint(friendId, text, "");
								if (t == 0) {
									// Toasts are posted to the Handler passed to showDialog, so
									// they are shown on that Handler's thread.
									mHandler.post(new Runnable() {
										public void run() {
											Toast.makeText(mContext, "投诉成功", Toast.LENGTH_SHORT).show();
										}
									});
								} else {
									mHandler.post(new Runnable() {
										public void run() {
											Toast.makeText(mContext, "投诉失败", Toast.LENGTH_SHORT).show();
										}
									});
								}
							}
						});
					}
					
				}
			}, new ObarAlertDialog.doCancle() {
				@Override
				public void doback() {
					ObarAlertDialog.newInstance(mContext).dismiss();
				}
			});
			break;
		case R.id.memberdialog_black:
			executor.execute(new Runnable() {
				
				@Override
				public void run() {
					executor.execute(new Runnable() {
						@Override
						public void run() {
							// Same setFriend arguments as the complaint path, with 0 read as
							// success.
							int t = serverDao.setFriend(userId,friendId,0,1);
							if (t==0) {
								mHandler.post(new Runnable() {
									public void run() {
										Toast.makeText(mContext, "拉黑成功", Toast.LENGTH_SHORT).show();	
									}
								});
							}else {
								mHandler.post(new Runnable() {
									public void run() {
										Toast.makeText(mContext, "拉黑失败", Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					});
				}
			});
			break;
		}
		if (dialog!=null&&dialog.isShowing()) {
			dialog.dismiss();
		}
		} 
	}
	/**
	 *  <p>显示拉黑/投诉操作的弹出Dialog</p>
	 */
	public void showDialog(String  userId , String  friendId , ServerDao  serv , Handler  handler){
		// A fresh executor for each showing, so this showing's actions run one at a time in the
		// order pressed.
		executor = Executors.newSingleThreadExecutor();
		this.userId = userId;
		this.friendId = friendId;
		this.serverDao = serv;
		this.mHandler  = handler;
		View convertView = inflater.inflate(R.layout.dialog_member, null);
		convertView.findViewById(R.id.memberdialog_black).setOnClickListener(this);
		convertView.findViewById(R.id.memberdialog_complaint).setOnClickListener(this);
		CustomDialog2.Builder builder = new CustomDialog2.Builder(mContext);
		builder.setContentView(convertView);
		dialog = builder.create();
		Window window = dialog.getWindow();
		window.setGravity(Gravity.CENTER);
		int width = mContext.getResources().getDisplayMetrics().widthPixels;
		WindowManager.LayoutParams contentViewParams = window.getAttributes();
		// Three quarters of the screen width, so 720 px gives 540 px.
		contentViewParams.width = width * 3 / 4;
		window.setAttributes(contentViewParams);
		dialog.show();
	}

}
