package afzkl.development.mVideoPlayer.utils;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.ArrayUtils;

/**
 * File names, durations and sizes as the lists and dialogs show them, and the files that live
 * beside a video (subtitles, bookmarks).
 */
public final class VideoFileUtils {

	private static final String[] SUBTITLE_EXTENSIONS = { "srt", "sub", "idx", "ssa", "ass", "smi", "vtt" };

	/** A video's bookmarks sit beside it as "<base name>.bookmarks". */
	private static final String BOOKMARK_EXTENSION = "bookmarks";

	private VideoFileUtils() {
	}

	/**
	 * The file name, with or without its extension: "/v/Movie.mkv" gives "Movie.mkv" or "Movie".
	 */
	public static String getTitle(String path, boolean withExtension) {
		return withExtension ? FilenameUtils.getName(path) : FilenameUtils.getBaseName(path);
	}

	/** "1:02:03" or "12:34". */
	public static String formatDuration(int millis) {
		int seconds = millis / 1000;
		if (seconds >= 3600)
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}

	/** "1h 32m" or "45m"; without dropSeconds the seconds follow, e.g. "45m 10s". */
	public static String formatDurationEasy(int millis, boolean dropSeconds) {
		int seconds = millis / 1000;
		StringBuilder s = new StringBuilder();
		if (seconds >= 3600)
			s.append(seconds / 3600).append("h ");
		s.append(seconds / 60 % 60).append('m');
		if (!dropSeconds)
			s.append(' ').append(seconds % 60).append('s');
		return s.toString();
	}

	/** "512 B", "700 KB", "700 MB", "1.4 GB". */
	public static String fileSizeToString(long bytes) {
		if (bytes >= 1L << 30)
			return String.format(Locale.US, "%.1f GB", bytes / (double) (1L << 30));
		if (bytes >= 1L << 20)
			return (bytes >> 20) + " MB";
		if (bytes >= 1L << 10)
			return (bytes >> 10) + " KB";
		return bytes + " B";
	}

	/**
	 * The subtitle files beside the video with its base name ("movie.srt" for "movie.mkv"), or
	 * null when there are none.
	 */
	public static File[] getSubtitleFiles(String videoPath) {
		final String base = FilenameUtils.getBaseName(videoPath);
		File[] files = new File(videoPath).getAbsoluteFile().getParentFile().listFiles(new FileFilter() {
			@Override
			public boolean accept(File f) {
				return FilenameUtils.getBaseName(f.getName()).equals(base) && ArrayUtils.contains(SUBTITLE_EXTENSIONS,
						FilenameUtils.getExtension(f.getName()).toLowerCase(Locale.ENGLISH));
			}
		});
		return files == null || files.length == 0 ? null : files;
	}

	/** The video's bookmark file, or null when it has none. */
	public static File getBookmarkFile(String videoPath) {
		File file = new File(new File(videoPath).getParentFile(), FilenameUtils.getBaseName(videoPath) + "." + BOOKMARK_EXTENSION);
		return file.exists() ? file : null;
	}
}
