package afzkl.development.libmedia.subtitle;

import afzkl.development.libmedia.subtitle.parser.MKVParser;

import android.os.Handler;
import android.os.Looper;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the maker's media library (afzkl.development.libmedia): finds the subtitle tracks of
 * a video, in the files beside it whose names start with the video's base name and end in one of
 * SUB_EXTENSIONS, and inside a Matroska video. It works on its own thread and reports on the main
 * thread.
 */
public class SubtitleDetector {

	public static final String[] SUB_EXTENSIONS = new String[] { ".srt", ".ssa", ".ass", ".sub",
			".idx", ".smi", ".txt" };

	public interface SubtitleDetectorListener {
		void onTracksDetected(ArrayList<SubtitleTrack> tracks);

		void onNoTracksDetected();
	}

	private static final Pattern IDX_STREAM = Pattern
			.compile("^id:\\s*(\\w*)\\s*,\\s*index:\\s*(\\d+)");

	private SubtitleDetectorListener mListener;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public SubtitleDetector(SubtitleDetectorListener listener) {
		mListener = listener;
	}

	public void detectTracks(final String videoPath) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<SubtitleTrack> tracks = findTracks(videoPath);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (tracks.isEmpty()) {
							mListener.onNoTracksDetected();
						} else {
							mListener.onTracksDetected(tracks);
						}
					}
				});
			}
		}).start();
	}

	private static ArrayList<SubtitleTrack> findTracks(String videoPath) {
		ArrayList<SubtitleTrack> tracks = new ArrayList<SubtitleTrack>();
		File video = new File(videoPath);
		// Streams and content URIs are no files: they have no subtitles beside them.
		if (!video.isFile()) {
			return tracks;
		}
		String prefix = FilenameUtils.getBaseName(video.getName()) + ".";
		File[] files = video.getParentFile().listFiles();
		Arrays.sort(files);
		for (File f : files) {
			String name = f.getName();
			if (!name.startsWith(prefix) || !isSubtitleFile(name)) {
				continue;
			}
			// The .idx of a VobSub pair lists the streams of its .sub.
			if (name.toLowerCase(Locale.ENGLISH).endsWith(".sub")
					&& idxOf(f.getPath()).isFile()) {
				continue;
			}
			tracks.addAll(fileToSubtitleTracks(f.getPath(), videoPath));
		}
		if (videoPath.toLowerCase(Locale.ENGLISH).endsWith(".mkv")) {
			try {
				tracks.addAll(MKVParser.getSubtitleTracks(videoPath));
			} catch (Exception e) {
				// Not a readable Matroska file: no tracks from inside it.
				e.printStackTrace();
			}
		}
		return tracks;
	}

	private static boolean isSubtitleFile(String name) {
		for (String extension : SUB_EXTENSIONS) {
			if (name.toLowerCase(Locale.ENGLISH).endsWith(extension)) {
				return true;
			}
		}
		return false;
	}

	private static File idxOf(String subPath) {
		return new File(FilenameUtils.removeExtension(subPath) + ".idx");
	}

	/**
	 * The tracks of one subtitle file: one per stream of a VobSub .idx (or of the .idx beside a
	 * .sub), else one text track. Empty when the file cannot be read.
	 */
	public static ArrayList<SubtitleTrack> fileToSubtitleTracks(String subtitleFilePath,
			String videoPath) {
		ArrayList<SubtitleTrack> tracks = new ArrayList<SubtitleTrack>();
		String extension = FilenameUtils.getExtension(subtitleFilePath).toLowerCase(Locale.ENGLISH);
		if (extension.equals("sub") && idxOf(subtitleFilePath).isFile()) {
			subtitleFilePath = idxOf(subtitleFilePath).getPath();
			extension = "idx";
		}
		if (extension.equals("idx")) {
			try {
				for (String line : FileUtils.readLines(new File(subtitleFilePath), "ISO-8859-1")) {
					Matcher m = IDX_STREAM.matcher(line.trim());
					if (m.find()) {
						tracks.add(new SubtitleTrack(SubtitleTrack.FORMAT_VOBSUB, subtitleFilePath,
								m.group(1), "S_VOBSUB", Integer.parseInt(m.group(2))));
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (new File(subtitleFilePath).isFile()) {
			tracks.add(new SubtitleTrack(SubtitleTrack.FORMAT_TEXT, subtitleFilePath, null, null, 0));
		}
		return tracks;
	}
}
