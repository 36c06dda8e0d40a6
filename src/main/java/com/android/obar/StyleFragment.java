/*
 * Shows four wheel pickers for sex, profession, age and sign, and searches for people who match
 * them. When a fling ends, the listener stores the centred entry, with "-1" standing for "any"; a
 * sex change also swaps the age list. Submit turns the choices into list indices and the opposite
 * role, runs serverDao.getNearListByFilter on executorService and posts the outcome to mHandler.
 * On a non-null result, mHandler hides the pickers and starts doList, which adds one row per
 * NearItem to style_list on the UI thread. Each row opens MemberActivity2, and the back button
 * shows the pickers again.
 */
package com.android.obar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.obar.bean.NearItem;
import com.android.obar.tool.ABSTools;
import com.android.obar.tool.FastBlur;
import com.android.obar.util.BitmapTools;
import com.android.obar.util.Util;
import com.android.obar.util.Utils;
import com.android.obar.view.RoundImageView;
import com.android.obar.wheelView.TosGallery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Also acts as the click listener for the submit and back buttons, told apart by view id in
 * onClick.
 */
public class StyleFragment extends BaseFragment implements View.OnClickListener{
	private TosGallery mSex, mProfression, mAge, mSign;
	private Button mSubmit , mBack;
	private int singlePlay = 0;
	// 搜索结果页面
	private RelativeLayout style_body; 
	// 搜索到的人员列表
	private List<NearItem> result;
	// 用户基本属性列表
	private List<String> sexList, profressionList, ageList, signList;
	// 列表布局
	private LinearLayout style_found, style_list;
	
	private BitmapTools tools;
	// 用戶默认属性
	private String sex = "男", age = "-1", profression = "-1", sign = "-1";
	// 当前用户信息
	private String userId, userName,userRole;
	
	private TosGallery.OnEndFlingListener mEndListener = new TosGallery.OnEndFlingListener() {
		@Override
		public void onEndFling(TosGallery v) {
			int positon = v.getSelectedItemPosition();
			if(v == mSex){
				sex = sexList.get(positon);
				// Position 0 loads R.array.age_1 and position 1 loads R.array.age. arrToList
				// refills the same ageList object, and setData copies it into the wheel.
				if(positon == 0){ // 选中是帅哥
					ageList = arrToList(mContext.getResources().getStringArray(R.array.age_1), ageList);
					((WheelAdapter)mAge.getAdapter()).setData(ageList);
				}else if(positon == 1){ // 选中美女
					ageList = arrToList(mContext.getResources().getStringArray(R.array.age), ageList);
					((WheelAdapter)mAge.getAdapter()).setData(ageList);
				}
			}else if(v == mProfression){
				profression = profressionList.get(positon);
				if(positon == 0){ // 选中不限职业
					// The first entry of each of these lists stands for "any", so it is stored as
					// "-1" rather than its text, and -1 is what gets sent.
					profression = "-1";
				}
			}else if(v == mAge){
				age = ageList.get(positon);
				if(positon == 0){ // 选中不限年龄
					age = "-1";
				}
			}else if(v == mSign){
				sign = signList.get(positon);
				if(positon == 0){ // 选中不限星座
					sign = "-1";
				}
			}
		}
	};
	
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg){
			// The progress dialog opened by submit is closed whichever way the search ends.
			Utils.closeDialog();
			if(msg.what == -1 && result != null){
				// -1 means the search returned a list; submit stays disabled while results are
				// shown and is re-enabled by the back button.
				mSubmit.setClickable(false);
				// 成功获取到条件相符的列表,并加载到页面上
				style_body.setVisibility(View.VISIBLE);
				style_found.setVisibility(View.GONE);
				// Rows from an earlier search are removed first, because doList only appends.
				style_list.removeAllViews();
				doList list = new doList(mContext,style_list);
				list.execute(result);
			}else if(msg.what == 1){
				mSubmit.setClickable(true);
				Toast.makeText(mContext, "没有更多数据!", Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_style, container, false);
	}

	@Override
	@SuppressLint("NewApi")
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		tools = BitmapTools.getInstance(mContext);
		initView(view);
		initData();
		setBackGround(view);
	}

	private void initView(View view) {
		style_found = (LinearLayout)view.findViewById(R.id.style_found);
		style_body = (RelativeLayout)view.findViewById(R.id.style_body);
		style_body.setVisibility(View.GONE);
		style_found.setVisibility(View.VISIBLE);
		mSex = (TosGallery)view.findViewById(R.id.sex_value);
		mProfression = (TosGallery)view.findViewById(R.id.profression_value);
		mAge = (TosGallery)view.findViewById(R.id.age_value);
		mSign = (TosGallery)view.findViewById(R.id.sign_value);
		mSubmit = (Button)view.findViewById(R.id.style_submit);
		mSubmit.setOnClickListener(this);
		mBack = (Button)view.findViewById(R.id.style_body_back);
		mBack.setOnClickListener(this);
		style_list = (LinearLayout)view.findViewById(R.id.style_list);
		
		mSex.setOnEndFlingListener(mEndListener);
		mProfression.setOnEndFlingListener(mEndListener);
		mAge.setOnEndFlingListener(mEndListener);
		mSign.setOnEndFlingListener(mEndListener);
		
		mSex.setOrientation(1);
		mProfression.setOrientation(1);
		mAge.setOrientation(1);
		mSign.setOrientation(1);
		
		mSex.setSlotInCenter(true);
		mProfression.setSlotInCenter(true);
		mAge.setSlotInCenter(true);
		mSign.setSlotInCenter(true);
		
		mSex.setScrollCycle(true);
		mProfression.setScrollCycle(true);
		mAge.setScrollCycle(true);
		mSign.setScrollCycle(true);
		
		mSex.setSoundEffectsEnabled(true);
		mProfression.setSoundEffectsEnabled(true);
		mAge.setSoundEffectsEnabled(true);
		mSign.setSoundEffectsEnabled(true);
		
		mSex.setAdapter(new WheelAdapter(mContext));
		mProfression.setAdapter(new WheelAdapter(mContext));
		mAge.setAdapter(new WheelAdapter(mContext));
		mSign.setAdapter(new WheelAdapter(mContext));
	}

	private void initData() {
		userId = sharedPrefs.getString("id", "");
		userName = sharedPrefs.getString("name", "");
		userRole = sharedPrefs.getString("role", "");
		// The stored value must be an integer string; otherwise parseInt throws and view setup
		// stops here.
		singlePlay = Integer.parseInt(sharedPrefs.getString("singlePay","0"));
		// Warns only when a password is stored, meaning the user has logged in, but the id or role
		// is still empty.
		if((userId.equals("") || userRole.equals("")) && sharedPrefs.getString("password", "").length() > 0){
			dialog.createDialog("重要提示", "用户资料获取失败,请尝试结束程序重新获取");
		}
		sexList = arrToList(mContext.getResources().getStringArray(R.array.sex), sexList);
		profressionList = arrToList(mContext.getResources().getStringArray(R.array.profression), profressionList);
		ageList = arrToList(mContext.getResources().getStringArray(R.array.age_1), ageList);
		signList = arrToList(mContext.getResources().getStringArray(R.array.sign), signList);
		
		((WheelAdapter)mSex.getAdapter()).setData(sexList);
		((WheelAdapter)mProfression.getAdapter()).setData(profressionList);
		((WheelAdapter)mAge.getAdapter()).setData(ageList);
		((WheelAdapter)mSign.getAdapter()).setData(signList);
	}

	private void setBackGround(View view) {
		FastBlur.blur(mContext, ((BitmapDrawable) mContext.getResources().getDrawable(R.drawable.style_background)).getBitmap(), view, 60);
	}

	/**
	 * Fills mList with the array, creating a list if none is given, and returns it. With an empty
	 * array it returns null and leaves mList untouched, so the caller's field becomes null.
	 */
	private List<String> arrToList(String[] values,List<String> mList){
		if(mList == null){
			mList = new ArrayList<String>();
		}
		if(mList != null && values.length > 0){
			mList.clear();
			for (int i = 0; i < values.length; i++) {
				mList.add(values[i]);
			}
			return mList;
		}
		return null;
	}
	
	/**
	 * Serves plain TextViews for a TosGallery; item width depends on how many entries the wheel
	 * holds.
	 */
	private class WheelAdapter extends BaseAdapter{
		private List<String> mData;
		private Context mContext;
		private int mWidth, mHeight;

		private WheelAdapter(Context context) {
			super();
			this.mContext = context;
			mData = new ArrayList<String>();
			mWidth = ViewGroup.LayoutParams.MATCH_PARENT;
			mHeight = (int) mContext.getResources().getDimension(R.dimen.fragment_style_wheel_height);
		}

		private void setData(List<String> mList) {
			if(mData != null){
				if(mList.size()>2){
					// Width follows the entry count: more than two entries get a third of the
					// screen width, two get half and one fills the row. With a 1080-pixel screen
					// and twelve ages, each item is 360 wide; an empty list keeps the old width.
					mWidth = mScreenSize[0] / 3;
				}else if(mList.size() == 2){
					mWidth = mScreenSize[0] / 2;
				}else if(mList.size() == 1){
					mWidth = ViewGroup.LayoutParams.MATCH_PARENT;
				}
				mData.clear();
				mData.addAll(mList);
			}else{
				mData = new ArrayList<String>();
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public String getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Size, colour and text size are set only on new views; recycled views keep the width
			// they were built with and only get new text.
			if(convertView == null){
				convertView = new TextView(mContext);
				convertView.setLayoutParams(new TosGallery.LayoutParams(mWidth,mHeight));
				((TextView)convertView).setTextColor(mContext.getResources().getColor(R.color.style_selector_color));
				((TextView)convertView).setGravity(Gravity.CENTER);
				((TextView)convertView).setTextSize(Util.px2sp(mContext, mContext.getResources().getDimension(R.dimen.text_large)));
			}
			if(convertView != null){
				((TextView)convertView).setText(mData.get(position));
			}
			return convertView;
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.style_submit:
			// 发起服务器通信调取服务 并且改变成cancle返回按钮 
			mSubmit.setClickable(false);
			// 参数
			Map<String, String> params = new HashMap<String, String>();
			// 匹配用户身份
			params.put("role", userRole.equals("0")?"1":"0");
			// Every filter is sent as a position in its list, not as text. Role is inverted: a
			// user role of "0" asks for "1", and any other value asks for "0".
			params.put("sex", sexList.indexOf(sex)+"");
			params.put("professionId", profressionList.indexOf(profression)+"");
			params.put("age", ageList.indexOf(age)+"");
			params.put("birthdayId", signList.indexOf(sign)+"");
			if(params != null){
				final Map<String, String> hashmap = params;
				Utils.showDialog(mContext);
				executorService.execute(new Runnable() {
					@Override
					public void run() {
						// result is a shared field written here on the worker thread and read by
						// mHandler after the message arrives.
						result = serverDao.getNearListByFilter(hashmap);
						Message msg = mHandler.obtainMessage();
						if(result != null){
							msg.what = -1;
							msg.obj = result;
						}else{
							msg.what = 1;
						}
						msg.sendToTarget();
					}
				});
			}
			break;
		case R.id.style_body_back:
			// cancle监听操作
			mSubmit.setClickable(true);
			style_body.setVisibility(View.GONE);
			style_found.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	/**
	 * doInBackground only keeps the list; all view building happens in onPostExecute on the UI
	 * thread. If the container is not a LinearLayout, result_list stays null and nothing is drawn.
	 */
	private class doList extends AsyncTask<List<NearItem>, Void, Void>{
		private LayoutInflater inflater;
		private List<NearItem> params;
		private LinearLayout result_list;
		private Context mContext;
		
		private doList(Context mContext, ViewGroup result_list) {
			this.mContext = mContext;
			this.inflater = LayoutInflater.from(mContext);
			if(result_list instanceof LinearLayout){
				this.result_list = (LinearLayout)result_list;
			}
		}

		@Override
		protected Void doInBackground(List<NearItem>... params) {
			// 进行数据整合
			if(params[0] != null){
				this.params = params[0];
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(result_list != null){
				// A progress dialog covers row building and is closed after the last row or the
				// empty-result message.
				Utils.showDialog((Activity)mContext);
				// 加载到页面listview
				if(this.params != null && this.params.size() != 0){
					for(final NearItem item : params){
						ViewHolder holder = new ViewHolder();
						View convertView = inflater.inflate(R.layout.fragment_style_item, null);
						holder.roundImageView = (RoundImageView)convertView.findViewById(R.id.fragment_style_icon);
						holder.name = (TextView)convertView.findViewById(R.id.fragment_style_name);
						holder.diatance = (TextView)convertView.findViewById(R.id.fragment_style_distance);
						holder.age = (TextView)convertView.findViewById(R.id.fragment_style_age);
						holder.sign = (TextView)convertView.findViewById(R.id.fragment_style_sign);
						holder.signation = (TextView)convertView.findViewById(R.id.fragment_style_signation);
						final int size = Util.px2sp(mContext, mContext.getResources().getDimension(R.dimen.image_medium));
						tools.countImageViewSize(size, size);
						// The icon file name is the item id plus "_120.jpg", so id "42" asks for
						// "42_120.jpg". A bitmap returned at once is applied below; the callback
						// sets one that arrives later.
						Bitmap bitmap = tools.showBitmap(item.getId()+"_120.jpg", holder.roundImageView, "ICON", new BitmapTools.ImageCallBack() {
							@Override
							public void doback(ImageView imageView ,Bitmap bitmap) {
								if(bitmap != null){
									imageView.setImageBitmap(bitmap);
								}
							}
						});
						if(bitmap != null){
							holder.roundImageView.setImageBitmap(bitmap);
						}
						holder.name.setText(item.getName());
						holder.age.setText(ABSTools.loadAge(item.getBirthday()));
						holder.age.setCompoundDrawables(ABSTools.loadSexDrawable(mContext, item), null, null, null);
						holder.diatance.setText(item.getDistance());
						holder.sign.setText(ABSTools.loadConstellation(item.getBirthday()));
						holder.signation.setText(item.getSignature()+"");
						convertView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent newIntent = new Intent();
								newIntent.setClass(mContext, MemberActivity2.class);
								// Null fields are passed on as empty strings, so MemberActivity2
								// gets every extra.
								newIntent.putExtra("id", item.getId() == null ? "" : item.getId());
								newIntent.putExtra("name", item.getName() == null ? "" : item.getName());
								newIntent.putExtra("sex", item.getSex() == null ? "" : item.getSex());
								newIntent.putExtra("role", item.getRole()+"" == null ? "" : item.getRole()+"");
								newIntent.putExtra("singlePay", (item.getSinglePay()+"").equals("") ? "" : item.getSinglePay()+"");
								mContext.startActivity(newIntent);
							}
						});
						// A one-pixel LightGray divider follows each row.
						View rule = new View(mContext);
						LinearLayout.LayoutParams ruleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
						rule.setLayoutParams(ruleParams);
						rule.setBackgroundColor(mContext.getResources().getColor(R.color.LightGray));
						result_list.addView(convertView);
						result_list.addView(rule);
					}
				}else{
					// An empty or missing list shows one centred text message instead of rows.
					TextView t = new TextView(mContext);
					t.setTextColor(Color.BLACK);
					t.setGravity(Gravity.CENTER);
					t.setText("您的要求，大叔我现在找不到啊！\"\n换个style试试？");
					t.setTextSize(Util.px2sp(mContext,mContext.getResources().getDimension(R.dimen.text_large)));
					int padding = Util.px2sp(mContext,mContext.getResources().getDimension(R.dimen.padding_medium));
					t.setPadding(padding, padding, padding, padding);
					result_list.addView(t);
				}
				Utils.closeDialog();
			}
		}
		
		/**
		 * Created anew for each row; it only groups the looked-up child views while the row is
		 * filled.
		 */
		private class ViewHolder{
			private RoundImageView roundImageView;
			private TextView name,diatance,age,sign,signation;
		}
	}
}
