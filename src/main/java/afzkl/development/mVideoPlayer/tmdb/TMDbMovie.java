package afzkl.development.mVideoPlayer.tmdb;

/**
 * A TMDb movie record, reduced to the IMDb id it leads to.
 */
public class TMDbMovie {
	private String mImdbId;

	TMDbMovie(String imdbId) {
		mImdbId = imdbId;
	}

	/** The tt... id, or null when TMDb has none for this movie */
	public String getImdbId() {
		return mImdbId;
	}
}
