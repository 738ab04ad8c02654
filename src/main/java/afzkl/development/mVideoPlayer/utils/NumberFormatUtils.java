package afzkl.development.mVideoPlayer.utils;

import java.util.Locale;

public final class NumberFormatUtils {

	private NumberFormatUtils() {
	}

	/** Zero-padded to at least minDigits digits: formatInt(3, 2) gives "03". */
	public static String formatInt(int value, int minDigits) {
		return String.format(Locale.US, "%0" + minDigits + "d", value);
	}
}
