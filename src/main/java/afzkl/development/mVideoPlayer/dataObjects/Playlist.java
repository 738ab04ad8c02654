package afzkl.development.mVideoPlayer.dataObjects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A playlist as PlaylistTable lists it. Type 0 is a user playlist (the rows of table_playlists
 * sharing its name); 1 last played, 2 most played and 3 recently added are automatic ones.
 */
public class Playlist implements Parcelable {

	private final String name;
	private final int type;
	private final int videoCount;

	public Playlist(String name, int type, int videoCount) {
		this.name = name;
		this.type = type;
		this.videoCount = videoCount;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public int getVideoCount() {
		return videoCount;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeInt(type);
		dest.writeInt(videoCount);
	}

	public static final Parcelable.Creator<Playlist> CREATOR = new Parcelable.Creator<Playlist>() {

		@Override
		public Playlist createFromParcel(Parcel in) {
			return new Playlist(in.readString(), in.readInt(), in.readInt());
		}

		@Override
		public Playlist[] newArray(int size) {
			return new Playlist[size];
		}
	};
}
