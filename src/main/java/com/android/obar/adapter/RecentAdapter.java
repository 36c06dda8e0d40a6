/*
 * Binds RecentItem conversations to swipeable rows and handles the delete button on each row's
 * back view. Unlike most adapters here, setItems keeps the caller's list itself, so RecentActivity
 * can remove entries from that same list during dismissal and then refresh. A delete first removes
 * the conversation through ChatDao by friend id. It then closes the row animation, asks the
 * SwipeListView to dismiss the row, and sends an ordered broadcast so unread counts elsewhere are
 * refreshed.
 */
package com.android.obar.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.obar.R;
import com.android.obar.RecentActivity;
import com.android.obar.bean.ChatItem;
import com.android.obar.bean.RecentItem;
import com.android.obar.sqlite.ChatDao;
import com.android.obar.sqlite.ChatDaoImpl;
import com.android.obar.swipelistview.listview.SwipeListView;
import com.android.obar.tool.EmojiTool;
import com.android.obar.util.BitmapTools;

import java.util.ArrayList;
import java.util.List;

/**
 * 最近会话列表(RecentActivity的SwipeListView)的Adapter。
 * 前视图显示好友头像、昵称、最后一条消息、时间和未读数，点击由RecentActivity处理(进入聊天)；
 * 滑动后露出的删除按钮在这里处理：删除该会话，再由SwipeListView移除这一行。
 */
public class RecentAdapter extends OubaBaseAdapter {
	private Context mContext;
	private LayoutInflater inflater;
	private SwipeListView mSwipeListView;
	private RecentActivity mActivity;
	private ChatDao chatDao;
	private BitmapTools tools;
	private List<RecentItem> items;

	/**
	 * @param sharedPrefs 当前用户的配置(删除会话只需好友Id，未使用)
	 * @param listView 删除后用来关闭并移除该行
	 * @param activity 删除后用来发送未读数同步广播
	 */
	public RecentAdapter(Context context, SharedPreferences sharedPrefs,
			SwipeListView listView, RecentActivity activity) {
		super(context);
		mContext = context;
		mSwipeListView = listView;
		mActivity = activity;
		items = new ArrayList<RecentItem>();
		inflater = LayoutInflater.from(context);
		// The DAO is created once per adapter and is used only by the delete button.
		chatDao = new ChatDaoImpl(context);
		tools = BitmapTools.getInstance(context);
	}

	/**
	 * 保存调用者的集合本身(不复制)：RecentActivity在onDismiss中从同一集合删除条目后调用notifyDataSetChanged。
	 * null视为空集合。
	 */
	public void setItems(List<RecentItem> items) {
		if (items == null) {
			this.items = new ArrayList<RecentItem>();
		} else {
			this.items = items;
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.recent_item, null);
			holder.del = (Button) convertView.findViewById(R.id.recent_item_del);
			holder.icon = (ImageView) convertView.findViewById(R.id.recent_item_icon);
			holder.name = (TextView) convertView.findViewById(R.id.recent_item_name);
			holder.content = (TextView) convertView.findViewById(R.id.recent_item_content);
			holder.time = (TextView) convertView.findViewById(R.id.recent_item_time);
			holder.unread = (TextView) convertView.findViewById(R.id.recent_item_unread);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final RecentItem item = items.get(position);

		// The avatar is loaded from the item's user icon name at the image_medium size. The head
		// icon is shown until the callback sets the picture.
		int size = (int) mContext.getResources().getDimension(R.dimen.image_medium);
		tools.countImageViewSize(size, size);
		Bitmap bitmap = tools.showBitmap(item.getUserIcon(), holder.icon,
				BitmapTools.ICON, new BitmapTools.ImageCallBack() {
					@Override
					public void doback(ImageView imageView, Bitmap bitmap) {
						if (bitmap != null)
							imageView.setImageBitmap(bitmap);
					}
				});
		if (bitmap != null) {
			holder.icon.setImageBitmap(bitmap);
		} else {
			holder.icon.setImageResource(R.drawable.head);
		}

		holder.name.setText(item.getFriendName());
		// 语音和图片消息的内容是文件地址，只显示消息类型
		switch (item.getMini_type()) {
		case ChatItem.TYPE_RECORD:
			holder.content.setText("一条语音信息");
			break;
		case ChatItem.TYPE_IMAGE:
			holder.content.setText("一张照片");
			break;
		default:
			holder.content.setText(item.getmContent() == null ? ""
					: EmojiTool.ios2Android(item.getmContent()));
			break;
		}
		holder.time.setText(item.getAddTime());
		// Visibility is set in both branches, so a reused row never keeps a badge from a
		// conversation that had unread messages. A count of zero or less hides the badge.
		if (item.getUnreadCount() > 0) {
			holder.unread.setText(item.getUnreadCount() + "");
			holder.unread.setVisibility(View.VISIBLE);
		} else {
			holder.unread.setVisibility(View.GONE);
		}

		// 删除按钮在后视图右侧，宽为屏幕宽度的三分之一(与SwipeListView的offsetLeft对应)
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				showOnScreenSize()[0] / 3, RelativeLayout.LayoutParams.MATCH_PARENT);
		// For example, a 1080 px wide screen gives a 360 px wide button filling the row's height.
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		holder.del.setLayoutParams(params);
		// The listener is replaced on every bind, so the captured position and item always match
		// the row currently shown.
		holder.del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The result of delRecent decides the path. Only on success is the row dismissed
				// and the broadcast sent; on failure the row just slides closed and a toast
				// reports it.
				if (chatDao.delRecent(item.getUserId())) {
					mSwipeListView.closeAnimate(position); //关闭动画
					mSwipeListView.dismiss(position); //在列表中移除此项(RecentActivity.onDismiss)
					// 与主界面同步未读会话的消息数量
					mActivity.sendOrderedBroadcast(new Intent("com.android.obar.mainreceive"), null);
				} else {
					mSwipeListView.closeAnimate(position);
					Toast.makeText(mContext, "删除失败", Toast.LENGTH_SHORT).show();
				}
			}
		});
		return convertView;
	}

	private class ViewHolder {
		private ImageView icon;
		private TextView name;
		private TextView content;
		private TextView time;
		private TextView unread;
		private Button del;
	}
}
