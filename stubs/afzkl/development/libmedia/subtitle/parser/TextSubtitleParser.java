package afzkl.development.libmedia.subtitle.parser;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the maker's media library (afzkl.development.libmedia): reads text subtitle files
 * (SubRip .srt, SSA/ASS, MicroDVD, MPL2, SubViewer and SAMI; the format is told by the content)
 * into cues, and tells which cues are shown at a time.
 */
public class TextSubtitleParser {

	/** How long a line stays when its format gives no end. */
	static final int DEFAULT_DURATION = 4000;
	/** Frame rate for MicroDVD files that do not name theirs in a first {1}{1}fps line. */
	static final float DEFAULT_FPS = 23.976f;

	private static final Pattern SRT_TIME = Pattern
			.compile("(\\d+):(\\d+):(\\d+)[,.](\\d+)\\s*-->\\s*(\\d+):(\\d+):(\\d+)[,.](\\d+)");
	private static final Pattern SSA_TIME = Pattern.compile("(\\d+):(\\d+):(\\d+)[.:](\\d+)");
	private static final Pattern MICRODVD = Pattern.compile("^\\{(\\d+)\\}\\{(\\d+)\\}(.*)$",
			Pattern.MULTILINE);
	private static final Pattern MPL2 = Pattern.compile("^\\[(\\d+)\\]\\[(\\d+)\\](.*)$",
			Pattern.MULTILINE);
	private static final Pattern SUBVIEWER = Pattern.compile(
			"^(\\d+):(\\d+):(\\d+)\\.(\\d+),(\\d+):(\\d+):(\\d+)\\.(\\d+)\\s*$", Pattern.MULTILINE);
	private static final Pattern SAMI_SYNC = Pattern.compile(
			"<sync[^>]*?start\\s*=\\s*\"?(\\d+)[^>]*>", Pattern.CASE_INSENSITIVE);

	/**
	 * The file's text in the given charset, or with a null charset: UTF-8 or UTF-16 by their byte
	 * order mark, UTF-8 when the bytes are valid UTF-8, else windows-1252.
	 */
	public static String read(File file, String charsetName) throws IOException {
		byte[] data = FileUtils.readFileToByteArray(file);
		String text;
		if (charsetName != null) {
			text = new String(data, charsetName);
		} else if (data.length >= 2 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xFE) {
			text = new String(data, "UTF-16LE");
		} else if (data.length >= 2 && (data[0] & 0xFF) == 0xFE && (data[1] & 0xFF) == 0xFF) {
			text = new String(data, "UTF-16BE");
		} else {
			try {
				text = java.nio.charset.StandardCharsets.UTF_8.newDecoder()
						.decode(ByteBuffer.wrap(data)).toString();
			} catch (CharacterCodingException e) {
				text = new String(data, "windows-1252");
			}
		}
		return text.startsWith("\uFEFF") ? text.substring(1) : text;
	}

	/** The cues of a text subtitle file's content, in order of their start, blank ones left out. */
	public static ArrayList<Cue> parse(String content) {
		content = content.replace("\r\n", "\n").replace('\r', '\n');
		String lower = content.toLowerCase(Locale.ENGLISH);
		ArrayList<Cue> cues;
		if (lower.contains("[script info]") || lower.contains("[events]")
				|| lower.startsWith("dialogue:")) {
			cues = parseSsa(content);
		} else if (lower.contains("<sync")) {
			cues = parseSami(content);
		} else if (MICRODVD.matcher(content).find()) {
			cues = parseMicroDvd(content);
		} else if (MPL2.matcher(content).find()) {
			cues = parseMpl2(content);
		} else if (SUBVIEWER.matcher(content).find()) {
			cues = parseSubViewer(content);
		} else {
			cues = parseSrt(content);
		}
		for (Iterator<Cue> it = cues.iterator(); it.hasNext();) {
			if (it.next().text.trim().length() == 0) {
				it.remove();
			}
		}
		sort(cues);
		return cues;
	}

	static void sort(List<Cue> cues) {
		Collections.sort(cues, new Comparator<Cue>() {
			@Override
			public int compare(Cue a, Cue b) {
				return a.start < b.start ? -1 : (a.start == b.start ? 0 : 1);
			}
		});
	}

	/** The text of every cue shown at ms (sorted cues), one under the other; "" when none. */
	public static String textAt(List<Cue> cues, int ms) {
		StringBuilder text = new StringBuilder();
		for (Cue cue : cues) {
			if (cue.start > ms) {
				break;
			}
			if (ms < cue.end) {
				if (text.length() > 0) {
					text.append('\n');
				}
				text.append(cue.text);
			}
		}
		return text.toString();
	}

	/** Hours, minutes, seconds and a decimal fraction of a second (any number of digits), in ms. */
	private static int time(Matcher m, int group) {
		String fraction = (m.group(group + 3) + "00").substring(0, 3);
		return ((Integer.parseInt(m.group(group)) * 60 + Integer.parseInt(m.group(group + 1))) * 60
				+ Integer.parseInt(m.group(group + 2))) * 1000 + Integer.parseInt(fraction);
	}

	private static String stripTags(String text) {
		return text.replaceAll("<[^>]*>", "").replaceAll("\\{\\\\[^}]*\\}", "");
	}

	static String cleanSsa(String text) {
		return text.replaceAll("\\{[^}]*\\}", "").replace("\\N", "\n").replace("\\n", "\n")
				.replace("\\h", " ");
	}

	private static ArrayList<Cue> parseSrt(String content) {
		ArrayList<Cue> cues = new ArrayList<Cue>();
		Cue cue = null;
		for (String line : content.split("\n")) {
			Matcher m = SRT_TIME.matcher(line);
			if (m.find()) {
				cue = new Cue(time(m, 1), time(m, 5), "");
				cues.add(cue);
			} else if (line.trim().length() == 0) {
				cue = null;
			} else if (cue != null) {
				cue.text += (cue.text.length() == 0 ? "" : "\n") + stripTags(line.trim());
			}
		}
		return cues;
	}

	private static ArrayList<Cue> parseSsa(String content) {
		ArrayList<Cue> cues = new ArrayList<Cue>();
		// The default field order of an [Events] section; its Format line may name another.
		int startField = 1, endField = 2, textField = 9, fields = 10;
		boolean events = false;
		for (String line : content.split("\n")) {
			String trimmed = line.trim();
			String lower = trimmed.toLowerCase(Locale.ENGLISH);
			if (trimmed.startsWith("[")) {
				events = lower.equals("[events]");
			} else if (events && lower.startsWith("format:")) {
				String[] names = trimmed.substring(7).split(",");
				fields = names.length;
				for (int i = 0; i < names.length; i++) {
					String name = names[i].trim().toLowerCase(Locale.ENGLISH);
					if (name.equals("start")) {
						startField = i;
					} else if (name.equals("end")) {
						endField = i;
					} else if (name.equals("text")) {
						textField = i;
					}
				}
			} else if (lower.startsWith("dialogue:")) {
				String[] parts = trimmed.substring(9).split(",", fields);
				if (parts.length < fields) {
					continue;
				}
				Matcher start = SSA_TIME.matcher(parts[startField]);
				Matcher end = SSA_TIME.matcher(parts[endField]);
				if (start.find() && end.find()) {
					cues.add(new Cue(time(start, 1), time(end, 1), cleanSsa(parts[textField])));
				}
			}
		}
		return cues;
	}

	private static ArrayList<Cue> parseMicroDvd(String content) {
		ArrayList<Cue> cues = new ArrayList<Cue>();
		float fps = DEFAULT_FPS;
		Matcher m = MICRODVD.matcher(content);
		boolean first = true;
		while (m.find()) {
			String text = m.group(3).trim();
			if (first && text.matches("\\d+([.,]\\d+)?") && Integer.parseInt(m.group(1)) <= 1) {
				fps = Float.parseFloat(text.replace(',', '.'));
			} else {
				cues.add(new Cue(Math.round(Long.parseLong(m.group(1)) * 1000 / fps),
						Math.round(Long.parseLong(m.group(2)) * 1000 / fps),
						text.replaceAll("\\{[^}]*\\}", "").replace('|', '\n')));
			}
			first = false;
		}
		return cues;
	}

	private static ArrayList<Cue> parseMpl2(String content) {
		ArrayList<Cue> cues = new ArrayList<Cue>();
		Matcher m = MPL2.matcher(content);
		while (m.find()) {
			String text = m.group(3).trim().replace('|', '\n').replaceAll("(^|\n)/", "$1");
			cues.add(new Cue(Integer.parseInt(m.group(1)) * 100, Integer.parseInt(m.group(2)) * 100,
					text));
		}
		return cues;
	}

	private static ArrayList<Cue> parseSubViewer(String content) {
		ArrayList<Cue> cues = new ArrayList<Cue>();
		Cue cue = null;
		for (String line : content.split("\n")) {
			Matcher m = SUBVIEWER.matcher(line);
			if (m.find()) {
				cue = new Cue(time(m, 1), time(m, 5), "");
				cues.add(cue);
			} else if (line.trim().length() == 0) {
				cue = null;
			} else if (cue != null) {
				cue.text += (cue.text.length() == 0 ? "" : "\n")
						+ line.trim().replaceAll("(?i)\\[br\\]", "\n");
			}
		}
		return cues;
	}

	private static ArrayList<Cue> parseSami(String content) {
		ArrayList<Cue> cues = new ArrayList<Cue>();
		Matcher m = SAMI_SYNC.matcher(content);
		int start = -1, textStart = 0;
		while (true) {
			boolean found = m.find();
			if (start != -1) {
				String raw = content.substring(textStart, found ? m.start() : content.length());
				String text = raw.replaceAll("\\s+", " ").replaceAll("(?i)\\s*<br\\s*/?>\\s*", "\n")
						.replaceAll("<[^>]*>", "").replace("&nbsp;", " ").replace("&lt;", "<")
						.replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&").trim();
				cues.add(new Cue(start, found ? Integer.parseInt(m.group(1))
						: start + DEFAULT_DURATION, text));
			}
			if (!found) {
				return cues;
			}
			start = Integer.parseInt(m.group(1));
			textStart = m.end();
		}
	}
}
