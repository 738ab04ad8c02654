package afzkl.development.mVideoPlayer.utils;

import android.content.Context;

import java.io.File;

/**
 * The app's own folders for thumbnails, posters and snapshots.
 */
public final class DataFolderUtils {

	public static final String TYPE_THUMBNAILS = "thumbnails";
	public static final String TYPE_POSTERS = "poster";
	public static final String TYPE_SNAPSHOTS = "snapshots";

	private DataFolderUtils() {
	}

	/**
	 * The folder of that type in external storage, or in internal storage when external storage
	 * is not available. It exists when this returns.
	 */
	public static File getExternalFilesDirectory(Context context, String type) {
		File dir = context.getExternalFilesDir(type);
		if (dir == null) {
			dir = new File(context.getFilesDir(), type);
			dir.mkdirs();
		}
		return dir;
	}
}
