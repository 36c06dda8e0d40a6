/*
 * Offers a centered choice between uploading a public or a private photo, then opens
 * SetsPhotosAddActivity with a title and a type extra for the picked option. newInstance stores
 * the caller's context statically and resets the shared instance's inflater. showDialog then
 * builds a CustomDialog2 three quarters of the screen wide. onClick starts the activity and
 * dismisses that dialog.
 */
package com.android.obar.view;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.obar.R;
import com.android.obar.SetsPhotosAddActivity;

/**
 * 此类用于上传图片的部分
 */
public class Dialog_AddPhoto implements View.OnClickListener {
	private TextView openView, secretView, titleView;
	/**
	 * title and type live on the single shared instance, so a click with any other id reuses the
	 * last chosen values, which start as 照片 and type "0".
	 */
	private String title = "照片";
	private String type = "0"; // 默认为公开照片
	private static Context mContext;
	private LayoutInflater inflater;
	private CustomDialog2 dialog;

	private static class GetnewInstance {
		private static final Dialog_AddPhoto instance = new Dialog_AddPhoto();
	}

	private Dialog_AddPhoto() {
		inflater = LayoutInflater.from(mContext);
	}

	public static Dialog_AddPhoto newInstance(Context context) {
		mContext = context;
		GetnewInstance.instance.inflater = LayoutInflater.from(context);
		return GetnewInstance.instance;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(mContext, SetsPhotosAddActivity.class);
		switch (v.getId()) {
		case R.id.addphoto_open:
			title = "公开照片";
			type = "0";
			break;
		case R.id.addphoto_secret:
			title = "私密照片";
			type = "1";
			break;
		default:
			break;
		}
		intent.putExtra("title", "上传" + title);
		intent.putExtra("type", type);
		mContext.startActivity(intent);
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	public void showDialog() {
		View convertView = inflater.inflate(R.layout.dialog_index_addphoto, null);
		convertView.findViewById(R.id.addphoto_open).setOnClickListener(this);
		convertView.findViewById(R.id.addphoto_secret).setOnClickListener(this);
		CustomDialog2.Builder builder = new CustomDialog2.Builder(mContext);
		builder.setContentView(convertView);
		dialog = builder.create();
		Window window = this.dialog.getWindow();
		window.setGravity(Gravity.CENTER);
		int deviceWidth = mContext.getResources().getDisplayMetrics().widthPixels;
		WindowManager.LayoutParams lp = window.getAttributes();
		// Integer math truncates, so a 1080 pixel wide screen gives 1080 * 3 / 4 = 810 pixels.
		lp.width = deviceWidth * 3 / 4;
		window.setAttributes(lp);
		dialog.show();
	}
}
