/*
 * Shows the signed-in user's photos of one type in a grid and lets the user add, open or delete
 * them. loading() runs on the executorService thread: it fetches up to 100 Photo records for the
 * stored "id" and the "type" extra and rebuilds items from their URLs. It then posts LOADING to
 * handler, which runs on the main thread and gives items to the PhotoAdapter. onResume calls
 * loading() each time, so coming back from SetsPhotosAddActivity refreshes the grid. A long press
 * reveals a delete marker on one cell. Tapping that marker deletes the photo in the background
 * and, on a result of 1, posts RELOAD, which loads again.
 */
package com.android.obar;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.obar.adapter.PhotoAdapter;
import com.android.obar.bean.Photo;
import com.android.obar.cons.Constants;
import com.android.obar.util.MyLog;
import com.android.obar.util.Utils;
import com.android.obar.view.MyGridView;
import com.android.obar.view.ToastDialog;
import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SetsPhotosActivity extends BaseActivity {

    /**
     * Message codes for handler. LOADING means items is ready, SHOWING opens a cached file named
     * by msg.obj, FAILED shows an error toast and RELOAD fetches again.
     */
    private static final int LOADING=0;
    private static final int SHOWING=1;
    private static final int FAILED=2;
    private static final int RELOAD=3;
    private static final String TAG="SetsPhotosActivity";

    private ImageButton set_photo_btn_add;

    private String title;
    private int type;

    /**
     * Read from sharedPrefs "id" with "0" as default. It selects whose photos load and is passed
     * on to the viewer.
     */
    private String id;  //user id

    private PhotoAdapter adapter;
    private MyGridView gridView;

    /**
     * Photo URLs in grid order. This same list instance is passed to the adapter on every LOADING,
     * so grid position equals index here.
     */
    private List<String> items;

    private TextView mTxt_tip;

    /**
     * Rebuilt as a new list on each load; a null server answer becomes an empty list.
     */
    private List<Photo> photoList = null;
    /**
     * Shared by both grid listeners. Each press overwrites it with the pressed cell's ViewHolder,
     * taken from the cell view's tag.
     */
    PhotoAdapter.ViewHolder holder;
    private String name = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.onError(this);
        MainApplication.addActivity(this);
        setContentView(R.layout.activity_sets_photos);

        findViewById(R.id.sets_photos_btn_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        this.title=getIntent().getStringExtra("title");
        this.type=getIntent().getIntExtra("type", 0);
        this.id=sharedPrefs.getString("id", "0");

        ((TextView)findViewById(R.id.sets_photos_title)).setText(title);

        this.set_photo_btn_add=  (ImageButton) findViewById(R.id.sets_photos_btn_add);

        this.set_photo_btn_add.setVisibility(View.VISIBLE);
        this.set_photo_btn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add screen accepts "type" as a String or an int, so the int passed here is
                // read as is.
                Intent intent=new Intent(SetsPhotosActivity.this,SetsPhotosAddActivity.class);
                intent.putExtra("title", "上传"+title);
                intent.putExtra("type", type);
                startActivity(intent);
            }
        });

        this.adapter=new PhotoAdapter(this);
        this.items=new ArrayList<String>();

        this.mTxt_tip=(TextView)findViewById(R.id.tip);
        this.gridView=(MyGridView)findViewById(R.id.sets_photos_grid);
        this.gridView.setAdapter(adapter);
        this.gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        this.gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           final int position, long id) {

                //显示选中的状态，要不想让它选中就setSelector() 方法，传入透明颜色
                holder = (PhotoAdapter.ViewHolder) view.getTag();
                // Shows the delete marker on this cell. Returning true below consumes the long
                // press, so onItemClick does not also fire.
                holder.imageSelect.setVisibility(View.VISIBLE);
                holder.imageSelect.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        holder.imageSelect.setFocusable(false);
                        holder.imageSelect.setFocusableInTouchMode(false);
                        gridView.setFocusable(true);
                        // Takes the file number from the URL by splitting on every non-digit and
                        // keeping the last piece, then appends ".jpg". For "p/123456.jpg" the
                        // trailing empty pieces are dropped, so the last piece is "123456" and
                        // "123456.jpg" is deleted. A URL with no digits gives an empty array;
                        // indexing it fails inside the try below, and FAILED is posted.
                        final String[] photoName = ((String) adapter.getItem(position)).split("[^0-9]");
                        Utils.showDialog(SetsPhotosActivity.this);
                        executorService.execute(new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    Message msg=new Message();
                                    // deletePhoto returning 1 means success; any other value, or
                                    // an exception, posts FAILED instead of RELOAD.
                                    int result = serverDao.deletePhoto((photoName[photoName.length - 1].trim()) + ".jpg");
                                    if(result == 1){
                                        msg.what=RELOAD;
                                    }else{
                                        msg.what=FAILED;
                                    }
                                    handler.sendMessage(msg);
                                }catch(Exception e){
                                    MyLog.e(TAG, e.getMessage(),e);
                                    handler.sendEmptyMessage(FAILED);
                                }
                            }
                        });
                    }
                });

                // While the marker shows, tapping the image leaves delete mode: it hides the
                // marker and reloads the grid.
                holder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        if (holder.imageSelect.getVisibility() == View.VISIBLE) {
                            holder.imageSelect.setVisibility(View.GONE);
                            handler.sendEmptyMessage(RELOAD);
                        }
                    }
                });
                return true;
            }
        });

        this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    final int position, final long rowId) {
                // view储存的是该子View的ViewHolder对象
                holder = (PhotoAdapter.ViewHolder) view.getTag();
                // A tap on a cell in delete mode only hides the marker. Otherwise it opens the
                // viewer at this position and closes this screen.
                if (holder.imageSelect.getVisibility() == View.VISIBLE){
                    holder.imageSelect.setVisibility(View.GONE);
                } else {
                    Intent intent=new Intent(SetsPhotosActivity.this,IndexPhotosActivity.class);
                    intent.putExtra("title", title);
                    intent.putExtra("type", type);
                    // The viewer gets the user id, the type and the tapped index, which matches
                    // the index in items.
                    intent.putExtra("userId",id);
                    intent.putExtra("index",position);

                    startActivity(intent);
                    SetsPhotosActivity.this.finish();
                }
            }
        });
        this.gridView.setLongClickable(true);
    }

    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
        // Fetches again on every resume, including the return from the add screen.
        loading();
    };

    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    };

    private void loading(){
        Utils.showDialog(SetsPhotosActivity.this);
        // With no network the wait dialog closes, an error dialog shows and items keeps its last
        // contents.
        if(!isNetWorkConnect(SetsPhotosActivity.this)){
            Utils.closeDialog();
            ToastDialog.newInstance(SetsPhotosActivity.this).createDialog("网络错误", "您的网络连接错误,请确认您的网络无误后继续!");
        }else{
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    // Cleared and refilled in photoList order, so grid cell i shows
                    // photoList.get(i).
                    items.clear();
                    photoList = new ArrayList<Photo>();
                    List<Photo> photos = serverDao.getPhotos(id, type, 100);
                    photoList.addAll(photos== null ? new ArrayList<Photo>():photos);
                    for(int i=0;i<photoList.size();i++){
                        items.add(photoList.get(i).getPhoto_url());
                    }
                    handler.sendEmptyMessage(LOADING);
                }
            });
        }
    }

    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Every message closes the wait dialog first, whichever path opened it.
            Utils.closeDialog();
            switch(msg.what){
                case LOADING:
                    MyLog.d("的获取到的", "========>"+String.valueOf(items));
                    // The tip view is shown only when at least one photo exists.
                    if(items != null && items.size() > 0)
                        mTxt_tip.setVisibility(View.VISIBLE);
                    else mTxt_tip.setVisibility(View.GONE);
                    adapter.setItems(items);
                    break;
                case SHOWING:
                    // msg.obj must be a String file name under Constants.CAHCE_PHOTO; a missing
                    // file is ignored without any message.
                    File image=new File(new StringBuilder().append(Constants.CAHCE_PHOTO).append((String)msg.obj).toString());
                    if(image.exists()){
                        Intent intent=new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(image), "image/*");
                        startActivity(intent);
                    }
                    break;
                case RELOAD:
                    loading();
                    break;
                case FAILED:
                    toast("对不起，操作失败", Toast.LENGTH_SHORT);
                    break;
                default:
                    break;
            }
        }
    };
}
