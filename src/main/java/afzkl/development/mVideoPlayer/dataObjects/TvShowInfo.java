/*
 * Show-level details added to Info: rating, year, genre, creator and description.
 */
package afzkl.development.mVideoPlayer.dataObjects;

public class TvShowInfo extends Info
{
	public double rating;
	public String year;
	public String genre;
	public String creator;
	public String description;
}
