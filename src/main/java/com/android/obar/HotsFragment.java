/*
 * Shows a paged list of users fetched from the server, one card per user, and loads the next page
 * as the user scrolls. onViewCreated sets up the views and preferences, then initThread queues a
 * request on executorService. The worker stores the page in pageItems and allItems and posts a
 * result code to mHandler. On the main thread, mHandler either builds cards in parpView or shows
 * an error dialog. The isSearch flag is shared by onTouch, the worker start and mHandler, so a
 * touch starts a new request only after the last one has reported back.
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

public class HotsFragment extends BaseFragment implements View.OnTouchListener {
	/**
	 * Set true when a request starts and flipped back by mHandler; onTouch loads more only while
	 * it is false.
	 */
	private boolean isSearch = false;
	/**
	 * Set only when the host context is a MeetingActivity; parpView inflates every card with it,
	 * and initDate warns the user when it is null.
	 */
	private LayoutInflater inflater = null;
	private final static int STATE_SUCCESS = 100;
	private final static int STATE_FAILED = 101;
	private String userId;
	private String userName;
	private String userRole;
	private LinearLayout rootView;
	/**
	 * Parsed from the stored string at start; Integer.parseInt throws if the stored value is not a
	 * whole number.
	 */
	private int singlePlay = 0;
	/**
	 * Next page number to request; onViewCreated starts it at 1 and it grows only after a
	 * non-empty page, so a failed page is asked for again on the next load.
	 */
	private int page = 0;
	private ToastDialog dialog;
	private TextView fragment_refresh;
	private List<NearItem> pageItems = null;
	private List<NearItem> allItems = null;
	private BitmapTools tools = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (mContext instanceof MeetingActivity) {
			this.inflater = LayoutInflater.from(mContext);
		}
		// The view is inflated with the inflater passed in by the framework, not with the field
		// set above.
		return inflater.inflate(R.layout.fragment_hots, container, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	private void initView(View view) {
		dialog = ToastDialog.newInstance(mContext);
		// The layout root must be a ScrollView; otherwise the touch listener, rootView and
		// fragment_refresh stay unset.
		if (view instanceof ScrollView) {
			view.setOnTouchListener(this);
			fragment_refresh = (TextView) view
					.findViewById(R.id.fragment_refresh);
			rootView = (LinearLayout) view.findViewById(R.id.hots_rootView);
		}

	}

	private void initDate() {
		// Missing preferences fall back to empty strings, which the check below treats as failed
		// user data.
		userId = sharedPrefs.getString("id", "");
		userName = sharedPrefs.getString("name", "");
		userRole = sharedPrefs.getString("role", "");
		singlePlay = Integer.parseInt(sharedPrefs.getString("singlePay", "0"));
		// The warning shows only when a password is stored and the id or role is empty or the
		// inflater could not be set.
		if ((userId.equals("") || userRole.equals("") || inflater == null)
				&& sharedPrefs.getString("password", "").length() > 0) {
			dialog.createDialog("重要提示", "用户资料获取失败,请尝试结束程序重新获取");
		}

		pageItems = new ArrayList<NearItem>();
		allItems = new ArrayList<NearItem>();
		tools = BitmapTools.getInstance(mContext);

	}

	private void initThread() {
		// Only queuing the task holds the lock on executorService; the task itself runs later,
		// outside it.
		synchronized (executorService) {
			executorService.execute(new Runnable() {

				@Override
				public void run() {
					if (pageItems == null) {
						pageItems = new ArrayList<NearItem>();

					} else {
						pageItems.clear();
					}
					// This replaces the list object, so pageItems holds only the newest page for
					// parpView, while allItems keeps every page.
					pageItems = serverDao.getNearListByIncome(
							userRole.equals("0") ? "1" : "0", page + "");
					// A null or empty page counts as failure, and page and allItems change only on
					// success. The role sent is the opposite of the user's: role "0" asks with
					// "1", and any other role asks with "0".
					if (pageItems == null || pageItems.size() == 0) {
						mHandler.obtainMessage(STATE_FAILED).sendToTarget();
					} else {
						page++;
						allItems.addAll(pageItems);
						mHandler.obtainMessage(STATE_SUCCESS).sendToTarget();
					}
				}
			});
		}
	}

	/**
	 * Built with no Looper argument, so it delivers on the thread that created the fragment. Both
	 * result codes flip isSearch, so a failed load can be retried by touch.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// isSearch is true before each request starts, so this flip clears it once the
			// request's page has been handled and lets onTouch trigger the next load.
			isSearch = !isSearch;
			switch (msg.what) {
			case STATE_SUCCESS:
				parpView();
				break;
			case STATE_FAILED:
				dialog.createDialog("重要提示", "获取人气信息失败,请稍后重试....");
				break;
			}
		};
	};

	@SuppressLint("NewApi")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// page and isSearch are set before the first request, so onTouch cannot start a second one
		// meanwhile; initView must run before initDate, which uses the dialog it creates.
		page = 1;
		isSearch = true;
		initView(view);
		initDate();
		initThread();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v instanceof ScrollView) {
			int[] location = new int[2];
			// The refresh label's top is read in screen coordinates. A load starts once it is
			// above mScreenSize[1] plus 50 pixels, no request is pending and at least one card
			// exists, so an empty list never asks for more by touch.
			fragment_refresh.getLocationOnScreen(location);
			// 列表底部进入屏幕时加载下一页
			if (!isSearch
					&& (rootView.getChildCount() > 0)
					&& location[1] < mScreenSize[1] + 50) {
				isSearch = true;
				initThread();
			}
		}
		// Returning false lets the ScrollView still handle the touch and scroll.
		return false;
	}

	@SuppressLint("NewApi")
	private void parpView() {
		if (pageItems != null && pageItems.size() > 0) {
			for (int index = 0; index < pageItems.size(); index++) {
				// Inflated with no parent, so the sizes are set by hand below.
				View view = inflater.inflate(R.layout.fragment_hots_item, null);
				if (view instanceof LinearLayout) {
					final NearItem item = pageItems.get(index);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					hots_icon = (ImageView) view.findViewById(R.id.hots_icon);
					// The image is as wide as mScreenSize[0] and 9/8 as tall, replacing
					// MATCH_PARENT; a width of 720 gives 720x810.
					params.width = mScreenSize[0];
					params.height = mScreenSize[0] * 9 / 8;
					params.setMargins(0, 0, 0, 0);
					hots_icon.setLayoutParams(params);
					hots_icon.setBackgroundColor(mContext.getResources().getColor(R.color.Black));
					hots_icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_loading));
					//通知加载器调整。
					tools.countImageViewSize(params.width, params.height);
					// A non-null return is shown at once; the callback sets any non-null bitmap it
					// is later given on the ImageView it receives.
					Bitmap bitmap = tools.showBitmap(item.getId() + ".jpg",
							hots_icon, "ICON", new BitmapTools.ImageCallBack() {
								@Override
								public void doback(ImageView imageView,
										Bitmap bitmap) {
									if (bitmap != null)
										imageView.setImageBitmap(bitmap);
								}
							});
					if (bitmap != null) {
						hots_icon.setImageBitmap(bitmap);
					}
					// The listener captures item, not the shared hots_ fields, which are
					// reassigned for each card.
					hots_icon.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setClass(mContext, MemberActivity2.class);
							// Null fields are sent as empty strings.
							intent.putExtra("id", item.getId()==null?"":item.getId());
							intent.putExtra("name", item.getName()==null?"":item.getName());
							intent.putExtra("sex", item.getSex()==null?"":item.getSex());
							intent.putExtra("role", item.getRole()+""==null?"":item.getRole()+"");
							intent.putExtra("singlePay", (item.getSinglePay()+"").equals("")?"":item.getSinglePay()+"");
							
							startActivity(intent);
						}
					});

					hots_username = (TextView) view
							.findViewById(R.id.hots_username);
					hots_user_sign = (TextView) view
							.findViewById(R.id.hots_user_sign);
					hots_sex = (TextView) view.findViewById(R.id.hots_sex);
					hots_signature = (TextView) view
							.findViewById(R.id.hots_signature);

					hots_username.setText(item.getName());
					hots_user_sign.setText("(已获得金币:" + item.getGoldCoin() + ")");
					Drawable draw = null;
					String sex = item.getSex();
					// "0" and "1" pick an icon, and any other value (or none) shows none.
					if ("0".equals(sex)) {
						draw = mContext.getResources().getDrawable(
								R.drawable.activity_index_image_man);
					} else if ("1".equals(sex)) {
						draw = mContext.getResources().getDrawable(
								R.drawable.activity_index_image_woman);
					}
					if (draw != null) {
						draw.setBounds(0, 0, draw.getMinimumWidth(),
								draw.getMinimumHeight());
						hots_sex.setCompoundDrawables(draw, null, null, null);
					}
					hots_sex.setText(ABSTools.loadAge(item.getBirthday()) + "岁"
							+ "|" + ABSTools.loadConstellation(item
								.getBirthday()));
					hots_signature.setText(item.getSignature());

					// A blank view of padding_medium height follows each card as a gap.
					LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					int space = (int) mContext.getResources().getDimension(
							R.dimen.padding_medium);
					View spacer = new View(mContext);
					spacerParams.width = mScreenSize[0];
					spacerParams.height = space;
					spacer.setBackground(null);
					spacer.setLayoutParams(spacerParams);
					rootView.addView(view);
					rootView.addView(spacer);
				}
			}
		}
	}

	/**
	 * Rebound for each card inside parpView; after the loop they point at the last card's views.
	 */
	private ImageView hots_icon;
	private TextView hots_username;
	private TextView hots_user_sign;
	private TextView hots_sex;
	private TextView hots_signature;
}
