/*
 * Sets up the shared ImageLoader singleton once, with a disk cache, and returns it on every call.
 */
package com.android.obar.util;

import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

/**
 * 异步下载显示图片(Universal-Image-Loader)
 */
public class BitmapWithDownLoadUtils {

	/**
	 * 初始化并返回ImageLoader. 只有第一次调用时的缓存目录生效.
	 * 
	 * @param cacheDir
	 *            缓存目录: 绝对路径, 或SD卡上的目录名
	 */
	public ImageLoader initImageLoader(Context context, String cacheDir) {
		ImageLoader imageLoader = ImageLoader.getInstance();
		if (!imageLoader.isInited()) {
			// A leading slash marks an absolute path; any other value is a directory name that
			// StorageUtils resolves under the app's own cache storage.
			File dir = cacheDir.startsWith("/") ? new File(cacheDir)
					: StorageUtils.getOwnCacheDirectory(context, cacheDir);
			// Lower thread priority keeps loading from competing with the UI thread, LIFO serves
			// the most recently requested images first, and MD5 file names turn any URL into a
			// valid file name on disk.
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
					context.getApplicationContext())
					.threadPriority(Thread.NORM_PRIORITY - 2)
					.denyCacheImageMultipleSizesInMemory()
					.diskCache(new UnlimitedDiskCache(dir))
					.diskCacheFileNameGenerator(new Md5FileNameGenerator())
					.tasksProcessingOrder(QueueProcessingType.LIFO).build();
			imageLoader.init(config);
		}
		return imageLoader;
	}
}
