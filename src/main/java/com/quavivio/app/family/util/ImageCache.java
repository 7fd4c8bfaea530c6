/*
 * Wraps an LruCache measured in bytes, so the least recently used bitmaps are evicted once their
 * total passes the budget.
 */
package com.quavivio.app.family.util;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Keeps downloaded images in memory under their data string, up to an eighth of the heap. A
 * bitmap that a caller has recycled counts as absent.
 */
public class ImageCache {
	/**
	 * maxMemory is in bytes and sizeOf returns bytes too, so the two units agree. For example, a
	 * 256 MB heap gives a 32 MB budget.
	 */
	private LruCache<String, Bitmap> mMemoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getByteCount();
		}
	};

	public Bitmap get(String key) {
		Bitmap bitmap = mMemoryCache.get(key);
		return bitmap == null || bitmap.isRecycled() ? null : bitmap;
	}

	public void put(String key, Bitmap bitmap) {
		mMemoryCache.put(key, bitmap);
	}

	public void removeAnImageCacheByKey(String key) {
		// LruCache rejects null keys, so a null key is skipped here instead of throwing.
		if (key != null) {
			mMemoryCache.remove(key);
		}
	}
}
