/*
 * Friend list adapter. setItems filters the caller's friends by state, replaces the shown list
 * and, on the first page, switches the hosting Activity between its tip view and the list. getView
 * recycles rows through a ViewHolder, loads each avatar through IconAsyncBitmapLoader, and fills
 * in name, relationship label, sex label and introduction. The personal-information button opens
 * MemberActivity2 for the row's friend, but only when a password is stored in "SHARE_PREFERENCES"
 * and the friend is not the stored user.
 */
package com.android.obar.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.obar.MemberActivity2;
import com.android.obar.R;
import com.android.obar.bean.FriendItem;
import com.android.obar.task.IconAsyncBitmapLoader;

import java.util.ArrayList;
import java.util.List;

public class FriendAdapter extends OubaBaseAdapter {
    private Context context;
    private List<FriendItem> items;
    private LayoutInflater layoutInflater;
    private SharedPreferences sharedPrefs;
    /**
     * Used in getView: its return value is shown at once, and its callback sets the image when it
     * arrives later.
     */
    private IconAsyncBitmapLoader asyncBitmapLoader;

    public FriendAdapter(Context context) {
        super(context);

        this.context = context;
        items = new ArrayList<FriendItem>();
        layoutInflater = LayoutInflater.from(context);


        // The same preference file supplies the stored user id and password used by the click
        // handler.
        this.sharedPrefs = context.getSharedPreferences("SHARE_PREFERENCES", Context.MODE_PRIVATE);

        asyncBitmapLoader = new IconAsyncBitmapLoader();
    }

    /**
     * Returns the adapter's own list, not a copy.
     */
    public List<FriendItem> getItems() {
        return items;
    }

    /**
     * @param items
     * @param state 过滤类型
     */
    public void setItems(List<FriendItem> items, int state, int page) {
        List<FriendItem> temp = new ArrayList<FriendItem>();
        // Keeps friends whose state equals the filter, and state 0 passes every filter; e.g.
        // filter 1 over states [1, 2, 0] keeps the first and last.
        for (FriendItem i : items) {
            if ((i.getState() == state) || (i.getState() == 0))
                temp.add(i);
        }

        this.items.clear();
        this.items.addAll(temp);
        // Only page 1 toggles the empty tip and the list. The context must be an Activity that
        // holds both views, and later pages leave visibility as it was.
        if (temp.size() <= 0) {
            if (page == 1) {
                ((Activity) context).findViewById(R.id.tip).setVisibility(View.VISIBLE);
                ((Activity) context).findViewById(R.id.friend_list).setVisibility(View.GONE);
            }
        } else {
            if (page == 1) {
                ((Activity) context).findViewById(R.id.tip).setVisibility(View.GONE);
                ((Activity) context).findViewById(R.id.friend_list).setVisibility(View.VISIBLE);
            }
        }

        notifyDataSetChanged();

    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int location) {
        return items.get(location);
    }

    public long getItemId(int location) {
        return location;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Child views are looked up once per inflated row; recycled rows reuse the holder stored
        // in their tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.friend_item, null);
            holder.icon = (ImageView) convertView.findViewById(R.id.friend_item_icon);
            holder.name = (TextView) convertView.findViewById(R.id.friend_item_name);
            holder.state = (TextView) convertView.findViewById(R.id.friend_item_state);
            holder.sex = (TextView) convertView.findViewById(R.id.friend_item_sex);
            holder.description = (TextView) convertView.findViewById(R.id.friend_item_description);
            holder.imgPersonalInformation = (ImageView) convertView.findViewById(R.id.imgPersonalInformation);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        FriendItem item = items.get(position);

        ImageView imageIcon = holder.icon;
        String imageUrl = "http://api.chatapp.example/cache/icon/" + item.getIcon();
        Bitmap bitmap = asyncBitmapLoader.loadBitmap(
                imageIcon, imageUrl,
                new IconAsyncBitmapLoader.ImageCallBack() {
                    @Override
                    public void imageLoad(ImageView imageView,
                                          Bitmap bitmap) {
                        imageView.setImageBitmap(bitmap);
                    }
                });
        // Null shows the head placeholder until the callback sets the downloaded bitmap, which
        // also clears a recycled row's old avatar.
        if (bitmap == null) {
            imageIcon.setImageResource(R.drawable.head);
        } else {
            imageIcon.setImageBitmap(bitmap);
        }

        holder.name.setText(item.getUsername() + " ");

        // State 1 shows its label with the friends icon; any other state shows the other label and
        // removes the icon, which a recycled row may still carry.
        if (item.getState() == 1) {
            holder.state.setText("互为好友");
            holder.state.setCompoundDrawablesWithIntrinsicBounds(
                    context.getResources().getDrawable(R.drawable.icon_become_friends),
                    null, null, null);
        } else {
            holder.state.setText("已为好友");
            holder.state.setCompoundDrawablesWithIntrinsicBounds(
                    null, null, null, null);
        }

        // Sex "0" maps to the first label; any other value, including an empty one, maps to the
        // second.
        if (item.getSex().equals("0")) {
            holder.sex.setText("男");
        } else {
            holder.sex.setText("女");
        }

        holder.description.setText(item.getIntroduction());


        // 个人信息
        holder.imgPersonalInformation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 只有在已认证的情况下，才能点击

                if (isAuthenticated()) {

                    // 获取item 的id编号，
                    FriendItem currentItem = items.get(position);
                    // The item is looked up by position when tapped, from the list as it is at
                    // that moment, not from the item bound when the row was drawn.
                    String id = sharedPrefs.getString("id", "");
                    String friendId = currentItem.getId();

                    // Tapping one's own entry does nothing; for anyone else MemberActivity2
                    // receives their id, icon, name and sex.
                    if (!id.equals(friendId)) {
                        // 跳转到会员页面
                        Intent intent = new Intent(context, MemberActivity2.class);
                        intent.putExtra("id", friendId);

                        intent.putExtra("icon", currentItem.getIcon());
                        intent.putExtra("name", currentItem.getUsername());
                        intent.putExtra("sex", currentItem.getSex());

                        context.startActivity(intent);
                    }
                }
            }
        });

        return convertView;
    }

    /*
    * 判断是否认证
    * */
    private boolean isAuthenticated() {
        // Any non-empty stored password counts as authenticated; the value itself is not checked.
        String password = sharedPrefs.getString("password", "");
        if (password.length() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Child views found once per inflated row and reused through the row tag.
     */
    private class ViewHolder {
        public ImageView icon;
        public TextView name;
        public TextView state;
        public TextView sex;
        public TextView description;
        public ImageView imgPersonalInformation;
    }
}
