package afzkl.development.mVideoPlayer.imagecache;

import afzkl.development.mVideoPlayer.utils.ThumbUtils;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Loads video thumbnails by video path. A video without a saved thumbnail (one never scanned, or
 * after the cache was cleared) gets one made and saved first.
 */
public class ImageThumbnailLoader extends ImagePosterLoader {

	public ImageThumbnailLoader(Context context, int imageWidth, int imageHeight) {
		super(context, imageWidth, imageHeight);
	}

	@Override
	protected Bitmap processBitmap(String videoPath) {
		Bitmap thumb = ThumbUtils.loadVideoThumbnail(videoPath, mContext);
		if (thumb == null && ThumbUtils.saveVideoThumbnail(videoPath, mContext))
			thumb = ThumbUtils.loadVideoThumbnail(videoPath, mContext);
		return thumb;
	}
}
