/*
 * Splash screen that decides where the app goes at startup. onCreate asks serverDao whether a
 * location is available, then initView starts the location step, a background timer and a
 * ServiceManager. It also builds the four guide pages up front. mHandler, on the UI thread, is
 * where these paths meet: GETLOCATION uploads and stores coordinates. STATE_MAIN shows the guide
 * on the first launch and opens MainActivity otherwise. sharedPrefs, serverDao, executorService
 * and client are not declared here and come from the base class.
 */
package com.android.obar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.obar.tool.TimeTool;
import com.android.obar.util.MyLog;
import com.android.obar.xmpp.ServiceManager;
import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class OubaActivity extends BaseActivity {
    private static final String TAG = "OubaActivity";
    /**
     * 定位后，需要更改状态，更新界面
     */
    private static final int GETLOCATION = -1;
    private static final int WITHOUTLOCATION = -2;
    /**
     * Values of Message.what that mHandler's switch tests; a code with no case of its own falls to
     * default and is ignored.
     */
    private static final int STATE_MAIN = 1;
    private static final int STATE_BREAK = 2;
    private static final int STATE_ICON = 3;
    private static final int ENABLE = 4;
    private static final int DISABLE = 5;

    /**
     * Milliseconds counted by the splash timer in 500 ms steps and reset to 0 once it reaches
     * 3600.
     */
    private int mTime = 0;
    /**
     * Chooses the branch in saveLocation: true reads stored coordinates at once, false waits for
     * client.
     */
    boolean isGetLocation = false;
    private ImageView iconView;
    Animation animation;

    /**
     * Last coordinates read from preferences under "Lat" and "Long".
     */
    double lat = 0;
    double lng = 0;
    private RelativeLayout activity_ouba_lead;
    private RelativeLayout activity_ouba_start;
    private ViewPager startViewPager;
    private StartViewPagerAdapter startViewPagerAdapter;
    // 是否获取了位置信息
    private boolean mBl_location = false;

    /**
     * The four guide pages built by initViewPager, handed to the adapter only by startLead.
     */
    private List<RelativeLayout> imageList;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyLog.d("activity状态", "-================>oncreate");
        MobclickAgent.onError(this);
        MainApplication.addActivity(this);
        setContentView(R.layout.activity_ouba);
        // Must be set before initView, because saveLocation reads it.
        isGetLocation = serverDao.getLocation(this);
        initView();
        initViewPager();
    }

    @Override
    protected void onRestart() {
        MyLog.d("activity状态", "-================>onReStart");
        super.onRestart();
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case GETLOCATION:
                // When the keys are missing, the fallback floats are used, so the positive check
                // below passes even with nothing stored.
                lat = sharedPrefs.getFloat("Lat", 39.909603f);
                lng = sharedPrefs.getFloat("Long", 116.397230f);
                // The upload and the string copies happen only when both values are positive; a
                // negative latitude or longitude skips them.
                if (lat > 0 && lng > 0) {
                    final double gpsLat = lat;
                    final double gpsLng = lng;
                    // The upload runs on its own plain thread so the network call stays off the UI
                    // thread.
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String userid = sharedPrefs.getString("id", "");
                            serverDao.uploadLoaction(userid, gpsLat, gpsLng);
                        }
                    });
                    t.start();
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    // Stored as strings under keys separate from the float ones; the float is
                    // widened to double before concatenation, so extra digits may appear.
                    editor.putString("gpsLat", lat + "");
                    editor.putString("gpsLng", lng + "");
                    editor.commit();
                }
                break;
            case STATE_MAIN:
                // The timer message can arrive after START or Back has already closed the screen;
                // this stops a second navigation.
                if (isFinishing()) break; // 用户已离开启动页
                // 第一次登陆，显示引导页面
                SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(OubaActivity.this);
                // On a fresh install the key is absent and reads false. It is written as true
                // before the guide is shown, so the guide appears only on the first launch.
                boolean isFristLogin = spf.getBoolean("isFristLogin", false);
                if (!isFristLogin) {
                    spf.edit().putBoolean("isFristLogin", true).commit();
                    startLead();
                } else {
                    goMain();
                }
                break;
            case ENABLE:
                // Re-running initView restarts the timer, the location step and the service start.
                initView();
                break;
            case DISABLE:
                toast("对不起,您已经被禁言,请与管理员联系!", Toast.LENGTH_LONG);
                finish();
                break;

            default:
                break;
            }
        }
    };

    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
    };

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    };

    @Override
    protected void onDestroy() {
        MyLog.e("activity状态", "-================>onDestroy");
        super.onDestroy();

    }

    public void initView() {
        activity_ouba_lead = (RelativeLayout) findViewById(R.id.activity_ouba_lead);
        activity_ouba_start = (RelativeLayout) findViewById(R.id.activity_ouba_start);
        startViewPager = (ViewPager) findViewById(R.id.acitivity_ouba_lead_viewpager);
        // Starts the location step; with isGetLocation true, stored coordinates are sent to
        // mHandler straight away.
        saveLocation(null, isGetLocation, true);
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // An exception such as an interrupted sleep restarts the inner loop without
                // resetting mTime, so the wait carries on from time already counted.
                while (true) {
                    try {
                        // From 0, eight sleeps bring mTime to 4000, the first value not below
                        // 3600, so STATE_MAIN is sent after about four seconds.
                        while (mTime < 3600) {
                            Thread.sleep(500);
                            mTime += 500;
                        }
                        mTime = 0;
                        // Sent once per run, after which the task ends.
                        mHandler.sendEmptyMessage(STATE_MAIN);
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }
                }
            }
        });
        // A new ServiceManager is created and started each time initView runs, including on
        // ENABLE.
        ServiceManager serviceManager = new ServiceManager(this);
        serviceManager.startService();

        iconView = (ImageView) findViewById(R.id.ouba_icon);
        animation = AnimationUtils.loadAnimation(this, R.anim.my_scale_action);
        iconView.startAnimation(animation);
    }

    private void initViewPager() {
        imageList = new ArrayList<>();
        // The display size is used both to scale the page bitmaps and to place the START button.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        try {
            int colors[] = {Color.BLUE, Color.BLACK, Color.GREEN, Color.GRAY};
            // Pages 0 to 3 load assets guid_1.png to guid_4.png.
            for (int i = 0; i < 4; i++) {
                RelativeLayout mLayout = new RelativeLayout(this);
                RelativeLayout.LayoutParams pmLayout = new RelativeLayout.LayoutParams(
                        ViewPager.LayoutParams.MATCH_PARENT,
                        ViewPager.LayoutParams.MATCH_PARENT);
                ImageView imageView = new ImageView(this);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setLayoutParams(pmLayout);
                // If any asset fails to load, the exception ends the loop; imageList keeps the
                // pages already added, so the guide can be shorter than four.
                Bitmap bt = BitmapFactory.decodeStream(getResources()
                        .getAssets().open("guid_" + (i+1) + ".png"));
                bt = getThumbnails(bt, display.getWidth(), display.getHeight());
                @SuppressWarnings("deprecation")
                BitmapDrawable drawable = new BitmapDrawable(bt);
                imageView.setBackgroundDrawable(drawable);
                mLayout.addView(imageView);
                if (i == 3) {
                    Button button = new Button(this);
                    button.setText("START");
                    button.setTextColor(Color.WHITE);
                    button.setTextSize(22);
                    button.setGravity(Gravity.CENTER);
                    button.setBackgroundColor(Color.parseColor("#33000000"));
                    button.setPadding(0, 0, 0, 0);
                    // Alpha 0 hides the button's own drawing, but it still takes clicks over its
                    // area.
                    button.setAlpha(0);
                    RelativeLayout.LayoutParams pm = new RelativeLayout.LayoutParams(
                            ViewPager.LayoutParams.MATCH_PARENT,
                            ViewPager.LayoutParams.MATCH_PARENT);
                    // Integer arithmetic: on a 1080 by 1920 display the side margins are 270 each
                    // and the top margin is 1920*24/29 = 1588. The button covers the middle half
                    // horizontally, from there to the bottom.
                    pm.setMargins((display.getWidth() * 1 / 4),
                            (display.getHeight() * 24 / 29),
                            (display.getWidth() * 1 / 4), 0);
                    button.setLayoutParams(pm);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Already on the UI thread; posting defers goMain until this click
                            // callback has returned.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    goMain();
                                }
                            });
                        }
                    });
                    // imageView was just added to mLayout, so its parent is that RelativeLayout
                    // and the button is always added.
                    ViewGroup view = (ViewGroup) imageView.getParent();
                    if (view instanceof RelativeLayout) {
                        RelativeLayout layout = (RelativeLayout) view;
                        layout.addView(button, pm);
                    }
                }
                imageList.add(mLayout);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /* 处理更新坐标的问题 */
    private void saveLocation(Location mLocation, boolean isReserve,
            boolean justSave) {
        // Both branches end in a GETLOCATION message, whose handler re-reads the same preference
        // keys.
        if (isReserve) {
            lat = sharedPrefs.getFloat("Lat", 39.909603f);
            lng = sharedPrefs.getFloat("Long", 116.397230f);
            mHandler.sendEmptyMessage(GETLOCATION);
        } else {
            // Polls once a second for up to ten tries. If client never reports started, no
            // GETLOCATION is sent and nothing is uploaded.
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < 10; i++) {
                        if (client != null && client.isStarted()) {
                            mHandler.sendEmptyMessage(GETLOCATION);
                            break;
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

            });
        }
    }

    /**
     * 引导页状态
     */
    private void startLead() {
        // Acts only while the start view is visible, so a repeated call does nothing.
        if (activity_ouba_start.getVisibility() == View.VISIBLE) {
            activity_ouba_start.setVisibility(View.GONE);
            activity_ouba_lead.setVisibility(View.VISIBLE);
            startViewPager.setVisibility(View.VISIBLE);
            startViewPagerAdapter = new StartViewPagerAdapter(this);
            startViewPager.setAdapter(startViewPagerAdapter);
            // setItem runs after setAdapter and calls notifyDataSetChanged itself, so the pager
            // picks up the pages.
            startViewPagerAdapter.setItem(imageList);
        }
    }

    /**
     * 进入主页面
     */
    private void goMain() {
        String current = TimeTool.getCurrentDate();
        // The current date is saved under "history" before leaving; finish then removes the splash
        // so Back does not return to it.
        sharedPrefs.edit().putString("history", current).commit();
        Intent intent = new Intent(OubaActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Serves the prebuilt page layouts, one per position; each page's key object is the view
     * itself.
     */
    class StartViewPagerAdapter extends PagerAdapter {
        private List<RelativeLayout> mImageList = new ArrayList<RelativeLayout>();
        private Context mContext;

        public StartViewPagerAdapter(Context context) {
            this.mContext = context;
        }

        /**
         * A null list leaves the adapter with an empty list. Otherwise the held list is emptied
         * and the caller's list is kept by reference, not copied.
         */
        public void setItem(List<RelativeLayout> imageList) {
            if (imageList == null) {
                try {
                    throw new Exception(
                            "you mast have an imageView or this imageView is loading");
                } catch (Exception e) {
                    mImageList = new ArrayList<RelativeLayout>();
                }
            } else {
                mImageList.clear();
                this.mImageList = imageList;
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mImageList.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Identity holds because instantiateItem returns the page view as its key.
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Pages are detached but kept in the list, so the same layout is added again when the
            // pager needs that position.
            container.removeView(mImageList.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(mImageList.get(position));
            return mImageList.get(position);
        }

    }
}
