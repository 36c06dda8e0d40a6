/*
 * Picks, rotates and uploads one photo of a given type. The image comes from the gallery (request
 * 100) or from the camera (request 101, written to camera.jpg under Constants.CAHCE_PHOTO).
 * onActivityResult decodes it into the single bitmap field and scales it down to fit within
 * 480x800. The rotate button passes the bitmap through ImageTool.getZoomRotateBitmap with 90.
 * Submit uploads the bitmap on the executorService thread under a fresh name from TimeTool. The
 * main-thread handler hides the progress bar and finishes the screen on success. The bitmap is
 * recycled before a newly picked image is decoded, and in onDestroy.
 */
package com.android.obar;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.obar.cons.Constants;
import com.android.obar.tool.ImageTool;
import com.android.obar.tool.TimeTool;
import com.android.obar.util.MyLog;
import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class SetsPhotosAddActivity extends BaseActivity {

    /**
     * Handler codes. PHOTO_NULL is posted straight from the submit click when no image is loaded;
     * the other two come from the upload thread.
     */
    private static final int STATE_ERROR=0;
    private static final int STATE_SUCCESS=1;
    private static final int PHOTO_NULL=2;

    private static final String TAG="SetsPhotosAddActivity";

    /**
     * Photo category sent with each upload.
     */
    private int type;

    /**
     * The only image this screen holds. It is null until a pick decodes successfully, and submit
     * will not upload while it is null.
     */
    private Bitmap bitmap;

    private ImageView photoView;
    private ProgressBar loadingBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.onError(this);
        MainApplication.addActivity(this);
        setContentView(R.layout.activity_sets_photos_add);

        findViewById(R.id.sets_photos_add_btn_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String title=getIntent().getStringExtra("title");

        ((TextView)findViewById(R.id.sets_photos_add_title)).setText(title);

        this.loadingBar=(ProgressBar)findViewById(R.id.sets_photos_add_loading);

        // the type extra may arrive as a String or as an int
        String typeExtra=getIntent().getStringExtra("type");
        // A String extra must be a decimal integer, or parseInt throws inside onCreate. A missing
        // String extra falls back to the int extra, with default 0.
        this.type=typeExtra!=null ? Integer.parseInt(typeExtra) : getIntent().getIntExtra("type", 0);

        this.photoView=(ImageView)findViewById(R.id.sets_photos_add_image);

        findViewById(R.id.sets_photos_add_btn_rotate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    if(bitmap!=null){
                        // Does nothing before a photo is chosen. If the rotation throws, the
                        // assignment never happens and the old image stays shown.
                        SetsPhotosAddActivity.this.bitmap=ImageTool.getZoomRotateBitmap(SetsPhotosAddActivity.this.bitmap , 90);
                        photoView.setImageBitmap(bitmap);
                    }
                }catch(Exception e){
                    MyLog.e(TAG, e.getMessage(),e);
                }
            }
        });

        findViewById(R.id.sets_photos_add_btn_select_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // Request code 100 is matched in onActivityResult to read the picked content URI.
                startActivityForResult(intent, 100);
            }
        });

        findViewById(R.id.sets_photos_add_btn_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera writes to this fixed file, replacing any earlier capture; request
                    // 101 decodes it back from the same path.
                    File out = new File(new StringBuilder().append(Constants.CAHCE_PHOTO).append("camera.jpg").toString());
                    Uri uri = Uri.fromFile(out);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    startActivityForResult(intent,101);
                }catch(Exception e){
                    MyLog.e(TAG, e.getMessage(),e);
                }
            }
        });

        findViewById(R.id.sets_photos_add_btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(bitmap!=null){
                    // The handler hides the bar again for every outcome.
                    loadingBar.setVisibility(View.VISIBLE);
                    executorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            Message msg=new Message();
                            // A new name for each upload: TimeTool.getOnlyKeyStr plus ".jpg".
                            String photoName=new StringBuilder().append(TimeTool.getOnlyKeyStr()).append(".jpg").toString();
                            // The blocking upload runs here on the executor thread, not on the
                            // main thread.
                            int result=serverDao.uploadPhoto(bitmap, photoName, type);
                            // Upload success is a result of exactly 1, as for deletePhoto.
                            if(result==1){
                                msg.what=STATE_SUCCESS;
                            }else{
                                msg.what=STATE_ERROR;
                            }
                            handler.sendMessage(msg);
                        }
                    });
                }else{
                    // With no photo, the message goes straight to the handler, so the same toast
                    // path is used.
                    handler.sendEmptyMessage(PHOTO_NULL);
                }
            }
        });
    }

    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
    };

    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    };

    /**
     * Recycles before super.onDestroy so the bitmap's pixel memory is released when the screen
     * closes.
     */
    public void onDestroy() {
        if(bitmap!=null){
            bitmap.recycle();
            bitmap=null;
        }
        super.onDestroy();
    }

    //bitmap的回调结果
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MyLog.d(TAG, "onActivityResult...");
        try{
            // A cancelled pick or capture leaves the current bitmap untouched.
            if (resultCode == Activity.RESULT_OK) {
                if(bitmap!=null){
                    // the view lets go of the old bitmap, which a failed pick would leave shown
                    photoView.setImageBitmap(null);
                    bitmap.recycle();
                    bitmap=null;
                }

                // Gallery result is decoded from the content resolver stream. A null data intent
                // or an unreadable URI throws into the catch below and leaves bitmap null.
                if(requestCode==100){
                    Uri uri = data.getData();
                    ContentResolver cr = this.getContentResolver();
                    bitmap = BitmapFactory.decodeStream(cr.openInputStream(uri));
                }else if(requestCode==101){
                    // Camera result is decoded from the fixed capture file; decodeFile yields null
                    // if the file is missing or undecodable.
                    bitmap = BitmapFactory.decodeFile(new StringBuilder().append(Constants.CAHCE_PHOTO).append("camera.jpg").toString());
                }

                if(bitmap!=null){
                    // Height is brought to at most 800 first, then width to at most 480, keeping
                    // the aspect ratio. For example, 1200x1600 gives scaleHeight 2 and becomes
                    // 600x800; then scaleWidth 1.25 gives 480x640.
                    float scaleHeight=bitmap.getHeight()/800f;
                    if(scaleHeight>1){
                        bitmap=ImageTool.getScaleInBitmap(bitmap, (int)(bitmap.getWidth()/scaleHeight ), 800);
                    }
                    float scaleWidth=bitmap.getWidth()/480f;
                    if(scaleWidth>1){
                        bitmap=ImageTool.getScaleInBitmap(bitmap, 480, (int)(bitmap.getHeight()/scaleWidth ));
                    }

                    photoView.setImageBitmap(bitmap);
                }
            }
        }catch(Exception e){
            MyLog.e(TAG, e.getMessage(),e);
        }
    }

    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Every outcome hides the progress bar first, including PHOTO_NULL, when it was never
            // shown.
            loadingBar.setVisibility(View.GONE);
            switch(msg.what){
                case STATE_ERROR:
                    toast("对不起，上传失败",Toast.LENGTH_SHORT);
                    break;
                case STATE_SUCCESS:
                    toast("上传成功！", Toast.LENGTH_SHORT);
                    // Only success closes the screen; SetsPhotosActivity then reloads its grid in
                    // onResume.
                    finish();
                    break;
                case PHOTO_NULL:
                    toast("请先选择一张照片", Toast.LENGTH_SHORT);
                    break;
                default:
                    break;
            }
        }
    };
}
