/*
 * Formats numbers in the US locale, so the decimal mark is always a point.
 */
package afzkl.development.mVideoPlayer.utils;

import java.util.Locale;

public final class CommonUtils {

	private CommonUtils() {
	}

	/** 7.25 gives "7.3". */
	public static String formatDoubleWithOneDecimal(double value) {
		return String.format(Locale.US, "%.1f", value);
	}
}
