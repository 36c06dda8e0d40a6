/*
 * Binds photo file names to square cells in a three-column grid. setItems copies the names into
 * the adapter's own list. getView reuses cells through a public ViewHolder tag, hides the delete
 * mark, and loads the photo through the shared BitmapTools instance, showing a loading icon until
 * the callback delivers the picture.
 */
package com.android.obar.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.obar.R;
import com.android.obar.util.BitmapTools;

import java.util.ArrayList;
import java.util.List;

/**
 * 相册表格的Adapter(SetsPhotosActivity自己的相册，MemberListPhotosActivity别人的相册)。
 * 条目是照片的文件名(Photo.getPhoto_url())，照片从 cache/photo/ 加载。
 * 每个格子的tag是ViewHolder，调用者通过它显示删除标记imageSelect。
 */
public class PhotoAdapter extends OubaBaseAdapter {
	private List<String> items;
	private LayoutInflater inflater;
	private BitmapTools tools;

	public PhotoAdapter(Context context) {
		super(context);
		items = new ArrayList<String>();
		inflater = LayoutInflater.from(context);
		tools = BitmapTools.getInstance(context);
	}

	/**
	 * @param items 照片文件名集合，条目被复制到adapter自己的集合中
	 */
	public void setItems(List<String> items) {
		this.items.clear();
		if (items != null) {
			this.items.addAll(items);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// 三列的正方形格子，例如1080px宽时每格360px
		int size = showOnScreenSize()[0] / 3;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.photo_item, null);
			holder.image = (ImageView) convertView.findViewById(R.id.photo_item_image);
			holder.imageSelect = (ImageView) convertView.findViewById(R.id.photo_item_select);
			// The square size is applied only when a cell is inflated; reused cells keep the size
			// set when they were created.
			holder.image.getLayoutParams().width = size;
			holder.image.getLayoutParams().height = size;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// 删除标记只在长按后由调用者显示，重新绑定时隐藏
		holder.imageSelect.setVisibility(View.GONE);

		String photoName = items.get(position);
		tools.countImageViewSize(size, size);
		// The photo is requested by its file name alone with the PHOTO type, after the cell size
		// has been set on the shared tools instance.
		Bitmap bitmap = tools.showBitmap(photoName, holder.image, BitmapTools.PHOTO,
				new BitmapTools.ImageCallBack() {
					@Override
					public void doback(ImageView imageView, Bitmap bitmap) {
						if (bitmap != null)
							imageView.setImageBitmap(bitmap);
					}
				});
		if (bitmap != null) {
			holder.image.setImageBitmap(bitmap);
		} else {
			holder.image.setImageResource(R.drawable.icon_loading);
		}
		return convertView;
	}

	/**
	 * 格子中的控件：照片和删除标记
	 */
	public static class ViewHolder {
		/**
		 * Public and static so callers can cast a cell's tag to this type and show imageSelect
		 * themselves; getView hides it again on every bind.
		 */
		public ImageView image;
		public ImageView imageSelect;
	}
}
