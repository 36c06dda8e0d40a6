/*
 * Shows a full-screen animated searching dialog around one user's avatar, as a single shared
 * instance. newInstance stores the context and returns that instance. createDialog then builds a
 * fresh Dialog and calls initView, which inflates the layout, loads the avatar, sizes the views
 * from the screen and schedules the animation steps. mHandler makes every view change, fed by
 * delayed messages and by a background Runnable that adds note images for about ten seconds and
 * then sends START to swap the searching text for the submit button. The back key is consumed, so
 * the dialog closes only through submit or dismiss.
 */
package com.android.obar.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.obar.R;
import com.android.obar.cons.Constants;
import com.android.obar.util.BitmapTools;
import com.android.obar.util.BitmapWithDownLoadUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.Random;

/**
 * 自定义Dialog界面动画View
 */
public class NearDialog {

	/**
	 * Static because the singleton constructor reads it. The first newInstance call with a
	 * non-null context fixes the image loader for good. Later calls change the context used for new
	 * dialogs, the inflater and the screen size.
	 */
	private static Context mContext;
	private LayoutInflater mInflater;
	private BitmapTools tools;
	private Dialog dialog;
	private ImageLoader mImageLoader;
	private View view,noteView;
	private ImageView one, two, three, icon;
	private RelativeLayout note;
	private TextView searching;
	private Button submit;
	private Animation animation1, animation2, animation3, animation4,
			animation5;
	/**
	 * Message codes for mHandler: the four ANIMATION codes are sent from initView, while CIRCLE
	 * and START are sent from drawCircle.
	 */
	private static final int CIRCLE = 101, START = 102,
			ANIMATION1 = 1001, ANIMATION2 = 1002,
			ANIMATION3 = 1003, ANIMATION4 = 1004;
	private String userId;
	/**
	 * 获取实例
	 * @param context 上下文
	 */
	public static NearDialog newInstance(Context context) {
		// A null context returns null and leaves the shared state untouched, so callers must check
		// the result.
		if (context != null) {
			mContext = context;
			// The first access to NearDialogInstance runs the constructor, which reads the
			// mContext set on the line above.
			NearDialogInstance.instance.mInflater = LayoutInflater.from(context);
			return NearDialogInstance.instance;
		}
		return null;
	}
	
	/**
	 * 创建Dialog
	 * @param userId 点击Item是用户的id
	 */
	public void createDialog(String userId) {
		// Replaces any dialog held from an earlier call, so later show, dismiss and isShowing
		// calls act on the newest one.
		dialog = new Dialog(mContext, R.style.Theme_dialog_Alert);
		this.userId = userId;
		initView();
	}
	
	/**
	 * 设置View
	 */
	private void initView() {
		
		view = mInflater.inflate(R.layout.dialog_near, null);
		
		one = (ImageView) view.findViewById(R.id.near_animation_one);
		two = (ImageView) view.findViewById(R.id.near_animation_two);
		three = (ImageView) view.findViewById(R.id.near_animation_three);
		icon = (ImageView) view.findViewById(R.id.near_icon);
		note = (RelativeLayout) view.findViewById(R.id.near_animation_note);
		searching = (TextView) view.findViewById(R.id.near_animation_searching);
		submit = (Button)view.findViewById(R.id.near_animation_submit);
		
		// This button is the only way to close the dialog from inside it, because the key listener
		// consumes back; it is shown only after START.
		submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(dialog != null && dialog.isShowing()){
					dialog.dismiss();
				}
			}
		});
		
		// Screen width and height in pixels; the width sizes the rings, the icon and the window.
		int[] size = showOnScreenSize();
		
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		    .showStubImage(R.drawable.head)
		    .showImageForEmptyUri(R.drawable.head)
		    .showImageOnFail(R.drawable.head)
		    .cacheInMemory(true)
		    .cacheOnDisc(true)
		    .bitmapConfig(Bitmap.Config.RGB_565)
		    .displayer(new RoundedBitmapDisplayer(20))
		    .build();

		// The avatar address is built from userId plus a fixed size suffix; the options show the
		// head drawable while loading, for an empty address and on failure, and round the corners
		// with radius 20.
		mImageLoader.displayImage("http://api.app.example/cache/icon/" + userId + "_120.jpg", icon, options);
		mImageLoader.clearMemoryCache();
		
		view.setBackgroundColor(mContext.getResources().getColor(R.color.near_animation_background));
		
		// Rings one, two and three each get a centred square with sides equal to the screen width,
		// e.g. 720 by 720 on a 720 px wide screen.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		params.width = size[0];
		params.height = size[0];
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		one.setLayoutParams(params);
		two.setLayoutParams(params);
		three.setLayoutParams(params);
		
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		// The icon side is 5/16 of the screen width, multiplied before the integer division: 720 *
		// 5 / 16 = 225.
		params1.width = size[0] * 5 / 16;
		params1.height = size[0] * 5 / 16;
		params1.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		icon.setLayoutParams(params1);
		
		// Each ring loads its own Animation object, so each can start at its own time.
		animation1 = AnimationUtils.loadAnimation(mContext,R.anim.shape_near_animation);
		animation2 = AnimationUtils.loadAnimation(mContext,R.anim.shape_near_animation);
		animation3 = AnimationUtils.loadAnimation(mContext,R.anim.shape_near_animation);
		animation4 = AnimationUtils.loadAnimation(mContext,R.anim.near_animation_searching);
		
		// Staggered start: ring one runs at once, ring two after 1 s, and ring three and the
		// searching text after 2 s; the ANIMATION4 case also adds the first note.
		mHandler.sendEmptyMessage(ANIMATION1);
		mHandler.sendEmptyMessageDelayed(ANIMATION2, 1000);
		mHandler.sendEmptyMessageDelayed(ANIMATION3, 2000);
		mHandler.sendEmptyMessageDelayed(ANIMATION4, 2000);
		
		// The thread only sleeps and posts messages, so all view work stays on mHandler.
		new Thread(drawCircle).start();
		
		if (dialog != null) {

			dialog.setContentView(view);

			Window win = dialog.getWindow();
			win.setGravity(Gravity.CENTER_HORIZONTAL);

			WindowManager.LayoutParams winP = win.getAttributes();
			// The window takes the full screen width and height.
			winP.width = size[0];
			winP.height = size[1];
			win.setAttributes(winP);

			dialog.show();

			// Consumes back so the dialog stays open; every other key gets default handling.
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						return true;
					}
					return false;
				}
			});

		}
	}
	
	/**
	 * Created while the constructor runs, and the no-argument Handler binds to that thread's
	 * looper, so messages from the drawCircle thread are handled on the thread that first called
	 * newInstance.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			int[] size = showOnScreenSize();
			
			switch (msg.what) {
			case ANIMATION4:
				searching.setAnimation(animation4);
				// 无break，继续执行CIRCLE
			case CIRCLE:
				// Caps the number of notes: once there are more than 10 children, the oldest child
				// at index 0 is removed before another is added.
				if(note != null && note.getChildCount() > 10){
					noteView = note.getChildAt(0);
					note.removeView(noteView);
				}
				// Rejection sampling gives a half-size s from 40 to 69, so each note is a square
				// of 80 to 138 px.
				Random r = new Random();
				int s = r.nextInt(70);
				while(s < 40){
					s = r.nextInt(70);
				}
				Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.near_animation_note);
				ImageView img = new ImageView(mContext);
				img.setScaleType(ImageView.ScaleType.FIT_XY);
			    img.setPadding(10, 10, 10, 10);
				img.setImageBitmap(bitmap);
				img.setAlpha(1.0f);
				// left + s equals the random x, so the note is centred on a random point; e.g.
				// width 720, s 50 and random 300 give left 250 and right 720 - 250 - 50 = 420.
				// Margins can be negative near the edges.
				int left = (new Random()).nextInt(size[0]) - s;
				int top = (new Random()).nextInt(size[1]) - s;
				int right = size[0] - left - s;
				int bottom = size[1] - top - s;
				RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(s * 2, s * 2);
				p.setMargins(left, top, right, bottom);
				img.setLayoutParams(p);
				if(note != null){
					Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.near_animation_note);
					img.startAnimation(animation);
					note.addView(img);
				}
				break;
			case ANIMATION1:
				one.setVisibility(View.VISIBLE);
				one.startAnimation(animation1);
				break;
			case ANIMATION2:
				two.setVisibility(View.VISIBLE);
				two.setAnimation(animation2);
				break;
			case ANIMATION3:
				three.setVisibility(View.VISIBLE);
				three.setAnimation(animation3);
				break;
			// Final step: the searching text stops and is hidden, and submit appears with its own
			// animation.
			case START:
				searching.clearAnimation();
				searching.setVisibility(View.GONE);
				submit.setVisibility(View.VISIBLE);
				submit.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.near_animation_submit));
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * Waits 4 s so the rings can start, then adds notes for about 10 s and finishes with START.
	 */
	Runnable drawCircle = new Runnable() {

		@Override
		public void run() {
			try {
				Thread.sleep(4000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			long startTime = System.currentTimeMillis(); 
			// With 1.5 s sleeps, CIRCLE is posted at about 1.5, 3, 4.5, 6, 7.5, 9 and 10.5 s into
			// the loop, which makes seven notes; START then follows about 14.5 s after launch.
			while(System.currentTimeMillis() - startTime < 10000){
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mHandler.sendEmptyMessage(CIRCLE);
			}
			mHandler.sendEmptyMessage(START);
		}
	};
	
	/**
	 * Shows the dialog from the last createDialog call again without rebuilding it; does nothing
	 * before the first call.
	 */
	public void show(){
		if(dialog != null){
			dialog.show();
		}
	}
	
	public void dismiss() {
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
	}

	/**
	 * Reads dialog directly, so call isExist first if createDialog may not have run yet.
	 */
	public boolean isShowing() {
		return dialog.isShowing();
	}

	public boolean isExist() {
		return dialog != null ? true : false;
	}
	
	/**
	 * Holder class: the JVM builds instance lazily on first access, and class initialisation runs
	 * only once, even across threads.
	 */
	private static class NearDialogInstance {
		private static final NearDialog instance = new NearDialog();
	}
	
	private NearDialog(){
		mInflater = LayoutInflater.from(mContext);
		tools = BitmapTools.getInstance(mContext);
		BitmapWithDownLoadUtils Utils = new BitmapWithDownLoadUtils();
		mImageLoader = Utils.initImageLoader(mContext,Constants.CAHCE_ICON);
	}
	
	/**
	 * Recomputed on every call, including once per handler message, from the default display's
	 * pixel size.
	 */
	public int[] showOnScreenSize(){
		int[] screenSize = null;
		WindowManager windowManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
		Display mDisplay = windowManager.getDefaultDisplay();
		screenSize = new int[]{mDisplay.getWidth(), mDisplay.getHeight()};
		return screenSize;
	}
	
}
