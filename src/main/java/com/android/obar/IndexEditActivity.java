/*
 * Shows the signed-in user's profile, read from shared preferences, with the avatar and a blurred
 * copy of it as the header background, and sends each tapped row to a matching editor screen.
 * onCreate builds the image loader and bitmap helper first, then initView looks up views and
 * attaches this activity as the shared click listener, and only then initDate fills them in.
 * onResume calls initDate again, so values stored while an editor screen was open appear when the
 * user comes back. Each editor is launched for a result, with the row's title, its preference key
 * and its request code as extras.
 */
package com.android.obar;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.obar.cons.Constants;
import com.android.obar.tool.FastBlur;
import com.android.obar.util.BitmapTools;
import com.android.obar.util.BitmapWithDownLoadUtils;
import com.android.obar.view.RoundImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

public class IndexEditActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Request codes for startActivityForResult, one per editable row; except for the photo row,
	 * each code is also put into the intent as the "mCode" extra so the editor receives it.
	 */
	private static final int START_ICON = 1000;
	static final int START_NAME = 1001;
	private static final int START_BIRTHDAY = 1002;
	private static final int START_COLLAGE = 1003;
	private static final int START_COMPANY = 1004;
	private static final int START_PROFRESSION = 1005;
	private static final int START_HOBBY = 1006;
	private static final int START_SIGNATURE = 1007;
	private static final int START_INTRODUCTION = 1008;
	private ImageLoader mImageLoader;
	private BitmapTools tools;
	private RoundImageView mIcon;
	private ImageView mIconBg;
	private TextView mName,mBirthday,mCollage,mCompany,mProfression,mHobby,mSignature,mIntroduction;
	private TextView mIcon_change;
	private LinearLayout mName_layout,mBirthday_layout,mCollage_layout,mCompany_layout,mProfression_layout,mHobby_layout,mSignature_layout,mIntroduction_layout;
	private ImageButton mReturn,mSubmit;
	/**
	 * Values copied from shared preferences by the most recent initDate call; they are overwritten
	 * on every resume.
	 */
	private String userId,name,birthday,collage,company,profression,hobby,signature,introduction;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		MainApplication.addActivity(this);
		setContentView(R.layout.activity_indexedit);
		// The loader has to exist before initDate runs, because initDate asks it to display the
		// avatar.
		mImageLoader = new BitmapWithDownLoadUtils().initImageLoader(this,Constants.CAHCE_ICON);
		tools = BitmapTools.getInstance(this);
		// initView must come before initDate, since initDate writes into the text views that
		// initView looks up.
		initView();
		initDate();
	}
	private void initView() {
		mReturn = (ImageButton) findViewById(R.id.activityedit_index_return);
		mSubmit = (ImageButton) findViewById(R.id.activityedit_index_submit);
		mIconBg = (ImageView) findViewById(R.id.activityedit_info_user_bg);
		mIcon = (RoundImageView) findViewById(R.id.activityedit_info_icon);
		
		mIcon_change = (TextView) findViewById(R.id.activityedit_info_chagePhoto);
		// The row layouts take the clicks rather than the text views, so a tap anywhere in a row
		// counts; onClick tells the rows apart by view id.
		mName_layout = (LinearLayout) findViewById(R.id.activityedit_info_name_layout);//点击跳转
		mBirthday_layout = (LinearLayout) findViewById(R.id.activityedit_info_birthday_layout);
		mCollage_layout = (LinearLayout) findViewById(R.id.activityedit_info_collage_layout);
		mCompany_layout = (LinearLayout) findViewById(R.id.activityedit_info_company_layout);
		mProfression_layout = (LinearLayout) findViewById(R.id.activityedit_info_profession_layout);
		mHobby_layout = (LinearLayout) findViewById(R.id.activityedit_info_hobby_layout);
		mSignature_layout = (LinearLayout) findViewById(R.id.activityedit_info_signature_layout);
		mIntroduction_layout = (LinearLayout) findViewById(R.id.activityedit_info_introduction_layout);
		mReturn.setOnClickListener(this);
		mSubmit.setOnClickListener(this);
		mIcon_change.setOnClickListener(this);
		mName_layout.setOnClickListener(this);
		mBirthday_layout.setOnClickListener(this);
		mCollage_layout.setOnClickListener(this);
		mCompany_layout.setOnClickListener(this);
		mProfression_layout.setOnClickListener(this);
		mHobby_layout.setOnClickListener(this);
		mSignature_layout.setOnClickListener(this);
		mIntroduction_layout.setOnClickListener(this);
		
		mName = (TextView) findViewById(R.id.activityedit_info_name);
		mBirthday = (TextView) findViewById(R.id.activityedit_info_birthday);
		mCollage = (TextView) findViewById(R.id.activityedit_info_collage);
		mCompany = (TextView) findViewById(R.id.activityedit_info_company);
		mProfression = (TextView) findViewById(R.id.activityedit_info_profession);
		mHobby = (TextView) findViewById(R.id.activityedit_info_hobby);
		mSignature = (TextView) findViewById(R.id.activityedit_info_signature);
		mIntroduction = (TextView) findViewById(R.id.activityedit_info_introduction);
	}
	@SuppressLint("NewApi")
	private void initDate() {
		// Every key defaults to an empty string except birthday, which falls back to "1990-12-21"
		// so that field is never blank; the keys read here match the "key" extras sent in onClick,
		// for example "college" for the collage row.
		userId = sharedPrefs.getString("id", "");
		name = sharedPrefs.getString("name", "");
		birthday = sharedPrefs.getString("birthday", "1990-12-21");
		collage = sharedPrefs.getString("college", "");
		company = sharedPrefs.getString("company", "");
		profression = sharedPrefs.getString("profession", "");
		hobby = sharedPrefs.getString("hobby", "");
		signature = sharedPrefs.getString("signature", "");
		introduction = sharedPrefs.getString("introduction", "");
		mName.setText(name);
		mBirthday.setText(birthday);
		mCollage.setText(collage);
		mCompany.setText(company);
		mProfression.setText(profression);
		mHobby.setText(hobby);
		mSignature.setText(signature);
		mIntroduction.setText(introduction);
		// RGB_565 stores 2 bytes per pixel instead of the 4 used by ARGB_8888, so a 120×120 avatar
		// needs 28,800 bytes rather than 57,600, at the cost of the alpha channel.
		DisplayImageOptions options = new DisplayImageOptions.Builder() 
			.showStubImage(R.drawable.head)//设置图片在加载期间显示的图片
			.showImageForEmptyUri(R.drawable.head)//设置图片Uri为空或是错误的时候显示的图片
			.showImageOnFail(R.drawable.head)//设置图片加载或解码过程中发生错误显示的图片  
			.cacheInMemory(true)//是否緩存都内存中
			.cacheOnDisc(true)//是否緩存到sd卡上  
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
		// The image name is the user id followed by "_120.jpg", the same name that the background
		// request below uses.
		mImageLoader.displayImage("http://api.socialapp.example/cache/icon/"+sharedPrefs.getString("id", "")+"_120.jpg", mIcon, options);
		mImageLoader.clearMemoryCache();
		mImageLoader.clearDiscCache();
		tools.countImageViewSize(mIconBg);
		// The same avatar is fetched a second time through BitmapTools; the callback receives the
		// decoded bitmap together with the target view.
		tools.showBitmapOnLine(sharedPrefs.getString("id", "")+"_120.jpg", mIconBg, "ICON", new BitmapTools.ImageCallBack() {
			@Override
			public void doback(ImageView imageView, Bitmap bitmap) {
				// The header shows the avatar blurred rather than the raw image, with the blur
				// drawn into the view that was passed back.
				FastBlur.blur(IndexEditActivity.this, bitmap, imageView, 12);
			}
		});
	}
	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(View v) {
		// Return and submit both just close the screen, because each field is changed in its own
		// editor screen; every other id goes on to the editor launch.
		if (v.getId() == R.id.activityedit_index_return) {
			finish();
		} else if(v.getId() == R.id.activityedit_index_submit){
			finish();
		}else{
			int mCode = 0;Intent mIntent = new Intent();
			// The photo row opens IconActivity with no extras and the birthday row uses the date
			// editor; every other row shares EditContentActivity, which is given a title and the
			// preference key it edits.
			switch (v.getId()) {
				case R.id.activityedit_info_chagePhoto:
					mIntent.setClass(this,IconActivity.class);
					mCode = START_ICON;
					break;
				case R.id.activityedit_info_name_layout:
					mIntent.setClass(this,EditContentActivity.class);
					mCode = START_NAME;
					mIntent.putExtra("title", "昵称设置");
					mIntent.putExtra("key", "name");
					mIntent.putExtra("mCode", mCode);
					break;
				case R.id.activityedit_info_birthday_layout:
					mIntent.setClass(this,EditContentDateActivity.class);
					mCode = START_BIRTHDAY;
					mIntent.putExtra("title", "生日设置");
					mIntent.putExtra("key", "birthday");
					mIntent.putExtra("mCode", mCode);
					break;
				case R.id.activityedit_info_collage_layout:
					mIntent.setClass(this,EditContentActivity.class);
					mCode = START_COLLAGE;
					mIntent.putExtra("title", "学校设置");
					mIntent.putExtra("key", "college");
					mIntent.putExtra("mCode", mCode);
					break;
				case R.id.activityedit_info_company_layout:
					mIntent.setClass(this,EditContentActivity.class);
					mCode = START_COMPANY;
					mIntent.putExtra("title", "公司设置");
					mIntent.putExtra("key", "company");
					mIntent.putExtra("mCode", mCode);
					break;
				case R.id.activityedit_info_profession_layout:
					mIntent.setClass(this,EditContentActivity.class);
					mCode = START_PROFRESSION;
					mIntent.putExtra("title", "职业设置");
					mIntent.putExtra("key", "profession");
					mIntent.putExtra("mCode", mCode);
					break;
				case R.id.activityedit_info_hobby_layout:
					mIntent.setClass(this,EditContentActivity.class);
					mCode = START_HOBBY;
					mIntent.putExtra("title", "爱好设置");
					mIntent.putExtra("key", "hobby");
					mIntent.putExtra("mCode", mCode);
					break;
				case R.id.activityedit_info_signature_layout:
					mIntent.setClass(this,EditContentActivity.class);
					mCode = START_SIGNATURE;
					mIntent.putExtra("title", "个性签名设置");
					mIntent.putExtra("key", "signature");
					mIntent.putExtra("mCode", mCode);
					break;
				case R.id.activityedit_info_introduction_layout:
					mIntent.setClass(this,EditContentActivity.class);
					mCode = START_INTRODUCTION;
					mIntent.putExtra("title", "个人介绍设置");
					mIntent.putExtra("key", "introduction");
					mIntent.putExtra("mCode", mCode);
					break;
			}
			// The request code tells onActivityResult which screen returned. The refreshed values
			// themselves are shown by onResume, not by the result.
			startActivityForResult(mIntent, mCode);
		}
	}
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that carry no intent are ignored.
		if(data!=null){
			switch (resultCode) {
			case START_ICON:
				
				break;
			}
		}
	}
	protected void onResume() {
		super.onResume();
		// Rereads every field and asks for the avatar and blurred background again, so edits saved
		// in another screen show up here.
		initDate();
	}
}
