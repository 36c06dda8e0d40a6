/*
 * Fetches the resource at a URI and returns it as raw bytes.
 */
package com.android.obar.cache.bitmap.download;

public interface Downloader {
	byte[] download(String uri);
}
