/*
 * Loads images by name for views, looking first in an in-memory LRU cache, then in a cache
 * directory on storage chosen by tag, and otherwise downloading the file on a five-thread pool.
 * One shared instance, reached through getInstance, holds the cache, the pool, the target size
 * used for downsampling and a handler that carries download results back to callbacks. Callers
 * must set a target size with countImageViewSize before showBitmap, which otherwise throws. After
 * a download succeeds, showBitmap runs again through the handler and its result goes to the
 * ImageCallBack; showBackGroundOnLine instead hands the local file path to a BackGroundCallBack.
 */
package com.android.obar.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.android.obar.cons.Constants;
import com.android.obar.tool.FileTool;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BitmapTools {

	// 私有化构造函数
	private BitmapTools() {
		// Makes sure the cache directories exist before anything is read from or written to them,
		// then sizes the memory cache at one eighth of the heap limit; because sizeOf returns each
		// bitmap's byte count, the limit is in bytes, e.g. a 256 MB heap limit gives a 32 MB
		// cache.
		checkPath();
		maxSize = (int) Runtime.getRuntime().maxMemory() / 8; // 获取应用的最大内存,并做八等份处理
		mImageMemoryCache = new LruCache<String, Bitmap>(maxSize) {
			@SuppressLint("NewApi")
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};
	}

	/**
	 * Holder class: the JVM builds the single instance the first time getInstance touches this
	 * class, so creation needs no lock.
	 */
	private static class BitmapToolsInstance {
		private static final BitmapTools Instance = new BitmapTools();
	}

	private static BitmapTools Instance;
	/**
	 * Replaced by each getInstance call; getWindowSize reads it.
	 */
	private static Context mContext;
	private final String storagePath = Constants.CAHCE_SDCARD;
	private final String iconPath = Constants.CAHCE_ICON;
	private final String photoPath = Constants.CAHCE_PHOTO;
	/**
	 * imagePath and photoPath name the same directory, so PHOTO lookups in showBitmap and PHOTO
	 * downloads in downLoadImage use one folder.
	 */
	private final String imagePath = Constants.CAHCE_PHOTO;
	/**
	 * 文件保存目录与 礼物保存目录 统一
	 */
	private final String filePath = Constants.CAHCE_FILE;
	/**
	 * 文件保存目录与 礼物保存目录 统一
	 */
	private final String giftPath = Constants.CAHCE_FILE;

	/**
	 * Base URLs per tag; downLoadImage appends the image name to the one matching the tag.
	 */
	private final String fileURL = "http://api.media.example/cache/file/";
	private final String giftURL = "http://api.media.example/uploads/props/";
	private final String iconURL = "http://api.media.example/cache/icon/";
	private final String photoURL = "http://api.media.example/cache/photo/";

	private Bitmap bitmap = null;
	private ExecutorService mImageThreadTool = null;
	private LruCache<String, Bitmap> mImageMemoryCache = null;
	/**
	 * Target width and height shared by every showBitmap call on the single instance, so the size
	 * set last applies to all later loads.
	 */
	private int[] size = new int[2];
	private boolean isCountImageSize = false;
	private int maxSize = 0;
	/**
	 * Limits recursionViewBackGround to one extra attempt; it is set and never reset in this
	 * class, so that attempt is available once per instance.
	 */
	private boolean isRepeat = false;
	/**
	 * 提供此接口 进行 回调
	 * */
	public interface ImageCallBack {
		public void doback(ImageView imageview, Bitmap bitmap);
	}

	public interface BackGroundCallBack {
		public void doback(View view, String path);
	}

	public static final String ICON = "ICON";
	public static final String PHOTO = "PHOTO";
	public static final String GIFT = "GIFT";
	public static final String FILE = "FILE";

	/**
	 * Each call swaps in the given context, so window size lookups use the most recent caller's
	 * context.
	 */
	public static BitmapTools getInstance(Context context) {
		mContext = context;
		return BitmapToolsInstance.Instance;
	}

	/**
	 * 按类型下载图片到对应的缓存目录
	 * 
	 * @param imageName
	 * @param Tag
	 */
	private boolean downLoadImage(String imageName, String Tag) {
		// A tag matching none of the four constants leaves both the URL and the directory empty
		// when they reach FileTool.download.
		String imageURL = "";
		String cachePath = "";
		if (ICON.equalsIgnoreCase(Tag)) {
			imageURL = iconURL + imageName;
			cachePath = iconPath;
		} else if (PHOTO.equalsIgnoreCase(Tag)) {
			imageURL = photoURL + imageName;
			cachePath = photoPath;
		} else if (FILE.equalsIgnoreCase(Tag)) {
			imageURL = fileURL + imageName;
			cachePath = filePath;
		} else if (GIFT.equalsIgnoreCase(Tag)) {
			imageURL = giftURL + imageName;
			cachePath = giftPath;
		}
		return FileTool.download(imageURL, cachePath, imageName);
	}

	/**
	 * 获取线程池队列
	 * 
	 * @return
	 */
	private ExecutorService getThreadTool() {
		// The pool is created on first use and then reused; its five threads bound how many
		// downloads run at once, and further tasks queue.
		if (mImageThreadTool == null) {
			synchronized (ExecutorService.class) {
				mImageThreadTool = Executors.newFixedThreadPool(5);
			}
		}
		return mImageThreadTool;
	}

	/**
	 * 将图片加入到图片缓存中
	 * 
	 * @param key
	 * @param bitmap
	 */
	private void addMemoryCache(String key, Bitmap bitmap) {
		// Null bitmaps are skipped because LruCache.put rejects null values.
		if (mImageMemoryCache != null && bitmap != null) {
			mImageMemoryCache.put(key, bitmap);
		}
	}

	/**
	 * 获取图片
	 * 
	 * @param key
	 * @return
	 */
	private Bitmap getMemoryCache(String key) {
		return mImageMemoryCache != null ? mImageMemoryCache.get(key) : null;
	}

	/**
	 * 清除缓存
	 */
	public void clearCache() {
		if (maxSize != 0) {
			mImageMemoryCache.evictAll();
		}
	}

	/**
	 * 获取清除次数
	 * 
	 * @return
	 */
	private int getClearCount() {
		return mImageMemoryCache.evictionCount();
	}

	/**
	 * 移除指定资源
	 * 
	 * @param imageName
	 * @return
	 */
	public Bitmap removeCache(String imageName) {
		return mImageMemoryCache.remove(imageName);
	}

	/**
	 * 检查存储目录，确保存储目录的完整性
	 */
	private void checkPath() {
		try {
			/* 检查文件目录 */
			File File = new File(Constants.CAHCE_FILE);
			if (!File.exists()) {
				File.mkdirs();
				new File(Constants.CAHCE_FILE + "/" + ".nomedia").createNewFile();
			}

			/* 检查对应文件的小图文件目录 */
			File iconFile = new File(Constants.CAHCE_ICON);
			if (!iconFile.exists()) {
				iconFile.mkdirs();
				new File(Constants.CAHCE_ICON + "/" + ".nomedia")
						.createNewFile();
			}

			/* 检查对应文件的大图文件目录 */
			File photoFile = new File(Constants.CAHCE_PHOTO);
			if (!photoFile.exists()) {
				photoFile.mkdirs();
				new File(Constants.CAHCE_PHOTO + "/" + ".nomedia").createNewFile();
			}
		} catch (Exception e) {

		}

	}

	/**
	 * 
	 * @Purpose:统计图片大小
	 * @Method neme:countImageViewSize
	 * @Parameters
	 * @param imageView
	 *            void
	 */
	public void countImageViewSize(ImageView imageView) {
		// A view not yet laid out reports zero; measure(0, 0) passes UNSPECIFIED specs so the view
		// reports its preferred size instead.
		if (imageView.getMeasuredHeight() == 0
				|| imageView.getMeasuredWidth() == 0) {
			imageView.measure(0, 0);
			setSize(imageView.getMeasuredWidth(), imageView.getMeasuredHeight());
		} else {
			setSize(imageView.getMeasuredWidth(), imageView.getMeasuredHeight());
		}
	}

	/**
	 * 设置 ImageView 的宽高
	 * */
	public void countImageViewSize(int width, int height) {
		setSize(width, height);
	}

	/**
	 * 设置图片的尺寸信息
	 * */
	private int[] setSize(int width, int height) {
		size[0] = width;
		size[1] = height;
		isCountImageSize = true;
		return size;
	}

	@SuppressWarnings("deprecation")
	private int[] getWindowSize() {
		// Width and height of the default display in pixels, using the context from the latest
		// getInstance call.
		int[] size = new int[2];
		WindowManager manager = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		Display disPlay = manager.getDefaultDisplay();
		size[0] = disPlay.getWidth();
		size[1] = disPlay.getHeight();
		return size;
	}

	/**
	 * @param imageName
	 *            图片的名字
	 * @param imageView
	 *            imageView 的对象
	 * @return 缓存或本地文件中的 Bitmap，需要下载时返回 null，下载后通过回调返回
	 */
	public Bitmap showBitmap(String imageName, ImageView imageView, String Tag,ImageCallBack imageCallBack) {
		
		// Without a target size the sample size below cannot be computed, so loading is refused
		// outright.
		if (!isCountImageSize) {
			throw new RuntimeException("You must offer this "+imageView.toString() +"'s size;");
		}
		
		// 根据文件名作为 key ,取得缓存库中对应的 Bitmap
		if (getMemoryCache(imageName) != null) {
			return getMemoryCache(imageName);
		} else {
			// 从缓存库中如果为空
			String path = "";
			// ICON, PHOTO, FILE and GIFT each map to a directory; FILE and GIFT share one.
			if (Tag.equalsIgnoreCase(ICON)) {
				path = iconPath + imageName;
			} else if (Tag.equalsIgnoreCase(PHOTO)) {
				path = imagePath + imageName;
			} else if (Tag.equalsIgnoreCase(FILE) || Tag.equalsIgnoreCase(GIFT)) {
				path = filePath + imageName;
			}
			File image = new File(path);
			if (image.exists()) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Bounds-only decode: it fills outWidth and outHeight without allocating pixels
				// and returns null, which leads into the branch below.
				options.inJustDecodeBounds = true;// 允许程序计算 此图片的大小
				bitmap = BitmapFactory.decodeFile(path, options);
				if (bitmap == null) {
					int hegiht = options.outHeight;// 获取图片的原有高度
					int width = options.outWidth;// 获取图片的原有宽度、
					// 无法读取图片尺寸时删除此图片并重新下载
					if( hegiht == 0|| width == 0){
						image.delete();
						recursionImageView(imageName, imageView, Tag, imageCallBack);
						return null ;
					}
					int indexHegiht = 0;
					int indexWidth = 0;
					// Sample size comes from the longer side against the target: a side smaller
					// than the target keeps full size (1), otherwise the ratio is rounded to the
					// nearest integer, e.g. height 1000 against 300 gives 3.33 and so 3, height
					// 1100 gives 3.67 and so 4. A zero target height also keeps full size.
					if (size[1] == 0 ) {
						indexHegiht = 1;
					} else if(hegiht > width) {
						if (hegiht < size[1]) {
							indexHegiht = 1;
						} else {
							double scale = (double) hegiht / size[1];
							// 按四舍五入计算缩放比例
							indexHegiht = (scale - (int) scale) * 10.0 >= 5.0 ? (int) scale + 1
												: (int) scale;
						}
						
					} else {
						if (width < size[0]) {
							indexWidth = 1;
						} else {
							double scale = (double) width / size[0];
							indexWidth = (scale - (int) scale) * 10.0 >= 5.0 ? (int) scale + 1
												: (int) scale;
						}
					}
					// Only one of the two indexes is set, so whichever is nonzero becomes the
					// sample size.
					options.inSampleSize = (indexHegiht != 0) ? indexHegiht: indexWidth;
					options.inJustDecodeBounds = false;
					bitmap = BitmapFactory.decodeFile(path, options);
					// The scaled bitmap is cached under the plain name, so later calls hit the
					// cache whatever target size is set then.
					addMemoryCache(imageName, bitmap);
					return getMemoryCache(imageName);
				}
			} else {
				// The file is missing: the download runs in the background and this call returns
				// null; the image reaches the caller later through imageCallBack.
				try {
					recursionImageView(imageName, imageView, Tag, imageCallBack);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
		return null;
	}

	/**
	 * 删除本地图片后重新下载
	 * 
	 * @param imageName
	 *            图片的名字
	 * @param imageView
	 *            imageView 的对象
	 */
	public void showBitmapOnLine(String imageName, ImageView imageView,String Tag, ImageCallBack imageCallBack) {
		try {
			String path = "";
			if (Tag.equalsIgnoreCase(ICON)) {
				path = iconPath + imageName;
			} else if (Tag.equalsIgnoreCase(PHOTO)) {
				path = imagePath + imageName;
			} else if (Tag.equalsIgnoreCase(FILE) || Tag.equalsIgnoreCase(GIFT)) {
				path = filePath + imageName;
			}
			// Deleting first makes recursionImageView fetch a fresh copy from the server, and its
			// callback then decodes that copy through showBitmap.
			File file = new File(path);
			if (file.exists()) {
				file.delete();
			}
			recursionImageView(imageName, imageView, Tag, imageCallBack);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * @param imageName
	 * @param view
	 * @param Tag
	 * @param imageCallBack
	 */
	public void showBackGroundOnLine(String imageName,final View view,String Tag,final BackGroundCallBack imageCallBack){
		String path = "";
		if (Tag.equalsIgnoreCase(ICON)) {
			path = iconPath + imageName;
		} else if (Tag.equalsIgnoreCase(PHOTO)) {
			path = imagePath + imageName;
		} else if (Tag.equalsIgnoreCase(FILE) || Tag.equalsIgnoreCase(GIFT)) {
			path = filePath + imageName;
		}
		File image = new File(path);
		// An existing file is reported at once on the calling thread; otherwise the callback
		// arrives later through the handler.
		if (image.exists()) {
			imageCallBack.doback(view, path);
		}else{
			try {
				recursionViewBackGround(imageName, view, Tag, imageCallBack);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * @param imageName
	 * @param imageView
	 */
	private void recursionImageView(final String imageName,
			final ImageView imageView, final String Tag,
			final ImageCallBack imageCallBack) {
		// The download runs on the pool; on success the handler reruns showBitmap, which now finds
		// the file on disk, and passes its result, possibly null, to the callback. A failed
		// download calls nothing back.
		getThreadTool().execute(new Runnable() {
			@Override
			public void run() {
				if (downLoadImage(imageName, Tag)) {
					// 下载成功后通过 handler 回到主线程回调
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							imageCallBack.doback(
									imageView,
									showBitmap(imageName, imageView, Tag,
											imageCallBack));
						}
					});
				}
			}
		});
	}
	/**
	 * @param imageName
	 * @param view
	 */
	private void recursionViewBackGround(final String imageName, final View view, final String Tag,
			final BackGroundCallBack imageCallBack) {
		getThreadTool().execute(new Runnable() {
			
			@Override
			public void run() {
				// The path is rebuilt from the same directory constants the path fields use, so it
				// names the file just downloaded.
				if (downLoadImage(imageName, Tag)) {
					String path = "";
					if (Tag.equalsIgnoreCase(ICON)) {
						path = Constants.CAHCE_ICON + imageName;
					} else if (Tag.equalsIgnoreCase(PHOTO)) {
						path = Constants.CAHCE_PHOTO + imageName;
					} else if (Tag.equalsIgnoreCase(FILE) || Tag.equalsIgnoreCase(GIFT)) {
						path = Constants.CAHCE_FILE + imageName;
					}
					final File image = new File(path);

					if (image.exists()) {
						
						final String realPath = path;
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								imageCallBack.doback(view, realPath);
							}
						});
					}else{
						// A download that reports success while its file is still absent triggers
						// one more attempt, queued on the pool.
						if (!isRepeat) {
							isRepeat = !isRepeat;
							recursionViewBackGround(imageName, view, Tag, imageCallBack);
						}
					}
				
				}
			}
		});
	}

	// handler 用于 两个线程之间 通讯，在下载线程成功后回到主线程回调
	private Handler mHandler = new Handler() {

		// Messages get no handling of their own; the handler is used only through post, which runs
		// each Runnable on the thread whose Looper it was bound to when the instance was created.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}

	};

}
