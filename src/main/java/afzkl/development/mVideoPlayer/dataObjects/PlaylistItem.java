/*
 * One playlist entry: its order number, the video's path and title, play statistics and TV season
 * and episode.
 */
package afzkl.development.mVideoPlayer.dataObjects;

public class PlaylistItem
{
    public int id;
    public int orderNumber;
    public int videoType;
    public String playlistName;
    public String path;
    public long dateAdded;
    public long lastPlayed;
    public int playCount;
    public String title;
    public long duration;
    public int tvSeason;
    public int tvEpisode;
}
