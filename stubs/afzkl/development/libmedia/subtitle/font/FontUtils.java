package afzkl.development.libmedia.subtitle.font;

import android.content.Context;
import android.graphics.Typeface;

import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Stands in for the maker's media library (afzkl.development.libmedia): the fonts subtitles can use,
 * the system's faces first (the first is the default) and then the .ttf and .otf files of a font
 * folder, named by their file names.
 */
public class FontUtils {

	public static ArrayList<Font> getFontList(Context ctx, String fontFolder) {
		ArrayList<Font> fonts = new ArrayList<Font>();
		fonts.add(new Font("Default", Typeface.DEFAULT));
		fonts.add(new Font("Default Bold", Typeface.DEFAULT_BOLD));
		fonts.add(new Font("Sans Serif", Typeface.SANS_SERIF));
		fonts.add(new Font("Serif", Typeface.SERIF));
		fonts.add(new Font("Monospace", Typeface.MONOSPACE));
		File[] files = fontFolder == null ? null : new File(fontFolder).listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File f : files) {
				String extension = FilenameUtils.getExtension(f.getName()).toLowerCase(Locale.ENGLISH);
				if (!f.isFile() || !(extension.equals("ttf") || extension.equals("otf"))) {
					continue;
				}
				try {
					fonts.add(new Font(FilenameUtils.getBaseName(f.getName()),
							Typeface.createFromFile(f)));
				} catch (RuntimeException e) {
					// Not a font the system can read.
					e.printStackTrace();
				}
			}
		}
		return fonts;
	}

	/** The font of that name, or the default font when there is none (or name is null). */
	public static Font getFontByName(String name, Context ctx, String fontFolder) {
		ArrayList<Font> fonts = getFontList(ctx, fontFolder);
		for (Font font : fonts) {
			if (font.getName().equals(name)) {
				return font;
			}
		}
		return fonts.get(0);
	}
}
