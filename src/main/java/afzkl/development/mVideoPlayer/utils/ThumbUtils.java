package afzkl.development.mVideoPlayer.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The thumbnail cache on disk: one JPEG per video in the thumbnails folder, named by the MD5 of
 * the video's path.
 */
public final class ThumbUtils {

	private ThumbUtils() {
	}

	/**
	 * Makes the thumbnail from a frame of the video. Returns false when the platform cannot read
	 * the video or the file cannot be written.
	 */
	public static boolean saveVideoThumbnail(String videoPath, Context context) {
		Bitmap thumb = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
		if (thumb == null)
			return false;
		OutputStream out = null;
		try {
			out = new FileOutputStream(getThumbnailFile(context, videoPath));
			return thumb.compress(Bitmap.CompressFormat.JPEG, 85, out);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			thumb.recycle();
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/** The saved thumbnail, or null when there is none. */
	public static Bitmap loadVideoThumbnail(String videoPath, Context context) {
		File file = getThumbnailFile(context, videoPath);
		return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
	}

	public static void renameThumbnail(Context context, String oldVideoPath, String newVideoPath) {
		getThumbnailFile(context, oldVideoPath).renameTo(getThumbnailFile(context, newVideoPath));
	}

	private static File getThumbnailFile(Context context, String videoPath) {
		String name;
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(videoPath.getBytes(StandardCharsets.UTF_8));
			name = String.format("%032x", new BigInteger(1, md5));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		return new File(DataFolderUtils.getExternalFilesDirectory(context, DataFolderUtils.TYPE_THUMBNAILS),
				name + ".jpg");
	}
}
