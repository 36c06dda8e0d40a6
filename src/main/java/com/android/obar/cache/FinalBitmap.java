/*
 * Loads images into views in three steps: memory cache, then a file in the photo cache folder,
 * then an HTTP download that is saved to that file. display runs on the main thread and queues
 * URLs that are not in memory. One daemon worker loads them in order and posts the result back
 * through a main-looper Handler. That Handler puts the bitmap in memory and updates every view
 * whose latest URL matches, so mViews and the memory cache are only ever touched on the main
 * thread.
 */
package com.android.obar.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.android.obar.cache.base.core.Queue;
import com.android.obar.cache.bitmap.core.BitmapDisplayConfig;
import com.android.obar.cache.bitmap.core.IMemoryCache;
import com.android.obar.cache.bitmap.display.Displayer;
import com.android.obar.cache.bitmap.download.Downloader;
import com.android.obar.cons.Constants;
import com.android.obar.http.HttpConnectionFactory;
import com.android.obar.util.MyLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.LinkedList;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shows images from URLs in views. A bitmap comes from the memory cache, else from the disk
 * cache (Constants.CAHCE_PHOTO, under the URL's file name), else it is downloaded and saved there;
 * one worker thread takes the URLs from a queue in the order they were asked for. The view shows
 * the bitmap of the URL it was last given.
 */
public class FinalBitmap {
	private static final String TAG = "FinalBitmap";
	/**
	 * Set once by create and never cleared, so every caller shares one queue, worker and cache.
	 */
	private static FinalBitmap mFinalBitmap;

	/**
	 * Read in display and written in the posted runnable, both on the main thread.
	 */
	private final IMemoryCache mMemoryCache = new LruMemoryCache();
	private final Downloader mDownloader = new HttpDownloader();
	private final Displayer mDisplayer = new SimpleDisplayer();
	/**
	 * Its width and height are set once, from the screen size, in the constructor, and decode
	 * reads them as the size limit.
	 */
	private final BitmapDisplayConfig mConfig = new BitmapDisplayConfig();
	/** URLs waiting for the worker. */
	private final Queue<String> mQueue = new LinkedQueue<String>();
	/** The URL each view was last given. */
	private final Map<View, String> mViews = new WeakHashMap<View, String>();
	/**
	 * Tied to the main looper, so results from the worker reach views on the UI thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final String mCachePath = Constants.CAHCE_PHOTO;

	private FinalBitmap(Context context) {
		// Only the screen size is taken from the context; the context itself is not kept.
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		mConfig.setBitmapWidth(dm.widthPixels);
		mConfig.setBitmapHeight(dm.heightPixels);
		// The worker blocks while the queue is empty, loads the head URL, then removes it.
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					String uri;
					synchronized (mQueue) {
						// The wait is inside a loop so that a wakeup with an empty queue goes back
						// to waiting.
						while (mQueue.isEmpty()) {
							try {
								mQueue.wait();
							} catch (InterruptedException e) {
								// An interrupt ends the worker for good; after that, queued URLs
								// are never loaded.
								return;
							}
						}
						// peek, not poll: the URL stays queued while it loads, so the contains
						// check in display does not queue it a second time in the meantime.
						uri = mQueue.peek();
					}
					// Runs outside the lock, so display can keep adding URLs during a slow
					// download.
					load(uri);
					synchronized (mQueue) {
						mQueue.remove();
					}
				}
			}
		}, TAG);
		// As a daemon, the endless worker does not keep the process alive.
		worker.setDaemon(true);
		worker.start();
	}

	/**
	 * Only the first call's context is used, for screen size; later calls get the same instance
	 * and their context is ignored.
	 */
	public static synchronized FinalBitmap create(Context context) {
		if (mFinalBitmap == null) {
			mFinalBitmap = new FinalBitmap(context.getApplicationContext());
		}
		return mFinalBitmap;
	}

	/**
	 * Shows the image at uri in the view: an ImageView gets it as its bitmap, other views as their
	 * background. Call on the main thread.
	 */
	public void display(View view, String uri) {
		// The view is mapped to its newest URL first. When an older URL for this view finishes
		// loading, its URL no longer matches, so it cannot overwrite the newer image.
		mViews.put(view, uri);
		Bitmap bitmap = mMemoryCache.get(uri);
		if (bitmap != null) {
			// A memory hit is shown at once, with no worker round trip.
			mDisplayer.loadCompletedisplay(view, bitmap, mConfig);
			return;
		}
		synchronized (mQueue) {
			// A URL already waiting or loading is not queued again; its result updates every view
			// mapped to it.
			if (!mQueue.contains(uri)) {
				mQueue.offer(uri);
				// Wakes the worker if it is waiting on the empty queue.
				mQueue.notify();
			}
		}
	}

	/**
	 * Runs on the worker: disk cache or download, then the views waiting for uri are updated on
	 * the main thread.
	 */
	private void load(final String uri) {
		File file = new File(mCachePath + uri.substring(uri.lastIndexOf("/") + 1));
		Bitmap bitmap = decode(file.getPath());
		if (bitmap == null) {
			byte[] data = mDownloader.download(uri);
			if (data != null) {
				try {
					// Creates the cache folder if it is missing before writing.
					file.getParentFile().mkdirs();
					FileOutputStream os = new FileOutputStream(file);
					os.write(data);
					os.close();
				} catch (Exception e) {
					// A failed write is only logged; the decode below then finds no file, or an
					// incomplete one, and may return null.
					MyLog.e(TAG, e.getMessage(), e);
				}
				// Decoding from the saved file makes a downloaded image go through the same
				// downscaling as a disk hit.
				bitmap = decode(file.getPath());
			}
		}
		final Bitmap result = bitmap;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (result != null) {
					// Only successful loads are cached, so a failed URL is tried again on the next
					// display.
					mMemoryCache.put(uri, result);
				}
				// Every view whose latest URL is this one is updated, so views sharing a URL need
				// only one load.
				for (Map.Entry<View, String> entry : mViews.entrySet()) {
					if (uri.equals(entry.getValue()) && entry.getKey() != null) {
						if (result != null) {
							mDisplayer.loadCompletedisplay(entry.getKey(), result, mConfig);
						} else {
							// loadFailDisplay receives a null bitmap here, so the view keeps
							// whatever it showed before.
							mDisplayer.loadFailDisplay(entry.getKey(), null);
						}
					}
				}
			}
		});
	}

	/**
	 * Decodes the file, scaled down by powers of two to fit the configured size; null if it is
	 * missing or not an image.
	 */
	private Bitmap decode(String path) {
		if (!new File(path).exists()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass reads only the image size, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		// The sample size doubles until both sides fit, using integer division. For a 2000x1500
		// image on a 720x1280 screen: 2000 > 720 gives 2, 1000 > 720 gives 4, then 500 and 375
		// both fit, so the image is decoded at 1/4 size.
		while (options.outWidth / sampleSize > mConfig.getBitmapWidth()
				|| options.outHeight / sampleSize > mConfig.getBitmapHeight()) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	private static class LinkedQueue<E> extends LinkedList<E> implements Queue<E> {
	}

	/**
	 * Keeps bitmaps up to an eighth of the app's memory, dropping the least recently used.
	 */
	private static class LruMemoryCache implements IMemoryCache {
		/**
		 * The limit is in bytes: an eighth of the max heap, about 8 MB for a 64 MB heap.
		 */
		private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(
				(int) (Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Each entry is weighed by its pixel bytes, so the limit counts memory, not the
				// number of bitmaps.
				return value.getRowBytes() * value.getHeight();
			}
		};

		@Override
		public void remove(String key) {
			mCache.remove(key);
		}

		@Override
		public Bitmap get(String key) {
			return mCache.get(key);
		}

		@Override
		public void put(String key, Bitmap value) {
			mCache.put(key, value);
		}

		@Override
		public void evictAll() {
			mCache.evictAll();
		}
	}

	private static class HttpDownloader implements Downloader {
		@Override
		public byte[] download(String uri) {
			HttpURLConnection conn = null;
			try {
				conn = new HttpConnectionFactory().newGetHttpConnection(uri);
				// Any status other than 200 counts as failure and returns null, without reading
				// the body.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				InputStream is = conn.getInputStream();
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int len;
				// The whole body is copied into memory in 4096-byte chunks before it is returned.
				while ((len = is.read(buffer)) != -1) {
					os.write(buffer, 0, len);
				}
				is.close();
				return os.toByteArray();
			} catch (Exception e) {
				MyLog.e(TAG, e.getMessage(), e);
				// Any exception is logged and turned into null, so load treats it like a missing
				// image.
				return null;
			} finally {
				if (conn != null) {
					// The connection is closed on every path, including the early null return.
					conn.disconnect();
				}
			}
		}
	}

	private static class SimpleDisplayer implements Displayer {
		@Override
		public void loadCompletedisplay(View imageView, Bitmap bitmap, BitmapDisplayConfig config) {
			// ImageViews get the bitmap as their content, other views get it as a background;
			// config is not used.
			if (imageView instanceof ImageView) {
				((ImageView) imageView).setImageBitmap(bitmap);
			} else {
				imageView.setBackgroundDrawable(new BitmapDrawable(imageView.getResources(), bitmap));
			}
		}

		/**
		 * A failed load leaves the view as it is unless a bitmap is given for failures.
		 */
		@Override
		public void loadFailDisplay(View imageView, Bitmap bitmap) {
			// FinalBitmap only calls this with null, so failures never change the view.
			if (bitmap != null) {
				loadCompletedisplay(imageView, bitmap, null);
			}
		}
	}
}
