/*
 * Shows a centered two-option menu for one chat: clearing the stored history with a friend, or
 * filing a complaint about that friend. showDialog must run first, because it records the user and
 * friend ids, the ServerDao, the Handler and a new single-thread executor that onClick relies on.
 * A complaint is typed into an ObarAlertDialog. The server calls run on the executor, and results
 * come back as toasts posted through the Handler.
 */
package com.android.obar.view;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.android.obar.ChatActivity;
import com.android.obar.R;
import com.android.obar.dao.ServerDao;
import com.android.obar.sqlite.ChatDao;
import com.android.obar.sqlite.ChatDaoImpl;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Dialog_Chat implements View.OnClickListener {
	private TextView openView, secretView, titleView;
	private static Context mContext;
	private LayoutInflater inflater;
	private CustomDialog2 dialog;
	private ChatDao mChatDao;
	private String userId, friendId;
	private ServerDao serverDao;
	private Handler mHandler;
	private ExecutorService executor;
	/**
	 * Lazy holder: the single instance is created when newInstance first touches this class.
	 */
	private static class GetnewInstance {
		private static final Dialog_Chat instance = new Dialog_Chat();
	}

	private Dialog_Chat() {
		inflater = LayoutInflater.from(mContext);
	}

	public static Dialog_Chat newInstance(Context context) {
		mContext = context;
		GetnewInstance.instance.inflater = LayoutInflater.from(context);
		return GetnewInstance.instance;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.function_clearchat:
			// History is cleared only once both ids are set; the list refresh and the dismiss
			// happen only when the context is a ChatActivity.
			if (userId != null && friendId != null) {
				mChatDao.clear(userId, friendId);
				if (mContext instanceof ChatActivity) {
					((ChatActivity) mContext).refreshResentList();
					dialog.dismiss();
				}
			}
			break;
		case R.id.function_doback:
			// executor is null until showDialog has run, so this path shows a toast dialog and
			// stops before opening the complaint input.
			if(executor==null){
				ToastDialog.newInstance(mContext).createDialog("重要提示","数据传输异常,请退出重试");
				return;
			}
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			ObarAlertDialog.newInstance(mContext).createDialog("请输入投诉内容",null,new ObarAlertDialog.doEnsuer(){
				@Override
				public void doback(final Context mContext, final String data) {
					// An empty input only shows a prompt and sends nothing.
					if(data==null||data.length()==0){
						Toast.makeText(mContext, "请输入投诉内容",Toast.LENGTH_SHORT).show();
					}else{
						executor.execute(new Runnable(){

							@Override
							public void run() {
								// The toast depends only on setFriend's result: 0 gives success,
								// any other value gives failure, and addComplaint runs either way.
								final int r=serverDao.setFriend(userId, friendId, 0, 1);
								serverDao.addComplaint(friendId,data,"");
								if(r==0){
									//投诉成功，显示结果
									mHandler.post(new Runnable(){
										@Override
										public void run() {
											Toast.makeText(mContext,"投诉成功",Toast.LENGTH_SHORT).show();
										}
									});
								}else{
									//投诉失败
									mHandler.post(new Runnable(){
										@Override
										public void run() {
											Toast.makeText(mContext,"投诉失败",Toast.LENGTH_SHORT).show();
										}
									});
								}
							}
						});
					}
				}				
			},new ObarAlertDialog.doCancle(){
				@Override
				public void doback() {
					ObarAlertDialog.newInstance(mContext).dismiss();
				}				
			});		
			break;
		}
		// The isShowing check skips a menu already dismissed above, and it also closes the menu
		// when clearing was skipped.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * 
	 * @param userId
	 *            当前用户id
	 * @param friendId
	 *            聊天对象id
	 */
	public void showDialog(final String userId,final String friendId,final ServerDao serv,final Handler handler) {
		// Each showDialog creates a new executor and replaces the earlier one.
		executor=Executors.newSingleThreadExecutor();
		mChatDao = new ChatDaoImpl(mContext);
		this.userId = userId;
		this.friendId = friendId;
		serverDao=serv;
		mHandler=handler;
		View convertView = inflater.inflate(R.layout.dialog_chat_dofunction, null);
		convertView.findViewById(R.id.function_clearchat).setOnClickListener(this);
		convertView.findViewById(R.id.function_doback).setOnClickListener(this);
		CustomDialog2.Builder builder = new CustomDialog2.Builder(mContext);
		builder.setContentView(convertView);
		dialog = builder.create();
		Window window = this.dialog.getWindow();
		window.setGravity(Gravity.CENTER);
		int deviceWidth = mContext.getResources().getDisplayMetrics().widthPixels;
		WindowManager.LayoutParams lp = window.getAttributes();
		// Same width rule as elsewhere, for example 720 pixels wide gives 540.
		lp.width = deviceWidth * 3 / 4;
		window.setAttributes(lp);
		dialog.show();
	}
}
