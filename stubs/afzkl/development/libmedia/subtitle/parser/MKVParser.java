package afzkl.development.libmedia.subtitle.parser;

import afzkl.development.libmedia.mkv.EbmlReader;
import afzkl.development.libmedia.mkv.MatroskaHeaderParser;
import afzkl.development.libmedia.subtitle.SubtitleTrack;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Stands in for the maker's media library (afzkl.development.libmedia): lists the subtitle tracks of
 * a Matroska file and reads the timed blocks of one of them.
 */
public class MKVParser {

	/** A short label for a Matroska subtitle CodecID; an unknown one is given back as it is. */
	public static String subCodecToString(String codecID) {
		if (codecID == null) {
			return "Unknown";
		} else if (codecID.equals("S_TEXT/UTF8")) {
			return "SRT";
		} else if (codecID.equals("S_TEXT/SSA")) {
			return "SSA";
		} else if (codecID.equals("S_TEXT/ASS")) {
			return "ASS";
		} else if (codecID.equals("S_TEXT/USF")) {
			return "USF";
		} else if (codecID.equals("S_TEXT/WEBVTT")) {
			return "WebVTT";
		} else if (codecID.equals("S_VOBSUB")) {
			return "VobSub";
		} else if (codecID.equals("S_HDMV/PGS")) {
			return "PGS";
		}
		return codecID;
	}

	public static ArrayList<SubtitleTrack> getSubtitleTracks(String path) throws IOException {
		MatroskaHeaderParser parser = new MatroskaHeaderParser(path);
		parser.readFile();
		ArrayList<SubtitleTrack> tracks = new ArrayList<SubtitleTrack>();
		for (MatroskaHeaderParser.TrackEntry entry : parser.getTracks()) {
			if (entry.type == MatroskaHeaderParser.TRACK_TYPE_SUBTITLE) {
				tracks.add(new SubtitleTrack(SubtitleTrack.FORMAT_MKV, path, entry.language,
						entry.codecID, entry.number));
			}
		}
		return tracks;
	}

	/**
	 * The blocks of one track as cues. Text codecs give their text; picture codecs give the
	 * stand-in's placeholder (see BitmapSubtitles). A block without a duration lasts until the
	 * next one, at most 4 s.
	 */
	public static ArrayList<Cue> readCues(String path, int trackNumber, String codecID)
			throws IOException {
		ArrayList<Cue> cues = new ArrayList<Cue>();
		EbmlReader reader = new EbmlReader(new File(path));
		try {
			long segmentEnd = reader.enterSegment();
			long timecodeScale = 1000000;
			long clusterTimecode = 0;
			// The cue of the last block read, while its BlockGroup may still give its duration.
			Cue pending = null;
			while (reader.position() < segmentEnd) {
				long id = reader.readId();
				long size = reader.readSize();
				if (id == EbmlReader.ID_CLUSTER || id == EbmlReader.ID_INFO
						|| id == EbmlReader.ID_BLOCK_GROUP) {
					// Entered: their children are read by this same loop.
					pending = null;
				} else if (size == EbmlReader.UNKNOWN_SIZE) {
					break;
				} else if (id == EbmlReader.ID_TIMECODE_SCALE) {
					timecodeScale = reader.readUInt(size);
				} else if (id == EbmlReader.ID_CLUSTER_TIMECODE) {
					clusterTimecode = reader.readUInt(size);
				} else if (id == EbmlReader.ID_SIMPLE_BLOCK || id == EbmlReader.ID_BLOCK) {
					long blockEnd = reader.position() + size;
					pending = null;
					if (reader.readSize() == trackNumber) {
						int relative = (short) reader.readUInt(2);
						reader.readUnsignedByte();
						byte[] data = reader.readBytes((int) (blockEnd - reader.position()));
						int start = (int) ((clusterTimecode + relative) * timecodeScale / 1000000);
						pending = new Cue(start, -1, blockText(data, codecID));
						cues.add(pending);
					}
					reader.skip(blockEnd - reader.position());
				} else if (id == EbmlReader.ID_BLOCK_DURATION && pending != null) {
					pending.end = pending.start
							+ (int) (reader.readUInt(size) * timecodeScale / 1000000);
				} else {
					reader.skip(size);
				}
			}
		} finally {
			reader.close();
		}
		TextSubtitleParser.sort(cues);
		for (int i = 0; i < cues.size(); i++) {
			Cue cue = cues.get(i);
			if (cue.end == -1) {
				cue.end = cue.start + TextSubtitleParser.DEFAULT_DURATION;
				if (i + 1 < cues.size()) {
					cue.end = Math.min(cue.end, cues.get(i + 1).start);
				}
			}
		}
		return cues;
	}

	private static String blockText(byte[] data, String codecID) throws IOException {
		String text = new String(data, "UTF-8");
		if ("S_TEXT/SSA".equals(codecID) || "S_TEXT/ASS".equals(codecID)) {
			// ReadOrder, Layer, Style, Name, MarginL, MarginR, MarginV, Effect, Text
			String[] fields = text.split(",", 9);
			return TextSubtitleParser.cleanSsa(fields[fields.length - 1]);
		} else if (codecID != null && codecID.startsWith("S_TEXT/")) {
			return text.replaceAll("<[^>]*>", "").trim();
		}
		return BitmapSubtitles.PLACEHOLDER;
	}
}
