package afzkl.development.libmedia;

import android.media.MediaMetadataRetriever;

import java.io.File;

/**
 * Stands in for the maker's media library (afzkl.development.libmedia): the duration a video's
 * container states, read through the platform's MediaMetadataRetriever without playing it.
 */
public class DurationRetriver {

	/** In ms, or -1 when it cannot be told. */
	public static long tryGetDuration(File file) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(file.getPath());
			return Long.parseLong(retriever
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
		} catch (Exception e) {
			return -1;
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
