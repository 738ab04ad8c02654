package afzkl.development.libmedia.subtitle;

import java.util.Locale;

/**
 * Stands in for the maker's media library (afzkl.development.libmedia): names the language of a
 * subtitle track from its code, ISO 639-1 (VobSub "id: en") or ISO 639-2 (Matroska "eng", "ger").
 */
public class LangaugeUtils {

	/** ISO 639-2 bibliographic codes that differ from the terminology codes Locale knows. */
	private static final String[] BIBLIOGRAPHIC = { "alb", "sq", "arm", "hy", "baq", "eu", "bur",
			"my", "chi", "zh", "cze", "cs", "dut", "nl", "fre", "fr", "geo", "ka", "ger", "de", "gre",
			"el", "ice", "is", "mac", "mk", "mao", "mi", "may", "ms", "per", "fa", "rum", "ro", "slo",
			"sk", "tib", "bo", "wel", "cy" };

	public static String languageCodeToName(String code) {
		if (code == null || code.length() == 0 || code.equalsIgnoreCase("und")) {
			return "Unknown";
		}
		String language = code.toLowerCase(Locale.ENGLISH);
		for (int i = 0; i < BIBLIOGRAPHIC.length; i += 2) {
			if (BIBLIOGRAPHIC[i].equals(language)) {
				language = BIBLIOGRAPHIC[i + 1];
			}
		}
		for (String twoLetter : Locale.getISOLanguages()) {
			if (new Locale(twoLetter).getISO3Language().equals(language)) {
				language = twoLetter;
			}
		}
		String name = new Locale(language).getDisplayLanguage();
		return name.length() == 0 ? code : name;
	}
}
