/*
 * Shows a non-clickable grid of gifts handed in by the starting intent. onCreate takes the gift
 * list from the intent's bundle, then initView builds an anonymous adapter over that list. Each
 * cell is bound through a recycled view holder that shows the gift's image, name and price.
 * StatService is told of each resume and pause.
 */
package com.android.obar;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.obar.bean.GiftItem;
import com.android.obar.cons.Constants;
import com.android.obar.util.BitmapLoader;
import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class MemberGiftListActivity extends BaseActivity {
	private GridView giftGrid;
	private BaseAdapter adapter;
	private List<GiftItem> giftlist = new ArrayList<GiftItem>();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		MainApplication.activitySet.add(this);
		setContentView(R.layout.activity_member_list_gift);
		// The caller must put a bundle under "bunber" with a serializable GiftItem list under
		// "giftList"; if the bundle is missing, the getSerializable call fails. The cast is
		// unchecked.
		giftlist = (List<GiftItem>) this.getIntent().getBundleExtra("bunber")
				.getSerializable("giftList");
		initView();
	}

	private void initView() {
		findViewById(R.id.member_list_gift_btn_return).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MemberGiftListActivity.this.finish();
					}
				});
		((TextView) findViewById(R.id.member_list_gift_title)).setText("礼物列表");
		giftGrid = (GridView) findViewById(R.id.member_list_gift_grid);
		// The initializer captures the list reference when the adapter is built; a null list
		// becomes an empty one, so getCount returns 0 and the grid stays blank.
		adapter = new BaseAdapter() {
			private List<GiftItem> giftList = null;
			private LayoutInflater inflater = LayoutInflater
					.from(MemberGiftListActivity.this);
			private BitmapLoader bitmapLoader = new BitmapLoader();
			{
				if (giftlist == null) {
					giftList = new ArrayList<GiftItem>();
				} else {
					giftList = giftlist;
				}
			}
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder viewHolder = null;
				// A new cell is inflated only when no recycled view is offered; its child views
				// are stored in the tag, so reused cells skip the findViewById lookups.
				if (convertView == null) {
					viewHolder = new ViewHolder();
					convertView = inflater.inflate(R.layout.member_gift_item,
							null);
					viewHolder.giftImage = (ImageView) convertView
							.findViewById(R.id.member_gift_item_image);
					viewHolder.giftName = (TextView) convertView
							.findViewById(R.id.member_gift_item_name);
					viewHolder.giftPay = (TextView) convertView
							.findViewById(R.id.member_gift_item_count);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}
				GiftItem item = giftList.get(position);
				// The image goes into the cell's background, set at once when loadBitmap returns a
				// bitmap and otherwise from the callback.
				Bitmap bitmap = bitmapLoader.loadBitmap(
						viewHolder.giftImage, 
						"http://api.app-server.example/uploads/props/"+item.getUrl(),
						new BitmapLoader.ImageCallBack() {
							@Override
							public void imageLoad(ImageView imageView,
									Bitmap bitmap, String imagePath) {
								imageView.setBackgroundDrawable(new BitmapDrawable(MemberGiftListActivity.this.getResources(), bitmap));
								if(bitmap != null){
									imageView.setBackgroundDrawable(new BitmapDrawable(bitmap));
								}
							}
						},Constants.CAHCE_FILE,false);
				if (bitmap != null) {
					viewHolder.giftImage.setBackgroundDrawable(new BitmapDrawable(bitmap));
				}
				viewHolder.giftName.setText(item.getName());
				// The price shows the pay value followed by the coin label, so a value of 5 reads
				// "5金币".
				viewHolder.giftPay.setText(item.getPayValue()+"金币");
				convertView.setClickable(false);
				return convertView;
			}

			@Override
			public long getItemId(int position) {
				// Ids are plain positions, so they change if the list is reordered.
				return position;
			}

			@Override
			public GiftItem getItem(int position) {
				return giftList.get(position);
			}

			@Override
			public int getCount() {
				return giftList.size();
			}

			class ViewHolder {
				private ImageView giftImage;
				private TextView giftName;
				private TextView giftPay;
			}
		};
		giftGrid.setAdapter(adapter);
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
