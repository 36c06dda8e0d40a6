/*
 * Same loading as IconAsyncBitmapLoader, with files kept in the photo cache folder.
 */
package com.android.obar.task;

import com.android.obar.cons.Constants;

/**
 * 异步加载照片: IconAsyncBitmapLoader with the photo cache folder (Constants.CAHCE_PHOTO).
 */
public class PhotoAsyncBitmapLoader extends IconAsyncBitmapLoader {

	public PhotoAsyncBitmapLoader() {
		super(Constants.CAHCE_PHOTO);
	}
}
