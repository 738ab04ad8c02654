/*
 * Episode details added to Info: season, episode number, show name, rating, air date and
 * description.
 */
package afzkl.development.mVideoPlayer.dataObjects;

public class TvEpisodeInfo extends Info
{
	public int season;
	public int episode;
	
	public String showName;
	public double rating;
	
	public String originalAirDate;
	public String description;
}
