package afzkl.development.libmedia.subtitle.parser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * A plain stand-in for the maker's bitmap subtitle renderer (afzkl.development.libmedia): decoding
 * and drawing the pictures of VobSub (SUB/IDX) and Matroska image tracks is a renderer's work. This
 * stand-in keeps their timing (the IDX timestamps, the Matroska blocks) and shows PLACEHOLDER in
 * place of each picture.
 */
public class BitmapSubtitles {

	public static final String PLACEHOLDER = "[picture subtitle]";

	private static final Pattern ID = Pattern.compile("^id:\\s*\\w*\\s*,\\s*index:\\s*(\\d+)");
	private static final Pattern TIMESTAMP = Pattern
			.compile("^timestamp:\\s*(\\d+):(\\d+):(\\d+):(\\d+)");

	/** Cues of one stream of an .idx file: each picture stays until the next one, at most 4 s. */
	public static ArrayList<Cue> fromIdx(File idx, int streamIndex) throws IOException {
		ArrayList<Cue> cues = new ArrayList<Cue>();
		int stream = -1;
		List<String> lines = FileUtils.readLines(idx, "ISO-8859-1");
		for (String line : lines) {
			Matcher id = ID.matcher(line.trim());
			Matcher timestamp = TIMESTAMP.matcher(line.trim());
			if (id.find()) {
				stream = Integer.parseInt(id.group(1));
			} else if (stream == streamIndex && timestamp.find()) {
				int start = ((Integer.parseInt(timestamp.group(1)) * 60
						+ Integer.parseInt(timestamp.group(2))) * 60
						+ Integer.parseInt(timestamp.group(3))) * 1000
						+ Integer.parseInt(timestamp.group(4));
				if (!cues.isEmpty()) {
					Cue last = cues.get(cues.size() - 1);
					last.end = Math.min(last.end, start);
				}
				cues.add(new Cue(start, start + TextSubtitleParser.DEFAULT_DURATION, PLACEHOLDER));
			}
		}
		return cues;
	}
}
