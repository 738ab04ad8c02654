package afzkl.development.mVideoPlayer.imdb;

/**
 * A movie or TV series record (placeholder shape: the imdb package writes the real one).
 */
public class IMDbTitle {

	private String imdbID;
	private String title = "";
	private String year;
	private String genre;
	private String director;
	private String creator;
	private double rating;
	private int votes;
	private int runtime;
	private String tagline;
	private String plot;
	private String posterLink;
	private boolean tvSeries;

	public String getImdbID() {
		return imdbID;
	}

	public void setImdbID(String imdbID) {
		this.imdbID = imdbID;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public String getGenre() {
		return genre;
	}

	public String getDirector() {
		return director;
	}

	public String getCreator() {
		return creator;
	}

	public double getRating() {
		return rating;
	}

	public void setRating(double rating) {
		this.rating = rating;
	}

	public int getVotes() {
		return votes;
	}

	/** In minutes. */
	public int getRuntime() {
		return runtime;
	}

	public String getTagline() {
		return tagline;
	}

	public String getPlot() {
		return plot;
	}

	public String getPosterLink(int which) {
		return posterLink;
	}

	public boolean isTvSeries() {
		return tvSeries;
	}
}
