/*
 * Shows one chat picture and lets the user copy it to external storage. onCreate reads the
 * "file_name" extra, keeps only the part after the last slash, and asks BitmapTools for that name
 * under the "FILE" type. A non-null bitmap returned by showBitmap is shown at once, and the
 * callback given to it also shows the bitmap it receives. Both paths first turn a wider-than-tall
 * bitmap by 90 degrees. The save button copies the cached file from Constants.CAHCE_FILE to
 * Constants.SDCARD_PATH under the same name and reports the result with a toast.
 */
package com.android.obar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.obar.cons.Constants;
import com.android.obar.tool.FileTool;
import com.android.obar.util.BitmapTools;
import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

@SuppressLint("NewApi")
public class ChatImageActivity extends BaseActivity{
private ImageView mChatImageView;
private BitmapTools tools;
private TextView title;
private int width,height;
private SharedPreferences sharedPrefs;
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		MainApplication.addActivity(this);						
        setContentView(R.layout.chat_image_activity);
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);  
		// Screen size in pixels, passed to countImageViewSize before showBitmap is called.
		width = wm.getDefaultDisplay().getWidth();  
		height = wm.getDefaultDisplay().getHeight();
		tools = BitmapTools.getInstance(this);
		mChatImageView=(ImageView) findViewById(R.id.imgChatPicture);
		title = (TextView) findViewById(R.id.imgchat_title);
		title.setText("图片查看");				
		ImageButton imgchat_return = (ImageButton) findViewById(R.id.imgchat_return);
		imgchat_return.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});				
		final String fileName=getIntent().getStringExtra("file_name");
		// Keeps only the bare file name: for "a/b/c.jpg" lastIndexOf finds the last slash, so
		// fileJpj is "c.jpg". A name without a slash gives -1+1 = 0 and is kept whole. A missing
		// extra leaves fileName null and this line throws.
		final String fileJpj=fileName.substring(fileName.lastIndexOf("/")+1);
		tools.countImageViewSize(width, height);
		Bitmap bitmap = tools.showBitmap(fileJpj, mChatImageView,"FILE",new BitmapTools.ImageCallBack() {					
			@Override
			public void doback(ImageView imageView, Bitmap bitmap) {
				// A wider-than-tall bitmap is rotated a quarter turn clockwise, so a 1600x1200
				// bitmap becomes 1200x1600. A null bitmap skips the rotation and is still passed
				// to setImageBitmap.
				if(bitmap!=null)
				if(bitmap.getWidth()>bitmap.getHeight()){// 此时图片是倒的 
					Matrix matrix = new Matrix();
					matrix.reset();
					matrix.setRotate(90);
					bitmap = Bitmap.createBitmap(bitmap, 0, 0,bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			}
			imageView.setImageBitmap(bitmap);			
			}
		});
		// Same rotation for a bitmap that showBitmap returned directly; when it returns null the
		// view is left to the callback.
		if(bitmap!=null){
			if(bitmap.getWidth()>bitmap.getHeight()){// 此时图片是倒的 
				Matrix matrix = new Matrix();
				matrix.reset();
				matrix.setRotate(90);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0,bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			}
        mChatImageView.setImageBitmap(bitmap);
		}
		Button imgchat_save = (Button) findViewById(R.id.imgchat_save);
		imgchat_save.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The save works from the cached copy, looked up by name in Constants.CAHCE_FILE,
				// not from the path in the intent. Success is judged only by whether the target
				// file exists after the copy.
				File mFile=new File(Constants.CAHCE_FILE+fileJpj);															
				if(mFile.exists()){
					FileTool.copyFile(mFile.getPath(),Constants.SDCARD_PATH+fileJpj);
					if(new File(Constants.SDCARD_PATH+fileJpj).exists()){
						
						new Handler().post(new Runnable() {
							
							@Override
							public void run() {
								Toast.makeText(ChatImageActivity.this, "文件保存成功,已保存到"+Constants.SDCARD_PATH+fileJpj+"目录", Toast.LENGTH_SHORT).show();
							}
						});
				       // The activity finishes only after a successful save; on either failure
				       // branch it stays open.
				       finish();
					}else{
						
						new Handler().post(new Runnable() {
							
							@Override
							public void run() {
								Toast.makeText(ChatImageActivity.this, "文件保存失败", Toast.LENGTH_SHORT).show();
							}
						});
						
					
					}
				    				
				}else{
					
					new Handler().post(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(ChatImageActivity.this, "文件索引错误,稍后重试!", Toast.LENGTH_SHORT).show();
						}
					});
					
					
				}								
			}
		});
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
}
