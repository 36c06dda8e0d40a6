/*
 * A fragment that searches users by the text typed into an edit field and lists the matches as
 * clickable rows. onCreateView inflates the layout, then onViewCreated runs initView to bind
 * widgets and initDate to load the stored user data and the image loader. A click checks the
 * input, shows a progress dialog and submits a task to executorService that calls
 * serverDao.findUserList. The task posts STATE_SUCCESS or STATE_FAILED to mHandler, which closes
 * the dialog, clears isSearching and either builds rows with parpView or shows a not-found
 * message. The worker and handler share the results, allItems, page and isSearching fields.
 */
package com.android.obar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.obar.bean.FriendItem;
import com.android.obar.tool.ABSTools;
import com.android.obar.tool.FastBlur;
import com.android.obar.util.BitmapWithDownLoadUtils;
import com.android.obar.util.Utils;
import com.android.obar.view.ToastDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class FoundFragment extends BaseFragment implements View.OnClickListener {
	private static final int STATE_FAILED = 101;// 搜索失败
	private static final int STATE_SUCCESS = 100;// 搜索成功
	private android.widget.LinearLayout rootView;// 根视图
	private boolean isSearching = false;// 是否正在搜索中;
	private int singlePlay = 0;// 用户收费标志
	private LayoutInflater inflater;// 创建View的inflater,内容等
	private String userId, userName, userRole;// 用户数据
	private int page = 0;// 当前搜索页面
	private List<FriendItem> results = null;
	private List<FriendItem> allItems = null;// 所有列表项
	private String mContent = null;// 搜索内容
	private EditText editor;// 输入框

	// 网络加载
	private BitmapWithDownLoadUtils bitmapUtils = new BitmapWithDownLoadUtils();
	private ImageLoader mImageLoader;// 下载器对象
	private DisplayImageOptions options;// 下载图片的Bitmap对象定义
	// 显示文字内容
	private TextView found_message, found_username, found_distance, found_sign,
			found_age, found_signature;// 结果提示
	private ToastDialog dialog;// 弹出窗口

	// 消息处理
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Utils.closeDialog();
			// the search ends once its result has been shown
			isSearching = isSearching == true ? false : isSearching;
			switch (msg.what) {
			case STATE_SUCCESS:
				found_message.setText("搜索结果:");
				parpView();
				break;
			case STATE_FAILED:
				found_message.setText("没有找到任何有关于'" + editor.getText().toString().trim()
						+ "'的搜索结果!");
				rootView.removeAllViews();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflater field is set only when mContext is a MeetingActivity; parpView inflates
		// rows through this field, while the next line uses the parameter that shadows it.
		if (mContext instanceof MeetingActivity)
			this.inflater = LayoutInflater.from(mContext);
		return inflater.inflate(R.layout.fragment_found, container, false);
	}

	@Override
	public void onClick(View v) {
		mContent = editor.getText().toString().trim();
		if (mContent == null || mContent.length() == 0) {
			dialog.createDialog("重要提示",
					mContext.getResources().getString(R.string.found_edit_hint));
			return;
		} else {
			// isSearching is set to true inside the worker task and back to false in mHandler, so
			// a click while it is true only shows a toast.
			if (isSearching) {
				Toast.makeText(mContext, "正在为您搜索,请不要重复点击....",
						Toast.LENGTH_SHORT).show();
			} else {
				// 启动线程搜索
				Utils.showDialog(mContext);
				initThread();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	private void initView(View view) {
		dialog = ToastDialog.newInstance(mContext);
		// 加载背景图片
		Bitmap oldBitmap = ((BitmapDrawable) mContext
				.getResources().getDrawable(R.drawable.style_background)).getBitmap();
		FastBlur.blur(mContext, oldBitmap, view, 60);
		// 失去焦点时切换软键盘
		if (view instanceof ScrollView) {
			rootView = (android.widget.LinearLayout) view.findViewById(R.id.found_result);
			view.findViewById(R.id.found_submit).setOnClickListener(this);
			editor = (EditText) view.findViewById(R.id.found_edit);
			found_message = (TextView) view.findViewById(R.id.found_message);
			editor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						InputMethodManager imm = (InputMethodManager) mContext
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						// Toggles the soft keyboard with HIDE_NOT_ALWAYS when the editor loses
						// focus.
						imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			});
		}
	}

	// 用户数据,文件
	private void initDate() {
		userId = sharedPrefs.getString("id", "");
		userName = sharedPrefs.getString("name", "");
		userRole = sharedPrefs.getString("role", "");
		// The stored "singlePay" string is parsed as an int; when it is missing the default "0"
		// gives 0, and a non-numeric value makes parseInt throw NumberFormatException.
		singlePlay = Integer.parseInt(sharedPrefs.getString("singlePay", "0"));
		// The warning appears only when a password is stored and the id or role is empty or the
		// inflater field was never set.
		if ((userId.equals("") || userRole.equals("") || inflater == null)
				&& sharedPrefs.getString("password", "").length() > 0)
			dialog.createDialog("重要提示", "用户资料获取失败,请尝试结束程序重新获取");
		results = new ArrayList<FriendItem>();
		allItems = new ArrayList<FriendItem>();
		// 配置加载图片参数对象
		mImageLoader = bitmapUtils.initImageLoader(mContext, "ouba");
		// Rows show a loading, empty or failed placeholder; caching is off in memory and on disk,
		// and RGB_565 stores 2 bytes per pixel.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.icon_loading)
				.showImageForEmptyUri(R.drawable.icon_empty)
				.showImageOnFail(R.drawable.icon_failed).cacheInMemory(false)
				.cacheOnDisc(false).bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	private void initThread() {
		// The lock covers only the submit call; the Runnable itself runs later on an executor
		// thread.
		synchronized (executorService) {
			executorService.execute(new Runnable() {

				@Override
				public void run() {
					isSearching = isSearching == false ? true : isSearching;
					if (results == null)
						results = new ArrayList<FriendItem>();
					else
						results.clear();

					// The field is replaced by the list the server returns, and parpView later
					// reads this same field.
					results = serverDao.findUserList(mContent);

					// A null or empty list counts as failure. Otherwise page grows by one, and
					// allItems keeps the rows of every successful search because nothing here
					// clears it.
					if (results == null || results.size() == 0) {
						mHandler.obtainMessage(STATE_FAILED).sendToTarget();
					} else {
						page += 1;// 搜索页面增加
						allItems.addAll(results);// 添加进allItems
						mHandler.obtainMessage(STATE_SUCCESS).sendToTarget();
					}
				}
			});
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initView(view);
		initDate();
	}
	
	private ImageView found_icon;//头像
	@SuppressLint("NewApi")
	private void parpView(){
		// Rows from the previous search are removed before the new ones are added.
		if (rootView.getChildCount() != 0) {
			rootView.removeAllViews();
		}
		if (results != null && results.size() > 0) {
			for (int i = 0; i < results.size(); i++) {
				View innerView = inflater.inflate(R.layout.fragment_found_item, null);
				// Only items whose layout root is a LinearLayout get filled and added.
				if (innerView instanceof android.widget.LinearLayout) {
					final FriendItem item = results.get(i);
					found_icon = (ImageView) innerView.findViewById(R.id.fragment_found_icon);		
					// The icon address is built from the item id, so id 42 requests the file named
					// 42_120.jpg.
					mImageLoader.displayImage(
							"http://api.sample-service.example/cache/icon/" + item.getId() + "_120.jpg",
							 found_icon, options);
					//用完清除缓存
					mImageLoader.clearMemoryCache();
					mImageLoader.clearDiscCache();
					
					found_username = (TextView) innerView.findViewById(R.id.fragment_found_name);
					found_distance = (TextView) innerView.findViewById(R.id.fragment_found_distance);
					found_age = (TextView) innerView.findViewById(R.id.fragment_found_age);					
					found_sign = (TextView) innerView.findViewById(R.id.fragment_found_sign);
					found_signature = (TextView) innerView.findViewById(R.id.fragment_found_signation);
					found_username.setText(item.getName());
					found_sign.setText(ABSTools.loadConstellation(item.getBirthday()));
					found_age.setText(new StringBuilder().append(ABSTools.loadAge(item.getBirthday())).append("岁").toString());
					found_signature.setText(item.getIntroduction());
					String sex = item.getSex();
					Drawable drawable = null;
					// Sex "0" gets the man icon and "1" the woman icon; any other value leaves the
					// age text without an icon.
					if ("0".equals(sex))
						drawable = mContext.getResources().getDrawable(R.drawable.activity_index_image_man);
					if ("1".equals(sex))
						drawable = mContext.getResources().getDrawable(R.drawable.activity_index_image_woman);
					if (drawable != null) {
						// setCompoundDrawables draws nothing unless the drawable has bounds, so
						// they are set to its minimum size.
						drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
						found_age.setCompoundDrawables(drawable, null, null, null);
					}
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
							android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
					int paddingSmall = (int) mContext.getResources().getDimension(
							R.dimen.padding_small);
					// A spacer the full screen width (mScreenSize[0]) and padding_small high
					// follows each row, so three results add six children.
					final View spacer = new View(mContext);
					params.width = mScreenSize[0];
					params.height = paddingSmall;

					// setBackground needs API level 16, which is why parpView carries
					// @SuppressLint("NewApi").
					spacer.setBackground(null);
					spacer.setLayoutParams(params);
					// A tap opens MemberActivity2 for that item, passing id, name and sex with
					// null replaced by "", and role and singlePay turned into strings with a
					// StringBuilder.
					innerView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setClass(mContext,MemberActivity2.class);
							intent.putExtra("id",item.getId() == null ? "" : item.getId());
							intent.putExtra("name",item.getName() == null ? "" : item.getName());
							intent.putExtra("sex",item.getSex() == null ? "" : item.getSex());
							intent.putExtra("role",new StringBuilder().append(item.getRole()).toString() == null ? "" : new StringBuilder().append(item.getRole()).toString());
							intent.putExtra("singlePay",new StringBuilder().append(item.getSinglePay()).toString().equals("")  ? "" : new StringBuilder().append(item.getSinglePay()).toString());
							startActivity(intent);
						}
					});
					rootView.addView(innerView);
					rootView.addView(spacer);
				}
			}
		}
	}
}
