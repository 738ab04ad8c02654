/*
 * One TV episode for listings: show and episode titles, numbering, file location, watch state and
 * timestamps.
 */
package afzkl.development.mVideoPlayer.dataObjects;

public class TvEpisodeItem
{
	public String showTitle;
	public String episodeTitle;
	
	public int season;
	public int episode;
	
	public String path;
	public String fileName;
	public boolean watched;
	
	public int resume;
	public long duration;
	
	public long lastPlayed;
	public long dateAdded;
}
