/*
 * Chat list adapter that turns a flat list of ChatItem messages into rows. setItems inserts a
 * header entry before the first message of each distinct add time, and getView picks a header row,
 * an own-side row or a friend-side row by comparing each entry's sender id with userId and
 * friendId. Own and friend rows follow one recipe: inflate a row, load the avatar through the
 * universal image loader, then fill the body with a text bubble, a voice-record bubble sized by
 * its duration, or a thumbnail that opens ChatImageActivity on tap. Record bubbles take their
 * label from formatTimeMillis and their width from mathRecordWidth.
 */
package com.android.obar.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.android.obar.ChatActivity;
import com.android.obar.ChatImageActivity;
import com.android.obar.MemberActivity2;
import com.android.obar.R;
import com.android.obar.bean.ChatItem;
import com.android.obar.cons.Constants;
import com.android.obar.tool.EmojiTool;
import com.android.obar.util.BitmapTools;
import com.android.obar.util.BitmapWithDownLoadUtils;
import com.android.obar.util.Util;
import com.android.obar.util.UtilPhoto;
import com.android.obar.view.RoundImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ChatAdapter extends OubaBaseAdapter {
    private static final String TAG = "ChatAdapter";
    private Context mContext;
    /**
     * userId and friendId are the only two sender ids getView recognises when choosing a row
     * layout.
     */
    private String userId;
    private String friendId;
    /**
     * Name, sex, role and single-pay values are not shown in any row; they are only forwarded as
     * extras when a friend avatar is tapped.
     */
    private String friendName;
    private String friendSex;
    private String friendRole;
    private String friendSinglePay;

    /**
     * Holds header entries interleaved with messages, so positions and getCount include the
     * headers.
     */
    private List<ChatItem> items;
    private LayoutInflater layoutInflater;
    /**
     * Read only for the own user's "id" preference, which names the avatar image on own-side rows.
     */
    private SharedPreferences sharedPrefs;
    private ImageLoader mImageLoader;
    private BitmapTools bitmapTools;

    public ChatAdapter(Context context, String userId, String friendId, String friendName,
                       String friendSex, String friendRole, String friendSinglePay, SharedPreferences sharedPrefs) {
        super(context);

        this.mContext = context;
        this.userId = userId;
        this.friendId = friendId;
        this.friendName = friendName;
        this.friendSex = friendSex;
        this.friendRole = friendRole;
        this.friendSinglePay = friendSinglePay;
        this.items = new ArrayList<ChatItem>();
        this.layoutInflater = LayoutInflater.from(mContext);
        this.sharedPrefs = sharedPrefs;


        // The image loader serves avatars using the icon cache constant from Constants;
        // bitmapTools, obtained through getInstance, loads message images.
        BitmapWithDownLoadUtils Utils = new BitmapWithDownLoadUtils();
        this.mImageLoader = Utils.initImageLoader(mContext, Constants.CAHCE_ICON);
        this.bitmapTools = BitmapTools.getInstance(mContext);
    }

    /**
     * Rebuilds the list with a header before the first message of each add time, e.g. times A, A,
     * B, A become [header A, A, A, header B, B, A]. A time seen earlier gets no second header even
     * when it reappears later, and a header entry has only its add time set.
     */
    public void setItems(List<ChatItem> items) {
        this.items.clear();
        List<String> timeList = new ArrayList<String>();
        for (ChatItem item : items) {
            if (!timeList.contains(item.getAddTime())) {
                ChatItem temp = new ChatItem();
                temp.setAddTime(item.getAddTime());

                this.items.add(temp);
                timeList.add(item.getAddTime());
            }
            // Every incoming message is kept in its original order, after any header added for it.
            this.items.add(item);
        }

        // Headers shift indexes, so the list must redraw from the rebuilt entries.
        notifyDataSetChanged();
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int location) {
        return items.get(location);
    }

    public long getItemId(int location) {
        // The id is just the position, so it changes for a message whenever setItems inserts
        // headers ahead of it.
        return location;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        final ChatItem item = items.get(position);
        // An entry without a sender id is drawn as a time header; messages from the user get the
        // own-side layout and those from friendId the friend-side one.
        if (item.getSenderId() == null) {
            convertView = initTimeView(convertView, item);
        } else if (item.getSenderId().equals(userId)) {
            convertView = getMeView(convertView, item);

        } else if (item.getSenderId().equals(friendId)) {
            convertView = getFriendView(convertView, item);
        }

        // When the sender matches neither id, the convertView passed in is returned unchanged.
        return convertView;
    }


    /**
     * View.setBackground needs API 16, hence the lint suppression. A new row is inflated on every
     * call and convertView is not reused.
     */
    @SuppressLint("NewApi")
    private View getMeView(View convertView, final ChatItem item) {
        ViewHolder mHolder = new ViewHolder();
        View view = layoutInflater.inflate(R.layout.activity_chat_item_2, null);
        mHolder.iconView = (RoundImageView) view.findViewById(R.id.activitychat_me_icon);
        mHolder.msgBody = (RelativeLayout) view.findViewById(R.id.activitychat_me_body);
        view.setTag(mHolder);


        // The head drawable stands in while loading, for an empty URI and on failure; RGB_565 uses
        // two bytes per pixel instead of four for ARGB_8888.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.head)
                .showImageForEmptyUri(R.drawable.head)
                .showImageOnFail(R.drawable.head)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        // The own avatar URL is built from the stored user id plus the fixed "_120.jpg" suffix; an
        // empty stored id still yields a URL, which then fails to the head drawable.
        mImageLoader.displayImage("http://api.chatapp.example/cache/icon/"
                + sharedPrefs.getString("id", "") + "_120.jpg", mHolder.iconView, options);

        mImageLoader.clearMemoryCache();


        Drawable drawable = mContext.getResources().getDrawable(R.drawable.activitychat_me_bg);
        // The dimension resource comes back in pixels; Util.px2sp converts it because
        // TextView.setTextSize(float) takes scaled pixels.
        int textSize = (int) mContext.getResources().getDimension(R.dimen.text_medium);

        // Only the first value is used: a third of it is the side of square image thumbnails.
        int[] size = showOnScreenSize();


        if (item != null) {
            // The body is cleared, then gets one child for this message type; a type outside the
            // three cases leaves it empty.
            mHolder.msgBody.removeAllViews();

            int type = item.getmType();
            switch (type) {
                case ChatItem.TYPE_MESSAGE:
                    TextView tv = new TextView(mContext);
                    LayoutParams paramTv = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    // Limits the bubble to about 10 ems wide so long text wraps onto more lines.
                    tv.setMaxEms(10);
                    tv.setPadding(0, 0, 0, 0);
                    tv.setBackground(null);
                    tv.setTextColor(mContext.getResources().getColor(R.color.White));
                    tv.setTextSize(Util.px2sp(mContext, textSize));
                    tv.setGravity(Gravity.LEFT);
                    tv.setLayoutParams(paramTv);
                    tv.setBackground(drawable);
                    tv.setText(EmojiTool.ios2Android(item.getmContent()));


                    mHolder.msgBody.addView(tv);

                    break;
                case ChatItem.TYPE_RECORD:

                    LayoutParams paramsretv = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    TextView retv = new TextView(mContext);
                    retv.setMaxEms(12);
                    retv.setBackground(drawable);
                    retv.setTextColor(mContext.getResources().getColor(R.color.White));
                    retv.setTextSize(Util.px2sp(mContext, textSize));
                    retv.setGravity(Gravity.LEFT);
                    retv.setLayoutParams(paramsretv);

                    // A zero duration keeps a wrap-content bubble with empty text; otherwise the
                    // file size is used as a length in milliseconds for both the width and the
                    // label.
                    if (item.getFile_size() != 0) {
                        long deltaTimeMillis = 0;
                        try {
                            deltaTimeMillis = item.getFile_size();
                        } catch (Exception e) {
                        }
                        // Width grows with duration, e.g. 15000 ms on a display 1080 px wide gives
                        // 450 px; mathRecordWidth applies the floor and the 30-second cap.
                        int recordWidth = mathRecordWidth(deltaTimeMillis);
                        paramsretv.width = recordWidth;
                        retv.setLayoutParams(paramsretv);

                        String recordeTimeLength = formatTimeMillis(deltaTimeMillis);

                        retv.setText(recordeTimeLength);
                    } else {
                        retv.setText("");
                    }
                    mHolder.msgBody.addView(retv);

                    break;
                case ChatItem.TYPE_IMAGE:
                    ImageView iv = new ImageView(mContext);
                    LayoutParams paramIv = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    iv.setScaleType(ScaleType.FIT_XY);
                    // A square thumbnail, one third of the first showOnScreenSize value on each
                    // side, centred in the body.
                    paramIv.width = size[0] / 3;
                    paramIv.height = size[0] / 3;
                    iv.setBackground(drawable);
                    paramIv.addRule(RelativeLayout.CENTER_IN_PARENT);

                    // The target size is stored on the shared bitmapTools instance just before the
                    // load request that follows.
                    bitmapTools.countImageViewSize(size[0] / 3, size[0] / 3);
                    String Url = item.getmContent();

                    // Only the part after the last '/' is passed as the file name; content with no
                    // '/' is passed whole because lastIndexOf returns -1.
                    bitmapTools.showBitmapOnLine(Url.substring(Url.lastIndexOf("/") + 1, Url.length()), iv, "FILE", new BitmapTools.ImageCallBack() {


                        @Override
                        public void doback(ImageView imageView, Bitmap bitmap) {
                            // A null bitmap leaves only the bubble background; a loaded one is
                            // shown with corners rounded by 25.
                            if (bitmap != null) {
                                imageView.setImageBitmap(UtilPhoto.toRoundCorner(bitmap, 25));
                            }
                        }
                    });

                    iv.setLayoutParams(paramIv);


                    mHolder.msgBody.addView(iv);
                    // The listener sits on the whole body and passes the full content string, not
                    // the trimmed file name, to ChatImageActivity.
                    mHolder.msgBody.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent mIntent = new Intent();
                            mIntent.setClass(mContext, ChatImageActivity.class);
                            mIntent.putExtra("file_name", item.getmContent());
                            mContext.startActivity(mIntent);

                        }
                    });
                    break;

            }

        }
        return view;
    }

    /**
     * Mirrors getMeView with the friend bubble, black text, right-aligned record labels, and an
     * avatar that opens the friend's member page when tapped.
     */
    @SuppressLint("NewApi")
    private View getFriendView(View convertView, final ChatItem item) {
        ViewHolder mHolder = new ViewHolder();
        View view = layoutInflater.inflate(R.layout.activity_chat_item_1, null);
        mHolder.iconView = (RoundImageView) view.findViewById(R.id.activitychat_friend_icon);
        mHolder.msgBody = (RelativeLayout) view.findViewById(R.id.activitychat_friend_body);
        view.setTag(mHolder);

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.head)
                .showImageForEmptyUri(R.drawable.head)
                .showImageOnFail(R.drawable.head)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        // The friend avatar URL is keyed by the item's to-id, not by the friendId field.
        mImageLoader.displayImage("http://api.chatapp.example/cache/icon/"
                + item.getToId() + "_120.jpg", mHolder.iconView, options);

        mImageLoader.clearMemoryCache();

        Drawable drawable = mContext.getResources().getDrawable(R.drawable.activitychat_friend_bg);
        int textSize = (int) mContext.getResources().getDimension(R.dimen.text_medium);

        int[] size = showOnScreenSize();


        if (item != null) {
            mHolder.msgBody.removeAllViews();

            int type = item.getmType();
            switch (type) {
                case ChatItem.TYPE_MESSAGE:
                    TextView tv = new TextView(mContext);
                    LayoutParams paramTv = new LayoutParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT);
                    tv.setMaxEms(10);
                    tv.setPadding(0, 0, 0, 0);
                    tv.setBackground(null);
                    tv.setTextColor(mContext.getResources().getColor(R.color.Black));
                    tv.setTextSize(Util.px2sp(mContext, textSize));
                    tv.setGravity(Gravity.LEFT);
                    tv.setLayoutParams(paramTv);
                    tv.setBackground(drawable);
                    tv.setText(EmojiTool.ios2Android(item.getmContent()));


                    mHolder.msgBody.addView(tv);

                    break;
                case ChatItem.TYPE_RECORD:
                    LayoutParams paramsretv = new LayoutParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT);
                    TextView retv = new TextView(mContext);
                    retv.setMaxEms(12);

                    retv.setBackground(drawable);
                    retv.setTextColor(mContext.getResources().getColor(R.color.Black));
                    retv.setTextSize(Util.px2sp(mContext, textSize));
                    retv.setGravity(Gravity.RIGHT);
                    retv.setLayoutParams(paramsretv);

                    if (item.getFile_size() != 0) {
                        long deltaTimeMillis = 0;
                        try {
                            deltaTimeMillis = item.getFile_size();
                        } catch (Exception e) {
                        }
                        int recordWidth = mathRecordWidth(deltaTimeMillis);
                        paramsretv.width = recordWidth;
                        // Unlike the own-side row, the height is set explicitly here, to
                        // wrap-content.
                        paramsretv.height = LayoutParams.WRAP_CONTENT;
                        retv.setLayoutParams(paramsretv);

                        Log.i("chatLenght", deltaTimeMillis + ";=====>" + item.getId());
                        String recordeTimeLength = formatTimeMillis(deltaTimeMillis);

                        retv.setText(recordeTimeLength);
                    } else {
                        retv.setText("");
                    }
                    mHolder.msgBody.addView(retv);

                    break;
                case ChatItem.TYPE_IMAGE:
                    ImageView iv = new ImageView(mContext);
                    LayoutParams paramIv = new LayoutParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT);
                    iv.setScaleType(ScaleType.FIT_XY);
                    paramIv.width = size[0] / 3;
                    paramIv.height = size[0] / 3;
                    iv.setBackground(drawable);
                    paramIv.addRule(RelativeLayout.CENTER_IN_PARENT);

                    bitmapTools.countImageViewSize(size[0] / 3, size[0] / 3);
                    String Url = item.getmContent();
                    bitmapTools.showBitmapOnLine(Url.substring(Url.lastIndexOf("/") + 1, Url.length()), iv, "FILE", new BitmapTools.ImageCallBack() {

                        @Override
                        public void doback(ImageView imageView, Bitmap bitmap) {
                            if (bitmap != null) {
                                imageView.setImageBitmap(UtilPhoto.toRoundCorner(bitmap, 25));
                            }
                        }
                    });

                    iv.setLayoutParams(paramIv);


                    mHolder.msgBody.addView(iv);
                    mHolder.msgBody.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent mIntent = new Intent();
                            mIntent.setClass(mContext, ChatImageActivity.class);
                            mIntent.putExtra("file_name", item.getmContent());
                            mContext.startActivity(mIntent);
                        }
                    });
                    break;

            }

            // The avatar listener is attached for every friend row, whatever the message type, and
            // uses the constructor fields rather than the item.
            mHolder.iconView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent newIntent = new Intent();
                    newIntent.setClass(mContext, MemberActivity2.class);
                    newIntent.putExtra("id", friendId);
                    newIntent.putExtra("name", friendName);
                    newIntent.putExtra("sex", friendSex);
                    newIntent.putExtra("role", friendRole);
                    // Concatenating with an empty string passes singlePay as a String extra.
                    newIntent.putExtra("singlePay", friendSinglePay + "");
                    mContext.startActivity(newIntent);
                }
            });

        }
        return view;
    }

    /**
     * Header rows show the entry's add time, or an empty label when the entry or its time is null;
     * a new view is inflated on each call.
     */
    private View initTimeView(View convertView, ChatItem item) {
        ViewHolder mHolder = new ViewHolder();
        View view = layoutInflater.inflate(R.layout.chat_time_item, null);
        mHolder.timeView = (TextView) view.findViewById(R.id.chat_item_group);
        view.setTag(mHolder);

        if (item == null)
            mHolder.timeView.setText("");
        else
            mHolder.timeView.setText(item.getAddTime() == null ? "" : item.getAddTime());

        return view;
    }

    /**
     * @param timeMillis
     * @return 播放时长
     */
    private String formatTimeMillis(long timeMillis) {
        // Formats milliseconds as minutes and seconds. Zero or negative gives "0''", 1 to 1000
        // gives "1''", 45000 gives "45''", and 75000 gives "1'15''". Exactly 60000 stays "60''",
        // because only more than 60 seconds switches to minutes. Seconds are truncated, so 1500
        // gives "1''".
        String timeMillisStr = "0''";
        if (timeMillis > 0) {

            if (timeMillis > 1000) {
                long secondTime = timeMillis / 1000;
                if (secondTime > 60) {
                    long minuteTime = secondTime / 60;
                    secondTime = secondTime % 60;
                    timeMillisStr = minuteTime + "'" + secondTime + "''";
                } else {
                    timeMillisStr = secondTime + "''";
                }
            } else {
                timeMillisStr = "1''";
            }
        }
        return timeMillisStr;
    }

    /**
     * @param timeMillis
     * @return 播放长度
     */
    private int mathRecordWidth(long timeMillis) {
        // Stays 0 unless the context is a ChatActivity, in which case record bubbles get zero
        // width.
        int recordWidth = 0;
        int defaultWidth = 130;// 未播放语音的默认长度
        if (mContext instanceof ChatActivity) {
            Display display = ((ChatActivity) mContext).getWindowManager().getDefaultDisplay();
            int screenWidth = display.getWidth() - 180;// 减去聊天窗口中的两边头像不同部分的宽度
            if (timeMillis > 0) {
                // Seconds are truncated and capped at 30, so records of 30 s or more span the
                // whole reduced width. For example, width 1080 becomes 900, and 2000 ms gives 2/30
                // of 900 = 60, which is raised to the 130 floor.
                long secondTime = timeMillis / 1000;

                if (secondTime > 30)
                    secondTime = 30;

                float scale = (float) secondTime / (float) 30;
                recordWidth = ((int) (screenWidth * scale));

                if (recordWidth < defaultWidth)
                    recordWidth = defaultWidth;
            } else {
                // A zero or negative duration gets the default width.
                recordWidth = defaultWidth;

            }
        }
        return recordWidth;
    }


    /**
     * iconView and msgBody are filled for message rows and timeView only for header rows; each row
     * stores its holder as its tag.
     */
    private class ViewHolder {
        private RoundImageView iconView;
        private RelativeLayout msgBody;
        private TextView timeView;
    }

}
