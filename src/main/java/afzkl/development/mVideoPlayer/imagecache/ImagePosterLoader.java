package afzkl.development.mVideoPlayer.imagecache;

import afzkl.development.mVideoPlayer.utils.DataFolderUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads posters (poster/<IMDb id>.jpg, saved by the identifier) into list items off the UI thread,
 * through the memory cache. An item shows the loading image until its own image is ready; a
 * recycled item never gets the image of its previous row.
 */
public class ImagePosterLoader {

	protected final Context mContext;
	protected final int mImageWidth;
	protected final int mImageHeight;
	private Bitmap mLoadingBitmap;
	private ImageCache mImageCache;
	/** The key each view waits for. */
	private final Map<ImageView, String> mWanted = new WeakHashMap<ImageView, String>();

	public ImagePosterLoader(Context context, int imageWidth, int imageHeight) {
		mContext = context.getApplicationContext();
		mImageWidth = imageWidth;
		mImageHeight = imageHeight;
	}

	public void setLoadingImage(int resId) {
		mLoadingBitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);
	}

	public void setImageCache(ImageCache cache) {
		mImageCache = cache;
	}

	public void loadImage(Object data, final ImageView imageView) {
		final String key = String.valueOf(data);
		Bitmap cached = mImageCache != null ? mImageCache.getBitmapFromMemCache(key) : null;
		if (cached != null) {
			mWanted.remove(imageView);
			imageView.setImageBitmap(cached);
			return;
		}
		mWanted.put(imageView, key);
		imageView.setImageBitmap(mLoadingBitmap);
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				return processBitmap(key);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap == null)
					return;
				if (mImageCache != null)
					mImageCache.addBitmapToCache(key, bitmap);
				if (key.equals(mWanted.get(imageView))) {
					mWanted.remove(imageView);
					imageView.setImageBitmap(bitmap);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/** Runs on a worker thread; null leaves the loading image. */
	protected Bitmap processBitmap(String key) {
		File poster = new File(DataFolderUtils.getExternalFilesDirectory(mContext, DataFolderUtils.TYPE_POSTERS),
				key + ".jpg");
		if (!poster.exists())
			return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(poster.getPath(), options);
		options.inSampleSize = 1;
		while (options.outWidth / (options.inSampleSize * 2) >= mImageWidth
				&& options.outHeight / (options.inSampleSize * 2) >= mImageHeight)
			options.inSampleSize *= 2;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(poster.getPath(), options);
	}
}
