/*
 * Captures a real photo as proof for the bar owner application. Picking and scaling come from
 * PhotoPickActivity. Submit writes the picture as a JPEG named after the user id under
 * Constants.CAHCE_ICON, then returns result code 202 with success=true and finishes. If no picture
 * was chosen, or saving fails, the screen stays open with a toast.
 */
package com.android.obar;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.obar.cons.Constants;
import com.android.obar.util.MyLog;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * 吧主申请的真实照片认证<br>
 * 从相册或相机取一张照片，保存为 CAHCE_ICON/&lt;id&gt;_master.jpg，
 * 以结果码202和 success=true 返回 InventPaymentActivity
 */
public class PaymentPhotoActivity extends PhotoPickActivity implements View.OnClickListener {

	/* InventPaymentActivity 等待的结果码 */
	static final int RESULT_PHOTO = 202;

	private static final String TAG = "PaymentPhotoActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		MainApplication.addActivity(this);
		setContentView(R.layout.activity_payment_photo);

		photoView = (ImageView) findViewById(R.id.payment_photo_image);
		findViewById(R.id.payment_photo_btn_return).setOnClickListener(this);
		findViewById(R.id.payment_photo_btn_gallery).setOnClickListener(this);
		findViewById(R.id.payment_photo_btn_camera).setOnClickListener(this);
		findViewById(R.id.payment_photo_btn_submit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.payment_photo_btn_return:
			finish();
			break;
		case R.id.payment_photo_btn_gallery:
			pickFromGallery();
			break;
		case R.id.payment_photo_btn_camera:
			takePhoto();
			break;
		case R.id.payment_photo_btn_submit:
			if (bitmap == null) {
				toast("请先拍摄或选择一张照片！", Toast.LENGTH_SHORT);
			} else if (savePhoto()) {
				Intent data = new Intent();
				data.putExtra("success", true);
				// Uses RESULT_PHOTO as the result code instead of RESULT_OK, and puts the success
				// flag in the extras.
				setResult(RESULT_PHOTO, data);
				finish();
			} else {
				toast("对不起，照片保存失败", Toast.LENGTH_SHORT);
			}
			break;
		}
	}

	/**
	 * 保存为 InventPaymentActivity 上传的文件
	 */
	private boolean savePhoto() {
		try {
			// The result of mkdirs is ignored, so an existing folder is fine; a real failure
			// surfaces when the output stream is opened.
			new File(Constants.CAHCE_ICON).mkdirs();
			File photo = new File(Constants.CAHCE_ICON
					+ sharedPrefs.getString("id", "") + "_master.jpg");
			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(photo));
			// The picture is written as a quality-80 JPEG, and the stream is flushed and closed
			// before the file is checked.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
			bos.flush();
			bos.close();
			// Success means the file exists after writing; any exception returns false.
			return photo.exists();
		} catch (Exception e) {
			MyLog.e(TAG, e.getMessage(), e);
			return false;
		}
	}
}
