/*
 * A bitmap cache keyed by string that can get, put, remove one entry, or evict all entries.
 */
package com.android.obar.cache.bitmap.core;

import android.graphics.Bitmap;

public interface IMemoryCache {

	void remove(String key);

	Bitmap get(String key);

	void put(String key, Bitmap value);

	void evictAll();

}
