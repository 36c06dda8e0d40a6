/*
 * Shows a grid of one user's photos and opens a detail screen for the tapped one. onCreate reads
 * the user's identity from the intent and sets up the grid. Each onResume calls loading, which
 * shows a progress dialog and fetches photo URLs on the executor. The worker posts LOADING, and
 * the handler on the main thread closes the dialog and passes the URLs to the adapter. A tap
 * forwards the same identity extras, plus the tapped index, to MemberPhotosActivity.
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
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.obar.adapter.PhotoAdapter;
import com.android.obar.bean.Photo;
import com.android.obar.cons.Constants;
import com.android.obar.util.MyLog;
import com.android.obar.util.Utils;
import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MemberListPhotosActivity extends BaseActivity {
	/**
	 * Message codes for the handler: LOADING shows items, SHOWING opens a cached file named in
	 * msg.obj, FAILED shows a toast and RELOAD runs loading again.
	 */
	private static final int LOADING = 0;
	private static final int SHOWING = 1;
	private static final int FAILED = 2;
	private static final int RELOAD = 3;
	private GridView gridView;
	private PhotoAdapter adapter;
	private List<String> items;
	private List<Photo> photoList = null;
	private String title;
	private int type;
	private String id;
	private String name;
	private String sex;
	private String role;
	private int singlePlay;
	PhotoAdapter.ViewHolder holder;
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// The progress dialog is closed for every message, whatever its code.
			Utils.closeDialog();
			switch (msg.what) {
			case LOADING:
				MyLog.d("的获取到的", "========>" + String.valueOf(items));
				adapter.setItems(items);
				break;
			case SHOWING:
				// The viewer starts only if the named file is in the photo cache; otherwise
				// SHOWING does nothing.
				File file = new File(Constants.CAHCE_PHOTO + (String) msg.obj);
				if (file.exists()) {
					Intent intent = new Intent();
					intent.setAction(android.content.Intent.ACTION_VIEW);
					Uri uri = Uri.fromFile(file);
					intent.setDataAndType(uri, "image/*");
					startActivity(intent);
				}
				break;
			case FAILED:
				toast("对不起，操作失败", Toast.LENGTH_SHORT);
				break;
			case RELOAD:
				loading();
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		MainApplication.addActivity(this);
		setContentView(R.layout.activity_member_list_photos);
		findViewById(R.id.member_list_photos_btn_return).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MemberListPhotosActivity.this.finish();
						// Passing 0 for both animations removes the exit transition.
						MemberListPhotosActivity.this.overridePendingTransition(0, 0);
					}
				});
		title = getIntent().getStringExtra("title");
		type = getIntent().getIntExtra("type", 0);
		id = getIntent().getStringExtra("userId");
		name = getIntent().getStringExtra("name");
		sex = getIntent().getStringExtra("sex");
		role = getIntent().getStringExtra("role");
		// The caller must supply singlePay as a numeric string; a missing or non-numeric extra
		// makes parseInt throw a NumberFormatException during onCreate.
		singlePlay = Integer.parseInt(getIntent().getStringExtra("singlePay"));
		((TextView) findViewById(R.id.member_list_photos_title))
				.setText(title);
		adapter = new PhotoAdapter(this);
		items = new ArrayList<String>();
		gridView = (GridView) findViewById(R.id.member_list_photos_grid);
		gridView.setAdapter(adapter);
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gridView.setLongClickable(false);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				Intent intent = new Intent(MemberListPhotosActivity.this,MemberPhotosActivity.class);
				intent.putExtra("title", title);
				intent.putExtra("type", type);
				intent.putExtra("index", position);
				intent.putExtra("userId", MemberListPhotosActivity.this.id);
				intent.putExtra("name", MemberListPhotosActivity.this.name);
				intent.putExtra("sex", MemberListPhotosActivity.this.sex);
				intent.putExtra("role", MemberListPhotosActivity.this.role);
				// singlePay is passed back as a string, so the next screen can read it the same
				// way it was read here.
				intent.putExtra("singlePay",MemberListPhotosActivity.this.singlePlay+"");
				startActivity(intent);

			}

		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		// The list is fetched on every resume, so it is refreshed when the user returns from the
		// detail screen.
		loading();
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	private void loading() {
		Utils.showDialog(MemberListPhotosActivity.this);
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				// Items and photoList are rebuilt from scratch on each run. A null result from
				// getPhotos counts as empty, so the grid shows no photos rather than failing.
				items.clear();
				photoList = new ArrayList<Photo>();
				List<Photo> tempList = serverDao.getPhotos(id,
						type, 100);
				photoList.addAll(tempList == null ? new ArrayList<Photo>() : tempList);

				for (int i = 0; i < photoList.size(); i++) {
					items.add(photoList.get(i).getPhoto_url());
				}
				// The worker thread does not touch the adapter; the handler applies the new items
				// on the main thread.
				handler.sendEmptyMessage(LOADING);
			}
		});
	}
}
