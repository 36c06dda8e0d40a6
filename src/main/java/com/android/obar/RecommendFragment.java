/*
 * Loads pages of recommended users from serverDao on executorService and adds a photo card for
 * each one to a vertical list inside a ScrollView. onViewCreated binds the views and reads the
 * signed-in user's id, name and role from sharedPrefs, then starts the first fetch. The worker
 * posts STATE_SUCCESS or STATE_FAILED to mHandler, which builds the cards with parpView on the
 * main thread. The isSearch flag gates fetching: it is true while a request is outstanding,
 * mHandler flips it back, and onTouch starts the next page only when the refresh marker at the end
 * of the list has scrolled near the bottom of the screen.
 */
package com.android.obar;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.obar.bean.NearItem;
import com.android.obar.tool.ABSTools;
import com.android.obar.util.BitmapTools;
import com.android.obar.view.ToastDialog;

import java.util.ArrayList;
import java.util.List;

public class RecommendFragment extends BaseFragment implements View.OnTouchListener {

    private TextView fragment_refresh;
    /**
     * True from the moment a fetch is requested until mHandler handles its result. While it is
     * true, onTouch will not queue another fetch; while it is false, the worker in initThread does
     * nothing.
     */
    private boolean isSearch = false;
    private ImageView hots_icon;
    private TextView hots_username, hots_user_sign, hots_sex, hots_signature;

    private LinearLayout rootView;

    private int singlePlay = 0;
    private String userId, userName, userRole;

    private LayoutInflater inflater;
    private ToastDialog dialog;
    private static final int STATE_SUCCESS = 100;
    private static final int STATE_FAILED = 101;
    /**
     * Page number sent to the server. It is reset to 1 on each onViewCreated and advanced only
     * after a non-empty page arrives, so a failed or empty fetch is retried with the same page.
     */
    private int page = 0;

    /**
     * The latest page returned by the worker. It is written on the executor thread and read by
     * parpView on the main thread after STATE_SUCCESS.
     */
    private List<NearItem> recommend = null;
    /**
     * Every item fetched since the view was created, in page order; items are only ever appended.
     */
    private List<NearItem> allItems = null;

    private BitmapTools tools = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The inflater field that parpView uses is assigned only when mContext is a
        // MeetingActivity; the fragment layout itself is inflated with the parameter.
        if (mContext instanceof MeetingActivity)
            this.inflater = LayoutInflater.from(mContext);
        return inflater.inflate(R.layout.fragment_hots, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void initView(View v) {
        // The dialog is created first because initDate may show it straight away.
        dialog = ToastDialog.newInstance(mContext);
        if (v instanceof ScrollView) {
            v.setOnTouchListener(this);
            fragment_refresh = (TextView) v.findViewById(R.id.fragment_refresh);
            rootView = (LinearLayout) v.findViewById(R.id.hots_rootView);
        }
    }

    private void initDate() {
        userId = sharedPrefs.getString("id", "");
        userName = sharedPrefs.getString("name", "");
        userRole = sharedPrefs.getString("role", "");
        // Integer.parseInt throws if the stored singlePay string is not a plain integer.
        singlePlay = Integer.parseInt(sharedPrefs.getString("singlePay", "0"));

        // Shows a warning only when a password is stored, yet the id or role is missing or no
        // inflater was set up; loading still goes ahead afterwards.
        if (userId.equals("") || userRole.equals("") || inflater == null) {
            if (sharedPrefs.getString("password", "").length() > 0)
                dialog.createDialog("重要提示", "用户资料获取失败,请尝试结束程序重新获取");
        }
        recommend = new ArrayList<NearItem>();
        allItems = new ArrayList<NearItem>();
        tools = BitmapTools.getInstance(mContext);

    }

    /**
     * Queues one fetch of the current page. The runnable checks isSearch again on the worker
     * thread, so it returns without a request or a message when no fetch is pending.
     */
    private void initThread() {
        synchronized (executorService) {
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    if (isSearch) {
                        Log.i("Thread", "数据服务开始....");
                        if (recommend == null) {
                            recommend = new ArrayList<NearItem>();
                        } else {
                            recommend.clear();
                        }
                        // Asks for the opposite role to the current user's: role "0" requests "1",
                        // and any other role requests "0". The returned list replaces recommend.
                        recommend = serverDao
                                .getNearListByRecommend(userRole.equals("0") ? "1"
                                        : "0", page + "");
                        // A null or empty page counts as failure, so running out of data shows the
                        // same dialog as a failed request, and page stays unchanged.
                        if (recommend == null || recommend.size() == 0) {
                            mHandler.obtainMessage(STATE_FAILED)
                                    .sendToTarget();
                        } else {
                            page++;
                            allItems.addAll(recommend);
                            mHandler.obtainMessage(STATE_SUCCESS)
                                    .sendToTarget();
                        }
                    }
                }
            });
        }
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // This toggles rather than sets the flag. The worker posts only while isSearch is true
            // and posts exactly one message per run, so this returns the flag to false after every
            // fetch and lets onTouch fetch again.
            isSearch = !isSearch;
            switch (msg.what) {
            case STATE_SUCCESS:
                parpView();
                break;
            case STATE_FAILED:
                dialog.createDialog("重要提示", "获取人气信息失败,请稍后重试....");
                break;

            default:
                break;
            }
        }
    };

    @SuppressLint("NewApi")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // page must start at 1 and isSearch must be true before initThread; otherwise the queued
        // runnable would skip the first fetch.
        page = 1;
        isSearch = true;
        initView(view);
        initDate();
        initThread();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v instanceof ScrollView) {
            int[] location = new int[2];
            fragment_refresh.getLocationOnScreen(location);

            // Loads the next page only when idle, when at least one card exists, and when the
            // refresh marker's top on screen is above mScreenSize[1] plus 50. For example, with
            // mScreenSize[1] of 1280, a y of 1329 triggers a load and 1330 does not. Returning
            // false leaves scrolling to the ScrollView.
            if (!isSearch && rootView.getChildCount() > 0
                    && (location[1] < (mScreenSize[1] + 50))) {
                isSearch = true;
                initThread();
            }
        }

        return false;
    }

    /**
     * Appends one card and one spacer to rootView for each item of the latest page only, because
     * earlier pages are already shown. It must run on the main thread, which mHandler ensures.
     */
    @SuppressLint("NewApi")
    private void parpView() {
        if (recommend == null || recommend.size() <= 0)
            return;
        for (int i = 0; i < recommend.size(); i++) {
            View layout = inflater.inflate(R.layout.fragment_hots_item, null);
            if (!(layout instanceof LinearLayout))
                continue;

            final NearItem item = recommend.get(i);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            hots_icon = (ImageView) layout.findViewById(R.id.hots_icon);
            // The photo spans the full width at an 8:9 width-to-height ratio; for example, a width
            // of 720 gives 720 * 9 / 8 = 810 for the height.
            params.width = mScreenSize[0];
            params.height = mScreenSize[0] * 9 / 8;
            params.setMargins(0, 0, 0, 0);
            hots_icon.setLayoutParams(params);

            hots_icon.setBackgroundColor(mContext.getResources().getColor(
                    R.color.Black));
            hots_icon.setImageDrawable(mContext.getResources().getDrawable(
                    R.drawable.icon_loading));

            // The target size is passed to tools before showBitmap, which is keyed by the item id
            // plus ".jpg". A bitmap returned at once is shown directly; otherwise the callback
            // shows the bitmap it receives later and ignores null, and the loading drawable stays
            // until then.
            tools.countImageViewSize(params.width, params.height);
            Bitmap bitmap = tools.showBitmap(item.getId() + ".jpg", hots_icon,
                    "ICON", new BitmapTools.ImageCallBack() {

                        @Override
                        public void doback(ImageView imageView, Bitmap bp) {
                            if (bp != null)
                                imageView.setImageBitmap(bp);
                        }
                    });

            if (bitmap != null) {
                hots_icon.setImageBitmap(bitmap);
            }

            // item is captured as final, so each card opens its own user even though hots_icon and
            // the text fields are reassigned for every card.
            hots_icon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    final Intent newIntent = new Intent();
                    newIntent.setClass(mContext, MemberActivity2.class);

                    // Null id, name and sex are passed as empty strings.
                    newIntent.putExtra("id",
                            item.getId() == null ? "" : item.getId());
                    newIntent.putExtra("name",
                            item.getName() == null ? "" : item.getName());
                    newIntent.putExtra("sex",
                            item.getSex() == null ? "" : item.getSex());
                    newIntent.putExtra("role",
                            (item.getRole() + "") == null ? "" : (item
                                    .getRole() + ""));
                    newIntent.putExtra("singlePay",
                            (item.getSinglePay() + "").equals("") ? "" : (item
                                    .getSinglePay() + ""));

                    startActivity(newIntent);
                }
            });

            hots_username = (TextView) layout.findViewById(R.id.hots_username);
            hots_user_sign = (TextView) layout
                    .findViewById(R.id.hots_user_sign);
            hots_sex = (TextView) layout.findViewById(R.id.hots_sex);
            hots_signature = (TextView) layout
                    .findViewById(R.id.hots_signature);

            hots_username.setText(item.getName());

            hots_user_sign.setText("(已获得:" + item.getTotalLike() + " 个赞)");

            final String sex = item.getSex();
            Drawable drawable = null;
            // Sex "0" gets the male icon and "1" the female icon; any other value leaves the label
            // without an icon.
            if ("0".equals(sex))
                drawable = mContext.getResources().getDrawable(
                        R.drawable.activity_index_image_man);
            else if ("1".equals(sex))
                drawable = mContext.getResources().getDrawable(
                        R.drawable.activity_index_image_woman);

            if (drawable != null) {
                // 按图片自身的宽、高设置边界
                drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                        drawable.getMinimumHeight());

                /** 在左侧添加图片 **/
                hots_sex.setCompoundDrawables(drawable, null, null, null);
            }

            // Age and constellation are both computed by ABSTools from the same birthday and shown
            // together, separated by a bar.
            hots_sex.setText(ABSTools.loadAge(item.getBirthday()) + "岁" + "|"
                    + ABSTools.loadConstellation(item.getBirthday()));
            hots_signature.setText(item.getSignature());
            LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            int padding_medium = (int) mContext.getResources().getDimension(
                    R.dimen.padding_medium);
            // A transparent view, full screen width and padding_medium tall, is added after each
            // card to space the cards apart.
            View spacer = new View(mContext);
            rootParams.width = mScreenSize[0];
            rootParams.height = padding_medium;
            spacer.setBackground(null);
            spacer.setLayoutParams(rootParams);

            rootView.addView(layout);
            rootView.addView(spacer);
        }
    }

}
