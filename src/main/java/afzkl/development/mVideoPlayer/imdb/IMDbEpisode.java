package afzkl.development.mVideoPlayer.imdb;

/**
 * One episode of a TV series, as read from the show's season page by IMDbEpisodeParser.
 */
public class IMDbEpisode {
	String mShowImdbId;
	String mEpisodeImdbId;
	int mSeason;
	int mEpisode;
	double mRating;
	String mEpisodeTitle = "";
	long mOriginalAirDate;
	String mPlot = "";

	public String getShowImdbId() {
		return mShowImdbId;
	}

	public String getEpisodeImdbId() {
		return mEpisodeImdbId;
	}

	public int getSeason() {
		return mSeason;
	}

	public int getEpisode() {
		return mEpisode;
	}

	/** 0 to 10 */
	public double getRating() {
		return mRating;
	}

	public String getEpisodeTitle() {
		return mEpisodeTitle;
	}

	/** Epoch milliseconds (UTC midnight of the day), 0 when the page gives no date */
	public long getOriginalAirDate() {
		return mOriginalAirDate;
	}

	public String getPlot() {
		return mPlot;
	}
}
