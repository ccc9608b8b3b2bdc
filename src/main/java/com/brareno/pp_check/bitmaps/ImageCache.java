package com.brareno.pp_check.bitmaps;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

/**
 * A memory cache of loaded images, keyed by URL and sized as a share of the app's memory.
 */
public class ImageCache {

	private final LruCache<String, BitmapDrawable> mMemoryCache;

	ImageCache(ImageCacheParams cacheParams) {
		mMemoryCache = new LruCache<String, BitmapDrawable>(cacheParams.memCacheSize) {
			@Override
			protected void entryRemoved(boolean evicted, String key, BitmapDrawable oldValue, BitmapDrawable newValue) {
				if (oldValue instanceof RecyclingBitmapDrawable) {
					((RecyclingBitmapDrawable) oldValue).setIsCached(false);
				}
			}

			@Override
			protected int sizeOf(String key, BitmapDrawable value) {
				return Math.max(1, value.getBitmap().getByteCount() / 1024);
			}
		};
	}

	BitmapDrawable getBitmapFromMemCache(String data) {
		return mMemoryCache.get(data);
	}

	void addBitmapToCache(String data, BitmapDrawable value) {
		if (value instanceof RecyclingBitmapDrawable) {
			((RecyclingBitmapDrawable) value).setIsCached(true);
		}
		mMemoryCache.put(data, value);
	}

	public static class ImageCacheParams {
		/** Size of the memory cache in kilobytes. */
		int memCacheSize = 5 * 1024;

		public ImageCacheParams(Context context, String uniqueName) {
		}

		/**
		 * Sets the memory cache to a share of the app's maximum memory.
		 */
		public void setMemCacheSizePercent(float percent) {
			memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
		}
	}
}
