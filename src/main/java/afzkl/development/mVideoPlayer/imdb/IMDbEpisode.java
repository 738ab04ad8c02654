package afzkl.development.mVideoPlayer.imdb;

/**
 * One episode of a TV series (placeholder shape: the imdb package writes the real one).
 */
public class IMDbEpisode {

	private String showImdbId;
	private String episodeImdbId;
	private int season;
	private int episode;
	private double rating;
	private String episodeTitle;
	private long originalAirDate;
	private String plot;

	public String getShowImdbId() {
		return showImdbId;
	}

	public String getEpisodeImdbId() {
		return episodeImdbId;
	}

	public int getSeason() {
		return season;
	}

	public int getEpisode() {
		return episode;
	}

	public double getRating() {
		return rating;
	}

	public String getEpisodeTitle() {
		return episodeTitle;
	}

	/** Epoch milliseconds. */
	public long getOriginalAirDate() {
		return originalAirDate;
	}

	public String getPlot() {
		return plot;
	}
}
