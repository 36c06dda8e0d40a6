// Stand-in for the Baidu map SDK: the map controller of a MapView. It keeps the state the app sets
// (map type, centre, zoom, overlays); its snapshot is a plain bitmap of the view, the size of the view
// (at least 1x1), handed to the callback on the main thread.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

	public interface SnapshotReadyCallback {
		void onSnapshotReady(Bitmap snapshot);
	}

	private final MapView view;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private int mapType = 1;
	private LatLng center;
	private float zoom;

	BaiduMap(MapView view) {
		this.view = view;
	}

	public void setMapType(int mapType) {
		this.mapType = mapType;
	}

	public void setMapStatus(MapStatusUpdate update) {
		center = update.target;
		zoom = update.zoom;
		view.invalidate();
	}

	/**
	 * Overlays and the map type are only stored: nothing draws them, so the snapshot shows
	 * neither, unlike the Baidu SDK.
	 */
	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = new Overlay(options);
		overlays.add(overlay);
		view.invalidate();
		return overlay;
	}

	public void snapshot(final SnapshotReadyCallback callback) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()),
						Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
				view.draw(new Canvas(bitmap));
				callback.onSnapshotReady(bitmap);
			}
		});
	}
}
