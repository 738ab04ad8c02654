/*
 * Movie details added to Info: rating, year, genre, director and description.
 */
package afzkl.development.mVideoPlayer.dataObjects;

public class MovieInfo extends Info
{
	public double rating;
	public String year;
	public String genre;
	public String director;
	public String description;
}
