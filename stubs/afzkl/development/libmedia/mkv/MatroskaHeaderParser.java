package afzkl.development.libmedia.mkv;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Stands in for the maker's media library (afzkl.development.libmedia): reads the track entries of a
 * Matroska (.mkv) file from its header, up to the first Cluster.
 */
public class MatroskaHeaderParser {

	public static final int TRACK_TYPE_SUBTITLE = 0x11;

	public static class TrackEntry {
		public int number;
		public int type;
		public String codecID;
		/** Matroska's default when a track names no language. */
		public String language = "eng";
	}

	private String mPath;
	private ArrayList<TrackEntry> mTracks = new ArrayList<TrackEntry>();

	public MatroskaHeaderParser(String path) {
		mPath = path;
	}

	public void readFile() throws IOException {
		mTracks.clear();
		EbmlReader reader = new EbmlReader(new File(mPath));
		try {
			long segmentEnd = reader.enterSegment();
			while (reader.position() < segmentEnd) {
				long id = reader.readId();
				long size = reader.readSize();
				if (id == EbmlReader.ID_CLUSTER || size == EbmlReader.UNKNOWN_SIZE) {
					return;
				}
				if (id == EbmlReader.ID_TRACKS) {
					readTracks(reader, reader.position() + size);
					return;
				}
				reader.skip(size);
			}
		} finally {
			reader.close();
		}
	}

	private void readTracks(EbmlReader reader, long end) throws IOException {
		while (reader.position() < end) {
			long id = reader.readId();
			long size = reader.readSize();
			if (id != EbmlReader.ID_TRACK_ENTRY) {
				reader.skip(size);
				continue;
			}
			TrackEntry track = new TrackEntry();
			long entryEnd = reader.position() + size;
			while (reader.position() < entryEnd) {
				long childId = reader.readId();
				long childSize = reader.readSize();
				if (childId == EbmlReader.ID_TRACK_NUMBER) {
					track.number = (int) reader.readUInt(childSize);
				} else if (childId == EbmlReader.ID_TRACK_TYPE) {
					track.type = (int) reader.readUInt(childSize);
				} else if (childId == EbmlReader.ID_CODEC_ID) {
					track.codecID = reader.readString(childSize);
				} else if (childId == EbmlReader.ID_LANGUAGE) {
					track.language = reader.readString(childSize);
				} else {
					reader.skip(childSize);
				}
			}
			mTracks.add(track);
		}
	}

	public ArrayList<TrackEntry> getTracks() {
		return mTracks;
	}

	public boolean hasSubtitles() {
		for (TrackEntry track : mTracks) {
			if (track.type == TRACK_TYPE_SUBTITLE) {
				return true;
			}
		}
		return false;
	}
}
