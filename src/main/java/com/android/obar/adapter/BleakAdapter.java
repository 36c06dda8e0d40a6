/*
 * Drives a swipeable blacklist where each row has a delete button that asks the server to change
 * the relationship and then removes the row. It keeps the caller's list itself and loads avatars
 * through BitmapTools by the item's icon value. It depends on the SwipeListView, ServerDao,
 * SharedPreferences and Handler passed in. A delete click runs the server call on a new
 * single-thread executor, then posts back through the Handler, which closes and dismisses the row
 * or shows a failure toast.
 */
package com.android.obar.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.obar.R;
import com.android.obar.bean.FriendItem;
import com.android.obar.dao.ServerDao;
import com.android.obar.swipelistview.listview.SwipeListView;
import com.android.obar.util.BitmapTools;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 黑名单
 */
public class BleakAdapter extends BaseAdapter {
	private Context mContext;
	//黑名单集合
	private List<FriendItem> bleakList;
	private LayoutInflater inflater;
	private BitmapTools tools;
	private SharedPreferences mShare;
	private ServerDao serv;
	private SwipeListView mSwipeListView;
	private Handler mHandler;

	/**
	 * All collaborators come from the caller; the posted work touches views and shows a toast, so
	 * the handler needs to run on the main thread.
	 */
	public BleakAdapter(Context ctx,SwipeListView list,ServerDao serverDao,SharedPreferences share,Handler handler) {
		mContext = ctx;
		bleakList = new ArrayList<FriendItem>();
		inflater = LayoutInflater.from(ctx);
		tools = BitmapTools.getInstance(mContext);
		serv = serverDao;
		mShare = share;
		mSwipeListView = list;
		mHandler = handler;
	}

	public void setItems(List<FriendItem> friendList) {
		if (friendList == null) {
			bleakList = new ArrayList<FriendItem>();
		} else {
			// Keeps the given list itself, not a copy, so later changes the caller makes appear
			// after the next notifyDataSetChanged.
			bleakList = friendList;
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return bleakList.size();
	}

	@Override
	public FriendItem getItem(int position) {
		return bleakList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (null == convertView) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.activity_friend_bleak_item,
					null);
			holder.bleak_btn_del = (Button) convertView
					.findViewById(R.id.friend_bleak_item_del_info);
			holder.bleak_icon = (ImageView) convertView
					.findViewById(R.id.friend_bleak_item_icon);
			holder.bleak_name = (TextView) convertView
					.findViewById(R.id.friend_bleak_item_name);
			holder.bleak_sex = (TextView) convertView
					.findViewById(R.id.friend_bleak_item_sex);
			holder.bleak_description = (TextView) convertView
					.findViewById(R.id.friend_bleak_item_description);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final FriendItem item = bleakList.get(position);
		tools.countImageViewSize(holder.bleak_icon);
		// showBitmap may hand back a bitmap at once, which is set directly; otherwise the callback
		// sets the image when it becomes available.
		Bitmap bitmap = tools.showBitmap(item.getIcon(),
				holder.bleak_icon, "ICON", new BitmapTools.ImageCallBack() {
					@Override
					public void doback(ImageView imageView, Bitmap bm) {
						imageView.setImageBitmap(bm);
					}
				});
		if (bitmap != null) {
			holder.bleak_icon.setImageBitmap(bitmap);
		}
		holder.bleak_name.setText(item.getName());
		holder.bleak_sex.setText(item.getSex().equals("0") ? "男" : "女");
		holder.bleak_description.setText(item.getIntroduction());
		// Measuring with UNSPECIFIED specs gives the row's natural height, which becomes the
		// delete button's height.
		int w = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int scalex = mContext.getResources().getDisplayMetrics().widthPixels;
		convertView.measure(w, h);
		int scaleY = convertView.getMeasuredHeight();
		RelativeLayout.LayoutParams parmas = new RelativeLayout.LayoutParams(
				scalex / 3, scaleY);
		holder.bleak_btn_del.setLayoutParams(parmas);
		holder.bleak_btn_del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ExecutorService executor = Executors.newSingleThreadExecutor();
				// The server call runs off the UI thread, and its result is handed back through
				// mHandler.
				executor.execute(new Runnable() {
					@Override
					public synchronized void run() {
						//调用服务器接口修改好友关系
						int state = serv.setFriend(mShare.getString("id", "0"), item.getId(), 1, 0);
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								// A result of 0 closes the swipe and dismisses the row at that
								// position; any other result closes it and shows 删除失败.
								if (state == 0) {
									mSwipeListView.closeAnimate(position); //关闭动画
									mSwipeListView.dismiss(position);//在列表中移除此项
								} else {
									mSwipeListView.closeAnimate(position); //关闭动画
									Toast.makeText(mContext, "删除失败", Toast.LENGTH_SHORT)
									.show();
								}
							}
						});
					}
				});
			}
		});
		return convertView;
	}
	
	/**
	 * 黑名单Item
	 */
	private class ViewHolder {
		private ImageView bleak_icon;
		private TextView bleak_name;
		private TextView bleak_sex;
		private TextView bleak_description;
		private Button bleak_btn_del;
	}
}
