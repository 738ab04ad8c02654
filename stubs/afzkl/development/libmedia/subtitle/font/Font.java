package afzkl.development.libmedia.subtitle.font;

import android.graphics.Typeface;

/**
 * Stands in for the maker's media library (afzkl.development.libmedia): a subtitle font, a name the
 * settings store and the typeface it stands for.
 */
public class Font {

	private String mName;
	private Typeface mTypeface;

	public Font(String name, Typeface typeface) {
		mName = name;
		mTypeface = typeface;
	}

	public String getName() {
		return mName;
	}

	public Typeface getTypeface() {
		return mTypeface;
	}
}
