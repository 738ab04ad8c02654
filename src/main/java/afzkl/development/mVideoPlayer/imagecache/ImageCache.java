package afzkl.development.mVideoPlayer.imagecache;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * A memory cache of decoded thumbnails and posters, keyed by video path or IMDb id. Their files
 * already persist on disk, so memory is enough. One cache serves the process, so it outlives
 * screen rotations; the first request's size wins.
 */
public class ImageCache {

	private static ImageCache mInstance;

	private final LruCache<String, Bitmap> mMemoryCache;

	public static class ImageCacheParams {

		/** In bytes. */
		public int memCacheSize = 4 * 1024 * 1024;

		/** The name is not used: there is one memory cache. */
		public ImageCacheParams(String uniqueName) {
		}
	}

	private ImageCache(ImageCacheParams params) {
		mMemoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
		};
	}

	public static synchronized ImageCache findOrCreateCache(Activity activity, ImageCacheParams params) {
		if (mInstance == null)
			mInstance = new ImageCache(params);
		return mInstance;
	}

	public void addBitmapToCache(String key, Bitmap bitmap) {
		mMemoryCache.put(key, bitmap);
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}
}
