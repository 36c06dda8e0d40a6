package com.android.obar;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.obar.cons.Constants;
import com.android.obar.tool.ImageTool;
import com.android.obar.util.MyLog;
import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * 吧主申请的真实照片认证<br>
 * 从相册或相机取一张照片，保存为 CAHCE_ICON/&lt;id&gt;_master.jpg，
 * 以结果码202和 success=true 返回 InventPaymentActivity
 */
public class PaymentPhotoActivity extends BaseActivity implements View.OnClickListener {

	/* 相册、相机的请求码 */
	private static final int PHOTO_REQUEST_CODE = 100;
	private static final int CAMERA_REQUEST_CODE = 101;
	/* InventPaymentActivity 等待的结果码 */
	private static final int RESULT_PHOTO = 202;

	private static final String TAG = "PaymentPhotoActivity";

	private Bitmap bitmap;
	private ImageView photoView;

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
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.payment_photo_btn_return:
			finish();
			break;
		case R.id.payment_photo_btn_gallery:
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(intent, PHOTO_REQUEST_CODE);
			break;
		case R.id.payment_photo_btn_camera:
			Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			camera.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(Constants.CAHCE_PHOTO + "camera.jpg")));
			startActivityForResult(camera, CAMERA_REQUEST_CODE);
			break;
		case R.id.payment_photo_btn_submit:
			if (bitmap == null) {
				toast("请先拍摄或选择一张照片！", Toast.LENGTH_SHORT);
			} else if (savePhoto()) {
				Intent data = new Intent();
				data.putExtra("success", true);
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
			new File(Constants.CAHCE_ICON).mkdirs();
			File photo = new File(Constants.CAHCE_ICON
					+ sharedPrefs.getString("id", "") + "_master.jpg");
			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(photo));
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
			bos.flush();
			bos.close();
			return photo.exists();
		} catch (Exception e) {
			MyLog.e(TAG, e.getMessage(), e);
			return false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) {
			return;
		}
		try {
			if (requestCode == PHOTO_REQUEST_CODE) {
				bitmap = BitmapFactory.decodeStream(getContentResolver()
						.openInputStream(data.getData()));
			} else if (requestCode == CAMERA_REQUEST_CODE) {
				bitmap = BitmapFactory.decodeFile(Constants.CAHCE_PHOTO + "camera.jpg");
			}
			if (bitmap != null) {
				// Fits the picture in 480x800, keeping its aspect ratio.
				float scaleHeight = bitmap.getHeight() / 800f;
				if (scaleHeight > 1) {
					bitmap = ImageTool.getScaleInBitmap(bitmap,
							(int) (bitmap.getWidth() / scaleHeight), 800);
				}
				float scaleWidth = bitmap.getWidth() / 480f;
				if (scaleWidth > 1) {
					bitmap = ImageTool.getScaleInBitmap(bitmap, 480,
							(int) (bitmap.getHeight() / scaleWidth));
				}
				photoView.setImageBitmap(bitmap);
			}
		} catch (Exception e) {
			MyLog.e(TAG, e.getMessage(), e);
		}
	}
}
