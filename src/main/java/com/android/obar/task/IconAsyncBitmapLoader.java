/*
 * Loads images for ImageViews through three levels: a soft-reference memory map keyed by URL, a
 * file in the cache folder named by the URL's last path segment, and a download on a single worker
 * thread. loadBitmap answers from the first two at once; on a miss it queues a task that downloads
 * and decodes the file, then posts to the main thread, stores the bitmap and calls the callback
 * only if the view still waits for that URL. Every decode goes through decode, which caps the
 * image size.
 */
package com.android.obar.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.android.obar.cons.Constants;
import com.android.obar.tool.FileTool;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步加载头像: a bitmap already in memory or in the cache folder (Constants.CAHCE_ICON, under
 * the URL's file name) is returned at once; otherwise it is downloaded on a worker thread and
 * handed to the callback on the main thread.
 */
public class IconAsyncBitmapLoader {
	/** Downloaded images are decoded to at most this many pixels on their longer side. */
	private static final int MAX_SIDE = 1024;

	/**
	 * Soft references let the system reclaim bitmaps under memory pressure; a cleared entry falls
	 * back to the file.
	 */
	private final Map<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();
	/** The URL each view waits for: a view reused for another URL gets no stale bitmap. */
	private final Map<ImageView, String> waiting = new WeakHashMap<ImageView, String>();
	/**
	 * One worker runs the downloads one after another, in request order.
	 */
	private final ExecutorService executorService = Executors.newSingleThreadExecutor();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final String cachePath;

	public IconAsyncBitmapLoader() {
		this(Constants.CAHCE_ICON);
	}

	IconAsyncBitmapLoader(String cachePath) {
		this.cachePath = cachePath;
	}

	public interface ImageCallBack {
		/**
		 * Called on the main thread with the downloaded bitmap.
		 */
		public void imageLoad(ImageView imageView, Bitmap bitmap);
	}

	/**
	 * @return the cached bitmap, or null when it is being downloaded for the callback
	 */
	public Bitmap loadBitmap(final ImageView imageView, final String imageURL,
			final ImageCallBack imageCallBack) {
		// Recording the URL first makes any earlier request for this view stale.
		waiting.put(imageView, imageURL);
		// The cache file is the text after the last '/', so ".../img/a1.jpg" is stored as
		// "a1.jpg".
		final String fileName = imageURL.substring(imageURL.lastIndexOf("/") + 1);
		// the memory copy holds only while its cached file does (a new upload deletes the file)
		SoftReference<Bitmap> reference = imageCache.get(imageURL);
		if (reference != null && reference.get() != null && new File(cachePath + fileName).exists()) {
			return reference.get();
		}
		Bitmap bitmap = decode(cachePath + fileName);
		if (bitmap != null) {
			imageCache.put(imageURL, new SoftReference<Bitmap>(bitmap));
			return bitmap;
		}
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				if (!FileTool.download(imageURL, cachePath, fileName)) {
					return;
				}
				final Bitmap downloaded = decode(cachePath + fileName);
				if (downloaded == null) {
					return;
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The cache is written here on the main thread, and the waiting check
						// drops the bitmap for a view that moved on to another URL.
						imageCache.put(imageURL, new SoftReference<Bitmap>(downloaded));
						if (imageURL.equals(waiting.get(imageView))) {
							imageCallBack.imageLoad(imageView, downloaded);
						}
					}
				});
			}
		});
		return null;
	}

	/**
	 * Decodes the file, scaled down by powers of two to MAX_SIDE; null if it is missing or not an
	 * image.
	 */
	private static Bitmap decode(String path) {
		if (!new File(path).exists()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		// The sample size doubles until the longer side fits: a 3000 by 2000 image gives 3000,
		// 1500, 750, so it is decoded at 4, as 750 by 500.
		while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_SIDE) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}
}
