package afzkl.development.mVideoPlayer.tmdb;

/**
 * One movie of a TMDb search: its TMDb id, for TMDbApi.getMovie.
 */
public class TMDbSearchResult {
	private int mId;

	TMDbSearchResult(int id) {
		mId = id;
	}

	public int getId() {
		return mId;
	}
}
