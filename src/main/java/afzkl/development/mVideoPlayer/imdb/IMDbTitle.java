package afzkl.development.mVideoPlayer.imdb;

/**
 * One IMDb title (a movie or a TV series) as read from its title page by IMDbTitleParser. Text
 * that the page does not hold is "", never null.
 */
public class IMDbTitle {
	String mImdbId = "";
	String mTitle = "";
	String mYear = "";
	String mGenre = "";
	String mDirector = "";
	String mCreator = "";
	double mRating;
	int mVotes;
	int mRuntime;
	String mTagline = "";
	String mPlot = "";
	String mPosterLink;
	boolean mTvSeries;

	public String getImdbID() {
		return mImdbId;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getYear() {
		return mYear;
	}

	/** Several genres are joined with ", ". */
	public String getGenre() {
		return mGenre;
	}

	public String getDirector() {
		return mDirector;
	}

	public String getCreator() {
		return mCreator;
	}

	/** 0 to 10 */
	public double getRating() {
		return mRating;
	}

	public int getVotes() {
		return mVotes;
	}

	/** In minutes */
	public int getRuntime() {
		return mRuntime;
	}

	public String getTagline() {
		return mTagline;
	}

	public String getPlot() {
		return mPlot;
	}

	/**
	 * A title page shows one poster: link 1. Other numbers, or a page without a poster, give
	 * null.
	 */
	public String getPosterLink(int which) {
		return which == 1 ? mPosterLink : null;
	}

	public boolean isTvSeries() {
		return mTvSeries;
	}
}
