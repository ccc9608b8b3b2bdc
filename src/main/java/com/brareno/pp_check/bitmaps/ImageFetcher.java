package com.brareno.pp_check.bitmaps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads images from their URL and keeps them in the memory cache given by addImageCache.
 */
public class ImageFetcher {
	private static final String TAG = "ImageFetcher";

	private final Context mContext;
	private ImageCache mImageCache;

	public ImageFetcher(Context context) {
		mContext = context;
	}

	public void addImageCache(ImageCache.ImageCacheParams cacheParams) {
		mImageCache = new ImageCache(cacheParams);
	}

	/**
	 * Returns the cached drawable of the URL, or downloads and decodes it on the calling thread.
	 * Returns null when the image cannot be loaded.
	 */
	public BitmapDrawable loadBitmapDrawableSync(String url) {
		BitmapDrawable drawable = mImageCache != null ? mImageCache.getBitmapFromMemCache(url) : null;
		if (drawable != null) {
			return drawable;
		}
		Bitmap bitmap = downloadBitmap(url);
		if (bitmap == null) {
			return null;
		}
		drawable = new RecyclingBitmapDrawable(mContext.getResources(), bitmap);
		if (mImageCache != null) {
			mImageCache.addBitmapToCache(url, drawable);
		}
		return drawable;
	}

	private static Bitmap downloadBitmap(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = connection.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "Error in downloadBitmap - " + url, e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
