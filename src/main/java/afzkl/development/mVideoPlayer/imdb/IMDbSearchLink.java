package afzkl.development.mVideoPlayer.imdb;

/**
 * One row of an IMDb title search: the title's id, its name and year as listed, and whether it
 * is a TV series.
 */
public class IMDbSearchLink {
	private String mImdbId;
	private String mTitle;
	private String mYear;
	private boolean mTvShow;

	IMDbSearchLink(String imdbId, String title, String year, boolean tvShow) {
		mImdbId = imdbId;
		mTitle = title;
		mYear = year;
		mTvShow = tvShow;
	}

	public String getIMDbId() {
		return mImdbId;
	}

	public String getTitle() {
		return mTitle;
	}

	/** "" when the row shows no year */
	public String getYear() {
		return mYear;
	}

	public boolean isTVShow() {
		return mTvShow;
	}
}
