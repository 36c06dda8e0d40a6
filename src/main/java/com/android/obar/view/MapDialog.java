/*
 * Shows a Baidu map in a dialog, centred on a stored location with a marker, and sends a snapshot
 * of the map to the caller after a confirmed second press. createMapDialog reads the saved
 * coordinates, centres and marks the map, then doClick wires the send button. The first press arms
 * the button and changes its label, and a second press inside the window takes a snapshot through
 * getBitMap. threadHandler carries the timer's event back to the creating thread to update the
 * label, and the snapshot and the dialog go to the caller's CallbackMap.
 */
package com.android.obar.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.android.obar.R;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;

import java.lang.ref.SoftReference;
import java.util.Timer;
import java.util.TimerTask;

public class MapDialog {
	private CustomDialog dialog;
	private View contentView;
	private Button btn;
	private Context context;
	MapView mMapView = null;
	BaiduMap baidu;

	public MapDialog(Context context) {
		this.context = context;
	}

	public void createMapDialog(final CallbackMap callback,
			SharedPreferences sharedPrefs, Handler mHandler) {
		CustomDialog.Builder builder = new CustomDialog.Builder(context);
		contentView = LayoutInflater.from(context).inflate(R.layout.map_dialog,
				null);
		builder.setContentView(contentView);
		builder.setTitle("请选择");
		dialog = builder.create();
		dialog.show();
		mMapView = (MapView) contentView.findViewById(R.id.dialog_map);
		baidu = mMapView.getMap();
		baidu.setMapType(1);
		// Stored coordinates are read as floats and widened to double; without saved values the
		// map opens at the default point given here.
		double lat = sharedPrefs.getFloat("Lat", 39.909603f);
		double lng = sharedPrefs.getFloat("Long", 116.39723f);
		LatLng local = new LatLng(lat, lng);
		// Zoom level 18 centres the camera closely on that point.
		MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory
				.newLatLngZoom(local, 18.0f);
		baidu.setMapStatus(mapStatusUpdate);
		// 在地图上添加定位图标
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decodes the icon at a quarter of its width and height, about a sixteenth of the pixels.
		options.inSampleSize = 4;
		Bitmap bm = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.icon_location, options);
		SoftReference<Bitmap> soft = new SoftReference<Bitmap>(bm);
		OverlayOptions niceMarker = new MarkerOptions().position(local).icon(
				BitmapDescriptorFactory.fromBitmap(soft.get()));
		baidu.addOverlay(niceMarker);
		mMapView.refreshDrawableState();
		doClick(contentView, mHandler, callback);

	}

	public void doClick(View v, final Handler mHandler,
			final CallbackMap callback) {
		btn = (Button) v.findViewById(R.id.send_map);
		btn.setOnClickListener(new View.OnClickListener() {
			// Time of the last arming press, first set when the listener is created, so a press
			// within 2 s of opening the dialog is measured from that moment.
			long time = System.currentTimeMillis();
			@Override
			public void onClick(View v) {
				// More than 2 s since the last arming press: re-arm and prompt for a second press.
				// For example, a press at 10.0 s arms, a press at 10.8 s falls in the middle
				// branch and sends, and a press at 10.2 s only disables the button for 300 ms.
				if (System.currentTimeMillis() - time > 2000) {
					time = System.currentTimeMillis();
					btn.setText("再次单击，发送位置");
					final Timer timer = new Timer();
					TimerTask tt = new TimerTask() {
						@Override
						public void run() {
							threadHandler.sendEmptyMessage(0);
							timer.cancel();
							return ;
						}
					};
					// About 1.98 s later, just before the 2 s window closes, the timer thread asks
					// threadHandler to change the label; the timer cancels itself after one run.
					timer.schedule(tt, 1980);
				} else if (System.currentTimeMillis() - time > 500) {
					
					btn.setText("正在发送,请不要重复点击....");
					// Disabled so that further presses do not request another snapshot while this
					// one is pending.
					btn.setClickable(false);
					getBitMap(callback);
				} else {
					btn.setClickable(false);
					// Made clickable again on the thread that created this MapDialog.
					threadHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							btn.setClickable(true);
						}
					}, 300);
				}
			}

		});
	}

	/**
	 * Created without a Looper argument, so it is bound to the thread that constructs the
	 * MapDialog, which must have a looper; message 0 sets the finished label.
	 */
	Handler threadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				btn.setText("完成");
			}
		}
	};

	private void getBitMap(final CallbackMap callback) {
		// The snapshot arrives later in this callback, so the caller's onClick runs after
		// getBitMap has returned.
		baidu.snapshot(new BaiduMap.SnapshotReadyCallback() {
			@Override
			public void onSnapshotReady(Bitmap snapshot) {
				callback.onClick(snapshot, dialog);
			}
		});
	}

	public interface CallbackMap {
		void onClick(Bitmap bm, DialogInterface dialog);
	}
}
