/*
 * Loads images named by a URL into bitmaps, checking an in-memory map of soft references first,
 * then a file of the same name in a cache folder, and downloading the file only when neither has
 * it. loadBitmap returns a bitmap directly only on a memory hit; otherwise it decodes the cached
 * file and passes it to an ImageCallBack, or queues a download on one background thread and posts
 * the result back through a Handler to that same callback. synLoadBitmap follows the same order on
 * the caller's thread and returns the bitmap. The constructor prepares the three cache folders
 * named in Constants.
 */
package com.android.obar.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.View.MeasureSpec;
import android.widget.ImageView;

import com.android.obar.cons.Constants;
import com.android.obar.tool.FileTool;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步加载/获取远程网络中的图片资源
 * @class BitmapLoader
 */
public class BitmapLoader {
	private static final String TAG = "BitmapLoader";
	/**
	 * Soft references let the system reclaim bitmaps under memory pressure, so a present key can
	 * still yield null from get().
	 */
	private HashMap<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();
	/**
	 * One worker thread, so queued downloads run one after another in submission order.
	 */
	private ExecutorService executorService = Executors.newSingleThreadExecutor();

	/**
	 * 缓存位置
	 */
	public BitmapLoader() {
		// Each folder is created only when missing, and only then gets its .nomedia marker.
		File file = new File(Constants.CAHCE_FILE);
		if (!file.exists()) {
			file.mkdirs();
			try {
				// An empty .nomedia file tells the Android media scanner to skip this folder,
				// keeping cached images out of the gallery.
				new File(Constants.CAHCE_FILE + "/.nomedia").createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		File file1 = new File(Constants.CAHCE_ICON);
		if (!file1.exists()) {
			file1.mkdirs();
			try {
				new File(Constants.CAHCE_ICON + "/.nomedia").createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		File file2 = new File(Constants.CAHCE_PHOTO);
		if (!file2.exists()) {
			file2.mkdirs();
			try {
				new File(Constants.CAHCE_PHOTO + "/.nomedia").createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Implemented by callers to receive the decoded bitmap, either synchronously from loadBitmap
	 * or later from the Handler.
	 */
	public interface ImageCallBack {
		/**
		 * 回调接口，将下载图片文件返回到主进程更新UI
		 * @param imageView 需要加载图片的视图
		 * @param bitmap 加在好的图片
		 * @param imageURL 图片URL地址
		 */
		public void imageLoad(ImageView imageView, Bitmap bitmap, String imageURL);
	}

	/**
	 * 异步获取远程图片资源
	 * @param imageView
	 *            需要加载图片的视图
	 * @param imageURL
	 *            图片URL地址
	 * @param imageCallBack
	 *            回调接口，将下载图片文件返回到主进程更新UI
	 * @param cachePath
	 *               存储的路径
	 * @param notNeedCache
	 *               为true时删除已缓存的图片文件并重新下载
	 * @return Bitmap 返回位图
	 */
    public Bitmap loadBitmap(final ImageView imageView, final String imageURL, final ImageCallBack imageCallBack, final String cachePath,boolean notNeedCache) {
		synchronized (this) {

			// Measuring with UNSPECIFIED specs asks the view for its preferred size without any
			// parent limit.
			imageView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			// measure完成后，在调用imageView.getMeasuredWidth()和imageView.getMeasuredHeight()就可以得到宽和高
			try {
				Bitmap bitmap = null;
				// 如果缓存过就会从缓存中取出图像
				if(!notNeedCache){
					if (imageCache.containsKey(imageURL)) {
						SoftReference<Bitmap> softReference = imageCache.get(imageURL);
						bitmap = softReference.get();
						//如果图片正常读取
						if (bitmap != null) {
							return bitmap;
						}
					}
				}

				// The file name is the text after the last slash, so two URLs ending in the same
				// name share one cached file; cachePath must end with a separator because it is
				// joined by plain concatenation.
				String bitmapName = imageURL.substring(imageURL.lastIndexOf("/") + 1);
				File cacheDir = new File(cachePath);
				
				// Forcing a reload deletes the stale file so the download below writes a fresh
				// copy.
				if (notNeedCache) {
					File cachedFile = new File(cachePath + bitmapName);
					if (cachedFile.exists()) {
						cachedFile.delete();
					}
				} else if (cacheDir.exists()) {
					File[] cacheFiles = cacheDir.listFiles();
					int i = 0;
						for (; i < cacheFiles.length; i++) {
							if(bitmapName.equals(cacheFiles[i].getName())){
								break;
							}
					}
						
				
					// Reaching the end of the loop without a break leaves i equal to the length,
					// meaning no match.
					if (i < cacheFiles.length) 
					// 如果找到
					{
						BitmapFactory.Options opt = new BitmapFactory.Options();
						// The first decode only reads the image size into outHeight without
						// allocating pixels.
						opt.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(cachePath + bitmapName, opt);
						
						// Calculate inSampleSize
						opt.inJustDecodeBounds = false;
						final int reqWidth = imageView.getWidth();
						final int reqHeight = imageView.getHeight();
						int inSampleSize;
						// With a laid-out view the factor is the height ratio, e.g. 800 / 200
						// gives 4; a result of 0 or 1 means full size to BitmapFactory.
						if (reqWidth != 0 && reqHeight != 0) {
							inSampleSize = opt.outHeight / reqHeight;
						} else {
							// Without a view size, heights are scaled against 200 and clamped to
							// 1..3: 150 gives 1, 700 gives 3, 900 gives 4 then 3.
							inSampleSize = (int) (opt.outHeight / 200f);
							if (inSampleSize <= 0)
								inSampleSize = 1;
							else if (inSampleSize > 3) {
								inSampleSize = 3;
							}
						}
						opt.inSampleSize = inSampleSize;
						
						InputStream ips = new FileInputStream(cachePath + bitmapName);
						BufferedInputStream ipb = new BufferedInputStream(ips);
						bitmap = BitmapFactory.decodeStream(ipb, null, opt);
						
						ips.close();
						ipb.close();
						
						
						// The callback runs on the calling thread, and null is returned so the
						// caller relies on the callback for this path.
						imageCache.put(bitmapName, new SoftReference<Bitmap>(bitmap));
						imageCallBack.imageLoad(imageView, imageCache.get(bitmapName).get(), imageURL);
						return null;
					}
				} else {
					cacheDir.mkdirs();
				}

				// 新建一个handler类来处理接收到的消息回发
				final Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						imageCallBack.imageLoad(imageView, imageCache.get(imageURL).get(), imageURL);
					}
				};
				
				//启动线程
				executorService.execute(new Thread() {
					@Override
					public void run() {
						try {
							// Each download waits one second first, and with one worker these
							// delays add up across queued requests.
							sleep(1000);
							String imageName = imageURL.substring(imageURL.lastIndexOf("/") + 1);
							
							// Nothing is cached or posted when the download reports failure.
							if (FileTool.download(imageURL, cachePath, imageName)) {
								BitmapFactory.Options opt = new BitmapFactory.Options();
								opt.inJustDecodeBounds = true;
								BitmapFactory.decodeFile(cachePath + imageName, opt);
								
								// Calculate inSampleSize
								opt.inJustDecodeBounds = false;
								final int reqWidth = imageView.getWidth();
								final int reqHeight = imageView.getHeight();
								int inSampleSize;
								if (reqWidth != 0 && reqHeight != 0) {
									inSampleSize = opt.outHeight / reqHeight;
								} else {
									inSampleSize = (int) (opt.outHeight / 200f);
									if (inSampleSize <= 0)
										inSampleSize = 1;
									else if (inSampleSize > 3) {
										inSampleSize = 3;
									}
								}
								opt.inSampleSize = inSampleSize;
	
								InputStream ips = new FileInputStream(cachePath + imageName);
								BufferedInputStream ipb = new BufferedInputStream(ips);
								Bitmap bitmap = BitmapFactory.decodeStream(ipb, null, opt);
								ips.close();
								ipb.close();
	
								imageCache.put(imageURL, new SoftReference<Bitmap>(bitmap));
								// The message only signals completion; handleMessage reads the
								// bitmap back from imageCache by URL.
								Message message = handler.obtainMessage(0, imageCache);
								handler.sendMessage(message);
							}
						} catch (Exception e) {
							MyLog.e(TAG, e.getMessage());
						}
					}
				});
			} catch (Exception e) {
				// Any exception is logged and the method falls through to return null.
				MyLog.e(TAG, e.getMessage(), e);
			}
			return null;
		}
	}

	/**
	 * Blocking variant for callers off the UI thread; it has no view, so sampling always uses the
	 * fixed 200-pixel rule.
	 */
	public Bitmap synLoadBitmap(final String imageURL, final String cachePath,boolean notNeedCache) {
		Bitmap bitmap = null;
		try {
			if(!notNeedCache){
				if (imageCache.containsKey(imageURL)) {
					SoftReference<Bitmap> softReference = imageCache.get(imageURL);
					bitmap = softReference.get();
					if (bitmap != null) {
						return bitmap;
					}
				}
			}

			String bitmapName = imageURL.substring(imageURL.lastIndexOf("/") + 1);
			File cacheDir = new File(cachePath);
			if (cacheDir.exists()) {
				File[] cacheFiles = cacheDir.listFiles();
				int i = 0;
				for (; i < cacheFiles.length; i++)
					if (bitmapName.equals(cacheFiles[i].getName()))
						break;
				if (i < cacheFiles.length) {
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inJustDecodeBounds = true;
					// With inJustDecodeBounds set this returns null and only fills outHeight.
					bitmap = BitmapFactory.decodeFile(cachePath + bitmapName, opt);
					opt.inJustDecodeBounds = false;

					int inSampleSize = (int) (opt.outHeight / 200f);
					if (inSampleSize <= 0)
						inSampleSize = 1;
					else if (inSampleSize > 3) {
						inSampleSize = 3;
					}

					opt.inSampleSize = inSampleSize;
					// A bitmap decoded from disk here is returned without being put into
					// imageCache.
					bitmap = BitmapFactory.decodeFile(cachePath + bitmapName, opt);
					return bitmap;
				}
			} else {
				cacheDir.mkdirs();
			}

			String imageName = imageURL.substring(imageURL.lastIndexOf("/") + 1);
			// A fresh download is decoded at full size, unlike the disk path, and cached by URL.
			if (FileTool.download(imageURL, cachePath, imageName)) {
				bitmap = BitmapFactory.decodeFile(cachePath + imageName);
				imageCache.put(imageURL, new SoftReference<Bitmap>(bitmap));
			}
		} catch (Exception e) {
			MyLog.e(TAG, e.getMessage(), e);
		}
		// Null when the download fails or an exception was caught.
		return bitmap;
	}

}
