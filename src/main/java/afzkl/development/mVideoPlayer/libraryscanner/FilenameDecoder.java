package afzkl.development.mVideoPlayer.libraryscanner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Reads what a video's file name tells: whether it is a TV episode, its season and episode, and
 * the show's or movie's name to search for.
 */
public final class FilenameDecoder {

	/** "S01E02", "s1.e2", "S01 E02". */
	private static final Pattern SEASON_EPISODE = Pattern.compile(
			"(?i)(?<![a-z0-9])s(\\d{1,2})[ ._-]?e(\\d{1,3})(?!\\d)");

	/** "1x02", but not "1920x1080". */
	private static final Pattern SEASON_X_EPISODE = Pattern.compile(
			"(?i)(?<![a-z0-9])(\\d{1,2})x(\\d{2,3})(?![a-z0-9])");

	/** A year after the name, e.g. "The.Matrix.1999". */
	private static final Pattern YEAR = Pattern.compile("(?<=[ ._(\\[-])(19|20)\\d\\d(?![a-z0-9])",
			Pattern.CASE_INSENSITIVE);

	/** Release tags that never belong to a name. */
	private static final Pattern TAG = Pattern.compile(
			"(?i)(?<=[ ._(\\[-])(\\d{3,4}p|bluray|blu-ray|brrip|bdrip|dvdrip|dvdscr|webrip|web-dl|hdtv|hdrip"
					+ "|xvid|divx|x264|x265|h264|hevc|ac3|dts|aac|proper|repack|extended|unrated|limited)"
					+ "(?![a-z0-9])");

	private static final Pattern EXTENSION = Pattern.compile(
			"(?i)\\.(mp4|m4v|3gp|3g2|avi|wmv|mkv|flv|divx|rmvb|mov|webm)$");

	private FilenameDecoder() {
	}

	public static boolean isProbablyTVShow(String name) {
		return decodeSeasonEpisode(name) != null;
	}

	/**
	 * Returns {season, episode}, or null when the name has neither "S01E02" nor "1x02".
	 */
	public static int[] decodeSeasonEpisode(String name) {
		Matcher m = SEASON_EPISODE.matcher(name);
		if (!m.find()) {
			m = SEASON_X_EPISODE.matcher(name);
			if (!m.find())
				return null;
		}
		return new int[] { Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) };
	}

	/**
	 * The name to search for: everything before the season/episode, the year or the first
	 * release tag, with dots and underscores as spaces. "Show.Name.S01E02.720p" gives "Show
	 * Name", "The.Matrix.1999.1080p.mkv" gives "The Matrix".
	 */
	public static String decodeFilename(String name) {
		String s = EXTENSION.matcher(name).replaceFirst("");
		int end = s.length();
		for (Pattern p : new Pattern[] { SEASON_EPISODE, SEASON_X_EPISODE, YEAR, TAG }) {
			Matcher m = p.matcher(s);
			if (m.find() && m.start() > 0)
				end = Math.min(end, m.start());
		}
		int bracket = StringUtils.indexOfAny(s, "[(");
		if (bracket > 0)
			end = Math.min(end, bracket);
		return s.substring(0, end).replaceAll("[._]", " ").replaceAll("[\\s-]+$", "")
				.replaceAll("\\s+", " ").trim();
	}
}
