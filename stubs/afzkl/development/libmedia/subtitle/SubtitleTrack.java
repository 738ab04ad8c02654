package afzkl.development.libmedia.subtitle;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stands in for the maker's media library (afzkl.development.libmedia): one subtitle track the
 * player can show. Tracks sort external text files first, then VobSub (SUB/IDX) streams, then the
 * tracks inside a Matroska file, each by path and track number.
 */
public class SubtitleTrack implements Parcelable, Comparable<SubtitleTrack> {

	/** A text subtitle file beside the video (its format is told by its content). */
	public static final int FORMAT_TEXT = 0;
	/** One stream of a VobSub .idx/.sub pair. */
	public static final int FORMAT_VOBSUB = 9;
	/** A subtitle track inside a Matroska file. */
	public static final int FORMAT_MKV = 10;

	public int subtitleFormat;
	/** The subtitle file, the .idx file, or the Matroska file that holds the track. */
	public String subtitlePath;
	public String languageCode;
	/** The Matroska CodecID of the track (S_VOBSUB for VobSub streams, null for text files). */
	public String codecID;
	/** The Matroska track number, or the stream index of a VobSub stream. */
	public int trackNumber;

	public SubtitleTrack(int subtitleFormat, String subtitlePath, String languageCode,
			String codecID, int trackNumber) {
		this.subtitleFormat = subtitleFormat;
		this.subtitlePath = subtitlePath;
		this.languageCode = languageCode;
		this.codecID = codecID;
		this.trackNumber = trackNumber;
	}

	@Override
	public int compareTo(SubtitleTrack another) {
		if (subtitleFormat != another.subtitleFormat) {
			return subtitleFormat < another.subtitleFormat ? -1 : 1;
		}
		int byPath = subtitlePath.compareTo(another.subtitlePath);
		if (byPath != 0) {
			return byPath;
		}
		return trackNumber < another.trackNumber ? -1 : (trackNumber == another.trackNumber ? 0 : 1);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(subtitleFormat);
		dest.writeString(subtitlePath);
		dest.writeString(languageCode);
		dest.writeString(codecID);
		dest.writeInt(trackNumber);
	}

	public static final Parcelable.Creator<SubtitleTrack> CREATOR = new Parcelable.Creator<SubtitleTrack>() {
		@Override
		public SubtitleTrack createFromParcel(Parcel in) {
			return new SubtitleTrack(in.readInt(), in.readString(), in.readString(),
					in.readString(), in.readInt());
		}

		@Override
		public SubtitleTrack[] newArray(int size) {
			return new SubtitleTrack[size];
		}
	};
}
